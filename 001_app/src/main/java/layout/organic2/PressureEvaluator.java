package layout.organic2;

public interface PressureEvaluator {

    /**
     * A true result means the layout should stop. computePressure then reports 1.
     */
    public boolean isSaturated(LayoutState state);

    public double computePressure(LayoutState state);

}// interface PressureEvaluator
