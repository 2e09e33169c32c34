package layout.labeling;

import java.util.Comparator;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.GraphException;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.BaseLayouter;
import app.layout.LayoutUtils;
import app.layout.DelegatingLayouter;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import grouping.GroupingLayerStage;
import app.tree.GraphUtils;

/**
 * A layouter for rooted, directed trees. Every subtree is arranged either
 * horizontally (children side by side) or vertically (children one below the
 * other). If a child comparator is set, the children are sorted by it.
 * <p>
 * The orientation of a subtree can be chosen through a data provider
 * registered with SUBTREE_ORIENTATION_KEY.
 * </p>
 *
 * @see #SUBTREE_ORIENTATION_KEY
 * @see #setChildComparator
 */

public class HVTreeLayouter extends BaseLayouter {

  public HVTreeLayouter() {
    DelegatingLayouter layouter = getDelegatingLayouter();
    if (layouter instanceof GroupingLayerStage) {
      ((GroupingLayerStage) layouter).setEnabled(false);
    }
  }

  /**
   * The distance between two siblings.
   *
   * @see #setSiblingDistance
   * @see #getSiblingDistance
   */
  private double siblingDistance = 10.0d;
  /**
   * The distance between two levels.
   *
   * @see #setLevelDistance
   * @see #getLevelDistance
   */
  private double levelDistance = 10.0d;

  /**
   * Sets a default distance value between two siblings.
   *
   * @param d the distance value between two siblings
   * @see #getSiblingDistance
   * @see #siblingDistance
   */
  public void setSiblingDistance(double d) {
    this.siblingDistance = d;
  }

  /**
   * Gets the default distance value between two siblings.
   *
   * @return the default distance value between two siblings
   * @see #setSiblingDistance
   * @see #siblingDistance
   */
  public double getSiblingDistance() {
    return siblingDistance;
  }

  /**
   * Sets a default distance value between two levels.
   *
   * @param d the distance value between two levels
   * @see #getLevelDistance
   * @see #levelDistance
   */
  public void setLevelDistance(double d) {
    this.levelDistance = d;
  }

  /**
   * Gets the default distance value between two levels.
   *
   * @return the default distance value between two levels
   * @see #setLevelDistance
   * @see #levelDistance
   */
  public double getLevelDistance() {
    return levelDistance;
  }

  public void layoutTree(LayoutGraph graph) {
    if (!GraphUtils.isTree(graph)) {
      throw new GraphException("Graph is not a tree");
    }
    LayoutUtils.initialize(graph);
    this.graph = graph;
    EdgeList phantomEdges = GraphUtils.getEdgeList(graph);

    // TreeStructure looks up the root in its constructor, so it must be built after the graph is
    // assigned and before getRoot is called.
    treeStructure = new TreeStructure(graph);

    Node root = treeStructure.getRoot();

    nodeInfo = graph.createNodeMap();

    // Every SubtreeInfo must exist before arrangeSubtree runs, because arranging a child advances
    // the cursor by that child's stored width or height.
    computeExtents(root);
    arrangeSubtree(root);

    // SubtreeInfo entries exist only during layoutTree; nothing may read nodeInfo after this.
    graph.disposeNodeMap(nodeInfo);

    // process the paths of the edges collected before the layout
    for (; !phantomEdges.isEmpty(); ) {
      final Edge edge = phantomEdges.popEdge();
      LayoutUtils.processEdge(graph.getEdgePath(edge));
    }

  }

  /**
   * Checks whether the given graph is a tree and can therefore be laid out.
   *
   * @return <b>true</b> if the graph is a tree, <b>false</b> if not
   */
  public boolean isTreeGraph(LayoutGraph graph) {
    return GraphUtils.isTree(graph);
  }

  protected boolean canLayoutCore(LayoutGraph graph) { return isTreeGraph(graph); }

  protected void doLayoutCore(LayoutGraph graph) { layoutTree(graph); }

  /**
   * Checks whether a subtree should be layouted vertical.
   *
   * @param v Node The root of the subtree
   * @return <b>true</b> if the subtree has to be layouted vertical, <b>false</b>
   * if not
   * @see #SUBTREE_ORIENTATION_KEY
   */
  protected boolean isVerticalSubtree(Node v) {
    DataProvider orientation = graph.getDataProvider(SUBTREE_ORIENTATION_KEY);
    if (orientation == null) {
      return false;
    }
    // Compared by identity, so the provider must return these exact constant objects; an equal
    // string from elsewhere does not match.
    return orientation.getObject(v) == VERTICAL_SUBTREE_VALUE;
  }

