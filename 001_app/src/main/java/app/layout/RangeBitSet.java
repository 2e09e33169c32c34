/*
 * Replaces BitSet's nextSetBit, cardinality and range clear and set with loops over single bits.
 * The scans cover the indices below size(), the allocated capacity. Ranges are half-open, so a
 * start at or past the end changes nothing.
 */
package app.layout;

import java.util.BitSet;

/**
 * A bit set that implements the range and search operations bit by bit.
 */
class RangeBitSet extends BitSet {
	public RangeBitSet() {
		super();
	}

	public RangeBitSet(int nbits) {
		super(nbits);
	}

	public int nextSetBit(int startIndex) {
		final int upperBound = size();
		boolean b = false;

		for (int i = startIndex; i < upperBound; i++) {
			b = get(i);
			if (b)
				return i;

		}

		// Reached when no bit at or after startIndex is set, including when startIndex is at or
		// past size().
		return -1;
	}

	public int cardinality() {
		final int upperBound = size();
		boolean tr = false;
		int FU = 0;

		for (int i = 0; i < upperBound; i++) {
			tr = get(i);
			if (tr)
				FU++;
		}

		return FU;
	}

	public void clear(final int min, final int lmpRall) {
		for (int i = min; i < lmpRall; i++) {
			clear(i);
		}
	}

	public void set(final int min, final int lmpRi) {
		for (int i = min; i < lmpRi; i++) {
			set(i);
		}
	}
}
