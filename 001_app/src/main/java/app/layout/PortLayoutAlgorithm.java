package app.layout;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Rect;
import app.graph.LinkedItemList;

/**
 * An edge label model that lets a label lie anywhere. Its parameter is a {@link Point}, the offset
 * of the label's center from the center of the edge's source node; the default is no offset. Its
 * only candidate is the label's current position, so labelings make their own candidates for it.
 */
public class PortLayoutAlgorithm implements EdgeLabelModel
{
   public Object createParameters()
   {
      return new Point(0, 0);
   }

   public BoundsBox placeLabel(Rect size, EdgePath path, NodeLayout source, NodeLayout target, Object parameter)
   {
      Point offset = (Point)(parameter != null ? parameter : createParameters());
      BoundsBox box = new BoundsBox(new Point(0, 0), size);
      box.setCenter(source.getX() + source.getWidth() / 2 + offset.x, source.getY() + source.getHeight() / 2 + offset.y);
      return box;
   }

   public LinkedItemList createLabelPlacements(PortPlacement label, EdgePath path, NodeLayout source, NodeLayout target)
   {
      LinkedItemList candidates = new LinkedItemList();
      BoundsBox box = new BoundsBox(label.getBox());
      candidates.add(new OrientedLayouter(box, computeLabelPlacement(box, path, source, target), label, false));
      return candidates;
   }

   public Object computeLabelPlacement(BoundsBox label, EdgePath path, NodeLayout source, NodeLayout target)
   {
      Point center = label.getCenter();
      return new Point(center.x - source.getX() - source.getWidth() / 2, center.y - source.getY() - source.getHeight() / 2);
   }
}
