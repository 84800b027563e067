/*
 * Reads a JSON file holding an array of transaction objects and adds each parsed transaction to a
 * session, either the one passed in or a new one. importSession drives the top-level array,
 * parseTransaction walks one object key by key, and parseHttpFields, parseHeaderLine and parseBody
 * handle the nested header and body objects. Every parser consumes exactly the object it opened,
 * so the reader stays positioned for the caller. Unknown keys are logged and skipped rather than
 * rejected, while a bad status or an unsupported body encoding throws and ends the import.
 */
package com.xk72.charles.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.JsonReader;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import com.xk72.proxy.lib.ContentTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Base64;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SessionJsonImporter extends Importer {

private static final Logger log = LoggerFactory.getLogger("com.xk72.charles.export.SessionJSONImporter");

/**
 * SneakyThrows lets the checked exceptions from opening and reading the file escape without a
 * throws clause. When existingSession is non-null it is modified in place, so if parsing fails
 * partway through, the transactions already added stay in that session.
 */
@SneakyThrows
public final Session importSession(File file, Session existingSession) {
	Session session = (existingSession != null) ? existingSession : new Session();

	// The file is decoded as UTF-8 whatever the platform default is, and the finally block closes
	// the reader on both success and failure.
	JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
	try {
		reader.beginArray();
		while (reader.hasNext()) {
			session.addTransaction(parseTransaction(reader));
		}
		reader.endArray();
	} finally {
		reader.close();
	}

	return session;
}

/**
 * Expects the reader to be positioned at the start of an object and leaves it just past that
 * object's end. Keys may come in any order, except that "protocolVersion" must come before
 * "request" and "response" to affect how their headers are parsed.
 */
private Transaction parseTransaction(JsonReader reader) {
	reader.beginObject();
	Transaction transaction = new Transaction();

	while (reader.hasNext()) {
		String name = reader.nextName();

		if ("status".equals(name)) {
			// A missing value explicitly clears the status instead of leaving whatever the new
			// Transaction starts with.
			String status = reader.nextStringOrNull();
			if (status != null) {
				try {
					// The status is first looked up by constant name; only if that throws is
					// Transaction.parseStatus tried as a second form.
					transaction.setStatus(ProxyEventStatus.valueOf(status));
				} catch (IllegalArgumentException e) {
					try {
						transaction.setStatus(Transaction.parseStatus(status));
					} catch (IllegalArgumentException e2) {
						// When both lookups fail, the first exception is rethrown, so the error
						// reports the failed constant-name lookup.
						throw e;
					}
				}
			} else {
				transaction.setStatus(null);
			}
		} else if ("method".equals(name)) {
			transaction.setMethod(reader.nextStringOrNull());
		} else if ("protocolVersion".equals(name)) {
			transaction.setProtocolVersion(reader.nextStringOrNull());
		} else if ("scheme".equals(name)) {
			transaction.setProtocol(reader.nextStringOrNull());
		} else if ("host".equals(name)) {
			transaction.setHost(reader.nextStringOrNull());
		} else if ("port".equals(name)) {
			// "port" is read with nextPortNumber, while "actualPort" and "clientPort" are read as
			// plain ints.
			transaction.setPort(reader.nextPortNumber());
		} else if ("actualPort".equals(name)) {
			transaction.setActualPort(reader.nextInt());
		} else if ("path".equals(name)) {
			transaction.setPath(reader.nextStringOrNull());
		} else if ("query".equals(name)) {
			transaction.setQuery(reader.nextStringOrNull());
		} else if ("remoteAddress".equals(name)) {
			transaction.setRemoteAddress(parseAddress(reader.nextStringOrNull()));
		} else if ("clientAddress".equals(name)) {
			transaction.setClientAddress(parseAddress(reader.nextStringOrNull()));
		} else if ("clientPort".equals(name)) {
			transaction.setClientPort(reader.nextInt());
		} else if ("times".equals(name)) {
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if ("start".equals(name)) {
					transaction.setStartTime(parseDate(reader.nextStringOrNull()));
				} else if ("requestBegin".equals(name)) {
					transaction.setRequestBeginTime(parseDate(reader.nextStringOrNull()));
				} else if ("requestComplete".equals(name)) {
					transaction.setRequestCompleteTime(parseDate(reader.nextStringOrNull()));
				} else if ("responseBegin".equals(name)) {
					transaction.setResponseBeginTime(parseDate(reader.nextStringOrNull()));
				} else if ("end".equals(name)) {
					transaction.setEndTime(parseDate(reader.nextStringOrNull()));
				} else {
					log.warn("Ignoring times key: " + name);
					reader.skipValue();
				}
			}
			reader.endObject();
		} else if ("durations".equals(name)) {
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				// These durations are read and discarded; only dns, connect and ssl are stored on
				// the transaction.
				if ("total".equals(name) || "request".equals(name) || "response".equals(name) || "latency".equals(name)) {
					reader.skipValue();
				} else if ("dns".equals(name)) {
					transaction.setDnsDuration(reader.nextDuration());
				} else if ("connect".equals(name)) {
					transaction.setConnectDuration(reader.nextDuration());
				} else if ("ssl".equals(name)) {
					transaction.setSslDuration(reader.nextDuration());
				} else if ("end".equals(name)) {
					transaction.setEndTime(parseDate(reader.nextStringOrNull()));
				} else {
					log.warn("Ignoring durations key: " + name);
					reader.skipValue();
				}
			}
			reader.endObject();
		} else if ("speeds".equals(name)) {
			reader.skipValue();
		} else if ("totalSize".equals(name)) {
			reader.skipValue();
		} else if ("ssl".equals(name)) {
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if ("protocol".equals(name)) {
					transaction.setSslProtocol(reader.nextStringOrNull());
				} else if ("cipherSuite".equals(name)) {
					transaction.setCipherSuite(reader.nextStringOrNull());
				} else {
					log.warn("Ignoring SSL key: " + name);
					reader.skipValue();
				}
			}
			reader.endObject();
		} else if ("alpn".equals(name)) {
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if ("protocol".equals(name)) {
					transaction.setAlpnProtocol(reader.nextStringOrNull());
				} else {
					log.warn("Ignoring ALPN key: " + name);
					reader.skipValue();
				}
			}
			reader.endObject();
		} else if ("request".equals(name)) {
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if ("sizes".equals(name)) {
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if ("headers".equals(name)) {
							transaction.setRequestHeaderSize(reader.nextInt());
						} else if ("body".equals(name)) {
							transaction.setRequestSize(reader.nextLong());
						} else if ("handshake".equals(name)) {
							transaction.setRequestHandshakeSize(reader.nextInt());
						} else {
							log.warn("Ignoring request size key: " + name);
							reader.skipValue();
						}
					}
					reader.endObject();
				} else if ("mimeType".equals(name) || "charset".equals(name) || "contentEncoding".equals(name)) {
					reader.skipValue();
				} else if ("header".equals(name)) {
					// The field type depends on the protocol version already set on this
					// transaction: "HTTP/2.0" gives Http2Fields. If "protocolVersion" appears
					// after "request" in the JSON, the headers are built as plain HttpFields.
					transaction.setRequestHeader(parseHttpFields(reader, transaction.getProtocolVersion()));
				} else if ("body".equals(name)) {
					DecodedBody requestBody = parseBody(reader);
					transaction.setRequestBody(requestBody.body);
					transaction.setRequestBodyDecoded(requestBody.decoded);
				} else {
					log.warn("Ignoring request key: " + name);
					reader.skipValue();
				}
			}
			reader.endObject();
		} else if ("response".equals(name)) {
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if ("sizes".equals(name)) {
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if ("headers".equals(name)) {
							transaction.setResponseHeaderSize(reader.nextInt());
						} else if ("body".equals(name)) {
							transaction.setResponseSize(reader.nextLong());
						} else if ("handshake".equals(name)) {
							transaction.setResponseHandshakeSize(reader.nextInt());
						} else {
							log.warn("Ignoring response size key: " + name);
							reader.skipValue();
						}
					}
					reader.endObject();
				} else if ("status".equals(name) || "mimeType".equals(name) || "charset".equals(name) || "contentEncoding".equals(name)) {
					reader.skipValue();
				} else if ("header".equals(name)) {
					transaction.setResponseHeader((parseHttpFields(reader, transaction.getProtocolVersion())));
				} else if ("body".equals(name)) {
					DecodedBody responseBody = parseBody(reader);
					transaction.setResponseBody(responseBody.body);
					transaction.setResponseBodyDecoded(responseBody.decoded);
				} else {
					log.warn("Ignoring response key: " + name);
					reader.skipValue();
				}
			}
			reader.endObject();
		} else if ("tunnel".equals(name)) {
			transaction.setTunnel(reader.nextBoolean());
		} else if ("keptAlive".equals(name)) {
			transaction.setKeptAlive(reader.nextBoolean());
		} else if ("webSocket".equals(name)) {
			transaction.setWebSocket(reader.nextBoolean());
		} else if ("notes".equals(name)) {
			transaction.setNotes(reader.nextString());
		} else if ("exception".equals(name)) {
			transaction.setException(new ProxyException(reader.nextString()));
		} else {
			log.warn("Ignoring transaction key: " + name);
			reader.skipValue();
		}
	}
	reader.endObject();

	return transaction;
}

