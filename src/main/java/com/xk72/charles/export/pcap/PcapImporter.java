/*
 * Reads a capture file into packet streams keyed by address and port pairs, then lets each stream
 * add itself to a session. importSession calls readStreams(File), which opens a reader, hands it
 * to readStreams(PcapReader) and closes it in a finally block even when reading fails. Packets
 * travelling either way between the same two endpoints share one stream, and their direction is
 * recorded by which add method receives them.
 */
package com.xk72.charles.export.pcap;

import com.xk72.charles.model.Session;

import java.io.EOFException;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PcapImporter {

  private static final Logger log = LoggerFactory.getLogger("com.xk72.charles.export.pcap.PcapSessionImporter");

  public static Session importSession(File file, Session parentSession) {
    Map<StreamKey, PacketStream> streams = readStreams(file);
    // With no parent session a new one is created, so callers either merge into an existing
    // session or get a fresh one.
    Session s = parentSession != null ? parentSession : new Session();
    for (PacketStream stream : streams.values()) {
      log.debug("Analysing stream: " + stream.getKey());
      stream.addToSession(s);
    }
    // Streams come out of a HashMap in no fixed order, so children are sorted once, after every
    // stream has been added.
    s.sortChildren(true);
    return s;
  }

  private static Map<StreamKey, PacketStream> readStreams(File file) {
    PcapReader reader = new PcapReader(file);
    try {
      return readStreams(reader);
    } finally {
      reader.close();
    }
  }

  private static Map<StreamKey, PacketStream> readStreams(PcapReader reader) {
    Map<StreamKey, PacketStream> streams = new HashMap<StreamKey, PacketStream>();
    // Starting at END_MARKER means a capture that throws EOFException on the first read skips the
    // loop and yields an empty map.
    PacketItem item = PacketItem.END_MARKER;
    try {
      item = reader.readNext();
    } catch (Exception e) {
      // a capture with no packets ends before the first one
      if (!(e instanceof EOFException))
        throw e;
    }
    while (item != PacketItem.END_MARKER) {
      // Items that are null or not PcapPacket are skipped, but reading carries on.
      if (item != null && (item instanceof PcapPacket)) {
        PcapPacket packet = (PcapPacket) item;
        StreamKey streamKey = new StreamKey(packet.getSourceAddress(), packet.getDestinationAddress(), packet.sourcePort, packet.destinationPort);
        boolean isSourceToTarget = true;
        PacketStream stream = streams.get(streamKey);
        if (stream == null) {
          // The swapped key finds the opposite direction, e.g. a packet from B:80 to A:5000 joins
          // the stream created for A:5000 to B:80.
          stream = streams.get(new StreamKey(streamKey.dstAddress, streamKey.srcAddress, streamKey.dstPort, streamKey.srcPort));
          isSourceToTarget = false;
        }
        // When neither direction is known, the first packet seen fixes the forward direction for
        // the whole stream.
        if (stream == null) {
          stream = new PacketStream(streamKey);
          streams.put(streamKey, stream);
          isSourceToTarget = true;
        }
        if (isSourceToTarget) {
          stream.addForwardPacket(packet);
        } else
          stream.addReversePacket(packet);
        if (log.isTraceEnabled())
          log.trace("GOT PACKET from " + packet.getSourceAddress() + " to " + packet.getDestinationAddress());
      }
      try {
        item = reader.readNext();
      } catch (Exception e) {
        // the reader signals the end of the file with an undeclared EOFException
        if (!(e instanceof EOFException))
          throw e;
        // Setting the sentinel here is what ends the loop.
        item = PacketItem.END_MARKER;
      }
    }
    return streams;
  }
}
