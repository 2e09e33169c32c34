/*
 * Lays out a rooted tree top to bottom in three passes. layoutSubtree works bottom-up and gives
 * each child an x offset from its parent by merging the contours of sibling subtrees; assignRootY
 * turns these offsets into absolute x values, starting from 0 at the root; and placeNodes gives
 * every level a y and, depending on style and alignment, sets ports and bends. doLayoutCore runs
 * the passes in that order, with the graph and tree fields and a NodeInfo map that exist only for
 * one call. Afterwards, edges that were turned to point away from the root are turned back, and
 * non-tree edges are cleared and removed.
 */
package layout.labeling;

import java.util.Comparator;

import app.geometry.Point;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.GraphStructureException;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.BaseLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.NodeLayout;
import app.tree.GraphUtils;

/**
 * A tree layout algorithm, works for general trees.
 */
class TreeLayouter extends BaseLayouter {
	private static final boolean DEBUG_MODE = false;

	// main data structures used during layout
	private TreeStructure tree;
	/**
	 * Graph of the current doLayoutCore call; the helpers read node sizes and write coordinates
	 * through this field, not through parameters.
	 */
	private LayoutGraph graph;

	// layout parameters
	private double siblingSpacing = 20.0;
	private double layerSpacing = 40.0;
	/**
	 * The default orders out edges by the x of their target nodes; null leaves the edge order as
	 * it is.
	 */
	private Comparator childComparator = new ChildOrderComparator();
  /**
   * NodeInfo for each node, created at the start of doLayoutCore and disposed at its end.
   */
  private NodeMap nodeInfoMap;

	private int alignmentMode = ALIGN_NONE;
	/**
	 * ROUTE_ORTHOGONAL and the value 2 set ports in placeNodes; any other value leaves the ports
	 * alone.
	 */
	private int layoutStyle = ROUTE_DEFAULT;

	public static final int ALIGN_NONE = 0;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_CENTER = 2;

	public static final int ROUTE_DEFAULT = 0;
	public static final int ROUTE_ORTHOGONAL = 1;


	/**
	 * Accessor for the {@link Comparator} used to sort the child nodes.
	 * By default, the tree layouter sorts child nodes according to their
	 * coordinates. This option may be used to implement more specialized sorting.
	 *
	 * @see #getChildComparator() 
	 */
	public void setChildComparator(Comparator comparator) {
		this.childComparator = comparator;
	}

	/**
	 * Accessor for the {@link Comparator} used to sort the child nodes.
	 * By default, the tree layouter sorts child nodes according to their
	 * coordinates.
	 *
	 * @see #setChildComparator(Comparator)
	 */
	public Comparator getChildComparator() {
		return childComparator;
	}

	public void setLayoutStyle(int value) {
		this.layoutStyle = value;
	}

	public int getLayoutStyle() {
		return this.layoutStyle;
	}

	/**
	 * Specifies the alignment mode. With {@link #ALIGN_LEFT}, the out edges of
	 * nodes with more than one child get bends between the layers.
	 *
	 * @see #getAlignmentMode()
	 */
	public void setAlignmentMode(int value) {
		this.alignmentMode = value;
	}

	/**
	 * Returns the current value of the alignment mode.
	 *
	 * @see #setAlignmentMode(int)
	 */
	public int getAlignmentMode() {
		return this.alignmentMode;
	}

	/**
	 * Returns the current value of the sibling spacing. The default is 20.0.
	 *
	 * @see #setSiblingSpacing(double)
	 */
	public double getSiblingSpacing() {
		return siblingSpacing;
	}

	/**
	 * Adjusts the sibling spacing, the minimum distance between the contours
	 * of adjacent subtrees. The default is 20.0.
	 *
	 * @see #getSiblingSpacing()
	 */
	public void setSiblingSpacing(double value) {
		siblingSpacing = value;
	}

	/**
	 * Returns the current value of the layer spacing. The layer spacing is the distance between
	 * adjacent layers. The default is 40.0
	 *
	 * @see #setLayerSpacing(double)
	 */
	public double getLayerSpacing() {
		return layerSpacing;
	}

