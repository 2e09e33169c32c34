package app.layout.orthogonal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.PortConstraint;

/**
 * Routes edges orthogonally. After its core layouter, if any, has run, every
 * edge in scope gets a path of horizontal and vertical segments that starts
 * in its source box, ends in its target box and keeps at least the minimum
 * distance from every other node. Among such paths the router takes one with
 * the lowest cost, where cost is the length plus a penalty for each bend and,
 * with crossing minimization, for each crossing with the edges already
 * routed.
 * <p>
 * The scope (mode) decides which edges are routed: 0 routes all edges, 2
 * the edges marked by the provider under the selected edges key, 4 the edges
 * at nodes marked by the provider under the selected nodes key.
 * <p>
 * An edge leaves its source at the center, or at its port if a strong port
 * constraint fixes it, and a port constraint with a side makes it leave
 * through that side; the target end is handled the same way. A self-loop
 * runs around one corner of its node.
 */
public class OrthogonalEdgeRouter extends AbstractLayouter
{
  /**
   * Switches of the library's shared branches; they stay 0, so the branches
   * that test them for another value are never taken.
   */
  public static int checkFlag;
  public static int controlFlag;
  public static int guard;
  public static int limit;
  public static int tuningFlag;
  public static int counter;

  private static final double BEND_COST = 30.0D;
  private static final double CROSSING_COST = 60.0D;

  // directions of travel: north (smaller y), east, south, west
  private static final int NORTH = 0;
  private static final int EAST = 1;
  private static final int SOUTH = 2;
  private static final int WEST = 3;
  private static final int[] DX = {0, 1, 0, -1};
  private static final int[] DY = {-1, 0, 1, 0};
  // the port constraint side through which a path leaves in each direction
  private static final byte[] SIDE = {PortConstraint.NORTH, PortConstraint.EAST,
    PortConstraint.SOUTH, PortConstraint.WEST};

  private byte mode = 0;
  private Object selectedEdgesKey = LayouterKeys.SELECTED_EDGES_KEY;
  private Object selectedNodesKey = LayouterKeys.SELECTED_NODES_KEY;
  private double minimumDistance = 4.0D;
  private double initialOffset = 4.0D;
  private int gridSpacing = 0;
  private boolean localCrossingMinimization = false;
  private boolean reroutingEnabled = false;
  private int routingStyle = 0;
  private double centerToSpaceRatio = 0.5D;

  private LayoutGraph graph;
  /** The segments of the edges routed so far, each {x1, y1, x2, y2}. */
  private List routedSegments;

  public OrthogonalEdgeRouter() {
  }

