/*
 * Enlarges nodes by margins padded to whole grid steps, then on applyLayout restores each cell
 * node's captured size, shifts the node and its edge points by those margins, and releases every
 * map. createCell sets the enlarged size at once. applyLayout first records each edge's end
 * directions and stored points, so every edge path it reads needs at least two points. While cells
 * exist, the cell map is published as a data provider under MIN_DIST_KEY, so size models can read
 * each node's margins.
 */
package layout.grid;

import app.geometry.Point;
import app.geometry.Rect;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import layout.orthogonal.split.EdgeDirection;

/**
 * Temporarily enlarges nodes by grid-aligned margins and restores them after layout.
 */
public class GridLayout {
    /**
     * Key for the cell map's data provider; PrescribedSizeModel looks NodeCells up by it.
     */
    public static final String MIN_DIST_KEY = "MIN_DIST_DP_KEY";

    private LayoutGraph graph;
    /**
     * Used as a divisor and modulus in NodeCell, so a zero grid size throws ArithmeticException.
     */
    private int gridSize;

    // cell data
    private NodeMap cellMap;

    // routing data
    private EdgeMap hDirections;
    private EdgeMap vDirections;
    /**
     * Out-edges are shifted from edgeBends with hDirections, and in-edges from edgeRoutes with
     * vDirections; applyLayout fills all four before any node moves.
     */
    private EdgeMap edgeBends;
    private EdgeMap edgeRoutes;

    public GridLayout(LayoutGraph graph, int gridSize) {
        this.graph = graph;
        this.gridSize = gridSize;
        this.hDirections = graph.createEdgeMap();
        this.vDirections = graph.createEdgeMap();
        this.edgeBends = graph.createEdgeMap();
        this.edgeRoutes = graph.createEdgeMap();
        this.cellMap = graph.createNodeMap();
    
        // Lets other layout stages fetch a node's NodeCell while the graph holds enlarged sizes;
        // disposeMaps removes this entry before disposing the map.
        graph.addDataProvider(MIN_DIST_KEY, this.cellMap);
    }

    /**
     * The cell captures the node's current rect as the size to restore, and only then is the node
     * enlarged; a second call for the same node would capture the already enlarged rect.
     */
    public NodeCell createCell(Node node, double left, double top, double right, double bottom) {
        // Returns null and creates nothing when there is no cell map.
        if (this.cellMap == null)
            return null;

        NodeCell c = new NodeCell(node, left, top, right, bottom);
        this.cellMap.set(node, c);
        this.graph.setNodeRect(node, c.computeBounds());
        return c;
    }

    private void disposeMaps() {
        this.graph.disposeMap(this.hDirections);
        this.graph.disposeMap(this.vDirections);
        this.graph.disposeMap(this.edgeBends);
        this.graph.disposeMap(this.edgeRoutes);

        this.graph.removeDataProvider(MIN_DIST_KEY);
        this.graph.disposeMap(this.cellMap);
    }

    /**
     * Per-node margins in the index order left, top, right, bottom, each a non-negative multiple
     * of gridSize, plus the node rect seen at construction.
     */
    class NodeCell {
        private static final byte SIDE_LEFT = 0;
        private static final byte SIDE_TOP = 1;
        private static final byte SIDE_RIGHT = 2;
        private static final byte SIDE_BOTTOM = 3;

        private Node node;
        private int[] margins;
        private Rect bounds;

