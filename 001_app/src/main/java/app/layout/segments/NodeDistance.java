/*
 * Holds a constraint's distance together with its two segments; RouteCostModel.initMaxDistGraph
 * creates these and stores each under both segments' work-graph nodes.
 */
package app.layout.segments;

/**
 * A distance between two segments.
 */
public class NodeDistance {

    protected RouteSegment from;

    protected RouteSegment to;
    
    protected double distance;

    public NodeDistance(RouteSegment from, RouteSegment to, double distance) {
        this.from = from;
        this.to = to;
        this.distance = distance;
    }

    public RouteSegment getFrom() {
        return from;
    }

    public RouteSegment getTo() {
        return to;
    }

    public double getDistance() {
        return distance;
    }
}
