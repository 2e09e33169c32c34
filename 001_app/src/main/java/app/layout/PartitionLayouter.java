/*
 * Runs a core layouter in a rotated coordinate system, so the core always works as if the
 * orientation were top to bottom, then maps the result back. doLayout registers this instance
 * under ORIENTATION_DPKEY and brackets the core call with prepareNodes and restoreNodes.
 * prepareNodes rotates node points and edge paths forward, swaps node sizes for quarter turns, and
 * wraps the port-constraint, group-insets and minimum-bounds providers so they answer in rotated
 * terms. It also moves items attached to nodes and edges. restoreNodes rotates everything back and
 * reinstalls the original providers, which the port fields hold between the two calls. Both steps
 * end by mirroring the graph when the flags request it for the current orientation;
 * PointTransformer lets the incremental helper map single points the same way.
 */
package app.layout;

import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import app.geometry.Bounds;
import app.geometry.Margins;
import app.geometry.Path;
import app.geometry.PathCursor;
import app.geometry.Point;
import app.geometry.Rect;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.hierarchic.incremental.IncrementalHelper;
import app.layout.grouping.LayoutContext;
import grouping.DpKeys;
import app.util.AbstractPredicate;
import app.util.DataFactory;

/**
 * A layout stage that deals with orientations different from
 * the default layout orientation from top to bottom.
 * <p>
 * Depending on the FLAG_* constants, the graph layout is additionally mirrored
 * for the current orientation. By default this only happens for orientation 2.
 * </p>
 * <p>
 * The transformation of the layout coordinate system is an internal step
 * of the layout process. This means that the invoked layout algorithm sees
 * the graph as if the specified <code>orientation</code> was {@link #ORIENTATION_TOP_DOWN}.
 * After the layout has been calculated, a coordinate system transformation step
 * is applied, that calculates the proper graph layout for the orientation indicated 
 * by {@link #getOrientation()}.
 * </p>
 */

public class PartitionLayouter extends AbstractLayouter implements OrientationAware
{
  /** Do not flip the layout. */
  public static final int FLAG_NONE = 0;
  /** Flip when the orientation is {@link #ORIENTATION_TOP_DOWN}. */
  public static final int FLAG_BIT0 = 1 << 0;
  /** Flip when the orientation is 3. */
  public static final int FLAG_BIT1 = 1 << 1;
  /** Flip when the orientation is 2. */
  public static final int FLAG_BIT2 = 1 << 2;
  /** Flip when the orientation is {@link #ORIENTATION_LEFT_RIGHT}. */
  public static final int FLAG_BIT3 = 1 << 3;
	
  /**
   * Defaults to 0, i.e. ORIENTATION_TOP_DOWN, when no constructor sets it; values outside 0 to 3
   * make every rotation return its point unchanged.
   */
  private byte orientation;
  /**
   * Defaults to mirroring only for orientation 2; hasFlag reads this mask, with one bit per
   * orientation.
   */
  private int flags = FLAG_BIT2;
  
  /**
   * Set to a constant provider returning this instance for the duration of doLayout, so code
   * running during the core layout can look up the active orientation stage.
   */
  public static final String ORIENTATION_DPKEY
    = "PARTITION_ORIENTATION_DPKEY";

  /**
   * Original port-constraint providers are saved here by wrapPortProviders and reinstalled and
   * cleared by restoreProviders, so they are non-null only between prepareNodes and restoreNodes.
   */
  DataProvider sourcePortProvider;
  DataProvider targetPortProvider;
  /**
   * Wrappers currently installed in the graph in place of the two providers above.
   */
  DataProvider sourcePortWrapper;
  DataProvider targetPortWrapper;
  
  private static final byte
    ORIENTATION_TOP_DOWN = 0,
    ORIENTATION_LEFT_RIGHT = 1;
  
