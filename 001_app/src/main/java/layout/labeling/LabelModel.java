package layout.labeling;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.geometry.PiecewiseLinear;
import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.BaseLayouter;
import app.layout.BendNode;
import app.layout.CollinearBendRemover;
import app.layout.DataKeys;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.NodeLayout;
import app.tree.GraphUtils;
import app.util.AbstractPredicate;
import layout.labeling.AbstractLabelPlacer.Matrix2D;
import layout.labeling.AbstractLabelPlacer.Vector2D;

/**
 * A tree layouter that leaves the arrangement of every node's children to the {@link LabelLayouter}
 * registered for the node under {@link #PLACER_KEY}. The children of a node are sorted by the
 * comparator registered under {@link #COMPARATOR_KEY}, and the ports of its edges are set by the
 * {@link LabelPlacer} registered under {@link #PLACEMENT_KEY}.
 * <p>
 * The shapes of the subtrees are computed from the leaves up: each placer receives the shapes of the
 * children and returns the shape of the whole subtree. Moving a shape moves its nodes and bends in
 * the graph at once, so the layout is complete when the root's shape is.
 * </p>
 */
public class LabelModel extends BaseLayouter
{
  /** Key of the provider that yields each node's {@link LabelLayouter}. */
  public static final Object PLACER_KEY = "layout.labeling.LabelModel.PLACER_DPKEY";
  /** Key of the provider that yields each node's child <code>Comparator</code>, or null. */
  public static final Object COMPARATOR_KEY = "layout.labeling.LabelModel.COMPARATOR_DPKEY";
  /** Key of the provider that yields each node's {@link LabelPlacer}, or null. */
  public static final Object PLACEMENT_KEY = "layout.labeling.LabelModel.PLACEMENT_DPKEY";

  protected LayoutGraph graph;

  private boolean nodeLabelling;
  private boolean edgeLabelling;
  private boolean compactEdges;

  private final LabelLayouter defaultPlacer =
      new TreeLayerPlacer(Matrix2D.IDENTITY, AbstractLabelPlacer.Alignment.CENTER);
  private NodeMap placers;
  private NodeMap directions;
  private NodeMap shapes;

  /** Serves a fresh shape of the node alone on each request. */
  private final DataProvider nodeShapes = new AbstractPredicate() {
    public Object getObject(Object node) {
      return createNodeParams((Node) node);
    }
  };

  /**
   * Node shapes include the node's labels.
   */
  public void setNodeLabelling(boolean nodeLabelling) {
    this.nodeLabelling = nodeLabelling;
  }

  /**
   * Node shapes include the labels of the edge to the parent.
   */
  public void setEdgeLabelling(boolean edgeLabelling) {
    this.edgeLabelling = edgeLabelling;
  }

  /**
   * Collinear bends are removed after the layout.
   */
  public void setCompactEdges(boolean compactEdges) {
    this.compactEdges = compactEdges;
  }

