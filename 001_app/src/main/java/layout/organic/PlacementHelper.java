/*
 * Lays out a graph one component at a time, then places each component by moving its nodes
 * relative to the component's first node. layoutComponents must run before placeNodes. It fills
 * the positions map, the components and the groups that placeNodes reads and then clears. It runs
 * a radial tree layout once per edge group and records, for each group's matching component, a
 * rectangle holding the bounding-box origin and the first node's size. placeNodes then shifts
 * every node of a component by the offset between the first node's top-left corner and that
 * origin. Before the shift it may rotate the component toward its neighbors in other components.
 */
package layout.organic;

import java.awt.Rectangle;

import app.geometry.Point;
import app.geometry.Rect;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import layout.labeling.RadialTreeLayouter;
import app.tree.GraphUtils;
import app.util.GraphSearch;

class PlacementHelper
{
  LayoutGraph graph;
  /**
   * Maps the first node of a component to the Rectangle recorded by layoutComponents; placeNodes
   * disposes it.
   */
  NodeMap positions;
  EdgeList[] groups;
  NodeList[] components;
  GraphSearch nodeIndexer;

  boolean dirty = false;

  PlacementHelper(LayoutGraph graph)
  {
    this.graph = graph;
  }

  void layoutComponents()
  {
    positions = graph.createNodeMap();
    nodeIndexer = new GraphSearch(graph);
    components = GraphUtils.getComponents(graph);
    groups = GraphUtils.getGroups(graph, components);
    
    RadialTreeLayouter layouter = new RadialTreeLayouter();
    if(components.length == 1 && components[0].size() == graph.getNodeCount()) {
      layouter.setLeafAngle(360);
    } else {
      layouter.setLeafAngle(360);
    }

    nodeIndexer.removeEdgesOfNodes();

    for(int i = 0; i < groups.length; i++)
    {
      ensureEndpoints(groups[i].edgeCursor());
      layouter.doLayout(graph);
      Node node = components[i].firstNode();

      Rect r2 = graph.getSize(node);
      Rectangle r1 = graph.getBoundingBox();
      graph.setLocation(node, r1.width, r1.height);
      // The rectangle keeps the bounding box's x and y as the recorded origin, but its size
      // becomes the first node's size.
      r1.setSize((int)r2.getWidth(), (int)r2.getHeight());
      positions.put(node, r1);

      // The loop has no body; it only advances the graph's current node until isDone reports true.
      for(; !graph.isDone(); graph.setCurrentNode(graph.nextNode()))
        ;
    }

    nodeIndexer.removePending();
    for(int i = 0; i < components.length; i++)
    {
      NodeCursor nc = components[i].cursor();
      if(nc.valid())
      {
        // skip the first node of the component
        nc.current();
        nc.next();
        for(; nc.valid(); nc.next())
          nodeIndexer.removeEdgesAt(nc.current());
      }
    }
  }

  void placeNodes()
  {
    nodeIndexer.removePending();
    // Marks hold the component index plus one, so a node in no component keeps zero and never
    // matches a real component.
    int[] mark = new int[graph.getNodeCount()];
    int i = 0;
    NodeList nl;
    for(nl = null; i < components.length; i++)
    {
      nl = components[i];
      NodeCursor nc = nl.cursor();
      for(; nc.valid(); nc.next())
        mark[nc.current().getIndex()] = i + 1;

    }

    for(i = 0; i < components.length; i++)
    {
      nl = components[i];
      Node node = nl.firstNode();
      Point p1 = graph.getCenter(node);
      Rectangle r1 = (Rectangle)positions.getObject(node);
      Rect r2 = graph.getSize(node);
      double centerx = p1.getX() - r2.getWidth() / 2;
      double centery = p1.getY() - r2.getHeight() / 2;
      double oldx = r1.x;
      double oldy = r1.y;
      // Offset from the recorded origin to the first node's current top-left corner; the final
      // loop shifts every node of the component by it.
      double centerxdiff = centerx - oldx;
      double centerydiff = centery - oldy;
      graph.setLocation(node, r1.width, r1.height);
      graph.setCenterXY(node, 0.0, 0.0);

      int com = mark[node.getIndex()];
      double movex = 0.0;
      double movey = 0.0;
      // sum of the directions towards neighbors in other components
      for(EdgeCursor ec = node.adjacentEdges(); ec.valid(); ec.next())
      {
        Node neighbor = ec.current().getOpposite(node);
        int comp = mark[neighbor.getIndex()];
        if(comp == com)
          continue;
        // Each neighbor in another component adds one unit vector pointing from it to the node, so
        // near and far neighbors weigh the same.
        double ucx = p1.getX() - graph.getCenterX(neighbor);
        double ucy = p1.getY() - graph.getCenterY(neighbor);
        double dist = Math.sqrt(ucx * ucx + ucy * ucy);
        ucx /= dist;
        ucy /= dist;
        movex += ucx;
        movey += ucy;
      }

      // Rotation happens only when both sums are nonzero, so an exactly horizontal or vertical sum
      // leaves the component unrotated.
      if(movex != 0.0 && movey != 0.0)
      {
        double uval = Math.sqrt(movex * movex + movey * movey);
        movex /= uval;
        movey /= uval;
        rotateCluster(nl.cursor(), movex, movey);
      }

      for(NodeCursor nc = nl.cursor(); nc.valid(); nc.next())
      {
        Node node2 = nc.current();
        graph.translateNode(node2, centerxdiff, centerydiff);
      }
    }

    graph.disposeNodeMap(positions);
    groups = null;
    components = null;
    nodeIndexer = null;
  }

  /**
   * Multiplies each center by the rotation matrix of the unit vector (movex, movey); for example
   * (0, 1) maps (x, y) to (-y, x), a quarter turn.
   */
  void rotateCluster(NodeCursor nc, double movex, double movey)
  {
    for(nc.toFirst(); nc.valid(); nc.next())
    {
      Node c = nc.current();
      double x = graph.getCenterX(c);
      double y = graph.getCenterY(c);
      graph.setCenterXY(nc.current(), x * movex - y * movey, x * movey + y * movex);
    }

  }

  /**
   * Creates any missing node or edge layout, so that every edge of the group and both of its
   * endpoints have one before the radial layout runs.
   */
  void ensureEndpoints(EdgeCursor ec)
  {
    for(ec.toFirst(); ec.valid(); ec.next())
    {
      Edge edge = ec.current();
      if(!graph.hasNodeLayout(edge.getSource()))
        graph.createNodeLayout(edge.getSource());
      if(!graph.hasNodeLayout(edge.getTarget()))
        graph.createNodeLayout(edge.getTarget());
      if(!graph.hasEdgeLayout(edge))
        graph.createEdgeLayout(edge);
    }

  }
}
