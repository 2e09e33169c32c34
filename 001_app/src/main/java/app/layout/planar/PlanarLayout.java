package app.layout.planar;

/**
 * Watches a planar layout run; a routing context keeps the one it is given.
 */
public interface PlanarLayout {
}
