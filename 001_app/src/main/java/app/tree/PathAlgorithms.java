/*
 * Builds paths in a Graph: a depth-first path between two nodes, the longest path through a search
 * forest, a longest weighted path relaxed in topological order, forward distance propagation,
 * reachability along chosen edges, and a split into chains of nodes with one way in and one way
 * out. Results come back as EdgeLists, NodeLists or values written into caller maps.
 * findWeightedPath adds a temporary source and sink with zero-weight edges and removes both nodes
 * before its normal return. Each method that checks GraphComponents.cancelled copies it once at
 * entry. Enumerating all paths is handed to PathFinder.
 */
package app.tree;

import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.util.GraphFactory;
import app.util.PathHandler;
import app.util.WeightFunction;

public class PathAlgorithms {

    /**
     * Searches from src only and records, through onEdgeFinished, one edge per node; the path is
     * rebuilt from dst by moving to each edge's other end. E.g. pred(dst)=c-dst, pred(c)=b-c,
     * pred(b)=src-b with no entry for src yields src-b, b-c, c-dst.
     */
    public static EdgeList findPath(Graph g, Node src, Node dst, boolean undirected){
        boolean leave = GraphComponents.cancelled;
        EdgeList multiCyclePath = new EdgeList();
        NodeMap pred = g.createNodeMap();
        DepthFirstSearch dfs = new DepthFirstSearch() {
            @Override
            public void onEdgeFinished(Edge treeEdge, Node node) {
                pred.set(node,treeEdge);
            }
        };
        dfs.setMarksPreset(undirected);
        dfs.setVisitAll(false);
        dfs.searchFrom(g,src);
        Edge predEdge = (Edge)pred.get(dst);
        if(predEdge != null){
            multiCyclePath.offerFirst(predEdge);
            Node end = predEdge.opposite(dst);
            while(pred.get(end) != null){
                predEdge = (Edge)pred.get(end);
                if(predEdge == null) continue;
                end = predEdge.opposite(end);
                multiCyclePath.offerFirst(predEdge);
                if(leave) return multiCyclePath;
            }
            // A backward walk ending anywhere but src does not start at src, so its edges are
            // discarded.
            if(end != src) multiCyclePath.clear();
        }
        g.disposeNodeMap(pred);
        return multiCyclePath;
    }

    /**
     * For each node, depth is the longest chain reached through bestEdge and secondDepth the next
     * longest through another edge; the node with the largest sum of both becomes the middle of
     * the returned path.
     */
    public static EdgeList findCriticalPath(Graph g){
        boolean leave = GraphComponents.cancelled;
        NodeInfo[] infoArray = new NodeInfo[g.numberOfNodes()];
        for(int i = 0; i < infoArray.length; i++){
            infoArray[i] = new NodeInfo();
            if(leave) break;
        }
        DepthFirstSearch dfs = new DepthFirstSearch() {
            @Override
            protected void onEdgeFinished(Edge e, Node n) {
                Node other = e.opposite(n);
                NodeInfo otherInfo = infoArray[other.index()];
                NodeInfo info = infoArray[n.index()];
                // A finished n offers depth+1 to the edge's other end; a new best pushes the old
                // best down to second and returns, otherwise it may still become second. E.g.
                // centre c with leaves a then b: a gives c depth 1 via c-a, b ties at 1 and
                // becomes secondDepth 1 via c-b.
                if(info.depth + 1 > otherInfo.depth){
                    otherInfo.secondDepth = otherInfo.depth;
                    otherInfo.secondBestEdge = otherInfo.bestEdge;
                    otherInfo.depth = info.depth + 1;
                    otherInfo.bestEdge = e;
                    if(!leave) return;
                }
                if(info.depth + 1 > otherInfo.secondDepth){
                    otherInfo.secondDepth = info.depth + 1;
                    otherInfo.secondBestEdge = e;
                }
            }
        };
        dfs.setMarksPreset(false);
        dfs.searchAll(g);
        // Starting below 0 means the first node is taken even with sum 0, so start stays null only
        // for a graph with no nodes.
        int maxLength = -1;
        Node start = null;
        NodeCursor nodes = g.nodes();
        while(nodes.valid()){
            Node n = nodes.node();
            NodeInfo info = infoArray[n.index()];
            if(info.depth + info.secondDepth > maxLength){
                maxLength = info.depth + info.secondDepth;
                start = n;
            }
            nodes.next();
            if(leave) break;
        }
        EdgeList criticalPath = new EdgeList();
        if(start == null) return criticalPath;
        Node node = start;
        Edge prepend;
        // The first half follows bestEdge from start, prepending, so the list ends at start; in
        // the example this adds c-a.
        for(prepend = infoArray[node.index()].bestEdge;prepend != null; prepend = infoArray[node.index()].bestEdge){
            criticalPath.prependNode(prepend);
            node = prepend.opposite(node);
            if(leave) break;
        }
        Edge append;
        // The second half begins with secondBestEdge and then follows each reached node's
        // bestEdge; in the example it appends c-b, giving c-a, c-b.
        for(node = start, append = infoArray[node.index()].secondBestEdge;append != null; append = infoArray[node.index()].bestEdge){
            if(leave) break;
            criticalPath.appendNode(append);
            node = append.opposite(node);
            if(leave) break;
        }
        return criticalPath;
    }


