package app.layout.orthogonal.grid;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.orthogonal.graph.LayoutStage;
import app.layout.segments.ChainLayerer;
import app.layout.segments.LayerPlanner;
import layout.orthogonal.split.EdgeDirection;
import layout.orthogonal.split.LayoutGraph;
import layout.planar.Face;
import layout.planar.KeyedCursor;

/**
 * Compacts an orthogonal representation onto the grid. Its turns become nodes, so every edge gets
 * a direction; a frame is joined to the outer face and every inner face is cut into rectangles;
 * then the segments of each direction are placed by the longest paths of their constraint graphs
 * and centered in their free room. The grid point of every node goes to the positions of the
 * representation.
 */
public class GridTweaker implements LayoutStage {

  public void doLayout(LayoutGraph graph) {
    normalize(graph);
    assignDirections(graph);
    enclose(graph);
    refine(graph);
    LayerPlanner planner = new LayerPlanner();
    planner.setGraph(graph);
    planner.setMainStep(new ChainLayerer());
    planner.setDirection(LayerPlanner.THIRD_SIDE);
    planner.layout(graph.getPositions());
  }

  /**
   * Replaces every turn of an edge by a node where the edge turns.
   */
  private void normalize(LayoutGraph graph) {
    layout.planar.Graph embedding = graph.graph();
    EdgeList bent = new EdgeList();
    for (EdgeCursor ec = graph.getGraph().edges(); ec.ok(); ec.next()) {
      if (!embedding.isReversedEdge(ec.edge()) && graph.getTurns(ec.edge()).length() > 0) {
        bent.add(ec.edge());
      }
    }
    for (EdgeCursor ec = bent.edges(); ec.ok(); ec.next()) {
      String turns = graph.getTurns(ec.edge());
      Edge e = ec.edge();
      for (int i = 0; i < turns.length(); i++) {
        e = graph.split(e);
        // the turn lies between the edge back to the source and the edge on to the target
        int angle = (turns.charAt(i) == 'L') ? 1 : 3;
        graph.setAngle(e, angle);
        graph.setAngle(e.source().lastOutEdge(), 4 - angle);
      }
    }
  }

  /**
   * Turns the direction of an edge by its angles to the next edges around the nodes.
   */
  private void assignDirections(LayoutGraph graph) {
    Graph g = graph.getGraph();
    NodeMap done = g.createNodeMap();
    NodeList queue = new NodeList();
    Edge first = g.firstEdge();
    graph.setDirection(first, EdgeDirection.EAST);
    queue.add(first.source());
    done.setBool(first.source(), true);
    while (!queue.isEmpty()) {
      Node v = queue.popNode();
      Edge known = null;
      for (Edge e = v.firstOutEdge(); e != null && known == null; e = e.getNextOut()) {
        if (graph.getDirection(e) != null) {
          known = e;
        }
      }
      Edge e = known;
      int d = indexOf(graph.getDirection(known));
      do {
        e = graph.cyclicSucc(e);
        d = (d + graph.angleOf(e)) % 4;
        graph.setDirection(e, EdgeDirection.fromIndex(d));
        if (!done.getBool(e.target())) {
          done.setBool(e.target(), true);
          queue.add(e.target());
        }
      } while (e != known);
    }
    g.disposeNodeMap(done);
  }

  /**
   * Joins a frame of four corners to a corner of the outer face by one edge and makes the
   * outside of the frame the outer face.
   */
  private void enclose(LayoutGraph graph) {
    layout.planar.Graph embedding = graph.graph();
    Graph g = graph.getGraph();
    Face outer = embedding.getOuterFace();
    Edge x = null;
    for (EdgeCursor ec = outer.edges(); ec.ok() && x == null; ec.next()) {
      if (graph.angleOf(ec.edge()) >= 2) {
        x = ec.edge();
      }
    }
    Edge before = graph.cyclicPred(x);
    int d = (indexOf(graph.getDirection(before)) + 1) % 4;
    Node w = x.source();
    Node z = g.createNode();
    Node[] corners = {g.createNode(), g.createNode(), g.createNode(), g.createNode()};

    Edge link = g.createEdge(w, before, z, null, 0, 0);
    Edge first = g.createEdge(z, corners[0]);
    embedding.connectEdges(link, g.createEdge(z, w));
    Edge last = g.createEdge(z, corners[3]);
    graph.setAngle(x, graph.angleOf(x) - 1);
    graph.setAngle(link, 1);
    graph.setAngle(first, 2);
    graph.setAngle(embedding.getReverseEdge(link), 1);
    graph.setAngle(last, 1);
    graph.setDirection(link, EdgeDirection.fromIndex(d));

    // the frame runs clockwise from z through the corners back to z
    Node from = z;
    Edge forward = first;
    for (int i = 0; i < 5; i++) {
      Node to = (i < 4) ? corners[i] : z;
      if (i > 0) {
        forward = g.createEdge(from, to);
        graph.setAngle(forward, 3);
      }
      Edge back = (i < 4) ? g.createEdge(to, from) : last;
      embedding.connectEdges(forward, back);
      if (i < 4) {
        graph.setAngle(back, 1);
      }
      graph.setDirection(forward, EdgeDirection.fromIndex((d + 1 + i) % 4));
      from = to;
    }
    embedding.updateFaces();
    embedding.setOuterFace(embedding.getFace(corners[0].lastOutEdge()));
  }

  /**
   * Cuts every inner face into rectangles: the edge before a reflex corner is extended to a new
   * node on the front edge, the first edge after it at which the face has turned once more left
   * than right.
   */
  private void refine(LayoutGraph graph) {
    layout.planar.Graph embedding = graph.graph();
    Graph g = graph.getGraph();
    boolean changed = true;
    while (changed) {
      changed = false;
      for (KeyedCursor fc = embedding.faces(); fc.ok() && !changed; fc.next()) {
        Face f = fc.currentKey();
        if (f == embedding.getOuterFace()) {
          continue;
        }
        Edge x = null;
        for (EdgeCursor ec = f.edges(); ec.ok() && x == null; ec.next()) {
          if (turn(graph, ec.edge()) < 0) {
            x = ec.edge();
          }
        }
        if (x == null) {
          continue;
        }
        int sum = turn(graph, x);
        Edge front = graph.faceSucc(x);
        while (sum != 1) {
          sum += turn(graph, front);
          front = graph.faceSucc(front);
        }
        Edge next = graph.faceSucc(x);
        Edge toTarget = graph.split(front);
        Node z = toTarget.source();
        Edge cut = g.createEdge(x.target(), z);
        embedding.insertEdge(f, cut, x, embedding.getReverseEdge(z.lastOutEdge()));
        graph.setAngle(cut, 2);
        graph.setAngle(next, graph.angleOf(next) - 2);
        graph.setAngle(embedding.getReverseEdge(cut), 1);
        graph.setAngle(toTarget, 1);
        graph.setDirection(cut, graph.getDirection(x));
        changed = true;
      }
    }
  }

  /**
   * Returns the turn of the face at the target of the edge: 1 left, 0 straight, -1 right, -2
   * back.
   */
  private int turn(LayoutGraph graph, Edge e) {
    return 2 - graph.angleOf(graph.faceSucc(e));
  }

  private int indexOf(EdgeDirection d) {
    int i = 0;
    while (EdgeDirection.fromIndex(i) != d) {
      i++;
    }
    return i;
  }
}
