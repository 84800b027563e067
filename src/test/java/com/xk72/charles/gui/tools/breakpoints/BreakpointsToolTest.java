/*
 * Sends requests through ToolTestSupport to check the breakpoints tool. Once switched on from its
 * menu item, the tool holds a request matching its location until the breakpoint is executed or
 * aborted, and after it is switched off the same request passes straight through. The backing
 * server counts the requests it receives, which shows whether a held request ever reached it.
 */
package com.xk72.charles.gui.tools.breakpoints;

import static org.junit.jupiter.api.Assertions.*;

import com.xk72.charles.gui.tools.ToolCheckBoxMenuItem;
import com.xk72.charles.tools.ToolTestSupport;
import com.xk72.common.net.Location;

import java.awt.Window;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BreakpointsToolTest {

    /**
     * Polls every 10 ms, up to 1000 times (about 10 s), until a breakpoint is held, then returns
     * the first one; if none has appeared by then, get(0) fails.
     */
    private static Breakpoint waitForBreakpoint(IBreakpointsTool tool) throws InterruptedException {
        for (int i = 0; i < 1000 && tool.getBreakpoints().isEmpty(); i++) {
            Thread.sleep(10);
        }
        return tool.getBreakpoints().get(0);
    }

    @Test
    void whenEnabledARequestToABreakpointLocationWaitsUntilExecuteOrAbort(@TempDir Path home) throws Exception {
        AtomicInteger served = new AtomicInteger();
        try (ToolTestSupport support = new ToolTestSupport(home, exchange -> {
            served.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        })) {
            IBreakpointsTool tool = support.ctx.getTool(IBreakpointsTool.class);
            ((BreakpointsTool) tool).useLocation(new Location("127.0.0.1:" + support.port + "/held*"));
            ToolCheckBoxMenuItem item = new ToolCheckBoxMenuItem(tool, false);
            // Clicking the menu item turns the tool on; the event-thread check confirms that the
            // tool and the item agree.
            item.doClick();
            SwingUtilities.invokeAndWait(() -> assertTrue(tool.isActive() && item.isSelected()));
            String held = "http://127.0.0.1:" + support.port + "/held";

            // The request is sent on another thread because it blocks while the breakpoint holds
            // it.
            CompletableFuture<String> executed = CompletableFuture.supplyAsync(() -> support.send("GET", held, "", ""));
            waitForBreakpoint(tool);
            assertFalse(executed.isDone());
            assertEquals(0, served.get());
            // Pressing the default button of the showing breakpoint dialog lets the request go on,
            // so it reaches the server and comes back with 200.
            SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof BreakpointDialog && w.isShowing())
                    .forEach(dialog -> ((BreakpointDialog) dialog).getRootPane().getDefaultButton().doClick()));
            assertTrue(executed.get(10, TimeUnit.SECONDS).startsWith("HTTP/1.1 200 OK"));

            CompletableFuture<String> aborted = CompletableFuture.supplyAsync(() -> support.send("GET", held, "", ""));
            // Aborting gives the client an empty response and never reaches the server, so the
            // count stays at 1.
            waitForBreakpoint(tool).abort();
            assertEquals("", aborted.get(10, TimeUnit.SECONDS));
            assertEquals(1, served.get());

            // Turning the tool off also unticks the menu item, and the same request then completes
            // at once.
            tool.activate(false);
            SwingUtilities.invokeAndWait(() -> assertFalse(item.isSelected()));
            assertTrue(support.send("GET", held, "", "").startsWith("HTTP/1.1 200 OK"));
        }
    }
}
