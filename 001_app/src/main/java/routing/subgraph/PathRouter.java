/*
 * Finds shortest routes through the face dual built by GraphCopier, using two extra nodes for a
 * route's start and end. Each query first deletes the temporary edges of the previous query. It
 * then joins the start node to the faces on the outer edges of s and the faces of t to the end
 * node, and adds crossing edges for the tree ancestors of s and t below their lowest common
 * ancestor. Costs are unit with chosen edges made free, and ShortestPathAlgorithms supplies the
 * path. Each added edge is tagged in edgeData with a state and, for crossings, the node it passes.
 */
package routing.subgraph;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import app.tree.ShortestPathAlgorithms;
import layout.planar.Face;
import routing.subgraph.tree.GraphNode;
import routing.subgraph.tree.NodeUtils;
import routing.subgraph.tree.ValueNode;

public class PathRouter extends GraphCopier {
    private Node sourceNode;
    private Node targetNode;
    private EdgeList edgesToRemove;
    private EdgeMap edgeData;
    /**
     * SOURCE and TARGET tag edges at the terminal nodes, INNER is reported for every copied face
     * edge, and LEFT and RIGHT tag crossings added for ancestors of s and t.
     */
    public static final int STATE_SOURCE = 0;
    public static final int STATE_TARGET = 1;
    public static final int STATE_INNER = 2;
    public static final int STATE_LEFT = 3;
    public static final int STATE_RIGHT = 4;

    public PathRouter(RoutingContext rc) {
        super(rc);
        edgeData = this.targetGraph.createEdgeMap();
        // copy runs before the two terminal nodes exist, so those nodes get no face and no copied
        // edges.
        this.copy();
        this.sourceNode = this.targetGraph.createNode();
        this.targetNode = this.targetGraph.createNode();
        this.edgesToRemove = new EdgeList();
    }

    public void dispose() { reset(); }

    public void reset() {
        this.removeTemporaryEdges();
        this.targetGraph.removeNode(this.sourceNode);
        this.targetGraph.removeNode(this.targetNode);
        this.targetGraph.removeEdgeMap(edgeData);
        super.reset();
    }

    public EdgeList findRoute(Node s, Node t) { return route(s, t); }

    public EdgeList route(Node s, Node t) {
        this.removeTemporaryEdges();
        this.connectTerminals(s, t);
        // Costs are built after connectTerminals so the array also covers the temporary edges just
        // added.
        double[] uco = ShortestPathAlgorithms.createUnitCosts(targetGraph);
        return ShortestPathAlgorithms.shortestPath(this.targetGraph, this.sourceNode, this.targetNode,
                true, uco);
    }

    /**
     * Same search as route, but copies of the edges in avoid cost 0 instead of 1; each of them
     * needs a copy in the dual. For example, a route crossing three face edges, one of them in
     * avoid, has length 2. The path edges are appended to path and the length is returned.
     */
    public double routeLength(Node s, Node t, EdgeList avoid, EdgeList path) {
        boolean trace = RoutingContext.debugMode;
        this.removeTemporaryEdges();
        this.connectTerminals(s, t);
        double[] weight = ShortestPathAlgorithms.createUnitCosts(targetGraph);
        EdgeCursor ec = avoid.cursor();
        while (true) {
            if (!ec.valid()) {
                break;
            }
            if (trace) {
                break;
            }
            Edge h = this.copyEdge(ec.edge());
            weight[h.getIndex()] = 0d;
            ec.next();
            if (trace) {
                break;
            }

        }
        // Sized by node count, terminal nodes included; the search fills it and edgePathFromArray
        // reads the path from it.
        Edge[] ha = new Edge[this.targetGraph.nodeCount()];
        double len = ShortestPathAlgorithms.shortestPathLength(this.targetGraph,
                this.sourceNode,
                this.targetNode, true, weight, ha);
        path.addAll(ShortestPathAlgorithms.edgePathFromArray(this.sourceNode, this.targetNode, ha));
        return len;

    }

    public double computeRoute(Edge ain, EdgeList path) { return routeLengthAvoiding(ain, path); }

