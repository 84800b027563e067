/*
 * Trust manager that accepts every certificate chain: each check method, in its plain, Socket and
 * SSLEngine forms, returns without throwing and never looks at its arguments.
 */
package com.xk72.common.net;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

public class NullX509ExtendedTrustManager extends X509ExtendedTrustManager {
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        // An empty array, so no issuer is reported as accepted for client certificates.
        return new X509Certificate[0];
    }

    public void checkClientTrusted(X509Certificate[] x509Certificates, String s, Socket socket) {
    }

    public void checkServerTrusted(X509Certificate[] x509Certificates, String s, Socket socket) {
    }

    public void checkClientTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) {
    }

    public void checkServerTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) {
    }
}
