package app.layout;

import java.util.HashMap;
import java.util.Map;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeMap;
import app.util.GraphCopier;

/**
 * A layout graph that stores node layouts, edge paths, node labels and edge ports
 * in node and edge maps.
 */
public class DirectedGraph extends LayoutGraph {

    private NodeMap nodeLayouts;
    private EdgeMap edgePaths;
    protected NodeMap nodeLabels;
    protected EdgeMap edgePorts;

    /* Implements a reverse map from LayoutGraphProvider to its node. */
    protected Map labelOwners = new HashMap();
    protected Map portOwners = new HashMap();

    public DirectedGraph() {
        nodeLayouts = createNodeMap();
        nodeLabels = createNodeMap();
        edgePaths = createEdgeMap();
        edgePorts = createEdgeMap();
    }

    public DirectedGraph(LayoutGraph graph) {
        this(graph, graph.nodes());
    }

    /** Creates a graph from the given graph and node cursor.*/
    public DirectedGraph(LayoutGraph graph, Cursor nc) {
        super(graph, nc);
        
        // The maps are created after the superclass constructor has run.
        nodeLayouts = createNodeMap();
        edgePaths = createEdgeMap();

        nodeLabels = createNodeMap();
        edgePorts = createEdgeMap();
    }


    /**
     * Returns the copier used for copying the data of this graph.
     */
    protected GraphCopier.Delegate createRealizerFactory() {
        // Copies of this graph also carry group, node id and parent id data.
        return new EdgeCopier.DataCopier();
    }

    /** Creates a graph from the given graph and node cursor.*/
    public DirectedGraph(DirectedGraph graph, Cursor nc) {
        this((LayoutGraph)graph, nc);
    }


    /**
     * Returns the layout of a node, creating one if none is set.
     */
    public NodeLayout getNodeRealizer(Node node) {
        // Creates a layout on first access and stores it, so later calls return the same object
        // and changes to it persist.
        NodeLayout layout = (NodeLayout)nodeLayouts.get(node);
        if (layout == null) {
            layout = createLayout();
            nodeLayouts.set(node,layout);
        }
        return layout;
    }

    public void setLayout(Node node, NodeLayout layout) {
        nodeLayouts.set(node,layout);
    }

    /**
     * Associates the specified {@link EdgePath path} with the specified {@link Edge}.
     */
    public void setPathList(Edge edge, EdgePath path) {
        edgePaths.set(edge,path);
    }

    /**
     * Returns the path associated with the specified {@link Edge edge},
     * creating one if none is set.
     * @return the path associated with the specified {@link Edge edge}.
     */
    public EdgePath getEdgePath(Edge edge) {
        // Like getNodeRealizer, this creates the path once and stores it, so changes made to the
        // returned path persist.
        EdgePath path = (EdgePath)edgePaths.get(edge);
        if (path == null) {
            path = this.createPathList();
            edgePaths.set(edge,path);
        }
        return path;
    }

    public LayoutGraphProvider[] getNodeLabels(Node node) {
        LayoutGraphProvider[] labels = (LayoutGraphProvider[])nodeLabels.get(node);
        if (labels == null) {
            // An empty array is stored instead of returning null. No owner entries are needed for
            // it.
            labels = new LayoutGraphProvider[0];
            nodeLabels.set(node,labels);
        }
        return labels;
    }

    public void setSequence(Node node, LayoutGraphProvider labels) {
        // Replaces all labels of the node with this single one.
        this.setSequences(node, new LayoutGraphProvider[]{labels});
    }

    public void setSequences(Node node, LayoutGraphProvider[] labels) {
        Object labelObject = nodeLabels.get(node);
        if (labelObject instanceof LayoutGraphProvider[]) {
            LayoutGraphProvider[] oldLabels = (LayoutGraphProvider[])labelObject;
            // Owner entries of the old labels are removed first, so a label that leaves this node
            // no longer maps back to it.
            for (int i = 0; i < oldLabels.length; i++) {
                LayoutGraphProvider label = oldLabels[i];
                labelOwners.remove(label);
            }
        }
        // The array is stored as passed, not copied.
        nodeLabels.set(node,labels);

        for (int i = 0; i < labels.length; i++) {
            LayoutGraphProvider label = labels[i];
            // If a label is also set on another node, the later call decides its owner.
            labelOwners.put(label,node);
        }
    }

    public void setPathPoints(Edge edge, PortPlacement[] points) {
        Object pointObject = edgePorts.get(edge);
        // Old ports are unregistered first, as in setSequences.
        if (pointObject instanceof PortPlacement[]) {
            PortPlacement[] oldPoints = (PortPlacement[])pointObject;
            for (int i = 0; i < oldPoints.length; i++) {
                PortPlacement label = oldPoints[i];
                portOwners.remove(label);
            }
        }
        edgePorts.set(edge,points);

        for (int i = 0; i < points.length; i++) {
            PortPlacement point = points[i];
            portOwners.put(point,edge);
        }

    }

    public PortPlacement[] getEdgeLabels(Edge edge) {
        PortPlacement[] points = (PortPlacement[])edgePorts.get(edge);
        if (points == null) {
            points = new PortPlacement[0];
            edgePorts.set(edge,points);
        }
        return points;
    }

    /**
     * Returns the parent node of a node label element or null if no
     * such parent node exists.
     */
    public Node getLabelNode(LayoutGraphProvider label) {
        return (Node)labelOwners.get(label);
    }

    public Edge getLabelEdge(PortPlacement port) {
        return (Edge)portOwners.get(port);
    }


    /** Creates a path implementation.*/
    protected EdgePath createPathList() {
        return new PointList();
    }

    /** Creates a layout implementation.*/
    protected NodeLayout createLayout() {
        return new MutableRectangle();
    }
}
