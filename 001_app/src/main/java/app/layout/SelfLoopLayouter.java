/*
 * Lays out self-loops, edges whose source and target are the same node, around an optional core
 * layouter. doLayout records node locations when some loops are to be kept, removes every
 * self-loop through collectSelfLoops, lets the core layouter place the rest, puts the loops back
 * with restoreSelfLoops and then calls adjustEdgePaths. adjustEdgePaths shifts each kept loop by
 * its node's move and rebuilds each affected loop as a nested path around one corner of its node.
 * findBestSide chooses that corner as the one where the fewest other edges meet the node. The
 * shared oldPositions map lives only for one doLayout call and, through isEdgeAffected, also
 * decides which loops are kept.
 */
package app.layout;

import app.geometry.Bounds;
import app.geometry.Point;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

public class SelfLoopLayouter extends AbstractLayouter {

   /**
    * Key of an optional per-edge boolean data provider; an edge for which it answers true keeps
    * its current bends, which are then only shifted along with its node.
    */
   public static final Object KEEP_SELF_LOOP_LAYOUT_KEY = "y.layout" + ".SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_DPKEY";

   /**
    * Loop shapes: STYLE_DEFAULT draws each loop as a four-segment path with sharp corners, while
    * STYLE_ALTERNATE (value 1, compared as a literal in adjustEdgePaths) rounds the three outer
    * corners unless loopRadius is below 2.
    */
   public static final byte STYLE_DEFAULT = (byte) 0;
   public static final byte STYLE_ALTERNATE = (byte) 1;
   private static final double DEFAULT_LOOP_SIZE = 5.0D;
   private static final double DEFAULT_PADDING = 15.0D;
   private byte loopStyle = (byte) 0;
   private boolean distributeLoops = true;
   /**
    * Upper bound on the gap between neighbouring nested loops; the actual gap also shrinks with
    * the node's size.
    */
   private double loopSpacing = 5.0D;
   /**
    * Number of points per rounded corner in STYLE_ALTERNATE; a value below 2 keeps the corners
    * sharp.
    */
   private int loopRadius = 2;
   /**
    * Maps each node to its location before the core layout ran; it is set only within doLayout
    * when loops may be kept, and while it is null every self-loop counts as affected.
    */
   private Map oldPositions;
   /**
    * The side codes are used as corner indices: LEFT stands for the corner at maximum x and
    * minimum y, TOP for minimum x and y, RIGHT for minimum x and maximum y, and BOTTOM for maximum
    * x and y; they also index edgeCount in findBestSide.
    */
   private int SIDE_LEFT = 0;
   private int SIDE_TOP = 1;
   private int SIDE_RIGHT = 2;
   private int SIDE_BOTTOM = 3;
   /**
    * Self-loops removed by collectSelfLoops that are waiting to be restored; restoreSelfLoops
    * empties it again.
    */
   private EdgeList pendingNodes;
   /**
    * When true, every self-loop keeps its bends and only moves with its node.
    */
   private boolean unrestricted;

   public SelfLoopLayouter() {
      this.pendingNodes = new EdgeList();
   }

   /**
    * Stores config as the core layouter, the layout that runs while self-loops are hidden.
    */
   public SelfLoopLayouter(LayouterKeys config) {
      this();
      this.configure(config);
   }

   public int getLoopRadius() {
      return this.loopRadius;
   }

   public void setLoopRadius(int loopRadius) {
      this.loopRadius = loopRadius;
   }

   public void setLoopSpacing(double loopSpacing) {
      this.loopSpacing = loopSpacing;
   }

   public double getLoopSpacing() {
      return this.loopSpacing;
   }

   public boolean isDistributeLoops() {
      return this.distributeLoops;
   }

   public void setDistributeLoops(boolean distributeLoops) {
      this.distributeLoops = distributeLoops;
   }

   public byte getLoopStyle() {
      return this.loopStyle;
   }

   public void setLoopStyle(byte loopStyle) {
      this.loopStyle = loopStyle;
   }

