package app.util;

/**
 * Type of a point whose coordinates can be set.
 */
public interface WritablePoint {
}
