package geometry.predicates;

/**
 * Builds points from coordinate values.
 */
public interface NumericFactoryContract {

    Object createFromDoubles(double x, double y);

    Object makeBinary(Expansion a, Expansion b);

    Object makeTernary(Expansion a, Expansion b, Expansion c);

    Object makeArray(Object[] coordinates);

    public default Object create(Expansion a, Expansion b) {
        return makeBinary(a, b);
    }
}
