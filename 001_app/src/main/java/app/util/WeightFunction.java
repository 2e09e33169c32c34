package app.util;

/**
 * A data provider that gives the weight of a graph element.
 */
public abstract class WeightFunction extends AbstractPredicate {
}
