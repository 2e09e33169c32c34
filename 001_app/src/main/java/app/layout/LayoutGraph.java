/*
 * Binds graph nodes and edges to geometry. Each node has a layout record that holds its top-left
 * corner and its size. Each edge has a path that holds its bends and two ports, which are stored
 * relative to the centers of its end nodes. Subclasses supply these records through the abstract
 * getters, and the coordinate helpers here read and write through them. Absolute end points are
 * found by adding a port to its node's current center, so moving a node also moves the ends of its
 * edges. Most later methods forward to these helpers under other names; a set of marked edges and
 * a bounding-box routine sit alongside them.
 */
package app.layout;

import app.geometry.Bounds;
import app.geometry.Path;
import app.geometry.PathCursor;
import app.geometry.Point;
import app.geometry.Rect;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.util.GraphCopier;
import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * An extended graph structure containing node "realizers" that
 * provide the geometric bindings of nodes and edges to space.
 * <p>
 * Concrete implementations of this class need to provide the actual
 * realizer instances as well as geometric information according to
 * the abstract methods.
 * </p>
 */
public abstract class LayoutGraph extends Graph
      implements NodeDataProvider
{
   public LayoutGraph()
   {
   }

   /**
    * Copies every node of the given graph by passing a cursor over all of its nodes to the
    * selecting constructor.
    */
   public LayoutGraph(LayoutGraph layoutGraph)
   {
      this(layoutGraph, layoutGraph.nodeCursor());
   }

   /**
    * Passes the source graph and the cursor of nodes to copy on to the base graph constructor.
    */
   public LayoutGraph(LayoutGraph graph, Cursor nodeSelection)
   {
      super(graph, nodeSelection);
   }

   protected abstract GraphCopier.Delegate createRealizerFactory();

   /**
    * Get the layout realizer for the given node.
    */
   public abstract NodeLayout getNodeRealizer(Node node);

   /**
    * Get the edge path for the given edge.
    */
   public abstract EdgePath getEdgePath(Edge edge);

   public abstract LayoutGraphProvider[] getNodeLabels(Node node);
   public abstract PortPlacement[] getEdgeLabels(Edge edge);
   public abstract Node getLabelNode(LayoutGraphProvider label);
   public abstract Edge getLabelEdge(PortPlacement label);

   /**
    * The four bridge methods serve the NodeDataProvider side by casting the untyped argument.
    * Passing anything but the expected Node or Edge throws ClassCastException.
    */
   @Override
   public NodeLayout getNodeRealizerBridge(Object node)
   {
      return getNodeRealizer((Node)node);
   }

   @Override
   public EdgePath getEdgePathBridge(Object edge)
   {
      return getEdgePath((Edge)edge);
   }

   @Override
   public LayoutGraphProvider[] getNodeLabelsBridge(Object node)
   {
      return getNodeLabels((Node)node);
   }

   @Override
   public PortPlacement[] getEdgeLabelsBridge(Object edge)
   {
      return getEdgeLabels((Edge)edge);
   }

   /**
    * The center is the top-left corner plus half the width: x 10 and width 40 give 30.
    */
   public double getCenterX(Node node)
   {
      NodeLayout l = getNodeRealizer(node);
      return l.getX() + l.getWidth()/2;
   }

   /**
    * Same rule on the vertical axis: y 5 and height 20 give 15.
    */
   public double getCenterY(Node node)
   {
      NodeLayout l = getNodeRealizer(node);
      return l.getY() + l.getHeight()/2;
   }

   public Point getCenter(Node node)
   {
      return new Point(getCenterX(node), getCenterY(node));
   }

   public double getX(Node node)
   {
      return getNodeRealizer(node).getX();
   }

   public double getY(Node node)
   {
      return getNodeRealizer(node).getY();
   }

   public Point getLocation(Node node)
   {
      NodeLayout l = getNodeRealizer(node);
      return new Point(l.getX(), l.getY());
   }

   public double getWidth(Node node)
   {
      return getNodeRealizer(node).getWidth();
   }

   public double getHeight(Node node)
   {
      return getNodeRealizer(node).getHeight();
   }

   public Rect getSize(Node node)
   {
      return new Rect(getWidth(node), getHeight(node));
   }

   public Bounds getBounds(Node node)
   {
      return new Bounds(getLocation(node), getSize(node));
   }

   public void setCenter(Node node, Point pos)
   {
      setCenterXY(node, pos.x(), pos.y());
   }

   /**
    * Turns the center back into a top-left corner using the node's current size, so when both size
    * and center change, set the size first. Centering a 40 by 20 node at (100, 50) puts its corner
    * at (80, 40).
    */
   public void setCenterXY(Node node, double x, double y)
   {
      NodeLayout l = getNodeRealizer(node);
      l.setLocation(x - l.getWidth()/2, y - l.getHeight()/2);
   }

   public void setLocation(Node node, double x, double y)
   {
      NodeLayout l = getNodeRealizer(node);
      l.setLocation(x, y);
   }

   public void setDimensions(Node node, Rect size)
   {
      setSizeXY(node, size.width(), size.height());
   }

   /**
    * x is taken as the width and y as the height.
    */
   public void setSizeXY(Node node, double x, double y)
   {
      NodeLayout l = getNodeRealizer(node);
      l.setSize(x, y);
   }

   /**
    * Reads the point as a size: its x becomes the width and its y the height.
    */
   public void setSize(Node node, Point pos)
   {
      setSizeXY(node, pos.x(), pos.y());
   }

   /**
    * Shifts the top-left corner by the offsets and keeps the size. Bends of attached edges stay
    * where they are, but their absolute end points follow the node, because ports are stored
    * relative to its center.
    */
   public void translateNode(Node node, double tx, double ty)
   {
      NodeLayout l = getNodeRealizer(node);
      l.setLocation(l.getX() + tx, l.getY() + ty);
   }

   /**
    * Collects only the bends, in index order, into a Path built here, so adding or removing points
    * in the result leaves the edge unchanged.
    */
   public Path getEdgePathPoints(Edge edge)
   {
      EdgePath p = getEdgePath(edge);
      ArrayList pathData = new ArrayList(p.size());
      for(int i = 0; i < p.size(); ++i) {
         pathData.add(p.pointAt(i));
      }
      return new Path(pathData);
   }

   /**
    * The same bends in index order, returned as a linked list.
    */
   public LinkedItemList getEdgePathPointList(Edge edge)
   {
      EdgePath p = getEdgePath(edge);
      LinkedItemList points = new LinkedItemList();
      for(int i = 0; i < p.size(); ++i) {
         points.add(p.pointAt(i));
      }
      return points;
   }

   /**
    * Builds the absolute source end, then the bends, then the absolute target end. An edge without
    * bends yields just its two end points.
    */
   public Path getEdgePathWithEnds(Edge edge)
   {
      ArrayList pathData = new ArrayList();
      pathData.add(getSourcePoint(edge));
      for(Cursor c = getEdgePathPoints(edge).cursor(); c.hasNext(); c.remove()) {
         pathData.add(c.element());
      }
      pathData.add(getTargetPoint(edge));
      return new Path(pathData);
   }

   /**
    * Linked-list form of the same end, bends, end sequence.
    */
   public LinkedItemList getEdgePathPointsWithEnds(Edge edge)
   {
      LinkedItemList points = new LinkedItemList();
      points.add(getSourcePoint(edge));
      for(Cursor c = getEdgePathPoints(edge).cursor(); c.hasNext(); c.remove()) {
         points.add(c.element());
      }
      points.add(getTargetPoint(edge));
      return points;
   }

   /**
    * Reads the path as absolute points. The first point sets the source port, the last sets the
    * target port, and the points in between replace the bends, which are cleared first. The loop
    * stops at the very object returned by lastPoint, because != compares references. Both ends
    * pass through setSourcePoint and setTargetPoint, so they are stored relative to the centers of
    * the end nodes.
    */
   public void setEdgePathPoints(Edge edge, Path pathData)
   {
      EdgePath p = getEdgePath(edge);
      p.clear();
      PathCursor c = pathData.cursor();
      setSourcePoint(edge, c.current());
      Point targetPoint = pathData.lastPoint();
      c.remove();
      while(c.element() != targetPoint) {
         Point bp = c.current();
         p.addPoint(bp.x(), bp.y());
         c.remove();
      }
      setTargetPoint(edge, targetPoint);
   }

   /**
    * List form of the same conversion. The target is read from the list's last value before any
    * bend is copied, and the loop stops on that same object.
    */
   public void setEdgePathPointList(Edge edge, LinkedItemList pathData)
   {
      EdgePath p = getEdgePath(edge);
      p.clear();
      Cursor c = pathData.cursor();
      setSourcePoint(edge, (Point)c.element());
      Point targetPoint = (Point)pathData.lastValue();
      c.remove();
      while(c.element() != targetPoint) {
         Point bp = (Point)c.element();
         p.addPoint(bp.x(), bp.y());
         c.remove();
      }
      setTargetPoint(edge, targetPoint);
   }

   /**
    * Copies every point as a bend after clearing the old ones, and leaves both ports as they were.
    */
   public void setEdgePathPointsAll(Edge edge, Path pathData)
   {
      EdgePath p = getEdgePath(edge);
      p.clear();
      PathCursor c = pathData.cursor();
      while(c.hasNext()) {
         Point bp = c.current();
         p.addPoint(bp.x(), bp.y());
         c.remove();
      }
   }

   /**
    * Walks the list cells directly, so the list is only read. Every value must be a Point, or the
    * cast throws.
    */
   public void setEdgePathPointListAll(Edge edge, LinkedItemList pathData)
   {
      EdgePath p = getEdgePath(edge);
      p.clear();
      for(ListCell c = pathData.firstNode(); c != null; c = c.next()) {
         Point bp = (Point)c.value();
         p.addPoint(bp.x(), bp.y());
      }
   }

   /**
    * Sets both ends from absolute points, each converted to an offset from its own node's center.
    */
   public void setEdgeEnds(Edge edge, Point sourceP, Point targetP)
   {
      setSourcePoint(edge, sourceP);
      setTargetPoint(edge, targetP);
   }

   /**
    * Returns the stored source port, relative to the source node's center, or null when none is
    * set. Use getSourcePoint for the absolute position.
    */
   public Point getSourcePort(Edge edge)
   {
      return getEdgePath(edge).sourcePoint();
   }

   public Point getTargetPort(Edge edge)
   {
      return getEdgePath(edge).targetPoint();
   }

   public void setSourcePort(Edge edge, Point p)
   {
      getEdgePath(edge).setSourcePoint(p);
   }

   public void setTargetPort(Edge edge, Point p)
   {
      getEdgePath(edge).setTargetPoint(p);
   }

   /**
    * A null port means the edge ends at the node's center. Otherwise the port is an offset from
    * that center: a source node centered at (30, 30) with port (5, -10) gives (35, 20).
    */
   public Point getSourcePoint(Edge edge)
   {
      Point p = getEdgePath(edge).sourcePoint();
      if(p == null) {
         return getCenter(edge.getSource());
      }
      return new Point(getCenterX(edge.getSource()) + p.x(),
                       getCenterY(edge.getSource()) + p.y());
   }

   /**
    * Same rule at the target node: a null port yields its center, otherwise the center plus the
    * offset.
    */
   public Point getTargetPoint(Edge edge)
   {
      Point p = getEdgePath(edge).targetPoint();
      if(p == null) {
         return getCenter(edge.getTarget());
      }
      return new Point(getCenterX(edge.getTarget()) + p.x(),
                       getCenterY(edge.getTarget()) + p.y());
   }

   /**
    * Stores the absolute point as an offset from the source node's center. This is the inverse of
    * getSourcePoint, so reading the point back returns the same coordinates while the node stays
    * put. Point (35, 20) with center (30, 30) stores (5, -10).
    */
   public void setSourcePoint(Edge edge, Point p)
   {
      Point lp = new
            Point(p.x() - getCenterX(edge.getSource()),
                  p.y() - getCenterY(edge.getSource()));
      getEdgePath(edge).setSourcePoint(lp);
   }

   /**
    * Inverse of getTargetPoint, taken relative to the target node's center.
    */
   public void setTargetPoint(Edge edge, Point p)
   {
      Point lp = new
            Point(p.x() - getCenterX(edge.getTarget()),
                  p.y() - getCenterY(edge.getTarget()));
      getEdgePath(edge).setTargetPoint(lp);
   }

   /**
    * Most short methods from here on forward under other names to the helpers above. The notes
    * that follow state which helper and which kind of coordinates each less plain one reaches.
    */
   public NodeLayout getNodeLayout(Object node) { return getNodeRealizer((Node)node); }

   public EdgePath getEdgeLayout(Object edge) { return getEdgePath((Edge)edge); }

   public LayoutGraphProvider[] getLabels(Object node) { return getNodeLabels((Node)node); }

   public PortPlacement[] getPorts(Object edge) { return getEdgeLabels((Edge)edge); }

   public NodeLayout getNodeLayoutOf(Node node) { return getNodeRealizer(node); }

   public NodeLayout getLayout(Node node) { return getNodeRealizer(node); }

   public NodeLayout peekNodeLayout(Node node) { return getNodeRealizer(node); }

   /**
    * Both return a new list of bends only, without the end points.
    */
   public LinkedItemList getBends(Edge edge) { return getEdgePathPointList(edge); }

   public LinkedItemList getBendPoints(Edge edge) { return getEdgePathPointList(edge); }

   /**
    * This linked-list overload treats every point as a bend and leaves the ports alone. The Path
    * overload of the same name also sets both ends.
    */
   public void setEdgePathPoints(Edge edge, LinkedItemList pathData) { setEdgePathPointListAll(edge, pathData); }

   /**
    * Absolute source end point, derived from the stored port.
    */
   public Point getEdgePoint(Edge edge) { return getSourcePoint(edge); }

   public void clearBends(Edge edge) { getEdgePath(edge).clear(); }

   /**
    * Calls reverseEdge only; the path is left as it is.
    */
   public void resetBends(Edge edge) { reverseEdge(edge); }

   /**
    * Hands the whole reset to LayoutUtils together with this graph.
    */
   public void resetEdge(Edge edge) { LayoutUtils.resetEdge(this, edge); }

   /**
    * Each of these three calls removeNode on the given node.
    */
   public void removeBendNode(Node node) { removeNode(node); }

   public void removePathsAt(Node node) { removeNode(node); }

   public void releaseEdge(Node node) { removeNode(node); }

   /**
    * Calls unhideNode on the node.
    */
   public void setMark(Node node) { unhideNode(node); }

   /**
    * Returns the edge count; the next method returns the node count.
    */
   public int getPartitionCount() { return edgeCount(); }

   public int getMaxSpacing() { return nodeCount(); }

   /**
    * Top-left y of the node's box, not its center.
    */
   public double getTopY(Node node) { return getY(node); }

   /**
    * How far label segments reach past the box of the nodes they start at, on each side, in
    * sizes of the box of the nodes they lead to.
    */
   public double getSegmentExtension() { return 0.5; }

   /**
    * Calls disposeNodeMap on the given map.
    */
   public void applyNodeBoxes(NodeMap map) { disposeNodeMap(map); }

   /**
    * Same box as getBoundingBox, computed again on each call.
    */
   public Rectangle getBounds() { return getBoundingBox(); }

   public EdgePath getPointPath(Object edge) { return getEdgePath((Edge)edge); }

   public PortPlacement[] getEdgePorts(Edge edge) { return getEdgeLabels(edge); }

   public PortPlacement[] getPortPlacements(Edge edge) { return getEdgeLabels(edge); }

   /**
    * These two return the center coordinates, not the corner.
    */
   public double getNodeX(Node node) { return getCenterX(node); }

   public double getNodeY(Node node) { return getCenterY(node); }

   /**
    * getPoint and setPoint both work on the node's center.
    */
   public Point getPoint(Node node) { return getCenter(node); }

   public void setPoint(Node node, Point p) { setCenter(node, p); }

   /**
    * The location methods that follow use the top-left corner.
    */
   public Point getNodeLocation(Node node) { return getLocation(node); }

   public void setNodeLocation(Node node, double x, double y) { setLocation(node, x, y); }

   public void setNodeLocation(Node node, Point p) { setLocation(node, p.x(), p.y()); }

   public void setLocation(Node node, Point p) { setLocation(node, p.x(), p.y()); }

   /**
    * Size returned as width and height only, with no position.
    */
   public Rect getNodeSize(Node node) { return getSize(node); }

   public Rect getNodeBox(Node node) { return getSize(node); }

   public void setNodeSize(Node node, double width, double height) { setSizeXY(node, width, height); }

   public void setSize(Node node, double width, double height) { setSizeXY(node, width, height); }

   public void setNodeSize(Node node, Rect size) { setDimensions(node, size); }

   public void setNodeBox(Node node, Rect size) { setDimensions(node, size); }

   public void setSize(Node node, Rect size) { setDimensions(node, size); }

   /**
    * Absolute end points, derived from the stored ports and the current node centers.
    */
   public Point getEdgeSource(Edge edge) { return getSourcePoint(edge); }

   public Point getEdgeTarget(Edge edge) { return getTargetPoint(edge); }

   public void setEdgeStart(Edge edge, Point p) { setSourcePoint(edge, p); }

   public void setEdgeEnd(Edge edge, Point p) { setTargetPoint(edge, p); }

   public void setEdgeEndpoints(Edge edge, Point sourceP, Point targetP) { setEdgeEnds(edge, sourceP, targetP); }

   /**
    * These four read and write the stored ports, relative to node centers, not absolute positions.
    */
   public Point getEdgeSourcePoint(Edge edge) { return getSourcePort(edge); }

   public Point getEdgeTargetPoint(Edge edge) { return getTargetPort(edge); }

   public void setEdgeSourcePoint(Edge edge, Point p) { setSourcePort(edge, p); }

   public void setEdgeTargetPoint(Edge edge, Point p) { setTargetPort(edge, p); }

   /**
    * Reads the source port of the edge, relative to its source node's center; the setter below
    * writes it.
    */
   public Point getCenter(Edge edge) { return getSourcePort(edge); }

   public void setCenter(Edge edge, Point p) { setSourcePort(edge, p); }

   /**
    * Reads the target port, relative to the target node's center; the setter below writes it.
    */
   public Point getLocation(Edge edge) { return getTargetPort(edge); }

   public void setLocation(Edge edge, Point p) { setTargetPort(edge, p); }

   /**
    * Bends only, without the end points.
    */
   public Path getEdgePoints(Edge edge) { return getEdgePathPoints(edge); }

   /**
    * Source end, bends and target end, in absolute coordinates.
    */
   public LinkedItemList getBendsOf(Edge edge) { return getEdgePathPointsWithEnds(edge); }

   public Path getPath(Edge edge) { return getEdgePathWithEnds(edge); }

   public LinkedItemList getPathPoints(Edge edge) { return getEdgePathPointsWithEnds(edge); }

   public LinkedItemList getPathList(Edge edge) { return getEdgePathPointsWithEnds(edge); }

   /**
    * Sets both ends and the bends from absolute points; the list overload below does the same
    * conversion.
    */
   public void setPath(Edge edge, Path pathData) { setEdgePathPoints(edge, pathData); }

   public void setPath(Edge edge, LinkedItemList pathData) { setEdgePathPointList(edge, pathData); }

   /**
    * Sets the ends and the bends from the list.
    */
   public void setEdgeBends(Edge edge, LinkedItemList pathData) { setEdgePathPointList(edge, pathData); }

   /**
    * Bends only; both ports stay unchanged. The next method does the same from a list.
    */
   public void setEdgePath(Edge edge, Path pathData) { setEdgePathPointsAll(edge, pathData); }

   public void setBends(Edge edge, LinkedItemList pathData) { setEdgePathPointListAll(edge, pathData); }

   public Rectangle getRectangle() { return getBoundingBox(); }

   public NodeLayout nodeLayout(Node node) { return getNodeRealizer(node); }

   public NodeLayout layoutOf(Node node) { return getNodeRealizer(node); }

   public NodeLayout findNodeLayout(Node node) { return getNodeRealizer(node); }

   public NodeLayout createNodeLayout(Node node) { return getNodeRealizer(node); }

   public EdgePath edgeLayout(Edge edge) { return getEdgePath(edge); }

   public EdgePath getOrCreateBends(Edge edge) { return getEdgePath(edge); }

   /**
    * Top-left coordinates and sizes under short names.
    */
   public double nodeX(Node node) { return getX(node); }

   public double x(Node node) { return getX(node); }

   public double nodeY(Node node) { return getY(node); }

   public double y(Node node) { return getY(node); }

   public double nodeWidth(Node node) { return getWidth(node); }

   public double width(Node node) { return getWidth(node); }

   public double widthOf(Node node) { return getWidth(node); }

   public double getNodeWidth(Node node) { return getWidth(node); }

   public double nodeHeight(Node node) { return getHeight(node); }

   public double height(Node node) { return getHeight(node); }

   public double heightOf(Node node) { return getHeight(node); }

   public double getNodeHeight(Node node) { return getHeight(node); }

   /**
    * The Rect here is the size, not a positioned box.
    */
   public Rect getNodeRect(Node node) { return getSize(node); }

   public void setNodeRect(Node node, Rect size) { setDimensions(node, size); }

   public void setRect(Node node, Rect size) { setDimensions(node, size); }

   public void setNodeCenter(Node node, Point p) { setCenter(node, p); }

   public void setCenter(Node node, double x, double y) { setCenterXY(node, x, y); }

   /**
    * These four map a port or a label back to its owning edge or node through the abstract
    * lookups.
    */
   public Edge getEdgeForPort(PortPlacement label) { return getLabelEdge(label); }

   public Edge getEdge(PortPlacement label) { return getLabelEdge(label); }

   public Node getNodeForPort(LayoutGraphProvider label) { return getLabelNode(label); }

   public Node getNode(LayoutGraphProvider label) { return getLabelNode(label); }

   /**
    * The Rel, First and Last names all reach the stored ports, relative to node centers.
    */
   public Point getSourcePointRel(Edge edge) { return getSourcePort(edge); }

   public Point getFirstPoint(Edge edge) { return getSourcePort(edge); }

   public void setFirstPoint(Edge edge, Point p) { setSourcePort(edge, p); }

   public Point getTargetPointRel(Edge edge) { return getTargetPort(edge); }

   public Point getLastPoint(Edge edge) { return getTargetPort(edge); }

   public void setLastPoint(Edge edge, Point p) { setTargetPort(edge, p); }

   public void setSourcePointRel(Edge edge, Point p) { setSourcePort(edge, p); }

   public void setTargetPointRel(Edge edge, Point p) { setTargetPort(edge, p); }

   /**
    * Absolute end points.
    */
   public Point getSourcePosition(Edge edge) { return getSourcePoint(edge); }

   public Point getTargetPosition(Edge edge) { return getTargetPoint(edge); }

   /**
    * All four remove every bend and leave the ports.
    */
   public void clearEdgeBends(Edge edge) { clearBends(edge); }

   public void removeBends(Edge edge) { clearBends(edge); }

   public void clearEdgePath(Edge edge) { clearBends(edge); }

   public void clearPath(Edge edge) { clearBends(edge); }

   /**
    * Forwards to resetEdge, which hands off to LayoutUtils.
    */
   public void resetEdgePath(Edge edge) { resetEdge(edge); }

   /**
    * Returns the absolute source end point, not a list of bends; the next method returns the
    * absolute target end point.
    */
   public Point getEdgeBends(Edge edge) { return getSourcePoint(edge); }

   public Point getEdgeRoute(Edge edge) { return getTargetPoint(edge); }

   /**
    * Moves the source end to an absolute point; moveBend below moves the target end.
    */
   public void setBendLocation(Edge edge, Point p) { setSourcePoint(edge, p); }

   public void moveBend(Edge edge, Point p) { setTargetPoint(edge, p); }

   /**
    * Appends a bend to the path of the edge.
    */
   public void addBend(Edge edge, Point p) { getEdgePath(edge).addPoint(p.x(), p.y()); }

   /**
    * Both append to the end of the bend list.
    */
   public void addBendPoint(Edge edge, Point p) { addBend(edge, p); }

   public void addBendAt(Edge edge, Point p) { addBend(edge, p); }

   /**
    * Turns the edge round and reverses the order of its bends. The ports are not swapped, so the
    * source port then lies at the new target.
    */
   public void mirrorEdgePath(Edge edge)
   {
      // Flips the edge's direction first, then reverses the bends in place by swapping from both
      // ends inward. With five bends, 0 swaps with 4 and 1 swaps with 3, while the middle bend
      // stays.
      reverseEdge(edge);
      EdgePath path = getEdgePath(edge);
      for (int i = 0, j = path.size() - 1; i < j; i++, j--) {
         Point a = path.getPoint(i);
         Point b = path.getPoint(j);
         path.setPoint(i, b.x, b.y);
         path.setPoint(j, a.x, a.y);
      }
   }

   /**
    * Holds the edges marked through mark and its aliases. It is one HashSet per graph, so marking
    * twice is the same as marking once, and a single unmark clears the mark.
    */
   private final java.util.Set markedEdges = new java.util.HashSet();

   /** Marks the edge; the mark stays until the edge is unmarked. */
   public void mark(Edge edge) { markedEdges.add(edge); }

   public boolean isMarked(Edge edge) { return markedEdges.contains(edge); }

   public void unmark(Edge edge) { markedEdges.remove(edge); }

   /**
    * createBends, hasBends and isFixedBend work on this mark set, not on the path; hasEdgePath is
    * the one that looks at the bends.
    */
   public void createBends(Edge edge) { mark(edge); }

   public boolean hasBends(Edge edge) { return isMarked(edge); }

   /** Whether the path of the edge holds any bend. */
   public boolean hasEdgePath(Edge edge) { return getEdgePath(edge).size() > 0; }

   public boolean isFixedBend(Edge edge) { return isMarked(edge); }

   /**
    * Returns whatever createNodeMap makes; the next method does the same with createEdgeMap.
    */
   public NodeMap getSplitNodes() { return createNodeMap(); }

   public EdgeMap getSplitEdges() { return createEdgeMap(); }

   /** Shrinks the node to a point at its center; a group node then gets its box from its contents. */
   public void resetGroupNode(Node node) { Point c = getCenter(node); setSizeXY(node, 0, 0); setCenter(node, c); }

   /**
    * Builds an EdgeList from a cursor over all edges.
    */
   public EdgeList createGraphInfo()
   {
      return new EdgeList(edgeCursor());
   }

   public static int skipFlag;
   /**
    * Calculates the bounding box of the current graph.
    */
   public Rectangle getBoundingBox()
   {
      // Starts at the extreme values so that the first node or bend sets every bound. The max side
      // uses -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double.
      double minX = Double.MAX_VALUE;
      double minY = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double maxY = -Double.MAX_VALUE;
      // Each node adds its whole box: its corner and its corner plus its size.
      for(NodeCursor i = nodeCursor(); i.hasNext(); i.remove()) {
         Point p = getLocation(i.current());
         Rect s = getSize(i.current());
         minX = Math.min(p.x(), minX);
         minY = Math.min(p.y(), minY);
         maxX = Math.max(p.x() + s.width(), maxX);
         maxY = Math.max(p.y() + s.height(), maxY);
      }
      // Edges add only their bends; the end points at the ports are not included.
      for(EdgeCursor i = edgeCursor(); i.hasNext(); i.remove()) {
         for(Cursor b = getEdgePathPoints(i.current()).elementCursor(); b.hasNext(); b.remove()) {
            Point p = (Point)b.element();
            minX = Math.min(p.x(), minX);
            minY = Math.min(p.y(), minY);
            maxX = Math.max(p.x(), maxX);
            maxY = Math.max(p.y(), maxY);
         }
      }
      // Nothing was seen, with no nodes and no bends. A width and height of -1 mark the rectangle
      // as empty.
      if(minX == Double.MAX_VALUE && minY == Double.MAX_VALUE) {
         return new Rectangle(0, 0, -1, -1);
      }
      // Rounds outward to whole units so the integer box still covers every coordinate: minX 1.5
      // and maxX 10.2 become 1 and 11, giving width 10.
      minX = Math.floor(minX);
      minY = Math.floor(minY);
      maxX = Math.ceil(maxX);
      maxY = Math.ceil(maxY);
      return new Rectangle((int)minX, (int)minY,
                           (int)(maxX - minX), (int)(maxY - minY));
   }
}