   /**
    * Runs the whole pass: record positions, hide loops, run the core layout, restore the loops and
    * reroute them; oldPositions is cleared on every exit so later calls start fresh.
    */
   public void doLayout(LayoutGraph graph) {
      int guard = LayoutGraph.skipFlag;
      // Positions are only needed when some loops may keep their layout, since adjustEdgePaths
      // shifts those by the difference between a node's old and new location.
      if (graph.getDataProvider(KEEP_SELF_LOOP_LAYOUT_KEY) != null || this.unrestricted) {
         this.oldPositions = new HashMap();
         NodeCursor cursor = graph.nodes();

         do {
            if (!cursor.valid()) {
               break;
            }

            this.oldPositions.put(cursor.node(), graph.getLocation(cursor.node()));
            cursor.next();
            if (guard != 0) {
               this.adjustEdgePaths(graph);
               this.oldPositions = null;
               return;
            }
         } while(guard == 0);
      }

      // Loops are removed before the core layouter runs so it never sees them, and they are
      // restored before adjustEdgePaths, which finds them through each node's out-edges.
      if (this.getSelectedEdges() != null) {
         this.collectSelfLoops(graph);
         this.layoutCore(graph);
         this.restoreSelfLoops(graph);
         this.adjustEdgePaths(graph);
         if (guard == 0) {
            this.oldPositions = null;
            return;
         }
      }

      // Without a core layouter the nodes stay where they are, so only the loop paths are rebuilt.
      this.adjustEdgePaths(graph);
      this.oldPositions = null;
   }

   /**
    * Returns the bounding box of a point list, seeded with the first point and widened by every
    * point; a single point gives a width and height of zero.
    */
   private Bounds computeBounds(LinkedItemList pathToAffect) {
      int guard = LayoutGraph.skipFlag;
      Point point = (Point)pathToAffect.firstValue();
      double minX = point.getX();
      double maxX = point.getX();
      double minY = point.getY();
      double maxY = point.getY();
      Cursor cursor = pathToAffect.cursor();

      do {
         if (!cursor.valid()) {
            return new Bounds(minX, minY, maxX - minX, maxY - minY);
         }

         point = (Point)cursor.current();
         minX = Math.min(minX, point.getX());
         maxX = Math.max(maxX, point.getX());
         minY = Math.min(minY, point.getY());
         maxY = Math.max(maxY, point.getY());
         cursor.next();
      } while(guard == 0);

      return new Bounds(minX, minY, maxX - minX, maxY - minY);
   }

   public boolean canLayout(LayoutGraph graph) { return applyLayout(graph); }

   private void configure(LayouterKeys core) { setCoreLayouter(core); }

   /**
    * Returns the core layouter; null means doLayout only reroutes self-loops.
    */
   private LayouterKeys getSelectedEdges() { return getCoreLayouter(); }

   private boolean layoutCoreWithResult(LayoutGraph graph) { return canLayoutCore(graph); }

   /**
    * With no core layouter there is nothing to check, so the answer is true; otherwise the
    * self-loops are hidden only for the check and restored before returning, so the graph keeps
    * all its edges.
    */
   public boolean applyLayout(LayoutGraph graph) {
      if (this.getSelectedEdges() == null) {
         return true;
      } else {
         this.collectSelfLoops(graph);
         boolean flag = this.layoutCoreWithResult(graph);
         this.restoreSelfLoops(graph);
         return flag;
      }
   }

   /**
    * Builds pointCount points on one quarter of the circle around center, both ends included;
    * pointCount must be at least 2 because the angle step divides by pointCount - 1. The side
    * picks the quarter: BOTTOM covers angles 0 to PI/2, RIGHT PI/2 to PI, TOP PI to 3PI/2 and LEFT
    * 3PI/2 to 2PI, which puts the arc at the same corner the side code stands for.
    */
   private LinkedItemList createArcPoints(int side, Point center, double radius, boolean clockWise, int pointCount) {
      int guard = LayoutGraph.skipFlag;
      LinkedItemList points = new LinkedItemList();
      int startSegment;
      chooseStart: {
         if (side == this.SIDE_LEFT) {
            startSegment = 3 * (pointCount - 1);
            if (guard == 0) {
               break chooseStart;
            }
         }

         if (side == this.SIDE_TOP) {
            startSegment = 2 * (pointCount - 1);
            if (guard == 0) {
               break chooseStart;
            }
         }

         if (side == this.SIDE_RIGHT) {
            startSegment = pointCount - 1;
            if (guard != 0) {
               startSegment = 0;
            }
         } else {
            startSegment = 0;
         }
      }

      // quarter circle split into pointCount - 1 steps
      double deltaAngle = Math.PI / (double)(2 * (pointCount - 1));
      double x;
      double y;
      // With clockWise the quarter is walked by rising angle, otherwise by falling angle, so the
      // same points come out in reverse order. Example: pointCount 3, side BOTTOM and clockWise
      // give the angles 0, PI/4 and PI/2, that is (cx + r, cy), (cx + 0.707r, cy + 0.707r) and
      // (cx, cy + r).
      if (clockWise) {
         int segment = startSegment;

         do {
            if (segment >= startSegment + pointCount) {
               return points;
            }

            x = Math.cos((double)segment * deltaAngle) * radius + center.getX();
            y = Math.sin((double)segment * deltaAngle) * radius + center.getY();
            if (guard != 0) {
               return points;
            }

            points.add(new Point(x, y));
            ++segment;
         } while(guard == 0);

         return points;
      } else {
         int segment = startSegment + pointCount - 1;

         do {
            if (segment < startSegment) {
               return points;
            }

            x = Math.cos((double)segment * deltaAngle) * radius + center.getX();
            y = Math.sin((double)segment * deltaAngle) * radius + center.getY();
            if (guard != 0) {
               return points;
            }

            points.add(new Point(x, y));
            --segment;
         } while(guard == 0);

         return points;
      }
   }

