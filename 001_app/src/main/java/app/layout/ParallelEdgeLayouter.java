package app.layout;

import java.util.Comparator;

import app.geometry.Vector2D;
import app.geometry.Segment;
import app.geometry.Bounds;
import app.geometry.Point;
import app.graph.Graph;
import app.graph.Edge;
import app.graph.NodeMap;
import app.graph.EdgeMap;
import app.geometry.Line;
import app.geometry.Path;
import app.graph.DataProvider;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;

/**
 * Edges after the first between the same two nodes are grouped under that first edge and kept out
 * of the graph while the core layouter runs. They are then routed next to their first edge at an
 * offset capped by lineDistance.
 */
public class ParallelEdgeLayouter extends AbstractLayouter {
   /**
    * When a provider is registered under this key, only edges it accepts are grouped. Without one,
    * every edge is considered.
    */
   public static final Object SCOPE_DPKEY = "y.layout.ParallelEdgeLayouter.SCOPE_DPKEY";
   /**
    * Edges accepted by this provider are sorted to the front of each node's list, so they become
    * the first edge of their group.
    */
   public static final Object MASTER_EDGE_DPKEY = "y.layout.ParallelEdgeLayouter.MASTER_EDGE_DPKEY";
   protected EdgeList hiddenEdges;
   public EdgeMap edgeGroups;
   /**
    * When true, edges for which isLoop() holds are grouped as well; otherwise incidentEdges drops them before
    * grouping.
    */
   boolean directed = false;
   protected double lineDistance;
   private boolean joinEnds = false;
   private double absoluteBendOffset = 20.0D;
   private double relativeBendOffset = 0.1D;
   private boolean adjustLeadingEdge = true;
   private boolean adaptiveLineDistances = true;
   private static final double EPSILON = 0.001D;

   public ParallelEdgeLayouter(LayouterKeys coreLayouter) {
      this();
      this.setCoreLayouter(coreLayouter);
   }

   public ParallelEdgeLayouter() {
      this.hiddenEdges = new EdgeList();
      this.lineDistance = 10.0D;
   }

   public boolean isDirected() {
      return this.directed;
   }

   public void setDirected(boolean value) {
      this.directed = value;
   }

   public boolean isAdaptiveLineDistances() {
      return this.adaptiveLineDistances;
   }

   public void setAdaptiveLineDistances(boolean value) {
      this.adaptiveLineDistances = value;
   }

   public void setLineDistance(double value) {
      this.lineDistance = value;
   }

   public double getLineDistance() {
      return this.lineDistance;
   }

   /**
    * The order matters. Grouping precedes doLayoutCore so the core sees one edge per group. unhideParallelEdges restores the
    * others before routeParallelEdges routes them, and edgeGroups goes to graph.disposeEdgeMap only after routeParallelEdges has read it.
    */
   public void doLayout(LayoutGraph graph) {
      this.edgeGroups = graph.createEdgeMap();
      this.hideParallelEdges(graph);
      this.doLayoutCore(graph);
      this.unhideParallelEdges(graph);
      this.routeParallelEdges(graph, this.edgeGroups);
      graph.disposeEdgeMap(this.edgeGroups);
   }

   public boolean canLayout(LayoutGraph graph) {
      // Without a core layouter the answer is true and no grouping takes place.
      if (this.getCoreLayouter() == null) {
         return true;
      } else {
         this.edgeGroups = graph.createEdgeMap();
         this.hideParallelEdges(graph);
         boolean result = this.canLayoutCore(graph);
         this.unhideParallelEdges(graph);
         graph.disposeEdgeMap(this.edgeGroups);
         return result;
      }
   }

