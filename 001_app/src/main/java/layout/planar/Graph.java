package layout.planar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;

/**
 * A planar embedding of a graph. Every edge of the embedding has a mirror edge that joins the
 * same nodes the other way, and the order of the outgoing edges around a node is the cyclic
 * order of the embedding there. A face is the cycle of edges in which an edge is followed by the
 * outgoing edge after its mirror at its target.
 */
public class Graph {

  private app.graph.Graph graph;
  private EdgeMap mirrors;
  private EdgeMap reversed;
  private EdgeMap dummies;
  private EdgeMap faceMap;
  private EdgeMap segments;
  private EdgeMap origins;
  public LinkedItemList faceList = new LinkedItemList();
  private Face outerFace;
  private EdgeMapping reembedder;
  private ArrayList handlers = new ArrayList();

  /**
   * Creates an embedding of the given graph. Its edges get mirrors through connectEdges or
   * reverseEdge, and its faces through updateFaces.
   */
  public Graph(app.graph.Graph graph) {
    this.graph = graph;
    mirrors = graph.createEdgeMap();
    reversed = graph.createEdgeMap();
    dummies = graph.createEdgeMap();
    faceMap = graph.createEdgeMap();
    segments = graph.createEdgeMap();
    origins = graph.createEdgeMap();
  }

  public app.graph.Graph getGraph() {
    return graph;
  }

  public app.graph.Graph getLayoutGraph() { return getGraph(); }
  public app.graph.Graph graph() { return getGraph(); }

  /**
   * Makes the two edges mirrors of each other.
   */
  public void connectEdges(Edge e1, Edge e2) {
    mirrors.set(e1, e2);
    mirrors.set(e2, e1);
  }

  public void linkEdges(Edge e1, Edge e2) { connectEdges(e1, e2); }

  /**
   * Marks the given new edge as the reversed one of its pair.
   */
  public void registerEdge(Edge e) {
    reversed.setBool(e, true);
  }

  /**
   * Returns the mirror of the given edge, or null if it has none.
   */
  public Edge getReverseEdge(Edge e) {
    return (Edge) mirrors.get(e);
  }

  public Edge mirrorEdge(Edge e) { return getReverseEdge(e); }
  public Edge getMirrorEdge(Edge e) { return getReverseEdge(e); }
  public Edge getTwin(Edge e) { return getReverseEdge(e); }
  public Edge getReverse(Edge e) { return getReverseEdge(e); }
  public Edge getDownEdge(Edge e) { return getReverseEdge(e); }
  public Edge mapEdge(Edge e) { return getReverseEdge(e); }

  /**
   * Returns the mirror of the given edge and creates it first if the edge has none yet. A created
   * mirror counts as reversed.
   */
  public Edge reverseEdge(Edge e) {
    Edge r = getReverseEdge(e);
    if (r == null) {
      r = graph.createEdge(e.target(), e.source());
      reversed.setBool(r, true);
      connectEdges(e, r);
    }
    return r;
  }

  public Edge mirrorOf(Edge e) { return reverseEdge(e); }
  public Edge twinOf(Edge e) { return reverseEdge(e); }

  /**
   * Returns true if the edge is the reversed one of its pair.
   */
  public boolean isReversedEdge(Edge e) {
    return reversed.getBool(e);
  }

  public boolean isMirror(Edge e) { return isReversedEdge(e); }

  /**
   * Registers a handler that is told when an edge is split into parts and when an edge is
   * embedded into a face.
   */
  public void addHandler(PathHandler handler) {
    handlers.add(handler);
  }

  public void setPathHandler(PathHandler handler) { addHandler(handler); }

  public void removeHandler(PathHandler handler) {
    handlers.remove(handler);
  }

  /**
   * Unlinks the given edge from its mirror and removes the reversed one of the two from the graph.
   */
  public void clearEdge(Edge e) {
    Edge r = getReverseEdge(e);
    if (r != null) {
      mirrors.set(e, null);
      mirrors.set(r, null);
      Edge reversedOne = isReversedEdge(e) ? e : r;
      if (graph.contains(reversedOne)) {
        graph.removeEdge(reversedOne);
      }
    }
  }

  /**
   * Unlinks every edge from its mirror, see clearEdge.
   */
  public void unlinkAll() {
    Edge[] edges = graph.getEdgeArray();
    for (int i = 0; i < edges.length; i++) {
      if (graph.contains(edges[i])) {
        clearEdge(edges[i]);
      }
    }
  }

