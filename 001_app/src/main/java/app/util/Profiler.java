package app.util;

/**
 * Marks a code path whose running time may be measured.
 */
public class Profiler {
}