  public OrthogonalEdgeRouter(LayouterKeys core) {
    super(core);
  }

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /**
   * Runs the core layouter, then routes the edges in scope. Mode 2 needs a
   * provider under the selected edges key, mode 4 one under the selected
   * nodes key.
   */
  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    ProviderSetup setup = new ProviderSetup(graph, this);
    setup.validateProviders();
    setup.setupSelection();
    this.graph = graph;
    this.routedSegments = new ArrayList();
    try {
      DataProvider selection = graph.getDataProvider(getProviderKey());
      EdgeList edges = new EdgeList();
      for (EdgeCursor ec = graph.edgeCursor(); ec.ok(); ec.next()) {
        if (selection == null || selection.getBool(ec.edge())) {
          edges.add(ec.edge());
        } else {
          // an edge out of scope keeps its path, which the routed edges cross or run along
          LinkedItemList points = graph.getEdgePathPointsWithEnds(ec.edge());
          for (int i = 1; i < points.size(); i++) {
            Point p = (Point) points.valueAt(i - 1);
            Point q = (Point) points.valueAt(i);
            routedSegments.add(new Object[] {ec.edge(), new double[] {p.x, p.y, q.x, q.y}});
          }
        }
      }
      boolean crossings = localCrossingMinimization;
      for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
        routeEdge(ec.edge(), crossings);
      }
      // Rerouting routes every edge a second time, now against all the others.
      if (reroutingEnabled) {
        for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
          routeEdge(ec.edge(), true);
        }
      }
    } finally {
      setup.restoreState();
      this.graph = null;
      this.routedSegments = null;
    }
  }

  public byte getMode() {
    return mode;
  }

  public void setMode(byte mode) {
    this.mode = mode;
  }

  public byte getScope() { return getMode(); }

  public void setScope(byte mode) { setMode(mode); }

  public void setSphereOfAction(byte mode) { setMode(mode); }

  public void setFlags(byte mode) { setMode(mode); }

  /**
   * Returns the key of the provider that marks the edges to route in mode 2.
   */
  public Object getCurrentKey() {
    return selectedEdgesKey;
  }

  public void setSelectedEdgesKey(Object key) {
    this.selectedEdgesKey = key;
  }

  public Object getProviderKey() { return getCurrentKey(); }

  public Object getItem() { return getCurrentKey(); }

  public void setItem(Object key) { setSelectedEdgesKey(key); }

  public void registerKey(Object key) { setSelectedEdgesKey(key); }

  public Object getTargetGroupKey() { return getCurrentKey(); }

  public Object getEdgeSelectionKey() { return getCurrentKey(); }

  /**
   * Returns the key of the provider that marks the nodes whose edges are
   * routed in mode 4.
   */
  public Object getSelectedNodesKey() {
    return selectedNodesKey;
  }

  public Object getSourceGroupKey() { return getSelectedNodesKey(); }

  public Object getNodeSelectionKey() { return getSelectedNodesKey(); }

  /**
   * Returns the distance that paths keep from the nodes they pass.
   */
  public double getMinimumDistance() {
    return minimumDistance;
  }

  public double getSpacing() { return getMinimumDistance(); }

  /**
   * Sets the distance that paths keep from the nodes they pass.
   */
  public void setMinimumDistance(double distance) {
    this.minimumDistance = distance;
  }

  /**
   * Sets how far outside its node a path makes its first or last bend.
   */
  public void setInitialOffset(double offset) {
    this.initialOffset = offset;
  }

  /**
   * Sets the spacing of the grid whose lines the bends next to nodes are
   * moved out to; 0 means no grid.
   */
  public void setGridSpacing(int spacing) {
    this.gridSpacing = spacing;
  }

  /**
   * Whether each path also pays for the crossings with the edges routed
   * before it.
   */
  public void setLocalCrossingMinimization(boolean enabled) {
    this.localCrossingMinimization = enabled;
  }

  /**
   * Whether every edge is routed a second time once all are routed, then
   * paying for crossings with all the other edges.
   */
  public void setReroutingEnabled(boolean enabled) {
    this.reroutingEnabled = enabled;
  }

  public void setEnabled(boolean enabled) { setReroutingEnabled(enabled); }

  /**
   * Stored for the callers that configure it; the routing does not read it.
   */
  public void setRoutingStyle(int style) {
    this.routingStyle = style;
  }

  /**
   * Stored for the callers that configure it; the routing does not read it.
   */
  public void setCenterToSpaceRatio(double ratio) {
    this.centerToSpaceRatio = ratio;
  }

  /**
   * Routes one edge and records its segments for the crossing costs of the
   * edges after it; the segments it had before are dropped from that record.
   */
  private void routeEdge(Edge edge, boolean crossings) {
    removeSegments(edge);
    Node source = edge.source();
    Node target = edge.target();
    List path;
    if (source == target) {
      path = selfLoopPath(edge);
    } else {
      Point ps = portPoint(edge, true);
      Point pt = portPoint(edge, false);
      byte sourceSides = allowedSides(edge, true);
      byte targetSides = allowedSides(edge, false);
      path = straightPath(source, target, ps, pt, sourceSides, targetSides);
      if (path == null) {
        double[] s = box(source, initialOffset);
        double[] t = box(target, initialOffset);
        double margin = 50.0D + 2 * minimumDistance;
        double[] region = {Math.min(s[0], t[0]) - margin, Math.min(s[1], t[1]) - margin,
          Math.max(s[2], t[2]) + margin, Math.max(s[3], t[3]) + margin};
        path = search(source, target, ps, pt, sourceSides, targetSides, region, crossings);
        if (path == null) {
          // the whole drawing, with room to go around it
          double[] all = region;
          for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
            double[] b = box(nc.node(), minimumDistance + initialOffset);
            all = new double[] {Math.min(all[0], b[0] - margin), Math.min(all[1], b[1] - margin),
              Math.max(all[2], b[2] + margin), Math.max(all[3], b[3] + margin)};
          }
          path = search(source, target, ps, pt, sourceSides, targetSides, all, crossings);
        }
      }
      if (path == null) {
        // No free path exists, for instance between overlapping nodes: an L-shape keeps the edge
        // orthogonal at least.
        path = new ArrayList();
        path.add(ps);
        if (ps.x != pt.x && ps.y != pt.y) {
          path.add(new Point(pt.x, ps.y));
        }
        path.add(pt);
      }
    }
    path = simplify(path);
    if (path.size() == 1) {
      // both ends at the same point, as between nodes with the same center
      path.add(path.get(0));
    }
    LinkedItemList points = new LinkedItemList();
    for (int i = 0; i < path.size(); i++) {
      Point p = (Point) path.get(i);
      points.add(new Point(p.x, p.y));
      if (i > 0) {
        Point q = (Point) path.get(i - 1);
        routedSegments.add(new Object[] {edge, new double[] {q.x, q.y, p.x, p.y}});
      }
    }
    graph.setPath(edge, points);
  }

  private void removeSegments(Edge edge) {
    for (int i = routedSegments.size() - 1; i >= 0; i--) {
      if (((Object[]) routedSegments.get(i))[0] == edge) {
        routedSegments.remove(i);
      }
    }
  }

  /**
   * The center of the end node, or the current end point if a strong port
   * constraint fixes it.
   */
  private Point portPoint(Edge edge, boolean atSource) {
    PortConstraint pc = atSource ? PortConstraint.getSourceConstraint(graph, edge)
        : PortConstraint.getTargetConstraint(graph, edge);
    if (pc != null && pc.isStrong()) {
      return atSource ? graph.getSourcePoint(edge) : graph.getTargetPoint(edge);
    }
    return graph.getCenter(atSource ? edge.source() : edge.target());
  }

  /**
   * The sides through which the path may leave (or enter) the node, as a set
   * of port constraint side bits.
   */
  private byte allowedSides(Edge edge, boolean atSource) {
    PortConstraint pc = atSource ? PortConstraint.getSourceConstraint(graph, edge)
        : PortConstraint.getTargetConstraint(graph, edge);
    if (pc != null && !pc.isAnySide()) {
      return pc.getSide();
    }
    return (byte) (PortConstraint.NORTH | PortConstraint.SOUTH | PortConstraint.EAST
        | PortConstraint.WEST);
  }

  /**
   * A single segment from port to port, if the ports are aligned, the sides
   * allow it and no other node is in the way.
   */
  private List straightPath(Node source, Node target, Point ps, Point pt, byte sourceSides,
      byte targetSides) {
    int dir;
    if (ps.x == pt.x && ps.y != pt.y) {
      dir = pt.y < ps.y ? NORTH : SOUTH;
    } else if (ps.y == pt.y && ps.x != pt.x) {
      dir = pt.x < ps.x ? WEST : EAST;
    } else {
      return null;
    }
    if ((sourceSides & SIDE[dir]) == 0 || (targetSides & SIDE[(dir + 2) % 4]) == 0) {
      return null;
    }
    // The segment must leave the source box before it enters the target box.
    double[] s = box(source, 0);
    double[] t = box(target, 0);
    if (dir == NORTH ? t[3] > s[1] : dir == SOUTH ? t[1] < s[3] : dir == WEST ? t[2] > s[0]
        : t[0] < s[2]) {
      return null;
    }
    if (blocked(ps, pt, source, target)) {
      return null;
    }
    List path = new ArrayList();
    path.add(ps);
    path.add(pt);
    return path;
  }

  /**
   * A path around one corner of the node: the first corner, in the order
   * north-east, north-west, south-east, south-west, whose detour passes no
   * other node.
   */
  private List selfLoopPath(Edge edge) {
    Node node = edge.source();
    Point c = graph.getCenter(node);
    double[] b = box(node, Math.max(initialOffset, minimumDistance));
    double[][] corners = {{b[2], b[1]}, {b[0], b[1]}, {b[2], b[3]}, {b[0], b[3]}};
    List first = null;
    for (int i = 0; i < corners.length; i++) {
      List path = new ArrayList();
      path.add(c);
      path.add(new Point(c.x, corners[i][1]));
      path.add(new Point(corners[i][0], corners[i][1]));
      path.add(new Point(corners[i][0], c.y));
      path.add(c);
      if (first == null) {
        first = path;
      }
      boolean free = true;
      for (int j = 1; j < 3; j++) {
        if (blocked((Point) path.get(j), (Point) path.get(j + 1), node, node)) {
          free = false;
        }
      }
      if (free) {
        return path;
      }
    }
    return first;
  }

  /**
   * Returns whether the axis-parallel segment from p to q runs through the
   * inside of a node other than the two given ones, grown by the minimum
   * distance.
   */
  private boolean blocked(Point p, Point q, Node source, Node target) {
    for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (n != source && n != target && crosses(box(n, minimumDistance), p, q)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns whether the axis-parallel segment from p to q runs through the
   * inside of the given box.
   */
  private static boolean crosses(double[] b, Point p, Point q) {
    if (p.x == q.x) {
      return b[0] < p.x && p.x < b[2] && Math.max(p.y, q.y) > b[1] && Math.min(p.y, q.y) < b[3];
    }
    return b[1] < p.y && p.y < b[3] && Math.max(p.x, q.x) > b[0] && Math.min(p.x, q.x) < b[2];
  }

  /**
   * The box of the node grown by the given distance on every side, as
   * {x1, y1, x2, y2}.
   */
  private double[] box(Node node, double grow) {
    double x = graph.getX(node);
    double y = graph.getY(node);
    return new double[] {x - grow, y - grow, x + graph.getWidth(node) + grow,
      y + graph.getHeight(node) + grow};
  }

  /**
   * Searches the cheapest orthogonal path inside the region. The path leaves
   * the source by a straight piece from its port to a point the initial
   * offset outside the source box, and enters the target the same way. In
   * between it runs on the lines given by the borders of the obstacles: the
   * other nodes grown by the minimum distance and the two end nodes grown by
   * the initial offset. Returns null if there is no such path.
   */
  private List search(Node source, Node target, Point ps, Point pt, byte sourceSides,
      byte targetSides, double[] region, boolean crossings) {
    // The end boxes are obstacles too; snapped below, their borders carry the exit and entry
    // points.
    List obstacles = new ArrayList();
    double[] sourceBox = box(source, initialOffset);
    double[] targetBox = box(target, initialOffset);
    obstacles.add(snap(sourceBox));
    obstacles.add(snap(targetBox));
    for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
      Node n = nc.node();
      if (n != source && n != target) {
        double[] b = snap(box(n, minimumDistance));
        if (b[2] > region[0] && b[0] < region[2] && b[3] > region[1] && b[1] < region[3]) {
          obstacles.add(b);
        }
      }
    }
    // Clipped to the region, the obstacles' borders are lines of the grid.
    double[] xs = new double[2 * obstacles.size() + 4];
    double[] ys = new double[2 * obstacles.size() + 4];
    int k = 0;
    for (int i = 0; i < obstacles.size(); i++) {
      double[] b = (double[]) obstacles.get(i);
      xs[k] = Math.max(b[0], region[0]);
      ys[k++] = Math.max(b[1], region[1]);
      xs[k] = Math.min(b[2], region[2]);
      ys[k++] = Math.min(b[3], region[3]);
    }
    xs[k] = region[0];
    ys[k++] = region[1];
    xs[k] = region[2];
    ys[k++] = region[3];
    xs[k] = ps.x;
    ys[k++] = ps.y;
    xs[k] = pt.x;
    ys[k] = pt.y;
    xs = unique(xs);
    ys = unique(ys);
    int nx = xs.length;
    int ny = ys.length;

    // hBlocked[j][i]: the move from xs[i] to xs[i+1] on line ys[j] runs through an obstacle;
    // vBlocked[i][j] likewise for the move from ys[j] to ys[j+1] on line xs[i].
    boolean[][] hBlocked = new boolean[ny][nx];
    boolean[][] vBlocked = new boolean[nx][ny];
    for (int o = 0; o < obstacles.size(); o++) {
      double[] b = (double[]) obstacles.get(o);
      // A border beyond the region counts as lying beyond the outermost line, so an obstacle
      // that reaches out of the region also blocks the region's border.
      int i1 = b[0] < region[0] ? -1 : Arrays.binarySearch(xs, b[0]);
      int i2 = b[2] > region[2] ? nx : Arrays.binarySearch(xs, b[2]);
      int j1 = b[1] < region[1] ? -1 : Arrays.binarySearch(ys, b[1]);
      int j2 = b[3] > region[3] ? ny : Arrays.binarySearch(ys, b[3]);
      for (int j = j1 + 1; j < j2; j++) {
        for (int i = Math.max(i1, 0); i < Math.min(i2, nx - 1); i++) {
          hBlocked[j][i] = true;
        }
      }
      for (int i = i1 + 1; i < i2; i++) {
        for (int j = Math.max(j1, 0); j < Math.min(j2, ny - 1); j++) {
          vBlocked[i][j] = true;
        }
      }
    }
    int[][] hCross = null;
    int[][] vCross = null;
    if (crossings) {
      hCross = new int[ny][nx];
      vCross = new int[nx][ny];
      countCrossings(xs, ys, hCross, vCross);
    }

    // states: (point index j * nx + i) * 4 + direction of arrival
    int states = nx * ny * 4;
    double[] cost = new double[states];
    int[] previous = new int[states];
    Arrays.fill(cost, Double.POSITIVE_INFINITY);
    Arrays.fill(previous, -1);
    final double[] keys = cost;
    PriorityQueue queue = new PriorityQueue(64, new Comparator() {
      public int compare(Object o1, Object o2) {
        double[] a = (double[]) o1;
        double[] b = (double[]) o2;
        return a[0] < b[0] ? -1 : a[0] > b[0] ? 1 : 0;
      }
    });
    // start at the exit points
    for (int dir = 0; dir < 4; dir++) {
      if ((sourceSides & SIDE[dir]) == 0) {
        continue;
      }
      Point exit = outside(sourceBox, ps, dir);
      if (exit == null || blockedExcept(ps, exit, source, target, targetBox)) {
        continue;
      }
      int i = Arrays.binarySearch(xs, exit.x);
      int j = Arrays.binarySearch(ys, exit.y);
      if (i < 0 || j < 0) {
        continue;
      }
      int state = (j * nx + i) * 4 + dir;
      double c = Math.abs(exit.x - ps.x) + Math.abs(exit.y - ps.y);
      if (c < cost[state]) {
        cost[state] = c;
        queue.add(new double[] {c, state});
      }
    }
    // the entry points, with the direction in which the path goes on into the target
    int[] goalDirs = new int[nx * ny];
    Arrays.fill(goalDirs, -1);
    double[] goalLength = new double[nx * ny];
    for (int dir = 0; dir < 4; dir++) {
      if ((targetSides & SIDE[dir]) == 0) {
        continue;
      }
      Point entry = outside(targetBox, pt, dir);
      if (entry == null || blockedExcept(entry, pt, source, target, sourceBox)) {
        continue;
      }
      int i = Arrays.binarySearch(xs, entry.x);
      int j = Arrays.binarySearch(ys, entry.y);
      if (i >= 0 && j >= 0) {
        goalDirs[j * nx + i] = (dir + 2) % 4;
        goalLength[j * nx + i] = Math.abs(entry.x - pt.x) + Math.abs(entry.y - pt.y);
      }
    }

    int best = -1;
    double bestCost = Double.POSITIVE_INFINITY;
    while (!queue.isEmpty()) {
      double[] top = (double[]) queue.poll();
      int state = (int) top[1];
      if (top[0] > keys[state] || top[0] >= bestCost) {
        continue;
      }
      int point = state / 4;
      int dir = state % 4;
      int i = point % nx;
      int j = point / nx;
      if (goalDirs[point] >= 0 && goalDirs[point] != (dir + 2) % 4) {
        double c = cost[state] + goalLength[point] + (goalDirs[point] == dir ? 0 : BEND_COST);
        if (c < bestCost) {
          bestCost = c;
          best = state;
        }
      }
      for (int next = 0; next < 4; next++) {
        if (next == (dir + 2) % 4) {
          continue;
        }
        int i2 = i + DX[next];
        int j2 = j + DY[next];
        if (i2 < 0 || i2 >= nx || j2 < 0 || j2 >= ny) {
          continue;
        }
        double c;
        if (next == EAST || next == WEST) {
          int lo = Math.min(i, i2);
          if (hBlocked[j][lo]) {
            continue;
          }
          c = xs[lo + 1] - xs[lo];
          if (crossings) {
            c += CROSSING_COST * hCross[j][lo];
          }
        } else {
          int lo = Math.min(j, j2);
          if (vBlocked[i][lo]) {
            continue;
          }
          c = ys[lo + 1] - ys[lo];
          if (crossings) {
            c += CROSSING_COST * vCross[i][lo];
          }
        }
        if (next != dir) {
          c += BEND_COST;
        }
        int nextState = (j2 * nx + i2) * 4 + next;
        if (cost[state] + c < cost[nextState]) {
          cost[nextState] = cost[state] + c;
          previous[nextState] = state;
          queue.add(new double[] {cost[nextState], nextState});
        }
      }
    }
    if (best < 0) {
      return null;
    }
    LinkedItemList reversed = new LinkedItemList();
    reversed.add(pt);
    for (int state = best; state >= 0; state = previous[state]) {
      int point = state / 4;
      reversed.add(new Point(xs[point % nx], ys[point / nx]));
    }
    reversed.add(ps);
    List path = new ArrayList();
    for (int i = reversed.size() - 1; i >= 0; i--) {
      path.add(reversed.valueAt(i));
    }
    return path;
  }

  /**
   * Counts, for every move of the grid, the segments of routed edges that
   * it crosses or runs along.
   */
  private void countCrossings(double[] xs, double[] ys, int[][] hCross, int[][] vCross) {
    for (int s = 0; s < routedSegments.size(); s++) {
      double[] seg = (double[]) ((Object[]) routedSegments.get(s))[1];
      if (seg[0] == seg[2]) {
        // a vertical segment crosses the horizontal moves around its x inside its y range
        int i = insertionPoint(xs, seg[0]);
        for (int j = 0; i < xs.length && xs[i] == seg[0] && j + 1 < ys.length; j++) {
          // a vertical move along the segment runs on top of it
          if (ys[j] >= Math.min(seg[1], seg[3]) && ys[j + 1] <= Math.max(seg[1], seg[3])) {
            vCross[i][j]++;
          }
        }
        if (i <= 0 || i >= xs.length) {
          continue;
        }
        double y1 = Math.min(seg[1], seg[3]);
        double y2 = Math.max(seg[1], seg[3]);
        for (int j = 0; j < ys.length; j++) {
          if (ys[j] > y1 && ys[j] < y2) {
            hCross[j][i - 1]++;
          }
        }
      } else {
        int j = insertionPoint(ys, seg[1]);
        for (int i = 0; j < ys.length && ys[j] == seg[1] && i + 1 < xs.length; i++) {
          if (xs[i] >= Math.min(seg[0], seg[2]) && xs[i + 1] <= Math.max(seg[0], seg[2])) {
            hCross[j][i]++;
          }
        }
        if (j <= 0 || j >= ys.length) {
          continue;
        }
        double x1 = Math.min(seg[0], seg[2]);
        double x2 = Math.max(seg[0], seg[2]);
        for (int i = 0; i < xs.length; i++) {
          if (xs[i] > x1 && xs[i] < x2) {
            vCross[i][j - 1]++;
          }
        }
      }
    }
  }

  /**
   * Index of the first value not smaller than v.
   */
  private static int insertionPoint(double[] values, double v) {
    int i = Arrays.binarySearch(values, v);
    return i >= 0 ? i : -i - 1;
  }

  /**
   * The point where a straight piece from p in the given direction leaves
   * the box, or null if p does not lie inside the box.
   */
  private static Point outside(double[] b, Point p, int dir) {
    if (p.x < b[0] || p.x > b[2] || p.y < b[1] || p.y > b[3]) {
      return null;
    }
    switch (dir) {
      case NORTH:
        return new Point(p.x, b[1]);
      case SOUTH:
        return new Point(p.x, b[3]);
      case WEST:
        return new Point(b[0], p.y);
      default:
        return new Point(b[2], p.y);
    }
  }

  /**
   * Returns whether the piece from p to q runs through another node, or
   * through the given grown box of the other end node.
   */
  private boolean blockedExcept(Point p, Point q, Node source, Node target, double[] other) {
    return blocked(p, q, source, target) || (source != target && crosses(other, p, q));
  }

  /**
   * Grows the box outwards to the lines of the grid, if one is set.
   */
  private double[] snap(double[] b) {
    if (gridSpacing > 0) {
      b[0] = Math.floor(b[0] / gridSpacing) * gridSpacing;
      b[1] = Math.floor(b[1] / gridSpacing) * gridSpacing;
      b[2] = Math.ceil(b[2] / gridSpacing) * gridSpacing;
      b[3] = Math.ceil(b[3] / gridSpacing) * gridSpacing;
    }
    return b;
  }

  private static double[] unique(double[] values) {
    Arrays.sort(values);
    int n = 0;
    for (int i = 0; i < values.length; i++) {
      if (n == 0 || values[i] != values[n - 1]) {
        values[n++] = values[i];
      }
    }
    double[] result = new double[n];
    System.arraycopy(values, 0, result, 0, n);
    return result;
  }

  /**
   * Drops repeated points and points in the middle of a straight run.
   */
  private static List simplify(List path) {
    List result = new ArrayList();
    for (int i = 0; i < path.size(); i++) {
      Point p = (Point) path.get(i);
      int n = result.size();
      if (n > 0 && ((Point) result.get(n - 1)).equals(p)) {
        continue;
      }
      if (n > 1) {
        Point a = (Point) result.get(n - 2);
        Point b = (Point) result.get(n - 1);
        if ((a.x == b.x && b.x == p.x) || (a.y == b.y && b.y == p.y)) {
          result.set(n - 1, p);
          continue;
        }
      }
      result.add(p);
    }
    return result;
  }
}
