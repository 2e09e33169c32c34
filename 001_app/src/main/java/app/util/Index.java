/*
 * Combines the Weighted and Keyed contracts into one type with no members of its own.
 */
package app.util;

public interface Index extends Weighted, Keyed {}
