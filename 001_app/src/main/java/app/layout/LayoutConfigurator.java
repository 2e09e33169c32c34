package app.layout;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.NodeCursor;
import app.graph.NodeList;

/**
 * An <tt>AbstractLayouter</tt> that lets its delegate work only on the nodes
 * marked by the <tt>DataProvider</tt> registered under the layout key and on
 * the edges between them.
 */
public class LayoutConfigurator extends AbstractLayouter {
    /**
     * Key of the <tt>DataProvider</tt> that marks the nodes to lay out.
     */
    Object layoutKey;

    /**
     * Edges hidden during the delegate's run.
     */
    EdgeList removedNodes;

    /**
     * Nodes hidden during the delegate's run.
     */
    NodeList removedEdges;

    /**
     * A layouter for the specified delegate.
     *
     * @param keys the delegate
     */
    public LayoutConfigurator(LayouterKeys keys) {
        this();
        this.setDelegate(keys);
    }

    /**
     * Creates a new LayoutConfigurator instance.
     */
    public LayoutConfigurator() {
        this.layoutKey = LayouterKeys.SELECTED_NODES_KEY;
        removedNodes = new EdgeList();
        removedEdges = new NodeList();
    }

    /**
     * Returns the <tt>Object</tt> used as <tt>DataProvider</tt> key for
     * determining subset layout.
     *
     * @return The <tt>Object</tt> used as <tt>DataProvider</tt> key for
     *         determining subset layout.
     */
    public Object getLayoutKey() {
        return layoutKey;
    }

    /**
     * Sets the <tt>Object</tt> used as <tt>DataProvider</tt> key for
     * determining subset layout.
     *
     * @param layoutKey The <tt>Object</tt> used as <tt>DataProvider</tt> key
     *            for determining subset layout. Must not be <tt>null</tt>.
     */
    public void setLayoutKey(Object layoutKey) {
        // The key is used for the provider lookup in removeUnmapped, so null is rejected.
        if (layoutKey == null)
            throw new IllegalArgumentException("null");
        this.layoutKey = layoutKey;
    }

    /**
     * Performs the layout of the marked subset of the specified
     * <tt>LayoutGraph</tt> with the delegate.
     *
     * @param graph The <tt>LayoutGraph</tt> to apply the layout to.
     */
    public void doLayout(LayoutGraph graph) {
        if (getDelegate() != null) {
            // Elements are hidden, the delegate runs, then they are restored. There is no finally
            // block, so an exception from the delegate leaves them hidden.
            removeUnmapped(graph);
            doLayoutDelegate(graph);
            restoreRemoved(graph);
        }
    }

    /**
     * Determines whether the delegate can perform the layout on the marked
     * subset of the specified <tt>LayoutGraph</tt>.
     *
     * @param graph The <tt>LayoutGraph</tt> to check.
     * @return <tt>true</tt> if there is no delegate or the delegate can lay
     *         out the subset; <tt>false</tt> otherwise.
     */
    public boolean canLayout(LayoutGraph graph) {
        boolean result = true;
        if (getDelegate() != null) {
            // The delegate is asked about the marked subset only, then the graph is restored.
            removeUnmapped(graph);
            result = getDelegate().canLayout(graph);
            restoreRemoved(graph);
        }
        return result;
    }

    /**
     * Hides all unmarked nodes and all edges with an unmarked end node.
     *
     * @param graph The graph.
     */
    private void removeUnmapped(Graph graph) {
        DataProvider layoutKeyProvider = graph.getCollection(getLayoutKey());
        // Without a provider under the layout key, nothing is hidden and the delegate sees the
        // whole graph.
        if (layoutKeyProvider != null) {
            //hide all edges which have some non-selected nodes.
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge e = ec.edge();
                if (!(layoutKeyProvider.getBoolean(e.source()) && layoutKeyProvider
                        .getBoolean(e.target()))) {
                    removedNodes.add(e);
                    graph.hideEdge(e);
                }
            }

            // Edges are hidden first, so no visible edge is left with a hidden end node.
            for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
                if (!layoutKeyProvider.getBoolean(nc.node())) {
                    removedEdges.add(nc.node());
                    graph.hideNode(nc.node());
                }
            }
        }
    }

    /**
     * Restores the hidden nodes and edges.
     *
     * @param graph The graph.
     */
    private void restoreRemoved(Graph graph) {
        // Nodes come back before edges, so every edge's end nodes are present when it is restored.
        // Emptying both lists lets the next run reuse them.
        while (!removedEdges.isEmpty()) {
            graph.restoreNode(removedEdges.pop());
        }
        while (!removedNodes.isEmpty()) {
            graph.restoreEdge(removedNodes.pop());
        }
    }
}
