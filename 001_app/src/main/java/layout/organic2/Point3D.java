/*
 * Holds a mutable 3D point that also serves as a vector. Additions, scaling and normalisation
 * change its coordinates in place, while distance, dot product and length are computed without
 * changing them. Comparisons either test for exact zero or allow a per-axis tolerance of 1.0e-5,
 * and a static helper prints a point with two decimals.
 */
package layout.organic2;

import java.text.NumberFormat;

/**
 * A simple implementation of the {@link MutablePoint3D} interface.
 */
public final class Point3D implements MutablePoint3D {
    /**
     * Coordinates start at zero when the no-argument constructor is used.
     */
    private double x;
    private double y;
    private double z;

    private static final boolean DEBUG = false;

    public Point3D() {
    }

    public Point3D(Position p) {
        this(p.getX(), p.getY(), p.getZ());
    }

    /**
     * Create a 3-dimensional point using the specified coordinates.
     */
    public Point3D(double x, double y, double z) {
        setX(x);
        setY(y);
        setZ(z);
    }

    public void reset() {
        x = 0.0;
        y = 0.0;
        z = 0.0;
    }

    /** Returns the length of the vector. */
    public double getValue() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Writes this point minus other into result, overwriting it, and returns that same object;
     * this point is not changed. Example: (5, 3, 0) and (2, 1, 0) give (3, 2, 0).
     */
    public MutablePoint3D accumulate(Position other, MutablePoint3D result) {
        result.setX(x - other.getX());
        result.setY(y - other.getY());
        result.setZ(z - other.getZ());
        return result;
    }

    public double distanceTo(Position other) {
        return Math.sqrt((x - other.getX()) * (x - other.getX())
                + (y - other.getY()) * (y - other.getY())
                + (z - other.getZ()) * (z - other.getZ()));
    }

    /**
     * Returns the squared distance without a square root, e.g. 25 rather than 5 from (0, 0, 0) to
     * (3, 4, 0), which is enough for comparing distances.
     */
    public double crossDistance(Position other) {
        return (x - other.getX()) * (x - other.getX())
                + (y - other.getY()) * (y - other.getY())
                + (z - other.getZ()) * (z - other.getZ());
    }

    public void addPoint(Position other) {
        // A null point adds nothing; addScaledPoint below has no such check.
        if (other == null) {
            return;
        }
        x = x + other.getX();
        y = y + other.getY();
        z = z + other.getZ();
    }

    public void addCoordinates(double x, double y, double z) {
        this.x = this.x + x;
        this.y = this.y + y;
        this.z = this.z + z;
    }

    public void addScaledPoint(Position point, double scalar) {
        x = x + point.getX() * scalar;
        y = y + point.getY() * scalar;
        z = z + point.getZ() * scalar;
    }

    /** Returns the dot product of <code>this</code> point with the specified point. */
    public double dotProduct(Position p) {
        return x * p.getX() + y * p.getY() + z * p.getZ();
    }

    public void scaleBy(double scale) {
        x = x * scale;
        y = y * scale;
        z = z * scale;
    }

    public boolean isEmpty() {
        // The comparison is exact, so a tiny nonzero coordinate counts as nonzero.
        return x == 0.0 && y == 0.0 && z == 0.0;
    }

    /** Normalize this point (vector). */
    public void normalize() {
        scale(1.0);
    }

    /** Scale this point (vector) to the specified newLength. */
    public void scale(double newLength) {
        double oldLength = length();
        // A zero-length vector has no direction, so it is left unchanged rather than divided by
        // zero; normalize therefore leaves (0, 0, 0) as it is.
        if (oldLength == 0.0) {
            return;
        }
        // Example: (3, 4, 0) has length 5, so scaling to 10 gives factor 2 and the point (6, 8,
        // 0).
        double factor = newLength / oldLength;
        x = x * factor;
        y = y * factor;
        z = z * factor;
    }

    public double getX() {
        return x;
    }

    public void setX(double newX) {
        x = newX;
    }

    public double getY() {
        return y;
    }

    public void setY(double newY) {
        y = newY;
    }

    public double getDegree() {
        return z;
    }

    public void setZ(double newZ) {
        z = newZ;
    }

    public void setCoordinates(double x, double y, double z) {
        setX(x);
        setY(y);
        setZ(z);
    }

    /** Returns a textual representation of the specified point with two decimal places. */
    public static String format(Position point) {
        // Uses the default locale's number format, so separators follow the locale; 1.5 prints as
        // 1.50.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(2);
        return nf.format(point.getX()) + " : " + nf.format(point.getY()) + " : " + nf.format(point.getZ());
    }

    public boolean equalsWithTolerance(Position other) {
        // Each axis is checked on its own, so the tolerance forms a box, and a difference of
        // exactly 1.0e-5 still counts as equal.
        if (Math.abs(other.getX() - x) > 1.0e-5) {
            return false;
        }
        if (Math.abs(other.getY() - y) > 1.0e-5) {
            return false;
        }
        return Math.abs(other.getZ() - z) <= 1.0e-5;
    }

    public static boolean sameWithTolerance(Position p1, Position p2) {
        if (Math.abs(p2.getX() - p1.getX()) > 1.0e-5) {
            return false;
        }
        if (Math.abs(p2.getY() - p1.getY()) > 1.0e-5) {
            return false;
        }
        if (Math.abs(p2.getZ() - p1.getZ()) > 1.0e-5) {
            return false;
        }
        return true;
    }

    public String toString() {
        return "Point3F{" +
                "x=" + x +
                ", y=" + y +
                ", z=" + z +
                '}';
    }
}