   /**
    * Takes the point count from the quarter-arc length PI * radius / 2 so that points lie about 5
    * apart, with at least 3; radius 20 gives ceil(31.4 / 5) = 7 points.
    */
   private LinkedItemList createArc(int side, Point center, double radius, boolean clockWise) {
      int pointCount = Math.max(3, (int)Math.ceil(Math.PI * radius * 0.5D / 5.0D));
      return this.createArcPoints(side, center, radius, clockWise, pointCount);
   }

   /**
    * Joins one corner arc per entry of sidesToKeep, in array order, each centred radius inside the
    * matching corner of boundsInner so the arc touches the two sides that meet there; unknown
    * codes add nothing.
    */
   private LinkedItemList createArcsForSides(int[] sidesToKeep, Bounds boundsInner, double radius, boolean clockWise) {
      int guard = LayoutGraph.skipFlag;
      LinkedItemList result = new LinkedItemList();
      int i = 0;

      do {
         if (i >= sidesToKeep.length) {
            return result;
         }

         if (sidesToKeep[i] == this.SIDE_LEFT) {
            Point center = new Point(boundsInner.getX() + boundsInner.getWidth() - radius, boundsInner.getY() + radius);
            result.transferFrom(this.createArc(this.SIDE_LEFT, center, radius, clockWise));
         } else if (sidesToKeep[i] == this.SIDE_TOP) {
            Point center = new Point(boundsInner.getX() + radius, boundsInner.getY() + radius);
            result.transferFrom(this.createArc(this.SIDE_TOP, center, radius, clockWise));
         } else if (sidesToKeep[i] == this.SIDE_RIGHT) {
            Point center = new Point(boundsInner.getX() + radius, boundsInner.getY() + boundsInner.getHeight() - radius);
            result.transferFrom(this.createArc(this.SIDE_RIGHT, center, radius, clockWise));
         } else if (sidesToKeep[i] == this.SIDE_BOTTOM) {
            Point center = new Point(boundsInner.getX() + boundsInner.getWidth() - radius, boundsInner.getY() + boundsInner.getHeight() - radius);
            result.transferFrom(this.createArc(this.SIDE_BOTTOM, center, radius, clockWise));
         }

         ++i;
      } while(guard == 0);

      return result;
   }

