/*
 * Holds the fields decoded from one IPv4 TCP segment. The addresses are read through getters, and
 * the other fields directly within the package.
 */
package com.xk72.charles.export.pcap;

import java.net.InetAddress;
import java.util.Date;

/**
 * One captured IPv4 TCP segment.
 */
final class PcapPacket extends PacketItem {

  /**
   * The SYN bit of the TCP flags byte held in flags.
   */
  static final int SYN = 0x02;

  private final InetAddress sourceAddress;
  private final InetAddress destinationAddress;
  final int sourcePort;
  final int destinationPort;
  final Date time;
  /**
   * The raw 32-bit TCP sequence number, so it can be negative as an int.
   */
  final int seq;
  /**
   * The TCP flags byte, from 0 to 255.
   */
  final int flags;
  /**
   * The bytes after the TCP header up to the IP total length; the reader gives an empty array when
   * there are none.
   */
  final byte[] payload;

  PcapPacket(InetAddress sourceAddress, InetAddress destinationAddress, int sourcePort, int destinationPort, Date time, int seq, int flags, byte[] payload) {
    this.sourceAddress = sourceAddress;
    this.destinationAddress = destinationAddress;
    this.sourcePort = sourcePort;
    this.destinationPort = destinationPort;
    this.time = time;
    this.seq = seq;
    this.flags = flags;
    this.payload = payload;
  }

  public final InetAddress getSourceAddress() {
    return sourceAddress;
  }

  public final InetAddress getDestinationAddress() {
    return destinationAddress;
  }
}
