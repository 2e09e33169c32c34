package app.layout.orthogonal.graph;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.DataKeys;
import app.layout.LayoutGraph;
import app.layout.orthogonal.grid.GridTweaker;
import app.layout.orthogonal.grid.PointPath;
import app.layout.planar.GraphLayoutData;
import app.layout.planar.Ranker;
import app.layout.orthogonal.OrthogonalEdgeRouter;
import layout.grid.Keys;

/**
 * Lays out a graph orthogonally, one connected part after the other from left to right.
 * The layerer embeds a copy of the part with dummy nodes at crossings, the router gives the
 * embedding its angles and bends and the tweaker compacts it onto a grid whose lines lie the
 * largest node size plus the spacing apart. Every node gets its grid point as center, and every
 * edge runs from center to center through its bends, in horizontal and vertical segments. The
 * embedding takes at most four edges at a node; the OrthogonalEdgeRouter routes the others
 * afterwards around the placed nodes.
 */
public class OrthogonalPipeline {

  private static final Object REST_KEY = "OrthogonalPipeline.REST_KEY";

  private int gridSpacing = 20;
  private GraphLayoutData layerer;
  private LayoutStage router;
  private Keys keys;
  private GridTweaker tweaker;
  private boolean useExtraData = false;
  private boolean pruneEmpty = false;

  public void setGridSpacing(int gridSpacing) {
    this.gridSpacing = gridSpacing;
  }

  public void setLayerer(GraphLayoutData layerer) {
    this.layerer = layerer;
  }

  public void setRouter(LayoutStage router) {
    this.router = router;
  }

  public void setKeys(Keys keys) {
    this.keys = keys;
  }

  public void setTweaker(GridTweaker tweaker) {
    this.tweaker = tweaker;
  }

  /**
   * With extra data, the DataKeys.EXTRA_KEY provider of the graph gives edges their minimum
   * length in grid units.
   */
  public void setUseExtraData(boolean useExtraData) {
    this.useExtraData = useExtraData;
  }

  /**
   * With pruning, grid lines that hold no node and no bend are dropped.
   */
  public void setPruneEmpty(boolean pruneEmpty) {
    this.pruneEmpty = pruneEmpty;
  }

  /**
   * Puts the default stage where none is set: a Ranker, a PointPath and a GridTweaker.
   */
  public void prepare() {
    if (layerer == null) {
      layerer = new Ranker();
    }
    if (router == null) {
      router = new PointPath();
    }
    if (tweaker == null) {
      tweaker = new GridTweaker();
    }
  }