   /**
    * Moves kept loops with their nodes, then rebuilds the path of each affected loop; it relies on
    * oldPositions as set by doLayout.
    */
   protected void adjustEdgePaths(LayoutGraph graph) {
      int guard = LayoutGraph.skipFlag;
      if (this.oldPositions != null || this.unrestricted) {
         // kept self-loops follow the move of their node
         NodeCursor nc = graph.nodes();

         do {
            if (!nc.valid()) {
               break;
            }

            Point newPos = graph.getLocation(nc.node());
            Point oldPos = (Point)this.oldPositions.get(nc.node());
            // Nodes that did not move, or have no recorded position, leave their loops untouched.
            // Example: a node moved from (10, 10) to (40, 25) shifts every bend of its kept loops
            // by (30, 15).
            boolean unchanged = newPos.equals(oldPos);
            if (!unchanged && oldPos != null) {
               double xDiff = newPos.x - oldPos.x;
               double yDiff = newPos.y - oldPos.y;
               EdgeCursor ec = nc.node().outEdges();

               do {
                  if (!ec.valid()) {
                     break;
                  }

                  if (ec.edge().isSelfLoop() && !this.isEdgeAffected(graph, ec.edge())) {
                     LinkedItemList pathOfEdge = graph.getBends(ec.edge());
                     if (pathOfEdge.size() > 0) {
                        for(ListCell lc = pathOfEdge.firstNode(); lc != null; lc = lc.next()) {
                           Point p = (Point)lc.getValue();
                           lc.setValue(new Point(p.x + xDiff, p.y + yDiff));
                        }

                        // Written back with setBends so the graph takes the shifted points.
                        graph.setBends(ec.edge(), pathOfEdge);
                     }
                  }

                  ec.next();
               } while(guard == 0);
            }

            nc.next();
         } while(guard == 0);
      }

      // Second pass: each node's affected out self-loops are gathered and laid out together, so
      // each gets its own index j and offset.
      NodeCursor nodeCursor = graph.nodes();

      do {
         if (!nodeCursor.valid()) {
            return;
         }

         Node node = nodeCursor.node();
         EdgeList selfLoops = new EdgeList();
         EdgeCursor ec = node.outEdges();

         do {
            if (!ec.valid()) {
               break;
            }

            Edge e = ec.edge();
            if (e.isSelfLoop() && this.isEdgeAffected(graph, e)) {
               selfLoops.add(e);
            }

            ec.next();
         } while(guard == 0);

         if (!selfLoops.isEmpty()) {
            int numLoops = selfLoops.size();
            Edge[] edges = selfLoops.toEdgeArray();
            // x, y is the node's minimum corner and x2, y2 its maximum corner.
            NodeLayout nl = graph.getNodeLayout(node);
            double x = nl.getX();
            double y = nl.getY();
            double x2 = nl.getX() + nl.getWidth();
            double y2 = nl.getY() + nl.getHeight();
            double halfWidth = 0.5D * nl.getWidth();
            double halfHeight = 0.5D * nl.getHeight();
            // dx and dy are the steps between neighbouring loops along the two node sides: at most
            // loopSpacing, and small enough that numLoops + 1 steps fit into half the side.
            // Example: a 60 by 40 node with 2 loops and loopSpacing 5 gives dx = min(30 / 3, 5) =
            // 5 and dy = min(20 / 3, 5) = 5.
            double dx = Math.min(halfWidth / (double)(numLoops + 1), this.loopSpacing);
            double dy = Math.min(halfHeight / (double)(numLoops + 1), this.loopSpacing);
            double space = Math.min(dy, dx);
            // ySpace is the distance from the corner to the first loop along the horizontal side,
            // and xSpace the same along the vertical side, chosen so the bundle sits centred in
            // the half of each side nearest the corner; the example gives ySpace = (30 - 5) / 2 =
            // 12.5 and xSpace = (20 - 5) / 2 = 7.5.
            double ySpace = (halfWidth - (double)(numLoops - 1) * space) / 2.0D;
            double xSpace = (halfHeight - (double)(numLoops - 1) * space) / 2.0D;
            // STYLE_ALTERNATE steps each direction by its own dx or dy instead of the common
            // minimum space.
            if (this.loopStyle == 1) {
               ySpace = (halfWidth - (double)(numLoops - 1) * dx) / 2.0D;
               xSpace = (halfHeight - (double)(numLoops - 1) * dy) / 2.0D;
            }

            // Distance of the alternate loop's outer segments from the node: 6 + 15 = 21 while
            // xSpace or ySpace is at least 3, and larger when the loop starts nearer the corner;
            // the example gives 6 + max(15, 10.5) = 21.
            double xOffset = 6.0D + Math.max(15.0D, 12.0D + 6.0D - xSpace);
            double xDist = 6.0D + Math.max(15.0D, 12.0D + 6.0D - ySpace);
            int side = this.findBestSide(graph, node);
            // The loops go to the corner that findBestSide reports; the TOP corner and the case
            // without distribution share the final branch, which uses the corner at x, y.
            if (this.distributeLoops && side != this.SIDE_TOP) {
               // RIGHT uses the corner (x, y2): each loop leaves the side at y2, runs out past y2
               // and beyond x, and comes back into the side at x; loop j lies further out on every
               // leg, so the loops nest.
               if (side == this.SIDE_RIGHT) {
                  int j = 0;

                  do {
                     if (j >= edges.length) {
                        break;
                     }

                     Edge loop = edges[j];
                     // cPoints holds the start, the three outer corners and the end;
                     // createSidePath rounds the corners with a radius that grows by a quarter of
                     // dx + dy per loop, so with dx = dy = 5 loop 1 gets 6 + 2.5 = 8.5.
                     if (this.loopStyle == 1) {
                        Point[] cPoints = new Point[5];
                        cPoints[0] = new Point(x + ySpace + (double)j * dx, y2);
                        cPoints[1] = new Point(cPoints[0].getX(), y2 + xOffset + (double)j * this.loopSpacing);
                        cPoints[4] = new Point(x, y2 - xSpace - (double)j * dy);
                        cPoints[3] = new Point(x - xDist - (double)j * this.loopSpacing, cPoints[4].getY());
                        cPoints[2] = new Point(cPoints[3].getX(), cPoints[1].getY());
                        double r = 6.0D + 0.25D * (double)j * (dx + dy);
                        LinkedItemList newPath = new LinkedItemList();
                        newPath.add(cPoints[0]);
                        // Each corner gets the code of the corner it rounds, and the direction
                        // flag makes each arc begin on the incoming segment and end on the
                        // outgoing one, keeping the path in order.
                        newPath.transferFrom(this.createSidePath(cPoints[1], r, this.SIDE_BOTTOM, true, this.loopRadius));
                        newPath.transferFrom(this.createSidePath(cPoints[2], r, this.SIDE_RIGHT, true, this.loopRadius));
                        newPath.transferFrom(this.createSidePath(cPoints[3], r, this.SIDE_TOP, true, this.loopRadius));
                        newPath.add(cPoints[4]);
                        graph.setPath(loop, newPath);
                     } else {
                        // offset moves loop j outwards by j * space on every leg, so loop 0 starts
                        // ySpace from the corner and turns 15 beyond the node.
                        double offset = (double)j * space;
                        LinkedItemList newPath = new LinkedItemList();
                        newPath.add(new Point(x + ySpace + offset, y2));
                        newPath.add(new Point(x + ySpace + offset, y2 + 15.0D + offset));
                        newPath.add(new Point(x - 15.0D - offset, y2 + 15.0D + offset));
                        newPath.add(new Point(x - 15.0D - offset, y2 - xSpace - offset));
                        newPath.add(new Point(x, y2 - xSpace - offset));
                        graph.setPath(loop, newPath);
                     }

                     ++j;
                  } while(guard == 0);
               } else if (side == this.SIDE_LEFT) {
                  int j = 0;

                  do {
                     if (j >= edges.length) {
                        break;
                     }

                     Edge loop = edges[j];
                     if (this.loopStyle == 1) {
                        Point[] cPoints = new Point[5];
                        cPoints[0] = new Point(x2 - ySpace - (double)j * dx, y);
                        cPoints[1] = new Point(cPoints[0].getX(), y - xOffset - (double)j * this.loopSpacing);
                        cPoints[4] = new Point(x2, y + xSpace + (double)j * dy);
                        cPoints[3] = new Point(x2 + xDist + (double)j * this.loopSpacing, cPoints[4].getY());
                        cPoints[2] = new Point(cPoints[3].getX(), cPoints[1].getY());
                        double r = 6.0D + 0.25D * (double)j * (dx + dy);
                        LinkedItemList newPath = new LinkedItemList();
                        newPath.add(cPoints[0]);
                        newPath.transferFrom(this.createSidePath(cPoints[1], r, this.SIDE_TOP, true, this.loopRadius));
                        newPath.transferFrom(this.createSidePath(cPoints[2], r, this.SIDE_LEFT, true, this.loopRadius));
                        newPath.transferFrom(this.createSidePath(cPoints[3], r, this.SIDE_BOTTOM, true, this.loopRadius));
                        newPath.add(cPoints[4]);
                        graph.setPath(loop, newPath);
                     } else {
                        double offset = (double)j * space;
                        LinkedItemList newPath = new LinkedItemList();
                        newPath.add(new Point(x2 - ySpace - offset, y));
                        newPath.add(new Point(x2 - ySpace - offset, y - 15.0D - offset));
                        newPath.add(new Point(x2 + 15.0D + offset, y - 15.0D - offset));
                        newPath.add(new Point(x2 + 15.0D + offset, y + xSpace + offset));
                        newPath.add(new Point(x2, y + xSpace + offset));
                        graph.setPath(loop, newPath);
                     }

                     ++j;
                  } while(guard == 0);
               } else if (side == this.SIDE_BOTTOM) {
                  int j = 0;

                  do {
                     if (j >= edges.length) {
                        break;
                     }

                     Edge loop = edges[j];
                     if (this.loopStyle == 1) {
                        Point[] cPoints = new Point[5];
                        cPoints[0] = new Point(x2 - ySpace - (double)j * dx, y2);
                        cPoints[1] = new Point(cPoints[0].getX(), y2 + xOffset + (double)j * this.loopSpacing);
                        cPoints[4] = new Point(x2, y2 - xSpace - (double)j * dy);
                        cPoints[3] = new Point(x2 + xDist + (double)j * this.loopSpacing, cPoints[4].getY());
                        cPoints[2] = new Point(cPoints[3].getX(), cPoints[1].getY());
                        double r = 6.0D + 0.25D * (double)j * (dx + dy);
                        LinkedItemList newPath = new LinkedItemList();
                        newPath.add(cPoints[0]);
                        newPath.transferFrom(this.createSidePath(cPoints[1], r, this.SIDE_RIGHT, false, this.loopRadius));
                        newPath.transferFrom(this.createSidePath(cPoints[2], r, this.SIDE_BOTTOM, false, this.loopRadius));
                        newPath.transferFrom(this.createSidePath(cPoints[3], r, this.SIDE_LEFT, false, this.loopRadius));
                        newPath.add(cPoints[4]);
                        graph.setPath(loop, newPath);
                     } else {
                        double offset = (double)j * space;
                        LinkedItemList newPath = new LinkedItemList();
                        newPath.add(new Point(x2 - ySpace - offset, y2));
                        newPath.add(new Point(x2 - ySpace - offset, y2 + 15.0D + offset));
                        newPath.add(new Point(x2 + 15.0D + offset, y2 + 15.0D + offset));
                        newPath.add(new Point(x2 + 15.0D + offset, y2 - xSpace - offset));
                        newPath.add(new Point(x2, y2 - xSpace - offset));
                        graph.setPath(loop, newPath);
                     }

                     ++j;
                  } while(guard == 0);
               }
            } else {
               // Corner (x, y): the loop starts on the side at y and ends on the side at x.
               int j = 0;

               do {
                  if (j >= edges.length) {
                     break;
                  }

                  Edge loop = edges[j];
                  if (this.loopStyle == 1) {
                     Point[] cPoints = new Point[5];
                     cPoints[0] = new Point(x + ySpace + (double)j * dx, y);
                     cPoints[1] = new Point(cPoints[0].getX(), y - xOffset - (double)j * this.loopSpacing);
                     cPoints[4] = new Point(x, y + xSpace + (double)j * dy);
                     cPoints[3] = new Point(x - xDist - (double)j * this.loopSpacing, cPoints[4].getY());
                     cPoints[2] = new Point(cPoints[3].getX(), cPoints[1].getY());
                     double r = 6.0D + 0.25D * (double)j * (dx + dy);
                     LinkedItemList newPath = new LinkedItemList();
                     newPath.add(cPoints[0]);
                     newPath.transferFrom(this.createSidePath(cPoints[1], r, this.SIDE_LEFT, false, this.loopRadius));
                     newPath.transferFrom(this.createSidePath(cPoints[2], r, this.SIDE_TOP, false, this.loopRadius));
                     newPath.transferFrom(this.createSidePath(cPoints[3], r, this.SIDE_RIGHT, false, this.loopRadius));
                     newPath.add(cPoints[4]);
                     graph.setPath(loop, newPath);
                  } else {
                     double offset = (double)j * space;
                     LinkedItemList newPath = new LinkedItemList();
                     newPath.add(new Point(x + ySpace + offset, y));
                     newPath.add(new Point(x + ySpace + offset, y - 15.0D - offset));
                     newPath.add(new Point(x - 15.0D - offset, y - 15.0D - offset));
                     newPath.add(new Point(x - 15.0D - offset, y + xSpace + offset));
                     newPath.add(new Point(x, y + xSpace + offset));
                     graph.setPath(loop, newPath);
                  }

                  ++j;
               } while(guard == 0);
            }
         }

         nodeCursor.next();
      } while(guard == 0);
   }

