package app.layout.orthogonal.grid;

import java.util.HashMap;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.orthogonal.graph.LayoutStage;
import layout.orthogonal.split.LayoutGraph;
import layout.planar.Face;
import layout.planar.KeyedCursor;
import mincost.flow.MinCostFlow;

/**
 * Gives a planar embedding its angles and bends by a min-cost flow of quarter turns. Every node
 * hands four quarter turns to the angles around it, at least one to each; a face of k edges takes
 * 2k - 4 of them, the outer face 2k + 4, and a bend passes one from the face on one side of its
 * edge to the face on the other side. A bend costs maxLength on a root edge and 1 on any other
 * edge; an edge turns at most maxSteps times each way.
 */
public class PointPath implements LayoutStage {

  private EdgeMap roots;

  private int maxLength = 1;

  private int maxSteps = 0;

  public void setRoots(EdgeMap roots) {
    this.roots = roots;
  }

  public void setMaxLength(int maxLength) {
    this.maxLength = maxLength;
  }

  /**
   * Sets how often an edge may turn each way; 0 sets no limit.
   */
  public void setMaxSteps(int maxSteps) {
    this.maxSteps = maxSteps;
  }

  public void doLayout(LayoutGraph graph) {
    layout.planar.Graph embedding = graph.graph();
    Graph g = graph.getGraph();
    Graph net = new Graph();
    EdgeMap lower = net.createEdgeMap();
    EdgeMap upper = net.createEdgeMap();
    EdgeMap costs = net.createEdgeMap();
    EdgeMap flow = net.createEdgeMap();
    NodeMap supply = net.createNodeMap();

    HashMap faceNodes = new HashMap();
    for (KeyedCursor fc = graph.faces(); fc.ok(); fc.next()) {
      Face f = fc.currentKey();
      Node n = net.createNode();
      faceNodes.put(f, n);
      int k = 0;
      for (EdgeCursor ec = f.edges(); ec.ok(); ec.next()) {
        k++;
      }
      supply.setInt(n, (f == embedding.getOuterFace()) ? -(2 * k + 4) : -(2 * k - 4));
    }
    NodeMap nodes = g.createNodeMap();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (nc.node().degree() > 0) {
        Node n = net.createNode();
        nodes.set(nc.node(), n);
        supply.setInt(n, 4);
      }
    }

    int cap = (maxSteps > 0) ? maxSteps : 4 * g.nodeCount() + 4;
    EdgeMap angleArcs = g.createEdgeMap();
    EdgeMap leftArcs = g.createEdgeMap();
    EdgeMap rightArcs = g.createEdgeMap();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node left = (Node) faceNodes.get(embedding.getFace(e));
      Node right = (Node) faceNodes.get(embedding.getFace(embedding.getReverseEdge(e)));
      Edge angle = net.createEdge((Node) nodes.get(e.source()), left);
      lower.setInt(angle, 1);
      upper.setInt(angle, 4);
      angleArcs.set(e, angle);
      if (!embedding.isReversedEdge(e) && left != right) {
        Edge toRight = net.createEdge(left, right);
        Edge toLeft = net.createEdge(right, left);
        upper.setInt(toRight, cap);
        upper.setInt(toLeft, cap);
        costs.setInt(toRight, bendCost(e));
        costs.setInt(toLeft, bendCost(e));
        leftArcs.set(e, toRight);
        rightArcs.set(e, toLeft);
      }
    }

    new MinCostFlow().solve(net, lower, upper, costs, supply, flow, null);

    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      graph.setAngle(e, flow.getInt(angleArcs.get(e)));
      if (leftArcs.get(e) != null) {
        // a quarter turn that leaves the face on the left of the edge is a left turn
        graph.setTurns(e, turns(flow.getInt(leftArcs.get(e)), flow.getInt(rightArcs.get(e))));
      }
    }
    g.disposeNodeMap(nodes);
    g.disposeEdgeMap(angleArcs);
    g.disposeEdgeMap(leftArcs);
    g.disposeEdgeMap(rightArcs);
  }

  /**
   * Returns the cost of a bend of the edge.
   */
  protected int bendCost(Edge e) {
    return (roots != null && roots.getBool(e)) ? maxLength : 1;
  }

  /**
   * Returns the turns of an edge with the given numbers of left and right turns, the left ones
   * first.
   */
  protected String turns(int left, int right) {
    StringBuffer t = new StringBuffer();
    for (int i = 0; i < left; i++) {
      t.append('L');
    }
    for (int i = 0; i < right; i++) {
      t.append('R');
    }
    return t.toString();
  }
}
