/*
 * A contract for judging layout saturation and rating its pressure; isFinished and
 * computeProbability just forward to those two methods.
 */
package layout.organic2;

public interface PressureEvaluator {

    public boolean isSaturated(LayoutState state);

    public double computePressure(LayoutState state);

    default boolean isFinished(LayoutState state) { return isSaturated(state); }

    default double computeProbability(LayoutState state) { return computePressure(state); }

}// interface PressureEvaluator
