package app.util;

/**
 * Type of an object that is known by a key.
 */
public interface Keyed {
}
