package layout.organic2.grid;

// Standard deviation from a count, a sum and a sum of squares; tiny results count as zero.
public class Deviation {
  /**
   * Sample standard deviation (divisor N * (N - 1)); fewer than two values give 0.
   */
  public static double compute(int N, double sumX, double sumXSq) {
    if (N == 0)
      return 0.0D;
    if (N == 1)
      return 0.0D;
    if ((sumX == 0.0D) && (sumXSq == 0.0D))
      return 0.0D;
    double t1 = N * sumXSq;
    double t2 = sumX * sumX;
    double t3 = t1 - t2;
    // Rounding can make N * sumXSq - sumX² slightly negative, so this clamps to 0 before the
    // square root.
    if (t3 < 0.0D)
      return 0.0D;
    double t4 = (double) N * (N - 1);
    t3 /= t4;
    double result = Math.sqrt(t3);
    if (result < 0.001D)
      return 0.0D;
    if( Double.isNaN( result)) 
      throw new IllegalArgumentException("deviation is NaN");
    return result;
  }
}
