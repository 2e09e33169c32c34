package grouping;

import java.awt.geom.Rectangle2D;

import app.graph.Node;
import app.graph.NodeList;
import app.layout.LayoutGraph;

/**
 * Calculates the bounds of group nodes.
 */
public interface Policy
{
  /**
   * Computes the Bounds for a Hierarchy of nodes.
   * @param group the root Node of the hierarchy
   * @param descendants the descendants of the root
   */
  public Rectangle2D computeBounds( LayoutGraph graph, Node group, NodeList descendants );

  default Rectangle2D computeGroupBounds( LayoutGraph graph, Node group, NodeList descendants ) { return computeBounds( graph, group, descendants ); }
}