   protected void routeParallelEdges(LayoutGraph graph, EdgeMap groups) {
      int bypass = LayoutGraph.skipFlag;
      EdgeCursor edges = graph.edges();

      while(edges.ok()) {
         Edge edge = edges.edge();
         routed: {
            if (groups.getObject(edge) != null) {
               EdgeList group = (EdgeList)groups.getObject(edge);
               double maxOffset = this.lineDistance;
               // Geometry-derived offsets apply only with adaptiveLineDistances set and joinEnds cleared; otherwise every
               // group uses maxOffset at line 150.
               if (this.adaptiveLineDistances && !this.joinEnds) {
                  if (edge.isLoop()) {
                     // Example: a group of 2 extra edges gives count 3. With a smaller bound of
                     // 30, the offset is 30 * 0.5 / 4 = 3.75, capped at lineDistance and floored to 3.
                     int count = group.size() + 1;
                     Bounds bounds = graph.getBounds(edge.getSource());
                     double size = Math.min(bounds.getWidth(), bounds.getHeight());
                     double offset = Math.min(size * 0.5D / (count + 1), this.lineDistance);
                     LayoutUtils.distributeBends(graph, edge, group, Math.floor(offset), this.adjustLeadingEdge, false, this.absoluteBendOffset, this.relativeBendOffset);
                     if (bypass == 0) {
                        break routed;
                     }
                  }

                  // The four outer lines of both end nodes are sorted, and indexes 1 and 2 are the
                  // inner pair. Example: distances 12 and 8 with one extra edge give 2 * 8 / 3 =
                  // 5.33, under the default lineDistance of 10, floored to 5.
                  if (graph.getBends(edge).isEmpty()) {
                     Vector2D direction = new Vector2D(graph.getSourcePoint(edge), graph.getTargetPoint(edge));
                     LinkedItemList ports = outerLines(graph.getBounds(edge.getSource()), direction);
                     ports.splice(outerLines(graph.getBounds(edge.getTarget()), direction));
                     ports.sort(new LineOffsetComparator());
                     Line secondLine = (Line)ports.get(1);
                     Line thirdLine = (Line)ports.get(2);
                     Line axis = new Line(graph.getSourcePoint(edge), direction);
                     double secondDistance = distance(secondLine, axis, direction);
                     double thirdDistance = distance(thirdLine, axis, direction);
                     double offset = Math.min(secondDistance, thirdDistance);
                     offset = 2.0D * offset;
                     offset /= group.size() + 2;
                     offset = Math.min(offset, maxOffset);
                     LayoutUtils.distributeBends(graph, edge, group, Math.floor(offset), this.adjustLeadingEdge, this.joinEnds, this.absoluteBendOffset, this.relativeBendOffset);
                     // After the copies are placed, their ends are moved onto a line through each
                     // node center.
                     this.alignEndPoints(group, edge.getSource(), secondLine, thirdLine, graph);
                     this.alignEndPoints(group, edge.getTarget(), secondLine, thirdLine, graph);
                     if (bypass == 0) {
                        break routed;
                     }
                  }

                  // The source end uses the first segment and the target end the segment at
                  // pointCount() - 2, the same choice the port helper makes.
                  Path path = graph.getPath(edge);
                  Vector2D sourceDirection = path.getSegment(0).getDirection();
                  LinkedItemList sourcePorts = outerLines(graph.getBounds(edge.getSource()), sourceDirection);
                  Line sourceAxis = new Line(graph.getSourcePoint(edge), sourceDirection);
                  double firstDistance = distance((Line)sourcePorts.first(), sourceAxis, sourceDirection);
                  double lastDistance = distance((Line)sourcePorts.last(), sourceAxis, sourceDirection);
                  double offset = 2.0D * Math.min(firstDistance, lastDistance);
                  offset /= group.size() + 2;
                  Vector2D targetDirection = path.getSegment(path.pointCount() - 2).getDirection();
                  LinkedItemList targetPorts = outerLines(graph.getBounds(edge.getTarget()), targetDirection);
                  double targetOffset = distance((Line)targetPorts.first(), (Line)targetPorts.last(), targetDirection) / (group.size() + 2);
                  offset = Math.min(offset, targetOffset);
                  offset = Math.min(offset, maxOffset);
                  LayoutUtils.distributeBends(graph, edge, group, Math.floor(offset), this.adjustLeadingEdge, this.joinEnds, this.absoluteBendOffset, this.relativeBendOffset);
                  this.alignEndPoints(group, edge.getSource(), (Line)sourcePorts.first(), (Line)sourcePorts.last(), graph);
                  this.alignEndPoints(group, edge.getTarget(), (Line)targetPorts.first(), (Line)targetPorts.last(), graph);
                  if (bypass == 0) {
                     break routed;
                  }
               }

               if (edge.isLoop()) {
                  // When isLoop() holds, joinEnds is passed as false.
                  LayoutUtils.distributeBends(graph, edge, group, Math.floor(maxOffset), this.adjustLeadingEdge, false, this.absoluteBendOffset, this.relativeBendOffset);
                  if (bypass != 0) {
                     LayoutUtils.distributeBends(graph, edge, group, Math.floor(maxOffset), this.adjustLeadingEdge, this.joinEnds, this.absoluteBendOffset, this.relativeBendOffset);
                  }
               } else {
                  LayoutUtils.distributeBends(graph, edge, group, Math.floor(maxOffset), this.adjustLeadingEdge, this.joinEnds, this.absoluteBendOffset, this.relativeBendOffset);
               }
            }
         }

         edges.next();
         if (bypass != 0) {
            break;
         }
      }

   }

