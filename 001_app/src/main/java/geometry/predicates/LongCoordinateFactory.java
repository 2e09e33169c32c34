/*
 * Factory that truncates double input toward zero into LongExpansion; 2.9 becomes 2 and -2.9
 * becomes -2.
 */
package geometry.predicates;

public class LongCoordinateFactory extends CoordinateFactory {

	public LongCoordinateFactory() {
		super();
	}

	public Object createFromDoubles(double x, double y) {
		return create(new LongExpansion((long) x), new LongExpansion((long) y));
	}
}