  public void layout(LayoutGraph graph) { doLayout(graph); }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return GraphUtils.isTree(graph);
  }

  protected void doLayoutCore(LayoutGraph graph) {
    this.graph = graph;
    if (graph.isEmpty()) {
      return;
    }
    LayoutUtils.rerouteEdges(graph, false);
    // each tree of a forest is directed from its first node without incoming edges
    NodeList roots = new NodeList();
    EdgeList reversed = new EdgeList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (nc.node().inDegree() == 0) {
        roots.add(nc.node());
        reversed.addAll(GraphUtils.directTree(graph, nc.node()).edges());
      }
    }
    shiftEdgeLabels(new HashSet(reversed), -1);

    placers = copyProvider(PLACER_KEY);
    NodeMap assignments = copyProvider(PLACEMENT_KEY);
    NodeMap comparators = copyProvider(COMPARATOR_KEY);
    directions = graph.createNodeMap();
    shapes = graph.createNodeMap();
    try {
      // placements may add nodes and move edges, so the tree is walked while they run
      List placements = new ArrayList();
      NodeList stack = new NodeList(roots.nodes());
      while (!stack.isEmpty()) {
        Node n = stack.pop();
        Placement placement = getPlacer(n).createPlacement(this, graph, n);
        if (placement != null) {
          placement.placeNodes(placers, assignments, comparators);
          placements.add(placement);
        }
        for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
          stack.push(ec.edge().target());
        }
      }

      NodeList order = preOrder(roots);
      for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
        Node n = nc.node();
        Comparator c = (Comparator) comparators.get(n);
        if (c != null) {
          n.sortOutEdges(c);
        }
        LabelPlacer assignment = (LabelPlacer) assignments.get(n);
        if (assignment != null) {
          assignment.visit(graph, n);
        }
        getPlacer(n).layoutNodes(n, directions);
      }
      for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
        directions.setInt(nc.node(), LabelLayouter.ALIGN_DEFAULT);
      }

      // leaves first, so every child's shape is ready before its parent's placer runs
      order.reverse();
      for (NodeCursor nc = order.nodes(); nc.ok(); nc.next()) {
        shapes.put(nc.node(), createEdgeParams(nc.node()));
      }
      // the trees stand side by side, each right of those before it
      double right = -Double.MAX_VALUE;
      for (NodeCursor nc = roots.nodes(); nc.ok(); nc.next()) {
        LabelModelParams shape = (LabelModelParams) shapes.get(nc.node());
        shape.moveBy(Math.max(0, right - shape.getBounds().getMinX()), 0);
        right = shape.getBounds().getMaxX() + 20;
      }

      for (int i = placements.size() - 1; i >= 0; i--) {
        ((Placement) placements.get(i)).finish();
      }
    } finally {
      graph.disposeNodeMap(placers);
      graph.disposeNodeMap(assignments);
      graph.disposeNodeMap(comparators);
      graph.disposeNodeMap(directions);
      graph.disposeNodeMap(shapes);
    }
    shiftEdgeLabels(new HashSet(reversed), 1);
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
      LayoutUtils.reversePath(graph.getEdgePath(ec.edge()));
    }
    LayoutUtils.cleanBends(graph);
    if (compactEdges) {
      new CollinearBendRemover().doLayout(graph);
    }
  }

  /**
   * With edge labelling, the label layouter keeps each edge label as the offset of its center from
   * the center of the edge's source, while {@link LabelPlacer2} places it at the edge's child. The
   * offsets are shifted by the given sign times the offset of the target's center from the source's,
   * to the child before the layout and back after it; an edge turned round hangs at its child already.
   */
  private void shiftEdgeLabels(Set reversed, int sign) {
    DataProvider boxes = graph.getDataProvider(DataKeys.edgeLabelLayoutKey);
    for (EdgeCursor ec = graph.edges(); ec.ok() && edgeLabelling && boxes != null; ec.next()) {
      Edge e = ec.edge();
      BendNode[] bn = (BendNode[]) boxes.get(e);
      for (int i = 0; bn != null && !reversed.contains(e) && i < bn.length; i++) {
        bn[i].setLocation(bn[i].getX() + sign * (graph.getCenterX(e.target()) - graph.getCenterX(e.source())),
            bn[i].getY() + sign * (graph.getCenterY(e.target()) - graph.getCenterY(e.source())));
      }
    }
  }

  /**
   * Returns the shape of the node alone, with its labels when node labelling is on and with the
   * labels of the edge to its parent when edge labelling is on.
   */
  protected LabelModelParams createNodeParams(Node n) {
    LabelModelParams params = new LabelModelParams(graph, n);
    if (nodeLabelling) {
      new LabelPlacer2(n, graph).placeLabelsCentered(params);
    }
    if (edgeLabelling) {
      new LabelPlacer2(n, graph).placeLabel(params, (byte) -1, 2);
    }
    return params;
  }

  /**
   * Returns the shape of the subtree under the node, arranged by the node's placer.
   */
  protected LabelModelParams createEdgeParams(Node n) {
    LabelModelParams params = getPlacer(n).computeLabelPlacement(nodeShapes, shapes, graph, n,
        (byte) directions.getInt(n));
    return params != null ? params : createNodeParams(n);
  }

  private LabelLayouter getPlacer(Node n) {
    Object placer = placers.get(n);
    return placer instanceof LabelLayouter ? (LabelLayouter) placer : defaultPlacer;
  }

  private NodeMap copyProvider(Object key) {
    NodeMap map = graph.createNodeMap();
    DataProvider dp = graph.getDataProvider(key);
    if (dp != null) {
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        map.put(nc.node(), dp.get(nc.node()));
      }
    }
    return map;
  }

  private static NodeList preOrder(NodeList roots) {
    NodeList order = new NodeList();
    NodeList stack = new NodeList(roots.nodes());
    while (!stack.isEmpty()) {
      Node n = stack.pop();
      order.add(n);
      for (EdgeCursor ec = n.outEdges(); ec.ok(); ec.next()) {
        stack.push(ec.edge().target());
      }
    }
    return order;
  }

  /**
   * The shape of a subtree: four border lines (north, east, south, west; the north and south lines
   * map x to the extreme y, the east and west lines map y to the extreme x), the connector that leads
   * from the root's port towards the parent, and the nodes and edge paths that move with the shape.
   * <p>
   * A copy made by {@link #transformedCopy(Matrix2D)} sees the shape in the frame of a placer; it
   * shares the nodes and paths, and moving it moves them in the graph. {@link
   * #setTransformed(LabelModelParams, Matrix2D)} writes its geometry back. The getters serve the
   * frame's sides as the placers read them: getMinY, getMinX, getMaxX and getY return the left, right,
   * top and bottom side, getCenterX and getX the connector's end.
   * </p>
   */
  public static class LabelModelParams
  {
    /** The sum of all moves of this shape. */
    public double offsetX, offsetY;

    private final LayoutGraph graph;
    private final Node node;
    private PiecewiseLinear[] borders = new PiecewiseLinear[4];
    private List connector = new ArrayList();
    /** Two opposite corners of the root node's box. */
    private double x1, y1, x2, y2;
    private Set nodes;
    private Set paths;
    /** Maps the coordinates of this shape to those of the graph. */
    private Matrix2D toGlobal = Matrix2D.IDENTITY;

    LabelModelParams(LayoutGraph graph, Node node) {
      this.graph = graph;
      this.node = node;
      NodeLayout l = graph.getNodeLayout(node);
      x1 = l.getX();
      y1 = l.getY();
      x2 = x1 + l.getWidth();
      y2 = y1 + l.getHeight();
      borders[0] = new PiecewiseLinear(x1, x2, y1);
      borders[1] = new PiecewiseLinear(y1, y2, x2);
      borders[2] = new PiecewiseLinear(x1, x2, y2);
      borders[3] = new PiecewiseLinear(y1, y2, x1);
      Edge in = node.firstInEdge();
      connector.add(in != null ? graph.getTargetPoint(in) : graph.getCenter(node));
      nodes = new HashSet();
      nodes.add(node);
      paths = new HashSet();
    }

    private LabelModelParams(LabelModelParams source) {
      this.graph = source.graph;
      this.node = source.node;
      this.nodes = source.nodes;
      this.paths = source.paths;
    }

    public Node getNode() {
      return node;
    }

    /**
     * Returns the border line of the given side: 0 north, 1 east, 2 south, 3 west.
     */
    public PiecewiseLinear getPoint(int side) {
      return borders[side];
    }

    public PiecewiseLinear getSegment(int side) { return getPoint(side); }

    public PiecewiseLinear profile(int side) { return getPoint(side); }

    /** The left side. */
    public double getMinY() {
      return borders[3].getMin();
    }

    /** The right side. */
    public double getMinX() {
      return borders[1].getMax();
    }

    /** The top side. */
    public double getMaxX() {
      return borders[0].getMin();
    }

    /** The bottom side. */
    public double getY() {
      return borders[2].getMax();
    }

    public double getOriginX() { return getMinY(); }

    public double getOriginY() { return getMaxX(); }

    public double getLeft() { return getMinY(); }

    public double getTop() { return getMaxX(); }

    /** The x coordinate of the connector's end. */
    public double getWidth() {
      return getCenterX();
    }

    /** The bottom side. */
    public double getHeight() {
      return getY();
    }

    public Rectangle2D getBounds() {
      return new Rectangle2D.Double(getMinY(), getMaxX(), getMinX() - getMinY(), getY() - getMaxX());
    }

    public Rectangle2D getBoundsCopy() { return getBounds(); }

    /** The x coordinate of the root node's box. */
    public double getLocationX() {
      return Math.min(x1, x2);
    }

    /** The y coordinate of the root node's box. */
    public double getMaxY() {
      return Math.min(y1, y2);
    }

    /** The x coordinate of the connector's end. */
    public double getCenterX() {
      return ((Point) connector.get(connector.size() - 1)).getX();
    }

    /** The y coordinate of the connector's end. */
    public double getX() {
      return ((Point) connector.get(connector.size() - 1)).getY();
    }

    public double getConnectorX() { return getCenterX(); }

    public double getConnectorY() { return getX(); }

    public double getRight() { return getCenterX(); }

    public double getBottom() { return getX(); }

    /**
     * Extends the connector by the given point.
     */
    public void shift(double x, double y) {
      connector.add(new Point(x, y));
    }

    public void setPosition(double x, double y) { shift(x, y); }

    public void setConnectorPoint(double x, double y) { shift(x, y); }

    /**
     * Adds the segments of the connector to the border lines, so that other shapes keep clear of
     * it.
     */
    public void reset() {
      for (int i = 1; i < connector.size(); i++) {
        Point p = (Point) connector.get(i - 1);
        Point q = (Point) connector.get(i);
        double minX = Math.min(p.getX(), q.getX());
        double maxX = Math.max(p.getX(), q.getX());
        double minY = Math.min(p.getY(), q.getY());
        double maxY = Math.max(p.getY(), q.getY());
        if (minX < maxX) {
          borders[0].minWith(minX, maxX, minY);
          borders[2].maxWith(minX, maxX, maxY);
        }
        if (minY < maxY) {
          borders[1].maxWith(minY, maxY, maxX);
          borders[3].minWith(minY, maxY, minX);
        }
      }
    }

    public void finishLayout() { reset(); }

    public void updateBounds() { reset(); }

    /**
     * Adds the rectangle to the shape.
     */
    public void setBounds(double x, double y, double width, double height) {
      borders[0].minWith(x, x + width, y);
      borders[1].maxWith(y, y + height, x + width);
      borders[2].maxWith(x, x + width, y + height);
      borders[3].minWith(y, y + height, x);
    }

    /**
     * Adds the rectangle between the two corners to the shape.
     */
    public void addBox(double x1, double y1, double x2, double y2) {
      setBounds(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /**
     * Moves the shape, its nodes and its bends.
     */
    public void moveBy(double dx, double dy) {
      for (int i = 0; i < 4; i++) {
        borders[i].offsetX(i % 2 == 0 ? dx : dy);
        borders[i].offsetY(i % 2 == 0 ? dy : dx);
      }
      for (int i = 0; i < connector.size(); i++) {
        connector.set(i, ((Point) connector.get(i)).offset(dx, dy));
      }
      x1 += dx;
      x2 += dx;
      y1 += dy;
      y2 += dy;
      offsetX += dx;
      offsetY += dy;
      Vector2D d = Vector2D.of(dx, dy).transform(toGlobal);
      double gx = d.getCoord(0);
      double gy = d.getCoord(1);
      for (Iterator it = nodes.iterator(); it.hasNext();) {
        NodeLayout l = graph.getNodeLayout(it.next());
        l.setLocation(l.getX() + gx, l.getY() + gy);
      }
      for (Iterator it = paths.iterator(); it.hasNext();) {
        EdgePath path = (EdgePath) it.next();
        for (int i = 0; i < path.size(); i++) {
          Point p = path.getPoint(i);
          path.setPoint(i, p.getX() + gx, p.getY() + gy);
        }
      }
    }

    public void setOffset(double dx, double dy) { moveBy(dx, dy); }

    /**
     * Adds the other shape, with its nodes and paths, to this one.
     */
    public void append(LabelModelParams other) {
      for (int i = 0; i < 4; i++) {
        if (i == 0 || i == 3) {
          borders[i].minInPlace(other.borders[i]);
        } else {
          borders[i].maxInPlace(other.borders[i]);
        }
      }
      if (other.nodes != nodes) {
        nodes.addAll(other.nodes);
        paths.addAll(other.paths);
      }
    }

    public void mergeWith(LabelModelParams other) { append(other); }

    public void addChild(LabelModelParams other) { append(other); }

    /**
     * Makes the connector, without its first point at the root's port, the bends of the path, from
     * the parent's end on; the path then moves with this shape.
     */
    public void add(EdgePath path) {
      path.clear();
      for (int i = connector.size() - 1; i > 0; i--) {
        Point p = (Point) connector.get(i);
        path.addPoint(p.getX(), p.getY());
      }
      paths.add(path);
    }

    public void setEdgePath(EdgePath path) { add(path); }

    /**
     * Lets the path move with this shape, keeping its bends.
     */
    public void addEdgePath(EdgePath path) {
      paths.add(path);
    }

    public void attachEdge(LayoutGraph graph, Edge edge) { addEdgePath(graph.getEdgePath(edge)); }

    /**
     * Returns a copy that sees this shape through the given matrix and shares its nodes and paths.
     */
    public LabelModelParams transformedCopy(Matrix2D matrix) {
      LabelModelParams copy = new LabelModelParams(this);
      copy.toGlobal = matrix.getInverse();
      transform(this, copy, matrix);
      return copy;
    }

    /**
     * Writes this shape, seen through the given matrix, into the target.
     */
    public void setTransformed(LabelModelParams target, Matrix2D matrix) {
      transform(this, target, matrix);
    }

    private static void transform(LabelModelParams from, LabelModelParams to, Matrix2D m) {
      PiecewiseLinear[] borders = new PiecewiseLinear[4];
      for (int i = 0; i < 4; i++) {
        int j = Vector2D.ofDirectionIndex(i).transform(m).getDirectionIndex();
        // the argument and the value axis of a side go over to those of the new side, maybe reversed
        double argSign = m.get(i % 2, j % 2);
        double valueSign = m.get(1 - i % 2, 1 - j % 2);
        borders[j] = from.borders[i].negated(valueSign < 0, argSign < 0);
      }
      List connector = new ArrayList();
      for (int i = 0; i < from.connector.size(); i++) {
        connector.add(transform((Point) from.connector.get(i), m));
      }
      Point c1 = transform(new Point(from.x1, from.y1), m);
      Point c2 = transform(new Point(from.x2, from.y2), m);
      Point offset = transform(new Point(from.offsetX, from.offsetY), m);
      to.borders = borders;
      to.connector = connector;
      to.x1 = c1.getX();
      to.y1 = c1.getY();
      to.x2 = c2.getX();
      to.y2 = c2.getY();
      to.offsetX = offset.getX();
      to.offsetY = offset.getY();
    }

    private static Point transform(Point p, Matrix2D m) {
      Vector2D v = Vector2D.of(p.getX(), p.getY()).transform(m);
      return new Point(v.getCoord(0), v.getCoord(1));
    }
  }
}
