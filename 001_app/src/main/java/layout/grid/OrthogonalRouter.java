/*
 * Assigns one of four orthogonal directions to the edges of a grid graph so they match the edges'
 * drawn angles. attach must be called before route. route measures each unfiltered edge's angle
 * and groups the edges around every node into EdgeRoute entries between consecutive unfiltered
 * edges. It also marks the opposite edges of edges at fixed nodes, gives all edges one weight, and
 * passes these maps to RouteSolver, which fills a direction map and a cost. It then tries the four
 * directions on the first edge, keeps the one whose angles deviate least from the measured ones,
 * flushes the grid graph and frees every temporary map.
 */
package layout.grid;

import app.geometry.AngleUtil;
import app.geometry.Vector2D;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import layout.orthogonal.split.EdgeDirection;
import y.layout.routing.core.EdgeRouter;
import y.layout.routing.core.GridGraph;
import app.util.AbstractPredicate;

public class OrthogonalRouter implements EdgeRouter {
    /**
     * Passed unchanged to each RouteSolver.
     */
    private static boolean strictMode = false;
    protected Graph graph;
    protected GridGraph context;

    /**
     * Edges for which this returns true are filtered out; the default predicate filters none.
     */
    protected DataProvider filter;

    /**
     * Solver cost from the latest route call; 0 before any call.
     */
    private int lastCost = 0;
    private int labelSpacing = 10;
    private int nodeSpacing = 5;


    private int edgeSpacing = 2;

    public OrthogonalRouter() {
        this.filter = new AbstractPredicate() {
            public boolean getBoolean(Object dataHolder) {
                return false;
            }
        };
    }

    public void attach(GridGraph context) {
        this.context = context;
        this.graph = context.getGraph();
    }

    public int getLastCost() {
        return this.lastCost;
    }

    public void setFilter(EdgeMap filter) {
        this.filter = filter;
    }

    public void setLabelSpacing(int labelSpacing) {
        this.labelSpacing = labelSpacing;
    }

    public int getLabelSpacing() {
        return this.labelSpacing;
    }

    public void setNodeSpacing(int nodeSpacing) {
        this.nodeSpacing = nodeSpacing;
    }

    public int getNodeSpacing() {
        return this.nodeSpacing;
    }

    public void setEdgeSpacing(int edgeSpacing) {
        this.edgeSpacing = edgeSpacing;
    }

    public int getEdgeSpacing() {
        return this.edgeSpacing;
    }

    public void route() {
        /**
         * Compute edge angles and label positions per node
         */
        LayoutGraph lg = (LayoutGraph) this.graph;
        NodeMap labels = this.graph.createNodeMap();
        EdgeMap sort = this.graph.createEdgeMap();
        assignLabelPositions(lg, sort, this.filter, labels);

        /**
         * Mark the opposite edges of edges at fixed nodes
         */
        EdgeMap fixedEdge = this.graph.createEdgeMap();
        markLabelFlags(fixedEdge);

        /**
         * Give every edge the same weight
         */
        int unitLength = 2 * (this.nodeSpacing + this.edgeSpacing);
        // The shared weight is twice the sum of node and edge spacing, which is 14 with the
        // defaults of 5 and 2.
        EdgeMap weight = this.graph.createEdgeMap();
        for (EdgeCursor ec = this.graph.edges(); ec.hasNext(); ) {
            weight.putInt(ec.current(), unitLength);
            ec.next();
            if (EdgeLabelModel.FLAG != 0) {
                break;
            }
        }

        /**
         * Set up the solver
         */
        RouteSolver sv = new RouteSolver();
        sv.setGraph(this.context);
        sv.setNodeMap(labels);
        // Opposite edges of the edges at fixed nodes go to the solver as its reversed-edge map.
        sv.setReversedEdges(fixedEdge);
        sv.setWeights(weight);
        sv.setStrictMode(strictMode);

        /**
         * The correctly assigned edge directions...
         */
        EdgeMap directions = this.graph.createEdgeMap();

        /**
         * Calculate orientations for all edges
         */
        sv.setDirections(directions);
        // The solver writes into the direction map set just before this call, and its cost is read
        // after it.
        sv.solve();

        /**
         * Choose best orientation
         */
        chooseBestOrientation(directions, sort);

        /**
         * Flush all to reflect the results
         */
        this.context.flushEdges();
        // Released only after chooseBestOrientation has applied the chosen direction and the edges
        // were flushed.
        this.graph.disposeMap(directions);

        /**
         * Free resources used
         */
        this.graph.disposeMap(sort);
        this.graph.disposeMap(labels);
        this.graph.disposeMap(fixedEdge);

        /**
         * Get cost required
         */
        this.lastCost = sv.getCost();
        this.graph.disposeMap(weight);
    }

