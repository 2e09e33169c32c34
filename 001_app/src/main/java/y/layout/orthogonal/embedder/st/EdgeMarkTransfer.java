/*
 * Keeps five boolean edge maps in step when the planar structure splits an edge into parts or
 * merges parts back into one edge. On a split, setPredecessors reads the flags of the original
 * edge and of its reverse and writes them onto the parts and onto the parts' reverses. On a merge,
 * setSuccessors reads them from the first part and its reverse and writes them onto the merged
 * edge and its reverse. The temporary flag is the only one taken from the forward edge for both
 * directions, and the two face label callbacks do nothing.
 */
package y.layout.orthogonal.embedder.st;

import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import graph.bcc.split.Constants;
import layout.planar.Face;
import layout.planar.PathHandler;

/**
 * Copies the boolean marks of an edge and its reverse onto the edges it is split
 * into, or from the first of the merged edges onto the resulting edge.
 */
public class EdgeMarkTransfer implements PathHandler {
    private EdgeMap edgeMarks;
    private EdgeMap fixedEdgeMarks;
    /**
     * Unlike the other four maps, this one is read only on the forward edge and copied to both
     * directions.
     */
    private EdgeMap temporaryEdges;
    private EdgeMap groupEdgeMarks;
    private EdgeMap extraEdgeMarks;
    /**
     * Supplies the reverse of an edge; the flags are kept per direction, so every write goes to an
     * edge and to its reverse.
     */
    private layout.planar.Graph planarInfo;

    public EdgeMarkTransfer(layout.planar.Graph planarInfo, EdgeMap edgeMarks, EdgeMap fixedEdgeMarks,
            EdgeMap temporaryEdges, EdgeMap groupEdgeMarks, EdgeMap extraEdgeMarks) {
        this.edgeMarks = edgeMarks;
        this.fixedEdgeMarks = fixedEdgeMarks;
        this.temporaryEdges = temporaryEdges;
        this.groupEdgeMarks = groupEdgeMarks;
        this.extraEdgeMarks = extraEdgeMarks;
        this.planarInfo = planarInfo;
    }

    /**
     * Called with the original edge and the parts it was split into. If the original has no
     * reverse, the part reverses get false for marked, fixed, grouped and extra.
     */
    public void setPredecessors(Edge edge, Edge[] parts) {
        int flowState = Constants.exitFlag;
        boolean marked = edgeMarks.getBool(edge);
        boolean fixed = fixedEdgeMarks.getBool(edge);
        boolean temporary = temporaryEdges.getBool(edge);
        boolean grouped = groupEdgeMarks.getBool(edge);
        boolean extra = extraEdgeMarks.getBool(edge);
        Edge reverse = planarInfo.getReverse(edge);
        // A null reverse yields false instead of a map lookup.
        boolean reverseMarked = reverse != null && edgeMarks.getBool(reverse);
        boolean reverseFixed = reverse != null && fixedEdgeMarks.getBool(reverse);
        boolean reverseGrouped = reverse != null && groupEdgeMarks.getBool(reverse);
        boolean reverseExtra = reverse != null && extraEdgeMarks.getBool(reverse);
        Object unused = null;
        int i = 0;
        // Walks the parts from index 0, writing the original's forward flags on a part and the
        // original's reverse flags on that part's reverse.
        while (i < parts.length) {
            Edge part = parts[i];
            Edge partReverse = planarInfo.getReverse(part);
            edgeMarks.setBool(part, marked);
            edgeMarks.setBool(partReverse, reverseMarked);
            groupEdgeMarks.setBool(part, grouped);
            groupEdgeMarks.setBool(partReverse, reverseGrouped);
            fixedEdgeMarks.setBool(part, fixed);
            fixedEdgeMarks.setBool(partReverse, reverseFixed);
            extraEdgeMarks.setBool(part, extra);
            extraEdgeMarks.setBool(partReverse, reverseExtra);
            // Both directions of a part get the forward temporary flag, so a part of a temporary
            // edge is temporary both ways.
            temporaryEdges.setBool(part, temporary);
            temporaryEdges.setBool(partReverse, temporary);
            i++;
            if (flowState != 0) {
                break;
            }
        }
    }

    /**
     * Called with the parts and the edge they became; only parts[0] is read, so the array must
     * hold at least one edge and later parts' flags are ignored. Unlike setPredecessors, the
     * reverse of parts[0] is used without a null check.
     */
    public void setSuccessors(Edge[] parts, Edge merged) {
        int flowState = Constants.exitFlag;
        boolean marked = edgeMarks.getBool(parts[0]);
        boolean temporary = temporaryEdges.getBool(parts[0]);
        boolean grouped = groupEdgeMarks.getBool(parts[0]);
        boolean fixed = fixedEdgeMarks.getBool(parts[0]);
        boolean extra = extraEdgeMarks.getBool(parts[0]);
        Edge reverse = planarInfo.getReverse(parts[0]);
        boolean reverseMarked = edgeMarks.getBool(reverse);
        boolean reverseGrouped = groupEdgeMarks.getBool(reverse);
        boolean reverseFixed = fixedEdgeMarks.getBool(reverse);
        boolean reverseExtra = extraEdgeMarks.getBool(reverse);
        Edge mergedReverse = planarInfo.getReverse(merged);
        edgeMarks.setBool(merged, marked);
        edgeMarks.setBool(mergedReverse, reverseMarked);
        fixedEdgeMarks.setBool(merged, fixed);
        fixedEdgeMarks.setBool(mergedReverse, reverseFixed);
        groupEdgeMarks.setBool(merged, grouped);
        groupEdgeMarks.setBool(mergedReverse, reverseGrouped);
        temporaryEdges.setBool(merged, temporary);
        temporaryEdges.setBool(mergedReverse, temporary);
        extraEdgeMarks.setBool(merged, extra);
        extraEdgeMarks.setBool(mergedReverse, reverseExtra);
        if (Graph.enabled) {
            flowState++;
            Constants.exitFlag = flowState;
        }
    }

    /**
     * Face label callbacks are no-ops, since only edge flags are carried over.
     */
    public void setLabels(Edge edge, Face[] before, Face[] after) {}

    public void assignLabels(Edge edge, Face[] before, Face[] after) {}
}
