/*
 * Writes a list of transactions as a line-based text trace: a version and generator header, then
 * one block per transaction separated by blank lines. Each scalar is written as a "Label: value"
 * line. Headers and bodies are written as raw bytes between a boundary line that the body is known
 * not to contain, so bodies need no escaping. writeSessions sets the two stream fields that every
 * write helper uses, so the helpers only work during that call.
 */
package com.xk72.charles.export;

import com.xk72.amf.rpc.AMFRPC;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.model.TransactionComparator;
import com.xk72.proxy.Fields;
import com.xk72.proxy.io.ProxyInputStream;
import com.xk72.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holds per-export stream state in fields, so one instance must not run two writeSessions calls at
 * the same time.
 */
public class TraceExporter extends ExportFormat {

	/**
	 * The raw stream receives body bytes unchanged, and textOut writes UTF-8 text through it. The
	 * two share one underlying stream, which is why writeBodyField flushes before switching
	 * between them.
	 */
	private PrintStream rawOut;
	private PrintWriter textOut;

	@Override
	public final String getFormatId() {
		return "trace";
	}

	@Override
	public final void writeSessions(TransactionCollector transactionCollector, OutputStream out) throws IOException {
		// Sort the transactions
		List transactions = transactionCollector.getTransactions();
		// The list returned by the collector is sorted in place before anything is written.
		Collections.sort(transactions, new TransactionComparator());

		rawOut = new PrintStream(out, false);
		textOut = new PrintWriter(new OutputStreamWriter(rawOut, "UTF-8"));

		writeStringField("HTTP-Trace-Version", "1.0");
		writeStringField("Generator", "Charles/" + CharlesContext.getInstance().getVersionName());
		textOut.println();

		for (Iterator iterator = transactions.iterator(); iterator.hasNext(); ) {
			Transaction transaction = (Transaction) iterator.next();
			writeStringField("Method", transaction.getMethod());
			writeStringField("Protocol-Version", transaction.getProtocolVersion());
			writeStringField("Protocol", transaction.getProtocol());
			writeStringField("Host", transaction.getHost());
			// A port of -1 means no explicit port and the line is omitted. Durations and header
			// sizes, by contrast, are always written, even when zero.
			if (transaction.getPort() != -1) writeIntField("Port", transaction.getPort());
			writeStringField("File", transaction.getFile());
			writeAddressField("Remote-Address", transaction.getRemoteAddress());
			writeAddressField("Client-Address", transaction.getClientAddress());
			writeDateField("Start-Time", transaction.getStartTime());
			writeIntField("DNS-Duration", transaction.getDnsDuration());
			writeIntField("Connect-Duration", transaction.getConnectDuration());
			writeDateField("Request-Begin-Time", transaction.getRequestBeginTime());
			writeDateField("Request-Time", transaction.getRequestCompleteTime());
			writeDateField("Response-Time", transaction.getResponseBeginTime());
			writeDateField("End-Time", transaction.getEndTime());
			writeIntField("Request-Header-Size", transaction.getRequestHeaderSize());
			writeIntField("Response-Header-Size", transaction.getResponseHeaderSize());
			// Long.valueOf never yields null, so both body-size lines are always written.
			writeLongField("Request-Body-Size", Long.valueOf(transaction.getRequestSize()));
			writeLongField("Response-Body-Size", Long.valueOf(transaction.getResponseSize()));
			writeExceptionField("Exception", transaction.getException());
			writeBooleanField("Request-Body-Decoded", transaction.isRequestBodyDecoded());
			writeBooleanField("Response-Body-Decoded", transaction.isResponseBodyDecoded());
			writeHeaderFields("Request-Header", transaction.getRequestHeader());
			writeHeaderFields("Response-Header", transaction.getResponseHeader());
			writeBodyField("Request-Body", transaction.getRequestBody());
			writeBodyField("Response-Body", transaction.getResponseBody());

			// Blank-line separator before next transaction
			textOut.println();
		}
		textOut.flush();
		// Closing the PrintStream also closes the caller's OutputStream.
		rawOut.close();
	}

	private void writeLabel(String s) {
		textOut.print(s);
		textOut.print(": ");
	}

	private void writeStringField(String label, String string) {
		if (string != null) {
			writeLabel(label);
			textOut.println(string);
		}
	}

	private void writeIntField(String label, int num) {
		writeLabel(label);
		textOut.println(num);
	}

	private void writeLongField(String label, Long num) {
		if (num != null) {
			writeLabel(label);
			textOut.println(num);
		}
	}

	private void writeBooleanField(String label, boolean bool) {
		writeLabel(label);
		textOut.println(bool);
	}

	// Writes the exception class and its message on a single line
	private void writeExceptionField(String label, Exception exception) {
		if (exception != null) {
			writeLabel(label);
			textOut.print(exception.getClass().getName());
			textOut.print(": ");
			if (exception.getMessage() != null) {
				textOut.println(StringUtils.replace(StringUtils.normalize(exception.getMessage()), "\n", " "));
			} else {
				textOut.println();
			}
		}
	}

	private void writeDateField(String label, Date date) {
		if (date != null) {
			writeLabel(label);
			textOut.println(AMFRPC.formatDate(date));
		}
	}

	private void writeAddressField(String label, InetAddress address) {
		if (address != null) {
			writeLabel(label);
			textOut.println(address.getHostAddress());
		}
	}

	private void writeHeaderFields(String label, Fields fields) throws IOException {
		if (fields != null) {
			writeBodyField(label, fields.toByteArray());
		}
	}

	/**
	 * For example, this produces "Request-Body:<<--EOF-<millis>-", then the raw bytes, a newline,
	 * and the same boundary again. A reader takes everything up to the repeated boundary as the
	 * body.
	 */
	private void writeBodyField(String label, byte[] bytes) throws IOException {
		if (bytes != null) {
			textOut.print(label);
			textOut.print(":<<");
			String boundary = makeBoundary(bytes);
			textOut.println(boundary);
			// The label and boundary are still buffered in textOut, so without this flush the raw
			// bytes would land in the stream ahead of them.
			textOut.flush();
			rawOut.write(bytes);
			textOut.println();
			textOut.println(boundary);
		}
	}

	/**
	 * The boundary starts with "--EOF-" and the current time in milliseconds. While that string
	 * still occurs in the body, read as text, one random digit is appended and the check is
	 * repeated. Each digit makes the candidate longer, so the loop ends once the string no longer
	 * appears in the data.
	 */
	private static String makeBoundary(byte[] data) {
		String dataAsString = ProxyInputStream.bytesToString(data);
		StringBuffer stringBuffer = new StringBuffer(60);
		stringBuffer.append("--EOF-");
		stringBuffer.append(System.currentTimeMillis());
		stringBuffer.append('-');
		while (dataAsString.indexOf(stringBuffer.toString()) != -1) {
			stringBuffer.append((int) (Math.random() * 10));
		}
		return stringBuffer.toString();
	}


}