  /**
   * Checks whether a subtree should be layouted horizontal.
   *
   * @param v Node The root of the subtree
   * @return <b>true</b> if the subtree has to be layouted horizontal, <b>false</b>
   * if not
   * @see #SUBTREE_ORIENTATION_KEY
   */
  protected boolean isHorizontalSubtree(Node v) {
    DataProvider orientation = graph.getDataProvider(SUBTREE_ORIENTATION_KEY);
    if (orientation == null) {
      // Without a provider every subtree is horizontal, since isVerticalSubtree returns false in
      // that case.
      return true;
    }
    return orientation.getObject(v) == HORIZONTAL_SUBTREE_VALUE;
  }

  /**
   * Arranges a subtree according to its orientation.
   *
   * @param v Node The root of the subtree
   */
  void arrangeSubtree(Node v) {

    if (isVerticalSubtree(v)) {
      arrangeVerticalSubtree(v);
    } else {
      arrangeHorizontalSubtree(v);
    }
  }

  private NodeMap nodeInfo;
  private TreeStructure treeStructure;

  protected LayoutGraph graph;

  /**
   * Computes all subtree extents for a subtree.
   *
   * @param v Node The root of the subtree
   */
  void computeExtents(Node v) {
    if (isVerticalSubtree(v)) {
      computeVerticalExtents(v);
    } else {
      computeHorizontalExtents(v);
    }
  }

  /**
   * Computes all horizontal subtree extents for a subtree.
   *
   * @param v Node The root of the subtree
   */
  void computeHorizontalExtents(Node v) {
    SubtreeInfo vInfo = new SubtreeInfo();
    vInfo.width = graph.getWidth(v);
    vInfo.height = graph.getHeight(v);
    nodeInfo.put(v, vInfo);

    if (!treeStructure.isLeaf(v)) {

      double childrenMaxHeight = 0;
      double childrenWidth = 0;

      for (NodeCursor nc = sortedChildren(v); nc.valid(); nc.next()) {
        Node u = nc.current();
        computeExtents(u);

        SubtreeInfo uInfo = (SubtreeInfo) nodeInfo.getObject(u);

        childrenMaxHeight = Math.max(childrenMaxHeight, uInfo.height);

        // Each child adds its subtree width plus one siblingDistance, including after the last
        // child. Widths 20 and 30 with siblingDistance 10 give 70; a node 15 wide then has width
        // 85.
        childrenWidth += uInfo.width + siblingDistance;
      }

      // Height is the node's own height plus levelDistance plus the tallest child subtree.
      vInfo.height += levelDistance;
      vInfo.height += childrenMaxHeight;
      vInfo.width += childrenWidth;
    }
  }

  /**
   * Computes all vertical subtree extents for a subtree.
   *
   * @param v Node The root of the subtree
   */
  void computeVerticalExtents(Node v) {
    SubtreeInfo vInfo = new SubtreeInfo();
    vInfo.width = graph.getWidth(v);
    vInfo.height = graph.getHeight(v);
    nodeInfo.put(v, vInfo);

    if (!treeStructure.isLeaf(v)) {

      double childrenMaxWidth = 0;
      double childrenHeight = 0;

      for (NodeCursor nc = sortedChildren(v); nc.valid(); nc.next()) {
        Node u = nc.current();
        computeExtents(u);

        SubtreeInfo uInfo = (SubtreeInfo) nodeInfo.getObject(u);

        childrenMaxWidth = Math.max(childrenMaxWidth, uInfo.width);

        // Each child adds its subtree height plus one levelDistance; heights 20 and 30 with
        // levelDistance 10 give 70.
        childrenHeight += uInfo.height + levelDistance;
      }

      // Children are indented right of the node by siblingDistance, so width is own width plus
      // siblingDistance plus the widest child subtree.
      vInfo.width += siblingDistance;
      vInfo.width += childrenMaxWidth;
      vInfo.height += childrenHeight;
    }
  }

  /**
   * Returns the children of a given node. If a child comparator is set, the
   * outgoing edges of the node are sorted with it first.
   *
   * @param v the parent node
   * @return A node cursor traversing the child nodes.
   */
  protected NodeCursor sortedChildren(Node v) {
    if (childComparator != null) {
      // Sorting reorders the node's out-edges in the graph itself. The arrange methods walk
      // v.outEdges() without sorting and rely on the order set here.
      v.sortOutEdges(childComparator);
    }
    return v.successors();
  }

