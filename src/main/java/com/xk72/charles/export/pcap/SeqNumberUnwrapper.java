package com.xk72.charles.export.pcap;

/**
 * Maps 32-bit sequence numbers onto a continuous 64-bit range, counting wrap-arounds.
 */
final class SeqNumberUnwrapper {

  private Integer lastRaw;
  private Long maxUnwrapped;
  private int wrapCount;

  public final long unwrap(int currentRaw) {
    long current;
    if (currentRaw >= 0)
      current = currentRaw;
    else
      current = (long) Integer.MAX_VALUE + (currentRaw - (long) Integer.MIN_VALUE) + (long) 1;

    // Only the highest value so far updates lastRaw, so late packets from before a wrap don't
    // count it twice.
    if (lastRaw != null && currentRaw >= 0 && lastRaw < 0) {
      wrapCount++;
    }

    long out = current + ((long) wrapCount << 32L);

    if (maxUnwrapped == null || out > maxUnwrapped) {
      lastRaw = currentRaw;
      maxUnwrapped = out;
    }

    return out;
  }

}
