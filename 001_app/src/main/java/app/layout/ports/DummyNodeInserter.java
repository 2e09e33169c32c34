/*
 * Wraps another layout stage and lets it lay out layers that have temporary helper nodes added.
 * Before the delegate runs, a node with an even number of edges (more than one) into the next
 * layer, or from the previous layer, gets a new node in that neighbouring layer. The new node is
 * joined to it by one edge and placed in the layer list between the two middle neighbours. After
 * the delegate returns, every added node is taken out of its layer and the graph again. Border
 * setters and the node map are forwarded to the delegate.
 */
package app.layout.ports;

import java.util.Arrays;
import java.util.Comparator;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.util.Pair;

public class DummyNodeInserter implements LayoutStage {

    protected LayoutStage delegate;
    /**
     * Pairs of each added node and the layer list it was inserted into, so they can be removed
     * afterwards.
     */
    private NodeList dummyEdges;
    protected NodeMap layerIds;
    /**
     * Maps each node, original or added, to its cell in its layer list; it lives only for one
     * layoutLayers call.
     */
    private NodeMap edgeCells;
    private NodeMap layerMap;

    public DummyNodeInserter(LayoutStage delegate) {
        this.delegate = delegate;
    }

    /**
     * The border setters keep nothing here and only forward the value to the delegate.
     */
    public void setRightBorder(double v) {
        this.delegate.setRightBorder(v);
    }

    public void setBottomBorder(double v) {
        this.delegate.setBottomBorder(v);
    }

    public void setTopBorder(double v) {
        this.delegate.setTopBorder(v);
    }
    public void setLeftBorder(double v) {
        this.delegate.setLeftBorder(v);
    }
    /**
     * The map is kept here and also passed to the delegate; layoutLayers sets the local reference
     * back to null when it ends.
     */
    public void setNodeMap(NodeMap map) {
        this.layerIds = map;
        this.delegate.setNodeMap(map);
    }

    /**
     * The layer ids must come as a NodeMap because added nodes get their layer written into it.
     * Added nodes exist only while the delegate runs: insertion, delegate layout and removal
     * happen in that order, and the temporary map and list are released afterwards.
     */
    public void layoutLayers(LayoutGraph graph, NodeList[] nodeLists, DataProvider layerIdProvider) {
        if (!(layerIdProvider instanceof NodeMap)) {
            throw new IllegalStateException("Expected NodeMap layerID!");
        }
        this.layerMap = (NodeMap) layerIdProvider;
        if (!Config.stopRequested) {
            this.edgeCells = graph.createNodeMap();
            this.dummyEdges = new NodeList();
            insertDummyNodes(graph, nodeLists, this.layerMap);
            this.delegate.layoutLayers(graph, nodeLists, this.layerMap);
            assignDummyBends(graph, nodeLists, this.layerMap);
            if (this.layerMap != layerIdProvider) {
                throw new IllegalStateException("Expected NodeMap layerID!");
            }
            graph.disposeNodeMap(this.edgeCells);
            this.edgeCells = null;
            this.dummyEdges = null;
            this.layerIds = null;
        } else {
            throw new IllegalStateException("Expected NodeMap layerID!");
        }
    }

