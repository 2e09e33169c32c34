package app.util;

/**
 * The evaluation period that {@link Evaluation#printStatus} checks, in seconds
 * since the epoch. The period has ended.
 */
public final class EvaluationPeriod {

    private static final long START_TIME = 0L;
    private static final long END_TIME = 1L;

    public static long getStartTime() {
        return START_TIME;
    }

    public static long getEndTime() {
        return END_TIME;
    }
}