  /**
   * Creates an instance that is initialized to do layout with the 
   * specified core layouter in the default orientation, which is {@link #ORIENTATION_TOP_DOWN}.
   */
  public PartitionLayouter(LayouterKeys core)
  {
    // Delegates to the no-argument constructor before installing the core layouter.
    this();
    setCoreLayouter(core);
    setOrientation(ORIENTATION_TOP_DOWN);
  }

  /**
   * Creates an unconfigured instance of this algorithm.
   * The orientation defaults to {@link #ORIENTATION_TOP_DOWN}.
   */
  public PartitionLayouter()
  {
  }

  /**
   * Creates an instance that is initialized to do layout in the 
   * specified orientation.
   */
  public PartitionLayouter(byte orientation)
  {
    setOrientation(orientation);
  }

  /**
   * Specifies the orientation for this layouter.
   * @see #getOrientation()
   */
  public void setOrientation(byte orientation)
  {
    this.orientation = orientation;
  }

  /**
   * Returns the orientation of this layouter.
   * @see #setOrientation(byte)
   */
  public byte getOrientation()
  {
    return orientation;
  }
  
  /**
   * Returns the flags.
   * @see #setFlags(int)
   */
  public int getFlags()
  {
    return flags;
  }
  
  /**
   * Sets the flags for this layouter.
   * @see #getFlags()
   */
  public void setFlags(int flags)
  {
    this.flags = flags;
  }

  /**
   * True for orientations 1 and 3, the quarter turns, where node, attached-item and minimum sizes
   * have width and height swapped.
   */
  public boolean isOrientationRotated()
  {
    return orientation == ORIENTATION_LEFT_RIGHT || orientation == 3;
  }

  public boolean canLayout(LayoutGraph graph) { return isApplicable(graph); }

  public boolean isApplicable(LayoutGraph graph)
  {
    return acceptsGraph(graph);
  }

  /**
   * Acceptance is left entirely to the core layouter check.
   */
  private boolean acceptsGraph(LayoutGraph graph) { return canLayoutCore(graph); }

  /**
   * Runs the core layouter between a coordinate transformation into the
   * top-to-bottom orientation and the transformation back.
   */
  public void doLayout(LayoutGraph graph)
  {
    // Registered before any transformation and removed as the last step, so it is visible during
    // preparation, core layout and restoration.
    graph.setDataProvider(ORIENTATION_DPKEY,DataFactory.constant(this));
    PointTransformer pointTransformer = new PointTransformer(graph);

    // The helper may be null; if present, it is told before and after the orientation steps, and
    // it receives the PointTransformer so it can convert points itself.
    IncrementalHelper incrementalHintsFactory = IncrementalHelper.forGraph(graph);
    if (incrementalHintsFactory != null) {
      incrementalHintsFactory.beforeOrientation(this, pointTransformer);
    }

    // Preparation and restoration run even when no core layouter is set, so the graph still goes
    // through a full forward and backward pass.
    prepareNodes(graph);
    
    // do the core - layout
    if (getCoreLayouter() != null) 
    {
      layoutCore(graph);
    }

    restoreNodes(graph);

    if (incrementalHintsFactory != null) {
      incrementalHintsFactory.afterOrientation(this, pointTransformer);
    }

    graph.removeDataProvider(ORIENTATION_DPKEY);
  }

