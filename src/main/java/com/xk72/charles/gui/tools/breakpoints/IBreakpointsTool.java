package com.xk72.charles.gui.tools.breakpoints;

import com.xk72.charles.gui.tools.CharlesGUITool;

import java.util.List;

/**
 * The breakpoints tool: while it is active it holds each request to one of its locations until the
 * user lets it go on or stops it. Its action opens its settings; activate switches it.
 */
public interface IBreakpointsTool extends CharlesGUITool {

    /**
     * The requests held now, oldest first.
     */
    List<Breakpoint> getBreakpoints();
}