        public NodeCell(Node node, double l, double t, double r, double b) {
            this.node = node;
            this.margins = new int[4];

            // Fractional margins round up and negative ones become 0, so 2.1 becomes 3 and -4
            // becomes 0.
            int left = Math.max(0, (int)Math.ceil(l));
            int top = Math.max(0, (int)Math.ceil(t));
            int right = Math.max(0, (int)Math.ceil(r));
            int bottom = Math.max(0, (int)Math.ceil(b));

            // Pad up to the next multiple of gridSize: with gridSize 10, a left margin of 3 gets
            // pad 7 and one of 20 gets 0.
            int il_mod = left % GridLayout.this.gridSize == 0 ? 0 : GridLayout.this.gridSize - left % GridLayout.this.gridSize;
            int it_mod = top % GridLayout.this.gridSize == 0 ? 0 : GridLayout.this.gridSize - top % GridLayout.this.gridSize;

            // Keeps left plus top an even number of grid steps by adding one more step to the side
            // with the smaller or equal pad: with gridSize 10, left 3 (pad 7) and top 12 (pad 8)
            // total 3 steps, so left's pad becomes 17 and both sides end at 20.
            if (((left + il_mod + top + it_mod) / GridLayout.this.gridSize) % 2 == 1) {
                if (il_mod > it_mod)
                    it_mod += GridLayout.this.gridSize;
                else
                    il_mod += GridLayout.this.gridSize;
            }

            int ir_mod = right % GridLayout.this.gridSize == 0 ? 0 : GridLayout.this.gridSize - right % GridLayout.this.gridSize;
            int ib_mod = bottom % GridLayout.this.gridSize == 0 ? 0 : GridLayout.this.gridSize - bottom % GridLayout.this.gridSize;

            // The same parity rule applies to right and bottom, independently of the left and top
            // pair.
            if (((right + ir_mod + bottom + ib_mod) / GridLayout.this.gridSize) % 2 == 1) {
                if (ir_mod > ib_mod)
                    ib_mod += GridLayout.this.gridSize;
                else
                    ir_mod += GridLayout.this.gridSize;
            }

            this.margins[NodeCell.SIDE_LEFT] = left + il_mod;
            this.margins[NodeCell.SIDE_TOP] = top + it_mod;
            this.margins[NodeCell.SIDE_RIGHT] = right + ir_mod;
            this.margins[NodeCell.SIDE_BOTTOM] = bottom + ib_mod;

            // Read before createCell enlarges the node, so this is the rect that moveEdges later
            // restores.
            this.bounds = GridLayout.this.graph.getNodeRect(node);
        }

        public int getLeft() { return margins[NodeCell.SIDE_LEFT]; }
        public int getTop() { return margins[NodeCell.SIDE_TOP]; }
        public int getRight() { return margins[NodeCell.SIDE_RIGHT]; }
        public int getBottom() { return margins[NodeCell.SIDE_BOTTOM]; }

        /**
         * Adds the left and top margins to the height and the right and bottom margins to the
         * width; a 30 by 20 node with margins 20, 20, 10, 10 becomes 50 wide and 60 high.
         */
        public Rect computeBounds() {
            LayoutGraph g = (LayoutGraph)this.node.getGraph();

            double nodeWidth = g.getNodeWidth(this.node);
            double nodeHeight = g.getNodeHeight(this.node);

            for (int i = 0; i < this.margins.length; ++i) {

                if (i == NodeCell.SIDE_LEFT || i == NodeCell.SIDE_TOP) {
                    nodeHeight += this.margins[i];
                } else {
                    nodeWidth += this.margins[i];
                }
            }
            return new Rect(nodeWidth, nodeHeight);
        }

        public Rect getAdjustedBounds() {
            return this.bounds;
        }

