/*
 * Static helpers on Bounds: the smallest box that encloses two boxes, and the straight-line gap
 * between two boxes, which is zero when they intersect.
 */
package graph.layout.augment;

import app.geometry.Bounds;

class RectangleMath {
    static Bounds union(Bounds a, Bounds b) {
        // If one argument is null the other is returned, so two nulls give null.
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        // Example: (0,0,2,2) and (1,3,4,1) give x from 0 to 5 and y from 0 to 4, so the result is
        // (0,0,5,4).
        double minX = Math.min(a.getX(), b.getX());
        double maxX = Math.max(a.getX() + a.getWidth(), b.getX() + b.getWidth());
        double minY = Math.min(a.getY(), b.getY());
        double maxY = Math.max(a.getY() + a.getHeight(), b.getY() + b.getHeight());
        return new Bounds(minX, minY, maxX - minX, maxY - minY);
    }

    static double distance(Bounds a, Bounds b) {
        if (Bounds.intersects(a, b)) {
            return 0;
        }
        double dx = axisDistance(a, b, true);
        double dy = axisDistance(a, b, false);
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static double axisDistance(Bounds a, Bounds b, boolean horizontal) {
        return intervalGap(
                horizontal ? a.getX() : a.getY(),
                horizontal ? a.getX() + a.getWidth() : a.getY() + a.getHeight(),
                horizontal ? b.getX() : b.getY(),
                horizontal ? b.getX() + b.getWidth() : b.getY() + b.getHeight());
    }

    private static double intervalGap(double a1, double a2, double b1, double b2) {
        // The gap can come out negative, for example [5,8] against [1,3] gives 3-5=-2, but
        // distance squares it to 4.
        if (b2 < a1) {
            return b2 - a1;
        }
        if (a2 < b1) {
            return b1 - a2;
        }
        return 0;
    }
}