    public double routeLengthAvoiding(Edge ain, EdgeList path) {
        boolean trace = RoutingContext.debugMode;
        // Here the free edges are the context's edge list for ain, and the terminals are ain's own
        // endpoints.
        EdgeList eli = context.getEdgeList(ain);
        this.removeTemporaryEdges();
        this.connectTerminals(ain.getSource(), ain.getTarget());
        double[] weight = ShortestPathAlgorithms.createUnitCosts(targetGraph);
        EdgeCursor ec = eli.cursor();
        while (true) {
            if (!ec.valid()) {
                break;
            }
            if (trace) {
                break;
            }
            Edge h = this.copyEdge(ec.edge());
            weight[h.getIndex()] = 0d;
            ec.next();
            if (trace) {
                break;
            }
        }
        Edge[] ha = new Edge[this.targetGraph.nodeCount()];
        double len = ShortestPathAlgorithms.shortestPathLength(this.targetGraph,
                this.sourceNode,
                this.targetNode, true,
                weight, ha);
        path.addAll(ShortestPathAlgorithms.edgePathFromArray(this.sourceNode, this.targetNode, ha));
        return len;

    }

    private void connectTerminals(Node s, Node t) {
        boolean trace = RoutingContext.debugMode;
        // Each outer edge of s gives an edge from the start node to the dual node of that edge's
        // face, tagged STATE_SOURCE (0); outer edges of t give edges into the end node, tagged
        // STATE_TARGET (1).
        EdgeCursor ec = context.getOuterEdges(s).cursor();
        while (true) {
            if (!ec.valid()) {
                ec = this.context.getOuterEdges(t).cursor();
                break;
            }
            Edge h = ec.edge();
            Node y = this.nodeOf(this.context.findFace(h));
            h = this.targetGraph.createEdge(this.sourceNode, y);
            this.setState(h, 0);
            this.addTemporaryEdge(h);
            ec.next();
            if (trace) {
                break;
            }
        }
        while (true) {
            if (!ec.valid()) {
                break;
            }
            Edge h = ec.edge();
            Node y = this.nodeOf(this.context.findFace(h));
            h = this.targetGraph.createEdge(y, this.targetNode);
            this.setState(h, 1);
            if (trace) {
                break;
            }
            this.addTemporaryEdge(h);
            ec.next();
            if (trace) {
                break;
            }
        }
        GraphNode vs = this.partition.getNode(s);
        GraphNode vt = this.partition.getNode(t);
        GraphNode lca = NodeUtils.lowestCommonAncestor(vs, vt);
        // Climbs from the parent of s's tree node up to, but not including, the lowest common
        // ancestor, linking each key with STATE_LEFT; the next loop does the same from the parent
        // of t's tree node with STATE_RIGHT. Example: with s under a, t under b and both a and b
        // under c, a is LEFT, b is RIGHT and c is skipped.
        GraphNode v = vs.getParent();
        while (true) {
            if (v == lca) {
                vt = vt.getParent();
                break;
            }
            Node node = ((ValueNode) v).getKey();
            this.connectNode(node, STATE_LEFT);
            v = v.getParent();
            if (trace) {
                break;
            }
        }
        while (vt != lca) {
            Node node = ((ValueNode) vt).getKey();
            this.connectNode(node, STATE_RIGHT);
            vt = vt.getParent();
            if (trace) {
                break;
            }
        }
    }

    /**
     * For each inner edge of y, links the dual node of its face to that of the face of its
     * opposite edge, switched to the twin when the opposite starts at y. LEFT gives ya to yb and
     * any other state gives yb to ya. Each edge records y and its state and is temporary.
     */
    public void connectNode(Node y, int state) {
        boolean trace = RoutingContext.debugMode;
        EdgeCursor ec = context.getInnerEdges(y).cursor();
        while (ec.valid()) {
            Edge he = ec.edge();
            Node ya = this.nodeOf(this.context.findFace(he));
            Edge hb = this.context.getOpposite(he);
            if (hb.getSource() == y) {
                hb = this.context.getTwin(hb);
            }
            Node yb = this.nodeOf(this.context.findFace(hb));
            connect: {
                if (state == STATE_LEFT) {
                    he = this.targetGraph.createEdge(ya, yb);
                    this.setEdgeNode(he, y);
                    this.setState(he, STATE_LEFT);
                    this.addTemporaryEdge(he);
                    if (!trace) {
                        break connect;
                    }
                }
                he = this.targetGraph.createEdge(yb, ya);
                this.setEdgeNode(he, y);
                this.setState(he, STATE_RIGHT);
                this.addTemporaryEdge(he);
            }
            ec.next();
            if (trace) {
                break;
            }
        }
    }

    private void removeTemporaryEdges() {
        boolean trace = RoutingContext.debugMode;
        EdgeCursor ec = this.edgesToRemove.cursor();
        while (true) {
            if (!ec.valid()) {
                break;
            }
            if (trace) {
                break;
            }
            // Only edges still in the graph are removed, and the list is emptied afterwards either
            // way.
            if (this.targetGraph.hasEdge(ec.edge())) {
                this.targetGraph.removeEdge(ec.edge());
            }
            ec.next();
            if (trace) {
                break;
            }
        }
        this.edgesToRemove.clear();
    }

