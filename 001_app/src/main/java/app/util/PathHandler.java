package app.util;

/**
 * The path filter that a caller of a path search hands in.
 */
public interface PathHandler extends PathFilter {
}
