/*
 * Turns the collector's transactions into an HTTP Archive JSON document, written as UTF-8 to the
 * given stream. writeSessions sorts the transactions and then streams one entry for each, with
 * request, response, cache and timings objects. The static helpers supply headers, status line
 * parts, the decoded response body and defaults for missing values. A response body is written as
 * text, or as base64 when its decoded text looks binary to isBinary. The writer is flushed but not
 * closed, so the caller keeps ownership of the stream.
 */
package com.xk72.charles.export;

import com.google.gson.stream.JsonWriter;
import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.lib.ContentTypes;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Writes transactions as an HTTP Archive (HAR 1.2): a log with one entry per transaction.
 */
public class HarExporter extends ExportFormat {

    @Override
    public String getFormatId() {
        return "har";
    }

    @Override
    public void writeSessions(TransactionCollector collector, OutputStream out) throws IOException {
        List<Transaction> transactions = collector.getTransactions();
        // Entries are written in the order TransactionComparator gives.
        transactions.sort(new TransactionComparator());
        JsonWriter json = new JsonWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        json.setIndent("  ");
        json.beginObject().name("log").beginObject();
        json.name("version").value("1.2");
        json.name("creator").beginObject().name("name").value("xk72 Proxy").name("version").value(CharlesContext.getInstance().getVersionName()).endObject();
        json.name("entries").beginArray();
        for (Transaction t : transactions) {
            json.beginObject();
            // A transaction with no start time is dated at epoch zero, so startedDateTime is never
            // null.
            json.name("startedDateTime").value(formatTime(t.getStartTime() != null ? t.getStartTime() : new Date(0)));
            // Negative durations are clamped, so a duration of -1 is written as 0.
            json.name("time").value(Math.max(0, t.getDuration()));
            json.name("request").beginObject();
            json.name("method").value(t.getMethod());
            json.name("url").value(t.toUrlString());
            json.name("httpVersion").value(t.getProtocolVersion());
            writeHeaders(json, t.getRequestHeader());
            json.name("queryString").beginArray();
            if (t.getQuery() != null) {
                // Each pair is split at its first '=', so "a=1&b&x=y=z" gives a→"1", b→"" and
                // x→"y=z"; names and values are left as written, without URL decoding.
                for (String pair : t.getQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    json.beginObject().name("name").value(eq >= 0 ? pair.substring(0, eq) : pair).name("value").value(eq >= 0 ? pair.substring(eq + 1) : "").endObject();
                }
            }
            json.endArray();
            // postData is written only when a request body exists, and its text is decoded with
            // the charset from the request header.
            if (t.getRequestBody() != null) {
                json.name("postData").beginObject();
                json.name("mimeType").value(nonNull(ContentTypes.getMimeType(t.getRequestHeader())));
                json.name("text").value(ContentTypes.decodeText(ContentTypes.getCharset(t.getRequestHeader()), t.getRequestBody()));
                json.endObject();
            }
            json.name("headersSize").value(t.getRequestHeaderSize());
            json.name("bodySize").value(t.getRequestSize());
            json.endObject();

            json.name("response").beginObject();
            json.name("status").value(t.getResponseStatus());
            json.name("statusText").value(statusText(t.getResponseHeader()));
            String[] statusLine = statusLine(t.getResponseHeader());
            // The version comes from the first word of the response status line, falling back to
            // the request's protocol version when there is no status line.
            json.name("httpVersion").value(statusLine.length > 0 ? statusLine[0] : t.getProtocolVersion());
            writeHeaders(json, t.getResponseHeader());
            json.name("content").beginObject();
            // content.size is the length after decoding, so it can differ from bodySize, which is
            // read from the transaction below.
            byte[] body = decodedResponseBody(t);
            json.name("size").value(body != null ? body.length : 0);
            json.name("mimeType").value(nonNull(ContentTypes.getMimeType(t.getResponseHeader())));
            if (body != null) {
                String text = ContentTypes.decodeText(ContentTypes.getCharset(t.getResponseHeader()), body);
                // Bytes that do not decode to plain text are written as base64 and marked as such,
                // so the entry still holds the exact body.
                if (isBinary(text)) {
                    json.name("text").value(Base64.getEncoder().encodeToString(body));
                    json.name("encoding").value("base64");
                } else {
                    json.name("text").value(text);
                }
            }
            json.endObject();
            // redirectURL is the Location header, or an empty string when there is no Location
            // header or no response header.
            json.name("redirectURL").value(nonNull(t.getResponseHeader() != null ? t.getResponseHeader().getField("Location") : null));
            json.name("headersSize").value(t.getResponseHeaderSize());
            json.name("bodySize").value(t.getResponseSize());
            json.endObject();

            json.name("cache").beginObject().endObject();
            json.name("timings").beginObject();
            json.name("dns").value(t.getDnsDuration());
            json.name("connect").value(t.getConnectDuration());
            json.name("ssl").value(t.getSslDuration());
            // A timing the transaction cannot supply is written as -1, the HAR value for a timing
            // that does not apply.
            json.name("send").value(orMinusOne(AMFRPC.getRequestDuration(t, null)));
            json.name("wait").value(orMinusOne(AMFRPC.getLatency(t, null)));
            json.name("receive").value(orMinusOne(AMFRPC.getResponseDuration(t, null)));
            json.endObject();
            if (t.getRemoteAddress() != null) {
                json.name("serverIPAddress").value(formatAddress(t.getRemoteAddress()));
            }
            json.endObject();
        }
        json.endArray();
        json.endObject().endObject();
        json.flush();
    }

    private static void writeHeaders(JsonWriter json, Fields fields) throws IOException {
        // Cookies are always written as an empty array; every header field is listed in order,
        // duplicates included, and null fields give an empty headers array.
        json.name("cookies").beginArray().endArray();
        json.name("headers").beginArray();
        for (int i = 0; fields != null && i < fields.getFieldCount(); i++) {
            json.beginObject().name("name").value(fields.getFieldName(i)).name("value").value(fields.getFieldValue(i)).endObject();
        }
        json.endArray();
    }

    /**
     * If decoding throws, the raw body is used, so content then holds the still-encoded bytes.
     */
    private static byte[] decodedResponseBody(Transaction t) {
        try {
            return t.getDecodedResponseBody();
        } catch (IOException e) {
            return t.getResponseBody();
        }
    }

    /**
     * The reason phrase is returned only when the status line has three parts: "HTTP/1.1 200 OK"
     * gives "OK", while "HTTP/1.1 200" gives "".
     */
    private static String statusText(Fields header) {
        String[] parts = statusLine(header);
        return parts.length == 3 ? parts[2] : "";
    }

    /** The version, status and reason of an HTTP/1 response; none for HTTP/2, which has no status line. */
    private static String[] statusLine(Fields header) {
        String firstLine = header instanceof com.xk72.proxy.http.HttpFields ? ((com.xk72.proxy.http.HttpFields) header).getFirstLine() : null;
        // The limit of 3 keeps spaces inside the reason phrase, so "HTTP/1.1 404 Not Found" splits
        // into "HTTP/1.1", "404" and "Not Found".
        return firstLine != null ? firstLine.split(" ", 3) : new String[0];
    }

    private static long orMinusOne(Long millis) {
        return millis != null ? millis : -1;
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }
}
