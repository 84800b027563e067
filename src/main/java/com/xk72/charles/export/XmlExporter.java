/*
 * Writes the same transaction data as an indented UTF-8 XML document: a declaration, a doctype,
 * and a charles-session root holding one transaction element per transaction, sorted by
 * TransactionComparator. Nesting comes purely from the order of startElement and endElement calls
 * on one XMLPrintWriter held in a field. writeHeaders and writeBody add to that writer while a
 * request or response element is open. Unlike the JSON form, each timestamp is also written in
 * milliseconds, and durations and speeds pass through formatting helpers. Notes, exceptions and
 * the tunnel, keep-alive and websocket flags are not written.
 */
package com.xk72.charles.export;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionComparator;
import com.xk72.lib.XMLPrintWriter;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.lib.ContentTypes;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;

public class XmlExporter extends ExportFormat {
	/**
	 * Set by writeSessions and shared with writeHeaders and writeBody for the duration of one
	 * export.
	 */
	private XMLPrintWriter xmlWriter;

	@Override
	public final String getFormatId() {
		return "chlsx";
	}

	/**
	 * UnsupportedEncodingException comes from building the OutputStreamWriter with a named
	 * charset.
	 */
	@Override
	public final void writeSessions(final TransactionCollector collector, final OutputStream out) throws UnsupportedEncodingException {
		final PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));

		final List<Transaction> sessionList = collector.getTransactions();
		// Sorts the collector's list in place before any output is written.
		Collections.sort(sessionList, new TransactionComparator());

		xmlWriter = new XMLPrintWriter(writer);
		xmlWriter.enableIndentation();
		xmlWriter.enableLineBreaks();

		// The declaration and doctype must come before the root element is opened.
		xmlWriter.writeXmlDeclaration(null, "UTF-8");
		xmlWriter.writeDocType("charles-session", null, "https://www.session-format.example/dtd/session-1_2.dtd", null);
		xmlWriter.startElement("charles-session");
		for (final Transaction t : sessionList) {
			xmlWriter.startElement("transaction");
			xmlWriter.writeElement("status", t.getStatus() != null ? t.getStatus().name() : null);
			xmlWriter.writeElement("method", t.getMethod());
			xmlWriter.writeElement("protocolVersion", t.getProtocolVersion());
			xmlWriter.writeElement("protocol", t.getProtocol());
			xmlWriter.writeElement("host", t.getHost());
			// Absent values, such as a port of -1 or a negative client port, are passed to
			// writeElement as null.
			xmlWriter.writeElement("port", t.getPort() != -1 ? "" + t.getPort() : null);
			xmlWriter.writeElement("actualPort", "" + t.getActualPort());
			xmlWriter.writeElement("path", t.getPath());
			xmlWriter.writeElement("query", t.getQuery());

			xmlWriter.writeElement("remoteAddress", formatAddress(t.getRemoteAddress()));
			xmlWriter.writeElement("clientAddress", formatAddress(t.getClientAddress()));
			xmlWriter.writeElement("clientPort", t.getClientPort() < 0 ? null : String.valueOf(t.getClientPort()));
			xmlWriter.writeElement("startTime", formatTime(t.getStartTime()));
			// Each timestamp appears twice, once via formatTime and once via formatMillis.
			xmlWriter.writeElement("startTimeMillis", formatMillis(t.getStartTime()));
			xmlWriter.writeElement("requestBeginTime", formatTime(t.getRequestBeginTime()));
			xmlWriter.writeElement("requestBeginTimeMillis", formatMillis(t.getRequestBeginTime()));
			xmlWriter.writeElement("requestTime", formatTime(t.getRequestCompleteTime()));
			xmlWriter.writeElement("requestTimeMillis", formatMillis(t.getRequestCompleteTime()));
			xmlWriter.writeElement("responseTime", formatTime(t.getResponseBeginTime()));
			xmlWriter.writeElement("responseTimeMillis", formatMillis(t.getResponseBeginTime()));
			xmlWriter.writeElement("endTime", formatTime(t.getEndTime()));
			xmlWriter.writeElement("endTimeMillis", formatMillis(t.getEndTime()));
			xmlWriter.writeElement("duration", formatDuration(AMFRPC.getDuration(t, (Long) null)));
			xmlWriter.writeElement("dnsDuration", formatDuration(t.getDnsDuration()));
			xmlWriter.writeElement("connectDuration", formatDuration(t.getConnectDuration()));
			xmlWriter.writeElement("sslDuration", formatDuration(t.getSslDuration()));
			xmlWriter.writeElement("requestDuration", formatDuration(AMFRPC.getRequestDuration(t, null)));
			xmlWriter.writeElement("responseDuration", formatDuration(AMFRPC.getResponseDuration(t, null)));
			xmlWriter.writeElement("latency", formatDuration(AMFRPC.getLatency(t, null)));
			xmlWriter.writeElement("overallSpeed", formatSpeed(AMFRPC.getOverallSpeed(t, null)));
			xmlWriter.writeElement("requestSpeed", formatSpeed(AMFRPC.getRequestSpeed(t, null)));
			xmlWriter.writeElement("responseSpeed", formatSpeed(AMFRPC.getResponseSpeed(t, null)));

			xmlWriter.writeElement("totalSize", Long.toString(t.getTotalSize()));

			if (t.getSslProtocol() != null) {
				xmlWriter.startElement("ssl");
				xmlWriter.writeElement("protocol", t.getSslProtocol());
				if (t.getCipherSuite() != null) {
					xmlWriter.writeElement("cipherSuite", t.getCipherSuite());
				}
				xmlWriter.endElement();
			}

			if (t.getAlpnProtocol() != null) {
				xmlWriter.startElement("alpn");
				xmlWriter.writeElement("protocol", t.getAlpnProtocol());
				xmlWriter.endElement();
			}

			// Size values are written directly under request, with no sizes wrapper, as they are
			// under response.
			xmlWriter.startElement("request");
			if (t.getRequestHandshakeSize() > 0) {
				xmlWriter.writeElement("handshake", "" + t.getRequestHandshakeSize());
			}
			// The size elements "headers" and "body" share their names with the elements
			// writeHeaders and writeBody add later, so a full export has two of each under request
			// and under response.
			xmlWriter.writeElement("headers", "" + t.getRequestHeaderSize());
			xmlWriter.writeElement("body", "" + t.getRequestSize());

			final Fields requestFields = t.getRequestHeader();
			final String requestMimeType = ContentTypes.getMimeType(requestFields);
			// The element is named "mime-type", with a hyphen, unlike the JSON key.
			xmlWriter.writeElement("mime-type", requestMimeType);
			final String requestCharset = ContentTypes.getCharset(requestFields);
			xmlWriter.writeElement("charset", requestCharset);
			xmlWriter.writeElement("contentEncoding", t.getRequestContentEncoding());
			writeHeaders(requestFields);

			// The decoded body is tried first; if it throws IOException, the raw bytes are written
			// with decoded false.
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
			xmlWriter.endElement();

			xmlWriter.startElement("response");
			// A response status of 0 writes no status element.
			if (t.getResponseStatus() != 0) {
				xmlWriter.writeElement("status", "" + t.getResponseStatus());
			}
			if (t.getResponseHandshakeSize() > 0) {
				xmlWriter.writeElement("handshake", "" + t.getResponseHandshakeSize());
			}
			xmlWriter.writeElement("headers", "" + t.getResponseHeaderSize());
			xmlWriter.writeElement("body", "" + t.getResponseSize());

			final Fields responseFields = t.getResponseHeader();
			final String responseMimeType = ContentTypes.getMimeType(responseFields);
			xmlWriter.writeElement("mime-type", responseMimeType);
			final String responseCharset = ContentTypes.getCharset(responseFields);
			xmlWriter.writeElement("charset", responseCharset);
			xmlWriter.writeElement("contentEncoding", t.getResponseContentEncoding());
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
			xmlWriter.endElement();

			xmlWriter.endElement();
		}
		// Closes charles-session; every transaction element was closed before the next one
		// started.
		xmlWriter.endElement();

		// finish() is the last call; it runs after the root element is closed.
		xmlWriter.finish();
	}

	/**
	 * Writes a headers element of header/name/value children, preceded by a first-line CDATA for
	 * non-HTTP/2 HttpFields; nothing is written for null fields or a summary export.
	 */
	private void writeHeaders(final Fields f) {
		if (f == null || isSummary()) {
			return;
		}
		xmlWriter.startElement("headers");
		if (f instanceof HttpFields && !(f instanceof Http2Fields)) {
			xmlWriter.startElement("first-line");
			xmlWriter.writeCData(((HttpFields) f).getFirstLine());
			xmlWriter.endElement();
		}
		// Fields are written by index, keeping their order and repeated names.
		for (int i = 0, n = f.getFieldCount(); i < n; i++) {
			final String name = f.getFieldName(i), value = f.getFieldValue(i);
			xmlWriter.startElement("header");
			xmlWriter.startElement("name");
			xmlWriter.writeCharacters(name);
			xmlWriter.endElement();
			xmlWriter.startElement("value");
			xmlWriter.writeCharacters(value);
			xmlWriter.endElement();
			xmlWriter.endElement();
		}
		xmlWriter.endElement();
	}

	/**
	 * Writes a body element; a null body or a summary export writes nothing.
	 */
	protected void writeBody(final byte[] body, final String charset, final boolean decoded) {
		if (body == null || isSummary()) {
			return;
		}
		xmlWriter.startElement("body");
		final String bodyString = ContentTypes.decodeText(charset, body);
		// The decoded marker is written before the content here, and only when true.
		if (decoded) {
			xmlWriter.writeElement("decoded", "" + decoded);
		}
		// Bodies that can't be represented as text are written base64-encoded
		if (!isBinary(bodyString)) {
			// Text goes out as CDATA; when isBinary flags the text, an encoding element and then
			// the base64 of the raw bytes are written instead.
			xmlWriter.writeCData(bodyString);
		} else {
			xmlWriter.writeElement("encoding", "base64");
			xmlWriter.writeBase64(body);
		}
		xmlWriter.endElement();
	}

}
