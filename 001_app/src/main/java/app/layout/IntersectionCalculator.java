package app.layout;

import app.geometry.Point;

/**
 * Calculates the intersection of a line with a node layout.
 */
public interface IntersectionCalculator {
    /**
     * Data provider key for the intersection calculator at the source of an edge.
     */
    public static final Object SOURCE_DPKEY = "y.layout.IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY";
    /**
     * Data provider key for the intersection calculator at the target of an edge.
     */
    public static final Object TARGET_DPKEY = "y.layout.IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY";

    public static final Object SOURCE_INTERSECTION_KEY = SOURCE_DPKEY;

    public static final Object TARGET_INTERSECTION_KEY = TARGET_DPKEY;

    /**
     * Provides the point where the line from {@code (sx, sy)} to {@code (tx, ty)}
     * intersects the given node layout.
     *
     * @param link The node layout for which the result should be calculated.
     * @return The intersection point.
     */
    Point calculate(NodeLayout link, double sx, double sy, double tx, double ty);
}