   // Moves the end points at the given node onto a horizontal or vertical line through the node center.
   private void alignEndPoints(EdgeList group, Node node, Line first, Line second, LayoutGraph graph) {
      int bypass = LayoutGraph.skipFlag;
      Bounds bounds = graph.getBounds(node);
      Point center = graph.getCenter(node);
      // Ports go on the horizontal center line only when both lines cross it inside bounds;
      // otherwise they go on the vertical one.
      boolean horizontal = this.crossHorizontalCenter(bounds, first, second);
      EdgeCursor edges = group.edges();

      while(edges.ok()) {
         Edge edge = edges.edge();
         Path path = graph.getPath(edge);
         Segment segment = edge.getSource() == node ? path.getSegment(0) : path.getSegment(path.pointCount() - 2);
         Line segmentLine = new Line(segment.getStart(), segment.getDirection());
         Point port;
         computed: {
            if (horizontal) {
               Line horizontalLine = new Line(center, new Vector2D(1.0D, 0.0D));
               port = Line.intersect(horizontalLine, segmentLine);
               if (bypass == 0) {
                  break computed;
               }
            }

            Line verticalLine = new Line(center, new Vector2D(0.0D, 1.0D));
            port = Line.intersect(verticalLine, segmentLine);
         }

         // The node is the source end when it equals edge.getSource(). setSourcePoint sets that end and setTargetPoint the
         // other.
         if (edge.getSource() == node) {
            graph.setSourcePoint(edge, port);
            if (bypass != 0) {
               graph.setTargetPoint(edge, port);
            }
         } else {
            graph.setTargetPoint(edge, port);
         }

         edges.next();
         if (bypass != 0) {
            break;
         }
      }

   }

   /**
    * False when the first line never meets the horizontal line through the center, leaving the
    * vertical choice.
    */
   private boolean crossHorizontalCenter(Bounds bounds, Line first, Line second) {
      double centerY = bounds.getY() + bounds.getHeight() * 0.5D;
      Line horizontalLine = new Line(new Point(0.0D, centerY), new Vector2D(1.0D, 0.0D));
      Point firstCrossing = Line.intersect(horizontalLine, first);
      if (firstCrossing == null) {
         return false;
      } else {
         Point secondCrossing = Line.intersect(horizontalLine, second);
         return contains(bounds, firstCrossing) && contains(bounds, secondCrossing);
      }
   }

   /**
    * Each side gets a 0.001 tolerance, so crossings that land on the border after rounding still
    * count as inside.
    */
   private static boolean contains(Bounds bounds, Point point) {
      return point.getX() + EPSILON >= bounds.getX() && point.getX() - bounds.getX() <= bounds.getWidth() + EPSILON && point.getY() + EPSILON >= bounds.getY() && point.getY() - bounds.getY() <= bounds.getHeight() + EPSILON;
   }

   /**
    * The distance is taken between the points where both lines cross the line through the origin
    * along Vector2D.perpendicular(direction).
    */
   private static double distance(Line first, Line second, Vector2D direction) {
      Line normal = new Line(new Point(0.0D, 0.0D), Vector2D.perpendicular(direction));
      Point firstCrossing = Line.intersect(first, normal);
      Point secondCrossing = Line.intersect(second, normal);
      return Point.distance(firstCrossing, secondCrossing);
   }

   /**
    * Four lines along direction pass through the side midpoints of bounds. After sorting by getOffset(),
    * only the two from first() and last() are kept.
    */
   private static LinkedItemList outerLines(Bounds bounds, Vector2D direction) {
      Point top = new Point(bounds.getX() + 0.5D * bounds.getWidth(), bounds.getY());
      Point left = new Point(bounds.getX(), bounds.getY() + 0.5D * bounds.getHeight());
      Point bottom = new Point(bounds.getX() + 0.5D * bounds.getWidth(), bounds.getY() + bounds.getHeight());
      Point right = new Point(bounds.getX() + bounds.getWidth(), bounds.getY() + 0.5D * bounds.getHeight());
      LinkedItemList lines = new LinkedItemList();
      lines.add(new Line(top, direction));
      lines.add(new Line(left, direction));
      lines.add(new Line(right, direction));
      lines.add(new Line(bottom, direction));
      lines.sort(new LineOffsetComparator());
      LinkedItemList outerLines = new LinkedItemList();
      outerLines.add(lines.first());
      outerLines.add(lines.last());
      return outerLines;
   }

   /**
    * Incident edges for which isLoop() holds are left out.
    */
   private EdgeList incidentEdges(Node node) {
      int bypass = LayoutGraph.skipFlag;
      EdgeList result = new EdgeList(node.outEdges());
      EdgeCursor edges = node.inEdges();

      while(edges.ok()) {
         Edge edge = edges.edge();
         if (!edge.isLoop()) {
            result.add(edge);
         }

         edges.next();
         if (bypass != 0) {
            break;
         }
      }

      return result;
   }

