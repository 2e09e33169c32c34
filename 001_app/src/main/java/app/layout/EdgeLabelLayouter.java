package app.layout;

import app.geometry.Bounds;
import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * Remembers where edge and node labels sit relative to their nodes, runs the core layouter
 * and then places the labels again at the remembered offsets.
 */
public class EdgeLabelLayouter implements DelegatingLayouter {

    /**
     * The core layouter to delegate calls to.
     */
    private LayouterKeys core;
    /**
     * By default edge labels are captured and node labels are not.
     */
    private boolean nodeLabelsEnabled = false;

    private boolean labelsEnabled = true;
    /**
     * Flag that indicates if node bend coordinates of the delegated result need
     * to be written back into the graph.
     */
    private boolean nodeBendsEnabled = false;
    /**
     * Flag that indicates if edge bend coordinates of the delegated result need
     * to be written back into the graph.
     */
    private boolean edgeBendsEnabled = true;
    private DataProvider portMap;
    private EdgeMap labelMap;
    private DataProvider bendMap;
    private NodeMap nodeLabelMap;

    public LayouterKeys getCoreLayouter() { return getCore(); }

    public void setCoreLayouter(LayouterKeys core) { setCore(core); }

    public boolean canLayout(LayoutGraph g) { return isApplicable(g); }

    public void doLayout(LayoutGraph g) { layout(g); }

    public void setCore(LayouterKeys core) {
        this.core = core;
    }

    public LayouterKeys getCore() {
        return core;
    }

    /**
     * Stores the label offsets, runs the core layouter, places the labels again
     * and removes the temporary maps.
     */
    public void layout(LayoutGraph g) {
        // Without a core nothing happens, not even label bookkeeping.
        if (core != null) {

            // Offsets are taken from the node positions before the core moves the nodes, and they
            // are applied to the new positions afterwards.
            if (isLabelsEnabled() || isNodeLabelsEnabled())
                applyLabelPlacement(g);

            core.doLayout(g);

            // applyBends reads the maps, so it must run before restoreMaps removes them.
            applyBends(g);

            // Only maps this instance created are removed. A provider the caller already
            // registered stays, and applyBends has used it as well.
            restoreMaps(g);
        }
    }

    public boolean isApplicable(LayoutGraph g) {
        // Without a core the layouter is not applicable.
        return core != null ? core.canLayout(g) : false;
    }

    private boolean hasPortMap() {
        return portMap != null;
    }

    /**
     * Stores the offsets of edge labels (relative to the source node's center) and of node labels
     * (relative to their node's center) in maps registered at the graph, unless such maps already exist.
     */
    private void applyLabelPlacement(LayoutGraph g) {
        final int skip = LayoutGraph.skipFlag;
        // A provider already registered under the key is not replaced, and no offsets are captured
        // for that kind of label.
        if (g.getDataProvider(DataKeys.edgeLabelLayoutKey) == null && isLabelsEnabled()) {

            labelMap = g.createEdgeMap();
            g.setDataProvider(DataKeys.edgeLabelLayoutKey, labelMap);
            for (EdgeCursor ec = g.edges(); ec.valid(); ec.next()) {
                Edge curEdge = ec.current();

                NodeLayout srcR = g.getNodeRealizer(curEdge.getSource());
                NodeLayout tgtR = g.getNodeRealizer(curEdge.getTarget());
                EdgePath slc = g.getEdgePath(curEdge);

                PortPlacement[] ports = g.getEdgePorts(curEdge);
                BendNode[] bends = new BendNode[ports.length];

                for (int i = 0; i < ports.length; ++i) {

                    Bounds b = ports[i].getBounds();

                    // One BendNode per port, in port order, so applyBends can pair them by index
                    // after checking that the lengths match.
                    bends[i] = new BendNode(b.getWidth(), b.getHeight(), ports[i].getIndex());

                    Point center = ports[i].getPlacement().place(
                            b,
                            slc,
                            srcR,
                            tgtR,
                            ports[i].isMirrored()).getBounds().getCenter();

                    // Offset from the source node's center. Example: a label center at (130, 50)
                    // and a 40x20 node at (100, 40), whose center is (120, 50), give (10, 0).
                    bends[i].setLocation(
                            center.x - (srcR.getX() + srcR.getWidth() * 0.5),
                            center.y - (srcR.getY() + srcR.getHeight() * 0.5));

                    if (skip != 0) break;
                }
                labelMap.put(curEdge, bends);
                if (skip != 0) break;
            }
        }
        if(g.getDataProvider(DataKeys.nodeLabelLayoutKey) == null && isNodeLabelsEnabled()) {
            nodeLabelMap = g.createNodeMap();
            g.setDataProvider(DataKeys.nodeLabelLayoutKey, nodeLabelMap);
            for(NodeCursor nc = g.nodes(); nc.valid(); nc.next()) {
                Node curNode = nc.current();
                NodeLayout nll = g.getNodeRealizer(curNode);
                LayoutGraphProvider[] labels = g.getNodeLabels(curNode);
                BendNode[] bends = new BendNode[labels.length];
                for(int i=0;i<labels.length;++i){
                    Bounds b = labels[i].getBounds();
                    bends[i] = new BendNode(b.getWidth(), b.getHeight());
                    Point center = labels[i].getPlacer().place(b, nll, labels[i].isMirrored()).getBounds().getCenter();
                    bends[i].setLocation(
                            center.x - (nll.getX() + nll.getWidth() * 0.5),
                            center.y - (nll.getY() + nll.getHeight() * 0.5));
                    if(skip != 0) break;
                }
                nodeLabelMap.put(curNode, bends);
                if(skip != 0) return;
            }
        }
    }


