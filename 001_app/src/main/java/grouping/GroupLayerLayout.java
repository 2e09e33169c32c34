package grouping;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import app.geometry.Bounds;
import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.AbstractLayerer;
import app.layout.LayouterKeys;
import app.layout.LayoutGraph;
import app.layout.grouping.LayoutContext;

/**
 * A layout stage that splits a grouped graph into layers and lays out each
 * layer with the core layout algorithm.
 * Each group is represented by a node of appropriate size on the layer above it.
 */
public class GroupLayerLayout extends AbstractLayerer {

  /**
   * Set at the start of doLayout; countLayers and assignLayer rely on it and only work during
   * doLayout.
   */
  private LayoutContext layering;

  //the policy that computes the bounds of group nodes
  private Policy groupPlacer;

  /**
   * Constructs a GroupLayerLayout object and specifies the core layouter.
   * @param layouter  the core layouter
   */
  public GroupLayerLayout(LayouterKeys layouter) {
    super(layouter);
    // Create GroupAlignmentPolicy to calculate the size of the group nodes.
    groupPlacer = new GroupAlignmentPolicy();
  }

  /**
   * Constructs a GroupLayerLayout object.
   */
  public GroupLayerLayout() {
    super();
    groupPlacer = new GroupAlignmentPolicy();
  }

  /**
   * Determines whether this layout stage can layout the given <code>layoutGraph</code>.
   *
   * @param layoutGraph graph to check.
   */
  public boolean canLayout(LayoutGraph layoutGraph) {
    return super.canLayout(layoutGraph);
  }

  /**
   * Called by the framework to determine the number of layers.
   * Each isolated top level group, together with its contents, gets a layer of
   * its own; all remaining nodes share the last layer.
   */
  protected int countLayers(LayoutGraph graph, NodeMap layerMap) {
    boolean flipped = LayoutContext.flipped;
    NodeList roots = layering.membersOf(layering.rootGroup());
    // Layers are numbered in reverse order of the root members.
    roots.reverse();
    // mark all nodes as not yet layered
    for (NodeCursor nc = graph.getNodeCursor(); nc.ok(); nc.next())
    {
      // -1 marks a node that has no layer yet.
      layerMap.setInt(nc.current(),-1);
      if(flipped)
      {
        break;
      }
    }
    int index = 0;
    NodeCursor rootCursor = roots.nodeCursor();
    int additionalLayer;
    while (true)
    {
      if (rootCursor.ok())
      {
        Node current = rootCursor.current();
        additionalLayer = layering.isGroup(current) ? 1 : 0;
        if(flipped)
          break;
        // An isolated top-level group gets a layer only if at least one node was assigned to it.
        // Example: two isolated groups plus other nodes give three layers, 0 and 1 for the groups
        // and 2 for the rest.
        if(additionalLayer != 0 && layering.inEdges(current).isEmpty() && layering.outEdges(current).isEmpty()
            && assignLayer(graph, current, layerMap, index) > 0)
          index++;
        rootCursor.next();
        continue;
      }
      additionalLayer = assignLayer(graph, null, layerMap, index);
      break;
    }
    // The last layer counts only if it received nodes.
    if(additionalLayer > 0)
      index++;
    return index;
  }

  /**
   * Recursively assigns the layer to parent's children and its children's children.
   * @return the number of nodes that got the layer.
   */
  int assignLayer(Graph graph, Node parent, NodeMap layerMap, int layer)
  {
    boolean flipped = LayoutContext.flipped;
    int additionalLayer = 0;
    for (NodeCursor nc = layering.childrenOf(parent).nodeCursor(); nc.ok(); nc.next()) {
      Node child = nc.current();
      int childLayer = layerMap.getInt(child);
      if(flipped)
        return childLayer;
      if (childLayer < 0) {
        layerMap.setInt(child,layer);
        ++additionalLayer;
        if(layering.isGroup(child))
          additionalLayer += assignLayer(graph, child, layerMap, layer);
      }
    }
    return additionalLayer;
  }

