/*
 * Tests the session exporters and the JSON importer against a two-transaction session built in
 * memory. The trace, XML and JSON exports are parsed back and checked for order, fields and body
 * handling. A JSON export is imported again and compared field by field. Hand-written JSON covers
 * HTTP/2 headers, a nameless header, truncated input and an unknown body encoding. Every file goes
 * into one shared temporary directory.
 */
package com.xk72.charles.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionComparator;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SessionExportTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void context() throws Exception {
        // The instance is not kept; it is constructed once before any test, with its config file
        // in the temporary directory.
        new CharlesContext(dir.resolve("config.xml").toFile());
    }

    /**
     * Sets the first line and then adds headers from alternating name and value arguments, so
     * ("Host", "example.test") adds one header; the arguments must come in pairs.
     */
    private static HttpFields fields(HttpFields f, String firstLine, String... nameValues) {
        f.setFirstLine(firstLine);
        for (int i = 0; i < nameValues.length; i += 2) {
            f.addField(nameValues[i], nameValues[i + 1]);
        }
        return f;
    }

    /**
     * Builds a completed HTTP/1.1 transaction to example.test on port 80. Its times are offsets
     * from start: the request begins at +1 ms and completes at +2, the response begins at +10, and
     * the transaction ends at +20. That is why the exports report a total duration of 20.
     */
    private static Transaction transaction(String method, String path, String query, long start) throws Exception {
        Transaction t = new Transaction();
        t.setStatus(ProxyEventStatus.COMPLETE);
        t.setMethod(method);
        t.setProtocolVersion("HTTP/1.1");
        t.setProtocol("http");
        t.setHost("example.test");
        t.setActualPort(80);
        t.setPath(path);
        t.setQuery(query);
        t.setRemoteAddress(InetAddress.getByName("192.0.2.7"));
        t.setClientAddress(InetAddress.getByName("127.0.0.1"));
        t.setClientPort(50123);
        t.setStartTime(new Date(start));
        t.setRequestBeginTime(new Date(start + 1));
        t.setRequestCompleteTime(new Date(start + 2));
        t.setResponseBeginTime(new Date(start + 10));
        t.setEndTime(new Date(start + 20));
        t.setDnsDuration(3);
        t.setConnectDuration(4);
        t.setRequestHeader(fields(new HttpFields(), method + " " + path + " HTTP/1.1", "Host", "example.test"));
        t.setRequestHeaderSize(40);
        t.setKeptAlive(true);
        return t;
    }

    /** A session with a GET answered by a gzipped text body and a POST with a form body answered with binary bytes. */
    static Session session() throws Exception {
        Session session = new Session();
        Transaction get = transaction("GET", "/a/index.html", "x=1", 1_700_000_000_000L);
        // Content-Encoding gzip marks the stored body as compressed, so the text checks below see
        // it only after decoding; the é checks that UTF-8 survives.
        get.setResponseHeader(fields(new HttpFields(), "HTTP/1.1 200 OK", "Content-Type", "text/html; charset=UTF-8", "Content-Encoding", "gzip"));
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("<p>h\u00e9llo</p>".getBytes(StandardCharsets.UTF_8));
        }
        get.setResponseBody(gz.toByteArray());
        // The response size is the compressed byte count.
        get.setResponseSize(gz.size());
        Transaction post = transaction("POST", "/form", null, 1_700_000_001_000L);
        post.getRequestHeader().addField("Content-Type", "application/x-www-form-urlencoded");
        post.setRequestBody("a=1&b=2".getBytes(StandardCharsets.US_ASCII));
        post.setRequestSize(7);
        post.setResponseHeader(fields(new HttpFields(), "HTTP/1.1 201 Created", "Content-Type", "application/octet-stream"));
        // Bytes such as 0 and 0xff are not text; the XML test expects this body exported as
        // base64.
        post.setResponseBody(new byte[] { 0, 1, 2, (byte) 0xff });
        post.setResponseSize(4);
        session.addTransaction(post);
        session.addTransaction(get);
        return session;
    }

    /**
     * Flattens the session tree into its transactions and sorts them with TransactionComparator,
     * so the expected and imported lists line up by index.
     */
    static List<Transaction> transactions(Session session) {
        List<Transaction> list = new ArrayList<>();
        new TransactionCollector(list).collect(new ModelNode[] { session });
        list.sort(new TransactionComparator());
        return list;
    }

    @Test
    void exportsTraceXmlAndJson() throws Exception {
        Session session = session();

        File trace = dir.resolve("s.trace").toFile();
        Exporter exporter = new TraceExporter();
        exporter.export(session, trace);
        String text = new String(Files.readAllBytes(trace.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("HTTP-Trace-Version: 1.0"), text);
        // The GET starts 1000 ms before the POST but was added to the session after it, so this
        // order shows the trace export sorts by start time.
        assertTrue(text.indexOf("Method: GET") < text.indexOf("Method: POST"), "sorted by start time");
        assertTrue(text.contains("File: /a/index.html?x=1"));
        assertTrue(text.contains("Request-Body:<<--EOF-"));
        assertTrue(text.contains("a=1&b=2"));

        File xml = dir.resolve("s.chlsx").toFile();
        new XmlExporter().export(session, xml);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Turns off loading of any external DTD the file names, so parsing needs no network or
        // extra file.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = factory.newDocumentBuilder().parse(xml);
        assertEquals("charles-session", doc.getDocumentElement().getTagName());
        assertEquals(2, doc.getElementsByTagName("transaction").getLength());
        Element first = (Element) doc.getElementsByTagName("transaction").item(0);
        assertEquals("GET", first.getElementsByTagName("method").item(0).getTextContent());
        // Duration is end time minus start time: 20 ms, as set in transaction.
        assertEquals("20", first.getElementsByTagName("duration").item(0).getTextContent());
        Element response = (Element) first.getElementsByTagName("response").item(0);
        assertEquals("200", response.getElementsByTagName("status").item(0).getTextContent());
        // Reads the second body element under the response; its last child holds the gunzipped,
        // UTF-8 decoded HTML.
        assertEquals("<p>h\u00e9llo</p>", ((Element) response.getElementsByTagName("body").item(1)).getLastChild().getTextContent());
        Element second = (Element) doc.getElementsByTagName("transaction").item(1);
        // For the POST, the same second body element reports base64 as its encoding for the binary
        // bytes.
        Element binary = (Element) ((Element) second.getElementsByTagName("response").item(0)).getElementsByTagName("body").item(1);
        assertEquals("base64", binary.getElementsByTagName("encoding").item(0).getTextContent());

        File json = dir.resolve("s.chlsj").toFile();
        new JsonExporter().export(session, json);
        // The JSON export is a top-level array with one object for each transaction, GET first as
        // in the trace.
        JsonArray array = JsonParser.parseString(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getAsJsonArray();
        assertEquals(2, array.size());
        JsonObject get = array.get(0).getAsJsonObject();
        assertEquals("http", get.get("scheme").getAsString());
        assertEquals(20, get.getAsJsonObject("durations").get("total").getAsInt());
        JsonObject body = get.getAsJsonObject("response").getAsJsonObject("body");
        assertEquals("<p>h\u00e9llo</p>", body.get("text").getAsString());
        // decoded records that the text is the gunzipped body and not the bytes as stored.
        assertTrue(body.get("decoded").getAsBoolean());
    }

    @Test
    void jsonImportReadsBackWhatExportWrote() throws Exception {
        Session session = session();
        File json = dir.resolve("round.chlsj").toFile();
        new JsonExporter().export(session, json);

        Session imported = new SessionJsonImporter().importSession(json, null);
        // Both lists go through the same collector and sort, so each index compares the same
        // request.
        List<Transaction> expected = transactions(session);
        List<Transaction> actual = transactions(imported);
        assertEquals(2, actual.size());
        for (int i = 0; i < 2; i++) {
            Transaction e = expected.get(i), a = actual.get(i);
            assertEquals(e.getStatus(), a.getStatus());
            assertEquals(e.toUrlString(), a.toUrlString());
            assertEquals(e.getMethod(), a.getMethod());
            assertEquals(e.getProtocolVersion(), a.getProtocolVersion());
            assertEquals(e.getActualPort(), a.getActualPort());
            assertEquals(e.getRemoteAddress(), a.getRemoteAddress());
            assertEquals(e.getClientAddress(), a.getClientAddress());
            assertEquals(e.getClientPort(), a.getClientPort());
            assertEquals(e.getStartTime(), a.getStartTime());
            assertEquals(e.getRequestBeginTime(), a.getRequestBeginTime());
            assertEquals(e.getRequestCompleteTime(), a.getRequestCompleteTime());
            assertEquals(e.getResponseBeginTime(), a.getResponseBeginTime());
            assertEquals(e.getEndTime(), a.getEndTime());
            assertEquals(e.getDnsDuration(), a.getDnsDuration());
            assertEquals(e.getConnectDuration(), a.getConnectDuration());
            assertEquals(e.getRequestHeaderSize(), a.getRequestHeaderSize());
            assertEquals(e.getRequestSize(), a.getRequestSize());
            assertEquals(e.getResponseSize(), a.getResponseSize());
            assertEquals(e.getKeptAlive(), a.getKeptAlive());
            assertEquals(e.getResponseStatus(), a.getResponseStatus());
            // Headers are compared in their byte form, which covers order, names and values at
            // once.
            assertArrayEquals(e.getRequestHeader().toByteArray(), a.getRequestHeader().toByteArray());
            assertArrayEquals(e.getRequestBody(), a.getRequestBody());
        }
        // the gzipped body was exported decoded, and is read back as such
        assertTrue(actual.get(0).isResponseBodyDecoded());
        // The imported GET is flagged decoded, and its body equals the original's decoded bytes
        // rather than the gzipped ones.
        assertArrayEquals(expected.get(0).getDecodedResponseBody(), actual.get(0).getResponseBody());
        // The binary POST body comes back byte for byte.
        assertArrayEquals(expected.get(1).getResponseBody(), actual.get(1).getResponseBody());
    }

    @Test
    void jsonImportEdgeCases() throws Exception {
        File file = dir.resolve("edge.chlsj").toFile();
        // A minimal record. HTTP/2.0 makes the importer build Http2Fields, and the 404 status
        // comes from the :status pseudo-header. The header without a name is dropped, so one
        // remains. A body with decoded but no content imports as null, yet is still flagged
        // decoded.
        Files.write(file.toPath(), ("[{\"protocolVersion\":\"HTTP/2.0\",\"status\":\"complete\",\"scheme\":\"https\",\"host\":\"h.test\","
                + "\"path\":\"/\",\"response\":{\"header\":{\"headers\":[{\"name\":\":status\",\"value\":\"404\"},{\"value\":\"dropped\"}]},"
                + "\"body\":{\"decoded\":true}}}]").getBytes(StandardCharsets.UTF_8));
        Transaction t = transactions(new SessionJsonImporter().importSession(file, null)).get(0);
        // The lower-case "complete" maps to COMPLETE.
        assertEquals(ProxyEventStatus.COMPLETE, t.getStatus());
        assertTrue(t.getResponseHeader() instanceof Http2Fields);
        assertEquals(404, t.getResponseStatus());
        assertEquals(1, t.getResponseHeader().getFieldCount());
        assertNull(t.getResponseBody());
        assertTrue(t.isResponseBodyDecoded());

        // Truncated JSON must make the import throw.
        Files.write(file.toPath(), "[{\"method\":\"GET\",".getBytes(StandardCharsets.UTF_8));
        assertThrows(Exception.class, () -> new SessionJsonImporter().importSession(file, null));
        // An unknown body encoding makes the import throw IllegalStateException.
        Files.write(file.toPath(), "[{\"response\":{\"body\":{\"encoding\":\"rot13\"}}}]".getBytes(StandardCharsets.UTF_8));
        assertThrows(IllegalStateException.class, () -> new SessionJsonImporter().importSession(file, null));
    }
}
