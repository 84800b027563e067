/*
 * Decides whether a request or response body is protocol buffers, works out how to decode it,
 * parses it and hands the parsed messages to a subclass to render. createViewer drives the flow:
 * createConfig reads the descriptor location, message type, JSON flag and delimited flag from
 * either the Content-Type header or a set content-type config. parseMessage then loads a
 * descriptor registry through a static cache shared by every viewer, and falls back to the default
 * registry's raw parser when the descriptor or message type cannot be used. Any failure becomes a
 * message panel whose Settings dialog stores a per-transaction override and shows the side again.
 * writeMessages and toJson go the other way, encoding messages back into the body.
 */
package com.xk72.charles.gui.transaction.viewers.protobuf;

import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.ProtobufConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.transaction.viewers.ContentTypeConfigurableViewer;
import com.xk72.charles.gui.transaction.viewers.ProtobufViewSettingsPanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer;
import com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer;
import com.xk72.charles.gui.utils.FormUtils;
import com.xk72.charles.gui.utils.PopupWindows;
import com.xk72.charles.model.Transaction;
import com.xk72.protobuf.NoSuchMessageTypeException;
import com.xk72.util.FileNameUtil;

import jakarta.activation.MimeType;
import jakarta.activation.MimeTypeParseException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;
import net.miginfocom.swing.MigLayout;

public abstract class AbstractProtocolBuffersViewer extends AbstractTransactionTabViewer implements ContentTypeConfigurableViewer {

  /**
   * Where the settings of a view came from: the Content-Type header, a viewer mapping, or the
   * View Settings of that one message.
   */
  public enum ConfigLocation {
    HEADER, VIEWER_MAPPING, VIEW_AS_TYPE
  }

  /**
   * Shared by all viewer instances and created on first use by the two getters below, not at class
   * load.
   */
  private static com.xk72.protobuf.DescriptorSource descriptorPool;
  private static com.xk72.protobuf.DescriptorCache descriptorCache;

  public AbstractProtocolBuffersViewer() {
  }

  /**
   * Creates a ViewerDescriptorSource on the first call; every later call returns that same object.
   */
  public static com.xk72.protobuf.DescriptorSource getDescriptorPool() {
    if (descriptorPool == null) {
      descriptorPool = new ViewerDescriptorSource();
    }
    return descriptorPool;
  }

  /**
   * The cache is built over the pool, so the first call here also creates the pool if it does not
   * exist yet.
   */
  public static com.xk72.protobuf.DescriptorCache getDescriptorCache() {
    if (descriptorCache == null) {
      descriptorCache = new com.xk72.protobuf.DescriptorCache(getDescriptorPool());
    }
    return descriptorCache;
  }

  @Override
  public final TransactionViewer.ViewerContentType getViewerContentType() {
    return TransactionViewer.ViewerContentType.PROTOBUF;
  }

  @Override
  public boolean canView(Transaction transaction, int viewerMode) {
    // The header is checked first. For example, "application/json; messageType=pkg.Msg" passes
    // through its parameter, but a JSON type with neither type_url nor messageType, and not
    // "application/json+protobuf", does not.
    if (isProtobufMimeType(com.xk72.proxy.lib.ContentTypes.normalize(getContentTypeHeader(transaction, viewerMode)))) {
      return true;
    }
    String contentType;
    // Otherwise the content's MIME type must exactly equal one of three binary protobuf names;
    // String.equals is case-sensitive.
    if ((contentType = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getContentMimeType(transaction, viewerMode)) != null) {
      if (contentType.equals("application/x-protobuf") ||
        contentType.equals("application/x-google-protobuf") ||
        contentType.equals("application/x-protobuffer")) {
        return true;
      }
    }
    return false;
  }

  /**
   * A null or unparsable type gives false instead of an exception, so canView never fails on a bad
   * header.
   */
  private static boolean isProtobufMimeType(String mimeType) {
    if (mimeType == null) {
      return false;
    }
    try {
      MimeType mimeType0;
      if (com.xk72.proxy.lib.ContentTypes.isJson((mimeType0 = new MimeType(mimeType))
          .getBaseType()) && ("application/json+protobuf".equals(mimeType0.getBaseType()) ||
        mimeType0.getParameter("type_url") != null ||
        mimeType0.getParameter("messageType") != null)
      ) {
        return true;
      }
    } catch (MimeTypeParseException mimeTypeParseException) {
      return false;
    }

    return false;
  }

