/*
 * Adds to an OrganicLayouter2 a force model made of edge springs, repulsion between node pairs and
 * forces for group nodes. addComponents turns animation off and registers one shared ForceModel.
 * Its ClusterSizer runs as an initializer and builds the grouping, its NodeSizer is the post-step
 * handler that resizes group nodes, and a finalizer disposes the grouping; EdgeSpring and
 * ClusterForce are added as annealed step listeners. The two factory methods supply a SpringForce
 * and a NodeRepulsion, and the count accessors cast the steps held by firstSlider and secondSlider
 * back to those types to read or change their modes.
 */
package layout.organic2;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.Graph;
import app.layout.grouping.LayoutContext;

/**
 * Layout module that combines spring forces along edges, repulsion between
 * nodes and, for grouped graphs, forces that keep group nodes around their
 * children.
 */
public class ForceDirectedLayouter extends AbstractLayouter {

    /**
     * Called by the organic layouter to add the custom layout components.
     */
    public void addComponents(OrganicLayouter2 layouter) {
        super.addComponents(layouter);

        layouter.setAnimated(false);

        // One model instance is used, so the grouping that ClusterSizer builds is the same one
        // that NodeSizer, ClusterForce and the finalizer later read and dispose.
        ForceModel model = new ForceModel();

        layouter.addInitializer(model.getClusterListener());
        layouter.addPostStepHandler(model.getSpringListener());
        layouter.addFinalizer(model.createClearListener());

        // Both step listeners are wrapped with identical Annealer.linear arguments.
        layouter.addStepListener(new Annealer(new EdgeSpring(),
                Annealer.linear, 0, 200));

        layouter.addStepListener(new Annealer(model.getNodeForce(),
                Annealer.linear, 0, 200));
    }

    /**
     * Creates the spring force step.
     */
    LayoutStep createSpeedCalculator() {
        return new SpringForce();
    }

    /**
     * Creates the node repulsion step.
     */
    LayoutStep createAngleCalculator() {
        return new NodeRepulsion();
    }

    /**
     * The cast assumes secondSlider holds a NodeRepulsion; any other step type throws
     * ClassCastException.
     */
    public void setSecondCount(int value) {
        ((NodeRepulsion) secondSlider.getStep()).setMode(value);
    }

    /**
     * The first count reaches only SpringForce's edge mode; its node mode and scale cannot be set
     * through these accessors.
     */
    public void setFirstCount(int value) {
        ((SpringForce) firstSlider.getStep()).setEdgeMode(value);
    }

    public int getSecondCount() {
        return ((NodeRepulsion) secondSlider.getStep()).getMode();
    }

    public int getFirstCount() {
        return ((SpringForce) firstSlider.getStep()).getEdgeMode();
    }

    /**
     * Spring forces along the edges of a node.
     */
    static final class SpringForce implements LayoutStep {

        /**
         * edgeMode is the exponent used when both ends share the same getNext() node, while
         * nodeMode and scale apply when those nodes differ. Modes 1 and 2 are computed directly
         * and any other value goes through MathUtil.power.
         */
        private int edgeMode = 1;
        private int nodeMode = 1;
        private double scale = 1;

        public int getEdgeMode() {
            return edgeMode;
        }

        public void setEdgeMode(int value) {
            edgeMode = value;
        }

        public int getNodeMode() {
            return nodeMode;
        }

        public void setNodeMode(int value) {
            nodeMode = value;
        }

        public double getScale() {
            return scale;
        }

        public void setScale(double value) {
            scale = value;
        }

