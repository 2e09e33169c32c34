/*
 * Moves a node along its displacement direction by sqrt(energy) × (1 − damping) × maxDisplacement,
 * where maxDisplacement is 100 by default. Zero energy, a damping of exactly 1 or a zero
 * displacement leave the node unmoved.
 */
package layout.organic2;

class DisplacementMover implements NodeUpdater {
   private double maxDisplacement;

   DisplacementMover() {
      this(100);
   }

   DisplacementMover(double maxDisplacement) {
      this.maxDisplacement = maxDisplacement;
   }

   public double getMaxDisplacement() {
      return maxDisplacement;
   }

   public void setMaxDisplacement(double maxDisplacement) {
      this.maxDisplacement = maxDisplacement;
   }

   public void apply(LayoutGraph.MutableNode info, LayoutState state, MutablePoint3D offset) {
      if (info.energy()== 0) {
         return;
      }
      if (info.damping()== 1.0) {
         return;
      }
      double t = Math.sqrt(info.energy());
      if (t == 0.0) {
         return;
      }
      Position displacement = info.displacement();
      if (displacement.isZero()) {
         return;
      }
      // move along the displacement direction, damped and limited by the maximum displacement
      offset.setCoordinates(displacement.getX(), displacement.getY(), displacement.getZ());
      offset.normalize();
      // Example: energy 0.25, damping 0.5 and factor 100 give 0.5 × 0.5 × 100 = 25 units along the
      // unit direction. The caller's offset is overwritten to hold this move.
      offset.scaleBy(t * (1 - info.damping()) * maxDisplacement);

      info.applyDisplacement(offset);
   }
}
