package app.layout;

import java.util.Arrays;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.ValueStore;
import app.util.Ordering;

/**
 * A layout stage that sorts the nodes and edges of the graph by the values of the
 * {@link DataProvider}s registered under {@link #COMPARABLE_NODE_KEY} and
 * {@link #COMPARABLE_EDGE_KEY} before running the core layouter.
 * Both data providers are required.
 */
public class ElementOrderStage extends AbstractLayouter {

    /**
     * DataProvider lookup key that contains the {@link Comparable} node representative values.
     */
    public static final Object COMPARABLE_NODE_KEY = "y.layout.NormalizingGraphElementOrderStage.COMPARABLE_NODE_DPKEY";

    /**
     * DataProvider lookup key that contains the {@link Comparable} edge representative values.
     */
    public static final Object COMPARABLE_EDGE_KEY = "y.layout.NormalizingGraphElementOrderStage.COMPARABLE_EDGE_DPKEY";

    /** Creates a new instance of ElementOrderStage */
    public ElementOrderStage() {
    }

    /**
     * Creates a new instance of <code>ElementOrderStage</code> with a core layouter.
     * @param core The core layouter.
     */
    public ElementOrderStage(LayouterKeys core) {
        super(core);
    }

    /**
     * The implementation of this class works on all incoming graphs.
     *
     * @return
     *          Returns <code>true</code>.
     */
    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    /**
     * Sorts the graph elements according to the values provided by the {@link DataProvider}
     * instances that are registered with the graph, then runs the core layouter.
     * @throws IllegalStateException if one of the data providers is not registered.
     */
    public void doLayout(LayoutGraph graph) { applyLayout(graph); }

    public void applyLayout(final LayoutGraph graph) {
        final Node[] nodeOrder;
        final Edge[] edgeOrder;

        final DataProvider idProvider = graph.getDataProvider(COMPARABLE_NODE_KEY);
        final DataProvider edgeIdProvider = graph.getDataProvider(COMPARABLE_EDGE_KEY);
        // Both providers are checked before anything changes, so a missing provider leaves the
        // graph untouched.
        if(idProvider == null) {
            throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_NODE_DPKEY.");
        }
        if(edgeIdProvider == null) {
            throw new IllegalStateException("Required DataProvider not registered with graph using key COMPARABLE_EDGE_DPKEY.");
        }
        edgeOrder = graph.getEdgeArray();
        nodeOrder = graph.getNodeArray();

        // Arrays.sort on objects is stable, so elements with equal keys keep their current graph
        // order.
        Arrays.sort(nodeOrder, Ordering.byKey(idProvider));
        Arrays.sort(edgeOrder, Ordering.byKey(edgeIdProvider));

        // Edges are hidden before nodes and restored after them, so no edge is unhidden while one
        // of its end nodes is still hidden.
        for(int i=0; i < edgeOrder.length; i++) {
            graph.hideEdge(edgeOrder[i]);
        }
        for(int i=0; i < nodeOrder.length; i++) {
            graph.hideNode(nodeOrder[i]);
        }
        // Unhiding in sorted order rebuilds the node and edge sequences in that order.
        for(int i=0; i < nodeOrder.length; i++) {
            graph.unhideNode(nodeOrder[i]);
        }
        for(int i=0; i < edgeOrder.length; i++) {
            graph.unhideEdge(edgeOrder[i]);
        }
        // Moving every edge to the end in sorted order leaves the edges in exactly that sequence.
        for(int i=0; i < edgeOrder.length; i++) {
            graph.moveToEnd(edgeOrder[i]);
        }

        // The core layouter runs on the reordered graph.
        layoutCore(graph);
    }

    /**
     * Stores the index of each node and each edge of the graph in the given value stores.
     */
    public static void storeElementOrder(Graph graph, ValueStore nodeValues, ValueStore edgeValues) {
        // Stores each element's index as the graph holds it at the time of the call. Integer
        // values are Comparable, so these stores can serve as the comparable values for this
        // stage.
        for(NodeCursor C = graph.nodes(); C.ok(); C.next()) {
            Node v = C.node();
            nodeValues.set(v,new Integer(v.index()));
        }
        for(EdgeCursor C = graph.edges(); C.ok(); C.next()) {
            Edge e = C.edge();
            edgeValues.set(e,new Integer(e.index()));
        }
    }
}