  /**
   * Marks the edge as a dummy edge.
   */
  public void addEdge(Edge e) {
    dummies.setBool(e, true);
  }

  /**
   * Takes the dummy mark from the edge.
   */
  public void removeEdge(Edge e) {
    dummies.setBool(e, false);
  }

  public void markEdge(Edge e) { addEdge(e); }

  public boolean isDummy(Edge e) {
    return dummies.getBool(e);
  }

  public void setFlag(Edge e, boolean flag) {
    dummies.setBool(e, flag);
  }

  /**
   * Returns a new store for values of faces.
   */
  public NodeValueSetter getFaceSetter() {
    return new HashPropertyMap();
  }

  /**
   * Returns a cursor over the faces.
   */
  public KeyedCursor faces() {
    return new KeyedCursorImpl(faceList);
  }

  public Face getFace(Edge e) {
    return (Face) faceMap.get(e);
  }

  public void setFace(Edge e, Face f) {
    faceMap.set(e, f);
  }

  /**
   * Makes the mapping give the edge that follows an edge on its face, in place of the order of
   * the outgoing edges, and computes the faces again.
   */
  public void addReembedder(EdgeMapping mapping) {
    reembedder = mapping;
    updateFaces();
  }

  /**
   * Traces the face that starts with the given edge by the mapping and adds it to the faces. The
   * marks, by edge index, tell the edges traced so far: for a marked edge no face is traced, and
   * its face is returned.
   */
  public Face traceFace(Edge e, EdgeMapping mapping, boolean[] traced) {
    if (traced[e.index()]) {
      return getFace(e);
    }
    Face f = new Face();
    Edge edge = e;
    do {
      f.add(edge);
      faceMap.set(edge, f);
      traced[edge.index()] = true;
      edge = mapping.map(edge);
    } while (edge != e);
    faceList.add(f);
    return f;
  }

  /**
   * Returns the face of the given edge and traces it first if the edge has none yet.
   */
  public Face createFace(Edge e) {
    Face f = getFace(e);
    if (f == null) {
      f = new Face();
      Edge edge = e;
      do {
        f.add(edge);
        faceMap.set(edge, f);
        edge = nextInFace(edge);
      } while (edge != e);
      faceList.add(f);
    }
    return f;
  }

  /**
   * Computes all faces again from the cyclic order around the nodes. The outer face becomes the
   * new face of an edge of the former outer face.
   */
  public void updateFaces() {
    Edge outerEdge = null;
    if (outerFace != null) {
      for (EdgeCursor ec = outerFace.edges(); ec.ok() && outerEdge == null; ec.next()) {
        if (graph.contains(ec.edge()) && getReverseEdge(ec.edge()) != null) {
          outerEdge = ec.edge();
        }
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      faceMap.set(ec.edge(), null);
    }
    faceList.clear();
    outerFace = null;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (getReverseEdge(ec.edge()) != null) {
        createFace(ec.edge());
      }
    }
    if (outerEdge != null) {
      outerFace = getFace(outerEdge);
    } else if (!faceList.isEmpty()) {
      outerFace = (Face) faceList.first();
    }
  }

  public void clearFaces() { updateFaces(); }
  public void refresh() { updateFaces(); }
  public void refreshFaces() { updateFaces(); }
  public void reset() { updateFaces(); }

  public void setOuterFace(Face f) {
    outerFace = f;
  }

  public Face getOuterFace() {
    return outerFace;
  }

  /**
   * Makes the face of the given edge the outer face.
   */
  public void setLeadingEdge(Edge e) {
    setOuterFace(getFace(e));
  }

  public void restoreEdges(Edge e) { setLeadingEdge(e); }

  /**
   * Returns the edges of the outer face.
   */
  public EdgeList getEdgeList() {
    return new EdgeList(outerFace.edges());
  }

