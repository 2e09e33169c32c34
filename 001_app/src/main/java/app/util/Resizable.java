/*
 * Write-only contract letting callers set a width and a height as doubles.
 */
package app.util;

public interface Resizable {
    void setWidth(double width);
    void setHeight(double height);
}