        /**
         * Reads the edge maps without null checks, so applyLayout's first loop must already have
         * filled them for every edge of this node.
         */
        public void moveEdges() {
            if (!this.needsShift())
                return;

            Point loc = GridLayout.this.graph.getNodeLocation(this.node);
            // x grows by the right margin and y by the left margin, the same pairing that
            // computeBounds used for width and height.
            Point newLoc = new Point(loc.getX() + this.getRight(), loc.getY() + this.getLeft());

            // Restores the rect captured at construction, then sets the shifted location.
            GridLayout.this.graph.setNodeRect(this.node, this.bounds);
            GridLayout.this.graph.setNodeLocation(this.node, newLoc);

            // shift the stored edge points by the margin on their side
            for (EdgeCursor ec = node.outEdges(); ec.valid(); ec.next()) {
                Edge ce = ec.edge();
                Point p_h = (Point)GridLayout.this.edgeBends.get(ce);
                EdgeDirection h_dir = (EdgeDirection)GridLayout.this.hDirections.get(ce);

                // Only the first direction that the stored value includes is applied, tested in
                // the order UP, DOWN, RIGHT, LEFT; a value matching none leaves this edge's points
                // unchanged.
                if (h_dir.includes(EdgeDirection.UP)) {
                    GridLayout.this.graph.setBendLocation(ce, new Point(p_h.getX(), p_h.getY() + this.getLeft()));
                } else if (h_dir.includes(EdgeDirection.DOWN)) {
                    GridLayout.this.graph.setBendLocation(ce, new Point(p_h.getX(), p_h.getY() - this.getTop()));
                } else if (h_dir.includes(EdgeDirection.RIGHT)) {
                    GridLayout.this.graph.setBendLocation(ce, new Point(p_h.getX() - this.getBottom(), p_h.getY()));
                } else if (h_dir.includes(EdgeDirection.LEFT)) {
                    GridLayout.this.graph.setBendLocation(ce, new Point(p_h.getX() + this.getRight(), p_h.getY()));
                }
            }

            for (EdgeCursor ec = this.node.inEdges(); ec.valid(); ec.next()) {
                Edge ce = ec.edge();
                // In-edges take the stored route point and the direction read from the reversed
                // path, and move through moveBend instead of setBendLocation.
                Point p_v = (Point)GridLayout.this.edgeRoutes.get(ce);
                EdgeDirection v_dir = (EdgeDirection)GridLayout.this.vDirections.get(ce);
                if (v_dir.includes(EdgeDirection.UP)) {
                    GridLayout.this.graph.moveBend(ce, new Point(p_v.getX(), p_v.getY() + this.getLeft()));
                } else if (v_dir.includes(EdgeDirection.DOWN)) {
                    GridLayout.this.graph.moveBend(ce, new Point(p_v.getX(), p_v.getY() - this.getTop()));
                } else if (v_dir.includes(EdgeDirection.RIGHT)) {
                    GridLayout.this.graph.moveBend(ce, new Point(p_v.getX() - this.getBottom(), p_v.getY()));
                } else if (v_dir.includes(EdgeDirection.LEFT)) {
                    GridLayout.this.graph.moveBend(ce, new Point(p_v.getX() + this.getRight(), p_v.getY()));
                }
            }
        }

        /**
         * Margins are never negative, so all-zero margins mean computeBounds kept the original
         * size and there is nothing to restore or shift.
         */
        public boolean needsShift() {
            for (int i = 0; i < margins.length; ++i)
                if (margins[i] > 0)
                    return true;
            return false;
        }
    }

    /**
     * Classifies the first segment of the edge's path, read from the source end when horizontal is
     * true and from the target end otherwise; the path must hold at least two points.
     */
    private EdgeDirection computeDirection(Edge e, boolean horizontal) {
        LinkedItemList path = this.graph.getPathPoints(e);
        if (!horizontal)
            path.reverse();
        Point p0 = (Point)path.pollFirst();
        Point p1 = (Point)path.pollFirst();

        // Equal x means a vertical step, where rising y gives DOWN and anything else gives UP, so
        // two identical points give UP; any change in x counts as horizontal, even when y changes
        // too.
        if (p0.getX() == p1.getX()) {
            if (p0.getY() < p1.getY())
                return EdgeDirection.DOWN;
            else
                return EdgeDirection.UP;
        } else {
            if (p0.getX() < p1.getX())
                return EdgeDirection.RIGHT;
            else
                return EdgeDirection.LEFT;
        }
    }
    /**
     * Recording finishes for every edge before any node moves, so directions and points come from
     * the unshifted geometry; disposal comes last because moveEdges reads the maps.
     */
    public void applyLayout() {
        if (this.cellMap == null)
            return;

        // store routing data
        for (EdgeCursor ec = this.graph.edgeCursor(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            this.hDirections.set(e, this.computeDirection(e, true));
            this.vDirections.set(e, this.computeDirection(e, false));
            this.edgeBends.set(e, this.graph.getEdgeBends(e));
            this.edgeRoutes.set(e, this.graph.getEdgeRoute(e));
        }

        // shift edges to new cell tops and lefts
        for (NodeCursor nc = this.graph.nodeCursor(); nc.valid(); nc.next()) {
            Node n = nc.current();

            NodeCell c = (NodeCell)this.cellMap.get(n);
            // Nodes without a cell keep their size and position.
            if (c == null)
                continue;

            c.moveEdges();
        }

        this.disposeMaps();
    }

}