        /**
         * Sums the spring forces of the edges at the given node.
         * If both ends have different linked nodes, the natural length is
         * scaled and the node mode is used; such an edge is skipped when a
         * locked end is linked to the other end.
         */
        public Position evaluate(NodeInfo nodeInfo, LayoutState layoutState, MutablePoint3D force) {
            Node node = nodeInfo.getNode();
            Position metrics = nodeInfo.getMetrics();

            // stop, the node's own getNext(), serves as the test for whether an edge leaves that
            // linked node and also as the start of the chain searched further down.
            NodeInfo stop = nodeInfo.getNext();
            // The force is cleared first, so the result holds only this node's edge springs,
            // whatever the caller passed in.
            force.reset();

            // look to the connected edges of the node
            edges:
            for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
                Edge edge = ec.current();
                Node opposite = edge.getOpposite(node);
                // Self-loops have no direction and are skipped.
                if (opposite != node) {
                    LayoutData graph = layoutState.getGraph();
                    NodeInfo data;
                    double natural;
                    int mode;
                    data = graph.getNodeInfo(opposite);
                    natural = graph.getEdgeInfo(edge).getMaxLength();
                    mode = edgeMode;

                    // Worked case: a scale of 0.5 turns an edge length of 80 into a natural length
                    // of 40 for edges whose ends have different getNext() nodes.
                    if (data.getNext() != stop) {
                        natural *= scale;
                        mode = nodeMode;

                        // When either end is locked, the edge is dropped if nodeInfo lies on the
                        // getNext() chain after data, or if data lies on the chain starting at
                        // stop. Both walks end only at null, so chains must be acyclic.
                        if (nodeInfo.isLocked() || data.isLocked()) {
                            for (NodeInfo si = data.getNext(); si != null; si = si.getNext()) {
                                if (si == nodeInfo) {
                                    continue edges;
                                }
                            }
                            for (NodeInfo si = stop; si != null; si = si.getNext()) {
                                if (si == data) {
                                    continue edges;
                                }
                            }
                        }
                    }

                    {
                        Position pos = data.getMetrics();
                        // Differences point from this node towards the opposite node, so for modes
                        // 1 and 2 the force always pulls towards it, even when d is shorter than
                        // natural.
                        double dx = pos.getCount() - metrics.getCount();
                        double dy = pos.getNorm() - metrics.getNorm();
                        double dz = pos.getDegree() - metrics.getDegree();
                        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // Nodes less than 0.001 apart have no usable direction, and the default
                        // case divides by d, so they contribute nothing.
                        if (d < 0.001) {
                            continue;
                        }
                        double f;
                        // A zero edge length is raised to 0.001 to keep the divisions below
                        // finite.
                        if (natural == 0) {
                            natural = 0.001;
                        }
                        // The magnitude is (d / natural) to the power mode. With d 100 and natural
                        // 50, mode 1 gives f = 1/50 and a magnitude of 2, mode 2 gives f =
                        // 100/2500 and a magnitude of 4, and other modes use MathUtil.power(2,
                        // mode).
                        switch (mode) {
                            case 1:
                                f = 1.0 / natural;
                                break;
                            case 2:
                                f = d / (natural * natural);
                                break;
                            default:
                                f = MathUtil.power(d / natural, mode) / d;
                                break;
                        }
                        // Contributions from all edges are summed into force.
                        force.addCoordinates(dx * f, dy * f, dz * f);
                    }
                }
            }
            return force;
        }
    }

    /**
     * Repulsion between all pairs of nodes.
     */
    static final class NodeRepulsion implements LayoutStep {

        /**
         * Exponent of the repulsion; with 2, the push falls off with the square of the gap.
         */
        private int mode = 2;

        public int getMode() {
            return mode;
        }

        public void setMode(int value) {
            mode = value;
        }

        /**
         * Calculates the repulsion between the given node and all other
         * nodes, using the edge length as charge and taking the radii of the
         * nodes into account.
         * A pair is skipped if one of its nodes is locked and is reached
         * from the other node by following getNext().
         */
        public Position evaluate(NodeInfo nodeInfo, LayoutState layoutState, MutablePoint3D force) {
            Node node = nodeInfo.getNode();
            Position metrics = nodeInfo.getMetrics();
            LayoutData graph = layoutState.getGraph();
            // This node's getRatio() value; together with the other node's value it is subtracted
            // from the centre distance.
            double width = nodeInfo.getRatio();

            nodes:
            for (NodeCursor nc = graph.getGraph().nodes(); nc.ok(); nc.next()) {
                Node other = nc.current();
                if (other == node) {
                    continue;
                }

                NodeInfo otherData = graph.getNodeInfo(other);
                // Other nodes whose isActive() is true exert no repulsion here.
                if (otherData.isActive()) {
                    continue;
                }

                // Each lock check skips the pair when the locked node of the two lies on the other
                // node's getNext() chain; these walks also end only at null.
                if (nodeInfo.isLocked()) {
                    for (NodeInfo si = otherData.getNext(); si != null; si = si.getNext()) {
                        if (si == nodeInfo) {
                            continue nodes;
                        }
                    }
                }

                if (otherData.isLocked()) {
                    for (NodeInfo si = nodeInfo.getNext(); si != null; si = si.getNext()) {
                        if (si == otherData) {
                            continue nodes;
                        }
                    }
                }

                {
                    Position pos = otherData.getMetrics();
                    // Differences point away from the other node, which makes the force repulsive.
                    double dx = metrics.getCount() - pos.getCount();
                    double dy = metrics.getNorm() - pos.getNorm();
                    double dz = metrics.getDegree() - pos.getDegree();
                    double d = Math.sqrt(dx * dx + dy * dy + dz * dz);

                    // Only exactly coincident nodes are skipped; any non-zero distance goes on.
                    if (d != 0) {
                        double other_width = otherData.getRatio();
                        // The gap between outlines is floored at 0.001. Centres 30 apart with
                        // ratios 10 and 12 give a gap of 8, while overlapping nodes get a gap of
                        // 0.001 and a very large push.
                        d = Math.max(d - (width + other_width), 0.001);
                        double edgeLength = layoutState.getEdgeLength();
                        double f;
                        // The centre distance is recomputed because d now holds the gap, and
                        // dividing by it makes (dx, dy, dz) a unit direction. The magnitude is
                        // edgeLength / gap for mode 1 and (edgeLength / gap) squared for mode 2;
                        // an edge length of 40 and a gap of 8 give 25 in mode 2.
                        switch (mode) {
                            case 1:
                                f = (edgeLength / (d * Math.sqrt(dx * dx + dy * dy + dz * dz)));
                                break;
                            case 2:
                                f = (edgeLength * edgeLength / (d * d * Math.sqrt(dx * dx + dy * dy + dz * dz)));
                                break;
                            default:
                                f = (MathUtil.power(edgeLength / d, mode) / Math.sqrt(dx * dx + dy * dy + dz * dz));
                                break;
                        }
                        // Contributions are added onto force, which is not reset here, so the
                        // caller decides its starting value.
                        force.addCoordinates(dx * f, dy * f, dz * f);
                    }
                }
            }
            return force;
        }
    }

    /**
     * Pulls a node towards its linked node.
     */
    static final class EdgeSpring implements LayoutStep {

        public EdgeSpring() {
        }

        /**
         * Pulls the node towards the node returned by getNext() once it lies
         * farther away than half of that node's offset.
         */
        public Position evaluate(NodeInfo nodeInfo, LayoutState layoutState, MutablePoint3D force) {
            // Without a next node, or when that node is active, force is returned as passed in.
            NodeInfo pseudoNext = nodeInfo.getNext();
            if (pseudoNext != null && !pseudoNext.isActive()) {
                Position cp = nodeInfo.getMetrics();
                Position pp = pseudoNext.getMetrics();
                double dx = (pp.getCount() - cp.getCount());
                double dy = (pp.getNorm() - cp.getNorm());
                double dz = (pp.getDegree() - cp.getDegree());
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // natural is how far the node lies beyond half the next node's offset; within that
                // distance there is no pull.
                double natural = d - pseudoNext.getOffset() * 0.5;
                if (natural < 0.001) {
                    return force;
                }

                double f;
                double rest = pseudoNext.getOffset() * 0.5;
                // mode is fixed at 1, so f = natural / (rest * d) and the pull has magnitude
                // natural / rest. Worked example: d 100 and offset 40 give rest 20, natural 80, f
                // 0.04 and a pull of 4.
                int mode = 1;
                // A zero offset is raised to 0.001 so the division stays finite.
                if (rest == 0) {
                    rest = 0.001;
                }
                switch (mode) {
                    case 1:
                        f = natural / (rest * d);
                        break;
                    case 2:
                        f = natural * natural / (rest * rest * d);
                        break;
                    default:
                        f = MathUtil.power(natural / rest, mode) / d;
                }
                // When the next node's ratio exceeds its offset, the pull grows by sqrt(ratio /
                // offset); a ratio of 160 with an offset of 40 doubles it.
                if (pseudoNext.getRatio() > pseudoNext.getOffset()) {
                    f *= Math.sqrt(pseudoNext.getRatio() / (rest * 2));
                }
                // setCoordinates replaces whatever force held, so when this line is reached the
                // result is only the pull towards the next node.
                force.setCoordinates(dx * f, dy * f, dz * f);
            }
            return force;
        }
    }

    /**
     * Forces and sizes for the group nodes of a grouped graph.
     */
    final static class ForceModel {

        /**
         * Set by ClusterSizer when the graph supports grouping, and nulled before each build and
         * by the clear listener. NodeSizer and ClusterForce do nothing while it is null.
         */
        LayoutContext clusterGrouping;
        /**
         * Nodes under the grouping root, in the order in which ClusterSizer and NodeSizer visit
         * them.
         */
        NodeList clusterPath;
        /**
         * springListener holds a NodeSizer and clusterListener a ClusterSizer; addComponents
         * registers them as the post-step handler and as an initializer respectively.
         */
        Initializer springListener = new NodeSizer();
        Initializer clusterListener = new ClusterSizer();
        LayoutStep nodeForce = new ClusterForce();

        /**
         * Updates the radii of group nodes from the extent of their children.
         */
        final class NodeSizer implements Initializer {

            public void initialize(LayoutState aState, LayoutGraph graph) {
                LayoutContext context = clusterGrouping;
                if (context != null) {
                    for (ListCell pc = clusterPath.firstCell(); pc != null; pc = pc.next()) {
                        Node parent = (Node) pc.getData();
                        // Parents outside the grouping context, and group nodes whose isActive()
                        // is true, keep their radius.
                        if (!context.contains(parent) || graph.getNodeInfo(parent).isActive()) {
                            continue;
                        }
                        final NodeList children = context.childrenOf(parent);

                        // The bounding box of the children, each widened by its getRatio() value,
                        // starts inverted so the first child sets it; the z extent is taken from
                        // getWidth().
                        double minX = Double.MAX_VALUE;
                        double minY = Double.MAX_VALUE;
                        double minZ = Double.MAX_VALUE;
                        double maxX = -Double.MAX_VALUE;
                        double maxY = -Double.MAX_VALUE;
                        double maxZ = -Double.MAX_VALUE;
                        for (ListCell lc = children.firstCell(); lc != null; lc = lc.nextCell()) {
                            NodeInfo geometry = graph.getNodeInfo((Node) lc.getData());
                            double x = geometry.getX();
                            double y = geometry.getY();
                            double z = geometry.getWidth();
                            double r = geometry.getRatio();
                            minX = Math.min(minX, x - r);
                            maxX = Math.max(maxX, x + r);
                            minY = Math.min(minY, y - r);
                            maxY = Math.max(maxY, y + r);
                            minZ = Math.min(minZ, z - r);
                            maxZ = Math.max(maxZ, z + r);
                        }

                        {
                            LayoutGraph.MutableNode pg = graph.getNodeModel(parent);
                            // The new radius is the largest half extent, never below 50, blended
                            // as 40% of the old ratio and 60% of the new value. A widened child
                            // box of 300 by 100 by 20 with a current ratio of 100 gives 0.4 * 100
                            // + 0.6 * 150 = 130. With no children the box stays inverted, the
                            // extents overflow to negative infinity and the floor of 50 applies.
                            double radius = Math.max(50, Math.max(Math.max((maxX - minX) / 2, (maxY - minY) / 2), (maxZ - minZ) / 2));
                            pg.setRadius(pg.getRatio() * 0.4 + radius * 0.6);
                        }
                    }
                }
            }
        }

        /**
         * Builds the grouping and assigns masses and radii to the group nodes.
         */
        final class ClusterSizer implements Initializer {

            public void initialize(LayoutState aState, LayoutGraph graph) {
                // State from an earlier run is cleared first, so a graph without grouping leaves
                // clusterGrouping null and the other members inactive.
                clusterGrouping = null;
                clusterPath = null;

                Graph gr = graph.getGraph();
                if (!LayoutContext.isApplicable(gr)) {
                    return;
                }

                LayoutContext context = new LayoutContext(gr);
                clusterGrouping = context;

                for (NodeCursor cs = gr.nodes(); cs.ok(); cs.next()) {
                    Node node = cs.current();
                    LayoutGraph.MutableNode info = graph.getNodeModel(node);
                    if (context.contains(node)) {
                        // Every node in the context is marked with setFixedX(true), and every node
                        // below a non-root group is linked to that group's NodeInfo.
                        info.setFixedX(true);
                    }
                    if (context.groupOf(node) != context.root()) {
                        info.setLinkedNode(graph.getNodeInfo(context.groupOf(node)));
                    }
                }

                clusterPath = context.nodesUnder(context.root());

                // smallSize is the mean of node distance and edge length; with 40 and 60 it is 50.
                double smallSize = 0.5 * aState.getNodeDistance() + 0.5 * aState.getEdgeLength();
                for (ListCell pc = clusterPath.firstCell(); pc != null; pc = pc.next()) {
                    Node parent = (Node) pc.getData();
                    if (context.contains(parent) && !graph.getNodeInfo(parent).isActive()) {
                        NodeList children = context.childrenOf(parent);

                        // size the group from the radii and extent of its children
                        double volume = 0;
                        double minX = Double.MAX_VALUE;
                        double minY = Double.MAX_VALUE;
                        double minZ = Double.MAX_VALUE;
                        double maxX = -Double.MAX_VALUE;
                        double maxY = -Double.MAX_VALUE;
                        double maxZ = -Double.MAX_VALUE;
                        for (ListCell lc = children.firstCell(); lc != null; lc = lc.nextCell()) {
                            NodeInfo geometry = graph.getNodeInfo((Node) lc.getData());
                            double r = geometry.getRatio();
                            // Each child adds 3 r squared to volume, which feeds only the mass
                            // below.
                            volume += r * r * 3.0;
                            double x = geometry.getX();
                            double y = geometry.getY();
                            double z = geometry.getWidth();
                            minX = Math.min(minX, x - r);
                            maxX = Math.max(maxX, x + r);
                            minY = Math.min(minY, y - r);
                            maxY = Math.max(maxY, y + r);
                            minZ = Math.min(minZ, z - r);
                            maxZ = Math.max(maxZ, z + r);
                        }

                        {
                            // Worked example with smallSize 50 and two children of ratio 10:
                            // volume is 600, smallRadius = sqrt(600 / 3) + 45 ≈ 59.14, radius ≈
                            // 59.14 * sqrt(2) * 0.5 + 50 ≈ 91.82, and the mass is about 82.64.
                            // With no children, the mass is 0.9 * smallSize.
                            double smallRadius = Math.sqrt(volume / (children.size() + 1)) + smallSize * 0.9;
                            double radius = Math.sqrt(smallRadius * smallRadius * children.size()) * 0.5 + smallSize;

                            LayoutGraph.MutableNode pg = graph.getNodeModel(parent);
                            pg.setMass(radius * 0.9);
                            // Here the radius is set outright from the largest half extent of the
                            // widened child box, at least 50, with no blending.
                            pg.setRadius(Math.max(50, Math.max(Math.max((maxX - minX) / 2, (maxY - minY) / 2), (maxZ - minZ) / 2)));
                        }
                    }
                }
            }
        }

        /**
         * Attraction between a group node and its children.
         */
        final class ClusterForce implements LayoutStep {

            public ClusterForce() {
            }

            /**
             * Pulls a group node towards each of its children.
             */
            public Position evaluate(NodeInfo nodeInfo, LayoutState layoutState, MutablePoint3D force) {
                LayoutContext context = clusterGrouping;

                Node node = nodeInfo.getNode();
                // Only nodes contained in the grouping receive a pull; for all other nodes, force
                // is returned unchanged.
                if (context != null && context.contains(node)) {
                    Position metrics = nodeInfo.getMetrics();
                    LayoutData graph = layoutState.getGraph();
                    // The group node's own getRatio() value serves as the spring length; a zero
                    // value is raised to 0.001 once and stays raised for the remaining children.
                    double width = nodeInfo.getRatio();

                    for (ListCell lc = context.childrenOf(node).firstCell(); lc != null; lc = lc.nextCell()) {
                        Position pos = graph.getNodeInfo((Node) lc.getData()).getMetrics();
                        double dx = pos.getCount() - metrics.getCount();
                        double dy = pos.getNorm() - metrics.getNorm();
                        double dz = pos.getDegree() - metrics.getDegree();
                        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        if (d < 0.001) {
                            continue;
                        }

                        double f;
                        // mode is fixed at 1, so each child adds (dx, dy, dz) / width, a pull of d
                        // / width towards that child; a child 200 away with width 50 adds 4.
                        int mode = 1;
                        if (width == 0) {
                            width = 0.001;
                        }
                        switch (mode) {
                            case 1:
                                f = (1.0 / width);
                                break;
                            case 2:
                                f = (d / (width * width));
                                break;
                            default:
                                f = (MathUtil.power(d / width, mode) / d);
                                break;
                        }
                        // Pulls are added onto the incoming force without resetting it.
                        force.addCoordinates(dx * f, dy * f, dz * f);
                    }
                }
                return force;
            }
        }

        public ForceModel() {
        }

        public Initializer getSpringListener() {
            return springListener;
        }

        public Initializer getClusterListener() {
            return clusterListener;
        }

        public LayoutStep getNodeForce() {
            return nodeForce;
        }

        /**
         * Each call makes a new listener. It disposes the grouping and nulls it, so ClusterForce
         * and NodeSizer do nothing until ClusterSizer builds a new one; clusterPath is left as it
         * was.
         */
        public Initializer createClearListener() {
            return new Initializer() {
                public void initialize(LayoutState aState, LayoutGraph graph) {
                    if (clusterGrouping != null) {
                        clusterGrouping.dispose();
                    }
                    clusterGrouping = null;
                }
            };
        }
    }
}