    /**
     * Every edge weighs 1, so the result is the path with the most edges.
     */
    public static EdgeList findUnitWeightPath(Graph g){
        return findWeightedPath(g, new WeightFunction() {
            @Override
            public int getInt(Object o) {
                return 1;
            }
        });
    }
    
    public static EdgeList findWeightedPath(Graph g, DataProvider data){
        boolean leave = GraphComponents.cancelled;
        // An edgeless graph gives an empty path without adding the helper nodes.
        if(g.edgeCount() == 0) return new EdgeList();

        // Every node without incoming edges gets a zero-weight edge from src and every node
        // without outgoing edges one to dst, so a single longest run from src to dst covers all
        // start and end points.
        Node src = g.createNode();
        Node dst = g.createNode();
        NodeMap pred = g.createNodeMap();
        NodeMap dist = g.createNodeMap();
        EdgeMap edgeData = g.createEdgeMap();

        EdgeCursor edgeCur = g.edges();
        while(edgeCur.valid()){
            edgeData.set(edgeCur.edge(),data.getInt(edgeCur.edge()));
            edgeCur.next();
            if (leave) break;
        }

        // -1 marks a node no relaxation has reached yet; any reaching total above -1 replaces it.
        dist.set(dst,-1);
        NodeCursor nodeCur = g.nodes();
        while (nodeCur.valid()){
            Node n = nodeCur.node();
            if(n != src && n != dst){
                dist.set(n,-1);
                if(n.inDegree() == 0){
                    Edge e = g.createEdge(src,n);
                    edgeData.set(e,0);
                }
                if(n.outDegree() == 0){
                    Edge e = g.createEdge(n,dst);
                    edgeData.set(e,0);
                }
            }
            nodeCur.next();
            if (leave) break;
        }

        NodeList topoSort = GraphSorter.topologicalSort(g);
        while (!topoSort.isEmpty()){
            Node n = topoSort.removeFirst();
            int nDist = dist.getInt(n);
            EdgeCursor edgeCur1 = n.outEdges();
            while (edgeCur1.valid()){
                Edge e = edgeCur1.edge();
                Node adj = e.target();
                int adjDist = dist.getInt(adj);
                // Keeps the larger total, so each dist grows to the longest weighted distance;
                // e.g. nDist 4 and weight 1 against adjDist 3 store 5 and record e as pred.
                boolean pr = (nDist + edgeData.getInt(e)) > adjDist;
                if(leave) break;
                if(pr){
                    dist.set(adj,nDist + edgeData.getInt(e));
                    pred.set(adj,e);
                }
                edgeCur1.next();
                if(leave) break;
            }
        }

        EdgeList path = new EdgeList();
        // Rebuilds from the real node before dst; the edge coming from src ends the loop without
        // being prepended, so neither helper edge appears. E.g. src-a, a-b, b-dst yields just a-b.
        Node n = ((Edge)pred.get(dst)).source();
        while(n != src){
            Edge e = (Edge)pred.get(n);
            n = e.source();
            if (n == src) continue;
            path.prependNode(e);
            if(leave) return path;
        }
        g.removeNode(src);
        g.removeNode(dst);
        g.disposeNodeMap(dist);
        g.disposeNodeMap(pred);
        g.disposeEdgeMap(edgeData);
        return path;
    }

