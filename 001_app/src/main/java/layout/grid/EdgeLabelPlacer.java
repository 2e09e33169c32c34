/*
 * Computes, for each node, how far the boxes of its edge bends reach beyond the node's own bounds,
 * and turns that margin into label bounds. placeLabels must run first: it unions the node box with
 * every bend box, which is stored relative to the node centre. Where the union is larger, it
 * stores a GridLayout cell holding the four gaps in a node map. getLabelBounds then returns either
 * the node box alone, or a box shrunk by the stored gaps followed by the bend boxes re-centred on
 * it. dispose applies the GridLayout positions.
 */
package layout.grid;

import app.geometry.Bounds;
import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.BendNode;
import app.layout.DataKeys;
import app.layout.LayoutGraph;
import app.util.GraphFactory;

public class EdgeLabelPlacer implements LabelBoundsProvider {
    /**
     * Created anew on each placeLabels call from the graph and the distance; dispose applies its
     * layout and drops it.
     */
    private GridLayout offsets = null;

    /**
     * Maps a node to its GridLayout.NodeCell; only nodes whose bends extend past their bounds get
     * an entry.
     */
    private NodeMap labelsByEdge = null;

    public void placeLabels(LayoutGraph graph, int distance) {
        /**
         * Create free space managers
         */
        this.offsets = new GridLayout(graph, distance);

        /**
         * Get bends data from graph
         */
        DataProvider bends = graph.getDataProvider(DataKeys.BENDS_KEY);

        /**
         * Create the map of cells per node
         */
        this.labelsByEdge = GraphFactory.createNodeMap();

        // Without bend data no cells are made, so getLabelBounds later returns plain node boxes.
        if (bends != null) {
            for (NodeCursor nc = graph.nodes(); nc.hasNext(); ) {
                Node node = nc.current();

                /**
                 * Get bounding box of node as well bends of edges
                 */
                Bounds box = graph.getBounds(node);
                BendNode[] nodeBends = (BendNode[]) bends.getObject(node);

                /**
                 * Collect bounds
                 */
                if (nodeBends != null && nodeBends.length > 0) {
                    for (int i = 0; i < nodeBends.length; i++) {
                        // Each bend box is shifted by the node centre before the union, e.g. a
                        // 10x10 bend box at (-20, -5) around centre (50, 50) becomes (30, 45, 10,
                        // 10).
                        box = unionRect(box, translate(nodeBends[i].getBox().getBounds(), graph.getCenter(node)));
                        if (EdgeLabelModel.FLAG != 0) {
                            break;
                        }
                    }
                }

                /**
                 * Check if the bends extend the node bounds
                 */
                Bounds bounds = graph.getBounds(node);
                // Equal bounds mean no bend sticks out, so this node gets no cell.
                if (!bounds.equals(box)) {
                    /**
                     * Create a cell representing gap between real box and edge bends box
                     */
                    double top = bounds.getY() - box.getY();
                    double bottom = box.getY() + box.getHeight() - bounds.getY() - bounds.getHeight();
                    double left = bounds.getX() - box.getX();
                    double right = box.getX() + box.getWidth() - bounds.getX() - bounds.getWidth();
                    GridLayout.NodeCell cell = this.offsets.createCell(node, top, bottom, left, right);
                    this.labelsByEdge.put(node, cell);
                }
                nc.next();
                if (EdgeLabelModel.FLAG != 0) {
                    break;
                }
            }
        }
    }

    public LinkedItemList getLabelBounds(LayoutGraph graph, Node node) {

        /**
         * Holds reports of all bounds
         */
        LinkedItemList result = new LinkedItemList();

        /**
         * Get bends data from graph
         */
        DataProvider bends = graph.getDataProvider(DataKeys.BENDS_KEY);

        /**
         * Get bounding box of node
         */
        Bounds nodeBox = graph.getBounds(node);

        /**
         * Get free space for node;
         */
        GridLayout.NodeCell cell = (this.labelsByEdge != null) ? (GridLayout.NodeCell) this.labelsByEdge.getObject(node) : null;

        /**
         * Result contains just node bounds
         */
        if (bends == null || cell == null) {
            // Nodes with no bend data, or with no cell from placeLabels, get a one-element list
            // holding their own bounds.
            result.add(nodeBox);
            if (EdgeLabelModel.FLAG == 0) {
                return result;
            }
        }

        /**
         * Get the gaps stored in the cell
         */
        double top = cell.getLeft();
        double bottom = cell.getTop();
        double left = cell.getRight();
        double right = cell.getBottom();

        /**
         * Add node bounding box
         */
        Bounds paddedBox = new Bounds(nodeBox.getX() + left, nodeBox.getY() + top, nodeBox.getWidth() - left - right, nodeBox.getHeight() - top - bottom);
        // The shrunk box comes first in the list; its width and height are the node's minus the
        // gaps on the two opposite sides.
        result.add(paddedBox);

        /**
         * Get edge bend data for node
         */
        BendNode[] nodeBends = (BendNode[]) bends.getObject(node);
        if (nodeBends != null && nodeBends.length > 0) {
            for (int i = 0; i < nodeBends.length; i++) {
                // Bend boxes here are placed relative to the centre of the shrunk box, not the
                // original node centre.
                Bounds edgeBox = translate(nodeBends[i].getBox().getBounds(), centerOf(paddedBox));
                if (EdgeLabelModel.FLAG != 0) {
                    return result;
                }
                result.add(edgeBox);
            }
        }
        return result;
    }

    /**
     * Midpoint of the box, e.g. (10, 20, 30, 40) gives (25, 40).
     */
    private Point centerOf(Bounds bounds) {
        return new Point(bounds.getX() + bounds.getWidth() * 0.5D, bounds.getY() + bounds.getHeight() * 0.5D);
    }

    /**
     * Shifts the box by the point's coordinates and keeps its size.
     */
    private Bounds translate(Bounds bounds, Point point) {
        return new Bounds(point.x + bounds.x, point.y + bounds.y, bounds.getWidth(), bounds.getHeight());
    }

    /**
     * Applies the stored GridLayout positions and then drops the reference; the node-to-cell map
     * is kept, so getLabelBounds still finds cells afterwards.
     */
    public void dispose() {
        /**
         * Apply positions
         */
        if (this.offsets != null) this.offsets.applyLayout();

        /**
         * Dispose data objects
         */
        this.offsets = null;
    }

    /**
     * e.g. (0,0,10,10) and (5,-2,10,4) give (0,-2,15,12).
     */
    private Bounds unionRect(Bounds boxA, Bounds boxB) {
        /**
         * Smallest rectangle containing both boxes
         */
        double xmin = Math.min(boxA.getX(), boxB.getX());
        double xmax = Math.max(boxA.getX() + boxA.getWidth(), boxB.getX() + boxB.getWidth());
        double ymin = Math.min(boxA.getY(), boxB.getY());
        double ymax = Math.max(boxA.getY() + boxA.getHeight(), boxB.getY() + boxB.getHeight());
        return new Bounds(xmin, ymin, xmax - xmin, ymax - ymin);
    }
}
