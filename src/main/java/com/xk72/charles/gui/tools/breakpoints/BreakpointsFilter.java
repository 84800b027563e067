package com.xk72.charles.gui.tools.breakpoints;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

/**
 * Holds each whole request to a breakpoint location before it is sent.
 */
final class BreakpointsFilter extends ProxyAdapter implements CharlesToolFilter {

    private final BreakpointsTool tool;
    /**
     * Volatile, so a locations object set by update is seen by every thread that handles requests.
     */
    private volatile LocationPatternConfiguration locations;

    BreakpointsFilter(BreakpointsTool tool) {
        this.tool = tool;
    }

    @Override
    public void update(Configuration configuration) {
        locations = ((BreakpointsConfiguration) configuration).getLocations();
    }

    /**
     * After the rewrite tool, so the request is held as it will be sent.
     */
    @Override
    public int getOrder() {
        return 20;
    }

    /**
     * A request to hold is gathered whole, so none of it goes on before the user lets it.
     */
    @Override
    public void receivedRequestHeader(ProxyEvent event) {
        if (locations.matches(event)) {
            event.setBufferRequestBody();
        }
    }

    @Override
    public void receivedRequest(ProxyEvent event) {
        if (locations.matches(event)) {
            Breakpoint breakpoint = new Breakpoint(event);
            // Tagged before it is held, so the tag is set whatever the outcome.
            event.addTag(tool.getName());
            try {
                // Blocks this request's thread until the user executes or aborts it.
                tool.hold(breakpoint);
                if (breakpoint.isAborted()) {
                    event.abort("Aborted at a breakpoint");
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the request aborted rather than sent on.
                Thread.currentThread().interrupt();
                event.abort("Interrupted at a breakpoint");
            }
        }
    }
}
