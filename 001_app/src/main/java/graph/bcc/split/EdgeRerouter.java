package graph.bcc.split;

import java.util.ArrayList;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.orthogonal.mixed.MixedKeys;
import app.layout.planar.LayoutState;
import app.layout.planar.NodeInfo;

/**
 * This class adds edges between neighbours of selected nodes to a
 * layout state.
 */
public class EdgeRerouter
{
    /**
     * A list for storing affected node triples.
     */
    private ArrayList triples;

    /**
     * A map flagging edges between the nodes of a triple.
     */
    private EdgeMap mapping;

    /**
     * Picks edges at nodes and provides and sets the kind of edges.
     */
    private Constants sorter;

    /**
     * The node map for selected graph nodes.
     */
    private NodeMap selected;

    /**
     * Represents a triplet of an incoming node, outgoing node, and
     * bend node used for rerouting edges.
     */
    static class EdgeTriple
    {
        /**
         * The node around which the triple was found.
         */
        private Node incoming;
        private Node outgoing;
        private Node bend;

        /**
         * Creates a new edge triple.
         *
         * @param in the node around which the triple was found
         * @param out the target of the previous edge
         * @param bend the target of the current edge
         */
        EdgeTriple(Node in, Node out, Node bend)
        {
            this.incoming = in;
            this.outgoing = out;
            this.bend = bend;
        }

        /**
         * Returns the input node.
         */
        public Node getIncoming()
        {
            return incoming;
        }

        /**
         * Returns the outgoing node.
         */
        public Node getOutgoing()
        {
            return outgoing;
        }

        /**
         * Returns the bend node.
         */
        public Node getBend()
        {
            return bend;
        }
    }

    /**
     * Creates a new edge rerouter.
     *
     * @param selected a node map holding selected nodes for rerouting
     * @param sorter the object used for picking edges and edge type testing
     * @param mapping the map receiving flags for the edges between triple nodes
     */
    public EdgeRerouter(NodeMap selected, Constants sorter, EdgeMap mapping)
    {
        this.selected = selected;
        this.sorter = sorter;
        this.mapping = mapping;
        this.triples = new ArrayList();
    }

    /**
     * Collects the triples for every selected node with routing data
     * that has exactly one flagged or exactly one unflagged edge: going
     * around the node from a chosen edge, each matching edge gives a
     * triple of the node, the target of the previous matching edge and
     * its own target.
     *
     * @param state the layout state to process
     */
    public void collectRerouteTriples(LayoutState state)
    {
        // Read once; a set flag skips the whole collection.
        int exitFlag = Constants.exitFlag;

        DataProvider routing = state.graph().dataProvider(MixedKeys.ROUTING_KEY);

        NodeCursor nc = state.graph().nodeCursor();
        while (exitFlag == 0 && nc.valid()) {
            Node node = nc.node();

            if (selected.contains(node)) {
                EdgeCursor incident = node.incident();

                // Nodes without routing data produce no triples.
                if (routing.get(node) != null) {
                    int[] edgeCounts = countMarkedEdges(node, state);

                    // Index 0 counts flagged edges, index 1 unflagged ones.
                    boolean hasFewShared = edgeCounts[0] == 1;
                    boolean hasFewPrivate = edgeCounts[1] == 1;

                    Edge chosen = null;
                    // A single unflagged edge takes precedence over a single flagged one.
                    if (hasFewPrivate) {
                        chosen = sorter.pickOutgoing(node);
                    } else if (hasFewShared) {
                        chosen = sorter.pickIncoming(node);
                    }

                    if (chosen != null) {
                        // Advance the cursor pointing to the chosen edge.
                        while (incident.valid()) {
                            if (incident.current() == chosen) break;
                            // Moves the cursor on until it points at the chosen edge.
                            incident.next();
                        }

                        Node out = chosen.target();
                        incident.cyclicNext();

                        // Go once around the node up to the chosen edge.
                        while (incident.current() != chosen) {
                            Edge edge = incident.current();
                            Node previous = out;
                            // Only edges of the other kind than the single one produce triples.
                            if ((state.isFlagged(edge) && hasFewPrivate) ||
                                (!state.isFlagged(edge) && hasFewShared))
                            {
                                out = edge.target();
                                triples.add(new EdgeTriple(node, previous, out));
                            }
                            incident.cyclicNext();
                        }
                    }
                }
            }
            nc.next();
        }
    }

