package layout.organic;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import grouping.GroupBoundsInsets;

import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A group bounds calculator that estimates the group bounds to 
 * be an ellipse.
 */
public class EllipticalGroupBoundsCalculator extends GroupBoundsInsets {

  /**
   * An interface for providing a custom shape. 
   */
  public interface ShapePointProvider
  {
    /**
     * Create a representation of the node shape as a list of points.
     * @param graph the graph where the specified node exists. 
     * @param node the node which shape representation is determined.
     * @return a list of {@link app.geometry.Point} instances that encloses the
     * node layout.
     */
    List getShapePoints(LayoutGraph graph, Node node);
  }
  
  /**
   * A {@link ShapePointProvider} that provides a
   * polygon-based ellipse around the node layout, enlarged by a small margin. 
   */
  public static final class EllipsePointProvider implements ShapePointProvider
  {
    /**
     * Flattening with a tolerance of 3 yields line segments; only their end points are collected,
     * producing a polygon around the enlarged ellipse.
     */
    public List getShapePoints(LayoutGraph graph, Node node) {
      NodeLayout nodeLayout = graph.getNodeLayout(node);
      // add slight margin.
      final double extraMargin = 3;
      Ellipse2D.Double ellipse = new Ellipse2D.Double(
        nodeLayout.getX() - extraMargin, 
        nodeLayout.getY() - extraMargin, 
        nodeLayout.getWidth() + (2 * extraMargin), 
        nodeLayout.getHeight() + (2 * extraMargin));

      PathIterator path = ellipse.getPathIterator(null, 3);
      List pointList = new ArrayList(32);
      double[] currentPos = new double[6];
      while (!path.isDone()) {
        switch(path.currentSegment(currentPos)) {
          case PathIterator.SEG_MOVETO:
          case PathIterator.SEG_LINETO:
            pointList.add(new Point(currentPos[0], currentPos[1]));
            break;
          // The polygon's first point is not repeated here, so callers treat the list as
          // implicitly closed.
          case PathIterator.SEG_CLOSE:
            // the path will close automatically.
          break;
        }
        path.next();
      }
      return pointList;
    }
  }
  
  /**
   * The DataProvider key used to access a {@link ShapePointProvider} 
   * instance that describes the shape of the nodes as a list of points.
   */
  public static final Object SHAPE_POINT_PROVIDER_DP_KEY =
    "y.layout.organic.EllipticalGroupBoundsCalculator#SHAPE_POINT_PROVIDER_DPKEY";
  
  public Rectangle2D computeBounds(LayoutGraph groupGraph, Node groupNode, 
      NodeList groupRepresentativeNodes) {
    DataProvider pointProvider = groupGraph.getDataProvider(SHAPE_POINT_PROVIDER_DP_KEY);

    Rectangle2D bounds = super.computeBounds(groupGraph, groupNode, groupRepresentativeNodes);
    
    // we create an ellipse that encloses all nodes in the given group rather than taking the
    // minimum ellipse, i.e., it may be a little larger than necessary.
    Ellipse2D.Double ellipse = new Ellipse2D.Double(bounds.getCenterX(), bounds.getCenterY(), 1, 1);
    
    // iterate over all nodes to ensure they are contained.
    for(NodeCursor nc = groupRepresentativeNodes.nodes(); nc.ok(); nc.next()) {
      // Falls back to the four layout corners when there is no provider, no per-node provider or
      // an empty point list.
      boolean ellipseExpanded = false;
      if(pointProvider != null) {
        ShapePointProvider spp = (ShapePointProvider) pointProvider.get(nc.node());
        if (spp != null) {
          List shapePoints = spp.getShapePoints(groupGraph, nc.node());
          if (shapePoints != null && !shapePoints.isEmpty()) {
            for(int i=0;i<shapePoints.size(); ++i) {
              Point p = (Point)shapePoints.get(i);
              expandToInclude(ellipse, p.x, p.y);
            }
            ellipseExpanded = true;
          }
        }
      }
      if(!ellipseExpanded) {
        // no shape point provider or point provider returned no points:
        // expand to include a rectangle around node layout.
        NodeLayout nodeLayout = groupGraph.getNodeLayout(nc.node());
        expandToInclude(ellipse, nodeLayout.getX(), nodeLayout.getY());
        expandToInclude(ellipse, nodeLayout.getX() + nodeLayout.getWidth(), nodeLayout.getY());
        expandToInclude(ellipse, nodeLayout.getX(), nodeLayout.getY() + nodeLayout.getHeight());
        expandToInclude(ellipse, nodeLayout.getX() + nodeLayout.getWidth(), nodeLayout.getY() + nodeLayout.getHeight());
      }
    }
    // The enclosing rectangle of the ellipse is handed back through applyInsets like the default
    // bounds.
    return applyInsets(groupGraph, groupNode, groupRepresentativeNodes, ellipse.getBounds2D());
  }
  
  /**
   * Expand the given ellipse to include the given point.
   * @param ellipse the ellipse to expand.
   * @param x the x position of the point for which the ellipse shall be expanded.
   * @param y the y position of the point for which the ellipse shall be expanded.
   */
  void expandToInclude(Ellipse2D.Double ellipse, double x, double y) {
    // Points already inside cause no change, which also keeps the division below away from a zero
    // distance d.
    if(ellipse.contains(x,y)) {
      return;
    }
    double rx = ellipse.getWidth() / 2;
    double ry = ellipse.getHeight() / 2;
    double centerX = ellipse.getCenterX();
    double centerY = ellipse.getCenterY();
    // normalized offset of the point from the center.
    final double nx = (x - centerX) / rx;
    final double ny = (y - centerY) / ry;
    // project point to ellipse
    final double d = Math.sqrt(nx * nx + ny * ny);
    // Each radius grows by the factor d while the centre stays put: rx 10 and d 1.5 widen the
    // width from 20 to 30.
    final double deltaDiameterX = rx * (d - 1);
    final double deltaDiameterY = ry * (d - 1);
    ellipse.setFrame(
      ellipse.getX() - deltaDiameterX, 
      ellipse.getY() - deltaDiameterY,
      ellipse.getWidth() + 2 * deltaDiameterX,
      ellipse.getHeight()+ 2 * deltaDiameterY);
  }


}
