/*
 * Adapts a LayoutStage to the PathMetric interface. measure gives each graph node a fresh
 * NodeCache and lets the core layerer fill a new Layers list. It then copies each placed node's
 * layer rank into layerIndex and removes from the graph every edge that runs from a higher layer
 * to a lower one, listing it in reversed. Layers and its inner LayerNode keep the layer order and
 * each layer's node sequence, writing a node's layer and position into its MutableNodeData through
 * ElementMapping as nodes are added, reordered or removed. NodeCache is the per-node record, with
 * a lazily built boundary list and one outline curve per side.
 */
package y.layout.hierarchic.incremental;

import app.geometry.PiecewiseLinear;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.layout.ports.PathMetric;
import app.util.GraphFactory;
import java.util.ArrayList;
import java.util.List;

public class LayeringStep implements PathMetric {
    private LayoutStage coreLayerer;

    /**
     * The constructor rejects null with a NullPointerException, while setCoreLayerer throws
     * IllegalArgumentException for the same input.
     */
    public LayeringStep(LayoutStage cl) {
        if (cl == null) {
            throw new NullPointerException();
        }
        this.coreLayerer = cl;
    }

    public int measure(LayoutGraph graph, NodeMap layerIndex,
                       EdgeList reversed) {
        // The node map must hold a NodeCache for every node before the core layerer runs, because
        // LayerNode.addNode casts the mapped value to MutableNodeData.
        final NodeMap nm = GraphFactory.createNodeMap(); // NodeCache
        final EdgeMap em = GraphFactory.createEdgeMap(); // EdgeInfo

        final ElementMapping mapping = new ElementMapping(nm, em);

        for (NodeCursor nodes = graph.nodeCursor(); nodes
                .valid(); nodes.next()) {
            nm.put(nodes.current(), new NodeCache(null, null, null));
            if (LayoutFlags.STOP_FLAG != 0) {
                break;
            }
        }

        LayerList layers = new Layers(mapping);

        coreLayerer.applyWithRouting(graph, layers, mapping);

        // Rank i is written for every node in layer i, so layerIndex only holds values for nodes
        // the core layerer placed.
        for (int i = 0; i < layers.size(); ++i) {
            LayoutGraphContext ln = layers.getLayer(i);
            for (NodeCursor path = ln.getPath().cursor(); path.valid(); path
                    .next()) {
                layerIndex.putInt(path.current(), i);
                if (LayoutFlags.STOP_FLAG != 0) {
                    break;
                }
            }
            if (LayoutFlags.STOP_FLAG != 0) {
                break;
            }
        }
        // reversed is emptied first, so after the call it lists only the edges removed by this
        // run.
        reversed.clear();

        for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
            final Edge e = ec.edge();
            final int sl = layerIndex.getInt(e.getSource());
            if (LayoutFlags.STOP_FLAG != 0) {
                return sl;
            }
            final int tl = layerIndex.getInt(e.getTarget());
            // Edges whose source lies in a later layer than their target are taken out of the
            // graph. For example, an edge from layer 3 to layer 1 is removed and recorded, while 1
            // to 3 or 2 to 2 stays.
            if (sl > tl) {
                graph.removeEdge(e);
                reversed.add(e);
            }
            if (LayoutFlags.STOP_FLAG != 0) {
                break;
            }
        }

