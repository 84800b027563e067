/*
 * Runs the validator tool end to end against two local HttpServer instances. One serves pages, a
 * stylesheet and a feed through the program's proxy by way of ToolTestSupport. The other acts as
 * the validation service and answers in the line-and-column text the parser reads. The first test
 * records four responses plus one bare transaction, points the configuration at that service, runs
 * ValidatorAction and polls the session until every result is complete. The second test calls
 * Validator.prepare and validate directly on a malformed feed.
 */
package com.xk72.charles.validator;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeListener;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.tools.ToolTestSupport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidatorTest {

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.isEmpty() ? -1 : body.getBytes(UTF_8).length);
        exchange.getResponseBody().write(body.getBytes(UTF_8));
        exchange.close();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith(".css") || path.endsWith(".xml")) {
            respond(exchange, 200, path.endsWith(".css") ? "text/css" : "application/rss+xml", path.endsWith(".css") ? "p { color: red }" : "<rss>\n<channel>\n</rss>");
        } else {
            respond(exchange, path.equals("/empty.html") ? 204 : 200, "text/html; charset=utf-8", path.equals("/empty.html") ? ""
                    : path.equals("/bad.html") ? "<!DOCTYPE html>\n<title>x</title>\n<p><bad>" : "<!DOCTYPE html>\n<title>ok</title>");
        }
    }

    /** Stands in for the validation service: an error for the <bad> element, a warning for CSS, in output the parser once failed on. */
    private static void validationService(HttpExchange exchange) throws IOException {
        String document = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        respond(exchange, 200, "text/plain", !exchange.getRequestURI().getQuery().equals("out=gnu") ? "" : document.contains("<bad>")
                ? "\"http://x/a: b\":3.4-3.8: error: Element “bad” not allowed here.\r\n\r\n:4: info warning: Late.\n"
                : exchange.getRequestHeaders().getFirst("Content-Type").startsWith("text/css") ? "1.5-1.9: warning: Looks fine.\r\n" : "");
    }

    private static List<ValidatorTransaction> results(ValidatorSession session) {
        List<ValidatorTransaction> results = new ArrayList<>();
        // The anonymous listener overrides only the ValidatorTransaction visit, so the list
        // gathers just the transactions the session walk hands to it.
        new ModelNodeListener() {
            @Override
            public void visit(ValidatorTransaction transaction) {
                results.add(transaction);
            }
        }.visit(session);
        return results;
    }

    @Test
    void validatesRecordedHtmlAndCssAgainstTheConfiguredServiceSkippingUnfinishedAndEmptyResponses(@TempDir Path home) throws Exception {
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/", ValidatorTest::validationService);
        service.start();
        try (ToolTestSupport support = new ToolTestSupport(home, ValidatorTest::serve)) {
            for (String path : List.of("/ok.html", "/bad.html", "/style.css", "/empty.html")) {
                support.send("GET", "http://127.0.0.1:" + support.port + path, "", "");
            }
            // A Transaction with nothing recorded is an unfinished exchange. Together with the 204
            // reply for /empty.html it is one of the two nodes the action must skip, which leaves
            // three results.
            List<ModelNode> nodes = new ArrayList<>(support.completed(4));
            nodes.add(new Transaction());
            support.ctx.getConfiguration().getToolConfiguration(ValidatorConfiguration.class).setServiceURL("http://127.0.0.1:" + service.getAddress().getPort() + "/");
            CompletableFuture<ValidatorSession> shown = new CompletableFuture<>();
            // The supplier hands over the five nodes, and the consumer completes the future with
            // the session the action shows, so the test can wait on it.
            new ValidatorAction(() -> nodes.toArray(new ModelNode[0]), shown::complete).actionPerformed(null);

            ValidatorSession session = shown.get(10, TimeUnit.SECONDS);
            // Validation finishes in the background after the session is shown, so this polls up
            // to 1000 times at 10 ms, about ten seconds, until every result reports complete.
            for (int i = 0; i < 1000 && !results(session).stream().allMatch(ValidatorTransaction::isComplete); i++) {
                Thread.sleep(10);
            }
            assertEquals(3, results(session).size());
            ValidatorTransaction invalid = results(session).stream().filter(result -> !result.isValid()).findFirst().get();
            ValidatorMessage error = invalid.getErrors().get(0);
            assertEquals(Arrays.asList("/bad.html", 3, 4, "Element “bad” not allowed here.", 1), Arrays.asList(invalid.getSource().getPath(), error.getLine(), error.getCol(), error.getMessage(),
                    invalid.getWarnings().size()));
            assertEquals(1, results(session).stream().filter(result -> result.getType().equals("css")).findFirst().get().getWarnings().get(0).getLine());
            // Parser input with no location separators must raise ValidatorException.
            assertThrows(ValidatorException.class, () -> new ValidatorOutputParser().validate(new URL("http://x/"), "no separators"));
        } finally {
            service.stop(0);
        }
    }

    @Test
    void aMalformedFeedGivesAnErrorWithItsLine(@TempDir Path home) throws Exception {
        try (ToolTestSupport support = new ToolTestSupport(home, ValidatorTest::serve)) {
            Validator validator = new Validator(null);
            support.send("GET", "http://127.0.0.1:" + support.port + "/feed.xml", "", "");
            ValidatorSession session = validator.prepare(support.completed(1).toArray(new ModelNode[0]));
            // No polling follows, so validate must have finished the transaction before it
            // returns.
            validator.validate(session);
            ValidatorTransaction feed = results(session).get(0);
            // Invalid and failed are separate outcomes: the feed was checked and produced errors,
            // so it is complete and invalid but not failed.
            assertTrue(feed.isComplete() && !feed.isValid() && !feed.isFailed());
            assertEquals(3, feed.getErrors().get(0).getLine());
        }
    }
}
