package com.xk72.charles.tools;

import com.xk72.charles.ProxyManager;
import com.xk72.charles.gui.tools.breakpoints.BreakpointsTool;
import com.xk72.charles.tools.rewrite.RewriteTool;
import com.xk72.charles.tools.validator.ValidatorTool;
import com.xk72.charles.tools.spi.lib.CharlesTool;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * The program's tools: the user tools of the Tools menu and the proxy tools of the Proxy menu, where
 * a null entry stands for a separator. It is also the link between the proxy and the filters of the
 * active tools, which see each stage of a transaction in the order of their filters.
 */
public class ToolRegistry implements ProxyListener {

    private final List<CharlesTool> userTools;
    private final List<CharlesTool> proxyTools;
    private final List<AbstractFilterTool> filterTools = new ArrayList<>();

    /**
     * Makes and starts the tools; the program's context must be set, as the tools read their
     * settings from it.
     */
    public ToolRegistry(ProxyManager proxyManager) {
        // Both lists are unmodifiable, so callers cannot change the menus. Null entries stand for
        // separators and are skipped below.
        userTools = Collections.unmodifiableList(Arrays.asList(new RewriteTool(), new ValidatorTool()));
        proxyTools = Collections.unmodifiableList(Arrays.asList(new BreakpointsTool()));
        for (List<CharlesTool> tools : Arrays.asList(userTools, proxyTools)) {
            for (CharlesTool tool : tools) {
                if (tool != null) {
                    // init must run before the sort, since a filter tool has no filter until init
                    // makes it.
                    tool.init();
                    if (tool instanceof AbstractFilterTool) {
                        filterTools.add((AbstractFilterTool) tool);
                    }
                }
            }
        }
        // Sorted once, here. The order then fixes which active filter sees each stage first. Equal
        // orders keep registration order, because List.sort is stable.
        filterTools.sort(Comparator.comparingInt(tool -> tool.getFilter().getOrder()));
        // Registered last, so the proxy cannot call in before the tools are started and sorted.
        proxyManager.addProxyListener(this);
    }

    public List<CharlesTool> getUserTools() {
        return userTools;
    }

    public List<CharlesTool> getProxyTools() {
        return proxyTools;
    }

    /**
     * The first tool of the type, or null.
     */
    public <T> T getTool(Class<T> type) {
        // User tools are searched before proxy tools. A null separator never matches, because
        // isInstance(null) is false.
        for (List<CharlesTool> tools : Arrays.asList(userTools, proxyTools)) {
            for (CharlesTool tool : tools) {
                if (type.isInstance(tool)) {
                    return type.cast(tool);
                }
            }
        }
        return null;
    }

    private void fire(Consumer<ProxyListener> call) {
        for (AbstractFilterTool tool : filterTools) {
            // Checked on every event, so a tool switched off in the middle of a transaction misses
            // its later stages.
            if (tool.isActive()) {
                call.accept(tool.getFilter());
            }
        }
    }

    @Override
    public void requestStarted(ProxyEvent event) {
        fire(filter -> filter.requestStarted(event));
    }

    @Override
    public void receivedRequestAddress(ProxyEvent event) {
        fire(filter -> filter.receivedRequestAddress(event));
    }

    @Override
    public void receivedRequestURL(ProxyEvent event) {
        fire(filter -> filter.receivedRequestURL(event));
    }

    @Override
    public void receivedRequestHeader(ProxyEvent event) {
        fire(filter -> filter.receivedRequestHeader(event));
    }

    @Override
    public void receivedRequest(ProxyEvent event) {
        fire(filter -> filter.receivedRequest(event));
    }

    @Override
    public void receivedResponseHeader(ProxyEvent event) {
        fire(filter -> filter.receivedResponseHeader(event));
    }

    @Override
    public void receivedResponse(ProxyEvent event) {
        fire(filter -> filter.receivedResponse(event));
    }

    @Override
    public void webSocketOpened(ProxyEvent event) {
        fire(filter -> filter.webSocketOpened(event));
    }

    @Override
    public void requestComplete(ProxyEvent event) {
        fire(filter -> filter.requestComplete(event));
    }

    @Override
    public void requestFailed(ProxyEvent event) {
        fire(filter -> filter.requestFailed(event));
    }

    @Override
    public void requestDiscarded(ProxyEvent event) {
        fire(filter -> filter.requestDiscarded(event));
    }
}
