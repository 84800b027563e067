/*
 * Serializes every transaction from a collector into one UTF-8 JSON array, with one object per
 * transaction. writeSessions sorts the collector's list and drives a single Gson JsonWriter held
 * in a field. writeHeaders and writeBody append to that same writer, so they only produce valid
 * output while writeSessions has a request or response object open. Each transaction object holds
 * connection details, timestamps, durations, speeds, sizes, and nested request and response
 * objects. When isSummary() is true, the header and body parts are left out.
 */
package com.xk72.charles.export;

import com.google.gson.stream.JsonWriter;
import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.lib.ContentTypes;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

public class JsonExporter extends ExportFormat {
	/**
	 * Replaced on each writeSessions call and read by writeHeaders and writeBody, so two exports
	 * running at once on one instance would share it.
	 */
	private JsonWriter jsonWriter;

	@Override
	public final String getFormatId() {
		return "chlsj";
	}

	/**
	 * Lombok's SneakyThrows lets IOException from JsonWriter escape without a throws clause;
	 * closing the PrintWriter at the end of the try also closes the OutputStreamWriter and so the
	 * caller's stream.
	 */
	@Override
	@SneakyThrows
	public final void writeSessions(final TransactionCollector collector, final OutputStream out) {
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"))) {
			jsonWriter = new JsonWriter(writer);

			final List<Transaction> sessionList = collector.getTransactions();
			// Sorts the list returned by the collector in place, so the JSON order is the
			// TransactionComparator order.
			Collections.sort(sessionList, new TransactionComparator());

			jsonWriter.beginArray();

			for (Transaction t : sessionList) {
				jsonWriter.beginObject();

				// The status is written as the enum constant's name, or as JSON null when absent.
				jsonWriter.name("status").value(t.getStatus() != null ? t.getStatus().name() : null);
				jsonWriter.name("method").value(t.getMethod());
				jsonWriter.name("protocolVersion").value(t.getProtocolVersion());
				jsonWriter.name("scheme").value(t.getProtocol());
				jsonWriter.name("host").value(t.getHost());
				// A port of -1 drops the key entirely, rather than writing null; clientPort below
				// does the same for any negative value.
				if (t.getPort() != -1) {
					jsonWriter.name("port").value(t.getPort());
				}
				jsonWriter.name("actualPort").value(t.getActualPort());
				jsonWriter.name("path").value(t.getPath());
				jsonWriter.name("query").value(t.getQuery());

				// tunnel, keptAlive and webSocket appear only when set, so readers must treat a
				// missing key as unknown.
				if (t.getTunnel() != null) {
					jsonWriter.name("tunnel").value(t.getTunnel());
				}

				if (t.getKeptAlive() != null) {
					jsonWriter.name("keptAlive").value(t.getKeptAlive());
				}

				if (t.getWebSocket() != null) {
					jsonWriter.name("webSocket").value(t.getWebSocket());
				}

				jsonWriter.name("remoteAddress").value(formatAddress(t.getRemoteAddress()));
				jsonWriter.name("clientAddress").value(formatAddress(t.getClientAddress()));
				if (t.getClientPort() >= 0) {
					jsonWriter.name("clientPort").value(t.getClientPort());
				}
				jsonWriter.name("times").beginObject();
				jsonWriter.name("start").value(formatTime(t.getStartTime()));
				jsonWriter.name("requestBegin").value(formatTime(t.getRequestBeginTime()));
				jsonWriter.name("requestComplete").value(formatTime(t.getRequestCompleteTime()));
				jsonWriter.name("responseBegin").value(formatTime(t.getResponseBeginTime()));
				jsonWriter.name("end").value(formatTime(t.getEndTime()));
				jsonWriter.endObject();
				jsonWriter.name("durations").beginObject();
				jsonWriter.name("total").value(AMFRPC.getDuration(t, (Long) null));
				jsonWriter.name("dns").value(t.getDnsDuration());
				jsonWriter.name("connect").value(t.getConnectDuration());
				// This "ssl" key sits inside "durations" and is separate from the top-level "ssl"
				// object written later.
				jsonWriter.name("ssl").value(t.getSslDuration());
				jsonWriter.name("request").value(AMFRPC.getRequestDuration(t, null));
				jsonWriter.name("response").value(AMFRPC.getResponseDuration(t, null));
				jsonWriter.name("latency").value(AMFRPC.getLatency(t, null));
				jsonWriter.endObject();
				jsonWriter.name("speeds").beginObject();
				jsonWriter.name("overall").value(AMFRPC.getOverallSpeed(t, null));
				jsonWriter.name("request").value(AMFRPC.getRequestSpeed(t, null));
				jsonWriter.name("response").value(AMFRPC.getResponseSpeed(t, null));
				jsonWriter.endObject();

				jsonWriter.name("totalSize").value(t.getTotalSize());

				// The ssl object is written only when a protocol is known, and cipherSuite is
				// nested only when it is also non-null.
				if (t.getSslProtocol() != null) {
					jsonWriter.name("ssl").beginObject();
					jsonWriter.name("protocol").value(t.getSslProtocol());
					if (t.getCipherSuite() != null) {
						jsonWriter.name("cipherSuite").value(t.getCipherSuite());
					}
					jsonWriter.endObject();
				}

				if (t.getAlpnProtocol() != null) {
					jsonWriter.name("alpn").beginObject();
					jsonWriter.name("protocol").value(t.getAlpnProtocol());
					jsonWriter.endObject();
				}

				if (t.getNotes() != null) {
					jsonWriter.name("notes").value(t.getNotes());
				}

				// ProxyException messages are written as-is; any other exception is prefixed with
				// its simple class name, e.g. "SocketTimeoutException: Read timed out".
				if (t.getException() != null) {
					final Exception e = t.getException();
					if (e instanceof ProxyException) {
						jsonWriter.name("exception").value(e.getMessage());
					} else {
						jsonWriter.name("exception").value(e.getClass().getSimpleName() + ": " + e.getMessage());
					}
				}

				// The request and response objects share one layout: sizes, mimeType, charset,
				// contentEncoding, then the optional header and body.
				jsonWriter.name("request").beginObject();

				jsonWriter.name("sizes").beginObject();
				// A handshake size is written only when positive; headers and body sizes are
				// always present.
				if (t.getRequestHandshakeSize() > 0) {
					jsonWriter.name("handshake").value(t.getRequestHandshakeSize());
				}
				jsonWriter.name("headers").value(t.getRequestHeaderSize());
				jsonWriter.name("body").value(t.getRequestSize());
				jsonWriter.endObject();

				// The charset taken from the headers is written here and is also the charset
				// writeBody uses to turn the body bytes into text.
				final Fields requestFields = t.getRequestHeader();
				final String requestMimeType = ContentTypes.getMimeType(requestFields);
				jsonWriter.name("mimeType").value(requestMimeType);
				final String requestCharset = ContentTypes.getCharset(requestFields);
				jsonWriter.name("charset").value(requestCharset);
				jsonWriter.name("contentEncoding").value(t.getRequestContentEncoding());
				writeHeaders(requestFields);

				// For an encoded body, decoding is tried first and decoded is true only if it
				// succeeds; on IOException the raw bytes are written with decoded false.
				if (t.isRequestBodyEncoded()) {
					byte[] body;
					boolean decoded;
					try {
						body = t.getDecodedRequestBody();
						decoded = true;
					} catch (final IOException e) {
						// Fall back to the raw body when it can't be decoded
						body = t.getRequestBody();
						decoded = false;
					}
					writeBody(body, requestCharset, decoded);
				} else {
					writeBody(t.getRequestBody(), requestCharset, false);
				}

				jsonWriter.endObject();

				jsonWriter.name("response").beginObject();

				// A response status of 0 leaves the status key out.
				if (t.getResponseStatus() != 0) {
					jsonWriter.name("status").value(t.getResponseStatus());
				}
				jsonWriter.name("sizes").beginObject();
				if (t.getResponseHandshakeSize() > 0) {
					jsonWriter.name("handshake").value(t.getResponseHandshakeSize());
				}
				jsonWriter.name("headers").value(t.getResponseHeaderSize());
				jsonWriter.name("body").value(t.getResponseSize());
				jsonWriter.endObject();

				final Fields responseFields = t.getResponseHeader();
				final String responseMimeType = ContentTypes.getMimeType(responseFields);
				jsonWriter.name("mimeType").value(responseMimeType);
				final String responseCharset = ContentTypes.getCharset(responseFields);
				jsonWriter.name("charset").value(responseCharset);
				jsonWriter.name("contentEncoding").value(t.getResponseContentEncoding());
				writeHeaders(responseFields);

				if (t.isResponseBodyEncoded()) {
					byte[] body;
					boolean decoded;
					try {
						body = t.getDecodedResponseBody();
						decoded = true;
					} catch (final IOException e) {
						// Fall back to the raw body when it can't be decoded
						body = t.getResponseBody();
						decoded = false;
					}
					writeBody(body, responseCharset, decoded);
				} else {
					writeBody(t.getResponseBody(), responseCharset, false);
				}

				jsonWriter.endObject();

				jsonWriter.endObject();
			}

			// An empty collector produces just "[]".
			jsonWriter.endArray();
		}
	}

	/**
	 * Writes a "header" object holding firstLine and a headers array; nothing is written when the
	 * fields are null or the export is a summary.
	 */
	@SneakyThrows
	private void writeHeaders(final Fields f) {
		if (f == null || isSummary()) {
			return;
		}

		jsonWriter.name("header").beginObject();

		// HTTP/2 fields are excluded from firstLine even though they pass the HttpFields check.
		if (f instanceof HttpFields && !(f instanceof Http2Fields)) {
			jsonWriter.name("firstLine").value(((HttpFields) f).getFirstLine());
		}

		jsonWriter.name("headers").beginArray();
		// Fields are written by index, so their order is kept and repeated names stay as separate
		// entries.
		for (int i = 0, n = f.getFieldCount(); i < n; i++) {
			final String name = f.getFieldName(i), value = f.getFieldValue(i);
			jsonWriter.beginObject();
			jsonWriter.name("name").value(name);
			jsonWriter.name("value").value(value);
			jsonWriter.endObject();
		}
		jsonWriter.endArray();

		jsonWriter.endObject();
	}

	/**
	 * Writes a "body" object, either as text with its charset or as base64; a null body or a
	 * summary export writes no body key.
	 */
	@SneakyThrows
	protected void writeBody(final byte[] body, final String charset, final boolean decoded) {
		if (body == null || isSummary()) {
			return;
		}

		jsonWriter.name("body").beginObject();
		final String bodyString = ContentTypes.decodeText(charset, body);
		// Bodies that can't be represented as text are written base64-encoded
		boolean base64 = isBinary(bodyString);
		// When isBinary flags the decoded text, the original bytes are base64-encoded, not the
		// decoded string, so they survive unchanged.
		if (!base64) {
			jsonWriter.name("text").value(bodyString);
			jsonWriter.name("charset").value(charset);
		} else {
			jsonWriter.name("encoding").value("base64");
			jsonWriter.name("encoded").value(Base64.getEncoder().encodeToString(body));
		}
		// "decoded" appears only when true, so its absence means the bytes are exactly as
		// captured.
		if (decoded) {
			jsonWriter.name("decoded").value(decoded);
		}
		jsonWriter.endObject();
	}

}
