/*
 * Assigns layers to the nodes that the COMPONENT_KEY data provider flags, fitting them into a
 * LayerList that may already hold layers. It then layers every remaining connected component on
 * its own. Flagged nodes in components that touch the existing layers are placed using an
 * auxiliary graph with one chain node per existing layer, one node per flagged node, and one bend
 * node splitting each edge between them. LayerPropagator.findPaths computes distances over that
 * graph. Those distances decide where empty layers are inserted and which layer each flagged node
 * joins. Components with no node in the existing layers are then passed, one at a time, to
 * componentLayerer, and merger folds each result back into layers.
 */
package y.layout.hierarchic.incremental;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.ports.BaseLayerer;
import app.tree.GraphComponents;
import app.tree.LayerPropagator;
import app.util.GraphHider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IncrementalLayerer implements LayoutStage {

    /**
     * Default stage used to layer each separate component; applyOptions or setComponentLayerer can
     * replace it.
     */
    private LayoutStage componentLayerer = new IncrementalLayouterStage(
            new BaseLayerer());
    private LayeredComponentsMerger merger = new PortStyle();

    /**
     * Replaces the component layerer or the merger only when the option value has the expected
     * type. A missing key or a value of another type leaves the current setting unchanged.
     */
    void applyOptions(Map options) {
        if (options.get("IncrementalLayerer.separateComponentsLayerer") instanceof LayoutStage) {
            setComponentLayerer((LayoutStage) options
                    .get("IncrementalLayerer.separateComponentsLayerer"));
        }
        if (options.get("IncrementalLayerer.layeredComponentsMerger") instanceof LayeredComponentsMerger) {
            setMerger((LayeredComponentsMerger) options
                    .get("IncrementalLayerer.layeredComponentsMerger"));
        }
    }

    public void applyWithRouting(LayoutGraph graph, LayerList layers,
                                 LayoutContext mapping) {
        // With no COMPONENT_KEY provider the method returns at once and leaves layers and the
        // graph untouched.
        final DataProvider components = graph
                .getDataProvider(LayoutFlags.COMPONENT_KEY);
        if (components == null) {
            return;
        }

        // Collects the flagged nodes in graph order. Like every loop in this method, it stops
        // early once LayoutFlags.STOP_FLAG is nonzero.
        ArrayList nodes = new ArrayList(64);
        for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
            final Node n = nc.current();
            if (components.getBoolean(n)) {
                nodes.add(n);
            }
            if (LayoutFlags.STOP_FLAG != 0) {
                break;
            }
        }
        final Graph edgeGraph = new Graph();
        final NodeMap nodeIds = graph.createNodeMap(); // component ids
        // nodeIds receives each node's component index, and labelComponents returns the number of
        // components. ids then maps a component index to the group id it will use, starting as the
        // identity, e.g. ids = {0, 1, 2} for three components.
        final int componentCount = GraphComponents.labelComponents(graph,
                nodeIds);
        final int ids[] = new int[componentCount];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = i;
            if (LayoutFlags.STOP_FLAG != 0)
                break;
        }

        // Maps a graph node, by its index, to its node in edgeGraph. The slot stays null for nodes
        // that are neither in an existing layer nor flagged.
        final Node coupling[] = new Node[graph.getNodeCount()];
        final EdgeMap lengths = edgeGraph.createEdgeMap(); // int
        final EdgeMap costs = edgeGraph.createEdgeMap(); // int
        final NodeMap distances = edgeGraph.createNodeMap(); // int
        final NodeMap bendPointCache = edgeGraph.createNodeMap(); // bool

        // nodes2[i] is the auxiliary node standing for existing layer i.
        final Node nodes2[] = new Node[layers.size()]; // cache
        final int bendPoDistance = 1;
        // constraintPriority exceeds the number of layers plus flagged nodes. maxRank starts there
        // and only grows, taking the largest layer degree sum seen in step 1.
        final int constraintPriority = (layers.size() + nodes.size() + 2);
        int maxRank = constraintPriority;
        // currentId is the component index of the first node in layer 0, or -1 when there are no
        // layers. With -1, no component id matches, so steps 2 and 3 place nothing and every
        // component goes through the separate-layering loop at the end.
        int currentId = layers.size() > 0 ? nodeIds.getInt(layers.getLayer(0)
                .getPath().first())
                : -1;
        final int originalId = currentId;
        // 1. add layer constraints
        for (int i = 0; i < nodes2.length; ++i) {
            final Node n = edgeGraph.createNode();
            nodes2[i] = n;

            int degree = 0;
            for (ListCell cursor = layers.getLayer(i).getPath()
                    .firstNode(); cursor != null; cursor = cursor
                    .next()) {
                final Node node = (Node) cursor.getValue();
                degree += node.getDegree();
                coupling[node.getIndex()] = n;
                // Every component that has a node in an existing layer is redirected to currentId.
                // This is how such a component later gets skipped in the separate-layering loop.
                ids[nodeIds.getInt(node)] = currentId;
                if (LayoutFlags.STOP_FLAG != 0) {
                    break;
                }
            }

            // Chains consecutive layer nodes with cost 1 and a length equal to the degree sum of
            // the later layer. For example, two layers whose nodes have total degree 4 in layer 1
            // give the edge nodes2[0] to nodes2[1] a length of 4.
            if (i > 0) {
                final Edge e = edgeGraph.createEdge(nodes2[i - 1], n);
                costs.putInt(e, bendPoDistance);
                lengths.putInt(e, degree);
                maxRank = Math.max(maxRank, degree);
            }
            if (LayoutFlags.STOP_FLAG != 0) {
                break;
            }
        }

        { // 2. label independent nodes
            for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
                final Node n = nc.current();
                // A node whose component was redirected in step 1 gets originalId as its own id.
                // For example, with originalId 0 and ids[3] == 0, every node of component 3 now
                // reads 0 in nodeIds.
                if (ids[nodeIds.getInt(n)] == originalId) {
                    nodeIds.putInt(n, currentId);
                }
                if (LayoutFlags.STOP_FLAG != 0) {
                    break;
                }
            }
        }

        final List buffer = new ArrayList(nodes.size() + 32);
        // 3. connect the remaining nodes to their already placed neighbours
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            final Node n = (Node) i.next();

            // Only flagged nodes in components tied to the existing layers are placed here; the
            // others are handled by the per-component loop below.
            if (nodeIds.getInt(n) != originalId) {
                continue;
            }

            final Node v = edgeGraph.createNode();
            coupling[n.getIndex()] = v;
            int degree = 0;

            for (Edge e = n.firstInEdge(); e != null; e = e.getNextIn()) {
                if (e.isLoop()) {
                    continue;
                }
                ++degree;
                // Only neighbours that already have an auxiliary node are linked. An edge between
                // two flagged nodes is therefore recorded once, when the later of the two in the
                // list is processed.
                final Node tmp = coupling[e.getSource().getIndex()];
                if (tmp == null) {
                    continue;
                }
                Edge existing = tmp.getEdgeTo(v);
                Edge ec;
                if (existing == null) {
                    ec = edgeGraph.createEdge(tmp, v);
                    buffer.add(ec);
                    lengths.putInt(ec, 1);
                    if (LayoutFlags.STOP_FLAG != 0) {
                        lengths.putInt(existing,
                                lengths.getInt(existing) + 1);
                    }
                } else {
                    // Parallel graph edges between the same pair raise the stored count instead of
                    // adding another auxiliary edge. Two edges from a placed node give a length of
                    // 2.
                    lengths.putInt(existing, lengths.getInt(existing) + 1);
                }
            }

            // Mirrors the in-edge loop for out-edges, keeping the auxiliary edge in the same
            // direction as the graph edge.
            for (Edge e = n.lastOutEdge(); e != null; e = e.getPrevOut()) {
                if (e.isLoop()) {
                    continue;
                }
                ++degree;
                final Node tmp = coupling[e.getTarget().getIndex()];
                if (tmp == null) {
                    continue;
                }
                Edge existing = v.getEdgeTo(tmp);
                Edge ec;
                if (existing == null) {
                    ec = edgeGraph.createEdge(v, tmp);
                    buffer.add(ec);
                    lengths.putInt(ec, 1);
                    if (LayoutFlags.STOP_FLAG != 0) {
                        lengths.putInt(existing,
                                lengths.getInt(existing) + 1);
                    }
                } else {
                    lengths.putInt(existing, lengths.getInt(existing) + 1);
                }
            }
        }

        // Each buffered edge e from s to t is split by a new bend node bp. bp to t gets cost 1 and
        // length count*maxRank, and e is reconnected to run from bp to s with that length times
        // constraintPriority. For example, with count 2, maxRank 10 and constraintPriority 7, the
        // lengths are 20 and 140.
        for (int i = 0; i < buffer.size(); ++i) {
            final Edge e = (Edge) buffer.get(i);
            final int length = lengths.getInt(e) * maxRank;
            final Node bp = edgeGraph.createNode();
            bendPointCache.putBoolean(bp, true);
            Edge e2 = edgeGraph.createEdge(bp, e.getTarget());
            costs.putInt(e2, bendPoDistance);
            lengths.putInt(e2, length);
            lengths.putInt(e, constraintPriority * length);
            edgeGraph.reconnectEdge(e, bp, e.getSource());
            if (LayoutFlags.STOP_FLAG != 0) {
                break;
            }
        }

        // lengths holds the pull of each edge and costs its least distance, so they go into the
        // cost and the length slot in this order
        LayerPropagator.findPaths(edgeGraph, distances, lengths, costs);
        // offset becomes the smallest distance among non-bend nodes and is used as the zero point
        // for ranks. It stays Integer.MAX_VALUE when edgeGraph has no nodes.
        int offset = Integer.MAX_VALUE;

        // first find most left node
        boolean bendPoInOrder = false;
        for (NodeCursor nc = edgeGraph.nodeCursor(); nc.valid(); nc.next()) {
            Node t = nc.current();
            // Bend nodes are skipped because they only shape the distances and never become
            // layers.
            bendPoInOrder = bendPointCache.getBoolean(t);
            if (LayoutFlags.STOP_FLAG != 0) {
                break;
            }
            if (bendPoInOrder) {
                continue;
            }
            offset = Math.min(offset, distances.getInt(t));
        }

        // walk along path
        int next = 0;
        // Inserts empty layers in front of each existing layer until its index matches its shifted
        // distance. For example, distances 0 and 2 with offset 0 insert one empty layer at index
        // 1, so the old layer 1 moves to index 2.
        for (int i = 0; i < nodes2.length; ++i) {
            final Node n = nodes2[i];
            final int actualDistance = distances.getInt(n) - offset;
            while (actualDistance > next) {
                layers.assignAt((byte) 0, next);
                ++next;
                if (LayoutFlags.STOP_FLAG != 0) {
                    break;
                }
            }
            ++next;
        }
        // and add single nodes
        for (Iterator i = nodes.iterator(); i.hasNext();) {
            final Node n = (Node) i.next();
            if (nodeIds.getInt(n) != originalId) {
                continue;
            }
            // The node joins the layer at its shifted distance, and empty layers are appended at
            // the end until that index exists.
            final Node v = coupling[n.getIndex()];
            if (v != null) {
                int d = distances.getInt(v) - offset;
                while (d >= layers.size()) {
                    layers.assignAt((byte) 0,
                                           layers.size());
                    if (LayoutFlags.STOP_FLAG != 0) {
                        break;
                    }
                }
                layers.getLayer(d).addNode(n);
            } else {
                // A node without an auxiliary node goes into layer 0, which is created first if
                // the list is empty.
                if (layers.size() == 0) {
                    layers.assignAt((byte) 0, 0);
                }
                layers.getLayer(0).addNode(n);
            }
            if (LayoutFlags.STOP_FLAG != 0) {
                break;
            }
        }

        final GraphHider hider = new GraphHider(graph, nodeIds);
        // Each component id not merged into originalId is layered alone. componentLayerer fills a
        // list obtained from layers.copy(), and merger combines that list into layers. Repeated
        // originalId entries in ids are all skipped.
        for (int i = 0; i < ids.length; ++i) {
            final int id = ids[i];
            if (id == originalId) {
                continue;
            }

            hider.deleteGroup(new Integer(id));
            LayerList componentLayers = layers.copy();
            componentLayerer.applyWithRouting(graph, componentLayers,
                                                     mapping);
            merger.merge(graph, mapping, componentLayers, layers);
            if (LayoutFlags.STOP_FLAG != 0) {
                break;
            }
        }
        // Runs once after every component has been merged.
        hider.pruneAll();
    }

    public LayoutStage getComponentLayerer() {
        return componentLayerer;
    }

    /**
     * Both setters reject null with a NullPointerException, so the two stages are never null.
     */
    public void setComponentLayerer(LayoutStage cl) {
        if (cl == null) {
            throw new NullPointerException();
        }
        componentLayerer = cl;
    }

    public LayeredComponentsMerger getMerger() {
        return merger;
    }

    public void setMerger(LayeredComponentsMerger merger) {
        if (merger == null) {
            throw new NullPointerException();
        }
        this.merger = merger;
    }
}
