/*
 * Read-only contract for anything reporting a width and a height as doubles.
 */
package app.util;

public interface Bounds {
    double getWidth();
    double getHeight();
}