    /**
     * For every fixed node, marks the opposite edge of each incident edge whose target is neither
     * a bend node nor a fixed node; edges whose target is a fixed or bend node stay unmarked.
     */
    private void markLabelFlags(EdgeMap fixedEdge) {
        for (NodeCursor nc = this.graph.nodes(); nc.hasNext(); ) {
            Node v = nc.current();
            if (this.context.isFixedNode(v)) {
                for (EdgeCursor ec = v.edges(); ec.hasNext(); ) {
                    Edge e = ec.current();
                    if (!isSkipped(e.getTarget())) {
                        fixedEdge.putBoolean(this.context.getOppositeEdge(e), true);
                    }
                    ec.next();
                    if (EdgeLabelModel.FLAG != 0) {
                        break;
                    }
                }
            }
            nc.next();
            if (EdgeLabelModel.FLAG != 0) {
                break;
            }
        }
    }

    private boolean isSkipped(Node v) {
        return (this.context.isBendNode(v) || this.context.isFixedNode(v));
    }

    /**
     * Tries the four directions on the first edge of the graph and, after each one, sums over the
     * edges the angular gap between the wanted angle and the angle measured in
     * assignLabelPositions. An edge is left out when it or its opposite is filtered, or when its
     * measured angle is NaN. The direction with the smallest sum is set again before the
     * directions are applied.
     */
    private void chooseBestOrientation(EdgeMap direction, EdgeMap sort) {
        /**
         * Try the four directions on the first edge and keep the one with the
         * smallest angle deviation
         */
        double bestValue = Double.MAX_VALUE;
        EdgeDirection bestDirection = null;
        Edge firstEdge = this.graph.edges().current();

        for (int i = 0; i < 4; i++) {
            /**
             * Insert orientation and check it
             */
            EdgeDirection dir = EdgeDirection.fromIndex(i);
            this.context.setEdgeDirection(direction, firstEdge, dir);

            /**
             * Sum the deviations between wanted and original edge angles
             */
            double valueSum = 0.0D;
            for (EdgeCursor ec = this.graph.edges(); ec.hasNext(); ) {
                Edge curr = ec.current();

                /**
                 * Ignore filtered edges
                 */
                if (this.filter.getBoolean(curr)) {
                    ec.next();
                    continue;
                }

                /**
                 * Ignore edge if its opposite is filtered
                 */
                if (!this.filter.getBoolean(this.context.getOppositeEdge(curr))) {

                    /**
                     * The wanted angle in [RAD]
                     */
                    double wantedAngle = this.context.getEdgeVector(curr).rotate(2).getX() * Math.PI / 2.0D;

                    /**
                     * Get original angle of current edge
                     */
                    double currAngle = sort.getDouble(curr);

                    /**
                     * Skip edges without angle
                     */
                    if (!Double.isNaN(currAngle)) {

                        /**
                         * Deviation in range 0-PI [RAD]
                         */
                        double startAngle = AngleUtil.addAngles(wantedAngle, -currAngle);
                        // Folds the difference into 0..π, so a wanted 3π/2 against a measured 0
                        // counts as π/2.
                        if (startAngle > Math.PI) startAngle = 2.0D * Math.PI - startAngle;
                        valueSum += startAngle;
                    }
                }
                ec.next();
                if (EdgeLabelModel.FLAG != 0) {
                    break;
                }
            }
            // The comparison is strict, so on a tie the lower direction index is kept.
            if (valueSum < bestValue) {
                bestDirection = dir;
                bestValue = valueSum;
            }
            if (EdgeLabelModel.FLAG != 0) {
                break;
            }
        }
        this.context.setEdgeDirection(direction, firstEdge, bestDirection);
        this.context.applyDirections();
    }