   /**
    * Replaces a sharp corner with a quarter arc of loopRadius points and radius cornerOffset,
    * centred diagonally inside the corner so that its ends lie cornerOffset from the corner on the
    * two segments meeting there; with fewer than 2 points the corner itself is returned.
    */
   private LinkedItemList createSidePath(Point corner, double cornerOffset, int sideToKeep, boolean clockWise, int loopRadius) {
      LinkedItemList sidePath = new LinkedItemList();
      if (loopRadius < 2) {
         sidePath.add(corner);
         if (LayoutGraph.skipFlag == 0) {
            return sidePath;
         }
      }

      if (sideToKeep == this.SIDE_LEFT) {
         return this.createArcPoints(this.SIDE_LEFT, corner.offset(-cornerOffset, cornerOffset), cornerOffset, clockWise, loopRadius);
      } else if (sideToKeep == this.SIDE_TOP) {
         return this.createArcPoints(this.SIDE_TOP, corner.offset(cornerOffset, cornerOffset), cornerOffset, clockWise, loopRadius);
      } else if (sideToKeep == this.SIDE_RIGHT) {
         return this.createArcPoints(this.SIDE_RIGHT, corner.offset(cornerOffset, -cornerOffset), cornerOffset, clockWise, loopRadius);
      } else if (sideToKeep == this.SIDE_BOTTOM) {
         return this.createArcPoints(this.SIDE_BOTTOM, corner.offset(-cornerOffset, -cornerOffset), cornerOffset, clockWise, loopRadius);
      }

      if (clockWise) {
         sidePath.reverse();
      }

      return sidePath;
   }