    /**
     * Every node starts at -100.0 and start at 0.0; in topological order each edge set in
     * maskedEdges raises its target to the source's value plus weight when that is larger, and
     * every node passes its value on, reached from start or not.
     */
    public static void propagateDistances(Graph g, Node start, EdgeMap edgeWeight,
                                          NodeMap distanceToAdapt, EdgeMap maskedEdges){
        boolean leave = GraphComponents.cancelled;
        NodeList topologicalSort = GraphSorter.topologicalSort(g);
        NodeCursor nodeCur = topologicalSort.cursor();
        while (nodeCur.valid()){
            distanceToAdapt.set(nodeCur.node(),-100.0);
            nodeCur.next();
            if (leave) break;
        }
        distanceToAdapt.set(start,0.0);
        nodeCur = topologicalSort.cursor();
        while (nodeCur.valid()){
            Node n = nodeCur.node();
            double nDist = distanceToAdapt.getDouble(n);
            EdgeCursor edgeCur = n.outEdges();
            while (edgeCur.valid()){
                Edge e = edgeCur.edge();
                // pr marks edges to skip: those false in maskedEdges and those that would not
                // raise the target. E.g. 0.0 plus weight 2.0 against -100.0 stores 2.0; against
                // 3.0 nothing changes.
                boolean pr = !maskedEdges.getBoolean(e) || nDist + edgeWeight.getDouble(e) <= distanceToAdapt.getDouble(e.target());
                if(leave) break;
                if(pr){ edgeCur.next(); continue; }
                distanceToAdapt.set(e.target(), nDist + edgeWeight.getDouble(e));
                edgeCur.next();
                if(leave) break;
            }
            nodeCur.next();
            if(leave) break;
        }
    }

    /**
     * The first node comes from how the first two edges meet: if the first edge's source also
     * touches the second edge, the list starts at its target. E.g. edges stored as v-u then v-w
     * give u, v, w; each later node is the far end of the next edge from the last node added. An
     * empty path gives an empty list.
     */
    public static NodeList getPathNodes(EdgeList path){
        boolean leave = GraphComponents.cancelled;
        NodeList pathNodes = new NodeList();
        if (!path.isEmpty()) {
            ListCell lc = path.firstNode();
            Edge ic = (Edge) lc.info();
            if (path.size() > 1) { // more than one edge
                ListCell lc2 = lc.next();
                Edge ic2 = (Edge) lc2.info();
                Node n1, n2 = null;
                if (ic.source() == ic2.source()
                        || ic.source() == ic2.target()) {
                    n1 = ic.target();
                    n2 = ic.source();
                } else {
                    n1 = ic.source();
                    n2 = ic.target();
                }
                pathNodes.add(n1);
                pathNodes.add(n2); // adds first two nodes
                Node lastN = n2;
                lc = lc2;
                while (lc != null) {
                    ic = (Edge) lc.info();
                    n1 = ic.opposite(lastN);
                    if(leave) break;
                    lastN = n1;
                    pathNodes.add(n1);
                    lc = lc.next();
                    if(leave) return pathNodes;
                }
            }
            else { // one edge
                pathNodes.add(ic.source());
                pathNodes.add(ic.target());
            }
        }
        return pathNodes;
    }


