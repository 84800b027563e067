package com.xk72.charles;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.AnyTypePermission;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.StartupConfiguration;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.PasswordDialogAuthenticator;
import com.xk72.charles.security.PasswordAuthenticator;
import com.xk72.charles.security.PasswordStorePasswordAuthenticator;
import com.xk72.charles.ssl.CertificateStore;
import com.xk72.charles.ssl.SSLManager;
import com.xk72.charles.store.XOsm;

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
    private final ResourceBundle bundle = ResourceBundle.getBundle("com.xk72.charles.bundle");
    private Configuration configuration;
    private final ProxyManager proxyManager;
    private final SSLManager sslManager;

    /**
     * @param configFile where the settings are read from and saved to; missing means defaults. The
     *        certificates of SSL proxying are kept beside it.
     */
    public CharlesContext(File configFile) throws IOException, GeneralSecurityException {
        this.configFile = configFile;
        // made through their constructors, so settings missing from the file keep their defaults
        xstream = new XStream(new PureJavaReflectionProvider());
        xstream.addPermission(AnyTypePermission.ANY);
        xstream.processAnnotations(new Class<?>[] { Configuration.class, ProxyConfiguration.class, UserInterfaceConfiguration.class, StartupConfiguration.class });
        configuration = loadConfig();
        File dir = configFile.getAbsoluteFile().getParentFile();
        PasswordAuthenticator authenticator = new PasswordStorePasswordAuthenticator(new XOsm(), new PasswordDialogAuthenticator());
        sslManager = new SSLManager(new File(dir, ".xk72-proxy-ca.p12"), new CertificateStore(new File(dir, ".xk72-proxy-store.p12"), authenticator));
        proxyManager = new ProxyManager(configuration.getProxyConfiguration(), sslManager);
        instance = this;
    }

    public static CharlesContext getInstance() {
        return instance;
    }

    private Configuration loadConfig() {
        if (configFile.isFile()) {
            try (InputStream in = new FileInputStream(configFile)) {
                return (Configuration) xstream.fromXML(in);
            } catch (IOException | RuntimeException e) {
                log.warn("Failed to read the settings from " + configFile + ": using the defaults", e);
            }
        }
        return new Configuration();
    }

    public void saveConfig() throws IOException {
        try (OutputStream out = new FileOutputStream(configFile)) {
            xstream.toXML(configuration, out);
        }
    }

    public Configuration getConfiguration() {
        return configuration;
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

    public String getVersionName() {
        return VERSION_NAME;
    }

    public void error(String message) {
        error(bundle.getString("error.title"), message);
    }

    public void error(String title, String message) {
        log.error(title + ": " + message);
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }
}