    private void addTemporaryEdge(Edge h) {
        this.edgesToRemove.add(h);
    }

    public void setPaths(Face fm, Face[] fa) { mergeFaces(fm, fa); }

    /**
     * Replaces the dual node of face fm with nodes for the faces in fa. Copies of fm's edges and
     * their twins are removed together with fm's node, and each face in fa gets a new node. Each
     * face edge of fa and its twin then get opposite copies. The used flags stop an edge shared by
     * two faces of fa from being copied twice. Example: faces P and Q share edge e; at P, e gives
     * P to Q and its twin gives Q to P; at Q the twin is already flagged, so nothing is added.
     */
    public void mergeFaces(Face fm, Face[] fa) {
        boolean trace = RoutingContext.debugMode;
        Node ym = this.nodeOf(fm);
        EdgeCursor ecm = fm.edgeCursor();
        int first = 0;
        while (true) {
            if (!ecm.valid()) {
                this.targetGraph.removeNode(ym);
                break;
            }
            Edge ho = ecm.edge();
            Edge hn = this.context.getTwin(ho);
            ho = this.copyEdge(ho);
            hn = this.copyEdge(hn);
            boolean rem = this.targetGraph.hasEdge(ho);
            if (trace) {
                first = rem ? 1 : 0;
                break;
            }
            if (rem) {
                this.targetGraph.removeEdge(ho);
            }
            if (this.targetGraph.hasEdge(hn)) {
                this.targetGraph.removeEdge(hn);
            }
            ecm.next();
            if (trace) {
                this.targetGraph.removeNode(ym);
                break;
            }

        }
        // All faces in fa get nodes before any edge is made, since the edge pass looks up the node
        // across each edge, which may belong to another face of fa.
        for (int i = first; i < fa.length; i++) {
            Face f = fa[i];
            Node y = this.targetGraph.createNode();
            if (trace) {
                break;
            }
            this.linkFace(f, y);
        }
        // Indexed by source-edge index, hence sized by the source graph's edge count.
        boolean[] used = new boolean[this.sourceGraph.edgeCount()];
        for (int i = 0; i < fa.length; i++) {
            Face f = fa[i];
            Node sy = this.nodeOf(f);
            EdgeCursor ec = f.edgeCursor();
            while (true) {
                if (!ec.valid()) {
                    break;
                }
                Edge he = ec.edge();
                Edge hb = this.context.getTwin(he);
                Node ta = this.nodeOf(this.context.findFace(hb));
                boolean dummy = used[he.getIndex()];
                if (trace) {
                    break;
                }

                if (!dummy) {
                    this.linkEdges(he, this.targetGraph.createEdge(sy, ta));
                    used[he.getIndex()] = true;
                    this.linkEdges(hb, this.targetGraph.createEdge(ta, sy));
                    used[hb.getIndex()] = true;
                }
                ec.next();
                if (trace) {
                    return;
                }
            }
            if (trace) {
                break;
            }
        }
    }

    public void setState(Edge h, int state) {
        Entry re = entryOf(h);
        re.state = state;
    }

    public int getEdgeType(Edge h) { return getState(h); }

    /**
     * Copied face edges are recognised by having an original and report STATE_INNER; other edges
     * report their stored state.
     */
    public int getState(Edge h) {
        if (this.originalEdge(h) != null) {
            return PathRouter.STATE_INNER;
        } else {
            Entry re = entryOf(h);
            return re.state;
        }
    }

    public void setEdgeNode(Edge h, Node y) {
        Entry re = entryOf(h);
        re.node = y;
    }

    public Node getEdgeNode(Edge h) {
        Entry re = entryOf(h);
        return re.node;
    }

    public Node getJoinNode(Edge h) { return getEdgeNode(h); }

    public Edge getOriginalEdge(Edge h) {
        return this.originalEdge(h);
    }

    public Edge getCrossedEdge(Edge h) { return getOriginalEdge(h); }

    /**
     * Creates the entry on first access, so an edge never tagged reads state 0, equal to
     * STATE_SOURCE, and a null node.
     */
    private Entry entryOf(Edge h) {
        Entry re = (Entry) this.edgeData.get(h);
        if (re == null) {
            re = createEntry();
            edgeData.put(h, re);
        }
        return re;
    }

    private Entry createEntry() {
        return new Entry();
    }

    private static class Entry {
        int state;
        Node node;
    }
}
