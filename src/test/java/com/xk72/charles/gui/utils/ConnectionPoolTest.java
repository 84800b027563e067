/*
 * Tests ConnectionPool against loopback listeners that never call accept, so each connect
 * completes in the socket backlog and the connection stays open. Each test takes connections with
 * acquire, hands them back with release and ends with closeAll. One test checks reuse and the wait
 * once four connections are in use; the other checks that a failed connect gives back its slot.
 */
package com.xk72.charles.gui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.PlainRemoteConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The pool against servers on 127.0.0.1 that take connections into their backlog. */
class ConnectionPoolTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * pool.
     */
    private final ConnectionPool pool = new ConnectionPool(new com.xk72.proxy.core.ProxyServerConfig());

    private static ProxyEvent event(ServerSocket server) {
        ProxyEvent event = new ProxyEvent(null);
        event.setProtocol("http");
        event.setHost("127.0.0.1");
        event.setPort(server.getLocalPort());
        return event;
    }

    private static ServerSocket server() throws IOException {
        // Port 0 picks a free port, and a backlog of 50 lets connections complete even though
        // accept is never called.
        return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    @Test
    void handsOutAtMostFourReusesIdleOnesAndWaitsForASlot() throws Exception {
        try (ServerSocket server = server(); ServerSocket other = server()) {
            PlainRemoteConnection first = pool.acquire(event(server));
            // Released with true, so it stays idle in the pool and can be reused.
            pool.release(first, true);
            ProxyEvent again = event(server);
            assertSame(first, pool.acquire(again));
            // The event is marked kept-alive when an idle connection is handed out.
            assertTrue(again.getKeptAlive());
            // With first and these three, four connections are in use.
            for (int i = 0; i < 3; i++) {
                pool.acquire(event(server));
            }

            CompletableFuture<PlainRemoteConnection> fifth = CompletableFuture.supplyAsync(() -> {
                try {
                    return pool.acquire(event(other));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // After 300 ms, the fifth acquire must still be waiting for a slot.
            Thread.sleep(300);
            assertFalse(fifth.isDone());
            // an idle connection is taken over for the other target
            pool.release(first, true);
            assertSame(first, fifth.get(5, TimeUnit.SECONDS));
            // The reused connection now points at the other server's port.
            assertEquals("127.0.0.1:" + other.getLocalPort(), first.getTarget());
            pool.closeAll();
        }
    }

    @Test
    void failedConnectionAttemptFreesItsSlot() throws Exception {
        // A port whose listener is closed, so connecting to it fails with IOException.
        ServerSocket closed = server();
        closed.close();
        try (ServerSocket server = server()) {
            // Three in use leave one of the four slots free.
            for (int i = 0; i < 3; i++) {
                pool.acquire(event(server));
            }
            // Runs the block on another thread and fails if it takes longer than 10 s, so a hang
            // shows up as a failure.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                // without its slot back, the second attempt would wait for ever
                assertThrows(IOException.class, () -> pool.acquire(event(closed)));
                assertThrows(IOException.class, () -> pool.acquire(event(closed)));
                assertTrue(pool.acquire(event(server)).isOpen());
            });
            pool.closeAll();
        }
    }
}
