package app.util;

/**
 * Measures the time that passes from its start, in milliseconds. A new timer
 * is started.
 */
public class Timer {

    private long startTime;

    public Timer() {
        reset();
    }

    /**
     * Starts the timer again from zero.
     */
    public void reset() {
        startTime = System.currentTimeMillis();
    }

    public void start() { reset(); }
    public void clear() { reset(); }

    /**
     * Returns the milliseconds since the timer was started.
     */
    public long elapsed() {
        return System.currentTimeMillis() - startTime;
    }

    public String toString() {
        return elapsed() + " ms";
    }
}
