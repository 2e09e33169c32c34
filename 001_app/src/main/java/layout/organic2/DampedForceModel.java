/*
 * Turns a node's current weight into a new one by adding a delta that depends on how the direction
 * of its aggregate force changed between calls. A DirectionState per node, kept in stateMap,
 * remembers the last two force vectors and the last two cosines between them. computeForce calls
 * computeScaledDelta, which advances that state and picks one of four scales by the signs of the
 * cosines. The sum of the weight (getDepth) and the delta is clamped to [MIN_WEIGHT, MAX_WEIGHT].
 * Each call shifts the stored history, so calling it twice for one node in the same step would
 * compare a vector with itself.
 */
package layout.organic2;

import java.util.HashMap;
import java.util.Map;

/**
 * Computes node weights based on the change of direction of node update
 * vectors compared to the direction of the previous update.
 */
class DampedForceModel implements ForceFunction {
  
  /**
   * With these defaults, a direction whose cosine keeps its sign changes the weight four times as
   * fast as one whose cosine flips.
   */
  private final static double DEFAULT_OPPOSITE_POSITIVE = .01;
  private final static double DEFAULT_ALIGNED_POSITIVE = .04;
  private final static double DEFAULT_OPPOSITE_NEGATIVE = .01;
  private final static double DEFAULT_ALIGNED_NEGATIVE = .04;
  
  DampedForceModel() {
    this(
        DEFAULT_OPPOSITE_POSITIVE, DEFAULT_ALIGNED_POSITIVE,
          DEFAULT_OPPOSITE_NEGATIVE, DEFAULT_ALIGNED_NEGATIVE
    );
  }
  
  DampedForceModel(
      double oppositePositiveScale, double alignedPositiveScale,
        double oppositeNegativeScale, double alignedNegativeScale
  ) {
    this.oppositeNegativeScale = oppositeNegativeScale;
    this.alignedPositiveScale = alignedPositiveScale;
    this.oppositePositiveScale = oppositePositiveScale;
    this.alignedNegativeScale = alignedNegativeScale;
  }
  
  /**
   * A fully damped node, whose damping (getCount) is exactly 1.0, gets weight 0. Otherwise the
   * result is clamped to [0, 1]: 0.98 plus a delta of 0.04 gives 1.0.
   */
  public double computeForce(NodeInfo node, LayoutState state) {
    if (node.getCount() == 1.0) return 0;
    final double delta = computeScaledDelta(node);
    return Math.max(MIN_WEIGHT, Math.min(node.getDepth() + delta, MAX_WEIGHT));
  }
  
  double computeScaledDelta(NodeInfo node) {
    DirectionState ds = getState(node);
    final double w;
    ds.update(node.getAggregate());
    // The same sign for the previous and current cosine, or either being zero, counts as aligned.
    // With the defaults, previous 0.3 and current 0.5 give 0.04 * 0.5 = 0.02, while previous -0.3
    // and current 0.5 give 0.01 * 0.5 = 0.005. A negative current cosine always yields a negative
    // delta, which lowers the weight.
    if (ds.getLastCosine() * (w = ds.getCosine()) >= 0) {
      // "similar orientation"
      return w > 0 ? alignedPositiveScale * w : alignedNegativeScale * w;
    }
    // still more opposed than aligned
    return w > 0 ? oppositePositiveScale * w : oppositeNegativeScale * w;
  }
  
  DirectionState getState(NodeInfo nlm) {
    DirectionState ds = (DirectionState) stateMap.get(nlm);
    if (ds == null) {
      ds = new DirectionState();
      stateMap.put(nlm, ds);
    }
    return ds;
  }
  
  static class DirectionState {
    
    private MutablePoint3D currentVector = new Point3D();
    private MutablePoint3D previousVector = new Point3D();
    private double cosine;
    private double previousCosine;
    
    public double getPreviousCosine() {
      return previousCosine;
    }
    
    public Position getPreviousVector() {
      return previousVector;
    }
    
    /**
     * Copies the components instead of keeping the given Position, so later changes to the node's
     * force buffer do not alter the history. On a node's first update the previous vector is still
     * zero, so the cosine is 0.
     */
    public void update(Position current) {
      previousVector.setX(currentVector.getCount());
      previousVector.setY(currentVector.getNorm());
      previousVector.setZ(currentVector.getDegree());
      currentVector.setX(current.getCount());
      currentVector.setY(current.getNorm());
      currentVector.setZ(current.getDegree());
      computeCosine();
    }
    
    private void computeCosine() {
      previousCosine = cosine;
      double lengthProduct = currentVector.getLength();
      final double tmp = previousVector.getLength();
      if (lengthProduct == 0 || tmp == 0) cosine = 0;
      else {
        cosine = (
            currentVector.getCount() * previousVector.getCount() +
              currentVector.getNorm() * previousVector.getNorm() +
              currentVector.getDegree() * previousVector.getDegree()
        ) / (lengthProduct * tmp);
      }
    }
    
    public Position getCurrentVector() {
      return currentVector;
    }
    
    public double getCosine() {
      return cosine;
    }
    
    public double getLastCosine() {
      return previousCosine;
    }
  }
  
  double alignedPositiveScale;
  double oppositePositiveScale;
  double alignedNegativeScale;
  double oppositeNegativeScale;
  
  private Map stateMap = new HashMap();
  
  public static final double MAX_WEIGHT = 1.0;
  public static final double MIN_WEIGHT = 0.0;
  
}
