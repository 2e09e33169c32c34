/*
 * Sizes nodes from their port counts. When setGraph runs, each affected node gets a width and
 * height of one less than the larger port count on opposite sides, and is moved to that size times
 * the margin plus half a margin. The sizes sit in a node map that getWidth and getHeight read, so
 * those calls need setGraph first. doLayout disposes the map, so size queries must come before it.
 * Affected nodes are also reported as fixed.
 */
package layout.grid;

import java.awt.Dimension;

import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import y.layout.grid.engine.GridGraph;
import app.util.Bootstrap;

class BigNodeModel implements SizeModel {

    private GridGraph graph;
    private int margin;
    private NodeMap nodeSizes;

    public BigNodeModel(int margin) {
        this.margin = margin;
    }

    public void setGraph(GridGraph g) {
        int stopLoops = EdgeLabelModel.STOP_LOOPS;
        Bootstrap.trace(this, "Big Node Model !");

        this.graph = g;

        LayoutGraph mgmt = (LayoutGraph) g.getGraph();
        nodeSizes = graph.getGraph().createNodeMap();

        NodeCursor c = graph.getGraph().nodes();
        while (c.isValid()) {
            Node node = c.current();
            if (g.isAffected(node)) {
                Dimension d = null;
                int[] sizes = g.getPortCounts(node);
                // Nodes with at most one port on every side get size 0 by 0.
                if (sizes[0] <= 1 && sizes[1] <= 1 &&
                        sizes[2] <= 1 && sizes[3] <= 1) {
                    d = new Dimension(0, 0);
                } else {
                    // Ports at indices 1 and 3 set the height and those at 0 and 2 the width. For
                    // example, counts {3,1,2,4} give width max(3,2)-1=2 and height max(1,4)-1=3.
                    int height = sizes[1] > sizes[3] ? sizes[1] : sizes[3];
                    int width = sizes[0] > sizes[2] ? sizes[0] : sizes[2];
                    height = height > 0 ? height - 1 : height;
                    width = width > 0 ? width - 1 : width;
                    d = new Dimension(width, height);
                }
                nodeSizes.put(node, d);
                int marginX = margin / 2;
                int marginY = margin / 2;
                // With margin 10 and width 2, x becomes 2*10+5=25; an odd margin loses its
                // remainder in margin/2.
                mgmt.setLocation(node, d.width * margin + marginX, d.height * margin + marginY);
            }
            c.next();
            // a non-zero flag stops after the first node
            if (stopLoops != 0) {
                break;
            }
        }
    }

    public boolean isDirectional() {
        return false;
    }

    public boolean isAffected(Node node) {
        return graph.isAffected(node);
    }

    public int getWidth(Node n) {
        // Only nodes that setGraph stored a size for have an entry here, which means affected
        // nodes only.
        return ((Dimension) nodeSizes.getObject(n)).width;
    }

    public int getHeight(Node n) {
        return ((Dimension) nodeSizes.getObject(n)).height;
    }

    public boolean isFixed(Node node) {
        return isAffected(node);
    }

    public double getSpacingFactor() {
        return 1.0;
    }

    public int getGroupCount() {
        return 1;
    }

    public boolean isCompactLayout() {
        return false;
    }

    /**
     * Frees the size map, so getWidth and getHeight cannot be used after this.
     */
    public void doLayout() {
        graph.getGraph().disposeNodeMap(nodeSizes);
    }

    public int getPriority(Node node) {
        return 0;
    }

    public int getGroup(Node node) {
        return 0;
    }
}
