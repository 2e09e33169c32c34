/*
 * Immutable pair of objects with null-aware equality and hashing. The of overloads build longer
 * tuples as right-nested pairs, so of(a, b, c) is [a:[b:c]].
 */
package app.util;

import java.io.Serializable;

public final class Pair implements Serializable {
  public final Object first;
  public final Object second;

  public Pair(final Object _1st, final Object _2nd) {
    this.first = _1st;
    this.second = _2nd;
  }

  public final boolean equals(final Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof Pair) {
      final Pair that = (Pair) o;
      return (first != null ? first.equals(that.first) : that.first == null)
          && (second != null ? second.equals(that.second) : that.second == null);
    }
    return false;
  }

  public final int hashCode() {
    if (first != null) {
      if (second != null) {
        // Shifting the second hash keeps equal halves from cancelling: hashes 6 and 6 give 6 ^ 3 =
        // 5, not 0.
        return first.hashCode() ^ (second.hashCode() >>> 1);
      }
      return first.hashCode();
    } else {
      if (second != null) {
        return second.hashCode() >>> 1;
      }
      // A fixed value for two nulls, consistent with equals treating such pairs as equal.
      return 666;
    }
  }

  public String toString() {
    final StringBuffer b = new StringBuffer(50);
    b.append('[');
    // A null half prints as null.
    b.append(first);
    b.append(':');
    b.append(second);
    b.append(']');
    return b.toString();
  }

  /**
   * Returned as Object, so callers cast to Pair to read the halves.
   */
  public static final Object of(final Object _1st, final Object _2nd) {
    return new Pair(_1st, _2nd);
  }

  public static final Object of(final Object _1st, final Object _2nd, final Object _3rd) {
    return of(_1st, of(_2nd, _3rd));
  }

  public static final Object of(final Object _1st, final Object _2nd, final Object _3rd, final Object _4th) {
    return of(_1st, of(_2nd, of(_3rd, _4th)));
  }

  public static final Object of(final Object _1st, final Object _2nd, final Object _3rd, final Object _4th,
                                final Object _5th) {
    return of(_1st, of(_2nd, of(_3rd, of(_4th, _5th))));
  }
}
