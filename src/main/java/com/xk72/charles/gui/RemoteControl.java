/*
 * Serves the remote-control page for requests to its fixed host while the setting is on. The
 * request path picks at most one action from a fixed table, and that action is handed to the event
 * thread. The reply is a complete HTTP response whose page shows the state of each switch. The
 * actions read and change the main frame, the proxy manager, the proxy configuration and the
 * breakpoints tool through the context.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.RemoteControlConfiguration;
import com.xk72.charles.gui.tools.breakpoints.IBreakpointsTool;
import com.xk72.charles.gui.utils.UIUtils;
import com.xk72.proxy.LocalServer;
import com.xk72.proxy.ProxyEvent;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Remote Control: while it is on in the settings, a plain HTTP request through the proxy to the
 * host xk72-proxy.local is answered by the program with a page of its switches, each with a link
 * that turns it as the Proxy menu does, and a link that clears the session.
 */
final class RemoteControl implements LocalServer {

    private static final String HOST = "xk72-proxy.local";

    private final CharlesContext ctx;
    private final CharlesFrame frame;
    private final Map<String, Runnable> actions;

    RemoteControl(CharlesContext ctx, CharlesFrame frame) {
        this.ctx = ctx;
        this.frame = frame;
        // Paths are matched exactly against these keys, so any other path, the root included, runs
        // nothing.
        this.actions = Map.of(
                "/recording/start", () -> frame.setRecording(true),
                "/recording/stop", () -> frame.setRecording(false),
                "/ssl/start", () -> setSSLProxying(true),
                "/ssl/stop", () -> setSSLProxying(false),
                "/throttling/start", () -> ctx.getProxyManager().setThrottling(true),
                "/throttling/stop", () -> ctx.getProxyManager().setThrottling(false),
                "/breakpoints/enable", () -> breakpoints().activate(true),
                "/breakpoints/disable", () -> breakpoints().activate(false),
                "/session/clear", frame::clearSession);
    }

    @Override
    public boolean serves(ProxyEvent event) {
        // The host is tested first, so the configuration is read only for requests to this host.
        return HOST.equalsIgnoreCase(event.getHost()) && ctx.getConfiguration().getToolConfiguration(RemoteControlConfiguration.class).isEnabled();
    }

    @Override
    public byte[] answer(ProxyEvent event) {
        Runnable action = actions.get(event.getPath());
        if (action != null) {
            UIUtils.runOnEventThread(action);
        }
        String page = "<html><head><title>Remote Control</title></head><body><h1>Remote Control</h1>\n"
                + line("Recording", frame.isRecording(), "/recording/", "start", "stop")
                + line("SSL Proxying", ctx.getConfiguration().getProxyConfiguration().isDecryptSSL(), "/ssl/", "start", "stop")
                + line("Throttling", ctx.getProxyManager().isThrottling(), "/throttling/", "start", "stop")
                + line("Breakpoints", breakpoints().isActive(), "/breakpoints/", "enable", "disable")
                + "<p><a href=\"/session/clear\">Clear Session</a></p>\n</body></html>\n";
        // The status is 200 only when the path named an action, but the page goes out either way,
        // so a plain visit gets 404 with the full page; Content-Length counts the UTF-8 bytes of
        // the page.
        String header = "HTTP/1.1 " + (action != null ? "200 OK" : "404 Not Found") + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + page.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n";
        return (header + page).getBytes(StandardCharsets.UTF_8);
    }

    private static String line(String name, boolean on, String path, String start, String stop) {
        // Each link offers the opposite of the current state: with Recording on, the link is
        // /recording/stop, labelled "Stop Recording".
        String verb = on ? stop : start;
        return "<p>" + name + ": " + (on ? "on" : "off") + " <a href=\"" + path + verb + "\">" + Character.toUpperCase(verb.charAt(0)) + verb.substring(1) + " " + name + "</a></p>\n";
    }

    /**
     * Unlike the other switches, SSL proxying is changed in the proxy configuration, which is then
     * saved.
     */
    private void setSSLProxying(boolean on) {
        ctx.getConfiguration().getProxyConfiguration().setDecryptSSL(on);
        ctx.saveConfig();
    }

    private IBreakpointsTool breakpoints() {
        return ctx.getTool(IBreakpointsTool.class);
    }
}
