/*
 * Computes, for one node, the repulsion from every other node whose isActive() is false. The
 * layout state's edge length sets the strength, and the gap between the nodes' getRatio() outlines
 * serves as the distance. mode is the exponent, and getCount and setCount are aliases for it.
 */
package layout.organic2;

import app.graph.Node;
import app.graph.NodeCursor;

/**
 * Repulsion between all pairs of nodes, taking their radii into account.
 */
class OrganicCore implements LayoutStep {

    private int mode = 2;

    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        mode = value;
    }

    public int getCount() { return getMode(); }

    public void setCount(int value) { setMode(value); }

    public Position evaluate(NodeInfo nodeInfo, LayoutState layoutState, MutablePoint3D force) {
        Node node = nodeInfo.getNode();
        Position metrics = nodeInfo.getMetrics();
        LayoutData graph = layoutState.getGraph();
        // This node's getRatio() value; together with the other node's value it is subtracted from
        // the centre distance.
        double width = nodeInfo.getRatio();

        for (NodeCursor nc = graph.getGraph().nodes(); nc.ok(); nc.next()) {
            Node other = nc.current();
            if (other == node) {
                continue;
            }

            NodeInfo otherData = graph.getNodeInfo(other);
            if (otherData.isActive()) {
                continue;
            }

            {
                Position pos = otherData.getMetrics();
                // Differences point away from the other node, so the force pushes the two apart.
                double dx = metrics.getCount() - pos.getCount();
                double dy = metrics.getNorm() - pos.getNorm();
                double dz = metrics.getDegree() - pos.getDegree();
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);

                if (d != 0) {
                    double other_width = otherData.getRatio();
                    // The gap is floored at 0.001. Centres 30 apart with ratios 10 and 12 leave a
                    // gap of 8, while overlapping nodes get 0.001 and a very large push.
                    d = Math.max(d - (width + other_width), 0.001);
                    double edgeLength = layoutState.getEdgeLength();
                    double f;
                    // The centre distance is recomputed because d holds the gap, and dividing by
                    // it normalises the direction, so the magnitude is (edgeLength / gap) to the
                    // power mode. An edge length of 40, a gap of 8 and mode 2 give 25.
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
                    // Each contribution is added onto force, which is never reset here.
                    force.addCoordinates(dx * f, dy * f, dz * f);
                }
            }
        }
        return force;
    }
}
