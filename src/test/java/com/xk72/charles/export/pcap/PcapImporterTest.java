package com.xk72.charles.export.pcap;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class PcapImporterTest {

  private static final byte[] CLIENT = {10, 0, 0, 1};
  private static final byte[] SERVER = {10, 0, 0, 2};
  private static final int SYN = 0x02, ACK = 0x10, PSH = 0x08;

  @TempDir
  Path dir;

  private final ByteArrayOutputStream pcap = new ByteArrayOutputStream();
  private int time;

  private void globalHeader(int magic) {
    pcap.writeBytes(ByteBuffer.allocate(24).putInt(magic).putShort((short) 2).putShort((short) 4)
        .putInt(0).putInt(0).putInt(65535).putInt(1).array());
  }

  /** One Ethernet/IPv4/TCP record; checksums are left 0. */
  private void packet(boolean fromClient, int seq, int flags, String payload) {
    byte[] data = payload.getBytes(StandardCharsets.ISO_8859_1);
    ByteBuffer b = ByteBuffer.allocate(54 + data.length);
    b.put(new byte[12]).putShort((short) 0x0800);
    b.put((byte) 0x45).put((byte) 0).putShort((short) (40 + data.length)).putShort((short) 0).putShort((short) 0x4000)
        .put((byte) 64).put((byte) 6).putShort((short) 0).put(fromClient ? CLIENT : SERVER).put(fromClient ? SERVER : CLIENT);
    b.putShort((short) (fromClient ? 50000 : 8080)).putShort((short) (fromClient ? 8080 : 50000)).putInt(seq).putInt(0)
        .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putInt(0).put(data);
    pcap.writeBytes(ByteBuffer.allocate(16).putInt(1700000000).putInt(time++ * 1000).putInt(b.capacity()).putInt(b.capacity()).array());
    pcap.writeBytes(b.array());
  }

  private File write() throws IOException {
    File file = dir.resolve("capture.pcap").toFile();
    Files.write(file.toPath(), pcap.toByteArray());
    return file;
  }

  private static List<Transaction> transactions(Session session) {
    List<Transaction> list = new ArrayList<Transaction>();
    new TransactionCollector(list).collect(new ModelNode[]{session});
    return list;
  }

  @Test
  void importsOneReassembledTransaction() throws IOException {
    globalHeader(0xa1b2c3d4);
    String request = "GET /index.html?a=1 HTTP/1.1\r\nHost: example.com:8080\r\n\r\n";
    String head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 11\r\n\r\nhello";
    packet(true, 1000, SYN, "");
    packet(false, 5000, SYN | ACK, "");
    packet(true, 1001, PSH | ACK, request);
    packet(false, 5001 + head.length(), PSH | ACK, " world"); // second segment first
    packet(false, 5001, ACK, head);
    packet(false, 5001, ACK, head); // retransmission
    Session session = PcapImporter.importSession(write(), null);

    List<Transaction> list = transactions(session);
    assertEquals(1, list.size());
    Transaction t = list.get(0);
    assertEquals("GET", t.getMethod());
    assertEquals("example.com", t.getHost());
    assertEquals(8080, t.getPort());
    assertEquals("/index.html", t.getPath());
    assertEquals("a=1", t.getQuery());
    assertEquals(200, t.getResponseStatus());
    assertEquals(2, t.getResponseHeader().getFieldCount());
    assertEquals("Content-Type", t.getResponseHeader().getFieldName(0));
    assertEquals("text/plain", t.getResponseHeader().getFieldValue(0));
    assertNull(t.getRequestBody());
    assertEquals("hello world", new String(t.getResponseBody(), StandardCharsets.ISO_8859_1));
    assertEquals(11, t.getResponseSize());
  }

  @Test
  void emptyCaptureHasNoTransactions() throws IOException {
    globalHeader(0xa1b2c3d4);
    assertTrue(transactions(PcapImporter.importSession(write(), null)).isEmpty());
  }

  @Test
  void badMagicNumberThrows() throws IOException {
    globalHeader(0x12345678);
    File file = write();
    assertThrows(IOException.class, () -> PcapImporter.importSession(file, null));
  }

  @Test
  void lateSequenceNumberFromBeforeAWrapStaysBelowIt() {
    SeqNumberUnwrapper unwrapper = new SeqNumberUnwrapper();
    assertEquals(4294967286L, unwrapper.unwrap(-10));
    assertEquals(4294967301L, unwrapper.unwrap(5));
    assertEquals(4294967288L, unwrapper.unwrap(-8));
    assertEquals(4294967316L, unwrapper.unwrap(20));
  }
}
