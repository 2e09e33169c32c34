package app.layout.planar;

import java.util.HashMap;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.tree.GraphComponents;
import graph.routing.DepthRouter;
import layout.orthogonal.split.LayoutGraph;
import layout.planar.EdgeRouter;
import layout.planar.Face;
import layout.planar.KeyedCursor;
import layout.planar.Planarizer;
import layout.planar.ShortestPathFinder;

/**
 * Planarizes a connected graph: a planar graph is embedded whole, in any other the planarizer
 * embeds all edges it can, and every other edge and every self-loop is then routed through the
 * embedding, crossing as few edges as possible, with a dummy node at each crossing. Only the
 * largest connected piece of the planarizer's embedding is kept, so that the routed edges join the
 * rest to it. Rooted, it marks in the roots map the edges
 * that stay embedded without crossings.
 */
public class Ranker extends Planarizer implements GraphLayoutData {

  private boolean rooted = false;

  private EdgeMap roots;

  public void setRooted(boolean rooted) {
    this.rooted = rooted;
  }

  public void setRoots(EdgeMap roots) {
    this.roots = roots;
  }

  public void doLayout(LayoutGraph graph) {
    doLayout(graph.graph());
  }

  public void doLayout(layout.planar.Graph embedding) {
    Graph g = embedding.getGraph();
    EdgeList loops = new EdgeList();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      if (ec.edge().isLoop()) {
        loops.add(ec.edge());
      }
    }
    for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
      g.removeEdge(ec.edge());
    }
    EdgeList rest = new EdgeList();
    // a planar graph is embedded whole, so it gets no crossing
    if (!new DepthRouter().accept(embedding)) {
      super.doLayout(embedding);
      rest = new EdgeList(getHiddenEdges().edges());
    }
    rest.transferFrom(loops);
    keepLargestPiece(embedding, rest);
    if (rooted && roots != null) {
      for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
        if (!embedding.isReversedEdge(ec.edge())) {
          roots.setBool(ec.edge(), true);
        }
      }
    }
    embedEdges(embedding, rest);
  }

  /**
   * Routes the given edges, which are out of the graph, into the embedding; an edge goes in once
   * one of its ends is embedded, so the embedding stays connected.
   */
  protected void embedEdges(layout.planar.Graph embedding, EdgeList rest) {
    Graph g = embedding.getGraph();
    while (!rest.isEmpty()) {
      Edge e = null;
      for (EdgeCursor ec = rest.edges(); ec.ok() && e == null; ec.next()) {
        Edge x = ec.edge();
        if (g.edgeCount() == 0 || x.source().degree() > 0 || x.target().degree() > 0) {
          e = x;
        }
      }
      rest.remove(e);
      EdgeRouter router = new EdgeRouter(embedding);
      if (e.isLoop()) {
        router.routeEdge(null, e);
      } else if (g.edgeCount() == 0) {
        router.routeEdgeBetween(null, null, null, e);
      } else if (e.source().degree() == 0) {
        router.routeEdgeBetween(new EdgeList(), null, e.target().firstOutEdge(), e);
      } else if (e.target().degree() == 0) {
        router.routeEdgeBetween(new EdgeList(), e.source().firstOutEdge(), null, e);
      } else {
        router.routeEdge(crossedEdges(embedding, e.source(), e.target()), e);
      }
    }
  }

  /**
   * Takes the edges of every embedded piece but the one with the most edges out of the
   * embedding and adds them to the given list.
   */
  private void keepLargestPiece(layout.planar.Graph embedding, EdgeList rest) {
    Graph g = embedding.getGraph();
    NodeList[] pieces = GraphComponents.connectedComponents(g);
    int largest = -1;
    int most = 0;
    for (int i = 0; i < pieces.length; i++) {
      int edges = 0;
      for (NodeCursor nc = pieces[i].nodes(); nc.ok(); nc.next()) {
        edges += nc.node().outDegree();
      }
      if (edges > most) {
        most = edges;
        largest = i;
      }
    }
    for (int i = 0; i < pieces.length; i++) {
      if (i == largest) {
        continue;
      }
      for (NodeCursor nc = pieces[i].nodes(); nc.ok(); nc.next()) {
        for (EdgeCursor ec = new EdgeList(nc.node().outEdges()).edges(); ec.ok(); ec.next()) {
          if (!embedding.isReversedEdge(ec.edge())) {
            embedding.clearEdge(ec.edge());
            g.removeEdge(ec.edge());
            rest.add(ec.edge());
          }
        }
      }
    }
    embedding.updateFaces();
  }

  /**
   * Returns the edges that a path from one node to the other crosses, fewest first, as the
   * shortest path in the dual graph: a node for each face, an arc across each edge.
   */
  private EdgeList crossedEdges(layout.planar.Graph embedding, Node from, Node to) {
    Graph dual = new Graph();
    EdgeMap costs = dual.createEdgeMap();
    EdgeMap crossed = dual.createEdgeMap();
    HashMap faceNodes = new HashMap();
    for (KeyedCursor fc = embedding.faces(); fc.ok(); fc.next()) {
      faceNodes.put(fc.currentKey(), dual.createNode());
    }
    for (EdgeCursor ec = embedding.getGraph().edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Edge arc = dual.createEdge(faceNode(faceNodes, embedding.getFace(e)),
          faceNode(faceNodes, embedding.getFace(embedding.getReverseEdge(e))));
      costs.setInt(arc, 1);
      crossed.set(arc, e);
    }
    Node s = dual.createNode();
    Node t = dual.createNode();
    for (EdgeCursor ec = from.outEdges(); ec.ok(); ec.next()) {
      costs.setInt(dual.createEdge(s, faceNode(faceNodes, embedding.getFace(ec.edge()))), 0);
    }
    for (EdgeCursor ec = to.outEdges(); ec.ok(); ec.next()) {
      costs.setInt(dual.createEdge(faceNode(faceNodes, embedding.getFace(ec.edge())), t), 0);
    }
    ShortestPathFinder finder = new ShortestPathFinder();
    finder.initialize(dual);
    EdgeList arcs = finder.findPath(s, t, costs);
    finder.dispose();
    EdgeList path = new EdgeList();
    for (EdgeCursor ec = arcs.edges(); ec.ok(); ec.next()) {
      if (crossed.get(ec.edge()) != null) {
        path.add(crossed.get(ec.edge()));
      }
    }
    return path;
  }

  private Node faceNode(HashMap faceNodes, Face f) {
    return (Node) faceNodes.get(f);
  }
}
