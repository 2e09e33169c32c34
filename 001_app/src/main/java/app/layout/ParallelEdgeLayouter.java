package app.layout;

import java.util.Comparator;

import app.geometry.e;
import app.geometry.g;
import app.geometry.k;
import app.geometry.m;
import app.graph.d;
import app.graph.h;
import app.graph.i;
import app.graph.j;

/**
 * Edges after the first between the same two nodes are grouped under that first edge and kept out
 * of the graph while the core layouter runs. They are then routed next to their first edge at an
 * offset capped by xF.
 */
public class ParallelEdgeLayouter extends a2 {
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
   protected y.d.a xJ;
   public j xK;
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

   public ParallelEdgeLayouter(am coreLayouter) {
      this();
      this.do_(coreLayouter);
   }

   public ParallelEdgeLayouter() {
      this.xJ = new y.d.a();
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
   public void if_(bf graph) {
      this.xK = graph.t();
      this.g(graph);
      this.P(graph);
      this.f(graph);
      this.for_(graph, this.xK);
      graph.a(this.xK);
   }

   public boolean a(bf graph) {
      // Without a core layouter the answer is true and no grouping takes place.
      if (this.fF() == null) {
         return true;
      } else {
         this.xK = graph.t();
         this.g(graph);
         boolean result = this.O(graph);
         this.f(graph);
         graph.a(this.xK);
         return result;
      }
   }

   protected void for_(bf graph, j groups) {
      int bypass = bf.else__2;
      y.d.z edges = graph.int__3();

      while(edges.do_()) {
         h edge = edges.d();
         routed: {
            if (groups.for_(edge) != null) {
               y.d.a group = (y.d.a)groups.for_(edge);
               double maxOffset = this.xF;
               // Geometry-derived offsets apply only with xE set and xA cleared; otherwise every
               // group uses maxOffset at line 150.
               if (this.xE && !this.xA) {
                  if (edge.k()) {
                     // Example: a group of 2 extra edges gives count 3. With a smaller bound of
                     // 30, the offset is 30 * 0.5 / 4 = 3.75, capped at xF and floored to 3.
                     int count = group.size() + 1;
                     k bounds = graph.long__3(edge.j());
                     double size = Math.min(bounds.long_(), bounds.void_());
                     double offset = Math.min(size * 0.5D / (count + 1), this.xF);
                     a3.a(graph, edge, group, Math.floor(offset), this.xI, false, this.xB, this.xD);
                     if (bypass == 0) {
                        break routed;
                     }
                  }

                  // The four outer lines of both end nodes are sorted, and indexes 1 and 2 are the
                  // inner pair. Example: distances 12 and 8 with one extra edge give 2 * 8 / 3 =
                  // 5.33, under the default xF of 10, floored to 5.
                  if (graph.c(edge).isEmpty()) {
                     e direction = new e(graph.f(edge), graph.b(edge));
                     y.d.ab ports = a(graph.long__3(edge.j()), direction);
                     ports.a(a(graph.long__3(edge.h()), direction));
                     ports.a(new ParallelEdgeLayouter.a());
                     y.b.h secondLine = (y.b.h)ports.get(1);
                     y.b.h thirdLine = (y.b.h)ports.get(2);
                     y.b.h axis = new y.b.h(graph.f(edge), direction);
                     double secondDistance = a(secondLine, axis, direction);
                     double thirdDistance = a(thirdLine, axis, direction);
                     double offset = Math.min(secondDistance, thirdDistance);
                     offset = 2.0D * offset;
                     offset /= group.size() + 2;
                     offset = Math.min(offset, maxOffset);
                     a3.a(graph, edge, group, Math.floor(offset), this.xI, this.xA, this.xB, this.xD);
                     // After the copies are placed, their ends are moved onto a line through each
                     // node center.
                     this.a(group, edge.j(), secondLine, thirdLine, graph);
                     this.a(group, edge.h(), secondLine, thirdLine, graph);
                     if (bypass == 0) {
                        break routed;
                     }
                  }

                  // The source end uses the first segment and the target end the segment at
                  // case_() - 2, the same choice the port helper makes.
                  y.b.w path = graph.g(edge);
                  e sourceDirection = path.a(0).try_();
                  y.d.ab sourcePorts = a(graph.long__3(edge.j()), sourceDirection);
                  y.b.h sourceAxis = new y.b.h(graph.f(edge), sourceDirection);
                  double firstDistance = a((y.b.h)sourcePorts.new_(), sourceAxis, sourceDirection);
                  double lastDistance = a((y.b.h)sourcePorts.byte__2(), sourceAxis, sourceDirection);
                  double offset = 2.0D * Math.min(firstDistance, lastDistance);
                  offset /= group.size() + 2;
                  e targetDirection = path.a(path.case_() - 2).try_();
                  y.d.ab targetPorts = a(graph.long__3(edge.h()), targetDirection);
                  double targetOffset = a((y.b.h)targetPorts.new_(), (y.b.h)targetPorts.byte__2(), targetDirection) / (group.size() + 2);
                  offset = Math.min(offset, targetOffset);
                  offset = Math.min(offset, maxOffset);
                  a3.a(graph, edge, group, Math.floor(offset), this.xI, this.xA, this.xB, this.xD);
                  this.a(group, edge.j(), (y.b.h)sourcePorts.new_(), (y.b.h)sourcePorts.byte__2(), graph);
                  this.a(group, edge.h(), (y.b.h)targetPorts.new_(), (y.b.h)targetPorts.byte__2(), graph);
                  if (bypass == 0) {
                     break routed;
                  }
               }

               if (edge.k()) {
                  // When k() holds, xA is passed as false.
                  a3.a(graph, edge, group, Math.floor(maxOffset), this.xI, false, this.xB, this.xD);
                  if (bypass != 0) {
                     a3.a(graph, edge, group, Math.floor(maxOffset), this.xI, this.xA, this.xB, this.xD);
                  }
               } else {
                  a3.a(graph, edge, group, Math.floor(maxOffset), this.xI, this.xA, this.xB, this.xD);
               }
            }
         }

         edges.if_();
         if (bypass != 0) {
            break;
         }
      }

   }

   // Moves the end points at the given node onto a horizontal or vertical line through the node center.
   private void a(y.d.a group, y.d.y_2 node, y.b.h first, y.b.h second, bf graph) {
      int bypass = bf.else__2;
      k bounds = graph.long__3(node);
      m center = graph.c(node);
      // Ports go on the horizontal center line only when both lines cross it inside bounds;
      // otherwise they go on the vertical one.
      boolean horizontal = this.a(bounds, first, second);
      y.d.z edges = group.c();

      while(edges.do_()) {
         h edge = edges.d();
         y.b.w path = graph.g(edge);
         g segment = edge.j() == node ? path.a(0) : path.a(path.case_() - 2);
         y.b.h segmentLine = new y.b.h(segment.new_(), segment.try_());
         m port;
         computed: {
            if (horizontal) {
               y.b.h horizontalLine = new y.b.h(center, new e(1.0D, 0.0D));
               port = y.b.h.a(horizontalLine, segmentLine);
               if (bypass == 0) {
                  break computed;
               }
            }

            y.b.h verticalLine = new y.b.h(center, new e(0.0D, 1.0D));
            port = y.b.h.a(verticalLine, segmentLine);
         }

         // The node is the source end when it equals edge.j(). if__13 sets that end and for__6 the
         // other.
         if (edge.j() == node) {
            graph.if__13(edge, port);
            if (bypass != 0) {
               graph.for__6(edge, port);
            }
         } else {
            graph.for__6(edge, port);
         }

         edges.if_();
         if (bypass != 0) {
            break;
         }
      }

   }

   /**
    * False when the first line never meets the horizontal line through the center, leaving the
    * vertical choice.
    */
   private boolean a(k bounds, y.b.h first, y.b.h second) {
      double centerY = bounds.d() + bounds.void_() * 0.5D;
      y.b.h horizontalLine = new y.b.h(new m(0.0D, centerY), new e(1.0D, 0.0D));
      m firstCrossing = y.b.h.a(horizontalLine, first);
      if (firstCrossing == null) {
         return false;
      } else {
         m secondCrossing = y.b.h.a(horizontalLine, second);
         return a(bounds, firstCrossing) && a(bounds, secondCrossing);
      }
   }

   /**
    * Each side gets a 0.001 tolerance, so crossings that land on the border after rounding still
    * count as inside.
    */
   private static boolean a(k bounds, m point) {
      return point.a() + 0.001D >= bounds.c() && point.a() - bounds.c() <= bounds.long_() + 0.001D && point.if_() + 0.001D >= bounds.d() && point.if_() - bounds.d() <= bounds.void_() + 0.001D;
   }

   /**
    * The distance is taken between the points where both lines cross the line through the origin
    * along e.do__3(direction).
    */
   private static double a(y.b.h first, y.b.h second, e direction) {
      y.b.h normal = new y.b.h(new m(0.0D, 0.0D), e.do__3(direction));
      m firstCrossing = y.b.h.a(first, normal);
      m secondCrossing = y.b.h.a(second, normal);
      return m.do_(firstCrossing, secondCrossing);
   }

   /**
    * Four lines along direction pass through the side midpoints of bounds. After sorting by if_(),
    * only the two from new_() and byte__2() are kept.
    */
   private static y.d.ab a(k bounds, e direction) {
      m top = new m(bounds.c() + 0.5D * bounds.long_(), bounds.d());
      m left = new m(bounds.c(), bounds.d() + 0.5D * bounds.void_());
      m bottom = new m(bounds.c() + 0.5D * bounds.long_(), bounds.d() + bounds.void_());
      m right = new m(bounds.c() + bounds.long_(), bounds.d() + 0.5D * bounds.void_());
      y.d.ab lines = new y.d.ab();
      lines.add(new y.b.h(top, direction));
      lines.add(new y.b.h(left, direction));
      lines.add(new y.b.h(right, direction));
      lines.add(new y.b.h(bottom, direction));
      lines.a(new ParallelEdgeLayouter.a());
      y.d.ab outerLines = new y.d.ab();
      outerLines.add(lines.new_());
      outerLines.add(lines.byte__2());
      return outerLines;
   }

   /**
    * Incident edges for which k() holds are left out.
    */
   private y.d.a G(y.d.y_2 node) {
      int bypass = bf.else__2;
      y.d.a result = new y.d.a(node.byte_());
      y.d.z edges = node.long_();

      while(edges.do_()) {
         h edge = edges.d();
         if (!edge.k()) {
            result.add(edge);
         }

         edges.if_();
         if (bypass != 0) {
            break;
         }
      }

      return result;
   }

   // Keeps the first edge seen towards each neighbour; later edges to the same neighbour join its group.
   protected void g(d graph) {
      int bypass = bf.else__2;
      i firstEdgeTo = graph.f();
      y.d.k scope = graph.if__2(SCOPE_DPKEY);
      y.d.k master = graph.if__2(MASTER_EDGE_DPKEY);
      y.d.e nodes = graph.b();

      while(nodes.do_()) {
         y.d.y_2 node = nodes.b();
         if (bypass != 0) {
            return;
         }

         // Every node is scanned, so an edge is met from both of its ends.
         y.d.a edges = this.xG ? new y.d.a(node.byte_()) : this.G(node);
         if (master != null) {
            edges.a(new ParallelEdgeLayouter.b(master));
         }

         y.d.z cursor = edges.c();
         while(cursor.do_()) {
            h edge = cursor.d();
            if (bypass != 0) {
               break;
            }

            grouped: {
               if (scope == null || scope.if_(edge)) {
                  y.d.y_2 opposite = edge.for_(node);
                  h first = (h)firstEdgeTo.for_(opposite);
                  // first equal to edge means this edge already leads its group and is skipped.
                  if (first != edge) {
                     if (first == null) {
                        firstEdgeTo.a(opposite, edge);
                        if (bypass == 0) {
                           break grouped;
                        }
                     }

                     // A group list is created only once a second edge to the same neighbour turns
                     // up.
                     if (this.xK.for_(first) == null) {
                        this.xK.a(first, new y.d.a());
                     }

                     ((y.d.a)this.xK.for_(first)).add(edge);
                     // Recording the edge in xJ lets f hand it back after the core run.
                     this.xJ.if__4(edge);
                     graph.case__2(edge);
                  }
               }
            }

            cursor.if_();
            if (bypass != 0) {
               break;
            }
         }

         // Entries are reset for every neighbour so none carry over to the next node.
         y.d.z incident = node.char_();
         while(incident.do_()) {
            firstEdgeTo.a(incident.d().for_(node), null);
            incident.if_();
            if (bypass != 0) {
               break;
            }
         }

         nodes.if_();
         if (bypass != 0) {
            // The map goes back to graph.a on both exits.
            graph.a(firstEdgeTo);
            return;
         }
      }

      graph.a(firstEdgeTo);
   }

   /**
    * Each edge recorded by g is passed to graph.a, taken from xJ through long_() until xJ is
    * empty.
    */
   private void f(d graph) {
      int bypass = bf.else__2;

      while(!this.xJ.isEmpty()) {
         graph.a(this.xJ.long_());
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
      final y.d.k a;

      private b(y.d.k provider) {
         this.a = provider;
      }

      public int compare(Object first, Object second) {
         if (this.a.if_(first) && !this.a.if_(second)) {
            return -1;
         } else if (!this.a.if_(first) && this.a.if_(second)) {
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
         y.b.h firstLine = (y.b.h)first;
         y.b.h secondLine = (y.b.h)second;
         if (firstLine.if_() < secondLine.if_()) {
            return -1;
         } else {
            return firstLine.if_() > secondLine.if_() ? 1 : 0;
         }
      }
   }
}