    /**
     * Processes the collected triples in reverse order. If the outgoing
     * and the bend node are already connected, that edge is flagged.
     * Otherwise a new edge between them is created and attached to the
     * layout state when exactly one matching edge was found at each of
     * the two nodes and both belong to the same node info.
     *
     * @param state the layout state to process
     */
    public void applyRerouting(LayoutState state)
    {
        int exitFlag = Constants.exitFlag;
        Graph g = state.graph();

        // Triples are handled in reverse order of collection.
        for (int i = triples.size() - 1; exitFlag == 0 && i >= 0; i--) {
            EdgeTriple et = (EdgeTriple)(triples.get(i));

            Node outgoing = et.getOutgoing();
            Node bend = et.getBend();

            // If the two nodes are already connected, flag that edge
            // instead of creating another one.
            Edge anEdge = outgoing.edgeBetween(bend);

            if (anEdge == null) {
                Edge shared = null;
                Edge sharedPartner = null;

                int numEdges = 0;
                // Index 0 of the counts is the flagged count.
                boolean hasFewPrivate =
                    countMarkedEdges(et.getIncoming(), state)[0] == 1;

                // Find the edges of the outgoing node whose kind matches
                // the edge counts of the incoming node.
                EdgeCursor incident = outgoing.incident();
                while (incident.valid()) {
                    Edge edge = incident.current();

                    // Kind 2 edges match when the incoming node has one flagged edge, kind 1
                    // otherwise.
                    if ((sorter.kindOf(edge) == 2 && hasFewPrivate) ||
                        (sorter.kindOf(edge) == 1 && !hasFewPrivate))
                    {
                        shared = edge;
                        sharedPartner = state.partner(edge);

                        numEdges++;
                    }
                    incident.next();
                }

                Edge privateEdge = null;
                incident = bend.incident();

                // Same for the bend node.
                while (incident.valid()) {
                    Edge edge = incident.current();

                    if ((sorter.kindOf(edge) == 2 && hasFewPrivate) ||
                        (sorter.kindOf(edge) == 1 && !hasFewPrivate))
                    {
                        privateEdge = edge;
                        numEdges++;
                    }
                    incident.next();
                }

                // A new edge is only added when both nodes have a matching edge.
                if (privateEdge != null && shared != null) {
                    NodeInfo ni3 = state.nodeInfo(state.partner(privateEdge));
                    NodeInfo ni = state.nodeInfo(shared);

                    // Exactly one matching edge at each node, e.g. one at outgoing and one at bend
                    // gives 2.
                    if (numEdges == 2 && ni == ni3) {
                        Edge added = g.createEdge(outgoing, bend);
                        mapping.putFlag(added, true);

                        // The new edge gets kind 0, so it matches neither kind 1 nor 2 later.
                        sorter.setKind(added, 0);
                        state.insertEdge(added);
                        state.attach(ni,
                            added, sharedPartner,
                            state.partner(privateEdge));
                        if (exitFlag != 0)
                            mapping.putFlag(anEdge, true);
                    }
                }
            } else {
                mapping.putFlag(anEdge, true);
            }
        }
    }

    /**
     * Counts the number of flagged and unflagged edges incident to the
     * given node. Returns an array with two integer values holding
     * the number of flagged and unflagged edges, respectively.
     */
    private int[] countMarkedEdges(Node node, LayoutState state)
    {
        // A set flag stops counting after the first edge.
        int exitFlag = Constants.exitFlag;

        // counts[0] is flagged edges, counts[1] unflagged ones.
        int[] counts = new int[2];
        EdgeCursor incident = node.incident();

        while (incident.valid()) {
            if (state.isFlagged(incident.current())) {
                counts[0]++;

                if (exitFlag != 0) {
                    counts[1]++;
                }
            } else {
                counts[1]++;
            }
            incident.next();
            if (exitFlag != 0) break;
        }
        return counts;
    }
}