  /**
   * Called by the framework to layout the given graph.
   * This will determine the layering of the graph and call the core layouter for each layer.
   */
  public void doLayout(LayoutGraph graph) {
    boolean flipped = LayoutContext.flipped;
    // An empty graph returns before any map or context is created.
    if(graph.isEmpty()) {
      return;
    }
    double mgs = getGridSize();
    layering = new LayoutContext(graph);
    // calculate the layering
    NodeMap layerMap = graph.createNodeMap();
    int layer = countLayers(graph, layerMap);
    NodeList[] nodes = new NodeList[layer];
    EdgeList[] edges = new EdgeList[layer];
    Bounds[] bounds = new Bounds[layer];
    Node[] groupNodes = new Node[layer];

    //---- cut the graph into layers ----
    int index = 0;
    while (true) {
      if (index < layer) {
        nodes[index] = new NodeList();
        edges[index] = new EdgeList();
        index++;
        if(flipped)
          break;
        continue;
      }

      //place each edge into the layer of its source
      for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
        Edge edge = ec.current();
        int srcLayer = layerMap.getInt(edge.getSource());
        // Each edge belongs to the layer of its source node.
        edges[srcLayer].add(edge);
        if(flipped)
          break;
        //hide them
        graph.hideEdge(edge);
      }

      //places the nodes into the nodelist of their layer
      int added;
      NodeCursor nc = graph.getNodeCursor();
      while (true) {
        if (nc.ok()) {
          Node curr = nc.current();
          added = nodes[layerMap.getInt(curr)].add(curr) ? 1 : 0;
          if(flipped)
            break;
          //while doing this hide nodes
          graph.hideNode(nc.current());
          nc.next();
          continue;
        }
        added = 0;
        break;
      }
      index = added;
      break;
    }

    //---- apply the core layout algorithm for each layer ----
    NodeCursor layerNodes = null;
    boolean restoring;
    while (true) {
      if (index < layer) {
        layerNodes = nodes[index].nodeCursor();
        if(flipped) {
          restoring = true;
          break;
        }
        //restore the nodes
        for (NodeCursor nc = layerNodes; nc.ok(); nc.next()) {
          graph.restoreNode(nc.current());
        }
        //restore the edges
        for (EdgeCursor ec = edges[index].edgeCursor(); ec.valid(); ec.next()) {
          graph.restoreEdge(ec.current());
        }
        //do the layout for the core layouter.
        super.doLayout(graph);

        //find the group node of this layer
        for (NodeCursor nc = graph.getNodeCursor(); nc.ok(); nc.next()) {
          // The group node of a layer was assigned to a later layer, which is why its layer index
          // is larger than the current one.
          Node curr = layering.groupOf(nc.current());
          if (curr != null && layerMap.getInt(curr) > index)
          {
            groupNodes[index] = curr;
            break;
          }
        }
        if(groupNodes[index] != null) {
          Rectangle boundingBox =  graph.getBoundingBox();

          //get the needed bounds of the group nodes created by groupPlacer
          Rectangle2D bb = groupPlacer.computeBounds(graph, groupNodes[index], layering.childrenOf(groupNodes[index]));
          // Adjust bounds to fit grid
          double rcx = bb.getCenterX();
          double rcy = bb.getCenterY();
          // Distance from the bounds center to the nearest grid line. Example: grid 10 and center
          // x 43 give dx -3, so x moves left by 6 and the width grows by 6, which puts the center
          // on 40. A center at 47 gives dx 3, and the width grows by 6 to the right, which puts
          // the center on 50. Without a grid (mgs <= 0) the bounds stay as they are.
          double dx = mgs > 0 ? Math.round(rcx/mgs)*mgs - rcx : 0;
          double dy = mgs > 0 ? Math.round(rcy/mgs)*mgs - rcy : 0;

          if (dx < 0)
          {
            //expand
            bb.setFrame(bb.getX() + 2*dx, bb.getY(), bb.getWidth() - 2*dx, bb.getHeight());
            if(flipped)
              bb.setFrame(bb.getX(), bb.getY(), bb.getWidth() + 2*dx, bb.getHeight());
          } else {
            bb.setFrame(bb.getX(), bb.getY(), bb.getWidth() + 2*dx, bb.getHeight());
          }

          if (dy < 0)
          {
            //expand
            bb.setFrame(bb.getX(), bb.getY() + 2*dy, bb.getWidth(), bb.getHeight() - 2*dy);
            if(flipped)
              bb.setFrame(bb.getX(), bb.getY(), bb.getWidth(), bb.getHeight() + 2*dy);
          } else {
            bb.setFrame(bb.getX(), bb.getY(), bb.getWidth(), bb.getHeight() + 2*dy);
          }
          // Keeps the adjusted origin together with the size of this layer's bounding box;
          // placeGroup later uses both.
          bounds[index] = new Bounds(
              bb.getX(),
              bb.getY(),
              boundingBox.width,
              boundingBox.height
          );
          //set the marked node size
          graph.setSize(groupNodes[index], bb.getWidth(), bb.getHeight());
        }
        //hide all edges
        for (EdgeCursor ec = edges[index].edgeCursor(); ec.valid(); ec.next()) {
          // The layer is hidden again before the next layer is laid out.
          graph.hideEdge(ec.current());
        }
        //hide all nodes..
        for (NodeCursor nc1 = nodes[index].nodeCursor(); nc1.ok(); nc1.next()) {
          graph.hideNode(nc1.current());
        }
        index++;
        continue;
      }
      index = 0;
      restoring = false;
      break;
    }

