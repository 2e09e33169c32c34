package app.util;

/**
 * A {@link Timer} under the name some callers use.
 */
public class Stopwatch extends Timer {
}
