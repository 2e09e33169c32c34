package layout.orthogonal.mixed;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.NodeMap;
import app.layout.orthogonal.grid.PointPath;
import app.layout.orthogonal.mixed.split.Constants;
import layout.grid.RoutingStrategy;
import layout.orthogonal.split.LayoutGraph;

/**
 * The orthogonalization stage of an orthogonal layout with grouped edges: the flow of PointPath,
 * where a port edge bends only where no other edge can and an edge without crossings (edgeData
 * 0) bends at twice the cost of one with crossings. With flipped bends an edge makes its right
 * turns before its left ones. The maps are keyed by the edges of the laid out graph. The minimum
 * distances, dummies, rest, group info and strategy are only stored, as nothing reads them.
 */
public class FlowStage extends PointPath {

  private boolean flipBends = false;
  private Constants ports;
  private EdgeMap minDistances;
  private DataProvider edgeData;
  private NodeMap dummies;
  private EdgeMap rest;
  private NodeMap groupInfo;
  private RoutingStrategy strategy;
  private LayoutGraph graph;

  public void setFlipBends(boolean flipBends) {
    this.flipBends = flipBends;
  }

  public void setPorts(Constants ports) {
    this.ports = ports;
  }

  public void setMinDistances(EdgeMap minDistances) {
    this.minDistances = minDistances;
  }

  public void setEdgeData(DataProvider edgeData) {
    this.edgeData = edgeData;
  }

  public void setDummies(NodeMap dummies) {
    this.dummies = dummies;
  }

  public void setRest(EdgeMap rest) {
    this.rest = rest;
  }

  public void setGroupInfo(NodeMap groupInfo) {
    this.groupInfo = groupInfo;
  }

  public void setStrategy(RoutingStrategy strategy) {
    this.strategy = strategy;
  }

  public void doLayout(LayoutGraph graph) {
    this.graph = graph;
    super.doLayout(graph);
    this.graph = null;
  }

  protected int bendCost(Edge e) {
    Object original = graph.getOriginal(e);
    if (!(original instanceof Edge)) {
      return super.bendCost(e);
    }
    Edge o = (Edge) original;
    if (ports != null && (ports.getPrimaryEdge(o.source()) == o || ports.getSecondaryEdge(o.source()) == o
        || ports.getPrimaryEdge(o.target()) == o || ports.getSecondaryEdge(o.target()) == o)) {
      return graph.getGraph().edgeCount() + 1;
    }
    if (edgeData != null && edgeData.get(o) != null && edgeData.getInt(o) == 0) {
      return 2 * super.bendCost(e);
    }
    return super.bendCost(e);
  }

  protected String turns(int left, int right) {
    String t = super.turns(left, right);
    return flipBends ? new StringBuffer(t).reverse().toString() : t;
  }
}
