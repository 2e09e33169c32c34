/*
 * RegionLocator over an array of coordinates. The shorter constructors use the
 * OrderPredicates.getInstance() kernel and treat coordinates as non-homogeneous unless a flag says
 * otherwise.
 */
package geometry.predicates;

public class TupleList extends RegionLocator {


   public TupleList(Object[] coords) {
      super(coords, false, OrderPredicates.getInstance());
   }
   public TupleList(Object[] coords, boolean is_homogeneous) {
      super(coords, is_homogeneous, OrderPredicates.getInstance());
   }
   public TupleList(Object[] coords, boolean is_homogeneous, GeometryKernel predicate) {
      super(coords, is_homogeneous, predicate);
   }
}
