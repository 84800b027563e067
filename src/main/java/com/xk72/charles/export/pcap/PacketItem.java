/*
 * Base type for items a reader yields, with END_MARKER as the shared end sentinel.
 */
package com.xk72.charles.export.pcap;

class PacketItem {

  public static final PacketItem END_MARKER = new PacketItem();

  protected PacketItem() {
  }
}
