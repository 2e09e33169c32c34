package app.layout.orthogonal;

import java.util.HashMap;
import java.util.Map;

import app.geometry.Point;

/**
 * The orthogonal edge router that the bus router configures and runs, together with the spacing
 * and grid settings that the bus router reads back for its tracks and channels.
 */
class Tuning extends OrthogonalEdgeRouter
{
  /**
   * Switches of the bus router's shared branches; they stay 0.
   */
  static int DEBUG;
  static int FLAG;

  private final Map properties = new HashMap();
  private int edgeSpacing;
  private int trackSpacing;
  private boolean compact;
  private double lengthFactor = 1.0D;
  private boolean gridEnabled;
  private Point gridOrigin = new Point(0, 0);
  private int gridStep = 10;

  void setProperty(String name, Object value)
  {
    properties.put(name, value);
  }

  void setOptimizeCrossings(boolean optimize)
  {
    setLocalCrossingMinimization(optimize);
  }

  void setRerouting(boolean rerouting)
  {
    setReroutingEnabled(rerouting);
  }

  void setSelectionKey(Object key)
  {
    setSelectedEdgesKey(key);
  }

  /**
   * The distance that routed edges keep from the nodes.
   */
  void setEdgeSpacing(int spacing)
  {
    this.edgeSpacing = spacing;
    setMinimumDistance(spacing);
  }

  int getEdgeSpacing()
  {
    return edgeSpacing;
  }

  /**
   * The distance between two parallel tracks of a bus.
   */
  void setTrackSpacing(int spacing)
  {
    this.trackSpacing = spacing;
  }

  int getTrackSpacing()
  {
    return trackSpacing;
  }

  void setCompact(boolean compact)
  {
    this.compact = compact;
  }

  boolean isCompact()
  {
    return compact;
  }

  void setLengthFactor(double lengthFactor)
  {
    this.lengthFactor = lengthFactor;
  }

  double getLengthFactor()
  {
    return lengthFactor;
  }

  /**
   * With the grid enabled, the bends next to nodes and the bus tracks lie on the grid lines.
   */
  void setGridEnabled(boolean enabled)
  {
    this.gridEnabled = enabled;
    setGridSpacing(enabled ? gridStep : 0);
  }

  boolean isGridEnabled()
  {
    return gridEnabled;
  }

  void setGridOrigin(int x, int y)
  {
    this.gridOrigin = new Point(x, y);
  }

  Point getGridOrigin()
  {
    return gridOrigin;
  }

  Point getOrigin() { return getGridOrigin(); }

  void setGridStep(int step)
  {
    this.gridStep = step;
    setGridEnabled(gridEnabled);
  }

  int getGridStep()
  {
    return gridStep;
  }
}