/**
 * The protocol version is matched exactly against "HTTP/2.0"; null or any other value, such as
 * "HTTP/1.1", gives plain HttpFields.
 */
private static HttpFields parseHttpFields(JsonReader reader, String protocolVersion) {
	HttpFields fields = "HTTP/2.0".equals(protocolVersion) ? new Http2Fields() : new HttpFields();

	reader.beginObject();
	while (reader.hasNext()) {
		String name = reader.nextName();
		if ("firstLine".equals(name)) {
			fields.setFirstLine(reader.nextStringOrNull());
		} else if ("headers".equals(name)) {
			// Each array element is one header object, added in array order, so duplicate header
			// names are kept as separate fields.
			reader.beginArray();
			while (reader.hasNext()) {
				parseHeaderLine(reader, fields);
			}
			reader.endArray();
		} else {
			log.warn("Ignoring header key: " + name);
			reader.skipValue();
		}
	}
	reader.endObject();

	return fields;
}

/**
 * Because name and value are collected first and added after the object closes, their order inside
 * the JSON object does not matter.
 */
private static void parseHeaderLine(JsonReader reader, Fields fields) {
	String fieldName = null;
	String fieldValue = null;

	reader.beginObject();
	while (reader.hasNext()) {
		String name = reader.nextName();
		if ("name".equals(name)) {
			fieldName = reader.nextStringOrNull();
		} else if ("value".equals(name)) {
			fieldValue = reader.nextStringOrNull();
		} else {
			log.warn("Ignoring header line key: " + name);
			reader.skipValue();
		}
	}
	reader.endObject();

	// An entry with no name is dropped entirely, while a name with no value is still added with a
	// null value.
	if (fieldName != null) {
		fields.addField(fieldName, fieldValue);
	}
}

