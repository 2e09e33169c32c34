package app.layout.orthogonal.mixed.split;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.NodeMap;
import app.layout.planar.Ranker;
import layout.orthogonal.split.LayoutGraph;

/**
 * The planarization stage of an orthogonal layout with grouped edges. Enabled, it holds the
 * edges between two groups (the rest) back until all others are embedded, so that these take the
 * crossings; it gives edges the minimum lengths of minDistances and writes into edgeData the
 * number of crossings of every edge. The maps are keyed by the edges of the laid out graph. The
 * ports, dummies, keep bends flag, group info and minimum length are only stored, as nothing reads
 * them.
 */
public class SplitStage extends Ranker {

  private Constants ports;
  private EdgeMap minDistances;
  private boolean enabled = false;
  private NodeMap dummies;
  private EdgeMap edgeData;
  private EdgeMap rest;
  private boolean keepBends = true;
  private NodeMap groupInfo;
  private int minLength;

  public void setPorts(Constants ports) {
    this.ports = ports;
  }

  public void setMinDistances(EdgeMap minDistances) {
    this.minDistances = minDistances;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setDummies(NodeMap dummies) {
    this.dummies = dummies;
  }

  public void setEdgeData(EdgeMap edgeData) {
    this.edgeData = edgeData;
  }

  public void setRest(EdgeMap rest) {
    this.rest = rest;
  }

  public void setKeepBends(boolean keepBends) {
    this.keepBends = keepBends;
  }

  public void setGroupInfo(NodeMap groupInfo) {
    this.groupInfo = groupInfo;
  }

  public void setMinLength(int minLength) {
    this.minLength = minLength;
  }

  public void doLayout(LayoutGraph graph) {
    if (!enabled) {
      super.doLayout(graph);
      return;
    }
    Graph g = graph.getGraph();
    EdgeList held = new EdgeList();
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Object original = graph.getOriginal(ec.edge());
      if (rest != null && original != null && rest.getBool(original)) {
        held.add(ec.edge());
      }
    }
    for (EdgeCursor ec = held.edges(); ec.ok(); ec.next()) {
      g.removeEdge(ec.edge());
    }
    super.doLayout(graph);
    embedEdges(graph.graph(), held);
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Object original = graph.getOriginal(e);
      if (original == null || graph.graph().isReversedEdge(e)) {
        continue;
      }
      if (minDistances != null && minDistances.get(original) != null) {
        graph.setMinLength(e, minDistances.getInt(original));
      }
      if (edgeData != null) {
        // every segment after the first one starts at a crossing
        edgeData.setInt(original, (edgeData.get(original) == null) ? 0 : edgeData.getInt(original) + 1);
      }
    }
  }
}
