package layout.grid;

import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;
import layout.orthogonal.split.LayoutGraph;

// A grid graph that keeps marks for nodes and edges.
public class MarkedNodeLayerer extends LayoutGraph {

    private final static int MARK_VALUE = 3;

    ////
    // Nested class 'NodeMarkState'
    ////
    public class NodeMarkState extends EdgeState {

        private boolean marked;

        public NodeMarkState() {
            super();
        }

        public boolean isMarked() {
            return marked;
        }

        public void setMarked(boolean marked) {
            this.marked = marked;
        }
    }


    public MarkedNodeLayerer(Graph g) {
        super(g);
    }

    ////
    // Returns, whether the edge is marked or not.
    ////
    public boolean isMarked(Edge e) {
        // The cast holds only for states created by createEdgeState below.
        return ((NodeMarkState) getEdgeState(e)).isMarked();
    }

    ////
    // Marks the edge.
    ////
    public void mark(Edge e) {
        ((NodeMarkState) getEdgeState(e)).setMarked(true);
    }

    ////
    // Creates the state object kept for each edge.
    ////
    protected EdgeState createEdgeState() {
        // Overrides the base factory so every edge state can carry a mark.
        return new NodeMarkState();
    }

    public boolean isNodeMarked(Node node) {
        // Any node whose type equals three counts as marked, whether or not markNode set it.
        return getNodeType(node) == MARK_VALUE;
    }

    public void markNode(Node node) {
        setNodeType(node, MARK_VALUE);
    }
}
