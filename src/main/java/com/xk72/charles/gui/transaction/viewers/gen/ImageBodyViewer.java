package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.ImagePanel;
import com.xk72.charles.gui.lib.MultiImagePanel;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.model.Transaction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;
import net.sf.image4j.codec.bmp.BMPDecoder;
import net.sf.image4j.codec.ico.ICODecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImageBodyViewer
    extends AbstractTransactionTabViewer {

  private static final Logger logger = LoggerFactory.getLogger("com.xk72.charles.gui.transaction.viewers.gen.ImageBodyViewer");
  /**
   * Null when no working WebP reader was found. In that case image/webp falls to the generic
   * ImagePanel branch in createViewer.
   */
  private final ImageReader webpReader = createWebpReader();

  private static ImageReader createWebpReader() {
    // Only the first registered WebP reader is tried.
    Iterator<ImageReader> iterator = ImageIO.getImageReadersByFormatName("webp");
    if (iterator.hasNext()) {
      try {
        ImageReader reader = iterator.next();
        // The reader is tested by decoding a bundled sample.webp through the context class loader.
        // A reader that is registered but cannot decode it is not used.
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream("sample.webp");
        BufferedImage image = readImage(reader, stream);
        // A null image from the test read also falls through to the warning and a null return.
        if (image != null) {
          return reader;
        }
      } catch (Throwable t) {
        // The full stack trace is logged only at debug level; otherwise just the message is logged
        // at info.
        if (logger.isDebugEnabled()) {
          logger.debug("Error initialising WebP image reader", t);
        } else {
          logger.info("Error initialising WebP image reader: " + t.getMessage());
        }
      }
    }
    // Reached when no reader is registered and on every failed test.
    logger.warn("No WebP image reader initialised, WebP image viewing will not be available");
    return null;
  }

  /**
   * Always closes the given stream and the image stream over it, even if reading fails. Only the
   * first image, index 0, is read.
   */
  private static BufferedImage readImage(ImageReader reader, InputStream stream) throws IOException {
    ImageInputStream imageStream = null;
    try {
      imageStream = ImageIO.createImageInputStream(stream);
      reader.setInput(imageStream);
      return reader.read(0);
    } finally {
      if (imageStream != null) {
        imageStream.close();
      }
      stream.close();
    }
  }

  @Override
  public final String getTitle() {
    return "Image";
  }

  @Override
  public final ViewerContentType getViewerContentType() {
    return ViewerContentType.IMAGE;
  }

  /**
   * Checks the mime type only, not whether a body exists, unlike canView.
   */
  public static boolean isImage(Transaction transaction) {
    return isImageType(transaction, 2);
  }

  private static boolean isImageType(Transaction transaction, int flags) {
    String mimeType = getContentMimeType(transaction, flags);
    // A prefix match, so both "image/png" and "image/svg+xml" qualify.
    return mimeType != null && mimeType.startsWith("image/");
  }

  @Override
  public final boolean canView(Transaction transaction, int flags) {
    return isImageType(transaction, flags) && hasBody(transaction, flags);
  }

  @Override
  public final ViewContent createViewer(Transaction transaction, int flags) {
    String mimeType = AbstractTransactionViewer.getContentMimeType(transaction, flags);
    byte[] bytes = getDecodedBody(transaction, flags);
    if ((mimeType != null) && (bytes != null)) {
      if (mimeType.equals("image/x-icon")) {
        try {
          List<BufferedImage> images = ICODecoder.read(new ByteArrayInputStream(bytes));
          MultiImagePanel panel = new MultiImagePanel();
          // Every image in the icon file goes into one panel.
          panel.setImages(images);
          return wrapPanel(panel);
        } catch (IOException e) {
          return labelContent(e.getMessage());
        }
      } else if (mimeType.equals("image/x-ms-bmp") || mimeType.equals("image/bmp")) {
        try {
          BufferedImage image = BMPDecoder.read(new ByteArrayInputStream(bytes));
          ImagePanel panel = new ImagePanel();
          panel.setImage(image);
          return wrapPanel(panel);
        } catch (IOException e) {
          return labelContent(e.getMessage());
        }
      } else if (mimeType.equals("image/webp") && (webpReader != null)) {
        try {
          // The reader belongs to this viewer and keeps state between reads, so reset and read run
          // under its lock. reset clears the input left from the previous image.
          synchronized (webpReader) {
            webpReader.reset();
            BufferedImage image = readImage(webpReader, new ByteArrayInputStream(bytes));
            ImagePanel panel = new ImagePanel();
            panel.setImage(image);
            return wrapPanel(panel);
          }
        } catch (IOException e) {
          return labelContent(e.getMessage());
        }
      } else {
        // Every other image type, and WebP when no reader exists, is passed to ImagePanel as raw
        // bytes.
        ImagePanel panel = new ImagePanel();
        panel.setImage(bytes);
        return wrapPanel(panel);
      }
    } else {
      // Without both a mime type and a body, there is no view.
      return null;
    }
  }

  private static ViewContent wrapPanel(JPanel component) {
    // The single fill-and-grow column stretches the panel across the width, while "aligny top"
    // keeps it at the top. A non-opaque wrapper lets the parent's background show through.
    JPanel wrapped = new JPanel(new MigLayout("wrap, fill, ins r", "[fill, grow]"));
    wrapped.setOpaque(false);
    wrapped.add(component, "aligny top");
    return new ViewContent(wrapped);
  }
}
