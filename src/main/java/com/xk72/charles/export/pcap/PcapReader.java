/*
 * Reads a capture file: the constructor reads the 24-byte global header to learn the byte order,
 * timestamp resolution and link type. Each readNext call then reads a 16-byte record header and
 * the captured bytes, turns the timestamp into a Date, and decodes the IPv4 and TCP headers found
 * at the link type's offset. It returns END_MARKER at a clean end of file, and null for records
 * that are not unfragmented IPv4 TCP. The caller closes the stream with close.
 */
package com.xk72.charles.export.pcap;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;

import lombok.SneakyThrows;

/**
 * Reads a classic libpcap file, decoding IPv4 TCP segments from Ethernet, Linux cooked or raw IP
 * link types. Other records come back as null.
 */
final class PcapReader {

  private static final int LINK_ETHERNET = 1;
  private static final int LINK_RAW = 101;
  private static final int LINK_SLL = 113;

  private final DataInputStream in;
  private final boolean swapped;
  private final boolean nanos;
  private final int linkType;

  @SneakyThrows
  public PcapReader(File file) {
    in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
    try {
      byte[] header = new byte[24];
      in.readFully(header);
      int magic = getInt(header, 0);
      // The magic is read big-endian, so a file written little-endian shows it reversed, in either
      // its microsecond or nanosecond form.
      swapped = magic == 0xd4c3b2a1 || magic == 0x4d3cb2a1;
      nanos = magic == 0xa1b23c4d || magic == 0x4d3cb2a1;
      // A big-endian microsecond file sets neither flag, so only its exact magic gets past this
      // check.
      if (!swapped && !nanos && magic != 0xa1b2c3d4)
        throw new IOException("Not a pcap file: bad magic number " + Integer.toHexString(magic));
      // version, thiszone, sigfigs and snaplen are not needed; the top bits of the link type may
      // carry FCS information
      linkType = field(header, 20) & 0x0fffffff;
      if (linkType != LINK_ETHERNET && linkType != LINK_RAW && linkType != LINK_SLL)
        throw new IOException("Unsupported pcap link type: " + linkType);
    } catch (IOException e) {
      in.close();
      throw e;
    }
  }

  @SneakyThrows
  public PacketItem readNext() {
    // A single byte is read first so a clean end of file can be told apart from a truncated
    // header, which makes readFully throw.
    int first = in.read();
    if (first < 0)
      return PacketItem.END_MARKER;
    byte[] header = new byte[16];
    header[0] = (byte) first;
    in.readFully(header, 1, 15);
    long seconds = field(header, 0) & 0xffffffffL;
    long fraction = field(header, 4) & 0xffffffffL;
    int capturedLength = field(header, 8);
    // The 64 MiB cap stops a corrupt length from allocating a huge array.
    if (capturedLength < 0 || capturedLength > 0x4000000)
      throw new IOException("Corrupt pcap record length: " + capturedLength);
    byte[] data = new byte[capturedLength];
    in.readFully(data);
    // For example, a fraction of 250000 in a microsecond file and 250000000 in a nanosecond file
    // both add 250 ms.
    Date time = new Date(seconds * 1000 + (nanos ? fraction / 1000000 : fraction / 1000));
    return decode(data, time);
  }

  /**
   * Record and global header fields follow the file's byte order, while packet bytes are always
   * network order.
   */
  private int field(byte[] b, int off) {
    int i = getInt(b, off);
    return swapped ? Integer.reverseBytes(i) : i;
  }

  private PcapPacket decode(byte[] b, Date time) throws IOException {
    int ip;
    if (linkType == LINK_ETHERNET) {
      ip = 14;
      // For a frame too short to hold it, getShort gives -1, which fails the EtherType check.
      int etherType = getShort(b, 12);
      if (etherType == 0x8100) { // one VLAN tag
        etherType = getShort(b, 16);
        ip = 18;
      }
      if (etherType != 0x0800)
        return null;
    } else if (linkType == LINK_SLL) {
      ip = 16;
      if (getShort(b, 14) != 0x0800)
        return null;
    } else
      ip = 0;
    if (b.length < ip + 20 || (b[ip] & 0xf0) != 0x40 || b[ip + 9] != 6)
      return null;
    // The mask covers the More Fragments bit and the fragment offset, so the Don't Fragment bit
    // alone still passes.
    if ((getShort(b, ip + 6) & 0x3fff) != 0) // fragments are not reassembled
      return null;
    // The header length is in 32-bit words: 0x45 gives 5 * 4 = 20 bytes.
    int tcp = ip + (b[ip] & 0x0f) * 4;
    int totalLength = getShort(b, ip + 2);
    // ethernet padding is cut off; a zero length (TSO) means "up to the captured end"
    int end = totalLength == 0 ? b.length : Math.min(b.length, ip + totalLength);
    if (end < tcp + 20)
      return null;
    // The data offset nibble times 4, done as one shift: 0x50 >> 2 gives 20.
    int payloadStart = tcp + ((b[tcp + 12] & 0xf0) >> 2);
    InetAddress src = InetAddress.getByAddress(Arrays.copyOfRange(b, ip + 12, ip + 16));
    InetAddress dst = InetAddress.getByAddress(Arrays.copyOfRange(b, ip + 16, ip + 20));
    byte[] payload = payloadStart < end ? Arrays.copyOfRange(b, payloadStart, end) : new byte[0];
    return new PcapPacket(src, dst, getShort(b, tcp), getShort(b, tcp + 2), time, getInt(b, tcp + 4), b[tcp + 13] & 0xff, payload);
  }

  private static int getShort(byte[] b, int off) {
    return off + 2 > b.length ? -1 : ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
  }

  /**
   * There is no bounds check, so callers must keep off + 4 within the array.
   */
  private static int getInt(byte[] b, int off) {
    return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
  }

  @SneakyThrows
  public void close() {
    in.close();
  }
}
