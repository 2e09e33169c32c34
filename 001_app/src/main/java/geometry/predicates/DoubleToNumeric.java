/*
 * Turns one double into an Expansion number.
 */
package geometry.predicates;

public interface DoubleToNumeric {

    Expansion toNumeric(double p);
}
