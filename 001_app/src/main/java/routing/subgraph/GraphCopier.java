/*
 * Builds a dual of the planar embedding held by a RoutingContext: one target-graph node per face
 * and one directed edge per face edge. Two pairs of maps tie the graphs together, faces to nodes
 * both ways and original edges to copies both ways, and linkEdges and linkFace keep each pair in
 * step. reset drops the maps and empties the target graph.
 */
package routing.subgraph;

import java.util.HashMap;
import java.util.Map;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;
import app.util.GraphFactory;
import layout.planar.Face;
import layout.planar.KeyedCursor;
import routing.subgraph.tree.NodeTree;

public class GraphCopier {
    protected RoutingContext context;
    protected Graph sourceGraph;
    protected Graph targetGraph;
    protected NodeTree partition;
    /**
     * Keyed by copy edges in the target graph, giving the source edge each was made from.
     */
    private EdgeMap originalEdges;
    /**
     * Keyed by source-graph edges, giving their copies; it is registered on the source graph, so
     * reset removes it there.
     */
    private EdgeMap copyEdges;
    private Map faceToNode;
    private NodeMap nodeToFace;

    public GraphCopier(RoutingContext rc) {
        this.context = rc;
        this.sourceGraph = this.context.getGraph();
        this.partition = this.context.getPartition();
        this.targetGraph = new Graph();
        this.originalEdges = this.targetGraph.createEdgeMap();
        this.copyEdges = this.sourceGraph.createEdgeMap();
        this.faceToNode = new HashMap();
        this.nodeToFace = this.targetGraph.createNodeMap();
    }

    public void reset() {
        this.targetGraph.removeEdgeMap(this.originalEdges);
        this.sourceGraph.removeEdgeMap(this.copyEdges);
        this.faceToNode.clear();
        this.targetGraph.removeNodeMap(this.nodeToFace);
        this.targetGraph.clear();
    }

    public Edge originalEdge(Edge h) {
        return (Edge) this.originalEdges.get(h);
    }

    public Edge copyEdge(Edge h) {
        return (Edge) this.copyEdges.get(h);
    }

    public Node nodeOf(Face n) {
        return (Node) this.faceToNode.get(n);
    }

    public Face faceOf(Node y) {
        return (Face) nodeToFace.getObject(y);
    }

    public Face pathAt(Node y) { return faceOf(y); }

    protected void linkEdges(Edge ho, Edge hc) {
        this.originalEdges.put(hc, ho);
        this.copyEdges.put(ho, hc);
    }

    protected void linkFace(Face n, Node y) {
        this.faceToNode.put(n, y);
        this.nodeToFace.put(y, n);
    }

    // creates one node per face and, for each face edge, an edge to the face on its other side
    public void copy() {
        boolean trace = RoutingContext.debugMode;
        // Clearing the graph and faceToNode first lets copy run again on the same copier.
        this.targetGraph.clear();
        this.faceToNode.clear();
        this.context.registerReembedder();
        // Two passes: every face gets its node before any edge is made, since an edge needs the
        // node of the face across it to exist already.
        KeyedCursor fc = this.context.getFaces();
        while (true) {
            if (!fc.valid()) {
                // The cursor is fetched again so the edge pass starts from the first face.
                fc = this.context.getFaces();
                break;
            }
            Face n = fc.currentKey();
            this.linkFace(n, this.targetGraph.createNode());
            fc.next();
            if (trace) {
                break;
            }
        }
        while (fc.valid()) {
            Face n = fc.currentKey();
            Node y = this.nodeOf(n);
            EdgeCursor ec = n.edgeCursor();
            while (true) {
                if (!ec.valid()) {
                    fc.next();
                    break;
                }
                Edge h = ec.edge();
                Edge hr = this.context.getTwin(h);
                Node yn = this.nodeOf(this.context.findFace(hr));
                // A shared boundary therefore yields two opposite copies: with faces A and B, an
                // edge on A gives A to B and its twin on B gives B to A.
                this.linkEdges(h, this.targetGraph.createEdge(y, yn));
                ec.next();
                if (trace) {
                    break;
                }
            }
            if (trace) {
                return;
            }
        }
    }
}