    //restore the nodes.
    while (true) {
      if (restoring) {
        NodeCursor nc = layerNodes;
        while (true) {
          if (!nc.ok()) {
            index++;
            break;
          }
          graph.restoreNode(nc.current());
          nc.next();
          if(flipped)
            break;
        }
        if(!flipped) {
          restoring = false;
          continue;
        }
      } else if (index < layer) {
        layerNodes = nodes[index].nodeCursor();
        restoring = true;
        continue;
      }
      break;
    }
    //restore the edges.
    int edgeLayer = 0;
    while (edgeLayer < layer) {
      EdgeCursor ec = edges[edgeLayer].edgeCursor();
      while (true) {
        if (!ec.valid()) {
          edgeLayer++;
          break;
        }
        graph.restoreEdge(ec.current());
        ec.next();
        if(flipped)
          break;
      }
      if(flipped)
        break;
    }

    //move the contents of each layer to its group node
    if (mgs <= 0) {
      // Starts at the second-to-last layer, because the last layer holds the remaining nodes and
      // has no group of its own.
      for (int i=layer-2; i >= 0; --i) {
        Node grp = groupNodes[i];
        placeGroup(graph, nodes[i], edges[i], graph.getLocation(grp), bounds[i]);
        if(flipped)
          return;
      }
    } else {
      for (int i=layer-2; i >= 0; --i) {
        Node group = groupNodes[i];
        // The move is rounded to whole grid steps. Example: grid 10, group x 123 and bounds x 100
        // give a move of 20, so the contents are placed at x 120.
        double dx = graph.getX(group) - bounds[i].getX();
        dx = Math.round(dx/mgs)*mgs;
        double dy = graph.getY(group) - bounds[i].getY();
        dy = Math.round(dy/mgs)*mgs;
        Point location = new Point(bounds[i].getX()+dx, bounds[i].getY()+dy);
        placeGroup(graph, nodes[i], edges[i], location, bounds[i]);
        if(flipped)
          return;
      }
    }
    // dispose layermap and grouping context
    layering.dispose();
    graph.disposeNodeMap(layerMap);
  }
}
