/*
 * Rebuilds the two byte streams of one TCP connection and parses them into HTTP/1.x transactions.
 * Packets are fed into the forward and reverse Directions, and addToSession must come after all of
 * them have been added, because it reassembles each direction once and then reads it. Requests
 * come from the forward bytes and responses from the reverse bytes, paired in order: each request
 * takes the next non-interim response. Each Bytes keeps a read cursor and the capture time of each
 * segment, and these give the transaction timestamps.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.HttpFieldsException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * One TCP connection: reassembles both directions and reads them as HTTP/1.x requests and
 * responses.
 */
final class PacketStream {

  /**
   * "GET /a?b=1 HTTP/1.1" matches; any first line that does not match ends parsing of the whole
   * connection.
   */
  private static final Pattern REQUEST_LINE = Pattern.compile("[A-Z][A-Z_-]* \\S+ HTTP/\\d\\.\\d");

  private final StreamKey key;
  private final Direction forward = new Direction();
  private final Direction reverse = new Direction();

  PacketStream(StreamKey key) {
    this.key = key;
  }

  public final StreamKey getKey() {
    return key;
  }

  public final void addForwardPacket(PcapPacket packet) {
    forward.add(packet);
  }

  public final void addReversePacket(PcapPacket packet) {
    reverse.add(packet);
  }

  public final void addToSession(Session session) {
    Bytes req = forward.reassemble();
    Bytes res = reverse.reassemble();
    while (req.pos < req.data.length) {
      int start = req.pos;
      HttpFields requestHeader = req.readHeader();
      // Returning here drops the rest of the stream, but transactions already added stay in the
      // session.
      if (requestHeader == null || !REQUEST_LINE.matcher(requestHeader.getFirstLine()).matches())
        return;
      String[] requestLine = requestHeader.getFirstLine().split(" ");
      Transaction t = new Transaction();
      t.setMethod(requestLine[0]);
      t.setProtocolVersion(requestLine[2]);
      t.setProtocol("http");
      String host = requestHeader.getField("Host");
      // The port is stripped unless the last colon lies inside IPv6 brackets: "host:8080" gives
      // "host", "[::1]" is kept, and "[::1]:81" gives "[::1]".
      if (host != null && host.lastIndexOf(':') > host.lastIndexOf(']'))
        host = host.substring(0, host.lastIndexOf(':'));
      t.setHost(host != null && !host.isEmpty() ? host : key.dstAddress.getHostAddress());
      // Port 80 is stored as -1 and any other port as is, while actualPort always holds the real
      // destination port.
      t.setPort(key.dstPort == 80 ? -1 : key.dstPort);
      t.setActualPort(key.dstPort);
      int q = requestLine[1].indexOf('?');
      t.setPath(q < 0 ? requestLine[1] : requestLine[1].substring(0, q));
      t.setQuery(q < 0 ? null : requestLine[1].substring(q + 1));
      t.setRemoteAddress(key.dstAddress);
      t.setClientAddress(key.srcAddress);
      t.setClientPort(key.srcPort);
      // Timestamps are the capture time of the segment that holds the first byte of the request.
      t.setStartTime(req.timeAt(start));
      t.setRequestBeginTime(req.timeAt(start));
      t.setRequestHeader(requestHeader);
      t.setRequestHeaderSize(req.pos - start);
      // With toEnd false, a request that has neither chunked encoding nor a Content-Length is read
      // as having no body.
      byte[] body = req.readBody(requestHeader, false);
      t.setRequestBody(body.length == 0 ? null : body);
      t.setRequestSize(body.length);
      t.setRequestCompleteTime(req.timeAt(req.pos - 1));

      int resStart = res.pos;
      HttpFields responseHeader = res.readHeader();
      // statusOf returns -1 when the reverse stream is exhausted or the header has no parsable
      // status.
      int status = statusOf(responseHeader);
      // Interim responses such as 100 Continue are skipped so that the final one is paired; 101 is
      // kept because it ends the HTTP exchange.
      while (status >= 100 && status < 200 && status != 101) { // skip interim responses
        resStart = res.pos;
        responseHeader = res.readHeader();
        status = statusOf(responseHeader);
      }
      // Without a response, the transaction is still added, with only its request side filled.
      if (status >= 0) {
        t.setResponseBeginTime(res.timeAt(resStart));
        t.setResponseHeader(responseHeader);
        int headerEnd = res.pos;
        // Other responses without a length header read to the end of the reverse stream, so later
        // responses on the connection are consumed with it.
        boolean noBody = requestLine[0].equals("HEAD") || status < 200 || status == 204 || status == 304;
        body = noBody ? new byte[0] : res.readBody(responseHeader, true);
        t.setResponseHeaderSize(headerEnd - resStart);
        t.setResponseBody(body.length == 0 ? null : body);
        t.setResponseSize(body.length);
        t.setEndTime(res.timeAt(res.pos - 1));
        t.setStatus(ProxyEventStatus.COMPLETE);
      }
      session.addTransaction(t);
    }
  }