  @Override
  public final void setContentTypeConfig(final TransactionViewerContentTypeManager.ViewerContentTypeConfig config) {
    contentTypeConfig = config;
  }

  /**
   * Set from a viewer mapping or from the View Settings dialog; while it is null, every setting
   * comes from the Content-Type header.
   */
  private TransactionViewerContentTypeManager.ViewerContentTypeConfig contentTypeConfig;

  /**
   * A malformed header throws MimeTypeParseException, which createViewer turns into a "Error
   * parsing Content-Type header" panel.
   */
  protected final ProtobufViewConfig createConfig(Transaction transaction, int viewerMode) throws MimeTypeParseException {
    final String descriptorUrl;
    String messageType;
    final boolean isJson;
    final Boolean isDelimited;

    if (contentTypeConfig == null) {
      final MimeType mimeType;
      // a body without a Content-Type is taken as binary protobuf with no parameters
      isJson = com.xk72.proxy.lib.ContentTypes.isJson((mimeType = new MimeType(java.util.Objects.requireNonNullElse(com
          .xk72.proxy.lib.ContentTypes.normalize(getContentTypeHeader(transaction, viewerMode)), "application/x-protobuf"))).getBaseType());

      // Example: type_url=type.googleapis.com/pkg.Msg gives descriptorUrl "type.googleapis.com"
      // and messageType "pkg.Msg", and parseMessage treats that URL as no descriptor. A type_url
      // with no '/' keeps the whole value as the type name and a null descriptor URL.
      if ((messageType = mimeType.getParameter("type_url")) != null) {
        int pos;
        if ((pos = messageType.lastIndexOf('/')) < 0) {
          descriptorUrl = null;
        } else {
          // the part before the last '/' locates the descriptor, the rest names the message type
          descriptorUrl = messageType.substring(0, pos);
          messageType = messageType.substring(pos + 1);
        }
      } else {
        // Without type_url, the desc and messageType parameters are read separately and either may
        // be null.
        descriptorUrl = mimeType.getParameter("desc");
        messageType = mimeType.getParameter("messageType");
      }

      // JSON is never delimited. Otherwise "delimited=true" (any case, through Boolean.valueOf)
      // gives TRUE, any other value gives FALSE, and no parameter gives null, which makes
      // parseMessage try both forms.
      isDelimited =
        isJson ? Boolean.FALSE :
          mimeType.getParameter("delimited") == null ? null :
            Boolean.valueOf(mimeType.getParameter("delimited"));
    } else {
      // A mapping or override supplies all four values, and the header is not read at all.
      descriptorUrl = contentTypeConfig.getProtobufDescriptorUrl();
      messageType = contentTypeConfig.getProtobufMessageType();

      isJson = contentTypeConfig.isJson();
      isDelimited = contentTypeConfig.isProtobufDelimited();
    }

    // The location is stored so that createViewer can tell the user when per-message settings are
    // in force.
    return new ProtobufViewConfig(
      getConfigLocation(transaction, viewerMode),
      isJson,
      descriptorUrl,
      messageType,
      isDelimited
    );
  }

