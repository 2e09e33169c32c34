/*
 * Computes a grid scale and per-node cell data for the affected nodes of a GridGraph, removing the
 * margins GridLayout added so that ports are fitted to each node's original size. storeLayout
 * makes two passes: the first finds the smallest room per port across all nodes and turns it into
 * an integer scale, and the second uses that scale to derive each node's cell level counts and
 * offsets. The getters read maps filled by storeLayout, so it must run first, and commitResults,
 * which disposes those maps, must run last.
 */
package layout.grid;

import java.awt.Dimension;

import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import y.layout.orthogonal.model.GridGraph;
import app.util.Bootstrap;

class PrescribedSizeModel implements SizeModel {
    /**
     * Grid step from the constructor; it is also the starting upper bound for maxNormScale.
     */
    private int spacing;
    /**
     * Fine units per grid step, set in storeLayout and returned as a double by getScale.
     */
    private int scale;
    private GridGraph layoutGraph;

    private NodeMap affectedMap, cellSizes, nodePositions;

    public PrescribedSizeModel(int gridSize) {
        this.spacing = gridSize;
    }

    public void storeLayout(GridGraph graph) {
        Bootstrap.warn(this, "Prescribed size model !");
        this.layoutGraph = graph;
        LayoutGraph g = (LayoutGraph)graph.getGraph();

        // store "affected" info
        this.affectedMap = g.createNodeMap();

        // store cell sizes
        this.cellSizes = g.createNodeMap();

        // store node positions
        this.nodePositions = g.createNodeMap();

        // find scale factor
        double maxNormScale = spacing;

        // Either provider may be absent; a missing one leaves the min spacing or the margins at 0.
        DataProvider minDistMap = g.getDataProvider(Keys.MIN_SPACING_KEY);
        DataProvider cellMap = g.getDataProvider(GridLayout.MIN_DIST_KEY);

        for (NodeCursor nc = g.nodeCursor(); nc.valid(); nc.next()) {
            Node n = nc.current();
            if (graph.isAffected(n)) {
                this.affectedMap.set(n, true);

                // compute max port spread on each side
                int[][] portData = graph.getPortData(n);

                int[] maxPortSpread = new int[4];
                for (int k = 0; k < 4; ++k) {
                    // Per side, equal first and third entries give that value; otherwise the
                    // result is the larger of the two minus (1 - second entry), floored at 0, so
                    // {3, 0, 5} gives 4 and {3, 1, 5} gives 5.
                    if (portData[k][0] == portData[k][2])
                        maxPortSpread[k] = portData[k][0];
                    else
                        maxPortSpread[k] = Math.max(0, (portData[k][0] >= portData[k][2] ? portData[k][0] : portData[k][2]) - (1 - portData[k][1]));
                }
                // compute size without margins
                int minSpacing = 0;
                if (minDistMap != null) {
                    minSpacing = minDistMap.getInt(n);
                }

                int nodeLeft = 0, nodeTop = 0, nodeRight = 0, nodeBottom = 0;
                if (cellMap != null) {
                    GridLayout.NodeCell cell = (GridLayout.NodeCell)cellMap.get(n);
                    if (cell != null) {
                        nodeLeft = cell.getLeft();
                        nodeTop = cell.getTop();
                        nodeRight = cell.getRight();
                        nodeBottom = cell.getBottom();
                    }
                }

                int maxPortsHorz = maxPortSpread[0] > maxPortSpread[2] ? maxPortSpread[0] : maxPortSpread[2];
                int maxPortsVert = maxPortSpread[1] > maxPortSpread[3] ? maxPortSpread[1] : maxPortSpread[3];

                // Subtracts exactly the margins that computeBounds added to each dimension, then
                // halves the result, giving half of the original node size.
                double sizeW = (g.getNodeWidth(n) - nodeRight - nodeBottom) / 2.0;
                double sizeH = (g.getNodeHeight(n) - nodeLeft - nodeTop) / 2.0;

                // check minimum spacing
                if (minSpacing > (double) Math.min(sizeW, sizeH))
                    minSpacing = (int)Math.floor((double) Math.min(sizeW, sizeH));
                // Min spacing was capped at the floor of the smaller half-size, so these values
                // stay non-negative whenever the half-sizes are.
                double maxNodeWidth = sizeW - minSpacing;
                double maxNodeHeight = sizeH - minSpacing;

                // A side with no ports keeps Integer.MAX_VALUE and never lowers maxNormScale,
                // which ends as the smallest room per port over all affected nodes, capped by
                // spacing.
                double rHorz = Integer.MAX_VALUE;
                double rVert = Integer.MAX_VALUE;

                if (maxPortsHorz > 0) {
                    rHorz = maxNodeWidth / maxPortsHorz;
                }

                if (rHorz < maxNormScale)
                    maxNormScale = rHorz;

                if (maxPortsVert > 0) {
                    rVert = maxNodeHeight / maxPortsVert;
                }

                if (rVert < maxNormScale)
                    maxNormScale = rVert;
            } else
                this.affectedMap.set(n, false);
        }

        // Zero room would make the scale factor 0 and the grid scalar infinite, so it is treated
        // as 1.
        if (maxNormScale == 0.0)
            maxNormScale = 1.0;

        double scaleFactor;
        // Above 1, the factor is floored to an integer; at or below 1, it becomes a unit fraction,
        // so 3.7 gives 3 and 0.4 gives 1/3. With spacing 10 and factor 3, scale is ceil(3.33) = 4
        // and normScale is 2.5.
        if (maxNormScale > 1.0)
            scaleFactor = Math.floor(maxNormScale);
        else
            scaleFactor = 1.0 / Math.ceil(1.0 / maxNormScale);

        // compute grid scalar
        this.scale = (int)Math.ceil(spacing / scaleFactor);

        //  determine node sizes
        double normScale = ((double)spacing) / scale;

        for (NodeCursor nc = g.nodeCursor(); nc.valid(); nc.next()) {
            Node n = nc.current();
            if (graph.isAffected(n)) {
                int minSpacing = 0;
                if (minDistMap != null) {
                    minSpacing = minDistMap.getInt(n);
                }

                int nodeLeft = 0, nodeTop = 0, nodeRight = 0, nodeBottom = 0;
                if (cellMap != null) {
                    GridLayout.NodeCell cell = (GridLayout.NodeCell)cellMap.get(n);
                    if (cell != null) {
                        nodeLeft = cell.getLeft();
                        nodeTop = cell.getTop();
                        nodeRight = cell.getRight();
                        nodeBottom = cell.getBottom();
                    }
                }

                double halfNodeWidth = g.getNodeWidth(n) / 2.0;
                double halfNodeHeight = g.getNodeHeight(n) / 2.0;

                // Uses the full size including margins, rounds each half up to whole grid steps
                // and doubles it, so the level count is always even.
                int widthLevels = (int)Math.ceil(halfNodeWidth / spacing) * 2;
                int heightLevels = (int)Math.ceil(halfNodeHeight / spacing) * 2;

                // The cap uses the same expression as sizeW and sizeH in the first pass, so each
                // node's min spacing matches in both passes.
                if (minSpacing > Math.min((2.0 * halfNodeWidth - nodeRight - nodeBottom) / 2.0, (2.0 * halfNodeHeight - nodeLeft - nodeTop) / 2.0))
                    minSpacing = (int)Math.floor(Math.min((2.0 * halfNodeWidth - nodeRight - nodeBottom) / 2.0, (2.0 * halfNodeHeight - nodeLeft - nodeTop) / 2.0));

                // Half the cell in fine units minus the spacing-reduced half-size in fine units:
                // width 50, spacing 10, scale 4, normScale 2.5 and min spacing 0 give 6 levels, so
                // 12 minus floor(25 / 2.5) = 2.
                int relXc = (int)(widthLevels * this.scale / 2 - Math.floor((halfNodeWidth - minSpacing) / normScale));
                int relYc = (int)(heightLevels * this.scale / 2 - Math.floor((halfNodeHeight - minSpacing) / normScale));

                // getNodeWidth and getNodeHeight return these offsets, and getCellWidth and
                // getCellHeight return the level counts; only affected nodes get entries.
                this.nodePositions.set(n, new Dimension(relXc, relYc));
                this.cellSizes.set(n, new Dimension(widthLevels, heightLevels));
            }
        }
    }

    public boolean isFixedSize() {
        return false;
    }
    public int getNodeWidth(Node n) {
        return ((Dimension)this.nodePositions.get(n)).width;
    }
    public int getNodeHeight(Node n) {
        return ((Dimension)this.nodePositions.get(n)).height;
    }
    public boolean isAffected(Node n) {
        return this.affectedMap.getBoolean(n);
    }
    public int getCellWidth(Node n) {
        return ((Dimension)this.cellSizes.get(n)).width;
    }
    public int getCellHeight(Node n) {
        return ((Dimension)this.cellSizes.get(n)).height;
    }
    public boolean isPartOfLayout(Node n) {
        return this.isAffected(n);
    }
    public double getScale() {
        return this.scale;
    }
    public int getKind() {
        return 1;
    }
    public boolean isGridBased() {
        return true;
    }
    /**
     * layoutGraph is null until storeLayout runs, so calling this first throws
     * NullPointerException.
     */
    public void commitResults() {
        this.layoutGraph.getGraph().disposeMap(this.affectedMap);
        this.layoutGraph.getGraph().disposeMap(this.cellSizes);
        this.layoutGraph.getGraph().disposeMap(this.nodePositions);
    }
}
