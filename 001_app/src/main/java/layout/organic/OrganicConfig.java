package layout.organic;

import app.layout.LayoutGraph;
import layout.organic2.AbstractLayouter;
import layout.organic2.CoolDownCalculator;
import layout.organic2.OrganicLayouter2;

/**
 * Settings of an organic layout run: {@link #apply} builds the layouter from
 * them and {@link #applyTo} runs it on a graph.
 */
public class OrganicConfig
{
  private double damping = 0.3;
  private boolean smoothed;
  private boolean recursive;
  private double cooling;
  private double minDistance = OrganicLayouter2.DEFAULT_NODE_DISTANCE;
  private double maxDistance = OrganicLayouter2.DEFAULT_EDGE_LENGTH;
  private OrganicLayouter2 layouter;

  /**
   * Sets the weight of the force that pulls the nodes back into the plane.
   */
  public void setDamping(double damping)
  {
    this.damping = damping;
  }

  /**
   * Sets the smoothed flag; the layouter is built the same way either way.
   */
  public void setSmoothed(boolean smoothed)
  {
    this.smoothed = smoothed;
  }

  /**
   * Sets the recursive flag; the layouter is built the same way either way.
   */
  public void setRecursive(boolean recursive)
  {
    this.recursive = recursive;
  }

  /**
   * Sets the least share by which the nodes cool down after every step; 0
   * leaves the cooling to the layouter.
   */
  public void setCooling(double cooling)
  {
    this.cooling = cooling;
  }

  /**
   * Sets the distance the nodes keep.
   */
  public void setMinDistance(double minDistance)
  {
    this.minDistance = minDistance;
  }

  /**
   * Sets the preferred edge length.
   */
  public void setMaxDistance(double maxDistance)
  {
    this.maxDistance = maxDistance;
  }

  /**
   * Builds the layouter from the current settings.
   */
  public void apply()
  {
    layouter = new OrganicLayouter2(false);
    AbstractLayouter forces = new AbstractLayouter();
    forces.setThirdValue(damping);
    layouter.setLayouter(forces);
    if (cooling > 0)
    {
      layouter.addStage(new CoolDownCalculator(cooling));
    }
    layouter.setNodeDistance(minDistance);
    layouter.setEdgeLength(maxDistance);
  }

  /**
   * Runs the layouter built by the last {@link #apply} on the given graph.
   */
  public void applyTo(LayoutGraph graph)
  {
    layouter.doLayout(graph);
  }
}