  @SneakyThrows
  protected final ProtobufParseResult parseMessage(Transaction transaction,
                                                   int viewerMode,
                                                   ProtobufViewConfig pbConfig) {
    com.xk72.protobuf.DescriptorRegistry descriptorRegistry;

    Exception descriptorException = null;
    final com.xk72.protobuf.DescriptorCache cache = getDescriptorCache();
    try {
      final String descriptorLocation;
      // A null or empty location, or a bare "type.googleapis.com", counts as no descriptor. That
      // exception only jumps to the default registry and is never shown to the user.
      if ((descriptorLocation = pbConfig.getDescriptorUrl()) == null || descriptorLocation.isEmpty() || descriptorLocation
        .equals(
          "type.googleapis.com")) {
        throw new DescriptorMissingException();
      }

      final ProtobufConfiguration pbConfigObj =
        CharlesContext.getInstance().getConfiguration().getProtobufConfiguration();
      // Whether to cache descriptors and the heuristic TTL come from the global protobuf
      // configuration on each call.
      descriptorRegistry = cache.loadRegistry(
        cache.getDefaultRegistry(), pbConfigObj.isCacheDescriptors(),
        pbConfigObj.getHeuristicTTL(), descriptorLocation);
    } catch (DescriptorMissingException descriptorFileNotSpecified) {
      // there is no descriptor file!
      descriptorRegistry = cache.getDefaultRegistry();
    } catch (Exception otherException) {
      // A load failure is kept rather than thrown, and parsing goes on with the default registry.
      // The error reaches the user only if the raw parser ends up being used.
      descriptorException = otherException;
      descriptorRegistry = cache.getDefaultRegistry();
    }

    final String messageType = pbConfig.getMessageType();
    final boolean isJsonMessage = pbConfig.isJson();
    final Boolean isDelimited = pbConfig.getDelimited();
    try {
      // A missing type jumps straight to the raw fallback in the outer catch.
      if (messageType == null || messageType.isEmpty()) {
        throw new MessageTypeMissingException();
      }
      {
        // A failed lookup also lands in the outer catch, so it too ends in the raw fallback.
        final com.xk72.protobuf.MessageTypeParser descriptor = descriptorRegistry.findMessageType(messageType);
        if (isDelimited != null) {
          // use what we specify (in the content type mapping config etc)
          return this.parseWithMessageType(transaction, viewerMode, descriptorRegistry, descriptor, isJsonMessage,
            isDelimited, descriptorException);
        } else {
          try {
            // try non-delimited, and if _that_ fails, try delimited next. Return whichever result parses OK.
            return this.parseWithMessageType(transaction, viewerMode, descriptorRegistry, descriptor, isJsonMessage,
              false, descriptorException);
          } catch (Exception nonDelimitedException) {
            // The non-delimited error is remembered only when no descriptor error came first, so
            // the user sees the earliest problem.
            if (descriptorException == null) {
              descriptorException = nonDelimitedException;
            }
            // If the delimited attempt also fails, its exception goes to the outer catch and the
            // raw fallback.
            return this.parseWithMessageType(transaction, viewerMode, descriptorRegistry, descriptor, isJsonMessage,
              true, descriptorException);
          }
        }
      }
    } catch (Exception messageTypeException) {
      // When the outer catch is reached, descriptorException may already hold the descriptor-load
      // error or the non-delimited parse error; only a still-empty slot takes this exception.
      if (descriptorException == null) {
        descriptorException = messageTypeException;
      }
      // try anyway using the raw message parser of the default registry
      try {
        // findMessageType(null) on the default registry gives the raw parser. The result still
        // carries descriptorRegistry, the loaded one, so JSON type lookups use its descriptors.
        final com.xk72.protobuf.MessageTypeParser descriptor = cache.getDefaultRegistry().findMessageType(null);
        if (isDelimited != null) {
          // use what we specify (in the content type mapping config etc)
          return this.parseWithMessageType(transaction, viewerMode, descriptorRegistry, descriptor, isJsonMessage,
            isDelimited, descriptorException);
        } else {
          try {
            // try non-delimited, and if _that_ fails, try delimited next. Return whichever result parses OK.
            return this.parseWithMessageType(transaction, viewerMode, descriptorRegistry, descriptor, isJsonMessage,
              false, descriptorException);
          } catch (Exception nonDelimitedException) {
            // Unlike the typed attempt above, the non-delimited error here is not recorded.
            return this.parseWithMessageType(transaction, viewerMode, descriptorRegistry, descriptor, isJsonMessage,
              true, descriptorException);
          }
        }
      } catch (Exception e) {
        // If raw parsing fails too, the first recorded problem is thrown instead of the raw
        // parser's own error, so createErrorViewer can explain, for example, a missing message
        // type.
        throw descriptorException;
      }
    }
  }