	/**
	 * Adjusts the layer spacing. The layer spacing is the distance between
	 * adjacent layers. The default is 40.0.
	 *
	 * @see #getLayerSpacing()
	 */
	public void setLayerSpacing(double value) {
		layerSpacing = value;
	}

	/**
	 * Checks if the given graph is a tree.
	 *
	 * @see app.tree.GraphUtils#isTree
	 */
	public boolean isTree(LayoutGraph graph) {
		return GraphUtils.isTree(graph);
	}

	protected boolean canLayoutCore(LayoutGraph graph) { return isTree(graph); }

	public void doLayoutCore(LayoutGraph graph) {
		// Non-trees are rejected before any edge is turned or any state is changed.
		if(! isTree(graph)) {
			throw new GraphStructureException("Graph is not a tree");
		}

    // the non-tree edges of the graph
    final EdgeList nonTreeEdges = GraphUtils.nonTreeEdges(graph);
    // edges that point to the parent are turned round while the tree is laid out
    final EdgeList reversed = graph.isEmpty() ? new EdgeList() : GraphUtils.directTree(graph, GraphUtils.findRoot(graph));
		// Set before the passes run, since layoutSubtree and the other helpers read these fields.
		this.graph = graph;
		tree = new TreeStructure(graph);
		LayoutUtils.clearLayoutState(graph);
    nodeInfoMap = graph.createNodeMap();

		// An empty graph skips layout; assignRootY needs the offsets stored by layoutSubtree, and
		// placeNodes needs the tree directed from the root.
		if(!graph.isEmpty()) {
			applyChildComparator();
			layoutSubtree(tree.getRoot());
			assignRootY(tree);
			placeNodes(tree);
		}
    // Turns back each edge that directTree reversed and reverses its path, so the bends again run
    // from the original source to the original target.
    for (EdgeCursor ec = reversed.edges(); ec.ok(); ec.next()) {
      graph.reverseEdge(ec.edge());
      LayoutUtils.reversePath(graph.getEdgePath(ec.edge()));
    }
    // clear the paths of the non-tree edges
    while (!nonTreeEdges.isEmpty()) {
      // The path is cleared before the edge is removed from the graph.
      Edge removed = nonTreeEdges.removeFirst();
      LayoutUtils.clearEdgePath(graph.getEdgePath(removed));
      graph.removeEdge(removed);
    }
    graph.disposeNodeMap(nodeInfoMap);
	}

	private void applyChildComparator() {
		if(childComparator == null) return;

		for(NodeCursor nodes = graph.getNodeCursor(); nodes.hasNext(); nodes.next()) {
			// Out-edge order fixes child order, so the first out edge becomes the leftmost child
			// in layoutSubtree and buildLevels.
			nodes.current().sortOutEdges(childComparator);
		}
	}

	private void computeLevelWidths(double[] levelWidths, int layer, Node node) {
		levelWidths[layer] = Math.max(levelWidths[layer], graph.getHeight(node));
		for(NodeCursor nc = node.successors(); nc.hasNext(); nc.next()) {
			Node child = nc.current();
			computeLevelWidths(levelWidths, layer + 1, child);
		}
	}

