/*
 * Places a node label either centered on its owner's box or, when the node has edges, pushed out
 * past the node along the mean direction away from its neighbours. The graph and node given to the
 * constructor supply the neighbour centers, and the owner passed with each call supplies the box
 * to center on.
 */
package app.layout;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Rect;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.Node;

public class NodeLabelPlacer implements EdgeLayoutModel
{
   private LayoutGraph layout;
   private Node node;
   /**
    * True only while a neighbour scan is running on this instance; nested calls then skip the scan
    * and return the centered box.
    */
   private boolean placing;

   public NodeLabelPlacer(LayoutGraph layout, Node node)
   {
      this.layout = layout;
      this.node = node;
   }

   @Override
   public Object createDefaultState() { return null; }

   @Override
   public BoundsBox createLabelLayout(Rect labelSize, NodeLayout owner, Object state)
   {
      double x = owner.getX() + (owner.getWidth() - labelSize.width()) / 2;
      double y = owner.getY() + (owner.getHeight() - labelSize.height()) / 2;

      Node n = node;
      if(!placing && n != null && n.degree() > 0) {
         placing = true;
         try {
            double distX = 0.0d, distY = 0.0d;
            // Sums the vectors from each neighbour's center to this node's center, so the mean
            // points away from the neighbours.
            for(EdgeCursor i = n.edges(); i.hasNext(); i.remove()) {
               Node other = i.current().getOpposite(n);
               distX += layout.getCenterX(n) - layout.getCenterX(other);
               distY += layout.getCenterY(n) - layout.getCenterY(other);
            }
            distX /= n.degree();
            distY /= n.degree();

            // Neighbours that balance out around the node give no direction, so the label stays
            // centered.
            if(distX == 0d && distY == 0d) {
               return new BoundsBox(new Point(x, y + labelSize.height()), labelSize);
            }
            double dl = Math.sqrt(distX * distX + distY * distY);
            // push the label just beyond the node's diagonal, away from its neighbours
            double radius = Math.sqrt((layout.getHeight(n) * layout.getHeight(n))
                           + (layout.getWidth(n) * layout.getWidth(n)) ) + 10.0d;

            // Moves the centered spot by the radius along the unit direction. A 40 by 30 node
            // gives radius 60, and a mean vector of (30, 40), length 50, shifts the spot by (36,
            // 48).
            Point p = new Point(x + distX * radius / dl,
                               y + distY * radius / dl + labelSize.height());
            return new BoundsBox(p, labelSize);
         } finally {
            // Cleared in finally so that a failed scan does not leave later calls stuck on the
            // centered fallback.
            placing = false;
         }
      }
      return new BoundsBox(new Point(x, y + labelSize.height()), labelSize);
   }

   @Override
   public Object findLabelPosition(BoundsBox label, NodeLayout owner)
   {
      return null;
   }

   @Override
   public LinkedItemList createPortPath(LayoutGraphProvider label, NodeLayout owner)
   {
      // Wraps the single placed box in a one-item list.
      LinkedItemList result = new LinkedItemList();
      BoundsBox bb = placeLabel(label.labelSize(), owner, null);
      result.add(new PathLayout(bb, null, label, false));
      return result;
   }
}