  /**
   * JSON reads the decoded text as one message and resolves types through every descriptor in the
   * registry. Binary reads the decoded stream, possibly as many messages. The earlier problem is
   * attached as a warning only when the raw parser was used, so a typed parse that succeeds drops
   * it.
   */
  @SneakyThrows
  private ProtobufParseResult parseWithMessageType(
      final Transaction transaction,
      final int viewerMode,
      final com.xk72.protobuf.DescriptorRegistry descriptorRegistry,
      final com.xk72.protobuf.MessageTypeParser descriptor,
      final boolean isJsonMessage,
      final boolean isDelimited,
      final Exception descriptorException) {
    final List<Message> messages;
    if (isJsonMessage) {
      if (isDelimited) {
        // Delimited JSON is rejected; the exception is handled by parseMessage's catches like any
        // other parse failure.
        throw new IllegalArgumentException();
      }
      try (final Reader stringReader = new StringReader(getDecodedText(transaction, viewerMode))) {
        messages = Collections.singletonList(descriptor.parseJson(buildTypeRegistry(descriptorRegistry), stringReader));
      }
    } else {
      try (final InputStream inputStream = getDecodedStream(transaction, viewerMode)) {
        messages = descriptor.parse(inputStream, isDelimited);
      }
    }

    return new ProtobufParseResult(
      descriptorRegistry,
      descriptor.getDescriptor(),
      descriptor.getTypeName(),
      isJsonMessage,
      isDelimited,
      messages,
      descriptor.isRaw() ? descriptorException : null
    );
  }

  /**
   * Any exception a subclass throws here is caught by createViewer and shown as an error panel.
   */
  protected abstract ViewContent buildViewer(ProtobufParseResult pbMessage,
                                                                                          Transaction transaction);

  @Override
  public ViewContent createViewer(Transaction transaction,
                                                                               int viewerMode) {
    // Left null when createConfig throws, so the catch and the Settings dialog know that no config
    // exists.
    ProtobufViewConfig pbConfig = null;
    try {
      pbConfig = createConfig(transaction, viewerMode);

      final ProtobufParseResult pbMessage =
        parseMessage(transaction, viewerMode, pbConfig);

      final ViewContent viewer;
      viewer = buildViewer(pbMessage, transaction);

      Component footer = null;
      // A parse warning takes priority over the customised-settings note, and only one footer is
      // shown.
      if (pbMessage.getWarning() != null) {
        footer = createMessagePanel(transaction, viewerMode, pbConfig, pbMessage.getWarning()).getView();
      } else if (pbConfig.getConfigLocation() == AbstractProtocolBuffersViewer.ConfigLocation.VIEW_AS_TYPE) {
        footer = createMessagePanel(transaction, viewerMode, pbConfig, "Viewer settings " +
          "have been customised for this " + ((viewerMode & 1) != 0 ? "request" : "response") + ".").getView();
      }

      return footer == null ? viewer :
        new ViewContent(viewer.getView(),
          viewer.getRowHeader(), footer);
    } catch (Exception exception) {
      final ViewContent messagePanel;

      messagePanel = createErrorViewer(transaction, viewerMode, pbConfig, exception);

      final JPanel wrapperPanel = new JPanel();
      wrapperPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      wrapperPanel.setOpaque(false);
      // The JSON hint is added only when a config was built and it says JSON.
      if (pbConfig != null && pbConfig.isJson()) {
        wrapperPanel.add(FormUtils.textArea("We cannot parse JSON encoded messages to protobuf "
          + "(even partially) without the correct message type.", 640));
      }

      // On failure the body area holds the hint panel, which may be empty, and the footer holds
      // the error text with its Settings button.
      return new ViewContent(
        wrapperPanel, null, messagePanel.getView());
    }
  }

