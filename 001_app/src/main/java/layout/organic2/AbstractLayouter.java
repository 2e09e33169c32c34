/*
 * Wraps five layout steps in Annealer sliders, each with its own fixed range, model and starting
 * value, and registers them as stages of an OrganicLayouter2. Paired accessors expose each
 * slider's value and model, and setLevel turns one number into the fifth slider's value plus the
 * counts of the first two slider targets. Those counts are reached by casting the slider targets
 * back to the types the create methods return, so the count accessors and the factory methods must
 * agree on concrete types.
 */
package layout.organic2;

import app.graph.LinkedItemList;

/**
 * Configures the organic layout through a set of sliders.
 */
public class AbstractLayouter extends ComponentLayoutBase {

    /**
     * Each slider owns one layout step as its target; the field numbering does not match the order
     * in which addComponents registers them as stages.
     */
    Annealer firstSlider;
    Annealer secondSlider;
    Annealer thirdSlider;
    Annealer fourthSlider;
    Annealer fifthSlider;

    /**
     * Create a new instance of AbstractLayouter
     */
    public AbstractLayouter() {
        super();
        int debug = LayoutGraph.debugMode;
        // Starting setup per slider: first and second span 0 to 50, linear, at 1; third spans 0 to
        // 200, exponential, at 0.3; fifth spans 0 to 10000, linear, at 0; fourth spans 0 to 1,
        // step model, at 0.01.
        firstSlider = new Annealer(createSpeedCalculator(), Annealer.NAME, 0, 50);
        firstSlider.setModel(Annealer.LINEAR);
        firstSlider.setValue(1);
        secondSlider = new Annealer(createAngleCalculator(), Annealer.NAME, 0, 50);
        secondSlider.setModel(Annealer.LINEAR);
        secondSlider.setValue(1);
        thirdSlider = new Annealer(createStyle(), Annealer.NAME, 0, 200);
        thirdSlider.setModel(Annealer.EXPONENTIAL);
        thirdSlider.setValue(0.3);
        fifthSlider = new Annealer(createBendCalculator(), Annealer.NAME, 0, 10000);
        fifthSlider.setModel(Annealer.LINEAR);
        fifthSlider.setValue(0);
        fourthSlider = new Annealer(new RandomPlacer(), Annealer.NAME, 0, 1);
        fourthSlider.setModel(Annealer.STEP);
        fourthSlider.setValue(0.01);
        if (debug != 0) {
            LinkedItemList.debugMode = !LinkedItemList.debugMode;
        }
    }

    /**
     * The create methods are called from the constructor, so a subclass override runs before that
     * subclass's own field initialisers have been applied.
     */
    DegreeForce.WeightedDegreeForce createStyle() {
        return new DegreeForce.WeightedDegreeForce();
    }

    LayoutStep createSpeedCalculator() {
        return new SequenceCounter();
    }

    LayoutStep createAngleCalculator() {
        return new OrganicCore();
    }

    LayoutStep createBendCalculator() {
        return new StepLayouter();
    }

    /**
     * Add the sliders as stages to the layouter
     */
    public void addComponents(OrganicLayouter2 layouter) {
        // The superclass contributes its components first; the sliders then follow in the order
        // first, second, fourth, third, fifth, which fixes the order the stages run in.
        super.addComponents(layouter);
        layouter.addStage(firstSlider);
        layouter.addStage(secondSlider);
        layouter.addStage(fourthSlider);
        layouter.addStage(thirdSlider);
        layouter.addStage(fifthSlider);
    }

    public double getSecondValue() {
        return secondSlider.getValue();
    }

    public void setSecondValue(double secondValue) {
        secondSlider.setValue(secondValue);
    }

    public Annealer.SliderModel getSecondModel() {
        return secondSlider.getModel();
    }

    public void setSecondModel(Annealer.SliderModel secondModel) {
        secondSlider.setModel(secondModel);
    }

    public double getFirstValue() {
        return firstSlider.getValue();
    }

    public void setFirstValue(double firstValue) {
        firstSlider.setValue(firstValue);
    }

    public Annealer.SliderModel getFirstModel() {
        return firstSlider.getModel();
    }

    public void setFirstModel(Annealer.SliderModel firstModel) {
        firstSlider.setModel(firstModel);
    }