   // counts where the other edges meet the node and returns the least used side
   private int findBestSide(LayoutGraph graph, Node n) {
      int guard = LayoutGraph.skipFlag;
      Bounds bounds = graph.getBounds(n);
      Point p = new Point(bounds.getX() + 0.5D * bounds.getWidth(), bounds.getY() + 0.5D * bounds.getHeight());
      int[] edgeCount = new int[4];
      EdgeCursor ec = n.edges();
      int small;

      // Both in-edges and out-edges are counted.
      while(true) {
         if (ec.valid()) {
            Edge e = ec.edge();
            boolean selfLoop = e.isSelfLoop();
            if (guard != 0) {
               small = selfLoop ? 1 : 0;
               break;
            }

            // Affected self-loops are skipped because they are about to be rerouted; kept loops
            // count like ordinary edges.
            if (!selfLoop || !this.isEdgeAffected(graph, e)) {
               LinkedItemList path = graph.getPathPoints(e);
               // The end of the path at n is used as the port. The neighbouring point gives the
               // direction in which the edge leaves the node.
               Point t = (Point)(e.target() == n ? path.lastValue() : path.firstValue());
               Point cp = (Point)(e.target() == n ? path.get(path.size() - 2) : path.get(1));
               // When the end lies inside the node box and its neighbour outside, the point where
               // that segment crosses the border is used instead, so an end at the centre still
               // yields a direction.
               Point b = clipToBounds(bounds, t, cp);
               t = b != null ? b : t;
               double dx = t.getX() - p.getX();
               double dy = t.getY() - p.getY();
               // Quadrants relative to the node centre: dx > 0, dy > 0 counts as bottom; dx > 0,
               // dy < 0 as left; dx < 0, dy < 0 as top; every other case, including dx or dy of
               // zero, as right.
               if (dx > 0.0D && dy > 0.0D) {
                  ++edgeCount[this.SIDE_BOTTOM];
               } else if (dx > 0.0D && dy < 0.0D) {
                  ++edgeCount[this.SIDE_LEFT];
               } else if (dx < 0.0D && dy < 0.0D) {
                  ++edgeCount[this.SIDE_TOP];
               } else {
                  ++edgeCount[this.SIDE_RIGHT];
               }
            }

            ec.next();
            if (guard == 0) {
               continue;
            }
         }

         // Ties keep the earlier code in the order LEFT, TOP, RIGHT, BOTTOM, since a later side
         // wins only with a strictly smaller count; the counts 2, 0, 0, 1 give TOP.
         small = this.SIDE_LEFT;
         break;
      }

      if (edgeCount[this.SIDE_TOP] < edgeCount[small]) {
         small = this.SIDE_TOP;
      }

      if (edgeCount[this.SIDE_RIGHT] < edgeCount[small]) {
         small = this.SIDE_RIGHT;
      }

      if (edgeCount[this.SIDE_BOTTOM] < edgeCount[small]) {
         small = this.SIDE_BOTTOM;
      }

      return small;
   }