  /**
   * The first matching check wins, so order matters. InvalidProtocolBufferException is an
   * IOException, so it is tested before the IOException branch; otherwise a bad message would be
   * reported as a descriptor download error.
   */
  private ViewContent createErrorViewer(final Transaction transaction, final int viewerMode, final ProtobufViewConfig pbConfig, final Throwable exception) {
    final ViewContent messagePanel;
    if (exception instanceof DescriptorMissingException) {
      messagePanel = createMessagePanel(transaction, viewerMode, pbConfig, "No descriptor specified");
    } else if (exception instanceof MimeTypeParseException) {
      messagePanel =
        createMessagePanel(transaction, viewerMode, pbConfig, "Error parsing Content-Type header: " + exception
          .getMessage());
    } else if (exception instanceof URISyntaxException) {
      // The descriptor-URL branches read pbConfig. Their exceptions come from parseMessage, which
      // runs only after createConfig has set it, whereas the MimeTypeParseException branch does
      // not touch it.
      messagePanel =
        createMessagePanel(transaction, viewerMode, pbConfig, "Invalid descriptor URL '" + pbConfig
          .getDescriptorUrl() + "': " + exception.getMessage());
    } else if (exception instanceof IllegalArgumentException &&
      "URI is not absolute".equals(exception.getMessage())) {
      messagePanel =
        createMessagePanel(transaction, viewerMode, pbConfig, "Invalid descriptor URL '" + pbConfig
          .getDescriptorUrl() + "', it must start with a valid protocol (usually 'http:' or 'https:')");
    } else if (exception instanceof Descriptors.DescriptorValidationException) {

      messagePanel =
        createMessagePanel(transaction, viewerMode, pbConfig, "Error parsing the descriptor file " +
          "retrieved from '" + pbConfig.getDescriptorUrl() + "': " + exception.getMessage
            ());

    } else if (exception instanceof MessageTypeMissingException) {
      messagePanel = createMessagePanel(transaction, viewerMode, pbConfig, "No message type " +
        "specified.");

    } else if (exception instanceof InvalidProtocolBufferException) {
      messagePanel =
        createMessagePanel(transaction, viewerMode, pbConfig, "Error parsing message: " +
          exception.getMessage() +
          "  " +
          "Check the correct message type has been specified.");
    } else if (exception instanceof NoSuchMessageTypeException) {

      // An empty descriptor URL leaves out "the specified descriptor file or", so the message
      // names only the registry.
      messagePanel = createMessagePanel(transaction, viewerMode, pbConfig, "The specified message type " +
        "(" + ((NoSuchMessageTypeException) exception).getMessageType() + ") could not be found in " +
        (FileNameUtil.isEmpty(pbConfig.getDescriptorUrl()) ?
          "" :
          "the specified descriptor file or ") +
        "the descriptor registry.");
    } else if (exception instanceof IOException) {
      messagePanel =
        createMessagePanel(transaction, viewerMode, pbConfig, "IO exception retrieving the descriptor file" +
          " from '" + pbConfig.getDescriptorUrl() + "': " + exception.getMessage());
    } else {
      messagePanel = createMessagePanel(transaction, viewerMode, pbConfig, "Failed to parse data " +
        "(" + exception + ")");
    }
    return messagePanel;
  }

  /**
   * Returns null when the side has no header fields or no Content-Type.
   */
  private static String getContentTypeHeader(Transaction transaction, int viewerMode) {
    final com.xk72.proxy.Fields fields = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getHeaderFields(transaction, viewerMode);
    return fields == null ? null : fields.getField("Content-Type");
  }

  /**
   * HEADER when no config is set. VIEW_AS_TYPE when the transaction carries a dialog override for
   * this side. VIEWER_MAPPING otherwise.
   */
  private AbstractProtocolBuffersViewer.ConfigLocation getConfigLocation(Transaction transaction, int viewerMode) {
    if (contentTypeConfig == null) {
      return AbstractProtocolBuffersViewer.ConfigLocation.HEADER;
    }

    final TransactionViewerContentTypeManager.ViewerContentTypeConfig override;
    if ((override = getConfigOverride(transaction, viewerMode)) != null) {
      return AbstractProtocolBuffersViewer.ConfigLocation.VIEW_AS_TYPE;
    }
    return AbstractProtocolBuffersViewer.ConfigLocation.VIEWER_MAPPING;
  }

  private ViewContent createMessagePanel(final Transaction transaction,
                                                                                     final int viewerMode,
                                                                                     final ProtobufViewConfig config,
                                                                                     final String message) {

    final JPanel messagePanel;
    (messagePanel = new JPanel()).setOpaque(false);
    // The text column fills and grows, so the Settings button keeps its natural width at the
    // right.
    messagePanel.setLayout(new MigLayout("ins 5 6 5 6", "[fill,grow][]"));
    messagePanel.add(FormUtils.textArea(message, 200));
    messagePanel.add(new JButton(new AbstractAction("Settings") {
      @Override
      public void actionPerformed(ActionEvent e) {
        final JPanel mainPanel = new JPanel(FormUtils.formLayout());

        final ProtobufViewSettingsPanel optionsPanel;
        (optionsPanel = new ProtobufViewSettingsPanel()).setDescriptorLocation(config == null ? null : config.getDescriptorUrl());
        optionsPanel.setMessageType(config == null ? null : config.getMessageType());
        optionsPanel.setIsJson(config == null ? false : config.isJson());
        optionsPanel.addToPanel(mainPanel);

        mainPanel.add(
          FormUtils
            .smallTextArea("This dialog changes the settings for viewing this " + ((viewerMode & 1) != 0 ? "request" :
              "response") +
              ".  To change the default view settings for all " + ((viewerMode & 1) != 0 ? "request" : "response")
              + "s " + ((viewerMode & 1) != 0 ? "to" : "from") +
              " this location please configure a Viewer Mapping."),
          "span,left,growx");

        PopupWindows
          .showDialog("View Settings", mainPanel, new ViewSettingsCallback(override -> {
              // kept on the transaction, and this side decoded again with it
              setConfigOverride(transaction, viewerMode, override);
              // This also replaces this viewer's own config, so the redraw reads the new settings
              // instead of the header.
              setContentTypeConfig(override);
              showSide(transaction, viewerMode);
            }, optionsPanel),
            CharlesFrame.getInstance());
      }
    }), "wmin button");

    final JPanel messageAndFooterPanel;
    (messageAndFooterPanel = new JPanel(new BorderLayout())).setOpaque(false);
    messageAndFooterPanel.add(messagePanel, BorderLayout.CENTER);
    messageAndFooterPanel.add(new JSeparator(), BorderLayout.SOUTH);
    // The 2-pixel bottom padding sits below the separator that divides the footer from the
    // content.
    messageAndFooterPanel.setBorder(new EmptyBorder(0, 0, 2, 0));

    return new ViewContent(messageAndFooterPanel);
  }

