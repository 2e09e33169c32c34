package app.layout;

import app.geometry.BoundsBox;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Rect;
import app.geometry.Segment;
import app.graph.LinkedItemList;

/**
 * An edge label model with nine positions. A position is an <code>Integer</code> flag: 1, 2 and 4
 * lie left of the path (seen from the source) near its start, in its middle and near its end, at
 * 5%, 50% and 95% of its length; 8, 16 and 32 lie on the path; 64, 128 and 256 right of it. The
 * default position is 16, the middle of the path.
 */
public class PositionModel implements EdgeLabelModel
{
   private static final double[] RATIOS = {0.05, 0.5, 0.95};

   /** Gap between the path and a label beside it. */
   private static final double DISTANCE = 2;

   public Object createParameters()
   {
      return Integer.valueOf(16);
   }

   public BoundsBox placeLabel(Rect size, EdgePath path, NodeLayout source, NodeLayout target, Object parameter)
   {
      int bit = Integer.numberOfTrailingZeros(parameter != null ? ((Integer)parameter).intValue() : 16);
      Path p = LayoutUtils.createPath(path, source, target);
      // Overlapping end nodes leave no path; the label then sits on the source's center.
      Point at = new Point(source.getX() + source.getWidth() / 2, source.getY() + source.getHeight() / 2);
      double dx = 1, dy = 0;
      double rest = RATIOS[bit % 3] * p.length();
      for(int i = 0; i < p.getSegmentCount(); i++) {
         Segment s = p.getSegment(i);
         double len = s.getLength();
         if(len > 0) {
            dx = (s.getEnd().x - s.getStart().x) / len;
            dy = (s.getEnd().y - s.getStart().y) / len;
         }
         if(rest <= len || i == p.getSegmentCount() - 1) {
            at = new Point(s.getStart().x + dx * Math.min(rest, len), s.getStart().y + dy * Math.min(rest, len));
            break;
         }
         rest -= len;
      }
      // (dy, -dx) points to the left of the path; the label moves that way by half its extent
      // across the path plus the gap, or the other way for the right row.
      double shift = (1 - bit / 3) * (DISTANCE + Math.abs(dy) * size.width / 2 + Math.abs(dx) * size.height / 2);
      BoundsBox box = new BoundsBox(new Point(0, 0), size);
      box.setCenter(at.x + dy * shift, at.y - dx * shift);
      return box;
   }

   /**
    * Returns the nine positions; the middle one on the path is marked preferred.
    */
   public LinkedItemList createLabelPlacements(PortPlacement label, EdgePath path, NodeLayout source, NodeLayout target)
   {
      Rect size = new Rect(label.getBox().getWidth(), label.getBox().getHeight());
      LinkedItemList candidates = new LinkedItemList();
      for(int flag = 1; flag <= 256; flag <<= 1) {
         Integer param = Integer.valueOf(flag);
         candidates.add(new OrientedLayouter(placeLabel(size, path, source, target, param), param, label, flag == 16));
      }
      return candidates;
   }

   public Object computeLabelPlacement(BoundsBox label, EdgePath path, NodeLayout source, NodeLayout target)
   {
      Rect size = new Rect(label.getWidth(), label.getHeight());
      Object best = createParameters();
      double bestDistance = Double.MAX_VALUE;
      for(int flag = 1; flag <= 256; flag <<= 1) {
         Integer param = Integer.valueOf(flag);
         double d = Point.distance(placeLabel(size, path, source, target, param).getCenter(), label.getCenter());
         if(d < bestDistance) {
            bestDistance = d;
            best = param;
         }
      }
      return best;
   }
}