   /**
    * Returns the border crossing of the segment from b1 to b2 only when b1 lies inside bounds and
    * b2 outside, otherwise null.
    */
   private static Point clipToBounds(Bounds bounds, Point b1, Point b2) {
      if (bounds.contains(b1) && !bounds.contains(b2)) {
         Point2D.Double p = computeIntersection(bounds.x, bounds.y, bounds.getWidth(), bounds.getHeight(), b1.x, b1.y, b2.x, b2.y, (Point2D.Double)null);
         return new Point(p.x, p.y);
      } else {
         return null;
      }
   }

   // point where the line from (x1, y1) towards (x2, y2) leaves the rectangle; (x1, y1) itself if it lies outside
   private static Point2D.Double computeIntersection(double l, double u, double d, double h, double x1, double y1, double x2, double y2, Point2D.Double point) {
      // Fills the point that is passed in, or a new one when none is given.
      if (point == null) {
         point = new Point2D.Double();
      }

      if (x1 >= l && y1 >= u && x1 <= l + d && y1 <= u + h) {
         double mx = x2 - x1;
         double my = y2 - y1;
         // A vertical direction hits the edge at u or u + h and a horizontal one the edge at l or
         // l + d, keeping the start's other coordinate.
         if (mx == 0.0D) {
            if (my < 0.0D) {
               point.x = x1;
               point.y = u;
            } else {
               point.x = x1;
               point.y = u + h;
            }

            return point;
         } else if (my == 0.0D) {
            if (mx < 0.0D) {
               point.x = l;
               point.y = y1;
            } else {
               point.x = l + d;
               point.y = y1;
            }

            return point;
         } else {
            // With slope gm the line is first intersected with the vertical edge it heads for; if
            // the y found there is less than u or more than u + h, a horizontal edge is hit first
            // and x is solved from that edge instead. Example: box 0, 0, 10, 10 and a line from
            // (5, 5) to (20, 8) give gm = 0.2 and y = 5 + 0.2 * 5 = 6 at x = 10, so the result is
            // (10, 6).
            double gm = my / mx;
            double y;
            if (mx > 0.0D) {
               y = y1 + gm * (l + d - x1);
               if (y < u) {
                  point.x = x1 + (u - y1) / gm;
                  point.y = u;
               } else if (y <= u + h) {
                  point.x = l + d;
                  point.y = y;
               } else {
                  point.x = x1 + (u + h - y1) / gm;
                  point.y = u + h;
               }

               return point;
            } else {
               y = y1 + gm * (l - x1);
               if (y < u) {
                  point.x = x1 + (u - y1) / gm;
                  point.y = u;
               } else if (y <= u + h) {
                  point.x = l;
                  point.y = y;
               } else {
                  point.x = x1 + (u + h - y1) / gm;
                  point.y = u + h;
               }

               return point;
            }
         }
      } else {
         point.x = x1;
         point.y = y1;
         return point;
      }
   }

