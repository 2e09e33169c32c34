/*
 * Built the same way as TupleList: the coordinates go to RegionLocator, with the
 * OrderPredicates.getInstance() kernel unless one is passed, and non-homogeneous unless the flag
 * says otherwise.
 */
package geometry.predicates;

public class TupleVector extends RegionLocator {
    public TupleVector(Object[] coords) {
        super(coords, false, OrderPredicates.getInstance());
    }
    public TupleVector(Object[] coords, boolean is_homogeneous) {
        super(coords, is_homogeneous, OrderPredicates.getInstance());
    }
    public TupleVector(Object[] coords, boolean is_homogeneous, GeometryKernel predicate) {
        super(coords, is_homogeneous, predicate);
    }
}