        // The result is the number of layers the core layerer produced.
        return layers.size();
    }

    public LayoutStage getCoreLayerer() {
        return coreLayerer;
    }

    public void setCoreLayerer(LayoutStage cl) {
        if (cl == null) {
            throw new IllegalArgumentException("null");
        }
        this.coreLayerer = cl;
    }

    /**
     * Write-side view of a node's layering data, used by LayerNode to record which layer holds the
     * node and at which position.
     */
    static interface MutableNodeData extends ConstraintInfo {
        void setLayerNode(LayoutGraphContext node);

        void setIndex(int i);

        void addNode(Node p);

        void setLayerType(SortKey lt);

        ListCell addEdge(Edge p);

        void addBoundaryEntry(ListCell cursor);

        /**
         * Stores the lane through setLayerType, so it replaces the same value that getLayerType
         * returns.
         */
        default void setTargetCoordinate(SortKey lane) { setLayerType(lane); }
    }

    /**
     * The layer rank comes from the layer node and the position inside the layer from layerIndex.
     * The edge accessors throw here; a node of the graph belongs to no other node.
     */
    static abstract class AbstractNodeData implements MutableNodeData {
        /**
         * Set by LayerNode.addNode. getLayerIndex dereferences it, so it must be set before the
         * rank is read.
         */
        LayoutGraphContext layerNode;
        /**
         * Position of the node inside its layer's node list, not its layer rank.
         */
        int layerIndex;
        final PenaltyWeights layers;
        SortKey layerType;
        /**
         * Holds only the last node passed to addNode; each call replaces the previous one.
         */
        Node sourcePort;

        AbstractNodeData(PenaltyWeights layers, SortKey type) {
            this.layers = layers;
            layerType = type;
        }

        public LayoutFlags.PortMode getPortMode() {
            return LayoutFlags.PortMode.DEFAULT;
        }

        public final SortKey getLayerType() {
            return layerType;
        }

        public final PenaltyWeights getLayers() {
            return layers;
        }

        public Edge getEdge() {
            throw new UnsupportedOperationException();
        }

        public Node getAssociatedNode() {
            return null;
        }

        public int getLayerIndex() {
            return layerNode.getRank();
        }

        public Node getGroupNode() {
            return null;
        }

        public int getListIndex() {
            return layerIndex;
        }

        public void setEdge(Edge _edge) {
            throw new UnsupportedOperationException();
        }

        public void setAssociatedNode(Node port) {
            throw new UnsupportedOperationException();
        }

        public void setLayerNode(LayoutGraphContext node) {
            layerNode = node;
        }

        public void setIndex(int i) {
            layerIndex = i;
        }

        public LayerList getParent() {
            return null;
        }

        public Object getUserData() {
            return null;
        }

        public Node getPort() {
            return sourcePort;
        }

        public void addNode(Node p) {
            sourcePort = p;
        }

        public ListCell getFirstBoundary() {
            return null;
        }

        public ListCell addEdge(Edge p) {
            throw new UnsupportedOperationException();
        }

        public void addBoundaryEntry(ListCell cursor) {
            throw new UnsupportedOperationException();
        }

        public int getPath() {
            return 0;
        }

        public PiecewiseLinear getCurve(int i) {
            return null;
        }

        public PiecewiseLinear createSize(int i, NodeLayout sizeBridge) {
            throw new UnsupportedOperationException();
        }

        public void setLayerType(SortKey type) {
            layerType = type;
        }
    }

    /**
     * Resolves node and edge data by casting whatever the two maps hold. A value of another type
     * makes the lookup throw ClassCastException.
     */
    static final class ElementMapping implements LayoutContext {
        NodeMap nodeMap;
        EdgeMap edgeMap;

        public ElementMapping(NodeMap nodeMap, EdgeMap edgeMap) {
            this.nodeMap = nodeMap;
            this.edgeMap = edgeMap;
        }

        public EdgeInfo getEdgeData(Edge e) {
            return (EdgeInfo) edgeMap.getObject(e);
        }

        public ConstraintInfo getNodeData(Node node) {
            return (ConstraintInfo) nodeMap.getObject(node);
        }
    }

    /**
     * Ordered list of LayerNode objects. The dirty flag marks that some stored index fields no
     * longer match list positions, and getRank refreshes them lazily.
     */
    static final class Layers implements LayerList {
        final List layers = new ArrayList();

        final LayoutContext mapping;

        boolean dirty;

        /**
         * Returns a new, empty list that shares only the mapping; no layers are copied.
         */
        public LayerList copy() {
            return new Layers(mapping);
        }

        public LayoutGraphContext getLayer(int index) {
            return (LayoutGraphContext) layers.get(index);
        }

        /**
         * Inserting inside the list shifts later layers and marks indices dirty, while appending
         * at index size() needs no renumbering. A rank beyond size() throws. For example, with
         * three layers, assignAt(t, 1) leaves the old layer 1 at position 2 until getRank triggers
         * updateIndices.
         */
        public LayoutGraphContext assignAt(byte type, int rank) {
            if (layers.size() > rank) {
                LayerNode ln = new LayerNode(type, rank);
                layers.add(rank, ln);
                dirty = true;
                return ln;
            } else if (layers.size() == rank) {
                LayerNode ln = new LayerNode(type, rank);
                layers.add(ln);
                return ln;
            } else {
                throw new IndexOutOfBoundsException();
            }
        }

        /**
         * Removing the last layer leaves the others' indices valid, so only earlier removals set
         * dirty. The removed node gets index -1 so that a later clear() on it throws.
         */
        public void removeLayer(int rank) {
            if (rank < layers.size() - 1) {
                dirty = true;
            }
            LayerNode ln = (LayerNode) layers.remove(rank);
            ln.index = -1;
        }

        public int size() {
            return layers.size();
        }

        void updateIndices() {
            if (dirty) {
                for (int i = 0; i < layers.size(); ++i) {
                    ((LayerNode) layers.get(i)).index = i;
                    if (LayoutFlags.STOP_FLAG != 0) {
                        break;
                    }
                }
                dirty = false;
            }
        }

        Layers(LayoutContext mapping) {
            this.mapping = mapping;
        }

        final class LayerNode implements LayoutGraphContext {
            int index;
            NodeList edges = new NodeList();
            byte type;
            EdgeList boundary = new EdgeList();

            /**
             * Removes this layer from its list. Calling it again after removal throws
             * IllegalStateException.
             */
            public void clear() {
                if (index < 0) {
                    throw new IllegalStateException();
                }
                removeLayer(getRank());
            }

            public LayerNode(byte type, int rank) {
                index = rank;
                this.type = type;
            }

            /**
             * The node's position is the list size before adding, so nodes are numbered 0, 1, 2 in
             * insertion order.
             */
            public void addNode(Node node) {
                MutableNodeData nodeCache = (MutableNodeData) mapping
                        .getNodeData(node);
                nodeCache.setLayerNode(this);
                nodeCache.setIndex(edges.size());
                edges.add(node);
            }

            public int getRank() {
                if (dirty) {
                    updateIndices();
                }
                return index;
            }

            public PartitionRow getGroup() {
                return null;
            }

            public void setGroup(PartitionRow g) {
            }

            public NodeList getPath() {
                return edges;
            }

            public byte getType() {
                return type;
            }

            /**
             * Rewrites the layer's cells in place with the order of nl and renumbers each node
             * from 0. nl must have exactly as many entries as the layer, otherwise
             * IllegalArgumentException is thrown.
             */
            public void setNodes(LinkedItemList nl) {
                if (nl.size() != edges.size()) {
                    throw new IllegalArgumentException();
                }
                ListCell cursor = nl.firstNode();
                ListCell cur = edges.firstNode();
                int cnt = 0;
                while (cursor != null) {
                    Node cn = (Node) cursor.getValue();
                    cur.setValue(cn);
                    ((MutableNodeData) mapping.getNodeData(cn)).setIndex(cnt++);
                    cursor = cursor.next();
                    cur = cur.next();
                    if (LayoutFlags.STOP_FLAG != 0) {
                        break;
                    }
                }
            }

            /**
             * Drops the matching cell and renumbers the remaining nodes in order. For example,
             * removing b from a, b, c leaves a at 0 and c at 1.
             */
            public void removeNode(Node node) {
                int index = 0;
                ListCell cursor = edges.firstNode();
                while (cursor != null) {
                    final Node n = (Node) cursor.getValue();
                    if (n == node) {
                        edges.removeNode(cursor);
                        if (LayoutFlags.STOP_FLAG != 0) {
                            ((MutableNodeData) mapping.getNodeData(n))
                                    .setIndex(index);
                            ++index;
                        }
                    } else {
                        ((MutableNodeData) mapping.getNodeData(n))
                                .setIndex(index);
                        ++index;
                    }
                    cursor = cursor.next();
                    if (LayoutFlags.STOP_FLAG != 0) {
                        break;
                    }
                }
            }

            public LinkedItemList getNodeList() {
                return boundary;
            }

            /**
             * Edges appended here are the list returned by getNodeList.
             */
            public void addEdge(Edge p) {
                boundary.add(p);
            }
        }
    }

    static class NodeCache extends AbstractNodeData implements
            MutableNodeData {
        LinkedItemList boundaries;
        PiecewiseLinear sizes[];
        final LayoutFlags.PortMode portMode;

        /**
         * A null port mode is replaced with PortMode.DEFAULT, so getPortMode never returns null.
         */
        NodeCache(PenaltyWeights layers, SortKey type, LayoutFlags.PortMode portMode) {
            super(layers, type);
            if (portMode == null)
                portMode = LayoutFlags.PortMode.DEFAULT;
            this.portMode = portMode;
        }

        public LayoutFlags.PortMode getPortMode() {
            return portMode;
        }

        public byte getType() {
            return 0;
        }

        public ListCell getFirstBoundary() {
            return boundaries != null ? boundaries.firstNode() : null;
        }

        /**
         * The boundary list is created on the first call, and the returned cell is what
         * addBoundaryEntry later removes.
         */
        public ListCell addEdge(Edge p) {
            if (boundaries == null) {
                boundaries = new LinkedItemList();
            }
            return boundaries.appendNode(p);
        }

        /**
         * Removes the given cell from the boundary list. It needs a prior addEdge, since the list
         * is null until then.
         */
        public void addBoundaryEntry(ListCell p) {
            boundaries.removeNode(p);
        }

        public int getPath() {
            return boundaries != null ? boundaries.size() : 0;
        }

        /**
         * Builds each side's curve once and caches it. side must be 0 to 3. Sides 0 and 2 span the
         * width and sides 1 and 3 the height; side 1 uses the width and side 2 the height as the
         * third argument.
         */
        public PiecewiseLinear createSize(int side, NodeLayout sizeBridge) {
            if (sizes == null) {
                sizes = new PiecewiseLinear[4];
            }
            if (sizes[side] == null) {
                switch (side) {
                case 0:
                    sizes[side] = new PiecewiseLinear(0, sizeBridge.getWidth(),
                                                      0);
                    if (LayoutFlags.STOP_FLAG == 0) {
                        break;
                    }
                case 1:
                    sizes[side] = new PiecewiseLinear(0, sizeBridge.getHeight(),
                                                      sizeBridge.getWidth());
                    if (LayoutFlags.STOP_FLAG == 0) {
                        break;
                    }
                case 2:
                    sizes[side] = new PiecewiseLinear(0, sizeBridge.getWidth(),
                                                      sizeBridge.getHeight());
                    if (LayoutFlags.STOP_FLAG == 0) {
                        break;
                    }
                case 3:
                    sizes[side] = new PiecewiseLinear(0, sizeBridge.getHeight(), 0);
                }
            }
            return sizes[side];
        }

        /**
         * Returns null for any side whose curve createSize has not built yet.
         */
        public PiecewiseLinear getCurve(int index) {
            if (sizes == null) {
                return null;
            }
            return sizes[index];
        }
    }
}
