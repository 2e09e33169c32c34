package layout.organic2;

/**
 * a simple interface for determining things like distances and
 * accumulation of position data.
 */
public interface Position {

    /**
     * Compute the distance between two positions
     */
    public double distanceTo(Position other);

    /**
     * Get the numerial value associated with this instance
     */
    public double getValue();

    /**
     * accumulate this position into the point supplied
     */
    public MutablePoint3D accumulate(Position other, MutablePoint3D result);

    /**
     * Compute a cross distance
     */
    public double crossDistance(Position other);

    /**
     * Return a dot product for the supplied position
     */
    public double dotProduct(Position other);

    /**
     * Besides the coordinate getters, the interface offers distance, dot and cross products, and
     * accumulation into a MutablePoint3D.
     */
    public double getX();

    public double getY();

    public double getDegree();

    public boolean isEmpty();

    default double getZ() { return getDegree(); }

    default double getCount() { return getX(); }

    default double getNorm() { return getY(); }

    default boolean isZero() { return isEmpty(); }

    default double length() { return getValue(); }

    default double getLength() { return getValue(); }

    default double distance(Position other) { return distanceTo(other); }

    /**
     * Writes the vector from the other position to this one into result, as accumulate does.
     */
    default MutablePoint3D apply(Position other, MutablePoint3D result) { return accumulate(other, result); }

}