    /**
     * Stores each unfiltered edge's angle to the vector (0, 1), both in an array indexed by edge
     * index and in the sort map. It then builds a list of EdgeRoute entries for every node and
     * puts it in the labels map. Nodes with fewer than two unfiltered edges get an empty list.
     */
    private void assignLabelPositions(LayoutGraph graph, EdgeMap sort, DataProvider filter, NodeMap labels) {
        // Indexed by edge index and sized by edge count.
        double[] direction = new double[graph.edgeCount()];
        Vector2D orientation = new Vector2D(0.0D, 1.0D);

        /**
         * Assign edge directions
         */
        for (EdgeCursor ec = graph.edges(); ec.hasNext(); ) {
            Edge e = ec.current();
            if (!filter.getBoolean(e)) {
                // The vector is built from the edge's target and source points and is compared
                // with the fixed orientation (0, 1).
                Vector2D vector = new Vector2D(graph.getTargetPoint(e), graph.getSourcePoint(e));
                double angle = Vector2D.angleBetween(orientation, vector);
                direction[e.getIndex()] = angle;
                sort.putDouble(e, angle);
            }
            ec.next();
            if (EdgeLabelModel.FLAG != 0) {
                break;
            }
        }

        /**
         * For all nodes create label positions between consecutive edges
         */
        for (NodeCursor nc = graph.nodes(); nc.hasNext(); ) {
            Node node = nc.current();

            LinkedItemList routing = new LinkedItemList();

            /**
             * Count edges that are not filtered
             */
            int degree = 0;
            for (EdgeCursor edge = node.edges(); edge.hasNext(); edge.next()) {
                if (!filter.getBoolean(edge.current())) degree++;
            }

            // With fewer than two unfiltered edges there is no pair to place a position between.
            if (degree >= 2) {

                /**
                 * Skip filtered edges
                 */
                EdgeCursor edge = node.edges();
                // The loop ends on an unfiltered edge, because the count above found at least two.
                while (filter.getBoolean(edge.current())) {
                    edge.next();
                    if (EdgeLabelModel.FLAG != 0) {
                        break;
                    }
                }

                /**
                 * Create a new label position
                 */
                EdgeRoute labelPos = new EdgeRoute();

                // Each EdgeRoute opens with an unfiltered edge and collects the edges stepped
                // over. It is closed by the next unfiltered edge, which also opens the following
                // one, so its getEdgeCount is the number of filtered edges in between.
                labelPos.addEdge(edge.current());
                Edge firstEdge = edge.current();
                edge.next();

                /**
                 * Walk around the node once
                 */
                for (int i = 0; i < node.degree(); i++, edge.advance()) {

                    /**
                     * Add next existing edge
                     */
                    labelPos.addEdge(edge.current());

                    /**
                     * Close the label position at each unfiltered edge
                     */
                    if (!filter.getBoolean(edge.current())) {
                        // Angle from the route's opening edge to its closing edge.
                        double angle = AngleUtil.addAngles(direction[edge.current().getIndex()], -direction[firstEdge.getIndex()]);
                        // A non-zero angle rounds to the nearest quarter turn minus one: π/2 gives
                        // 0, π gives 1 and 3π/2 gives 2. A zero angle is settled by comparing the
                        // two source ports: counter-clockwise gives -1, otherwise 3.
                        int position = (angle == 0.0D) ? (Vector2D.isCounterClockwise(new Vector2D(graph.getSourcePort(firstEdge)),
                                new Vector2D(graph.getSourcePort(edge.current()))) ? -1 : 3) : ((int) Math.floor(2.0D * angle / Math.PI + 0.5D) - 1);
                        labelPos.setIndex(position);

                        /**
                         * Refine label position
                         */
                        if (this.context.isFixedNode(node)) {
                            // At fixed nodes, position 0 costs twice the excess of node spacing
                            // over edge spacing and position 2 twice the reverse, each floored at
                            // 0; with the defaults that is 6 and 0. Every other case costs
                            // labelSpacing.
                            if (position == 0) {
                                labelPos.setCost(new Integer(Math.max(0, 2 * (this.nodeSpacing - this.edgeSpacing))));

                            } else if (position == 2) {
                                labelPos.setCost(new Integer(Math.max(0, 2 * (this.edgeSpacing - this.nodeSpacing))));
                            } else {
                                labelPos.setCost(new Integer(this.labelSpacing));
                            }
                        } else {
                            labelPos.setCost(new Integer(this.labelSpacing));
                        }
                        // Only closed routes are kept; the route opened by the last closing edge
                        // is not added.
                        routing.add(labelPos);
                        labelPos = new EdgeRoute();
                        labelPos.addEdge(edge.current());
                        firstEdge = edge.current();
                    }
                }
            }
            /**
             * Assign label position to node
             */
            labels.put(node, routing);
            nc.next();
            if (EdgeLabelModel.FLAG != 0) {
                break;
            }
        }
    }
}