  private static int statusOf(HttpFields header) {
    try {
      return header == null ? -1 : header.getResponseStatus();
    } catch (HttpFieldsException e) {
      return -1;
    }
  }

  private static final class Direction {
    private final SeqNumberUnwrapper unwrapper = new SeqNumberUnwrapper();
    private final TreeMap<Long, PcapPacket> segments = new TreeMap<Long, PcapPacket>();

    void add(PcapPacket p) {
      // a SYN takes up one sequence number before the data
      long seq = unwrapper.unwrap(p.seq) + ((p.flags & PcapPacket.SYN) != 0 ? 1 : 0);
      PcapPacket old = segments.get(seq);
      // a retransmission at the same sequence number is dropped unless it carries more data
      if (p.payload.length > 0 && (old == null || old.payload.length < p.payload.length))
        segments.put(seq, p);
    }

    Bytes reassemble() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Bytes bytes = new Bytes();
      Long next = null;
      for (Map.Entry<Long, PcapPacket> e : segments.entrySet()) {
        byte[] payload = e.getValue().payload;
        // overlapping data already taken from an earlier segment is skipped
        int skip = next == null || e.getKey() >= next ? 0 : (int) Math.min(payload.length, next - e.getKey());
        if (skip == payload.length)
          continue;
        // starts and times stay parallel, with one entry per segment that wrote bytes, giving the
        // output offset of that segment's bytes and its capture time.
        bytes.starts.add(out.size());
        bytes.times.add(e.getValue().time);
        out.write(payload, skip, payload.length - skip);
        next = e.getKey() + payload.length;
      }
      bytes.data = out.toByteArray();
      return bytes;
    }
  }

  /**
   * A reassembled direction with a read position and the capture time of each segment.
   */
  private static final class Bytes {
    final List<Integer> starts = new ArrayList<Integer>();
    final List<Date> times = new ArrayList<Date>();
    byte[] data;
    int pos;

    /**
     * Returns the time of the last segment starting at or before offset, treating a negative
     * offset as 0; with starts [0, 10], offset 12 gives the second time, and with no segments it
     * gives null.
     */
    Date timeAt(int offset) {
      Date time = null;
      for (int i = 0; i < starts.size() && starts.get(i) <= Math.max(offset, 0); i++)
        time = times.get(i);
      return time;
    }

    /**
     * Reads one line without its CRLF or LF; null at the end of the data.
     */
    String readLine() {
      if (pos >= data.length)
        return null;
      int end = pos;
      while (end < data.length && data[end] != '\n')
        end++;
      // A CR is dropped only when it sits just before the LF, so a bare-LF line ending also works.
      int stop = end > pos && data[end - 1] == '\r' ? end - 1 : end;
      // ISO-8859-1 maps each byte to one char, so any byte sequence converts without loss.
      String line = new String(data, pos, stop - pos, StandardCharsets.ISO_8859_1);
      pos = Math.min(end + 1, data.length);
      return line;
    }

    HttpFields readHeader() {
      String line = readLine();
      if (line == null)
        return null;
      HttpFields fields = new HttpFields();
      fields.setFirstLine(line);
      // The header ends at an empty line or at the end of the data; lines without a colon, or
      // starting with one, are ignored.
      while ((line = readLine()) != null && !line.isEmpty()) {
        int colon = line.indexOf(':');
        if (colon > 0)
          fields.addField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
      return fields;
    }

    byte[] readBody(HttpFields header, boolean toEnd) {
      String te = header.getField("Transfer-Encoding");
      // Chunked encoding takes precedence over Content-Length.
      if (te != null && te.toLowerCase(Locale.ROOT).contains("chunked"))
        return readChunked();
      String cl = header.getField("Content-Length");
      // Allowing at most 9 digits keeps parseInt from overflowing; any other value falls through
      // to the toEnd rule.
      if (cl != null && cl.trim().matches("\\d{1,9}"))
        return take(Integer.parseInt(cl.trim()));
      return take(toEnd ? data.length - pos : 0);
    }

    private byte[] take(int length) {
      // The long sum avoids int overflow; the length is clamped to the remaining data, and a
      // negative length reads nothing.
      int end = (int) Math.min(data.length, (long) pos + Math.max(length, 0));
      byte[] b = Arrays.copyOfRange(data, pos, end);
      pos = end;
      return b;
    }

    private byte[] readChunked() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      String line;
      while ((line = readLine()) != null) {
        // Chunk extensions after ';' are dropped and at most 7 hex digits are accepted, so
        // "1a;x=y" gives 26; a line that is not a size ends the body.
        String hex = (line.indexOf(';') < 0 ? line : line.substring(0, line.indexOf(';'))).trim();
        if (!hex.matches("[0-9a-fA-F]{1,7}"))
          break;
        int size = Integer.parseInt(hex, 16);
        if (size == 0) {
          // Trailer lines are skipped up to the empty line that ends the message.
          while ((line = readLine()) != null && !line.isEmpty()) // trailers
            ;
          break;
        }
        out.writeBytes(take(size));
        readLine(); // CRLF after the chunk data
      }
      return out.toByteArray();
    }
  }
}