  /**
   * Splits the edge and its mirror by a new node and returns it. The halves keep the place of the
   * split edges at their old ends and on their faces, the reversed mark of the edge they
   * replace and its origin. The first out-edge of the new node leads on to the old target.
   */
  public Node splitEdge(Edge e) {
    Edge m = getReverseEdge(e);
    Node u = e.source();
    Node v = e.target();
    Node n = graph.createNode();
    Edge e1 = graph.createEdge(u, e, n, null, 0, 0);
    Edge m1 = graph.createEdge(v, m, n, null, 0, 0);
    Edge e2 = graph.createEdge(n, null, v, e, 0, 0);
    Edge m2 = graph.createEdge(n, null, u, m, 0, 0);
    connectEdges(e1, m2);
    connectEdges(e2, m1);
    Edge[] parts = new Edge[] {e1, e2};
    for (int i = 0; i < handlers.size(); i++) {
      ((PathHandler) handlers.get(i)).setPredecessors(e, parts);
    }
    reversed.setBool(e1, isReversedEdge(e));
    reversed.setBool(e2, isReversedEdge(e));
    reversed.setBool(m1, isReversedEdge(m));
    reversed.setBool(m2, isReversedEdge(m));
    Edge origin = getOrigin(e);
    origins.set(e1, origin);
    origins.set(e2, origin);
    origins.set(m1, origin);
    origins.set(m2, origin);
    replaceOnFace(e, e1, e2);
    replaceOnFace(m, m1, m2);
    graph.removeEdge(e);
    graph.removeEdge(m);
    return n;
  }

  private void replaceOnFace(Edge old, Edge first, Edge second) {
    Face f = getFace(old);
    if (f != null) {
      f.replace(old, first, second);
      faceMap.set(first, f);
      faceMap.set(second, f);
    }
  }

  /**
   * Embeds the edge into the given face, which it splits, and creates its mirror. At the source
   * the edge follows the face edge ep1 if it enters there, else the face edge that enters before
   * ep1; the mirror is placed the same way at the target by ep2. Without a reference edge the
   * first face edge that enters the node is taken.
   */
  public void insertEdge(Face face, Edge e, Edge ep1, Edge ep2) {
    Edge a = enteringEdge(face, e.source(), ep1);
    if (a != null) {
      placeAfter(e.source(), e, getReverseEdge(a));
    }
    Edge b = enteringEdge(face, e.target(), ep2);
    Edge r = graph.createEdge(e.target(), (b == null) ? null : getReverseEdge(b), e.source(), null,
        0, 0);
    reversed.setBool(r, !isReversedEdge(e));
    connectEdges(e, r);
    updateFaces();
    fireEmbedded(e, face);
  }