    /**
     * Works in two passes, first down through the layers for out-edges, then up for in-edges;
     * nodes added in one layer are in its list when that layer is scanned later. Positions
     * compared below are those recorded at the start, before any insertion.
     */
    protected void insertDummyNodes(LayoutGraph graph, NodeList[] layers, NodeMap layerIdMap) {
        boolean r = Config.stopRequested;
        Edge[] edgeBuffer = new Edge[graph.edgeCount()];
        // Position of each original node within its layer, indexed by node index.
        int[] nodeIndex = new int[graph.nodeCount()];
        // remember each node's cell and its position within its layer
        for (int i = 0; i < layers.length; i++) {
            int idx = 0;
            ListCell c = layers[i].firstNode();
            while (c != null) {
                this.edgeCells.put(c.getInfo(), c);
                nodeIndex[((Node) c.getInfo()).getIndex()] = idx;
                c = c.getNext();
                idx++;
                if (r) {
                    break;
                }
            }
            if (r) {
                break;
            }
        }

        // Orders edges by the position of their source within its layer.
        Comparator targetCmp = new Comparator() {
            public int compare(Object o1, Object o2) {
                return nodeIndex[((Edge)o1).getSource().getIndex()] -
                    nodeIndex[((Edge)o2).getSource().getIndex()];
            }
        };

        // Orders edges by the position of their target within its layer.
        Comparator sourceCmp = new Comparator() {
            public int compare(Object o1, Object o2) {
                return nodeIndex[((Edge)o1).getTarget().getIndex()] -
                        nodeIndex[((Edge)o2).getTarget().getIndex()];
            }
        };
        NodeList upperLayer, lowerLayer = null;
        ListCell cell = null;

        // for nodes with an even number (> 1) of out-edges, a dummy node is inserted
        // into the next layer between the targets of the two middle edges
        int layerIndex = 0;
        while (layerIndex < layers.length - 1) {
            upperLayer = layers[layerIndex + 1];
            cell = layers[layerIndex].firstNode();
            if (r) {
                break;
            }
            while (cell != null) {
                Node node = (Node) cell.getInfo();
                // Only an even out-degree of at least 2 has two middle edges; an odd degree has
                // one middle edge and is skipped.
                if (node.outDegree() > 1 && node.outDegree() % 2 == 0) {
                    int n = 0;
                    Edge e = node.getLastOutEdge();
                    while (e != null) {
                        edgeBuffer[n] = e;
                        e = e.getPrevOut();
                        n++;
                        if (r) {
                            break;
                        }
                    }
                    // The out-edges are sorted by target position. Example: with 4 out-edges
                    // upMiddle is 1, so the middle edges are those at sorted positions 1 and 2.
                    Arrays.sort(edgeBuffer, 0, n, sourceCmp);
                    int upMiddle = (node.outDegree()/2) - 1;
                    Edge over = edgeBuffer[upMiddle];
                    ListCell c1 = (ListCell) this.edgeCells.getObject(edgeBuffer[upMiddle].getTarget());
                    ListCell c2 = (ListCell) this.edgeCells.getObject(edgeBuffer[upMiddle + 1].getTarget());
                    // When both middle targets share a cell, no node is added.
                    if (c1 != c2) {
                        // move both cells alternately towards each other to find the middle position
                        boolean advanceFirst = true;
                        // Steps c1 forward and c2 back in turn until they meet. The walk assumes
                        // c1 lies before c2 in one list, as the sort gives when both targets are
                        // in that layer. Example: cells at positions 1 and 5 step to 2, 4, 3 and
                        // meet at 3.
                        while (c1 != c2) {
                            if (advanceFirst) {
                                advanceFirst = false;
                                c1 = c1.getNext();
                                if (!r) {
                                    continue;
                                }
                            }
                            advanceFirst = true;
                            c2 = c2.getPrev();
                            if (r) {
                                break;
                            }
                        }
                        // The added node goes into the next layer at the meeting cell, gets that
                        // layer's id, is joined to the node by a new edge placed with the middle
                        // edge over, and starts at location 0,0.
                        Node addedNode = graph.createNode();
                        this.dummyEdges.add(Pair.of(addedNode, upperLayer));
                        this.edgeCells.put(addedNode, upperLayer.insert(addedNode, c1));
                        layerIdMap.putInt(addedNode, layerIndex + 1);
                        graph.createEdge(node, over, addedNode, null, 0, 0);
                        graph.setLocation(addedNode, 0.0, 0.0);
                    }
                }
                cell = cell.getNext();
                if (r) {
                    break;
                }
            }
            layerIndex++;
            if (r) {
                layerIndex = layers.length - 1;
                break;
            }
        }
        // same for nodes with an even number (> 1) of in-edges, going from the last layer upwards
        boolean scheduleFirst = false;
        // A small state machine: with scheduleFirst false it picks layer layerIndex and the one
        // before it, then with it true it scans that layer and steps layerIndex down. The loop
        // starts at the last layer left by the first pass and ends once layerIndex is below 1.
        while (true) {
            int downMiddle;
            Edge under;
            if (scheduleFirst) {
                while (cell != null) {
                    Node node = (Node) cell.getInfo();
                    if (node.inDegree() > 1 && node.inDegree() % 2 == 0) {
                        int n = 0;
                        Edge e = node.getFirstInEdge();
                        while (e != null) {
                            edgeBuffer[n] = e;
                            e = e.getNextIn();
                            n++;
                            if (r) {
                                break;
                            }
                        }
                        // The in-edges are sorted by source position, so the two middle sources
                        // are found as in the first pass.
                        Arrays.sort(edgeBuffer, 0, n, targetCmp);
                        downMiddle = (node.inDegree()/2) - 1;
                        under = edgeBuffer[downMiddle];
                        ListCell c1 = (ListCell) this.edgeCells.getObject(edgeBuffer[downMiddle].getSource());
                        ListCell c2 = (ListCell) this.edgeCells.getObject(edgeBuffer[downMiddle + 1].getSource());
                        if (c1 != c2) {
                            boolean advanceFirst = true;
                            while (c1 != c2) {
                                if (advanceFirst) {
                                    advanceFirst = false;
                                    c1 = c1.getNext();
                                    if (!r) {
                                        continue;
                                    }
                                }
                                advanceFirst = true;
                                c2 = c2.getPrev();
                                if (r) {
                                    break;
                                }
                            }
                            // The added node goes into the layer before, with id layerIndex - 1,
                            // and gets an edge to the node, placed with the middle edge under.
                            Node addedNode = graph.createNode();
                            this.dummyEdges.add(Pair.of(addedNode, lowerLayer));
                            this.edgeCells.put(addedNode, lowerLayer.insert(addedNode, c1));
                            layerIdMap.putInt(addedNode, layerIndex - 1);
                            graph.createEdge(addedNode, null, node, under, 0, 0);
                            graph.setLocation(addedNode, 0.0, 0.0);
                        }
                    }
                    cell = cell.getNext();
                    if (r) {
                        break;
                    }
                }
                layerIndex--;
                if (r) {
                    return;
                }
                scheduleFirst = false;
            } else {
                if (layerIndex < 1) {
                    return;
                }
                lowerLayer = layers[layerIndex - 1];
                cell = layers[layerIndex].firstNode();
                scheduleFirst = true;
            }
        }
    }

    /**
     * Removes each added node from its layer list through the cell stored in edgeCells, then from
     * the graph, so the layers and graph hold only the original nodes once layoutLayers returns.
     */
    protected void assignDummyBends(LayoutGraph graph, NodeList[] nodeLists, NodeMap layerIdMap) {
        boolean r = Config.stopRequested;
        // take the dummy nodes out of their layers and the graph again
        ListCell c = this.dummyEdges.firstNode();
        while (c != null) {
            Pair pair = (Pair) c.getInfo();
            Node node = (Node) pair.first;
            NodeList layer = (NodeList) pair.second;
            layer.removeCell((ListCell) this.edgeCells.getObject(node));
            graph.removeNode(node);
            c = c.getNext();
            if (r) {
                break;
            }
        }
    }

    public LayoutStage getDelegate() {
        return delegate;
    }

    /**
     * A new delegate does not receive border values or a node map set earlier; they must be set
     * again.
     */
    public void setDelegate(LayoutStage delegate) {
        this.delegate = delegate;
    }
}
