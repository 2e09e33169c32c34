package graph.bcc.split;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.tree.GraphComponents;
import app.tree.GraphUtils;
import app.util.Bootstrap;
import layout.planar.Layerer;
import app.layout.planar.PointPath;

/**
 * A class encapsulating the split of graphs into their biconnected
 * components.
 */
public class BccSplitter extends PointPath
{
    /**
     * A map holding an integer type for each edge.
     */
    private EdgeMap mapping;

    /**
     * Creates a new splitter.
     *
     * @param context the layout context
     */
    public BccSplitter(Layerer context)
    {
        super(context);
    }

    /**
     * Splits the edges of the input graph into lists. The first node of
     * each node component is removed from it; every edge incident to one
     * of the remaining nodes gets a list of its own, and all other edges
     * form one final list.
     *
     * @param state the current layout state holding the input graph
     * @return an array of the edge lists
     */
    protected EdgeList[] computeBccs(layout.planar.Graph state)
    {
        // The flag is read once; later changes to Constants.exitFlag are not seen by this call.
        int exitFlag = Constants.exitFlag;
        Graph graph = state.graph();

        int i = 0;
        // Each node list is one connected component of the graph.
        NodeList[] components = GraphUtils.nodeComponents(graph);
        // Indexed by edge index, so edge indices must lie below edgeCount().
        boolean[] edges = new boolean[graph.edgeCount()];

        while (exitFlag == 0 && i < components.length) {
            NodeList component = components[i];
            // Removing the first node means edges touching only that node and no other remaining
            // node stay unmarked.
            component.pollFirst();

            NodeCursor cursor = component.nodeCursor();
            while (exitFlag == 0 && cursor.valid()) {
                EdgeCursor incident = cursor.node().edges();
                while (exitFlag == 0 && incident.valid()) {
                    // An edge is marked if either endpoint is a remaining node; duplicates just
                    // set the flag again.
                    edges[incident.current().index()] = true;
                    incident.next();
                }
                cursor.next();
            }
            i++;
        }

        LinkedItemList result = new LinkedItemList();
        EdgeList list = new EdgeList();
        EdgeCursor cursor = graph.edgeCursor();

        int size = 0;
        while (exitFlag == 0 && cursor.valid()) {
            Edge edge = cursor.current();
            boolean mark = edges[edge.index()];

            // Every marked edge becomes a singleton list, so a component of three nodes in a path
            // yields two singleton lists.
            if (mark) {
                EdgeList apsList = new EdgeList();
                apsList.add(edge);
                result.add(apsList);

                if (exitFlag != 0) {
                    list.add(edge);
                }
            } else {
                list.add(edge);
            }
            cursor.next();
            // Tracks the size after each edge so an empty graph leaves size at 0 and adds no final
            // list.
            size = list.size();
        }

        // The shared list is only returned when it holds at least one edge.
        if (size > 0) {
            result.add(list);
        }

        Bootstrap.log(this, 0, "Result-BCCs: " + result.size());
        return (EdgeList[]) result.toArray(new EdgeList[result.size()]);
    }