    /**
     * Removes and disposes the maps created by applyLabelPlacement.
     */
    private void restoreMaps(LayoutGraph g) {
        if (labelMap != null) {
            g.removeDataProvider(DataKeys.edgeLabelLayoutKey);
            g.disposeEdgeMap(labelMap);
            labelMap = null;
        }
        if(nodeLabelMap != null) {
            g.removeDataProvider(DataKeys.nodeLabelLayoutKey);
            g.disposeNodeMap(nodeLabelMap);
            nodeLabelMap = null;
        }
    }

    /**
     * Places node labels and the labels of each node's outgoing edges again
     * at the offsets stored before the core layout ran.
     */
    private void applyBends(LayoutGraph g) {
        final int skip = LayoutGraph.skipFlag;
        final DataProvider dpEdge = g.getDataProvider(DataKeys.edgeLabelLayoutKey);
        final DataProvider dpNode = g.getDataProvider(DataKeys.nodeLabelLayoutKey);
        // Nothing can be placed without stored offsets.
        if(dpEdge == null && dpNode == null) return;
        if(!edgeBendsEnabled && !nodeBendsEnabled)
            return;
        for(NodeCursor nc = g.nodes(); nc.valid(); nc.next()) {
            Node curNode = nc.current();
            if(dpNode != null && nodeBendsEnabled) {
                BendNode[] bends = (BendNode[])dpNode.get(curNode);
                LayoutGraphProvider[] labels = g.getNodeLabels(curNode);
                // If the number of labels changed during layout, that node's labels are left where
                // the core put them.
                if(bends != null && labels != null && bends.length == labels.length) {
                    for (int i = 0; i < labels.length; i++) {
                        applyNodeLabel(g, curNode, labels[i], bends[i]);
                        if(skip != 0) break;
                    }
                }
            }
            if(dpEdge != null && edgeBendsEnabled) {
                // Going through each node's out-edges visits every edge exactly once.
                for(Edge curEdge = curNode.firstOutEdge(); curEdge != null; curEdge = curEdge.nextOutEdge()) {
                    BendNode[] loc = (BendNode[]) dpEdge.get(curEdge);
                    PortPlacement[] ports = g.getEdgePorts(curEdge);
                    if(loc != null && ports != null && loc.length == ports.length) {
                        for (int i = 0; i < ports.length; i++) {
                            applyEdgeBend(g, curEdge, ports[i], loc[i]);
                            if(skip != 0) break;
                        }
                    }
                }
            }
            if(skip != 0) break;
        }
    }

    private void applyEdgeBend(LayoutGraph g, Edge curEdge, PortPlacement placementBound, BendNode bend) {
        placementBound.setBounds(placementBound.getPlacement().place(
                atOffset(bend, g.getNodeRealizer(curEdge.getSource())),
                g.getEdgePath(curEdge),
                g.getNodeRealizer(curEdge.getSource()),
                g.getNodeRealizer(curEdge.getTarget())));
    }

    private void applyNodeLabel(LayoutGraph g, Node curNode, LayoutGraphProvider label, BendNode bend) {
        label.setBounds(label.getPlacer().place(atOffset(bend, g.getNodeRealizer(curNode)), g.getNodeRealizer(curNode)));
    }

    /**
     * The bend holds the label's size and the offset of its center from the center of the node.
     */
    private static Bounds atOffset(BendNode bend, NodeLayout node) {
        return new Bounds(
                node.getX() + node.getWidth() * 0.5 + bend.getX() - bend.getWidth() * 0.5,
                node.getY() + node.getHeight() * 0.5 + bend.getY() - bend.getHeight() * 0.5,
                bend.getWidth(), bend.getHeight());
    }


    /**
     * Returns whether edge bend coordinates of the delegated result
     * will be written back into the graph.
     */
    public boolean isEdgeBendsEnabled() {
        return edgeBendsEnabled;
    }

    /**
     * Specifies whether edge bend coordinates of the delegated result
     * will be written back into the graph.
     */
    public void setEdgeBendsEnabled(boolean enabled) {
        edgeBendsEnabled = enabled;
    }

    /**
     * Returns whether node bend coordinates of the delegated result
     * will be written back into the graph.
     */
    public boolean isNodeBendsEnabled() {
        return nodeBendsEnabled;
    }

    /**
     * Specifies whether node bend coordinates of the delegated result
     * will be written back into the graph.
     */
    public void setNodeBendsEnabled(boolean enabled) {
        nodeBendsEnabled = enabled;
    }

    public boolean isNodeLabelsEnabled() {
        return nodeLabelsEnabled;
    }

    public void setNodeLabelsEnabled(boolean nodeLabelsEnabled) {
        this.nodeLabelsEnabled = nodeLabelsEnabled;
    }

    public boolean isLabelsEnabled() {
        return labelsEnabled;
    }

    public void setLabelsEnabled(boolean labelsEnabled) {
        this.labelsEnabled = labelsEnabled;
    }
}
