/*
 * Contract of a geometry kernel over untyped objects. It covers converting values to Expansion
 * numbers, supplying comparators, arithmetic and comparison on values, point tests such as
 * betweenness and orientation, and building and reading edges. Points and values are passed as
 * Object, so each implementation decides which concrete types it accepts.
 */
package geometry.predicates;

import java.util.Comparator;

public interface GeometryKernel {

    abstract Expansion toNumeric(Object o);

    abstract Expansion fromObject(Object expansion);

    abstract Comparator primaryComparator();

    abstract Comparator secondaryComparator();

    abstract Comparator tertiaryComparator();

    abstract Object combine(Object e1, Object e2);

    abstract double distance(Object p1, Object p2);


    abstract int compareTriple(Object a, Object b, Object c);

    abstract int compareTo(Object a, Object b);

    abstract boolean isBetween(Object a, Object b, Object p);

    boolean isWithin(Object a, Object b, Object p);

    boolean isInside(Object p, Object q, Object r);

    Object subtractValues(Object i, Object e);

    Object negateValue(Object value);

    Object absValue(Object sa);

    Object multiplyValues(Object sa, Object sb);

    Object divideValues(Object sb, Object sc);

    Comparator defaultComparator();

    boolean isLessThan(Object x_minus_px, Object epsilon);

    boolean isEqualValue(Object sExpansion, Object lambdap);

    boolean isZeroValue(Object expansion);

    Expansion toNumericValue(Object origin);

    boolean isGreaterThan(Object a, Object b);

    Object[] splitPair(Object a, Object b);

    /**
     * Declared beside primaryComparator, secondaryComparator and tertiaryComparator; the interface
     * itself does not tie the two sets together.
     */
    Comparator getPrimaryComparator();

    Comparator getSecondaryComparator();

    Comparator getTertiaryComparator();

    /**
     * Sign of the orientation of the three points: 1 for a left turn, -1 for a right turn, 0 if
     * they are collinear.
     */
    int orientation(Object a, Object b, Object c);

    Object createEdge(Object a, Object b);

    Object joinEdges(Object edgeA, Object edgeB);

    Object getPoint(Object edge);

    Object getSecondPoint(Object edge);

    boolean isOnSide(Object edge, Object b);

    Expansion projectX(Object hp);

    Expansion projectY(Object hp);


}