/**
 * Text form wins: if "text" is present, any "encoding"/"encoded" pair is ignored. "decoded"
 * defaults to false when absent. With neither text nor encoding, the body is null.
 */
private static DecodedBody parseBody(JsonReader reader) {
	// These are only collected while scanning, because the body cannot be built until every key
	// has been seen.
	String textBody = null;
	String textBodyCharset = null;
	String bodyEncoding = null;
	String encodedBody = null;
	boolean decoded = false;

	reader.beginObject();
	while (reader.hasNext()) {
		String name = reader.nextName();
		if ("text".equals(name)) {
			textBody = reader.nextStringOrNull();
		} else if ("charset".equals(name)) {
			textBodyCharset = reader.nextStringOrNull();
		} else if ("encoding".equals(name)) {
			bodyEncoding = reader.nextStringOrNull();
		} else if ("encoded".equals(name)) {
			encodedBody = reader.nextStringOrNull();
		} else if ("decoded".equals(name)) {
			decoded = reader.nextBoolean();
		} else {
			log.warn("Ignoring body key: " + name);
			reader.skipValue();
		}
	}
	reader.endObject();

	if (textBody != null) {
		// The text is turned back into bytes using the recorded charset through
		// ContentTypes.getBytes.
		return new DecodedBody(ContentTypes.getBytes(textBodyCharset, textBody), decoded);
	} else if (bodyEncoding != null) {
		// Only "base64" is supported. Any other value, such as "gzip", throws
		// IllegalStateException, which aborts the whole import rather than just this body.
		if ("base64".equals(bodyEncoding)) {
			return new DecodedBody(Base64.getDecoder().decode(encodedBody), decoded);
		} else {
			throw new IllegalStateException("Unsupported body encoding: " + bodyEncoding);
		}
	} else {
		return new DecodedBody(null, decoded);
	}
}

}
