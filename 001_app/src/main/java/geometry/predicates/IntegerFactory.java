/*
 * Makes points from doubles by cutting each coordinate to an int Fraction.
 */
package geometry.predicates;

public class IntegerFactory extends CoordinateFactory {
        
  public IntegerFactory()  {}

  public Object createFromDoubles(double x, double y) {

      // The int cast truncates toward zero: 2.9 gives 2, -2.9 gives -2, and NaN gives 0.
      Fraction first = new Fraction((int) x);
      Fraction second = new Fraction((int) y);
      return makeBinary(first, second);

  }
}
