package app.layout;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.util.GraphFactory;

/**
 * An <tt>AbstractLayouter</tt> that keeps the source and target ports of
 * edges with strong port constraints where they were before the delegate's
 * layout.
 */
public class LayoutDataTransfer extends AbstractLayouter {
    /**
     * Creates a new LayoutDataTransfer instance.
     */
    public LayoutDataTransfer() {
    }

    /**
     * Determines whether this <tt>AbstractLayouter</tt> can perform the
     * layout on the specified <tt>LayoutGraph</tt>.
     *
     * @param graph The <tt>LayoutGraph</tt> to check.
     * @return always <tt>true</tt>.
     */
    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    /**
     * Performs the layout on the specified <tt>LayoutGraph</tt>.
     *
     * @param graph The <tt>LayoutGraph</tt> to apply the layout to.
     */
    public void doLayout(LayoutGraph graph) {
        // store source port constraints
        DataProvider strongSourcePCD = graph.getCollection(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);

        // store target port constraints
        DataProvider strongTargetPCD = graph.getCollection(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        EdgeMap sourcePortEdgeMap = GraphFactory.createEdgeMap();
        EdgeMap targetPortEdgeMap = GraphFactory.createEdgeMap();

        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();

            // Only strong constraints are kept. Edges with weak or no constraints keep whatever
            // ports the delegate gives them.
            if (strongSourcePCD != null) {
                PortConstraint spc = (PortConstraint) strongSourcePCD.getObject(e);

                if (spc != null && spc.isStrong()) {
                    // The port is recorded before the delegate runs.
                    sourcePortEdgeMap.put(e, graph.getSourcePort(e));
                }
            }

            if (strongTargetPCD != null) {
                PortConstraint tpc = (PortConstraint) strongTargetPCD.getObject(e);

                if (tpc != null && tpc.isStrong()) {
                    targetPortEdgeMap.put(e, graph.getTargetPort(e));
                }
            }
        }

        doLayoutDelegate(graph);

        // restore the stored ports, since the delegate may have moved them
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            Point p = (Point) sourcePortEdgeMap.getObject(e);

            // Edges without a stored point are left as the delegate set them.
            if (p != null) {
                graph.setSourcePort(e, p);
            }

            p = (Point) targetPortEdgeMap.getObject(e);

            if (p != null) {
                graph.setTargetPort(e, p);
            }
        }
    }
}