    /**
     * Walks order once, marking targets of included out-edges of marked nodes, so order must list
     * each node after every node with an included edge into it. It returns dst's mark as soon as
     * dst comes up, or after the full walk if it never does. E.g. order src, a, dst with src-a
     * included and a-dst not gives false.
     */
    public static boolean isReachable(Graph g, NodeList order, Node src, Node dst, EdgeMap include){
        boolean result = true;
        boolean leave = GraphComponents.cancelled;
        // determine which nodes are reachable from source
        NodeMap y = g.createNodeMap();

        NodeCursor nodeCur = g.nodes();
        while (nodeCur.valid()){
            y.set(nodeCur.node(),false);
            nodeCur.next();
            if(leave) break;
        }

        y.set(src, true);

        nodeCur = order.cursor();
        while (nodeCur.valid()){
            Node n = nodeCur.node();
            boolean found = n.equals(dst);
            if(!leave && !found){
                if(y.getBoolean(n)){
                    EdgeCursor outEdges = n.outEdges();
                    while (outEdges.valid()){
                        found = include.getBoolean(outEdges.edge());
                        if(leave) break;
                        if(found) y.set(outEdges.edge().target(),true);
                        outEdges.next();
                        if(leave) break;
                    }
                }
                nodeCur.next();
                if(!leave) continue;
            }
            if(!leave) found = y.getBoolean(dst);
            result = found;
            g.disposeNodeMap(y);
            return result;
        }
        result = y.getBoolean(dst);
        g.disposeNodeMap(y);
        return result;
    }

    /**
     * Per-node record for findCriticalPath: the two best depths offered through distinct edges and
     * those edges, zero and null until a finished neighbour raises them.
     */
    private static class NodeInfo{
        int depth;
        int secondDepth;
        Edge bestEdge;
        Edge secondBestEdge;
    }
    /**
     * Marks every edge whose source is reachable from n and whose
     * target can reach m.
     */
    public static final void markPathEdges(Graph g, Node n, Node m, EdgeMap charact){
        boolean leave = GraphComponents.cancelled;
        boolean[] y = new boolean[g.nodeCount()];
        markSuccessors(n,y);
        boolean[] x = new boolean[g.nodeCount()];
        markPredecessors(m,x);
        EdgeCursor cur = g.edges();
        Edge e;
        while(cur.valid()){
            e = cur.edge();
            // Both flags must hold, so edges off every n-to-m route, and all edges when n cannot
            // reach m, get false.
            charact.set(e,y[e.source().index()] && x[e.target().index()]);
            cur.next();
            if(leave) return;
        }
    }

    /**
     * Starting at each unvisited chain node, its two edges are followed outwards through further
     * chain nodes, which are marked visited, and the path keeps the end edges into non-chain
     * nodes. E.g. a-b, b-c, c-d where only b and c are chain nodes, started at b, gives a-b, b-c,
     * c-d. Non-chain nodes, and chain nodes whose first edge is a loop, add no path.
     */
    public static EdgeList[] decomposePaths(Graph g, boolean directed){
        boolean leave = GraphComponents.cancelled;
        LinkedItemList listOfPaths = new LinkedItemList();
        boolean[] visitedData = new boolean[g.nodeCount()];
        NodeMap visited = GraphFactory.createBooleanNodeMap(visitedData);
        NodeCursor cur = g.nodes();
        while(cur.valid()){
            Node n = cur.node();
            if(!visited.getBoolean(n)){
                EdgeList path = new EdgeList();
                if(isChainNode(n,directed)) {
                    visited.set(n,true);
                    Edge fE,e = getOtherEdge(n, null);
                    if(!e.isLoop()){
                        fE = getOtherEdge(n, e);
                        Node m = e.opposite(n);
                        path.prependNode(e);
                        boolean isVisited;
                        // extend the chain backwards through the first edge
                        while (isChainNode(m,directed)) {
                            isVisited = visited.getBoolean(m);
                            // The visited check stops the backward walk when a closed cycle leads
                            // back to n.
                            if(leave || isVisited) break;
                            visited.set(m,true);
                            e = getOtherEdge(m, e);
                            path.prependNode(e);
                            m = e.opposite(m);
                        }
                        // A closed cycle has already prepended the second edge on reaching n again.
                        if(m != n) path.appendNode(fE);
                        m = fE.opposite(n);
                        // extend the chain forwards through the second edge
                        while (isChainNode(m,directed)) {
                            isVisited = visited.getBoolean(m);
                            if(leave || isVisited) break;
                            visited.set(m,true);
                            fE = getOtherEdge(m, fE);
                            path.appendNode(fE);
                            m = fE.opposite(m);
                            if(leave) break;
                        }
                    }
                }
                if(path.size() > 0){
                    listOfPaths.add(path);
                }
            }
            cur.next();
            if(leave) break;
        }
        return (EdgeList[])listOfPaths.toArray(new EdgeList[listOfPaths.size()]);
    }

