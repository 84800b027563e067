package com.xk72.charles;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.AnyTypePermission;
import com.xk72.charles.config.RootConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.PasswordDialogAuthenticator;
import com.xk72.charles.security.PasswordAuthenticator;
import com.xk72.charles.security.PasswordStorePasswordAuthenticator;
import com.xk72.charles.ssl.CertificateStore;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.charles.store.PasswordStore;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The running program: its settings, its texts and its error reporting.
 */
public class CharlesContext {

    private static final Logger log = LoggerFactory.getLogger(CharlesContext.class);

    private static final String VERSION_NAME = "1.0";

    private static CharlesContext instance;

    private final File configFile;
    private final XStream xstream;
    /**
     * The bundle is loaded when the context is made, so a missing bundle stops the constructor
     * with a MissingResourceException.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com.xk72.charles.bundle");
    private RootConfiguration configuration;
    private final ProxyManager proxyManager;
    private final SSLManager sslManager;
    private com.xk72.charles.tools.ToolRegistry tools;

    /**
     * @param configFile where the settings are read from and saved to; missing means defaults. The
     *        certificates of SSL proxying are kept beside it.
     */
    public CharlesContext(File configFile) throws IOException, GeneralSecurityException {
        this.configFile = configFile;
        // made through their constructors, so settings missing from the file keep their defaults
        xstream = new XStream(new PureJavaReflectionProvider());
        xstream.addPermission(AnyTypePermission.ANY);
        // XStream knows a class's alias only once its annotations are processed. A settings class
        // with @XStreamAlias that is left off these lists is written under its full class name,
        // and its alias in an existing file isn't recognised.
        xstream.processAnnotations(new Class<?>[] { RootConfiguration.class, ProxyConfiguration.class, UserInterfaceConfiguration.class, StartupConfiguration.class, com.xk72.charles.config.ProtobufConfiguration.class, com.xk72.charles.config.FocusConfiguration.class, com.xk72.charles.config.HighlightConfiguration.class, com.xk72.charles.config.HighlightConfiguration.HighlightRule.class, com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeMappingConfiguration.class, com.xk72.charles.gui.transaction.viewers.TransactionViewerContentTypeManager.ViewerContentTypeMapping.class, com.xk72.charles.tools.rewrite.RewriteConfiguration.class, com.xk72.charles.tools.rewrite.RewriteSet.class, com.xk72.charles.tools.rewrite.RewriteRule.class, com.xk72.charles.config.LocationPatternConfiguration.class, com.xk72.common.net.DefaultLocationMatch.class, com.xk72.common.net.Location.class, com.xk72.charles.gui.tools.breakpoints.BreakpointsConfiguration.class, com.xk72.charles.validator.ValidatorConfiguration.class });
        xstream.processAnnotations(new Class<?>[] { com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel.CustomColumns.class, com.xk72.charles.gui.session.tables.ExtensibleSessionSequenceTableModel.CustomColumn.class });
        // Never null: a missing file, an unreadable one or one that fails to parse all give the
        // defaults.
        configuration = loadConfig();
        // Runs after loadConfig, because the resolver must read the DNS settings from the
        // configuration now in use.
        configuration.getProxyConfiguration().getHostResolver().setSettings(configuration);
        // Made absolute first, because a bare file name such as "config.xml" has no parent of its
        // own and getParentFile would give null.
        File dir = configFile.getAbsoluteFile().getParentFile();
        PasswordAuthenticator authenticator = new PasswordStorePasswordAuthenticator(new PasswordStore(), new PasswordDialogAuthenticator());
        sslManager = new SSLManager(new File(dir, ".xk72-proxy-ca.p12"), new CertificateStore(new File(dir, ".xk72-proxy-store.p12"), authenticator));
        proxyManager = new ProxyManager(configuration.getProxyConfiguration(), sslManager);
        // Set before the tools are made, so getInstance() already returns this context while they
        // are. The proxy manager exists by then.
        instance = this;
        tools = new com.xk72.charles.tools.ToolRegistry(proxyManager);
    }

    /**
     * Null until a context's constructor has passed the point where it registers itself. After
     * that it is the last context made.
     */
    public static CharlesContext getInstance() {
        return instance;
    }

    /**
     * A read failure is only logged. The file is left as it is until saveConfig writes over it.
     */
    private RootConfiguration loadConfig() {
        if (configFile.isFile()) {
            try (InputStream in = new FileInputStream(configFile)) {
                return (RootConfiguration) xstream.fromXML(in);
            } catch (IOException | RuntimeException e) {
                log.warn("Failed to read the settings from " + configFile + ": using the defaults", e);
            }
        }
        return new RootConfiguration();
    }

    /**
     * Saves the settings; a failure is reported to the user.
     */
    public void saveConfig() {
        try (OutputStream out = new FileOutputStream(configFile)) {
            xstream.toXML(configuration, out);
        } catch (IOException e) {
            error("Failed to save the settings to " + configFile + ": " + e.getMessage());
        }
    }

    public RootConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The settings file.
     */
    public File getConfigFile() {
        return configFile;
    }

    /**
     * Reads and writes the settings as the settings file holds them.
     */
    public XStream getXStream() {
        return xstream;
    }

    /**
     * Opens session files: the main window, which shows each in a tab of its own.
     */
    public com.xk72.charles.gui.CharlesFrame getFileManager() {
        return com.xk72.charles.gui.CharlesFrame.getInstance();
    }

    /**
     * Brings the main window to the front, restored from the tray or from an icon; from any thread.
     */
    public void activate() {
        // Swing is touched only on the event thread. The frame is null until the main window
        // exists, and then nothing happens.
        java.awt.EventQueue.invokeLater(() -> {
            java.awt.Frame frame = getFileManager();
            if (frame != null) {
                frame.setVisible(true);
                // Clears only the ICONIFIED bit, so other state bits stay. For example, ICONIFIED
                // | MAXIMIZED_BOTH comes back as MAXIMIZED_BOTH.
                frame.setExtendedState(frame.getExtendedState() & ~java.awt.Frame.ICONIFIED);
                frame.toFront();
            }
        });
    }

    public ProxyManager getProxyManager() {
        return proxyManager;
    }

    public SSLManager getSSLManager() {
        return sslManager;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * The tools of the Tools menu; a null stands for a separator.
     */
    public Iterable<com.xk72.charles.tools.spi.lib.CharlesTool> getUserTools() {
        return tools.getUserTools();
    }

    /**
     * The tools of the Proxy menu; a null stands for a separator.
     */
    public Iterable<com.xk72.charles.tools.spi.lib.CharlesTool> getProxyTools() {
        return tools.getProxyTools();
    }

    /**
     * The tool of the type, or null.
     */
    public <T> T getTool(Class<T> type) {
        return tools.getTool(type);
    }

    public String getVersionName() {
        return VERSION_NAME;
    }

    /**
     * The title is the bundle's "error.title". If that key is missing, a MissingResourceException
     * is thrown instead of the error being shown.
     */
    public void error(String message) {
        error(bundle.getString("error.title"), message);
    }

    public void error(String title, String message) {
        // Always logged. The dialog is shown only when there is a display, because JOptionPane
        // throws HeadlessException without one.
        log.error(title + ": " + message);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
