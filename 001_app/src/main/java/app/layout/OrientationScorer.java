/*
 * Scores a label candidate by how close its spot along the edge is to the ratio its port prefers,
 * with 1 for an exact match; node labels always score 1.
 */
package app.layout;

public class OrientationScorer implements Scorer
{
   @Override
   public double score(Label c)
   {
      NodeLayoutInfo obj = c.owner();
      if(obj instanceof LayoutGraphProvider) {
         return 1d;
      }
      PortPlacement edgeAnchor = (PortPlacement)obj;
      int portType = edgeAnchor.getIndex();
      EdgeLabelModel lm = edgeAnchor.getPlacement();
      double position = 0d;
      double result = 0.5d;
      // the low three bits of the index select the preferred ratio
      switch(portType & 7)
      {
      case 1:
         result = 0d;
         break;
      case 2:
         result = 1d;
         break;
      case 4:
         result = 0.5d;
         break;
      }

      if(lm instanceof SplineEdgeRouter) {
         position = ((SplineEdgeRouter.SplineSample)c.value()).getArcRatio();
      }
      if(lm instanceof PositionModel) {
         // The candidate codes fall into three groups placed near the start, at the middle or near
         // the end; an unknown code leaves the position at 0.
         switch((Integer)c.value())
         {
         case 1:
         case 8:
         case 64:
            position = 0.05d;
            break;
         case 2:
         case 16:
         case 128:
            position = 0.5d;
            break;
         case 4:
         case 32:
         case 256:
            position = 0.95d;
            break;
         }
      }

      // The score falls off at twice the distance: with a preferred ratio of 0, position 0.05
      // scores 0.9 and position 0.95 scores -0.9.
      return 1d - Math.abs(2d * (result - position));
   }
}
