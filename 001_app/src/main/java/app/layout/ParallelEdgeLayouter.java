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
 * offset capped by xF.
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
   protected EdgeList xJ;
   public EdgeMap xK;
   /**
    * When true, edges for which k() holds are grouped as well; otherwise G drops them before
    * grouping.
    */
   boolean xG = false;
   protected double xF;
   private boolean xA = false;
   private double xB = 20.0D;
   private double xD = 0.1D;
   private boolean xI = true;
   private boolean xE = true;
   private static final double xL = 0.001D;

   public ParallelEdgeLayouter(LayouterKeys coreLayouter) {
      this();
      this.setCoreLayouter(coreLayouter);
   }

   public ParallelEdgeLayouter() {
      this.xJ = new EdgeList();
      this.xF = 10.0D;
   }

   public boolean jr() {
      return this.xG;
   }

   public void bD(boolean value) {
      this.xG = value;
   }

   public boolean js() {
      return this.xE;
   }

   public void bB(boolean value) {
      this.xE = value;
   }

   public void ao(double value) {
      this.xF = value;
   }

   public double jq() {
      return this.xF;
   }

   /**
    * The order matters. Grouping precedes P so the core sees one edge per group. f restores the
    * others before for_ routes them, and xK goes to graph.a only after for_ has read it.
    */
   public void doLayout(LayoutGraph graph) {
      this.xK = graph.createEdgeMap();
      this.g(graph);
      this.doLayoutCore(graph);
      this.f(graph);
      this.for_(graph, this.xK);
      graph.disposeEdgeMap(this.xK);
   }

   public boolean canLayout(LayoutGraph graph) {
      // Without a core layouter the answer is true and no grouping takes place.
      if (this.getCoreLayouter() == null) {
         return true;
      } else {
         this.xK = graph.createEdgeMap();
         this.g(graph);
         boolean result = this.canLayoutCore(graph);
         this.f(graph);
         graph.disposeEdgeMap(this.xK);
         return result;
      }
   }

   protected void for_(LayoutGraph graph, EdgeMap groups) {
      int bypass = LayoutGraph.skipFlag;
      EdgeCursor edges = graph.edges();

      while(edges.ok()) {
         Edge edge = edges.edge();
         routed: {
            if (groups.getObject(edge) != null) {
               EdgeList group = (EdgeList)groups.getObject(edge);
               double maxOffset = this.xF;
               // Geometry-derived offsets apply only with xE set and xA cleared; otherwise every
               // group uses maxOffset at line 150.
               if (this.xE && !this.xA) {
                  if (edge.isLoop()) {
                     // Example: a group of 2 extra edges gives count 3. With a smaller bound of
                     // 30, the offset is 30 * 0.5 / 4 = 3.75, capped at xF and floored to 3.
                     int count = group.size() + 1;
                     Bounds bounds = graph.getBounds(edge.getSource());
                     double size = Math.min(bounds.getWidth(), bounds.getHeight());
                     double offset = Math.min(size * 0.5D / (count + 1), this.xF);
                     LayoutUtils.distributeBends(graph, edge, group, Math.floor(offset), this.xI, false, this.xB, this.xD);
                     if (bypass == 0) {
                        break routed;
                     }
                  }

                  // The four outer lines of both end nodes are sorted, and indexes 1 and 2 are the
                  // inner pair. Example: distances 12 and 8 with one extra edge give 2 * 8 / 3 =
                  // 5.33, under the default xF of 10, floored to 5.
                  if (graph.getBends(edge).isEmpty()) {
                     Vector2D direction = new Vector2D(graph.getSourcePoint(edge), graph.getTargetPoint(edge));
                     LinkedItemList ports = a(graph.getBounds(edge.getSource()), direction);
                     ports.splice(a(graph.getBounds(edge.getTarget()), direction));
                     ports.sort(new ParallelEdgeLayouter.a());
                     Line secondLine = (Line)ports.get(1);
                     Line thirdLine = (Line)ports.get(2);
                     Line axis = new Line(graph.getSourcePoint(edge), direction);
                     double secondDistance = a(secondLine, axis, direction);
                     double thirdDistance = a(thirdLine, axis, direction);
                     double offset = Math.min(secondDistance, thirdDistance);
                     offset = 2.0D * offset;
                     offset /= group.size() + 2;
                     offset = Math.min(offset, maxOffset);
                     LayoutUtils.distributeBends(graph, edge, group, Math.floor(offset), this.xI, this.xA, this.xB, this.xD);
                     // After the copies are placed, their ends are moved onto a line through each
                     // node center.
                     this.a(group, edge.getSource(), secondLine, thirdLine, graph);
                     this.a(group, edge.getTarget(), secondLine, thirdLine, graph);
                     if (bypass == 0) {
                        break routed;
                     }
                  }

                  // The source end uses the first segment and the target end the segment at
                  // case_() - 2, the same choice the port helper makes.
                  Path path = graph.getPath(edge);
                  Vector2D sourceDirection = path.getSegment(0).getDirection();
                  LinkedItemList sourcePorts = a(graph.getBounds(edge.getSource()), sourceDirection);
                  Line sourceAxis = new Line(graph.getSourcePoint(edge), sourceDirection);
                  double firstDistance = a((Line)sourcePorts.first(), sourceAxis, sourceDirection);
                  double lastDistance = a((Line)sourcePorts.last(), sourceAxis, sourceDirection);
                  double offset = 2.0D * Math.min(firstDistance, lastDistance);
                  offset /= group.size() + 2;
                  Vector2D targetDirection = path.getSegment(path.pointCount() - 2).getDirection();
                  LinkedItemList targetPorts = a(graph.getBounds(edge.getTarget()), targetDirection);
                  double targetOffset = a((Line)targetPorts.first(), (Line)targetPorts.last(), targetDirection) / (group.size() + 2);
                  offset = Math.min(offset, targetOffset);
                  offset = Math.min(offset, maxOffset);
                  LayoutUtils.distributeBends(graph, edge, group, Math.floor(offset), this.xI, this.xA, this.xB, this.xD);
                  this.a(group, edge.getSource(), (Line)sourcePorts.first(), (Line)sourcePorts.last(), graph);
                  this.a(group, edge.getTarget(), (Line)targetPorts.first(), (Line)targetPorts.last(), graph);
                  if (bypass == 0) {
                     break routed;
                  }
               }

               if (edge.isLoop()) {
                  // When k() holds, xA is passed as false.
                  LayoutUtils.distributeBends(graph, edge, group, Math.floor(maxOffset), this.xI, false, this.xB, this.xD);
                  if (bypass != 0) {
                     LayoutUtils.distributeBends(graph, edge, group, Math.floor(maxOffset), this.xI, this.xA, this.xB, this.xD);
                  }
               } else {
                  LayoutUtils.distributeBends(graph, edge, group, Math.floor(maxOffset), this.xI, this.xA, this.xB, this.xD);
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
   private void a(EdgeList group, Node node, Line first, Line second, LayoutGraph graph) {
      int bypass = LayoutGraph.skipFlag;
      Bounds bounds = graph.getBounds(node);
      Point center = graph.getCenter(node);
      // Ports go on the horizontal center line only when both lines cross it inside bounds;
      // otherwise they go on the vertical one.
      boolean horizontal = this.a(bounds, first, second);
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

         // The node is the source end when it equals edge.j(). if__13 sets that end and for__6 the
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
   private boolean a(Bounds bounds, Line first, Line second) {
      double centerY = bounds.getY() + bounds.getHeight() * 0.5D;
      Line horizontalLine = new Line(new Point(0.0D, centerY), new Vector2D(1.0D, 0.0D));
      Point firstCrossing = Line.intersect(horizontalLine, first);
      if (firstCrossing == null) {
         return false;
      } else {
         Point secondCrossing = Line.intersect(horizontalLine, second);
         return a(bounds, firstCrossing) && a(bounds, secondCrossing);
      }
   }

   /**
    * Each side gets a 0.001 tolerance, so crossings that land on the border after rounding still
    * count as inside.
    */
   private static boolean a(Bounds bounds, Point point) {
      return point.getX() + 0.001D >= bounds.getX() && point.getX() - bounds.getX() <= bounds.getWidth() + 0.001D && point.getY() + 0.001D >= bounds.getY() && point.getY() - bounds.getY() <= bounds.getHeight() + 0.001D;
   }

   /**
    * The distance is taken between the points where both lines cross the line through the origin
    * along e.do__3(direction).
    */
   private static double a(Line first, Line second, Vector2D direction) {
      Line normal = new Line(new Point(0.0D, 0.0D), Vector2D.perpendicular(direction));
      Point firstCrossing = Line.intersect(first, normal);
      Point secondCrossing = Line.intersect(second, normal);
      return Point.distance(firstCrossing, secondCrossing);
   }

   /**
    * Four lines along direction pass through the side midpoints of bounds. After sorting by if_(),
    * only the two from new_() and byte__2() are kept.
    */
   private static LinkedItemList a(Bounds bounds, Vector2D direction) {
      Point top = new Point(bounds.getX() + 0.5D * bounds.getWidth(), bounds.getY());
      Point left = new Point(bounds.getX(), bounds.getY() + 0.5D * bounds.getHeight());
      Point bottom = new Point(bounds.getX() + 0.5D * bounds.getWidth(), bounds.getY() + bounds.getHeight());
      Point right = new Point(bounds.getX() + bounds.getWidth(), bounds.getY() + 0.5D * bounds.getHeight());
      LinkedItemList lines = new LinkedItemList();
      lines.add(new Line(top, direction));
      lines.add(new Line(left, direction));
      lines.add(new Line(right, direction));
      lines.add(new Line(bottom, direction));
      lines.sort(new ParallelEdgeLayouter.a());
      LinkedItemList outerLines = new LinkedItemList();
      outerLines.add(lines.first());
      outerLines.add(lines.last());
      return outerLines;
   }

   /**
    * Incident edges for which k() holds are left out.
    */
   private EdgeList G(Node node) {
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
   protected void g(Graph graph) {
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
         EdgeList edges = this.xG ? new EdgeList(node.outEdges()) : this.G(node);
         if (master != null) {
            edges.sort(new ParallelEdgeLayouter.b(master));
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
                     if (this.xK.getObject(first) == null) {
                        this.xK.put(first, new EdgeList());
                     }

                     ((EdgeList)this.xK.getObject(first)).add(edge);
                     // Recording the edge in xJ lets f hand it back after the core run.
                     this.xJ.push(edge);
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
            // The map goes back to graph.a on both exits.
            graph.disposeNodeMap(firstEdgeTo);
            return;
         }
      }

      graph.disposeNodeMap(firstEdgeTo);
   }

   /**
    * Each edge recorded by g is passed to graph.a, taken from xJ through long_() until xJ is
    * empty.
    */
   private void f(Graph graph) {
      int bypass = LayoutGraph.skipFlag;

      while(!this.xJ.isEmpty()) {
         graph.unhideEdge(this.xJ.pop());
         if (bypass != 0) {
            break;
         }
      }

   }

   public boolean ju() {
      return this.xA;
   }

   public void bC(boolean value) {
      this.xA = value;
   }

   public double jw() {
      return this.xB;
   }

   public void am(double value) {
      this.xB = value;
   }

   public double jt() {
      return this.xD;
   }

   public void an(double value) {
      this.xD = value;
   }

   public boolean jv() {
      return this.xI;
   }

   public void bA(boolean value) {
      this.xI = value;
   }

   /**
    * Accepted objects order before rejected ones; two of the same kind compare equal.
    */
   private static class b implements Comparator {
      final DataProvider a;

      private b(DataProvider provider) {
         this.a = provider;
      }

      public int compare(Object first, Object second) {
         if (this.a.getBoolean(first) && !this.a.getBoolean(second)) {
            return -1;
         } else if (!this.a.getBoolean(first) && this.a.getBoolean(second)) {
            return 1;
         } else {
            return 0;
         }
      }
   }

   /**
    * Lines are ordered by ascending if_().
    */
   static class a implements Comparator {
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
