package y.geometry;

/**
 * A range along an axis: where it starts and how long it is.
 */
public class Interval {
  public final double start;
  public final double length;

  public Interval(double start, double length) {
    this.start = start;
    this.length = length;
  }

  /**
   * Returns the given value as an interval; <code>null</code> stays <code>null</code>.
   */
  public static Interval of(Object value) {
    return (Interval) value;
  }
}