   // Keeps the first edge seen towards each neighbour; later edges to the same neighbour join its group.
   protected void hideParallelEdges(Graph graph) {
      int bypass = LayoutGraph.skipFlag;
      NodeMap firstEdgeTo = graph.createNodeMap();
      DataProvider scope = graph.getDataProvider(SCOPE_DPKEY);
      DataProvider master = graph.getDataProvider(MASTER_EDGE_DPKEY);
      NodeCursor nodes = graph.nodes();

      while(nodes.ok()) {
         Node node = nodes.node();
         if (bypass != 0) {
            return;
         }

         // Every node is scanned, so an edge is met from both of its ends.
         EdgeList edges = this.directed ? new EdgeList(node.outEdges()) : this.incidentEdges(node);
         if (master != null) {
            edges.sort(new AcceptedFirstComparator(master));
         }

         EdgeCursor cursor = edges.edges();
         while(cursor.ok()) {
            Edge edge = cursor.edge();
            if (bypass != 0) {
               break;
            }

            grouped: {
               if (scope == null || scope.getBoolean(edge)) {
                  Node opposite = edge.getOpposite(node);
                  Edge first = (Edge)firstEdgeTo.getObject(opposite);
                  // first equal to edge means this edge already leads its group and is skipped.
                  if (first != edge) {
                     if (first == null) {
                        firstEdgeTo.put(opposite, edge);
                        if (bypass == 0) {
                           break grouped;
                        }
                     }

                     // A group list is created only once a second edge to the same neighbour turns
                     // up.
                     if (this.edgeGroups.getObject(first) == null) {
                        this.edgeGroups.put(first, new EdgeList());
                     }

                     ((EdgeList)this.edgeGroups.getObject(first)).add(edge);
                     // Recording the edge in hiddenEdges lets unhideParallelEdges hand it back after the core run.
                     this.hiddenEdges.push(edge);
                     graph.hideEdge(edge);
                  }
               }
            }

            cursor.next();
            if (bypass != 0) {
               break;
            }
         }

         // Entries are reset for every neighbour so none carry over to the next node.
         EdgeCursor incident = node.edges();
         while(incident.ok()) {
            firstEdgeTo.put(incident.edge().getOpposite(node), null);
            incident.next();
            if (bypass != 0) {
               break;
            }
         }

         nodes.next();
         if (bypass != 0) {
            // The map goes back to graph.disposeNodeMap on both exits.
            graph.disposeNodeMap(firstEdgeTo);
            return;
         }
      }

      graph.disposeNodeMap(firstEdgeTo);
   }

   /**
    * Each edge recorded by hideParallelEdges is passed to graph.unhideEdge, taken from hiddenEdges through pop() until hiddenEdges is
    * empty.
    */
   private void unhideParallelEdges(Graph graph) {
      int bypass = LayoutGraph.skipFlag;

      while(!this.hiddenEdges.isEmpty()) {
         graph.unhideEdge(this.hiddenEdges.pop());
         if (bypass != 0) {
            break;
         }
      }

   }

   public boolean isJoinEnds() {
      return this.joinEnds;
   }

   public void setJoinEnds(boolean value) {
      this.joinEnds = value;
   }

   public double getAbsoluteBendOffset() {
      return this.absoluteBendOffset;
   }

   public void setAbsoluteBendOffset(double value) {
      this.absoluteBendOffset = value;
   }

   public double getRelativeBendOffset() {
      return this.relativeBendOffset;
   }

   public void setRelativeBendOffset(double value) {
      this.relativeBendOffset = value;
   }

   public boolean isAdjustLeadingEdge() {
      return this.adjustLeadingEdge;
   }

   public void setAdjustLeadingEdge(boolean value) {
      this.adjustLeadingEdge = value;
   }

   /**
    * Accepted objects order before rejected ones; two of the same kind compare equal.
    */
   private static class AcceptedFirstComparator implements Comparator {
      final DataProvider provider;

      private AcceptedFirstComparator(DataProvider provider) {
         this.provider = provider;
      }

      public int compare(Object first, Object second) {
         if (this.provider.getBoolean(first) && !this.provider.getBoolean(second)) {
            return -1;
         } else if (!this.provider.getBoolean(first) && this.provider.getBoolean(second)) {
            return 1;
         } else {
            return 0;
         }
      }
   }

   /**
    * Lines are ordered by ascending getOffset().
    */
   static class LineOffsetComparator implements Comparator {
      public int compare(Object first, Object second) {
         Line firstLine = (Line)first;
         Line secondLine = (Line)second;
         if (firstLine.getOffset() < secondLine.getOffset()) {
            return -1;
         } else {
            return firstLine.getOffset() > secondLine.getOffset() ? 1 : 0;
         }
      }
   }
}
