/*
 * Size model that gives every node the same square grid footprint once a grid graph is attached.
 * setGraph must run first: it places each affected node at 1.5 box sizes on both axes, records the
 * largest port value found, and sets the slot size to 2. The width, height, spacing factor,
 * priority and group queries then read those two values. A node counts as fixed exactly when the
 * grid graph reports it affected.
 */
package layout.grid;

import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;
import y.layout.routing.core.GridGraph;
import app.util.Bootstrap;

class BoxNodeModel implements SizeModel {
    private GridGraph graph;

    /**
     * Width and height returned for every node; it is 0 until setGraph sets it to 2.
     */
    private int slot = 0;

    private int boxSize;

    /**
     * Largest port value among affected nodes, never below 1; the spacing factor is twice this, so
     * a maximum of 3 gives 6.
     */
    private int maxSize;

    public BoxNodeModel(int boxSize) {
        this.boxSize = boxSize;
    }

    public boolean isDirectional() {
        return false;
    }

    public void setGraph(GridGraph graph) {
        Bootstrap.verify(this, "Kandinsky Node Model !");
        this.graph = graph;
        maxSize = 1;
        LayoutGraph lg = (LayoutGraph) graph.getGraph();
        for (NodeCursor nc = graph.getGraph().nodes(); nc.hasNext(); ) {
            Node v = nc.current();
            if (EdgeLabelModel.FLAG != 0) {
                return;
            }
            if (graph.isAffected(v)) {
                // With boxSize 10 this passes 15 for both coordinates.
                lg.setLocation(nc.current(), boxSize * 1.5, boxSize * 1.5);
                // Reads columns 0 and 2 of all four port rows into the running maximum.
                int[][] ports = graph.getPorts(v);
                maxSize = Math.max(maxSize, ports[0][0]);
                maxSize = Math.max(maxSize, ports[1][0]);
                maxSize = Math.max(maxSize, ports[2][0]);
                maxSize = Math.max(maxSize, ports[3][0]);
                maxSize = Math.max(maxSize, ports[0][2]);
                maxSize = Math.max(maxSize, ports[1][2]);
                maxSize = Math.max(maxSize, ports[2][2]);
                maxSize = Math.max(maxSize, ports[3][2]);
            }
            nc.next();
            if (EdgeLabelModel.FLAG != 0) {
                break;
            }
        }
        slot = 2;
    }

    public boolean isAffected(Node node) {
        return this.graph.isAffected(node);
    }

    public int getWidth(Node v) {
        return this.slot;
    }

    public int getHeight(Node v) {
        return this.slot;
    }

    public boolean isFixed(Node v) {
        return isAffected(v);
    }

    public double getSpacingFactor() {
        return 2 * this.maxSize;
    }

    public int getGroupCount() {
        return 2;
    }

    public boolean isCompactLayout() {
        return true;
    }

    public int getPriority(Node v) {
        return this.maxSize;
    }

    public int getGroup(Node v) {
        return this.maxSize;
    }

    public void doLayout() {
    }
}