  public void doLayout(LayoutGraph graph) {
    int spacing = (keys != null && keys.isActive()) ? keys.getSpacing() : gridSpacing;
    double unit = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      unit = Math.max(unit, Math.max(graph.getWidth(nc.node()), graph.getHeight(nc.node())));
    }
    unit += spacing;
    DataProvider extra = useExtraData ? graph.getDataProvider(DataKeys.EXTRA_KEY) : null;
    double left = 0;
    EdgeMap rest = graph.createEdgeMap();
    NodeList[] components = parts(graph, rest);
    for (int i = 0; i < components.length; i++) {
      left += unit + layoutComponent(graph, components[i], rest, extra, unit, left);
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (rest.getBool(ec.edge())) {
        OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
        router.setSelectedEdgesKey(REST_KEY);
        router.setSphereOfAction((byte) 2);
        router.setLocalCrossingMinimization(true);
        graph.addDataProvider(REST_KEY, rest);
        router.doLayout(graph);
        graph.removeDataProvider(REST_KEY);
        break;
      }
    }
    graph.disposeEdgeMap(rest);
  }

  /**
   * Picks the edges of the orthogonal layout, at most four at a node, first those that join
   * parts that no picked edge joins yet; the others are marked in rest and routed afterwards.
   * Returns the parts that the picked edges join.
   */
  private NodeList[] parts(LayoutGraph graph, EdgeMap rest) {
    int n = graph.nodeCount();
    int[] room = new int[n];
    int[] parent = new int[n];
    for (int i = 0; i < n; i++) {
      room[i] = 4;
      parent[i] = i;
    }
    EdgeList later = new EdgeList();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int s = e.source().index();
      int t = e.target().index();
      if (root(parent, s) != root(parent, t) && room[s] > 0 && room[t] > 0) {
        room[s]--;
        room[t]--;
        parent[root(parent, s)] = root(parent, t);
      } else {
        later.add(e);
      }
    }
    for (EdgeCursor ec = later.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      int s = e.source().index();
      int t = e.target().index();
      room[s]--;
      room[t]--;
      if (room[s] < 0 || room[t] < 0) {
        room[s]++;
        room[t]++;
        rest.setBool(e, true);
      }
    }
    for (int i = 0; i < n; i++) {
      parent[i] = root(parent, i);
    }
    NodeList[] lists = new NodeList[n];
    int count = 0;
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      int r = parent[nc.node().index()];
      if (lists[r] == null) {
        lists[r] = new NodeList();
        count++;
      }
      lists[r].add(nc.node());
    }
    NodeList[] result = new NodeList[count];
    count = 0;
    for (int i = 0; i < n; i++) {
      if (lists[i] != null) {
        result[count++] = lists[i];
      }
    }
    return result;
  }

  private int root(int[] parent, int i) {
    while (parent[i] != i) {
      i = parent[i];
    }
    return i;
  }

  /**
   * Lays out one part with its left border at the given x and returns its width.
   */
  private double layoutComponent(LayoutGraph graph, NodeList component, EdgeMap rest,
      DataProvider extra, double unit, double left) {
    app.graph.Graph work = new app.graph.Graph();
    NodeMap copies = graph.createNodeMap();
    EdgeMap edgeCopies = graph.createEdgeMap();
    for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
      copies.set(nc.node(), work.createNode());
    }
    layout.orthogonal.split.LayoutGraph rep = new layout.orthogonal.split.LayoutGraph(work);
    for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (rest.getBool(e)) {
          continue;
        }
        Edge copy = work.createEdge((Node) copies.get(e.source()), (Node) copies.get(e.target()));
        edgeCopies.set(e, copy);
        rep.setOriginal(copy, e);
        if (extra != null && extra.get(e) != null) {
          rep.setMinLength(copy, extra.getInt(e));
        }
      }
    }
    for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
      rep.setOriginal((Node) copies.get(nc.node()), nc.node());
    }
    if (work.edgeCount() > 0) {
      layerer.doLayout(rep);
      router.doLayout(rep);
      tweaker.doLayout(rep);
    }

    // the grid points of the nodes and bends, y pointing down
    NodeMap points = graph.createNodeMap();
    EdgeMap bends = graph.createEdgeMap();
    LinkedItemList xs = new LinkedItemList();
    LinkedItemList ys = new LinkedItemList();
    for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
      Point p = gridPoint(rep, (Node) copies.get(nc.node()));
      points.set(nc.node(), p);
      xs.add(new Double(p.x));
      ys.add(new Double(p.y));
    }
    for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        if (rest.getBool(ec.edge())) {
          continue;
        }
        LinkedItemList path = bendsOf(rep, (Edge) edgeCopies.get(ec.edge()));
        bends.set(ec.edge(), path);
        for (app.graph.Cursor pc = path.cursor(); pc.ok(); pc.next()) {
          xs.add(new Double(((Point) pc.current()).x));
          ys.add(new Double(((Point) pc.current()).y));
        }
      }
    }
    double[] xLines = lines(xs);
    double[] yLines = lines(ys);
    for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
      Point p = (Point) points.get(nc.node());
      graph.setCenterXY(nc.node(), left + unit * line(xLines, p.x), unit * line(yLines, p.y));
    }
    for (NodeCursor nc = component.nodes(); nc.ok(); nc.next()) {
      for (EdgeCursor ec = nc.node().outEdges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (rest.getBool(e)) {
          continue;
        }
        LinkedItemList path = new LinkedItemList();
        for (app.graph.Cursor pc = ((LinkedItemList) bends.get(e)).cursor(); pc.ok(); pc.next()) {
          Point p = (Point) pc.current();
          path.add(new Point(left + unit * line(xLines, p.x), unit * line(yLines, p.y)));
        }
        graph.setSourcePort(e, new Point(0, 0));
        graph.setTargetPort(e, new Point(0, 0));
        graph.setEdgePathPointListAll(e, path);
      }
    }
    graph.disposeNodeMap(copies);
    graph.disposeNodeMap(points);
    graph.disposeEdgeMap(edgeCopies);
    graph.disposeEdgeMap(bends);
    return unit * (xLines.length - 1);
  }

  private Point gridPoint(layout.orthogonal.split.LayoutGraph rep, Node v) {
    Point p = rep.getPosition(v);
    return (p == null) ? new Point(0, 0) : new Point(p.x, -p.y);
  }

  /**
   * Returns the grid points where the edge turns on its way from its source to its target, which
   * leads through the dummy nodes of its crossings and bends.
   */
  private LinkedItemList bendsOf(layout.orthogonal.split.LayoutGraph rep, Edge e) {
    LinkedItemList path = new LinkedItemList();
    layout.planar.Graph embedding = rep.graph();
    Node v = e.source();
    Point before = gridPoint(rep, v);
    Edge step = nextStep(embedding, v, e, null);
    while (step != null && step.target() != e.target()) {
      Point at = gridPoint(rep, step.target());
      Edge next = nextStep(embedding, step.target(), e, step);
      Point after = gridPoint(rep, next.target());
      if ((before.x != at.x || at.x != after.x) && (before.y != at.y || at.y != after.y)) {
        path.add(at);
      }
      before = at;
      step = next;
    }
    return path;
  }

  /**
   * Returns the edge of the chain of e that leaves v, other than the way back.
   */
  private Edge nextStep(layout.planar.Graph embedding, Node v, Edge e, Edge in) {
    for (Edge out = v.firstOutEdge(); out != null; out = out.getNextOut()) {
      if (embedding.getOrigin(out) == e && !embedding.isReversedEdge(out)
          && (in == null || embedding.getReverseEdge(in) != out)) {
        return out;
      }
    }
    return null;
  }

  /**
   * Returns the sorted distinct values; without pruning, every value from the least to the
   * greatest.
   */
  private double[] lines(LinkedItemList values) {
    java.util.TreeSet set = new java.util.TreeSet();
    for (app.graph.Cursor c = values.cursor(); c.ok(); c.next()) {
      set.add(c.current());
    }
    if (!pruneEmpty) {
      double low = ((Double) set.first()).doubleValue();
      double high = ((Double) set.last()).doubleValue();
      set.clear();
      for (double v = low; v <= high; v++) {
        set.add(new Double(v));
      }
    }
    double[] result = new double[set.size()];
    int i = 0;
    for (java.util.Iterator it = set.iterator(); it.hasNext(); ) {
      result[i++] = ((Double) it.next()).doubleValue();
    }
    return result;
  }

  private int line(double[] lines, double value) {
    return java.util.Arrays.binarySearch(lines, value);
  }
}