    /**
     * Computes the biconnected components of the input graph. At each
     * articulation point, the first component that has at least two of
     * an outgoing type 1 edge, an incoming type 1 edge and an edge of
     * another type takes over the edges of all such components.
     *
     * @param state the layout state to process
     * @return an array of edge lists, one for each remaining component
     */
    protected EdgeList[] computeSplitComponents(layout.planar.Graph state)
    {
        // Read once; the loops below stop only if it was already set on entry.
        int exitFlag = Constants.exitFlag;
        Graph graph = state.graph();
        NodeMap nodeMap = graph.nodeMap();
        EdgeMap edgeMap = graph.edgeMap();

        // Fills edgeMap with a block index per edge and nodeMap with the nodes it reports.
        int countBccs = GraphComponents.countBlocks(graph, edgeMap, nodeMap);
        EdgeList[] bccList =
            GraphComponents.groupEdgesByLabel(graph, edgeMap, countBccs);
        Bootstrap.log(this, 0, "BCCs: " + bccList.length);

        NodeCursor cursor = graph.nodeCursor();
        while (exitFlag == 0 && cursor.valid()) {
            Node nodeAP = cursor.node();
            // Only nodes contained in nodeMap are handled as articulation points.
            boolean isApss = nodeMap.contains(nodeAP);

            if (exitFlag == 0 && isApss) {
                Bootstrap.log(this, 0, "AP: " + nodeAP);

                // One slot per block, indexed by the block index stored in edgeMap.
                boolean[] source = new boolean[countBccs];
                boolean[] target = new boolean[countBccs];
                boolean[] other = new boolean[countBccs];

                EdgeCursor incident = nodeAP.edges();
                while (exitFlag == 0 && incident.valid()) {
                    Edge edge = incident.current();
                    int index = edgeMap.index(edge);
                    // Requires setMapping to have been called; otherwise mapping is null here.
                    int type = mapping.index(edge);

                    if (exitFlag == 0) {
                        // Type 1 edges are split by direction relative to the articulation point;
                        // every other type counts as other.
                        if (type == 1) {
                            if (edge.source() == nodeAP) {
                                source[index] = true;
                            } else {
                                target[index] = true;
                                if (exitFlag != 0) {
                                    other[index] = true;
                                }
                            }
                        } else {
                            other[index] = true;
                        }
                    }
                    incident.next();
                }

                for (int i = 0; exitFlag == 0 && i < countBccs; i++) {
                    Bootstrap.log(this, 0, i + ". " + source[i] + " " +
                        target[i] + " " + other[i]);
                }

                int index = -1;
                for (int i = 0; exitFlag == 0 && i < countBccs; i++) {
                    // A block qualifies when at least two of the three flags are set; the loop
                    // stops at the second qualifying block.
                    if (target[i] && source[i] || source[i] && other[i] || target[i] && other[i]) {
                        if (index < 0)
                            index = i;
                        else
                            break;
                    }
                }

                // -1 means that no block qualifies.
                if (exitFlag == 0 && index >= 0) {
                    EdgeCursor edges = graph.edgeCursor();
                    while (exitFlag == 0 && edges.valid()) {
                        int edgeComp = edgeMap.index(edges.current());

                        // Relabels every qualifying block, including those after the second one,
                        // to the first qualifying index.
                        if (target[edgeComp] && source[edgeComp]
                            || source[edgeComp] && other[edgeComp]
                            || target[edgeComp] && other[edgeComp]) {
                            edgeMap.setIndex(edges.current(), index);
                        }
                        edges.next();
                    }
                }
            }
            cursor.next();
        }

        // Blocks emptied by relabeling keep a null slot and are skipped below.
        EdgeList[] componentLists = new EdgeList[countBccs];
        EdgeCursor ecursor = graph.edgeCursor();
        while (exitFlag == 0 && ecursor.valid()) {
            int index = edgeMap.index(ecursor.current());
            if (componentLists[index] == null) {
                componentLists[index] = new EdgeList();
            }
            componentLists[index].add(ecursor.current());
            ecursor.next();
        }

        LinkedItemList out = new LinkedItemList();
        for (int i = 0; exitFlag == 0 && i < countBccs; i++) {
            if (componentLists[i] != null)
                out.add(componentLists[i]);
        }

        // Both maps are released here, so they must not be used after this point.
        graph.disposeNodeMap(nodeMap);
        graph.disposeEdgeMap(edgeMap);

        Bootstrap.log(this, 0, "Result-BCCs: " + out.size());
        return (EdgeList[]) out.toArray(new EdgeList[out.size()]);
    }

    /**
     * Does nothing.
     */
    public void setRoot(EdgeMap root)
    {
        // NOP
    }

    /**
     * Sets the map holding the type of each edge.
     */
    public void setMapping(EdgeMap pairs)
    {
        mapping = pairs;
    }

    /**
     * Always returns null.
     */
    public Node getStart()
    {
        return null;
    }

    /**
     * Always returns null.
     */
    public Node getEnd()
    {
        return null;
    }
}
