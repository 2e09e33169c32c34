/*
 * Computes edge markings and edge sets on a Graph: a greedy cut driven by per-node capacity sums,
 * a split of edges by a computed node order, one cycle found during a depth-first search, and the
 * edges whose ends share a component label. findMinCutUnit feeds computeMinCut a constant
 * capacity, so its sums reduce to edge counts. Results go into a caller's EdgeMap or a new
 * EdgeList. Each method that reads GraphComponents.cancelled copies it once at entry, so its loops
 * stop only on the value seen at that moment.
 */
package app.tree;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.util.DataFactory;
import app.util.GraphFactory;
import graph.layout.queue.GraphPathQueue;

public class FlowAlgorithms {


    /**
     * Every edge gets capacity 1.0, so a node's sums equal its in- and out-degree; e.g. three
     * incoming and one outgoing edge give key 1.0, and popped with those sums the node has its
     * outgoing edge cut.
     */
    public static void findMinCutUnit(Graph g, EdgeMap cuts){
        DataProvider caps = DataFactory.createConstantProvider(new Double(1.0));
        computeMinCut(g,cuts,caps);
    }

    /**
     * Marks every edge whose source comes before its target in the
     * order computed by {@link GraphSorter#computeOrder}.
     * @param graph  input graph
     * @param cuts   mark edges
     */
    public static void markCutEdges(Graph graph, EdgeMap cuts){
        // The order array is indexed by node index; an edge is marked only when its source's entry
        // is strictly smaller, e.g. 0 to 2 gives true, while 2 to 0 or equal entries give false.
        boolean leave = GraphComponents.cancelled;
        int[] order = new int[graph.nodeCount()];
        GraphSorter.computeOrder(graph,order);
        EdgeCursor cur = graph.edges();
        Edge e;
        while(cur.valid()){
            e = cur.edge();
            // Each edge is reset to false first, so the map carries no value left from an earlier
            // call for any edge the cursor reaches.
            cuts.set(e,false);
            if(order[e.source().index()] < order[e.target().index()]) {
                cuts.set(e, true);
            }
            cur.next();
            if(leave) break;
        }
    }

    /**
     * Greedy edge cut: nodes are taken in order of the smaller of their
     * incoming and outgoing capacity sums. If a node's remaining incoming
     * capacity is at least its outgoing capacity, its unhandled outgoing
     * edges are marked, otherwise its unhandled incoming edges.
     * @param g        input graph
     * @param cuts     mark result edges
     * @param caps     capacities
     */
    public static void computeMinCut(Graph g, EdgeMap cuts, DataProvider caps){
        boolean leave = GraphComponents.cancelled;
        // mark  all edges as uncut
        EdgeCursor cur1 = g.edges();
        while(cur1.valid()){
            cuts.set(cur1.edge(),false);
            cur1.next();
            if(leave) break;
        }
        // init:
        boolean[] verticesDone = new boolean[g.numberOfEdges()];
        double[] sourceCaps = new double[g.nodeCount()];
        double[] sinkCaps = new double[g.nodeCount()];
        GraphPathQueue queue = new GraphPathQueue(g);
        Node node = null;
        Edge edge = null;
        boolean cond = true;
        NodeCursor nodeCur = g.nodes();
        double caps1, caps2;
        while(nodeCur.valid()){
            Node m = nodeCur.node();
            caps1 = 0;
            caps2 = 0;
            node = m;
            if(leave) break;
            edge = m.firstOutEdge();
            while (edge != null){
                caps2 += caps.getDouble(edge);
                edge = edge.nextOutEdge();
                if(leave) { cond = false; break; }
            }
            // cond turns false only when an inner loop broke on the flag, and that break ends the
            // node loop too, leaving later nodes out of the queue.
            if(!cond) break; else cond = true;
            edge = m.firstInEdge();
            while(edge != null){
                caps1 += caps.getDouble(edge);
                edge = edge.nextInEdge();
                if(leave){ cond = false; break; }
            }
            if(!cond) break; else cond = true;
            // The key is the smaller sum, e.g. in 3.0 and out 2.0 give 2.0; update later
            // recomputes the same minimum after a neighbour's sum drops.
            queue.push(m,Math.min(caps1,caps2));
            sourceCaps[m.index()] = caps2;
            sinkCaps[m.index()] = caps1;
            nodeCur.next();
            if(leave) break;
        }
        // start algorithm:
        while(!queue.isEmpty()){
            node = queue.pop();
            // True when remaining incoming capacity is not below outgoing capacity; a tie such as
            // 2.0 and 2.0 cuts the outgoing side.
            boolean c1 = sinkCaps[node.index()] >= sourceCaps[node.index()];
            Edge e;
            if(c1){
                e = node.firstOutEdge();
                while (e != null){
                    int adjacentEdge = e.index();
                    boolean visitedEdge = verticesDone[adjacentEdge];
                    if(leave) break;
                    if(!visitedEdge){
                        Node adjacentEdgeTarget = e.target();
                        int adjacentIndex = adjacentEdgeTarget.index();
                        sinkCaps[adjacentIndex] -= caps.getDouble(e);
                        cuts.set(e,true);
                        double tmp = Math.min(sinkCaps[adjacentIndex],sourceCaps[adjacentIndex]);
                        queue.update(adjacentEdgeTarget,tmp);
                        verticesDone[adjacentEdge] = true;
                    }
                    e = e.nextOutEdge();
                }
                if(leave) break;
                // Incoming edges are not cut in this branch, but each unhandled one still lowers
                // its source's outgoing sum and is flagged as handled.
                e = node.firstInEdge();
                while (e != null){
                    int adjacentEdge = e.index();
                    boolean visitedEdge = verticesDone[adjacentEdge];
                    if(leave) break;
                    if(!visitedEdge){
                        Node adjacentEdgeTarget = e.source();
                        int adjacentIndex = adjacentEdgeTarget.index();
                        sourceCaps[adjacentIndex] -= caps.getDouble(e);
                        queue.update(adjacentEdgeTarget,Math.min(sinkCaps[adjacentIndex],sourceCaps[adjacentIndex]));
                        verticesDone[adjacentEdge] = true;
                    }
                    e = e.nextInEdge();
                }
                if(leave) break;
            }
            else {
                // Mirror of the branch above: outgoing edges only lower their targets' incoming
                // sums, while the unhandled incoming edges below are the ones cut.
                e = node.firstOutEdge();
                while (e != null){
                    int adjacentEdge = e.index();
                    boolean visitedEdge = verticesDone[adjacentEdge];
                    if(leave) break;
                    if(!visitedEdge){
                        Node adjacentEdgeTarget = e.target();
                        int adjacentIndex = adjacentEdgeTarget.index();
                        sinkCaps[adjacentIndex] -= caps.getDouble(e);
                        double tmp = Math.min(sinkCaps[adjacentIndex], sourceCaps[adjacentIndex]);
                        queue.update(adjacentEdgeTarget, tmp);
                        verticesDone[adjacentEdge] = true;
                    }
                    e = e.nextOutEdge();
                }
                if(leave) break;
                e = node.firstInEdge();
                while (e != null){
                    int adjacentEdge = e.index();
                    boolean visitedEdge = verticesDone[adjacentEdge];
                    if(leave) break;
                    if(!visitedEdge){
                        Node adjacentEdgeTarget = e.source();
                        int adjacentIndex = adjacentEdgeTarget.index();
                        sourceCaps[adjacentIndex] -= caps.getDouble(e);
                        cuts.set(e, true);
                        queue.update(adjacentEdgeTarget, Math.min(sinkCaps[adjacentIndex], sourceCaps[adjacentIndex]));
                        verticesDone[adjacentEdge] = true;
                    }
                    e = e.nextInEdge();
                }
                if(leave) break;
            }
        }
    }

