package layout.planar;

import java.util.HashMap;

import app.geometry.Geometry;
import app.geometry.Point;
import app.geometry.PathCursor;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.LayoutGraph;

/**
 * Surrounds the graph with a frame of imaginary nodes that are connected
 * to the nodes on its convex hull.
 */
public class OrthogonalRouter {

  /**
   * The imaginary nodes have to be stored here so they can be removed later on.
   */
  private NodeList edges;
  
  public OrthogonalRouter()
  {
  }
  
  public void route(LayoutGraph graph)
  {
    // Collect the corners of all nodes
    HashMap hullCorners = new HashMap();
    LinkedItemList points = new LinkedItemList();
    this.edges = new NodeList();
    Point point = null;

    for (NodeCursor nc = graph.nodes(); nc.valid(); nc.next()) {
      Node node = nc.node();
    
      double x1 = graph.x(node);
      double x2 = graph.x(node) + graph.width(node);
      double y1 = graph.y(node);
      double y2 = graph.y(node) + graph.height(node);
      

      // Each corner maps back to its node; corners shared by two nodes keep the node added last.
      Point p = new Point(x1, y1);
      points.add(p);
      hullCorners.put(p, node);

      p = new Point(x1, y2);
      points.add(p);
      hullCorners.put(p, node);

      p = new Point(x2, y1);
      points.add(p);
      hullCorners.put(p, node);

      p = new Point(x2, y2);
      points.add(p);
      hullCorners.put(p, node);
    }
    
    
    // Add bend points for hull computation
    for (EdgeCursor ec = graph.edges(); ec.valid(); ec.next()) {
      // Bend points join the hull input but are not in hullCorners, so hull points from them are
      // dropped below.
      PathCursor bends = graph.edgeLayout(ec.edge()).points();
      while (bends.valid()) {
        points.add(bends.point());
        bends.next();
      }
    }
    
    
    LinkedItemList hull = Geometry.convexHull(points);
    
    // corner distance offset to make space for the newly introduced edges
    double offset = 50;
    
    // size of the new nodes
    double length = 1;
    
    // bounds of the hull
    double minX = Double.MAX_VALUE, maxX = (-Double.MAX_VALUE);
    double minY = Double.MAX_VALUE, maxY = (-Double.MAX_VALUE);
    
    for (Cursor hc = hull.cursor(); hc.valid(); hc.next()) {
      point = (Point)hc.current();
    
      if (point.x() < minX) {
        minX = point.x();
      }
      if (point.x() > maxX) {
        maxX = point.x();
      }
      if (point.y() < minY) {
        minY = point.y();
      }
      if (point.y() > maxY) {
        maxY = point.y();
      }
    }
    
    int turn = 4;
        
    NodeList[] corners = new NodeList[turn];
    for (int ir = 0; ir < turn; ir++) {
      corners[ir] = new NodeList();
    }

    // marks the nodes that already got an imaginary node
    boolean[] handled = new boolean[graph.nodeIndexBound()];
    // Starting below the minimum ensures the first point never reads as a move to the left or
    // downward.
    double lastx = minX - 1;
    double lasty = minY - 1;
    NodeList toRemove = new NodeList();
    int side = 0;
    int directionState = 0;
    
    for (ListCell lc = hull.firstNode(); lc != null; lc = hull.nextNode(lc)) {
      point = (Point)hull.nodeValue(lc);
      Node node = (Node)hullCorners.get(point);
      
      if (node != null) { // hull corner of a node
        int index = node.index();
      
        // track the direction in which the hull is traversed
        if (directionState == 0 && point.x() - lastx < 0)
          directionState = 2;
        if (directionState == 0 && point.y() - lasty < 0)
         directionState = 1;
        if (directionState == 1 && point.y() - lasty > 0)
          directionState = 3;
        if (directionState == 1 && point.x() - lastx < 0)
          directionState = 2;
        if (directionState == 2 && point.y() - lasty > 0)
          directionState = 3;
        
        // choose the nearer side of the frame
        if (directionState == 0) {
          if ((point.x() - minX) < maxY - point.y()) {
            side = 0;
          } else {
            side = 1;
          }
        }
        if (directionState == 1) {
          if ((maxX - point.x()) < maxY - point.y()) {
            side = 2;
          } else {
            side = 1;
          }
        }
        if (directionState == 2) {
          if ((maxX - point.x()) < point.y() - minY) {
            side = 2;
          } else {
            side = 3;
          }
        }
        if (directionState == 3) {
          if (( point.x() - minX) < point.y() - minY) {
            side = 0;
          } else {
            side = 3;
          }
        }

        // Create an imaginary node outside the hull and connect it to the node
        // of the hull corner, once per node
        if (!handled[index]) { 
          handled[index] = true;
          Node c = graph.createNode();
          edges.add(c);
          graph.setSize(c, length, length);
          
          // Side-0 nodes met before the first turn are put aside and added to lane 0 after the
          // loop, so they come after the nodes collected later.
          if (directionState == 0 && side == 0) {
            toRemove.add(c);
          } else {
            corners[side].append(c);
          }

          // set `c` just outside the actual hull at its respective side
          if (side == 0)
          graph.setLocation(c, minX - offset, point.y());

          if (side == 1)
          graph.setLocation(c, point.x(), maxY + offset);
        
          if (side == 2)
          graph.setLocation(c, maxX + offset, point.y());
        
          if (side == 3)
          graph.setLocation(c, point.x(), minY - offset);
        
          Edge e = graph.createEdge(c, node);
          // The bend at the hull corner makes the new edge start at that corner.
          graph.addBendPoint(e, point);                  
        } else {
          hull.removeNode(lc);
        }

      } else {
        hull.removeNode(lc);
      }
      lastx = point.x();
      lasty = point.y();
    } // end-for
  
    
    for (Cursor rc = toRemove.cursor(); rc.valid(); rc.next()) {
      corners[0].add(rc.current()); 
    }     


    // Add extra corners to fill up each lane
    for (int i = 0; i < turn; i++) {
      Node c = graph.createNode();
      edges.add(c);
      graph.setSize(c, length, length);

      // the corner ends this lane and starts the next one
      corners[i].append(c);
      corners[(i + 1) % turn].prepend(c);


      if (i == 0) {
      graph.setLocation(c, minX - offset, maxY + offset);
      }

      if (i == 1) {
      graph.setLocation(c, maxX + offset, maxY + offset);
      }

      if (i == 2) {
      graph.setLocation(c, maxX + offset, minY - offset);
      }
      if (i == 3) {
      graph.setLocation(c, minX - offset, minY - offset);
      }

    }


    // Connect all lane corners
    for (int i = 0; i < turn; i++) {
      // Every lane holds at least its two frame corners, so nc.node() is always valid here.
      NodeCursor nc = corners[i].nodeCursor();
      Node last = nc.node();

      for (nc.next(); nc.valid(); nc.next()) {
        Node node = nc.node();
        graph.createEdge(last, node);
        last = node;
      }
    }
  }

  /**
   * Removes all imaginary nodes from the graph.
   * @param graph the graph
   */
  public void unroute(LayoutGraph graph)
  {
    // Only the added nodes are removed; their edges go with them, and edges attached to the
    // original nodes vanish too.
    for (NodeCursor nc = edges.nodeCursor(); nc.valid(); nc.next()) {
      graph.removeNode(nc.node());
    }
  }

}