    public double getFifthValue() {
        return fifthSlider.getValue();
    }

    public void setFifthValue(double fifthValue) {
        fifthSlider.setValue(fifthValue);
    }

    public double getFourthValue() {
        return fourthSlider.getValue();
    }

    public void setFourthValue(double fourthValue) {
        fourthSlider.setValue(fourthValue);
    }

    public Annealer.SliderModel getFourthModel() {
        return fourthSlider.getModel();
    }

    public void setFourthModel(Annealer.SliderModel fourthModel) {
        fourthSlider.setModel(fourthModel);
    }

    public double getThirdValue() {
        return thirdSlider.getValue();
    }

    public void setThirdValue(double thirdValue) {
        thirdSlider.setValue(thirdValue);
    }

    public Annealer.SliderModel getThirdModel() {
        return thirdSlider.getModel();
    }

    public void setThirdModel(Annealer.SliderModel thirdModel) {
        thirdSlider.setModel(thirdModel);
    }

    /**
     * Sets the fifth value and the first and second counts from a
     * single level
     */
    public void setLevel(double level) {
        int debug = LayoutGraph.debugMode;
        // With LayoutGraph.debugMode at 0, the first matching band sets all three values and
        // returns. For example, level 0.55 skips the 0.2, 0.4 and 0.5 bands and stops at the 0.6
        // band, which sets fifth value 0, first count 3 and second count 2.
        if (level == 0) {
            setFifthValue(0);
            setFirstCount(1);
            setSecondCount(1);
            if (debug == 0) {
                return;
            }
        }
        // A negative level fails the equality test above and lands here, giving first count 2 and
        // second count 1. A NaN level fails every comparison and reaches the final fallback.
        if (level < 0.2) {
            setFifthValue(0);
            setFirstCount(2);
            setSecondCount(1);
            if (debug == 0) {
                return;
            }
        }
        if (level < 0.4) {
            setFifthValue(0);
            setFirstCount(2);
            setSecondCount(2);
            if (debug == 0) {
                return;
            }
        }
        // This band repeats the 0.4 band's settings, so every level from 0.2 up to just below 0.5
        // gives the same counts.
        if (level < 0.5) {
            setFifthValue(0);
            setFirstCount(2);
            setSecondCount(2);
            if (debug == 0) {
                return;
            }
        }
        if (level < 0.6) {
            setFifthValue(0);
            setFirstCount(3);
            setSecondCount(2);
            if (debug == 0) {
                return;
            }
        }
        if (level < 0.7) {
            setFifthValue(0);
            setFirstCount(3);
            setSecondCount(3);
            if (debug == 0) {
                return;
            }
        }
        // From this band on, both counts stay at 3 and only the fifth value grows: 0.1, 0.3 and
        // 0.6, then 2 for levels of 1 or more.
        if (level < 0.8) {
            setFifthValue(0.1);
            setFirstCount(3);
            setSecondCount(3);
            if (debug == 0) {
                return;
            }
        }
        if (level < 0.9) {
            setFifthValue(0.3);
            setFirstCount(3);
            setSecondCount(3);
            if (debug == 0) {
                return;
            }
        }
        if (level < 1) {
            setFifthValue(0.6);
            setFirstCount(3);
            setSecondCount(3);
            if (debug == 0) {
                return;
            }
        }
        setFifthValue(2);
        setFirstCount(3);
        setSecondCount(3);
    }

    public int getSecondCountValue() {
        // The cast holds only while createAngleCalculator returns an OrganicCore; a subclass that
        // returns another step type makes this method throw ClassCastException.
        OrganicCore calc = (OrganicCore) secondSlider.getTarget();
        return calc.getCount();
    }

    public void setSecondCount(int secondCount) {
        OrganicCore calc = (OrganicCore) secondSlider.getTarget();
        calc.setCount(secondCount);
    }

    public void setFirstCount(int firstCount) {
        // This depends on createSpeedCalculator returning a SequenceCounter, the type the
        // constructor installs as the first slider's target.
        SequenceCounter calc = (SequenceCounter) firstSlider.getTarget();
        calc.setCount(firstCount);
    }

    public int getFirstCount() {
        SequenceCounter calc = (SequenceCounter) firstSlider.getTarget();
        return calc.getCount();
    }

}