  /**
   * Embeds the edge into the given face and creates its mirror, like insertEdge, but only the
   * given face is replaced, by the two faces that the edge splits it into: the one of the edge
   * and the one of its mirror, which are returned in this order. The reference edges are edges of
   * the face; at each end of the edge the one that enters that end is taken. The outer face stays
   * the outer face if it is not the split one.
   */
  public Face[] splitFace(Face face, Edge e, Edge ref1, Edge ref2) {
    if (ref1.target() != e.source()) {
      Edge t = ref1;
      ref1 = ref2;
      ref2 = t;
    }
    placeAfter(e.source(), e, getReverseEdge(ref1));
    Edge r = graph.createEdge(e.target(), getReverseEdge(ref2), e.source(), null, 0, 0);
    reversed.setBool(r, !isReversedEdge(e));
    connectEdges(e, r);
    for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
      faceMap.set(ec.edge(), null);
    }
    faceList.remove(face);
    Face[] split = new Face[] {createFace(e), createFace(r)};
    if (outerFace == face) {
      outerFace = split[0];
    }
    fireEmbedded(e, face);
    return split;
  }

  /**
   * Tells the handlers that the edge was embedded into the given face.
   */
  private void fireEmbedded(Edge e, Face face) {
    Face[] before = new Face[] {face};
    Face[] after = new Face[] {getFace(e), getFace(getReverseEdge(e))};
    for (int i = 0; i < handlers.size(); i++) {
      ((PathHandler) handlers.get(i)).setLabels(e, before, after);
    }
  }

  /**
   * Returns true if the cyclic order of the edges is a planar embedding: by Euler's formula,
   * every connected part of the edges that have a mirror, with n nodes, m edges (an edge and its
   * mirror count once) and f faces, has n - m + f = 2.
   */
  public boolean isPlanar() {
    int n = graph.nodeCount();
    int[] part = new int[n];
    for (int i = 0; i < n; i++) {
      part[i] = i;
    }
    boolean[] used = new boolean[n];
    int mirrored = 0;
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (getReverseEdge(e) != null) {
        mirrored++;
        used[e.source().index()] = true;
        used[e.target().index()] = true;
        part[root(part, e.source().index())] = root(part, e.target().index());
      }
    }
    int nodes = 0;
    int parts = 0;
    for (int i = 0; i < n; i++) {
      if (used[i]) {
        nodes++;
        if (root(part, i) == i) {
          parts++;
        }
      }
    }
    int faces = 0;
    boolean[] traced = new boolean[graph.edgeCount()];
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!traced[e.index()] && getReverseEdge(e) != null) {
        faces++;
        Edge edge = e;
        do {
          traced[edge.index()] = true;
          edge = nextInFace(edge);
        } while (edge != e);
      }
    }
    return nodes - mirrored / 2 + faces == 2 * parts;
  }

  private static int root(int[] part, int i) {
    while (part[i] != i) {
      i = part[i];
    }
    return i;
  }

  /**
   * Embeds the edge between the given reference edges at its ends, see insertEdge.
   */
  public void embedEdge(Edge e, Edge prevEdge, Edge nextEdge) {
    Edge ref = (prevEdge != null) ? prevEdge : nextEdge;
    insertEdge((ref == null) ? null : getFace(ref), e, prevEdge, nextEdge);
  }

  /**
   * Gives the self-loop a mirror right after it at its node. In a given face the loop is placed
   * where the face enters the node. The faces are not updated.
   */
  public void embedSelfLoop(Face face, Edge loop) {
    Node v = loop.source();
    Edge a = enteringEdge(face, v, null);
    if (a != null) {
      placeAfter(v, loop, getReverseEdge(a));
    }
    Edge r = graph.createEdge(v, loop, v, null, 0, 0);
    reversed.setBool(r, true);
    connectEdges(loop, r);
  }

  /**
   * Returns the face edge that enters the node: ref if it enters there, the edge before ref if
   * ref leaves there, else the first face edge that enters the node.
   */
  private Edge enteringEdge(Face face, Node v, Edge ref) {
    if (face == null) {
      return null;
    }
    if (ref != null && ref.target() == v) {
      return ref;
    }
    Edge before = face.edgeList().last();
    for (EdgeCursor ec = face.edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      if (ref != null ? edge == ref : edge.source() == v) {
        return before;
      }
      before = edge;
    }
    return null;
  }

  /**
   * Moves the outgoing edge e of v right after ref in the order around v.
   */
  private void placeAfter(Node v, Edge e, Edge ref) {
    final HashMap positions = new HashMap();
    int pos = 0;
    for (EdgeCursor ec = v.outEdges(); ec.ok(); ec.next()) {
      if (ec.edge() != e) {
        positions.put(ec.edge(), new Integer(pos++));
        if (ec.edge() == ref) {
          positions.put(e, new Integer(pos++));
        }
      }
    }
    if (!positions.containsKey(e)) {
      return;
    }
    v.sortOutEdges(new Comparator() {
      public int compare(Object o1, Object o2) {
        return ((Integer) positions.get(o1)).intValue() - ((Integer) positions.get(o2)).intValue();
      }
    });
  }

  /**
   * Returns the edge that follows e on its face.
   */
  private Edge nextInFace(Edge e) {
    if (reembedder != null) {
      return reembedder.map(e);
    }
    Edge m = getReverseEdge(e);
    Edge next = m;
    do {
      next = next.nextOutEdge();
      if (next == null) {
        next = m.source().firstOutEdge();
      }
    } while (getReverseEdge(next) == null);
    return next;
  }

  /**
   * Returns the edge that the given edge is a segment of: the edge it was split from or routed
   * for, else the edge itself; a mirror stands for its edge.
   */
  public Edge getOrigin(Edge e) {
    Edge origin = (Edge) origins.get(e);
    if (origin != null) {
      return origin;
    }
    return (isReversedEdge(e) && getReverseEdge(e) != null) ? getReverseEdge(e) : e;
  }

  /**
   * Keeps the edges that stand for the given edge.
   */
  public void setSegments(Edge edge, Edge[] parts) {
    segments.set(edge, parts);
  }

  /**
   * Notes the given edge as the origin of the segments and of their mirrors, from the segment at
   * index first on.
   */
  public void registerSegments(Edge edge, EdgeList parts, int first) {
    for (int i = first; i < parts.size(); i++) {
      Edge part = (Edge) parts.get(i);
      origins.set(part, edge);
      origins.set(getReverseEdge(part), edge);
    }
  }
}
