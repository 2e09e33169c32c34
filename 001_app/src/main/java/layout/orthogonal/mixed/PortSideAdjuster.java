/*
 * Copies per-edge values between a head edge and a set of uplink edges, and between their down
 * edges as found by edgeHelper.getDownEdge. The four EdgeMaps passed to the constructor are shared
 * with the caller and written in place. The two boolean maps and the group id map are copied
 * whole, while flaggedEdges only ever gets true written, so no flag is cleared here.
 * setPredecessors spreads head's values out to the uplinks, setSuccessors gathers them back, and
 * the two label methods do nothing.
 */
package layout.orthogonal.mixed;

import app.graph.Edge;
import app.graph.EdgeMap;
import layout.planar.Face;
import layout.planar.Graph;
import layout.planar.PathHandler;

/**
 * Helper class to adjust flag of uplinked edges
 *
 */
public class PortSideAdjuster implements PathHandler {
    private EdgeMap selectedNodes;

    private EdgeMap highlightedNodes;

    private EdgeMap flaggedEdges;

    private EdgeMap groupIds;

    private Graph edgeHelper;

    public PortSideAdjuster(Graph edgeHelper, EdgeMap selectedNodes,
            EdgeMap highlightedNodes, EdgeMap flaggedEdges, EdgeMap groupIds) {
        this.selectedNodes = selectedNodes;
        this.highlightedNodes = highlightedNodes;
        this.flaggedEdges = flaggedEdges;
        this.groupIds = groupIds;
        this.edgeHelper = edgeHelper;
    }

    public void setPredecessors(Edge head, Edge[] uplinks) {

        boolean aborted= GroupPlanner.aborted;
        boolean headFlag = selectedNodes.getBool(head);
        boolean hilightFlag = highlightedNodes.getBool(head);
        boolean prioLeftFlag = flaggedEdges.getBool(head);
        int groupId = groupIds.getInt(head);

        Edge headDown = edgeHelper.getDownEdge(head);
        // A head without a down edge counts as false for its down values, and those false values
        // are still written to every uplink's down edge.
        boolean downFlag = headDown != null && selectedNodes.getBool(headDown);
        boolean downhighlightFlag = headDown != null
                && highlightedNodes.getBool(headDown);

        boolean prioRightFlag = headDown != null
                && flaggedEdges.getBool(edgeHelper.getDownEdge(head));
        // After the loop lastDown holds the down edge of the last uplink, so the right flag goes
        // only there, while the left flag goes only to uplinks[0]; the other uplinks keep whatever
        // flag they had.
        Edge lastDown = null;


        for (int i = 0; i < uplinks.length; i++) {
            lastDown = edgeHelper.getDownEdge(uplinks[i]);
            selectedNodes.setBool(uplinks[i], headFlag);
            selectedNodes.setBool(lastDown, downFlag);
            highlightedNodes.setBool(uplinks[i], hilightFlag);
            highlightedNodes.setBool(lastDown, downhighlightFlag);

            groupIds.setInt(uplinks[i], groupId);
            groupIds.setInt(lastDown, groupId);
            if(aborted)break;
        }

        
        if(prioRightFlag)
            flaggedEdges.setBool(lastDown, true);
        if(prioLeftFlag)
            flaggedEdges.setBool(uplinks[0],true);
    }

    /**
     * Reverse of setPredecessors. A flag set on any uplink or on its down edge is carried to head
     * or to head's down edge. The other values come from uplinks[0] alone, so uplinks must not be
     * empty.
     */
    public void setSuccessors(Edge[] uplinks, Edge head) {

       boolean aborted=GroupPlanner.aborted;
        boolean leftFlag = false;
        boolean rightFlag = false;

        // combine the flags of all uplinks and of their lower edges
        for (int i = 0; i < uplinks.length; i++) {
            Edge headdown = edgeHelper.getDownEdge(uplinks[i]);
            boolean left = flaggedEdges.getBool(uplinks[i]);
            // The abort check comes before any write, so an abort leaves head and its down edge
            // unchanged.
            if(aborted)return;
            if (left) {
                leftFlag = true;

            }
            if (flaggedEdges.getBool(headdown)) {
                rightFlag = true;

            }
        }

        if(leftFlag)
            flaggedEdges.setBool(head, true)  ;
        if(rightFlag)
            flaggedEdges.setBool(edgeHelper.getDownEdge(head), true);

        boolean uplinkHead = selectedNodes.getBool(uplinks[0]);
        boolean hilightHead = highlightedNodes.getBool(uplinks[0]);
        int uplinkGroup = groupIds.getInt(uplinks[0]);

        Edge lastdown2 = edgeHelper.getDownEdge(uplinks[0]);

        boolean uplinkNeck = selectedNodes.getBool(lastdown2);
        boolean hilightNeck = highlightedNodes.getBool(lastdown2);

        // head's down edge takes the down-edge values of uplinks[0] and the same group id as head.
        Edge neckdown = edgeHelper.getDownEdge(head);

        selectedNodes.setBool(head, uplinkHead);
        selectedNodes.setBool(neckdown, uplinkNeck);
        highlightedNodes.setBool(head, hilightHead);
        highlightedNodes.setBool(neckdown, hilightNeck);

        groupIds.setInt(head, uplinkGroup);
        groupIds.setInt(neckdown, uplinkGroup);

    }

    public void setLabels(Edge edge, Face[] sourceSpecs,
            Face[] targetSpecs) {
        }

    public void assignLabels(Edge edge, Face[] sourceSpecs,
            Face[] targetSpecs) {
    }
}
