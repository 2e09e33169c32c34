package graph.bcc.split;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import app.tree.ShortestPathAlgorithms;
import app.util.Bootstrap;
import java.util.List;
import layout.planar.EdgeInserter;
import layout.planar.Face;
import layout.planar.Graph;

/**
 * This class routes a path in a layout graph and initiates edge routing on
 * an EdgeRouter.
 */
public class PathBuilder {

    private Graph layoutGraph;
    private EdgeRouter router;
    private Node sourceNode, targetNode;

    private EdgeMap costMap = null;
    private EdgeMap orderMap = null;

    public PathBuilder(Graph layoutGraph, EdgeRouter router, Node sourceN,
            Node targetN) {
        this.layoutGraph = layoutGraph;
        this.router = router;
        this.sourceNode = sourceN;
        this.targetNode = targetN;
    }

    public void setCostMap(EdgeMap costMap) {
        this.costMap = costMap;
    }

    public void setOrderMap(EdgeMap orderMap) {
        this.orderMap = orderMap;
    }

    /**
     * Route the edge e using a routing graph and a shortest path algorithm.
     * @param e the edge to be routed
     * @param pathEdges the edges used to build the routing graph
     * @param cutNodes not used
     * @return Returns a list of the cross edges
     */
    protected EdgeList routePath(Edge e, EdgeList pathEdges,
            EdgeList cutNodes) {
        EdgeList result = null;
        Edge extraRoute0Edge = null;
        Edge extraRoute1Edge = null;
        Bootstrap.trace(this, 0, "Create Routing graph: ");
        // Set up the routing graph
        LayeringFlags fp3 = new LayeringFlags(layoutGraph,router);
        fp3.setCostMap(costMap);
        fp3.setOrderMap(orderMap);
        fp3.createRoutingGraph(e, pathEdges);

        app.graph.Graph route = fp3.getGraph();

        //route in the routing graph
        int startLev = fp3.getLevel(e.getSource());
        // The path ends one level below the target's level, e.g. a target at level 4 is reached
        // from level 3.
        int endLev = fp3.getLevel(e.getTarget()) - 1;

        //Create start and endNode
        Node startNode = route.createNode();
        fp3.setLabel(startNode, new StringBuffer().append("S").append(startLev).toString());
        Node endNode = route.createNode();
        fp3.setLabel(endNode, new StringBuffer().append("E").append(endLev).toString());

        //mapping between edges in routing graph and real edges
        EdgeMap routeMap = route.createEdgeMap();
        //Connect source to start node and endNode to target
        Bootstrap.trace(this, 0, "Connect start and endnode: ");
        EdgeCursor it = e.getSource().edges();
        while (it.ok()) {
            Face prev = layoutGraph.getFace(it.edge());
            List prevList = fp3.getNodes(it.edge());
            // A face's node list covers levels firstLevel to firstLevel + size - 1. For example,
            // firstLevel 2 with three nodes covers levels 2 to 4, and startLev 3 gives pos 1.
            if (fp3.getFirstLevel(prev) <= startLev
                    && fp3.getFirstLevel(prev) + prevList.size()
                    > startLev) {
                int pos = startLev - fp3.getFirstLevel(prev);
                Edge r = route.createEdge(startNode, (Node) prevList.get(pos));
                // Connector edges cost nothing, so only edges inside the routing graph decide the
                // path length.
                fp3.setCost(r, 0.0d);
                //map route edge an original graph edge
                routeMap.set(r, it.edge());
                // At the builder's own source node, a second zero-cost start edge into the
                // alternative list is added. The edge into the primary list is remembered so the
                // chosen start can be told apart later.
                if( e.getSource() == sourceNode && fp3.hasAlternative(prevList) ){
                    extraRoute0Edge = r;
                    r = route.createEdge(startNode, (Node) fp3.getAlternative(prevList).get(pos) );
                    fp3.setCost( r, 0.0d );
                    //map route edge an original graph edge
                    routeMap.set(r, it.edge());
                }
            }
            it.next();
        }

        it = e.getTarget().edges();
        while (it.ok()) {
            Face prev = layoutGraph.getFace(it.edge());
            List prevList = fp3.getNodes(it.edge());
            if (fp3.getFirstLevel(prev) <= endLev
                    && fp3.getFirstLevel(prev) + prevList.size()
                    > endLev) {
                int pos = endLev - fp3.getFirstLevel(prev);
                Edge r = route.createEdge((Node) prevList.get(pos), endNode);
                fp3.setCost(r, 0.0d);
                //map route edge an original graph edge
                routeMap.set(r, it.edge());
                // Same as at the source: the alternative end edge is only added at the builder's
                // own target node.
                if( e.getTarget() == targetNode && fp3.hasAlternative(prevList) ){
                    extraRoute1Edge = r;
                    r = route.createEdge((Node) fp3.getAlternative(prevList).get(pos), endNode);
                    fp3.setCost( r, 0.0d );
                    //map route edge an original graph edge
                    routeMap.set(r, it.edge());
                }
            }
            it.next();
        }
        //Create a shortest path
        Bootstrap.trace(this, 0, "Calculate shortest path: ");
        EdgeList shortestPath =
                ShortestPathAlgorithms.shortestPath(route,
                startNode,
                endNode,
                true,
                (DataProvider) fp3.getCosts());

        EdgeList cutEdges = new EdgeList(); //list of cross edges
        //convert to orignals
        it = shortestPath.edges();
        while (it.ok()) {
            // Route edges without an original, such as the start and end connectors, are skipped;
            // only crossed edges are collected.
            Edge org = fp3.getOriginalEdge(it.edge());
            if (org != null) {
                cutEdges.add(org);
                Bootstrap.trace(this, 0, new StringBuffer().append("Cross Edge: ").append(org).toString());
            }
            it.next();
        }
        EdgeInserter inserter = new EdgeInserter(layoutGraph);
        //Determine the edges before the first and last edge of the path
        Edge firstEdge = (Edge) routeMap.get(shortestPath.firstEdge());
        it = e.getSource().edgesFrom(firstEdge);
        it.previous();
        firstEdge = layoutGraph.getMirrorEdge(it.edge());

        Edge lastEdge = (Edge) routeMap.get(shortestPath.lastEdge());
        it = e.getTarget().edgesFrom(lastEdge);
        it.previous();
        lastEdge = layoutGraph.getMirrorEdge(it.edge());

        result = inserter.insertEdge( cutEdges,
                firstEdge,
                lastEdge,
                e);
        //Dispose routing graph
        route.disposeEdgeMap(routeMap);
        //Special Case
        if( shortestPath.firstEdge() == extraRoute0Edge ){
            Edge eor = result.firstEdge();
            if( eor.getSource() == sourceNode ){
                router.setFirstOutgoing( sourceNode, eor );
            }else{
                router.setFirstOutgoing( sourceNode, layoutGraph.getMirrorEdge(eor) );
            }
        }
        if( shortestPath.lastEdge() == extraRoute1Edge ){
            Edge eor = result.lastEdge();
            if( eor.getSource() == targetNode ){
                router.setFirstIncoming( targetNode, eor );
            }else{
                router.setFirstIncoming( targetNode, layoutGraph.getMirrorEdge(eor) );
            }
        }
        layoutGraph.refresh();
        // The selected face is the one holding the source's first outgoing edge after the refresh.
        layoutGraph.selectFace( layoutGraph.getFace(router.getFirstOutgoing( sourceNode )) );
        // Returns the crossed original edges, not the edges created by the inserter.
        return cutEdges;
    }
}
