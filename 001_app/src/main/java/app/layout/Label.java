package app.layout;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.BoundsProvider;
import app.geometry.Point;
import app.geometry.Rect;

/**
 * A candidate position of a label: the box the label would take, the model parameter that
 * describes that position, and the label it belongs to.
 */
public class Label implements BoundsProvider
{
    private BoundsBox box;
    private Object modelParameter;
    private NodeLayoutInfo owner;
    private boolean internal;
    private double cost;
    private double weight;

    public Label(Point offset, Rect bounds, Object modelParameter, NodeLayoutInfo owner)
    {
        this(offset, bounds, modelParameter, owner, false);
    }

    public Label(Point offset, Rect bounds, Object modelParameter, NodeLayoutInfo owner, boolean internal)
    {
        this(new BoundsBox(offset, bounds), modelParameter, owner, internal);
    }

    public Label(BoundsBox box, Object modelParameter, NodeLayoutInfo owner)
    {
        this(box, modelParameter, owner, false);
    }

    public Label(BoundsBox box, Object modelParameter, NodeLayoutInfo owner, boolean internal)
    {
        this.box = box;
        this.modelParameter = modelParameter;
        this.owner = owner;
        this.internal = internal;
    }

    /**
     * A candidate of the given size at the origin, without a model parameter.
     */
    public Label(double width, double height, NodeLayoutInfo owner, boolean internal)
    {
        this(new Point(0, 0), new Rect(width, height), null, owner, internal);
    }

    /** Returns the box of this candidate.*/
    public BoundsBox getBox()
    {
        return box;
    }

    /** Returns the model parameter that places the label on this candidate.*/
    public Object getModelParameter()
    {
        return modelParameter;
    }

    /** Returns the label this candidate belongs to.*/
    public NodeLayoutInfo getOwner()
    {
        return owner;
    }

    /** Returns whether this candidate lies inside the label's owner.*/
    public boolean isInternal()
    {
        return internal;
    }

    /** Returns the smallest axis-parallel rectangle that holds the box.*/
    public Bounds getBounds() { return getBox().getBounds(); }

    public Object getPosition() { return getModelParameter(); }

    public Object value() { return getModelParameter(); }

    public NodeLayoutInfo owner() { return getOwner(); }

    public NodeLayoutInfo getItem() { return getOwner(); }

    public NodeLayoutInfo getTarget() { return getOwner(); }

    public Object getSource() { return getModelParameter(); }

    public BoundsBox getPolygon() { return getBox(); }

    public BoundsProvider getBoundsProvider() { return this; }

    public boolean isFixed() { return isInternal(); }

    /** Returns the penalty for overlapping a node; the labeling sets it.*/
    public double getCost() { return cost; }

    public void setCost(double cost) { this.cost = cost; }

    /** Returns the penalty for overlapping an edge segment; the labeling sets it.*/
    public double getWeight() { return weight; }

    public void setWeight(double weight) { this.weight = weight; }

    /** Returns the sum of both overlap penalties.*/
    public double getPreferredValue() { return cost + weight; }

    /**
     * Moves the label to this candidate: the label takes its box and its model parameter.
     */
    public void commit()
    {
        owner.setBox(new BoundsBox(box));
        owner.setModelParameter(modelParameter);
    }
}