  /**
   * The override is a transaction property under separate request and response keys; the result is
   * null when none was set.
   */
  private static TransactionViewerContentTypeManager.ViewerContentTypeConfig getConfigOverride(final Transaction transaction, final int viewerMode) {
    final TransactionViewerContentTypeManager.ViewerContentTypeConfig override;
    if ((viewerMode & 1) != 0) {
      override =
        (TransactionViewerContentTypeManager.ViewerContentTypeConfig)
          transaction
            .getProperty(TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY);
    } else {
      override = (TransactionViewerContentTypeManager.ViewerContentTypeConfig)
        transaction
          .getProperty(TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY);
    }
    return override;
  }

  private static void setConfigOverride(final Transaction transaction, final int viewerMode, final TransactionViewerContentTypeManager.ViewerContentTypeConfig config) {
    if ((viewerMode & 1) != 0) {
      transaction.putProperty(TransactionViewerContentTypeManager.REQUEST_VIEWER_CONTENT_TYPE_PROPERTY,
        config, true);
    } else {
      transaction.putProperty(TransactionViewerContentTypeManager.RESPONSE_VIEWER_CONTENT_TYPE_PROPERTY,
        config, true);
    }
  }

  /**
   * Writes the messages into the body of the side as it was read: each after its length when
   * delimited, else the one message as JSON text or as binary.
   */
  @SneakyThrows
  protected final void writeMessages(Transaction transaction, int viewerMode, ProtobufParseResult pbMessage, List<Message> messages) {
    // The delimited check comes first, so every message is written, each prefixed by its length.
    if (pbMessage.isDelimited()) {
      final ByteArrayOutputStream messagesBytes = new ByteArrayOutputStream();
      for (Message message : messages) {
        message.writeDelimitedTo(messagesBytes);
      }
      setBody(transaction, viewerMode, messagesBytes.toByteArray());
    } else if (pbMessage.isJson()) {
      // JSON and plain binary write only messages.get(0), so an empty list throws
      // IndexOutOfBoundsException.
      setBodyText(transaction, viewerMode, toJson(pbMessage.getRegistry(), messages.get(0)));
    } else {
      setBody(transaction, viewerMode, messages.get(0).toByteArray());
    }
  }

  @SneakyThrows
  protected static String toJson(com.xk72.protobuf.DescriptorRegistry descriptorRegistry, Message message) {
    return JsonFormat.printer().usingTypeRegistry(buildTypeRegistry(descriptorRegistry))
      .print(message);
  }

  /**
   * The type registry is rebuilt from every descriptor in the registry on each call and is not
   * cached.
   */
  private static JsonFormat.TypeRegistry buildTypeRegistry(final com.xk72.protobuf.DescriptorRegistry descriptorRegistry) {
    final JsonFormat.TypeRegistry.Builder typeRegistryBuilder = JsonFormat.TypeRegistry.newBuilder();
    for (final Descriptors.Descriptor descriptor : descriptorRegistry.getDescriptors()) {
      typeRegistryBuilder.add(descriptor);
    }
    return typeRegistryBuilder.build();
  }
}