   // true if the self-loop gets a new layout here, false if its current layout is kept
   private boolean isEdgeAffected(LayoutGraph graph, Edge e) {
      // unrestricted keeps every loop; otherwise, while oldPositions is set, a loop is rerouted
      // unless the data provider marks it true, and outside doLayout every loop counts as
      // affected.
      if (this.unrestricted) {
         return false;
      } else if (this.oldPositions != null) {
         DataProvider dpkp = graph.getDataProvider(KEEP_SELF_LOOP_LAYOUT_KEY);
         return dpkp == null || !dpkp.getBool(e);
      } else {
         return true;
      }
   }

   /**
    * Hides every self-loop from the graph before the core layouter runs and remembers it in
    * pendingNodes; restoreSelfLoops must follow, or the loops stay removed.
    */
   private void collectSelfLoops(LayoutGraph graph) {
      int guard = LayoutGraph.skipFlag;
      EdgeCursor ec = graph.edges();

      do {
         if (!ec.valid()) {
            return;
         }

         if (ec.edge().isSelfLoop()) {
            this.pendingNodes.push(ec.edge());
            graph.removeEdge(ec.edge());
         }

         ec.next();
      } while(guard == 0);

   }

   /**
    * Puts each remembered loop back until pendingNodes is empty, so the list can be filled again
    * on the next call.
    */
   private void restoreSelfLoops(LayoutGraph graph) {
      int guard = LayoutGraph.skipFlag;

      do {
         if (this.pendingNodes.isEmpty()) {
            return;
         }

         graph.restoreEdge(this.pendingNodes.removeFirst());
      } while(guard == 0);

   }

   public boolean isUnrestricted() {
      return this.unrestricted;
   }

   public void setUnrestricted(boolean unrestricted) {
      this.unrestricted = unrestricted;
   }
}
