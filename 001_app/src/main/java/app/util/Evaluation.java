/*
 * Prints a version string, then a status line for an evaluation period whose bounds come from
 * EvaluationPeriod in seconds since the epoch. An end time of zero prints only the version. A
 * negative end time adds a plain evaluation notice, and a positive one is checked against the
 * current time. Runtime exceptions from these checks are swallowed after whatever was already
 * printed.
 */
package app.util;

public final class Evaluation {

  public static final byte tagZero = 0;
  public static final byte tagOne = 1;
  public static final byte tagTwo = 2;
  public static final byte tagThree = 3;
  public static final byte tagFour = 4;
  public static final byte tagFive = 5;
  public static final byte tagSix = 6;
  public static final byte tagSeven = 7;
  public static final byte tagEight = 8;
  public static final byte tagNine = 9;
  public static final byte tagTen = 10;
  public static final byte tagEleven = 11;
  public static final byte tagMax = 127;

  public static String getVersion() {
    return "2.8";
  }

  public static void printStatus(final String[] e) {
    System.out.println(getVersion());
    try {
      if (EvaluationPeriod.getEndTime() > 0) {
        // Converted to whole seconds so it can be compared with the period bounds.
        final long l = System.currentTimeMillis() / 1000;
        if ((EvaluationPeriod.getEndTime() - l) < 0) {
          System.out.println("Evaluation time expired\n");
          return;
        }
        // A start time still in the future is reported the same way as an elapsed period.
        if ((EvaluationPeriod.getStartTime() - l) > 0) {
          System.out.println("Evaluation time expired\n");
          return;
        }
        // Integer division truncates, so 200000 seconds left prints 2 days.
        System.out.println("yFiles: Remaining Evaluation Period: " + ((EvaluationPeriod.getEndTime() - l) / (24L * 60 * 60)) + " days");
        return;
      }
      if (EvaluationPeriod.getEndTime() < 0) {
        System.out.println("yFiles Evaluation Version");
      }
    } catch (final RuntimeException re) {
    }

  }
}