	private void placeNodes(TreeStructure tree) {
		LinkedItemList[] levels = buildLevels(tree);

		// Each entry is the tallest node height of its level, for example 30 for level 0 and 50
		// for level 1.
		double[] levelHeights = new double[levels.length];
		Object object;
		for(int i = 0; i < levels.length; i++) {
			LinkedItemList levelList = levels[i];
			double levelWidth = 0.0;
			for(Cursor lc = levelList.cursor(); lc.hasNext(); lc.next()) {
				object = (Node) lc.element();
				levelWidth = Math.max(levelWidth, graph.getHeight((Node) object));
			}
			levelHeights[i] = levelWidth;
		}

		// Starting at minus the spacing puts the bottom of level 0 at its height; each centre y is
		// the level's bottom minus half its height. With spacing 40 and heights 30 and 50, level 0
		// is centred at 15 (0 to 30) and level 1 at 95 (70 to 120), leaving a gap of 40.
		double currentCoord = -layerSpacing;
		for(int i = 0; i < levels.length; i++) {
			currentCoord += layerSpacing + levelHeights[i];
			LinkedItemList levelList = levels[i];
			for(Cursor lc = levelList.cursor(); lc.hasNext(); lc.next()) {
				object = lc.element();
				Node node = (Node) object;
				graph.setCenterXY(node, graph.getCenterX(node), currentCoord
								- levelHeights[i] / 2.0);
			}
		}

		// Orthogonal style puts every source port at the bottom centre of its node and every
		// target port at the top centre of its node.
		if(layoutStyle == ROUTE_ORTHOGONAL) {
			for(EdgeCursor ec = graph.getEdgeCursor(); ec.hasNext(); ec.next()) {
				Edge e = ec.current();
				NodeLayout l = graph.getNodeRealizerBridge(e.getSource());
				graph.setSourcePort(e, new Point(0.0, l.getHeight() / 2.0D));
				l = graph.getNodeRealizerBridge(e.getTarget());
				graph.setTargetPort(e, new Point(0.0, -l.getHeight() / 2.0D));
			}
		} else if(layoutStyle == 2) {
			// distribute the source ports evenly over the width of the node
			for(NodeCursor nc = graph.getNodeCursor(); nc.hasNext(); nc.next()) {
				Node node = nc.current();
				// Leaves get no ports here. The source ports sit in equal slots across the width,
				// in out-edge order: width 90 with three out edges gives slots of 30 and ports at
				// x -30, 0 and 30.
				if(node.outDegree() > 0) {
					double slotWidth = graph.getWidth(node) / (double) node.outDegree();
					double offsetX = -graph.getWidth(node) / 2.0 + slotWidth / 2;
					for(Edge e = node.firstOutEdge(); e != null; e = e.getNextOut()) {
						graph.setSourcePort(e, new Point(offsetX, graph.getHeight(node) / 2.0));
						graph.setTargetPort(e, new Point(0.0, -graph.getHeight(e.getTarget()) / 2.0));
						offsetX += slotWidth;
					}
				}
			}
		}
		// Only parents with more than one child get bends: two per out edge at one y, the first
		// below the source point and the second above the target point.
		if(alignmentMode == ALIGN_LEFT) {
			double leftX = 0.0;
			// rightX tracks y: level 0's height plus the spacing is the top of level 1, and the
			// bends lie spacing/2.5 above that top. With spacing 40 and heights 30 and 50, the
			// bends below level 0 lie at 70 - 16 = 54.
			double rightX = levelHeights[0];
			for(int i = 0; i < levels.length - 1; i++) {
				LinkedItemList levelList = levels[i];
				rightX += layerSpacing;
				for(Cursor lc = levelList.cursor(); lc.hasNext(); lc.next()) {
					Node node = (Node) lc.element();
					if(node.outDegree() > 1) {
						for(EdgeCursor ec = node.outEdges(); ec.hasNext(); ec.next()) {
							// The bends are appended after any points the path already has, then
							// written back with setEdgePathPoints.
							LinkedItemList yl = graph.getEdgePathPointList(ec.current());
							yl.add(new Point(graph.getSourcePoint(ec.current()).getX(),
											 rightX - layerSpacing / 2.5));
							yl.add(new Point(graph.getTargetPoint(ec.current()).getX(),
											 rightX - layerSpacing / 2.5));
							graph.setEdgePathPoints(ec.current(), yl);
						}
					}
				}
				// Moves to the bottom of level i+1, so the next gap starts from there.
				rightX += levelHeights[i + 1];
			}
		}
	}

	/**
	 * One list per tree level, filled depth-first from the root, so each level lists its nodes in
	 * child order, from left to right.
	 */
	private LinkedItemList[] buildLevels(TreeStructure tree) {
		LinkedItemList[] levels = new LinkedItemList[tree.getHeight()];
		for(int i = 0; i < levels.length; i++) {
			levels[i] = new LinkedItemList();
		}
		Node root = tree.getRoot();

		addToLevel(tree.getRoot(), 0, levels);
		return levels;
	}

	private void addToLevel(Node node, int level, LinkedItemList[] levels) {
		levels[level].appendNode(node);
		for(NodeCursor nc = node.successors(); nc.hasNext(); nc.next()) {
			Node child = nc.current();
			addToLevel(child, level + 1, levels);
		}
	}

