package graph.bcc.split;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * Merges parallel edges of a graph: of all edges between the same two
 * nodes only one stays in the graph, the others are removed and
 * remembered for the remaining edge.
 */
public class ComponentMerger
{
    /**
     * The graph being handled.
     */
    private Graph graph;

    /**
     * A data provider marking edges with the value 1.
     */
    private DataProvider pairMarks;

    /**
     * A data provider holding a flag for edges.
     */
    private DataProvider nodeMarks;

    /**
     * A list of edges being removed from the graph.
     */
    private EdgeList groups;

    /**
     * A map storing edge list for merged edges to their descendants.
     */
    private EdgeMap indexMap;

    /**
     * Creates a new component merger.
     *
     * @param graph the graph being changed
     * @param pairMarks a provider marking edges with the value 1
     * @param nodeMarks a provider holding a flag for edges
     */
    public ComponentMerger(Graph graph, DataProvider pairMarks,
            DataProvider nodeMarks)
    {
        this.graph = graph;
        this.pairMarks = pairMarks;
        this.nodeMarks = nodeMarks;
        this.groups = new EdgeList();
        // The edge map is owned by this merger and released in commit().
        this.indexMap = graph.edgeMap();
    }

    /**
     * Groups edges having a common pair of nodes by removing all but
     * one of them. The removed edges will be stored into a list
     * for each of the remaining edges. Marked and flagged edges are
     * preferred to stay in the graph.
     */
    public void mergeParallel()
    {
        int exitFlag = Constants.exitFlag;
        // Per node, maps each neighbour to the edge kept towards it.
        NodeMap mark = graph.nodeMap();
        NodeCursor cursor = graph.nodeCursor();

        while (cursor.valid()) {
            Node node = cursor.node();
            if (exitFlag != 0) return;

            EdgeCursor incident = node.edges();
            while (incident.valid()) {
                Edge edge = incident.current();
                Node opposite = edge.opposite(node);
                Edge existing = (Edge) mark.get(opposite);

                // Seeing the same edge again, as for a self-loop, is ignored.
                if (existing != edge) {
                    if (existing == null) {
                        mark.put(opposite, edge);
                    } else {
                        // The kept edge gets its group list on first duplicate.
                        if (indexMap.get(existing) == null) {
                            indexMap.put(existing, new EdgeList());
                        }

                        // The new edge replaces the kept one if it is marked and the kept one is
                        // not, or carries a node flag and the kept one does not.
                        if (!isMarked(existing) && isMarked(edge)
                                || !nodeMarks.contains(existing)
                                && nodeMarks.contains(edge)) {
                            EdgeList list = (EdgeList) indexMap.get(existing);
                            mark.put(opposite, edge);
                            // The group list moves to the new edge, so groupSize stays correct for
                            // the survivor.
                            indexMap.put(edge, list);
                            indexMap.put(existing, null);
                            list.add(existing);
                            groups.offerFirst(existing);
                            // Removed edges are stored newest first in groups.
                            graph.removeEdge(existing);

                            if (exitFlag != 0) {
                                ((EdgeList) indexMap.get(existing)).add(edge);
                                groups.offerFirst(edge);
                                graph.removeEdge(edge);
                            }
                        } else {
                            ((EdgeList) indexMap.get(existing)).add(edge);
                            groups.offerFirst(edge);
                            graph.removeEdge(edge);
                        }
                    }
                }
                incident.next();
            }

            // Clear the marks of all neighbours again.
            incident = node.edges();
            while (incident.valid()) {
                mark.put(incident.current().opposite(node), null);
                incident.next();
            }
            cursor.next();
        }
        graph.disposeNodeMap(mark);
    }

    /**
     * Returns the size of the group for the given edge.
     *
     * @param edge the edge to check
     * @return the size of the group for the given edge
     */
    public int groupSize(Edge edge)
    {
        // Counts the edge itself plus every edge removed in its favour, e.g. three parallel edges
        // give 3.
        int size = 1;
        if (indexMap.get(edge) != null) {
            size += ((EdgeList) indexMap.get(edge)).size();
        }
        return size;
    }

    /**
     * Disposes the map being used.
     */
    public void commit()
    {
        // After this, groupSize must not be called.
        graph.disposeEdgeMap(indexMap);
    }

    /**
     * Splits the removed edges into marked and unmarked ones.
     *
     * @param state the layout state (not used)
     * @param unmarked the list receiving all unmarked removed edges
     * @param marked the list receiving all marked removed edges
     */
    public void collectEdges(layout.planar.Graph state, EdgeList unmarked, EdgeList marked)
    {
        int exitFlag = Constants.exitFlag;

        EdgeCursor cursor = groups.edgeCursor();
        while (cursor.valid()) {
            Edge edge = cursor.current();
            // Each removed edge lands in exactly one list, keeping the order of groups.
            if (isMarked(edge)) {
                marked.add(edge);

                if (exitFlag != 0) {
                    unmarked.add(edge);
                }
            } else {
                unmarked.add(edge);
            }
            cursor.next();
            if (exitFlag != 0) break;
        }
    }

    /**
     * Checks if the given edge is marked.
     */
    private boolean isMarked(Edge edge)
    {
        // Only the exact value 1 counts as marked.
        return pairMarks.getInt(edge) == 1;
    }
}
