/*
 * Sums an attraction from a node towards each neighbor across its edges, scaled by the edge's
 * getMaxLength and by the configured distance exponent. The result is written into target, which
 * is reset first, and then returned.
 */
package layout.organic2;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;

class SequenceCounter implements LayoutStep {
  
  SequenceCounter() {
  }
  
  public int getDistanceExponent() {
    return distanceExponent;
  }
  
  /**
   * Sets the exponent used to derive the force from the distance.
   */
  public void setDistanceExponent(int exponent) {
    this.distanceExponent = exponent;
  }

  public int getCount() { return getDistanceExponent(); }

  public void setCount(int exponent) { setDistanceExponent(exponent); }
  
  public Position evaluate(NodeInfo node, LayoutState state, MutablePoint3D target) {
    final int __stopFlag = LayoutGraph.stopFlag;
    final Node n = node.getNode();
    final Position metrics = node.getMetrics();
    target.reset();
    // pull towards the neighbors
    final EdgeCursor ec = n.edges();
    while (ec.ok()) {
      final Edge e = ec.edge();
      final Node opposite = e.getOpposite(n);
      // Self-loops are skipped, and parallel edges to the same neighbor each add their own pull.
      if (opposite != n) {
        final LayoutData model = state.getGraph();
        final NodeInfo opData = model.getNodeInfo(opposite);
        double length = model.getEdgeInfo(e).getMaxLength();
        final Position opPos = opData.getMetrics();
        final double x2x1 = opPos.getCount() - metrics.getCount();
        final double y2y1 = opPos.getNorm() - metrics.getNorm();
        final double z2z1 = opPos.getDegree() - metrics.getDegree();
        final double dist = Math.sqrt(
            x2x1 * x2x1 + y2y1 * y2y1 + z2z1 * z2z1
        );
        // Nodes closer than 1e-3 give no usable direction, so they contribute nothing; a zero
        // length is raised to 1e-3 to avoid dividing by zero.
        if (dist < 1e-3) {
          // the nodes are in the very same position -> do not do anything
        } else {
          if (length == 0) length = 1e-3;
          double factor;
          // apply force directly to target
          computed: {
            // factor scales the offset vector, so the force magnitude is dist times factor:
            // dist/length for exponent 1, (dist/length)^2 for exponent 2, and (dist/length)^e
            // otherwise. Example: dist 200, length 100 and exponent 2 give factor 0.02 and
            // magnitude 4.
            switch (distanceExponent) {
              case DISTANCE_POW_1:
                factor = 1.0 / length;
                if (__stopFlag == 0) break computed;
                // falls through
              case DISTANCE_POW_2:
                factor = dist / (length * length);
                if (__stopFlag == 0) break computed;
                // falls through
              default:
                factor = MathUtil.power(dist / length, distanceExponent) / dist;
            }
          }
          target.addCoordinates(
              x2x1 * factor,
                y2y1 * factor,
                z2z1 * factor
          );
        }
      }
      ec.next();
      if (__stopFlag != 0) break;
    }
    
    return target;
  }
  
  private int distanceExponent = DISTANCE_POW_1;
  
  private final static int DISTANCE_POW_1 = 1;
  private final static int DISTANCE_POW_2 = 2;
  
}