	/**
	 * Puts the root at x 0 with its y unchanged; going down, each child's x is its parent's x plus
	 * the offset stored by layoutSubtree.
	 */
	private void assignRootY(TreeStructure tree) {
		Node root = tree.getRoot();
		graph.setCenterXY(root, 0.0, graph.getCenterY(root));
		assignYRecursive(root);
	}

	private void assignYRecursive(Node node) {
		for(NodeCursor nc = node.successors(); nc.hasNext(); nc.next()) {
			Node child = nc.current();
			NodeInfo nfo = (NodeInfo) nodeInfoMap.getObject(child);
			graph.setCenterXY(child, graph.getCenterX(node) + nfo.offset, graph
							  .getCenterY(child));
			assignYRecursive(child);
		}
	}

	/**
	 * Bottom-up pass: when it returns, the map holds this node's left and right contours, and each
	 * child's offset from this node's centre. Each contour has one Extent per level, from the node
	 * down.
	 */
	private void layoutSubtree(Node node) {
		if(tree.isLeaf(node)) {
			// A leaf's contours are just its own half width with no shift.
			nodeInfoMap.put(node,  new NodeInfo(node));
			return;
		} else {
			NodeCursor nc = node.successors();
			Node firstChild = nc.current();
			nc.next();
			layoutSubtree(firstChild);
			NodeInfo leftInfo, rightInfo, resultInfo;
			leftInfo = (NodeInfo) nodeInfoMap.getObject(firstChild);
			// The result starts out sharing the first child's contour lists, so appending to the
			// result's lists also changes that child's lists.
			resultInfo = new NodeInfo(leftInfo.leftContour, leftInfo.rightContour,
						0.0);
			// A single child keeps offset 0, so it sits directly below its parent.
			if(!nc.hasNext()) {
				// a single child keeps its contours, only the node itself is added on top
				resultInfo.leftContour.prependNode(new Extent(graph.getWidth(node) / 2,
							0.0));
				resultInfo.rightContour.prependNode(new Extent(graph.getWidth(node) / 2,
							0.0));
				nodeInfoMap.put(node, resultInfo);
				return;
			}
			do {
				Node nextChild = nc.current();
				nc.next();
				layoutSubtree(nextChild);
				rightInfo = (NodeInfo) nodeInfoMap.getObject(nextChild);
				Cursor rightContourCursor, leftContourCursor = null;
				rightContourCursor = resultInfo.rightContour.cursor();
				leftContourCursor = rightInfo.leftContour.cursor();
				// Starts at Integer.MAX_VALUE; the loop always runs at least once, because every
				// contour has at least one entry.
				double minSpacing = 0x7fffffff;
				double leftOffset = 0.0, rightOffset = 0.0;
				Extent lc, rc;
				// Walks down the levels while both contours have entries, summing the shifts to
				// get each side's x relative to the first child's centre, and keeps the smallest
				// gap between the placed part's right edge and the new child's left edge.
				while(rightContourCursor.hasNext() && leftContourCursor.hasNext()) {
					rc = (Extent) rightContourCursor.element();
					rightContourCursor.next();
					lc = (Extent) leftContourCursor.element();
					leftContourCursor.next();
					rightOffset += rc.extentOffset;
					leftOffset += lc.extentOffset;
					minSpacing = Math.min(minSpacing, leftOffset - rightOffset
									  - rc.halfWidth - lc.halfWidth);
				}

				// Shifts the new child so the smallest gap equals siblingSpacing: right half width
				// 10 at x 0 and left half width 15 at x 0 give a gap of -25 and an offset of 20 +
				// 25 = 45, so the centres are 45 apart and the edges 20.
				rightInfo.offset = siblingSpacing - minSpacing;
				leftOffset += rightInfo.offset;
				Extent firstRightContourExtent = (Extent) rightInfo.rightContour
								.firstValue();
				// Makes the new child's right contour start at its offset from the first child, so
				// the contour stays in the same frame when it becomes the result's right side.
				firstRightContourExtent.extentOffset = rightInfo.offset;
				// If the placed part is deeper, its remaining right-contour levels extend the new
				// child's right contour. Only the first appended shift is rebased, from the old
				// chain's x to the end of the new chain; the later shifts stay relative.
				if(rightContourCursor.hasNext() && !leftContourCursor.hasNext()) {
					double totalRightWidth = totalWidth(rightInfo.rightContour);
					double rightSpace = rightOffset - totalRightWidth;
          do {
            rc = (Extent) rightContourCursor.element();
            rightContourCursor.next();
            rightInfo.rightContour.appendNode(new Extent(rc.halfWidth,
              rc.extentOffset + rightSpace));
            rightSpace = 0.0;
          } while(rightContourCursor.hasNext());
        }
				// If the new child is deeper, its remaining left-contour levels extend the
				// result's left contour, rebased the same way; leftOffset already includes the
				// child's offset, so both values are in the first child's frame.
				if(!rightContourCursor.hasNext() && leftContourCursor.hasNext()) {
					double totalLeftWidth = totalWidth(resultInfo.leftContour);
					double leftSpace = leftOffset - totalLeftWidth;
          do {
            lc = (Extent) leftContourCursor.element();
            leftContourCursor.next();
            resultInfo.leftContour.appendNode(new Extent(lc.halfWidth,
						  lc.extentOffset + leftSpace));
            leftSpace = 0.0;
          } while(leftContourCursor.hasNext());
        }
				// The result's right side is now the newest child's right contour, so both result
				// contours have one entry per level.
				resultInfo.rightContour = rightInfo.rightContour;
			} while(nc.hasNext());
			nodeInfoMap.put(node, resultInfo);
			// Offsets are measured from the first child, so shifting every child by minus half the
			// last offset centres the parent between its outer children: offsets 0 and 45 become
			// -22.5 and 22.5. Each child's first contour entries get the same shift.
			double delta = -rightInfo.offset / 2;
			for(NodeCursor nCur = node.successors(); nCur.hasNext(); nCur.next()) {
				Node child = nCur.current();
				NodeInfo nfo = (NodeInfo) nodeInfoMap.getObject(child);
				nfo.offset += delta;
				((Extent) nfo.rightContour.firstValue()).extentOffset += delta;
				((Extent) nfo.leftContour.firstValue()).extentOffset += delta;
			}

			// The parent's own extent goes on top with no shift, so the first entries below it are
			// relative to the parent's centre.
			resultInfo.leftContour.prependNode(new Extent(graph.getWidth(node) / 2,
						0.0));
			resultInfo.rightContour.prependNode(new Extent(graph.getWidth(node) / 2,
						0.0));
			return;
		}
	}