  private Comparator childComparator;

  /**
   * Returns the <code>Comparator</code> used to sort the child nodes while
   * traversing the graph during layout.
   */
  public Comparator getChildComparator() {
    return childComparator;
  }

  /**
   * Sets the comparator that is used to sort the child nodes.
   */
  public void setChildComparator(Comparator c) {
    childComparator = c;
  }

  /**
   * Arranges the children of a vertical subtree one below the other.
   *
   * @param v Node The root of the subtree
   */
  void arrangeVerticalSubtree(Node v) {
    SubtreeInfo vInfo = (SubtreeInfo) nodeInfo.getObject(v);
    // In both orientations the first child starts right of v by siblingDistance and below v by
    // levelDistance.
    double childrenX = graph.getX(v) + graph.getWidth(v) + siblingDistance;
    double childrenY = graph.getY(v) + graph.getHeight(v) + levelDistance;

    for (EdgeCursor ec = v.outEdges(); ec.valid(); ec.next()) {
      Edge edge = ec.current();
      Node u = edge.getTarget();
      SubtreeInfo uInfo = (SubtreeInfo) nodeInfo.getObject(u);

      // u is positioned before recursing, because arrangeSubtree(u) reads u's coordinates to place
      // its own children.
      graph.setLocation(u, childrenX, childrenY);

      // The next child goes below the whole subtree of u, not just below u.
      childrenY += uInfo.height + levelDistance;

      arrangeSubtree(u);
      EdgePath path = graph.getEdgePath(edge);
      path.clear();
      // A single bend at v's center x and u's center y: the edge runs down from v, then across to
      // u.
      path.addPoint(graph.getCenterX(v), graph.getCenterY(u));
    }
  }

  /**
   * Arranges the children of a horizontal subtree side by side.
   *
   * @param v Node The root of the subtree
   */
  void arrangeHorizontalSubtree(Node v) {
    SubtreeInfo vInfo = (SubtreeInfo) nodeInfo.getObject(v);
    double childrenX = graph.getX(v) + graph.getWidth(v) + siblingDistance;
    double childrenY = graph.getY(v) + graph.getHeight(v) + levelDistance;

    for (EdgeCursor ec = v.outEdges(); ec.valid(); ec.next()) {
      Edge edge = ec.current();
      Node u = edge.getTarget();
      SubtreeInfo uInfo = (SubtreeInfo) nodeInfo.getObject(u);

      graph.setLocation(u, childrenX, childrenY);

      // The next child goes right of the whole subtree of u, not just right of u.
      childrenX += uInfo.width + siblingDistance;

      arrangeSubtree(u);
      EdgePath path = graph.getEdgePath(edge);
      path.clear();
      // A single bend at u's center x and v's center y: the edge runs across from v, then down to
      // u.
      path.addPoint(graph.getCenterX(u), graph.getCenterY(v));
    }
  }

  /**
   * This key can be used to mark a particular subtree as vertical or
   * horizontal. The subtree is arranged vertically if SUBTREE_ORIENTATION_KEY
   * yields {@link #VERTICAL_SUBTREE_VALUE} for the root node of the subtree, or
   * horizontally if SUBTREE_ORIENTATION_KEY yields
   * {@link #HORIZONTAL_SUBTREE_VALUE} for the root node.
   */
  public static final Object SUBTREE_ORIENTATION_KEY = "y.layout.tree.HVTreeLayouter.SUBTREE_ORIENTATION";

  /**
   * This key can be used to set a subtree' drawing orientation to horizontal.
   * See {@link #SUBTREE_ORIENTATION_KEY}.
   */
  public static final Object HORIZONTAL_SUBTREE_VALUE = "y.layout.tree.HVTreeLayouter.HORIZONTAL_SUBTREE";

  /**
   * This key can be used to set a subtree' drawing orientation to vertical. See
   * {@link #SUBTREE_ORIENTATION_KEY}.
   */
  public static final Object VERTICAL_SUBTREE_VALUE = "y.layout.tree.HVTreeLayouter.VERTICAL_SUBTREE";

  static class SubtreeInfo {
    double width, height, offsetX, offsetY;
  }
}
