package geometry.predicates;

/**
 * The default numbers: points with double coordinates.
 */
public class DefaultNumericOps extends DoubleCoordinateFactory {
}
