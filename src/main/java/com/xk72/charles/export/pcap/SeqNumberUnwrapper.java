package com.xk72.charles.export.pcap;

/**
 * Maps 32-bit sequence numbers onto a continuous 64-bit range, counting wrap-arounds.
 */
final class SeqNumberUnwrapper {

  private Long maxUnwrapped;

  public final long unwrap(int currentRaw) {
    long current = currentRaw & 0xFFFFFFFFL;
    if (maxUnwrapped == null) {
      maxUnwrapped = current;
      return current;
    }

    // The value is placed in the wrap that lies nearest the highest value so far, so a late packet
    // from before a wrap stays below it rather than counting the wrap again.
    long out = current + (maxUnwrapped & ~0xFFFFFFFFL);
    if (out - maxUnwrapped > (1L << 31))
      out -= 1L << 32;
    else if (maxUnwrapped - out > (1L << 31))
      out += 1L << 32;

    if (out > maxUnwrapped)
      maxUnwrapped = out;

    return out;
  }

}
