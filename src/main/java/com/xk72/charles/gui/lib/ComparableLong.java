package com.xk72.charles.gui.lib;

/**
 * Wraps a long value with numeric ordering and equality.
 *
 */
public class ComparableLong implements Comparable {

	/**
	 * A null argument gives null, so a missing value maps straight through.
	 */
	public static ComparableLong of(Long l) {
		if (l != null) {
			return new ComparableLong(l.longValue());
		} else {
			return null;
		}
	}

	public static ComparableLong of(Integer i) {
		if (i != null) {
			return new ComparableLong(i.longValue());
		} else {
			return null;
		}
	}

	private final long value;

	/**
	 * Constructor
	 *
	 * @param value
	 *            the value to be comparable
	 */
	public ComparableLong(long value) {
		this.value = value;
	}

	/**
	 * Get the value of the comparable
	 *
	 * @return a long value
	 */
	public final long getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		// The exact class must match, so a subclass instance never equals a plain ComparableLong.
		if (obj != null && obj.getClass() == getClass()) {
			if (((ComparableLong) obj).value == value) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Folds the high and low 32 bits, as Long.hashCode does.
		return (int) (value ^ (value >>> 32));
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

	@Override
	public int compareTo(Object another) {
		ComparableLong cl = (ComparableLong) another;
		// Explicit comparisons avoid the overflow that value - cl.value could hit.
		if (value < cl.value) {
			return -1;
		} else if (value > cl.value) {
			return +1;
		} else {
			return 0;
		}
	}

}
