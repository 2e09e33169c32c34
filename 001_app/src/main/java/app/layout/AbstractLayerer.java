package app.layout;

import app.geometry.Bounds;
import app.geometry.Point;
import app.graph.EdgeList;
import app.graph.NodeList;

/**
 * Base class of layout stages that lay out a graph part by part with their core layouter and then
 * move each part to the place kept for it. Positions may be snapped to a grid.
 */
public abstract class AbstractLayerer extends AbstractLayouter
{
   private double gridSize;

   protected AbstractLayerer()
   {
   }

   protected AbstractLayerer(LayouterKeys coreLayouter)
   {
      super(coreLayouter);
   }

   public boolean canLayout(LayoutGraph graph)
   {
      return canLayoutCore(graph);
   }

   /**
    * Runs the core layouter on the graph as it is now, that is on the part that is not hidden.
    */
   public void doLayout(LayoutGraph graph)
   {
      doLayoutCore(graph);
   }

   /**
    * Returns the grid spacing; 0, the default, or less means no grid.
    */
   public double getGridSize()
   {
      return gridSize;
   }

   public void setGridSize(double gridSize)
   {
      this.gridSize = gridSize;
   }

   /**
    * Moves the given nodes and the bends of the given edges so that the corner of the given bounds
    * lands on the given location.
    */
   protected void placeGroup(LayoutGraph graph, NodeList nodes, EdgeList edges, Point location, Bounds bounds)
   {
      double dx = location.x - bounds.x;
      double dy = location.y - bounds.y;
      LayoutUtils.shiftNodes(graph, nodes.nodeCursor(), dx, dy);
      LayoutUtils.shiftBends(graph, edges.edgeCursor(), dx, dy);
   }
}