    public static Cursor createPathFinder(Graph g, Node n, Node m, boolean directed) {
        return PathFinder.pathCursor(g,n,m,directed);
    }

    /**
     * Both this and getPathsWithHandler call PathFinder.collectPaths and differ only in the
     * handler passed; here it is null.
     */
    public static EdgeList[] getPaths(Graph g, Node n, Node m, boolean directed) {
        return PathFinder.collectPaths(g,n,m,directed,null);
    }

    public static EdgeList[] getPathsWithHandler(Graph g, Node n, Node m,
                                                 boolean directed, PathHandler handler) {
        return PathFinder.collectPaths(g,n,m,directed,handler);
    }

    /**
     * Directed chain nodes have exactly one incoming and one outgoing edge; undirected ones have
     * degree 2.
     */
    static final boolean isChainNode(Node n, boolean directed){
        if(directed) return n.inDegree() == 1 && n.outDegree() == 1;
        else return n.degree() == 2;
    }
    
    /**
     * Tries first-in, first-out, last-in and last-out in turn and returns the first that exists
     * and differs from e, so e null yields the first incident edge and a two-edge node yields its
     * edge other than e; throws when no candidate qualifies.
     */
    static final Edge getOtherEdge(Node n, Edge e) {
        Edge other = n.firstInEdge();
        if (other != null && other != e) return other;
        other = n.firstOutEdge();
        if (other != null && other != e) return other;
        other = n.lastInEdge();
        if (other != null && other != e) return other;
        other = n.lastOutEdge();
        if (other != null && other != e) return other;
        throw new IllegalStateException("otherEdge failed");
    }
    
    /**
     * Recursively marks n and every node reachable from it through outgoing edges; y is indexed by
     * node index and must hold nodeCount entries.
     */
    private static void markSuccessors(Node n, boolean[]y){
        boolean leave = GraphComponents.cancelled;
        y[n.index()] = true;
        Edge e = n.firstOutEdge();
        while(e != null){
            Node m = e.target();
            if(!y[m.index()]) markSuccessors(m,y);
            e = e.nextOutEdge();
            if(leave) return;
        }
    }

    /**
     * True only if every node passes the same test as isChainNode; stops at the first node that
     * fails, and a graph with no nodes gives true.
     */
    private static boolean isSimpleGraph(Graph g, boolean directed){
        boolean leave = GraphComponents.cancelled;
        NodeCursor cur;
        boolean simple = true;
        int degree;
        if(directed){
            cur = g.nodes();
            while (cur.valid()){
                degree = cur.node().inDegree();
                if(leave) break;
                if(degree != 1 || cur.node().outDegree() != 1) {
                    simple = false;
                    break;
                }
                cur.next();
                if(leave) break;
            }
        }
        else {
            cur = g.nodes();
            while (cur.valid()){
                degree = cur.node().degree();
                if(leave) break;
                if(degree != 2) {
                    simple = false;
                    break;
                }
                cur.next();
                if(leave) break;
            }
        }
        return simple;
    }

    /**
     * Mirror of markSuccessors over incoming edges: marks n and every node that can reach it.
     */
    private static void markPredecessors(Node n, boolean[]x){
        boolean leave = GraphComponents.cancelled;
        x[n.index()] = true;
        Edge e = n.firstInEdge();
        while (e != null){
            Node m = e.source();
            if(!x[m.index()]) markPredecessors(m,x);
            e = e.nextInEdge();
            if(leave) return;
        }
    }
}
