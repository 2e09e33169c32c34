/*
 * Point factory whose points use this object, an OrderPredicates, as their kernel. Two or three
 * Expansions become a HomogeneousPoint, and an array becomes a non-homogeneous TupleList.
 */
package geometry.predicates;

public  class CoordinateFactory extends OrderPredicates implements NumericFactoryContract  {


      public CoordinateFactory()
      {}

      public Object createFromDoubles(double x, double y) {
          return null;
      }


   public Object makeBinary(Expansion a, Expansion b)
   {
      return new HomogeneousPoint(a,b, this);
   }

  public Object makeTernary(Expansion a, Expansion b, Expansion c)
     {
        return new HomogeneousPoint(a, b, c, this);
     }

  public Object makeArray(Object[] coordinates) {
     return new TupleList(coordinates, false,  this);
  }



}