    /**
     * Appends each tree edge when traversed and removes the last list edge whenever an edge
     * finishes. The first traversed edge from a node whose state is VISITED_MARK trims the list to
     * the edges closing a cycle with it, appends that edge, and sets cyclic so later callbacks
     * leave the list alone.
     */
    public static EdgeList findCycle(Graph g,boolean isDirected){
        EdgeList minimalCycle = new EdgeList();
        DepthFirstSearch dfs = new DepthFirstSearch() {
            boolean cyclic = false;
            @Override
            public void onEdgeTraversed(Edge tE, Node src, boolean isTreeEdge) {
                if(cyclic) return;
                if(nodeStates.get(src) == VISITED_MARK){
                    cyclic = true;
                    int size = minimalCycle.size();
                    EdgeCursor cur = minimalCycle.cursor();
                    cur.toFirst();
                    // drop leading edges until one touches src
                    while (cur.valid()
                            && cur.edge().source() != src && cur.edge().target() != src){
                        cur.removeCurrent();
                        size--;
                    }
                    if(tE.isLoop())
                    {
                        // A self-loop is a cycle by itself, so the chain is dropped and only the
                        // loop edge is appended below.
                        minimalCycle.clear();
                    }
                    else {
                        // count the tree edges from the current node back up to src, then drop
                        // the leading edges above src
                        size = 0;
                        Node n = tE.opposite(src);
                        // Walks back from the last list edge, stepping to each edge's other end
                        // until src; e.g. with list a-b, b-c, src a and tE joining c to a, the
                        // walk counts 2, so those two edges stay and tE follows.
                        for (ListCell cell = minimalCycle.lastNode(); n != src; cell = cell.prev()){
                            n = ((Edge) cell.value()).opposite(n);
                            size++;
                        }
                        while (minimalCycle.size() > size){
                            minimalCycle.pollFirst();
                        }
                    }
                    minimalCycle.appendNode(tE);
                    return;
                }
                if(isTreeEdge) {
                    minimalCycle.appendNode(tE);
                }
            }

            @Override
            public void onEdgeFinished(Edge tE, Node src) {
                if(cyclic) return;
                minimalCycle.removeNode(minimalCycle.lastNode());
            }
        };
        dfs.setMarksPreset(isDirected);
        dfs.searchAll(g);
        return minimalCycle;
    }

    /**
     * Returns the edges whose two ends carry the same label, e.g. labels 3 and 3 keep an edge
     * while 3 and 4 drop it; directed graphs use the strong-component labelling.
     */
    public static final EdgeList getTightEdges(Graph g, boolean directed){
        boolean leave = GraphComponents.cancelled;
        EdgeList tightEdges = new EdgeList();
        NodeMap compMap = GraphFactory.createIntNodeMap(new int[g.nodeCount()]);
        if(directed){
            GraphComponents.labelStrongComponents(g,compMap);
            // With the flag already set, plain component labels overwrite the strong ones before
            // edges are checked.
            if(leave){
                GraphComponents.labelComponents(g,compMap);
            }
        }
        else GraphComponents.labelComponents(g,compMap);
        EdgeCursor cur = g.edges();
        while (cur.valid()){
            Edge e = cur.edge();
            if(compMap.getInt(e.source()) == compMap.getInt(e.target()))
                tightEdges.add(e);
            cur.next();
            if(leave) break;
        }
        return tightEdges;
    }
}