	/**
	 * Sums the shifts along a contour, giving the x of its deepest entry relative to the start of
	 * the list; an empty list gives 0.
	 */
	private double totalWidth(LinkedItemList list) {
		double result = 0.0;
		Extent e;
		for(Cursor c = list.cursor(); c.hasNext(); c.next()) {
			e = (Extent) c.element();
			result += e.extentOffset;
		}
		return result;
	}

	/**
	 * One level of a contour: half the width of the outermost node on that side, and its x shift
	 * from the entry one level above.
	 */
	static class Extent {
		double halfWidth;
		double extentOffset;

		Extent(double halfWidth, double extentOffset) {
			this.halfWidth = halfWidth;
			this.extentOffset = extentOffset;
		}

		public String toString() {
      return "{offset:"+extentOffset+" hw:"+halfWidth+"}";
		}
	}

	/**
	 * Result of layoutSubtree for one node. offset is the node's centre x relative to its parent's
	 * centre, and assignYRecursive adds it to the parent's x. The class is not static, so the leaf
	 * constructor can read widths from graph.
	 */
	class NodeInfo {
		double offset;
		LinkedItemList leftContour;
		LinkedItemList rightContour;

		NodeInfo() {
			this(new LinkedItemList(), new LinkedItemList(), 0.0);
		}

		NodeInfo(Node leaf) {
			this();
			Extent e = new Extent(graph.getWidth(leaf) / 2, 0.0);
			leftContour.prependNode(e);
			e = new Extent(graph.getWidth(leaf) / 2, 0.0);
			rightContour.prependNode(e);
		}

		NodeInfo(LinkedItemList leftList, LinkedItemList rightList, double offset) {
			this.leftContour = leftList;
			this.rightContour = rightList;
			this.offset = offset;
		}

    public String toString() {
      return "offset="+offset;
    }
	}
}
