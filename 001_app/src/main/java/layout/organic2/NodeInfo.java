/*
 * A read-only view of one node's layout data: its position, sizes, weight, counters, flags and a
 * link to the next entry.
 */
package layout.organic2;

import app.graph.Node;

/**
 * Read access to the layout information of a node.
 */
public interface NodeInfo {

    public Position getMetrics();

    public double getX();

    public double getY();

    public double getWidth();

    public double getHeight();

    public double getWeight();

    public double getDepth();

    public Position getAggregate();

    public double getCount();

    public double getRatio();

    public double getOffset();

    public double getCapacity();

    public double getScore();

    public Node getNode();

    public boolean isLocked();

    public NodeInfo getNext();

    public double getSize();

    public double getLoad();

    public boolean isValid();

    public boolean isActive();

    /**
     * Each alias forwards to one abstract getter. width() reads getWeight() rather than
     * getWidth(), energy() reads getDepth(), and both getRadius() and radius() read getRatio().
     */
    default Position position() { return getMetrics(); }

    default double getRadius() { return getRatio(); }

    default double energy() { return getDepth(); }

    default boolean attractive() { return isValid(); }

    default double radius() { return getRatio(); }

    default Node source() { return getNode(); }

    default double x() { return getX(); }

    default double y() { return getY(); }

    default double width() { return getWeight(); }

    default double height() { return getHeight(); }

}
