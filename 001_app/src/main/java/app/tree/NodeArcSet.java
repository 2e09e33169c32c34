/*
 * Collects nodes and arcs in append order so they can be taken out of a graph together by commitTo
 * and put back by removeFrom; it also keeps one current node, compares the two counts, and marks
 * in a map the arcs touching flagged nodes.
 */
package app.tree;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;

/**
 * Helper class holding a set of nodes and arcs that can be removed
 * from and reinserted into a graph.
 */
class NodeArcSet {
    /**
     * Both lists keep append order and do not filter duplicates.
     */
    NodeList nodes = new NodeList();
    EdgeList arcs = new EdgeList();
    Node current;

    void setCurrent(Node v) {
        current = v;
    }

    Node getCurrent() {
        return current;
    }

    void addNode(Node v) {
        nodes.appendNode(v);
    }

    void addArc(Edge e) {
        arcs.appendEdge(e);
    }

    /**
     * Removes every collected arc before any collected node, each in list order.
     */
    void commitTo(Graph graph) {
        EdgeCursor ecursor = arcs.edgeCursor();
        while (ecursor.ok()) {
                graph.removeEdge(ecursor.edge());
                ecursor.next();
        }
        NodeCursor cursor = nodes.nodeCursor();
        while (cursor.valid()) {
                graph.removeNode(cursor.node());
                cursor.advance();
        }
    }

    /**
     * Reinserts nodes before arcs, so each arc's endpoints are back in the graph when the arc
     * returns.
     */
    void removeFrom(Graph graph) {
        NodeCursor cursor0 = nodes.nodeCursor();
        while (cursor0.valid()) {
                graph.reinsertNode(cursor0.node());
                cursor0.advance();
        }
        EdgeCursor cursor = arcs.edgeCursor();
        while (cursor.ok()) {
                graph.reinsertEdge(cursor.edge());
                cursor.next();
        }
    }
    
    /**
     * True only when there is exactly one more arc than node, e.g. 3 nodes and 4 arcs, or no nodes
     * and a single arc.
     */
    boolean hasMatchingSizes() {
        return nodes.size() + 1 == arcs.size();
    }

    /**
     * Maps each arc with at least one endpoint flagged true in matchingEdges to this set; entries
     * for other arcs are left as they were.
     */
    void reportMatching(NodeMap matchingEdges, EdgeMap matchings) {
        EdgeCursor cursor = arcs.edgeCursor();
        while (cursor.ok()) {
                Edge e = cursor.edge();
                if (matchingEdges.getBool(e.source()) ||
                                matchingEdges.getBool(e.target()))
                    matchings.set(e, this);
            cursor.next();
        }
    }
            
    EdgeCursor arcIterator() {
        return arcs.edgeCursor();
    }
}
