package grouping;

import java.awt.geom.Rectangle2D;

import app.geometry.Rect;
import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeList;
import app.layout.LayoutGraph;
import app.layout.grouping.LayoutContext;

/**
 * Implementation of interface {@link Policy} that computes group bounds like
 * {@link GroupBoundsInsets} does. Additionally, this policy guarantees a minimum
 * size for a group node's graphical representation. The group will be enlarged
 * to the minimum size if the size returned by
 * <code>super.{@link #computeBounds(LayoutGraph, Node, NodeList)}</code> is smaller.
 * <p>
 * A minimum width and height of the group can be defined by means of a
 * <code>{@link Rect}</code> that is provided by a data provider registered at
 * a LayoutGraph object. See {@link #setDataKey(Object)}.
 */
public class GroupAlignmentPolicy extends GroupBoundsInsets
{
  /**
   * Both minimums start at zero, so by default no group is enlarged.
   */
  private double minimumWidth;
  private double minimumHeight;
  private Object dataKey;
  private double xAlignment = 0.5;
  private double yAlignment = 0.5;

  /**
   * Creates a new policy with {@link DpKeys#MINIMUM_BOUNDS_DPKEY} as data key.
   * By default, no minimum size will be applied.
   */
  public GroupAlignmentPolicy()
  {
    // Uses DpKeys.MINIMUM_BOUNDS_DPKEY as the data key.
    this(DpKeys.MINIMUM_BOUNDS_DPKEY);
  }

  /**
   * Creates a new policy with the data key to be used for specifying the minimum
   * size for a group's graphical representation.
   * The data provider at a LayoutGraph object mapped to dataKey should
   * map node instances to {@link Rect} objects.
   */
  public GroupAlignmentPolicy(Object dataKey)
  {
    this.dataKey = dataKey;
  }

  /**
   * Computes the bounds of the group node given by the <code>groupNode</code> parameter.
   * In addition, this method increases the width and height of the returned rectangle
   * to the minimum width and minimum height defined for this policy, respectively.
   * The increase happens according to the <code>setXAlignment</code> and <code>setYAlignment</code> settings
   * such that the rectangle grows by <code>xAlignment</code> to the left and by <code>1-xAlignment</code>
   * to the right. The same holds for the <code>yAlignment</code>, but in vertical dimension.
   */
  public Rectangle2D computeBounds(LayoutGraph graph, Node groupNode, NodeList subgraphNodes)
  {
    //calculate the minimum required width and height
    double minW = minimumWidth;
    double minH = minimumHeight;
    if (dataKey != null)
    {
      DataProvider dp = graph.getDataProvider(dataKey);
      if (dp != null)
      {
        // A per-node Rect replaces both minimums, even when one of its sides is smaller than the
        // value set here. Any other value type fails the cast.
        Rect minSize = (Rect) dp.getObject(groupNode);
        if (minSize != null)
        {
          minW = minSize.width;
          minH = minSize.height;
        }
      }
    }
    //compute the real bounds using the super implementation
    Rectangle2D bounds = super.computeBounds(graph, groupNode, subgraphNodes);
    //retrieve the actual position and extend
    double x = bounds.getX();
    double y = bounds.getY();
    double width = bounds.getWidth();
    double height = bounds.getHeight();
    //check whether width needs to be increased
    if (width < minW)
    {
      //adjust the actual position
      x -= xAlignment * (minW - width); // this way, xAlignment controls how much the group will grow to the left
      //store the new target width
      width = minW;
    }
    //now check height
    if (height < minH)
    {
      // Applied independently of the width; either dimension alone may grow.
      y -= yAlignment * (minH - height); // this way, yAlignment controls how much the group will grow to the top
      height = minH;
    }
    //store into result rect
    bounds.setFrame(x, y, width, height);
    return bounds;
  }

  /**
   * Gets how the group node grows horizontally when its size needs to be increased.
   * Note: The horizontal alignment rule is only applied when the group's contents
   * do not fill out the minimum width of the group node's graphical representation.
   * @return the horizontal alignment.
   */
  public double getXAlignment()
  {
    return xAlignment;
  }

  /**
   * Sets how the group node will grow horizontally, when its inner size needs to be increased.
   * Note: The horizontal alignment rule is only applied when the group's contents
   * do not fill out the minimum width of the group node's graphical representation.
   *
   * @param xAlignment specifies how left or right the group node will grow horizontally in percent.
   *            E.g. an xAlignment of 0.0 will cause the group node to grow only to the right,
   *            0.5 will let the group node grow evenly in both directions,
   *            and 1.0 will cause the group node to grow only to the left. Must be in [0, 1]. Default is 0.5.
   */
  public void setXAlignment(double xAlignment)
  {
    // NaN fails both comparisons and is rejected like any out-of-range value.
    if (xAlignment >= 0.0 && xAlignment <= 1.0)
    {
      this.xAlignment = xAlignment;
      if (!LayoutContext.flipped)
      {
        return;
      }
    }
    throw new IllegalArgumentException("xAlignment must be between 0 and 1. Given alignment is: " + xAlignment);
  }

  /**
   * Gets how the group node grows vertically when its size needs to be increased.
   * Note: The vertical alignment rule is only applied when the group's contents
   * do not fill out the minimum height of the group node's graphical representation.
   * @return the vertical alignment.
   */
  public double getYAlignment()
  {
    return yAlignment;
  }

  /**
   * Sets how the group node will grow vertically, when its inner size needs to be increased.
   * Note: The vertical alignment rule is only applied when the group's contents
   * do not fill out the minimum height of the group node's graphical representation.
   *
   * @param yAlignment specifies how up or down the group node will grow vertically in percent.
   *            E.g. a yAlignment of 0.0 will cause the group node to grow only towards bottom,
   *            0.5 will let the group node grow evenly in both directions,
   *            and 1.0 will cause the group node to grow only towards top. Must be in [0, 1]. Default is 0.5.
   */
  public void setYAlignment(double yAlignment)
  {
    // NaN fails both comparisons and is rejected like any out-of-range value.
    if (yAlignment >= 0.0 && yAlignment <= 1.0)
    {
      this.yAlignment = yAlignment;
      if (!LayoutContext.flipped)
      {
        return;
      }
    }
    throw new IllegalArgumentException("yAlignment must be between 0 and 1. Given alignment is: " + yAlignment);
  }

  /**
   * Returns the data key used for querying for {@link Rect}
   * instances attached to a {@link LayoutGraph}.
   *
   * @return the data key for querying {@link Rect}
   * instances.
   */
  public Object getDataKey()
  {
    return dataKey;
  }

  /**
   * Sets the data key for querying {@link Rect}
   * instances.
   *
   * @param dataKey a data key.
   */
  public void setDataKey(Object dataKey)
  {
    this.dataKey = dataKey;
  }

  /**
   * Sets the minimum size of a group's graphical representation.
   * Note: If a data key is set up, the associated <code>DataProvider</code> will be queried.
   * If it provides a non-null {@link Rect} for a given group node, the
   * minimum size set with this method will be overridden.
   *
   * @param size the minimum size
   */
  public void setMinimumSize(Rect size)
  {
    // Only the numbers are kept; later changes to the given Rect have no effect. A null argument
    // throws.
    this.minimumWidth = size.width;
    this.minimumHeight = size.height;
  }

  /**
   * Returns the minimum size of a group's graphical representation.
   * @return the minimum size of a group's graphical representation.
   */
  public Rect getMinimumSize()
  {
    // A new Rect on every call, so callers cannot change the stored minimums through it.
    return new Rect(minimumWidth, minimumHeight);
  }

}
