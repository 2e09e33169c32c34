package layout.orthogonal.split;

import java.util.HashMap;

import app.geometry.Point;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeMap;
import layout.planar.KeyedCursor;

/**
 * The orthogonal representation of a planar embedding. Every edge of the embedding has an angle
 * at its source: the quarter turns, clockwise, from the edge before it in the cyclic order of the
 * source to the edge itself, which is the angle of the edge's face at that node. Every edge also
 * has the turns along it ('L' left, 'R' right, from source to target); once the turns are nodes of
 * their own, every edge has a direction. The compaction reads from it the minimum length and
 * weight of each edge, and writes the grid point of every node into it.
 */
public class LayoutGraph {

  private layout.planar.Graph embedding;
  private EdgeMap angles;
  private EdgeMap turns;
  private EdgeMap directions;
  private EdgeMap minLengths;
  private NodeMap positions;
  private NodeMap nodeTypes;
  private EdgeMap edgeStates;
  private HashMap originals = new HashMap();

  /**
   * Creates the representation of a new embedding of the given graph.
   */
  public LayoutGraph(Graph graph) {
    embedding = new layout.planar.Graph(graph);
    angles = graph.createEdgeMap();
    turns = graph.createEdgeMap();
    directions = graph.createEdgeMap();
    minLengths = graph.createEdgeMap();
    positions = graph.createNodeMap();
    nodeTypes = graph.createNodeMap();
    edgeStates = graph.createEdgeMap();
  }

  /**
   * The state that the representation keeps for an edge; subclasses of the representation keep
   * more in subclasses of it.
   */
  protected class EdgeState {
  }

  /**
   * Creates the state of an edge, when it is first asked for.
   */
  protected EdgeState createEdgeState() {
    return new EdgeState();
  }

  public EdgeState getEdgeState(Edge e) {
    EdgeState state = (EdgeState) edgeStates.get(e);
    if (state == null) {
      state = createEdgeState();
      edgeStates.set(e, state);
    }
    return state;
  }

  /**
   * Returns the type of the node, 0 unless set.
   */
  public int getNodeType(Node v) {
    return nodeTypes.getInt(v);
  }

  public void setNodeType(Node v, int type) {
    nodeTypes.setInt(v, type);
  }

  public Graph getGraph() {
    return embedding.getGraph();
  }

  /**
   * Returns the embedding.
   */
  public layout.planar.Graph graph() {
    return embedding;
  }

  public KeyedCursor faces() {
    return embedding.faces();
  }

  /**
   * Returns the angle at the source of the edge in quarter turns, 1 to 4.
   */
  public int angleOf(Edge e) {
    return angles.getInt(e);
  }

  public void setAngle(Edge e, int quarterTurns) {
    angles.setInt(e, quarterTurns);
  }

  /**
   * Returns the turns along the edge, or the empty string for a straight edge.
   */
  public String getTurns(Edge e) {
    String t = (String) turns.get(e);
    return (t == null) ? "" : t;
  }

  /**
   * Sets the turns along the edge; its mirror gets them the other way round.
   */
  public void setTurns(Edge e, String t) {
    turns.set(e, t);
    StringBuffer back = new StringBuffer();
    for (int i = t.length() - 1; i >= 0; i--) {
      back.append(t.charAt(i) == 'L' ? 'R' : 'L');
    }
    turns.set(embedding.getReverseEdge(e), back.toString());
  }

  /**
   * Returns the direction of the edge, or null before the directions are set.
   */
  public EdgeDirection getDirection(Edge e) {
    return (EdgeDirection) directions.get(e);
  }


  /**
   * Sets the direction of the edge and the opposite one of its mirror.
   */
  public void setDirection(Edge e, EdgeDirection d) {
    directions.set(e, d);
    directions.set(embedding.getReverseEdge(e), d.opposite());
  }

  /**
   * Only edges with a direction constrain the compaction.
   */
  public boolean isConstrained(Edge e) {
    return getDirection(e) != null;
  }

  /**
   * Returns the minimum length of the edge in grid units, 1 unless set.
   */
  public int getMinLength(Edge e) {
    Object length = minLengths.get(e);
    return (length == null) ? 1 : ((Integer) length).intValue();
  }

  /**
   * Sets the minimum length of the edge; the longer of an edge and its mirror counts.
   */
  public void setMinLength(Edge e, int length) {
    minLengths.setInt(e, length);
  }

  public double getWeight(Edge e) {
    return 1;
  }

  /**
   * Nodes are points of the grid, so segments reach no further than their nodes.
   */
  public int getForwardLength(Edge e) {
    return 0;
  }

  public int getBackwardLength(Edge e) {
    return 0;
  }

  /**
   * Returns the map that the compaction fills with the grid point of every node.
   */
  public NodeMap getPositions() {
    return positions;
  }

  /**
   * Returns the grid point of the node, or null before the compaction.
   */
  public Point getPosition(Node v) {
    return (Point) positions.get(v);
  }

  /**
   * Notes the node or edge of the laid out graph that the given node or edge stands for.
   */
  public void setOriginal(Object item, Object original) {
    originals.put(item, original);
  }

  /**
   * Returns the node or edge of the laid out graph that the given one stands for, or null for
   * a dummy; a segment of an edge stands for what the edge stands for.
   */
  public Object getOriginal(Object item) {
    if (item instanceof Edge) {
      item = embedding.getOrigin((Edge) item);
    }
    return originals.get(item);
  }

  /**
   * Returns a cursor over the distance constraints between nodes beyond those of the edges,
   * ConstraintEdge objects; the orthogonal layout adds none.
   */
  public Cursor constraints() {
    return new LinkedItemList().cursor();
  }

  /**
   * Returns the out-edge before the given one in the cyclic order at its source.
   */
  public Edge cyclicPred(Edge e) {
    return (e.getPrevOut() != null) ? e.getPrevOut() : e.source().lastOutEdge();
  }

  /**
   * Returns the out-edge after the given one in the cyclic order at its source.
   */
  public Edge cyclicSucc(Edge e) {
    return (e.getNextOut() != null) ? e.getNextOut() : e.source().firstOutEdge();
  }

  /**
   * Returns the edge that follows the given one on its face.
   */
  public Edge faceSucc(Edge e) {
    return cyclicSucc(embedding.getReverseEdge(e));
  }

  /**
   * Splits the edge and its mirror by a straight node, which keeps the angles at the old ends and
   * the directions and minimum lengths of the split edges. Returns the part that leaves the new
   * node towards the old target.
   */
  public Edge split(Edge e) {
    Edge m = embedding.getReverseEdge(e);
    int angle = angleOf(e);
    int mirrorAngle = angleOf(m);
    EdgeDirection d = getDirection(e);
    Object length = minLengths.get(e);
    Node n = embedding.splitEdge(e);
    Edge toTarget = n.firstOutEdge();
    Edge toSource = n.lastOutEdge();
    setAngle(embedding.getReverseEdge(toSource), angle);
    setAngle(embedding.getReverseEdge(toTarget), mirrorAngle);
    setAngle(toTarget, 2);
    setAngle(toSource, 2);
    if (d != null) {
      setDirection(toTarget, d);
      setDirection(embedding.getReverseEdge(toSource), d);
    }
    if (length != null) {
      minLengths.set(toTarget, length);
      minLengths.set(embedding.getReverseEdge(toSource), length);
    }
    return toTarget;
  }
}