  /**
   * Mirrors the whole graph within its current bounding rectangle: vertically when passed
   * ORIENTATION_TOP_DOWN, horizontally otherwise.
   */
  private void transformCoordinates(LayoutGraph graph, byte orientation)
  {
    Rectangle bounds = graph.getRectangle();
    // A zero-width or zero-height rectangle leaves the graph unchanged.
    if (bounds.width <= 0 || bounds.height <= 0) {
      // empty bounds, nothing to mirror
      return;
    }

    DataProvider bends = graph.getDataProvider(DataKeys.EDGE_BENDS);

    if (orientation == ORIENTATION_TOP_DOWN) {

      // flip vertically
      for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
        Node node = nc.node();
        Point p = graph.getPoint(node);
        graph.setPoint(node, flipVertically(p, bounds));
      }
      for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
        Edge edge = ec.edge();

        // The edge center and location are negated in y instead of being mirrored about the bounds
        // like the node points and path points.
        Point c_pos = graph.getCenter(edge);
        Point c_RT = new Point(c_pos.getX(), -c_pos.getY());
        graph.setCenter(edge, c_RT);

        Point s_pos = graph.getLocation(edge);
        Point s_RT = new Point(s_pos.getX(), -s_pos.getY());
        graph.setLocation(edge, s_RT);

        List newPoints = new ArrayList();

        PathCursor pc = graph.getEdgePoints(edge).pointCursor();
        while (pc.valid()) {
          newPoints.add(flipVertically(pc.point(), bounds));
          pc.next();
        }
        graph.setEdgePath(edge, new Path(newPoints));

        if (bends != null) {
          BendNode[] bn = (BendNode[]) bends.get(edge);
          if (bn != null) {
            for (int i = 0; i < bn.length; i++) {
              BendNode bend = bn[i];
              // Bend items are mirrored about their centers and then placed by their top-left
              // corner, so their size stays the same.
              Bounds b = bend.getLayout().getBounds();
              Point center = flipVertically(
                  new Point(b.x + b.getWidth() / 2.0,
                            b.y + b.getHeight() / 2.0),
                  bounds);
              bend.setLocation(center.x - b.getWidth() / 2.0,
                               center.y - b.getHeight() / 2.0);
            }
          }
        }
      }
    } else {
      // flip horizontally
      for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
        Node node = nc.node();
        Point p = graph.getPoint(node);
        graph.setPoint(node, flipHorizontally(p, bounds));
      }
      // A single list is cleared and refilled for each edge in this branch.
      List newPoints = new ArrayList();
      for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
        Edge edge = ec.edge();

        Point c_pos = graph.getCenter(edge);
        Point c_RT = new Point(-c_pos.getX(), c_pos.getY());
        graph.setCenter(edge, c_RT);

        Point s_pos = graph.getLocation(edge);
        Point s_RT = new Point(-s_pos.getX(), s_pos.getY());
        graph.setLocation(edge, s_RT);

        newPoints.clear();

        PathCursor pc = graph.getEdgePoints(edge).pointCursor();
        while (pc.valid()) {
          newPoints.add(flipHorizontally(pc.point(), bounds));
          pc.next();
        }
        graph.setEdgePath(edge, new Path(newPoints));

        if (bends != null) {
          BendNode[] bn = (BendNode[]) bends.get(edge);
          if (bn != null) {
            for (int i = 0; i < bn.length; i++) {
              BendNode bend = bn[i];
              Bounds b = bend.getLayout().getBounds();
              Point center = flipHorizontally(
                  new Point(b.x + b.getWidth() / 2.0,
                            b.y + b.getHeight() / 2.0),
                  bounds);
              bend.setLocation(center.x - b.getWidth() / 2.0,
                               center.y - b.getHeight() / 2.0);
            }
          }
        }
      }
    }
  }

  /**
   * Reflects y about the horizontal center line of the bounds: with y=0 and height=100, y=30
   * becomes 70. Applying it twice with the same bounds gives back the original point.
   */
  private static Point flipVertically(Point p, Rectangle bounds)
  {
    return new Point(p.x, 2 * bounds.y + bounds.height - p.y);
  }

  /**
   * Reflects x about the vertical center line: with x=10 and width=50, x=20 becomes 40.
   */
  private static Point flipHorizontally(Point p, Rectangle bounds) {
    return new Point(2 * bounds.x + bounds.width - p.x, p.y);
  }

  /**
   * Returns whether the flags request mirroring for the given orientation.
   */
  public boolean hasFlag(byte flagMask)
  {
    // Maps an orientation to its flag bit: 0 to FLAG_BIT0, 1 to FLAG_BIT3, 2 to FLAG_BIT2, 3 to
    // FLAG_BIT1. Example: with the default flags 4 and orientation 2, 4 & FLAG_BIT2 is nonzero, so
    // true. Any other orientation yields false.
    switch (flagMask) {
      case ORIENTATION_TOP_DOWN:
        return (flags & FLAG_BIT0) != 0;
      case ORIENTATION_LEFT_RIGHT:
        return (flags & FLAG_BIT3) != 0;
      case 2:
        return (flags & FLAG_BIT2) != 0;
      case 3:
        return (flags & FLAG_BIT1) != 0;
    }
    return false;
  }

  /**
   * The order matters: geometry is rotated first, providers are wrapped next, and mirroring is
   * applied last to the already rotated layout.
   */
  protected void prepareNodes(LayoutGraph graph)
  {
    rotateNodesForward(graph);
    rotatePortLocations(graph);
    wrapPortProviders(graph);
    rotateEdgePorts(graph);
    wrapPointsProvider(graph);
    wrapSourceProvider(graph);

    // Quarter turns mirror vertically and the other orientations mirror horizontally; for example,
    // orientation 2 with default flags mirrors horizontally.
    if (hasFlag(this.orientation)) {
      if (isOrientationRotated()) {
        transformCoordinates(graph, ORIENTATION_TOP_DOWN);
      } else {
        transformCoordinates(graph, ORIENTATION_LEFT_RIGHT);
      }
    }
  }

  /**
   * Values from the minimum-bounds provider are rotated on each lookup and not copied up front.
   */
  private void wrapSourceProvider(LayoutGraph graph)
  {
    DataProvider sourceProvider = graph.getDataProvider(DpKeys.MINIMUM_BOUNDS_DPKEY);
    if (sourceProvider != null) {
      ShapeOrientationProvider wrapper = new ShapeOrientationProvider(sourceProvider);
      graph.setDataProvider(DpKeys.MINIMUM_BOUNDS_DPKEY, wrapper);
    }
  }

  /**
   * Expects the provider under the key to be the wrapper installed by wrapSourceProvider, and puts
   * back the provider that wrapper holds.
   */
  private void unwrapSourceProvider(LayoutGraph graph)
  {
    DataProvider sourceProvider = graph.getDataProvider(DpKeys.MINIMUM_BOUNDS_DPKEY);
    if (sourceProvider != null) {
      ShapeOrientationProvider wrapper = (ShapeOrientationProvider) sourceProvider;

      DataProvider original = wrapper.provider;
      graph.removeDataProvider(DpKeys.MINIMUM_BOUNDS_DPKEY);
      graph.setDataProvider(DpKeys.MINIMUM_BOUNDS_DPKEY, original);
    }
  }

  /**
   * Wraps the group-insets provider only when a layout context is active for the graph.
   */
  private void wrapPointsProvider(LayoutGraph graph)
  {
    DataProvider pointsProvider = graph.getDataProvider(DpKeys.GROUP_NODE_INSETS_DPKEY);
    if (LayoutContext.isActive(graph) && pointsProvider != null) {
      PointsOrientationProvider wrapper = new PointsOrientationProvider(pointsProvider);
      graph.setDataProvider(DpKeys.GROUP_NODE_INSETS_DPKEY, wrapper);
    }
  }

  private void unwrapPointsProvider(LayoutGraph graph)
  {
    DataProvider pointsProvider = graph.getDataProvider(DpKeys.GROUP_NODE_INSETS_DPKEY);
    // Checks the same context condition as wrapPointsProvider, plus the wrapper type, before
    // unwrapping.
    if (LayoutContext.isActive(graph) && pointsProvider instanceof PointsOrientationProvider) {
      PointsOrientationProvider wrapper = (PointsOrientationProvider) pointsProvider;

      DataProvider original = wrapper.provider;
      graph.removeDataProvider(DpKeys.GROUP_NODE_INSETS_DPKEY);
      graph.setDataProvider(DpKeys.GROUP_NODE_INSETS_DPKEY, original);
    }
  }

  /**
   * Uses the same width and height swap as rotateNodesBackward, so a forward and a backward pass
   * restore the original size.
   */
  private void rotateNodesForward(LayoutGraph graph)
  {
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      Point p = graph.getPoint(nc.node());
      if (isOrientationRotated()) {
        NodeLayout layout = graph.getNodeLayout(nc.node());
        layout.setSize(layout.getHeight(), layout.getWidth());
      }
      graph.setPoint(nc.node(), rotatePointForward(p));
    }
  }

  /**
   * Undoes prepareNodes: it rotates back and restores providers first, then applies the same
   * mirroring step as prepareNodes at the end.
   */
  protected void restoreNodes(LayoutGraph graph)
  {
    rotateNodesBackward(graph);
    restorePortLocations(graph);
    restoreProviders(graph);
    restoreEdgePorts(graph);

    unwrapPointsProvider(graph);
    unwrapSourceProvider(graph);

    if (hasFlag(this.orientation)) {
      if (isOrientationRotated()) {
        transformCoordinates(graph, ORIENTATION_TOP_DOWN);
      } else {
        transformCoordinates(graph, ORIENTATION_LEFT_RIGHT);
      }
    }
  }

  private void rotateNodesBackward(LayoutGraph graph)
  {
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      Point p = graph.getPoint(nc.node());
      if (isOrientationRotated()) {
        NodeLayout layout = graph.getNodeLayout(nc.node());
        layout.setSize(layout.getHeight(), layout.getWidth());
      }
      graph.setPoint(nc.node(), rotatePointBackward(p));
    }
  }

  /**
   * Rotates the source point, target point and every bend of each edge path back into the caller's
   * orientation.
   */
  private void restorePortLocations(LayoutGraph graph)
  {
    for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
      EdgePath path = graph.getEdgeLayout(ec.edge());
      path.setSourcePoint(rotatePointBackward(path.getSourcePoint()));
      path.setTargetPoint(rotatePointBackward(path.getTargetPoint()));
      for (int i = 0; i < path.pointCount(); ++i) {
        Point thp = rotatePointBackward(path.getPoint(i));
        path.setPoint(i, thp.getX(), thp.getY());                
      }
    }
  }

  private void rotatePortLocations(LayoutGraph graph)
  {
    for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
      EdgePath path = graph.getEdgeLayout(ec.edge());
      path.setSourcePoint(rotatePointForward(path.getSourcePoint()));
      path.setTargetPoint(rotatePointForward(path.getTargetPoint()));
      for (int i = 0; i < path.pointCount(); ++i) {
        Point thp = rotatePointForward(path.getPoint(i));
        path.setPoint(i, thp.getX(), thp.getY());                
      }
    }
  }

  // orientation translation helper
  protected Point transformPoint(Point point, boolean forward)
  {
    return forward ? rotatePointForward(point) : rotatePointBackward(point);
  }

  /**
   * Orientation 1 maps (x,y) to (-y,x), so (10,20) becomes (-20,10). Orientation 2 negates both
   * coordinates, and orientation 3 maps (10,20) to (20,-10).
   */
  protected Point rotatePointForward(Point p)
  {
    switch (this.orientation) {
      case ORIENTATION_TOP_DOWN:
        return p;
      case ORIENTATION_LEFT_RIGHT:
        return new Point(-p.getY(), p.getX());
      case 2:
        return new Point(-p.getX(), -p.getY());
      case 3:
        return new Point(p.getY(), -p.getX());
    }
    return p;
  }

  /**
   * Inverse of rotatePointForward for each orientation: under orientation 1, (-20,10) returns to
   * (10,20); under orientation 3, (20,-10) returns to (10,20). Orientation 2 is its own inverse.
   */
  protected Point rotatePointBackward(Point p)
  {
    switch (this.orientation) {
      case ORIENTATION_TOP_DOWN:
        return p;
      case ORIENTATION_LEFT_RIGHT:
        return new Point(p.getY(), -p.getX());
      case 2:
        return new Point(-p.getX(), -p.getY());
      case 3:
        return new Point(-p.getY(), p.getX());
    }
    return p;
  }

  /**
   * Puts the saved originals back and nulls both the saved and the wrapper fields, so a later
   * restore without a new prepare does nothing.
   */
  private void restoreProviders(LayoutGraph graph)
  {
    if (this.sourcePortProvider != null) {
      graph.setDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, this.sourcePortProvider);
      this.sourcePortProvider = null;
      this.sourcePortWrapper = null;
    }
    if (this.targetPortProvider != null) {
      graph.setDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, this.targetPortProvider);
      this.targetPortProvider = null;
      this.targetPortWrapper = null;
    }
  }

  private void restoreEdgePorts(LayoutGraph graph)
  {
    restoreEdgePortsImpl(graph, false);
  }

  /**
   * The originals are read from the graph before the wrappers replace them; each side is wrapped
   * only if a provider exists.
   */
  private void wrapPortProviders(LayoutGraph graph)
  {
    this.sourcePortProvider = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
    if (this.sourcePortProvider != null) {
      this.sourcePortWrapper = new PortOrientationProvider(this.sourcePortProvider);
      graph.setDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, this.sourcePortWrapper);
    }
    this.targetPortProvider = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
    if (this.targetPortProvider != null) {
      this.targetPortWrapper = new PortOrientationProvider(this.targetPortProvider);
      graph.setDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, this.targetPortWrapper);
    }
  }

  private void rotateEdgePorts(LayoutGraph graph)
  {
    restoreEdgePortsImpl(graph, true);
  }

  /**
   * The forward flag chooses the rotation direction: items attached to nodes go through placeNode,
   * and items attached to edges go through placeNodeAndFlipSides.
   */
  private void restoreEdgePortsImpl(LayoutGraph graph, boolean forward)
  {
    // reposition the items attached to nodes
    DataProvider nodeBendProvider = graph.getDataProvider(DataKeys.NODE_BENDS);
    if (nodeBendProvider != null)
    {
      for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next())
      {
        BendNode[] ports = (BendNode[])nodeBendProvider.get(nc.node());
        // Null or empty arrays are skipped; each item is moved about its own center.
        if (ports != null && ports.length > 0) {
          for (int i = 0; i < ports.length; i++) {
            BendNode epi = ports[i];
            placeNode(epi, forward);
          }
        }
      }
    }

    // reposition the items attached to edges
    DataProvider dpp = graph.getDataProvider(DataKeys.EDGE_BENDS);
    if (dpp != null) {
      for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
        Edge edge = ec.edge();
        BendNode[] bends = (BendNode[]) dpp.get(edge);
        if (bends != null) {
          for (int i = 0; i < bends.length; i++) {
            BendNode bend = bends[i];
            placeNodeAndFlipSides(bend, forward);
          }
        }
      }
    }
  }

  /**
   * Rotates the item's center and keeps it centered there, swapping its size for quarter turns.
   * Under orientation 2, x is negated once more when placing: a center at (10,20) becomes
   * (-10,-20) after rotation and is placed at (10,-20).
   */
  private void placeNode(BendNode node, boolean forward)
  {
    Point center = new Point(node.getX() + node.getWidth() / 2.0, node.getY() + node.getHeight() / 2.0);
    center = transformPoint(center, forward);
    if(isOrientationRotated()) {
      node.setSize(node.getHeight(), node.getWidth());
    }
    if(orientation == 2) {
      node.setLocation(-center.getX() - node.getWidth() / 2.0, center.getY() - node.getHeight() / 2.0);
    } else {
      node.setLocation(center.getX() - node.getWidth() / 2.0, center.getY() - node.getHeight() / 2.0);
    }
  }
  /**
   * Same centered rotation as placeNode, without the extra x negation. Under orientation 2, it
   * also rewrites the item's flag bits after placing it.
   */
  private void placeNodeAndFlipSides(BendNode node, boolean forward)
  {
    Point center = new Point(node.getX() + node.getWidth() / 2.0, node.getY() + node.getHeight() / 2.0);
    center = transformPoint(center, forward);
    if(isOrientationRotated()) {
      node.setSize(node.getHeight(), node.getWidth());
    }
    node.setLocation(center.getX() - node.getWidth() / 2.0, center.getY() - node.getHeight() / 2.0);
    if (orientation == 2) {
      // keep the low bits and swap the side bits 0x10 and 0x20
      int flags = node.getFlags();
      // Bits 0x7 and 0x8 are kept, and 0x10 and 0x20 trade places; bits above 0x3F are dropped.
      // Example: 0x13 becomes 0x23. The forward and backward passes each swap, so the side bits
      // return to their original values.
      int byte_north_south = flags & 0x7;
      int byte_side = flags & 0x38;
      if ((byte_side & 0x8) != 0) {
        byte_north_south |= 0x8;
      }
      if ((byte_side & 0x10) != 0) {
        byte_north_south |= 0x20;
      }
      if ((byte_side & 0x20) != 0) {
        byte_north_south |= 0x10;
      }
      node.setFlags((byte) byte_north_south);
    }
  }

  /**
   * Converts AWT Insets and rotates them the same way as Margins.
   */
  public Margins rotateInsets(Insets insets)
  {
    return rotateInsets(new Margins(insets));
  }
  
	public Margins rotateInsets(Margins iBox)
	{
    // The default case passes top, left, bottom, right in that order, giving an unchanged copy.
    // The other cases permute those four values; for example, orientation 2 passes bottom first
    // and top third.
    switch (orientation) {
      case ORIENTATION_LEFT_RIGHT :
        return new Margins(iBox.left, iBox.bottom, iBox.right, iBox.top);
      case 2 :
        return new Margins(iBox.bottom, iBox.left, iBox.top, iBox.right);
      case 3 :
        return new Margins(iBox.right, iBox.top, iBox.left, iBox.bottom);
      default :
        return new Margins(iBox.top, iBox.left, iBox.bottom, iBox.right);
    }
	}

	public Rect rotateDimension(Rect rect)
	{
    // Width and height are swapped only for the quarter turns 1 and 3; the other orientations
    // return an unchanged copy.
    switch (orientation) {
      case ORIENTATION_LEFT_RIGHT :
      case 3 :
        return new Rect(rect.getHeight(),rect.getWidth());
      default :
        return new Rect(rect.getWidth(),rect.getHeight());
    }
	}

  class ShapeOrientationProvider extends AbstractPredicate
  {
    DataProvider provider;
    ShapeOrientationProvider(DataProvider provider) {
      this.provider = provider;
    }
    /**
     * Only Rect values are rotated; other values, including null, pass through unchanged.
     */
    public Object get(Object datum) 
    {
      Object rval = this.provider.get(datum);
      if (rval instanceof Rect)
      {
        rval = rotateDimension((Rect)rval);
      }
      return rval;
    }
  }
  
  class PointsOrientationProvider extends AbstractPredicate
  {
    DataProvider provider;
    PointsOrientationProvider(DataProvider provider) {
      this.provider = provider;
    }
    public Object get(Object datum) 
    {
      // Converts whatever the wrapped provider returns to Margins; a null result is returned
      // without rotation.
      Margins rval = Margins.from(this.provider.get(datum));
      return (rval != null)
    		  ? rotateInsets(rval)
    		  : rval;
    }
  }
  
  private class PortOrientationProvider extends AbstractPredicate
  {
    DataProvider provider;
    PortOrientationProvider(DataProvider provider) {
      this.provider = provider;
    }
    public Object get(Object datum) 
    {
      PortConstraint pcOld = (PortConstraint) this.provider.get(datum);
      
      // Null constraints and constraints allowing any side need no mapping and are returned as
      // they are.
      if (pcOld == null || pcOld.isAnySide())
      {
      	return pcOld;
      }
      
      PortConstraint pcNew = pcOld;
      // Each mapped constraint keeps the original constraint's strength.
      boolean strong = pcOld.isStrong();
      
      // map the side to the side it has in the current orientation
      switch (getOrientation()) {
      // Orientation 1 maps NORTH to EAST, EAST to SOUTH, SOUTH to WEST and WEST to NORTH.
      // Orientation 3 applies the opposite mapping.
      case ORIENTATION_LEFT_RIGHT :
        switch (pcOld.getSide()) {
          case PortConstraint.NORTH :
            pcNew = PortConstraint.forSideAndStrength(PortConstraint.EAST,strong);
            break;
          case PortConstraint.SOUTH :
            pcNew = PortConstraint.forSideAndStrength(PortConstraint.WEST,strong);
            break;
          case PortConstraint.EAST :
            pcNew = PortConstraint.forSideAndStrength(PortConstraint.SOUTH,strong);
            break;
          case PortConstraint.WEST :
            pcNew = PortConstraint.forSideAndStrength(PortConstraint.NORTH,strong);
            break;
          }
        break;
      case 2 :
        // Under orientation 2, NORTH and SOUTH are swapped, while EAST and WEST are left unchanged.
        // Side values with no case also keep the original constraint.
        switch (pcOld.getSide()) {
          case PortConstraint.NORTH :
            pcNew = PortConstraint.forSideAndStrength(PortConstraint.SOUTH,strong);
            break;
          case PortConstraint.SOUTH :
            pcNew = PortConstraint.forSideAndStrength(PortConstraint.NORTH,strong);
            break;
          }
        break;
      case 3 :
        switch (pcOld.getSide()) {
          case PortConstraint.NORTH :
            pcNew = PortConstraint.forSideAndStrength(PortConstraint.WEST,strong);
            break;
          case PortConstraint.SOUTH :
            pcNew = PortConstraint.forSideAndStrength(PortConstraint.EAST,strong);
            break;
          case PortConstraint.EAST :
            pcNew = PortConstraint.forSideAndStrength(PortConstraint.NORTH,strong);
            break;
          case PortConstraint.WEST :
            pcNew = PortConstraint.forSideAndStrength(PortConstraint.SOUTH,strong);
            break;
          }
        break;
      }
      
      // For orientation 0, or any value outside 1 to 3, the original constraint is returned
      // unchanged.
      return pcNew;
    }
  }
  
  /**
   * Maps single points between the caller's system and the rotated system, using the graph's
   * bounding rectangle at the moment of the call. The result therefore depends on when the helper
   * calls it.
   */
  public final class PointTransformer {

	  private LayoutGraph context;
	  
	  PointTransformer(LayoutGraph context) {
		  this.context = context;
	  }
	  
	  /**
	   * Rotates backward, then applies the same flag-dependent mirror used in restoreNodes.
	   */
	  public Point unrotatePoint(Point p) {
		  Rectangle bounds = this.context.getRectangle();
		  p = rotatePointBackward(p);
		  if (hasFlag(orientation)) {
		        if (isOrientationRotated()) {
		        	return flipVertically(p, bounds);
		        }
		        else {
		        	return flipHorizontally(p, bounds);
		        }	        	
		  }		  
		  return p;
	  }

	  /**
	   * Rotates forward, then mirrors vertically for quarter turns or horizontally otherwise, but
	   * only when hasFlag is true for the current orientation.
	   */
	  public Point rotatePoint(Point p) {
		  Rectangle bounds = this.context.getRectangle();
		  p = rotatePointForward(p);
		  if (hasFlag(orientation)) {
			  if (isOrientationRotated()) {
				  return flipVertically(p, bounds);
			  }
			  else {
				  return flipHorizontally(p, bounds);
			  }	        	
		  }		  
		  return p;
	  }
	  
  }
}
