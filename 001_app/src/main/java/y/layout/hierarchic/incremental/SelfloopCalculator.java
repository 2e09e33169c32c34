package y.layout.hierarchic.incremental;

import app.geometry.PiecewiseLinear;
import app.geometry.Point;
import app.geometry.Rect;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.layout.PortConstraint;
import java.util.ArrayList;
import java.util.List;

/**
 * Computes the paths of the self-loops of a node. It uses one SlotLayout
 * per node side to place the self-loop segments so that they do not
 * overlap each other.
 *
 * @see SlotLayout
 */

public class SelfloopCalculator {
  private List entries = new ArrayList(60);
  private SelfloopEdge[] entryArray = new SelfloopEdge[60];

  /**
   * Data provider key used to provide the minimum node distance.
   * {@link #getNodeDistance(app.layout.LayoutGraph,app.graph.Node)} obtains access
   * to this data provider, and, if yes, get the distance as a
   * <code>double</code> value.
   * If no data provider key is found the default value is used, see
   * {@link #SelfloopCalculator(double, double)}.
   * @see #SelfloopCalculator(double, double)
   */
  public static final Object NODE_DISTANCE_KEY = "y.layout.hierarchic.incremental.SelfloopCalculator.MINIMUM_NODE_DISTANCE_DPKEY";

  /**
   * Data provider key used to provide the minimum distance between the
   * first segment of a self-loop and the node's border.
   * {@link #getFirstSegmentLength(app.layout.LayoutGraph,app.graph.Edge)} obtains access
   * to this data provider, and, if yes, get the distance as a
   * <code>double</code> value.
   * If no data provider key is found the default value is used, see
   * {@link #SelfloopCalculator(double, double)}.
   * @see #SelfloopCalculator(double, double)
   */
  public static final Object FIRST_SEGMENT_LENGTH_KEY = "y.layout.hierarchic.incremental.SelfloopCalculator.MINIMUM_FIRST_SEGMENT_LENGTH_DPKEY";

  /**
   * Data provider key used to provide the minimum distance between the
   * last segment of a self-loop and the node's border.
   * {@link #getLastSegmentLength(app.layout.LayoutGraph,app.graph.Edge)} obtains access
   * to this data provider, and, if yes, get the distance as a
   * <code>double</code> value.
   * If no data provider key is found the default value is used, see
   * {@link #SelfloopCalculator(double, double)}.
   * @see #SelfloopCalculator(double, double)
   */
  public static final Object LAST_SEGMENT_LENGTH_KEY = "y.layout.hierarchic.incremental.SelfloopCalculator.MINIMUM_LAST_SEGMENT_LENGTH_DPKEY";

  /**
   * Data provider key used to provide the minimum distance between different
   * self-loops of a node.
   * {@link #getEdgeDistance(app.layout.LayoutGraph,app.graph.Edge)} obtains access
   * to this data provider, and, if yes, get the distance as a
   * <code>double</code> value.
   * If no data provider key is found the default value is used, see
   * {@link #SelfloopCalculator(double, double)}.
   * @see #SelfloopCalculator(double, double)
   */
  public static final Object EDGE_DISTANCE_KEY = "y.layout.hierarchic.incremental.SelfloopCalculator.MINIMUM_EDGE_DISTANCE_DPKEY";

  static final Object SOURCE_LENGTH_KEY = FIRST_SEGMENT_LENGTH_KEY;

  static final Object TARGET_LENGTH_KEY = LAST_SEGMENT_LENGTH_KEY;

  static final Object SIDE_LENGTH_KEY = EDGE_DISTANCE_KEY;

  private double defaultFirstSegmentLength;
  private double defaultLastSegmentLength;
  private double defaultEdgeDistance;

  /**
   * Create a new SelfloopCalculator which uses the parameters provided by values
   * of lastSegmentLength and edgeDistance.
   * @see #FIRST_SEGMENT_LENGTH_KEY
   * @see #LAST_SEGMENT_LENGTH_KEY
   * @see #EDGE_DISTANCE_KEY
   * @see #NODE_DISTANCE_KEY
   */
  public SelfloopCalculator(double lastSegmentLength, double edgeDistance) {
    this.defaultEdgeDistance = edgeDistance;
    // A single length serves as the default for both the first and last segments, as the
    // constructor takes only lastSegmentLength.
    defaultFirstSegmentLength = this.defaultLastSegmentLength = lastSegmentLength;
  }

  
  /**
   * Computes polylines in edges' paths for all self-looping edges
   * incident to node
   *
   * @param graph The LayoutGraph
   * @param node The node that has self-loops attached
   */
  public void collectSelfloops( final LayoutGraph graph, Node node,
      DataProvider sourceConstraints, DataProvider targetConstraints ) {
    SelfloopEdge selfEdge;
    int count = 0;
    for ( Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge() ) {
      if ( e.isSelfloop() ) {
        // Entries are reused across calls to avoid allocating per node, so the list may hold stale
        // SelfloopEdge objects beyond count. Only the first count entries are valid for this node,
        // and every field is overwritten before use.
        if ( entries.size() > count ) {
          selfEdge = (SelfloopEdge)entries.get( count );
        } else {
          selfEdge = new SelfloopEdge();
          entries.add( selfEdge );
        }
        selfEdge.edge = e;
        // A missing or unconstrained source side defaults to 3 (left) and a target side to 0
        // (top). Without port constraints a loop therefore leaves on the left and enters on the
        // top, which is shape 1.
        selfEdge.sourceSide = OrthogonalEdgeRouter.sideOf(
            (PortConstraint) sourceConstraints.get( e ), 3 );
        selfEdge.targetSide = OrthogonalEdgeRouter.sideOf(
            (PortConstraint) targetConstraints.get( e ), 0 );
        ++ count;
      }
    }

    if ( count > 0 ) {
      computeSelfloopPlacement( graph, node, count, null );
    }
  }

  public void collectSelfloopsFromBundle(final LayoutGraph graph, Node node, final LinkedItemList bundle,
                                         final DataProvider sourceConstraints, final DataProvider targetConstraints) {
    collectSelfloopsFromList(graph, node, bundle.firstNode(), sourceConstraints, targetConstraints, null);
  }

  void collectSelfloopsFromList(final LayoutGraph graph, Node node, ListCell cell,
                                final DataProvider sourceConstraints, final DataProvider targetConstraints, final PiecewiseLinear[] placements) {
    SelfloopEdge selfEdge;
    int count = 0;
    while (cell != null) {
      final Edge e = (Edge) cell.getValue();
      if ( e.isSelfloop() ) {
        if ( entries.size() > count ) {
          selfEdge = (SelfloopEdge)entries.get( count );
        } else {
          selfEdge = new SelfloopEdge();
          entries.add( selfEdge );
        }
        selfEdge.edge = e;
        // A null constraint provider makes both sides 3, so the loop is same-sided (shape 0). This
        // differs from the non-null default of 0 for the target side.
        selfEdge.sourceSide = sourceConstraints == null ? 3 : OrthogonalEdgeRouter.sideOf(
            (PortConstraint) sourceConstraints.get( e ), 3 );
        selfEdge.targetSide = targetConstraints == null ? 3 : OrthogonalEdgeRouter.sideOf(
            (PortConstraint) targetConstraints.get( e ), 0 );
        ++ count;
      }
      cell = cell.getNext();
    }

    if ( count > 0 ) {
      computeSelfloopPlacement( graph, node, count, placements );
    }
  }

  /*
   * Compute positions for edges' paths that will build a non-overlapping
   * envelope around node.
   *
   * @param graph The LayoutGraph
   * @param node The node that has self-loops attached
   * @param entryCount the number of selfloops of node
   * @param placements optional paths for each node side that must be avoided by the selfloops
   */
  private void computeSelfloopPlacement( final LayoutGraph graph, Node node, int entryCount, final PiecewiseLinear[] placements ) {
    // Obtain arrays of self-loop edges
    entryArray = (SelfloopEdge[])entries.toArray( entryArray );

    // Obtain node geometry
    NodeLayout layout = graph.getNodeLayout( node );

    SlotLayout[] slotLayouts = new SlotLayout[4];
    double minSegmentLength, edgeDistance, nodeDistance;
    minSegmentLength = 1d;
    nodeDistance = getNodeDistance(graph, node);

    for ( int i = 0; i < 4; ++ i ) {
      slotLayouts[i] = new SlotLayout();
      slotLayouts[i].setBaseOffset( nodeDistance );
      // Each side starts with a flat path at offset 0 over the whole axis. Any given placement is
      // merged in with maxInPlace, so slots are pushed at least as far out as that obstacle.
      PiecewiseLinear path = new PiecewiseLinear(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
      if(placements != null && placements.length > i && placements[i] != null) {
        final PiecewiseLinear tmp = placements[i];
        final PiecewiseLinear relPath = new PiecewiseLinear(-Double.MAX_VALUE, Double.MAX_VALUE, 0);
        // transform the given path into the coordinate system of side i
        switch (i) {
          case 0:
            // The shift is temporary; the matching offset after the loop restores tmp. Callers
            // therefore see the placements array unchanged, but this is not thread-safe against
            // concurrent use of the same arrays.
            tmp.offsetX(- layout.getWidth() * 0.5d);
            for(PiecewiseLinear.Segment s = tmp.last(); s != null; s = s.getPrev()) {
              relPath.insertSegment(tmp.getSegmentX(s), tmp.getNextX(s), -tmp.getSegmentY(s));
            }
            tmp.offsetX(layout.getWidth() * 0.5d);
            break;
          case 1:
            tmp.offsetX(- layout.getHeight() * 0.5d);
            tmp.offsetY(-layout.getWidth());
            for(PiecewiseLinear.Segment s = tmp.last(); s != null; s = s.getPrev()) {
              relPath.insertSegment(tmp.getSegmentX(s), tmp.getNextX(s), tmp.getSegmentY(s));
            }
            tmp.offsetY(layout.getWidth());
            tmp.offsetX(layout.getHeight() * 0.5d);
            break;
          case 2:
            tmp.offsetX(- layout.getWidth() * 0.5d);
            tmp.offsetY(-layout.getHeight());
            for(PiecewiseLinear.Segment s = tmp.last(); s != null; s = s.getPrev()) {
              relPath.insertSegment(-tmp.getNextX(s), -tmp.getSegmentX(s), tmp.getSegmentY(s));
            }
            tmp.offsetY(layout.getHeight());
            tmp.offsetX(layout.getWidth() * 0.5d);
            break;
          case 3:
            tmp.offsetX(- layout.getHeight() * 0.5d);
            for(PiecewiseLinear.Segment s = tmp.last(); s != null; s = s.getPrev()) {
              relPath.insertSegment(-tmp.getNextX(s), -tmp.getSegmentX(s), -tmp.getSegmentY(s));
            }
            tmp.offsetX(layout.getHeight() * 0.5d);
            break;
        }
        path.maxInPlace(relPath);
      }
      slotLayouts[i].setSlotPath(path);
    }

    // Compute spacing between slots and offsets for each edge
    double defaultSlotOffset = (Math.max(layout.getWidth(), layout.getHeight()) + 50) * 4;
    double slotOffset = defaultSlotOffset;

    PortOffsetCalculator portOffsets = PortOffsetCalculator.create( graph );

    for ( int i = 0; i < entryCount; ++ i ) {
      SelfloopEdge selfEdge = entryArray[ i ];
      // Side indices are 0 top, 1 right, 2 bottom, 3 left, matching the cases below. Adding 4
      // before masking with 3 keeps the result in 0..3 when targetSide is smaller than sourceSide.
      // For example, source 3 (left) and target 0 (top) give (4 + 0 - 3) & 3 = 1, the next side
      // clockwise. The values 0, 1, 2 and 3 select the same-side, clockwise, opposite-side and
      // counter-clockwise branches.
      int shape = ( 4 + selfEdge.targetSide - selfEdge.sourceSide ) & 3;
      int side = selfEdge.sourceSide & 1;
      final boolean sourceHorizontal = side == 0;
      final boolean targetHorizontal = (selfEdge.targetSide & 1) == 0;
      Point srcp = graph.getSourcePort( selfEdge.edge );
      Point tgtp = graph.getTargetPort( selfEdge.edge );
      edgeDistance = getEdgeDistance(graph, selfEdge.edge);
      final double s1 = getFirstSegmentLength(graph, selfEdge.edge);
      final double s2 = getLastSegmentLength(graph, selfEdge.edge);

      // Register the loop's segments at the slot layouts of the sides it touches
      final double[] port_offsets = new double[2];
      switch( shape ) {
      case 0: // source and target on the same side
        switch( selfEdge.sourceSide ) {
        case 1: // RIGHT
          // The coordinates passed to addEdgeSegment are in the side's clockwise local axis. This
          // is why the bottom side negates x and the left side negates y, and why the left and top
          // sides swap the two port offsets.
          portOffsets.calculate( graph, selfEdge.edge, (byte) 1, port_offsets, false, srcp.y < tgtp.y );
          slotLayouts[selfEdge.sourceSide].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[0]), Math.max(edgeDistance, port_offsets[1]), srcp.y, true, tgtp.y, true).bound
              = Math.max(s1, s2);
          break;
        case 2: // BOTTOM
          portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, srcp.x < tgtp.x);
          slotLayouts[selfEdge.sourceSide].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[0]), Math.max(edgeDistance, port_offsets[1]), -srcp.x, true, -tgtp.x, true).bound
              = Math.max(s1, s2);
          break;
        case 3: // LEFT
          portOffsets.calculate( graph, selfEdge.edge, (byte) 1, port_offsets, false, srcp.y < tgtp.y);
          slotLayouts[selfEdge.sourceSide].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[1]), Math.max(edgeDistance, port_offsets[0]), -srcp.y, true, -tgtp.y, true).bound
              = Math.max(s1, s2);
          break;
        default: // TOP
          portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, srcp.x < tgtp.x );
          slotLayouts[selfEdge.sourceSide].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[1]), Math.max(edgeDistance, port_offsets[0]), srcp.x, true, tgtp.x, true).bound
              = Math.max(s1, s2);
        }
        break;
      case 1: // target on the next side clockwise
        switch( selfEdge.sourceSide ) {
        case 1: { // RIGHT
          // s5 and s6 put the corner end of each segment at plus or minus slotOffset, past every
          // real port on the side. The segment is therefore treated as spanning to the node's
          // corner.
          final double s3 = srcp.y, s4 = -tgtp.x, s5 = slotOffset - tgtp.x, s6 = -slotOffset + srcp.y;
          final Rect bbox = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, false );
          // The clearance is how far the target side's port group extends beyond the corner the
          // loop turns around. The source segment's bound is raised to that value so the turn
          // clears those neighbouring ports.
          final double clearance = Math.max( 0d, bbox.width - layout.getWidth() * 0.5d - s4 );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s3, true, s5, true).bound
              = Math.max(s1, clearance);
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[0]), Math.max(edgeDistance, port_offsets[1]), s4, true, s6, true).bound
              = s2;
          break;
        }
        case 2: { // BOTTOM
          final double s3 = -srcp.x, s4 = -tgtp.y, s5 = slotOffset - tgtp.y, s6 = -slotOffset - srcp.x;
          final Rect bbox = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, false );
          final double clearance = Math.max( 0d, bbox.width - layout.getWidth() * 0.5d + s3 );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[0]), Math.max(edgeDistance, port_offsets[1]), s3, true, s5, true).bound
              = s1;
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s4, true, s6, true).bound
              = Math.max(s2, clearance);
          break;
        }
        case 3: { // LEFT
          final double s3 = -srcp.y, s4 = tgtp.x, s5 = slotOffset + tgtp.x, s6 = -slotOffset - srcp.y;
          final Rect bbox = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, true );
          final double clearance = Math.max( 0d, bbox.width - layout.getWidth() * 0.5d - s4 );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s3, true, s5, true).bound
              = Math.max(s1, clearance);
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[1]), Math.max(edgeDistance, port_offsets[0]), s4, true, s6, true).bound
              = s2;
          break;
        }
        default: { // TOP
          final double s3 = srcp.x, s4 = tgtp.y, s5 = slotOffset + tgtp.y, s6 = -slotOffset + srcp.x;
          final Rect bbox = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, true );
          final double clearance = Math.max( 0d, bbox.width - layout.getWidth() * 0.5d + s3 );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[1]), Math.max(edgeDistance, port_offsets[0]), s3, true, s5, true).bound
              = s1;
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s4, true, s6, true).bound
              = Math.max(s2, clearance);
        }
        }
        break;
      case 2: { // craned
        final double[] target_offsets = new double[2];
        switch( selfEdge.sourceSide ) {
        case 1: { // RIGHT
          final double s3 = srcp.y, s4 = -tgtp.y, s5 = slotOffset - tgtp.y, s6 = -slotOffset + srcp.y;
          final Rect bbox = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, false );
          // For the opposite-side shape the loop spans the whole node width along the middle side.
          // The clearance is measured against the full width rather than the half width.
          final double clearance = Math.max( 0d, bbox.width - layout.getWidth() );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s3, true, s5 + slotOffset, true).bound
              = Math.max(s1, clearance);
          // For a side index, sourceSide + 1 & 3 parses as (sourceSide + 1) & 3, the side
          // clockwise after the source. The middle segment of the craned loop is registered there.
          slotLayouts[ selfEdge.sourceSide + 1 & 3 ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[0]), Math.max(edgeDistance, port_offsets[1]), s5, true, s6, true).bound
              = s2;
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s4, true, s6 - slotOffset, true).bound
              = s2;
          break;
        }
        case 2: { // BOTTOM
          final double s3 = -srcp.x, s4 = tgtp.x, s5 = slotOffset + tgtp.x, s6 = -slotOffset - srcp.x;
          final Rect bbox1 = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, false, (byte) 2 );
          final Rect bbox2 = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, target_offsets, true, true, (byte) 1 );
          final double clearance = Math.max(
              Math.max(0d, bbox1.width - layout.getWidth() * 0.5d + s3),
              bbox2.width - layout.getWidth() * 0.5d - s4 );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[0]), Math.max(edgeDistance, port_offsets[1]), s3, true, s5 + slotOffset, true).bound
              = s1;
          slotLayouts[ selfEdge.sourceSide + 1 & 3 ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s5, true, s6, true).bound
              = Math.max(s2, clearance);
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, target_offsets[1]), Math.max(edgeDistance, target_offsets[0]), s4, true, s6 - slotOffset, true).bound
              = s2;
          break;
        }
        case 3: { // LEFT
          final double s3 = -srcp.y, s4 = tgtp.y, s5 = slotOffset + tgtp.y, s6 = -slotOffset - srcp.y;
          final Rect bbox = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, true );
          final double clearance = Math.max( 0d, bbox.width - layout.getWidth() );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s3, true, s5 + slotOffset, true).bound
              = Math.max(s1, clearance);
          slotLayouts[ selfEdge.sourceSide + 1 & 3 ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[1]), Math.max(edgeDistance, port_offsets[0]), s5, true, s6, true).bound
              = s2;
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s4, true, s6 - slotOffset, true).bound
              = s2;
          break;
        }
        default: { // TOP
          final double s3 = srcp.x, s4 = -tgtp.x, s5 = slotOffset - tgtp.x, s6 = -slotOffset + srcp.x;
          final Rect bbox1 = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, true, (byte) 2 );
          final Rect bbox2 = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, target_offsets, true, false, (byte) 1 );
          final double clearance = Math.max(
              Math.max(0d, bbox1.width - layout.getWidth() * 0.5d + s3),
              bbox2.width - layout.getWidth() * 0.5d - s4 );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[1]), Math.max(edgeDistance, port_offsets[0]), s3, true, s5 + slotOffset, true).bound
              = s1;
          slotLayouts[ selfEdge.sourceSide + 1 & 3 ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s5, true, s6, true).bound
              = Math.max(s2, clearance);
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, target_offsets[0]), Math.max(edgeDistance, target_offsets[1]), s4, true, s6 - slotOffset, true).bound
              = s2;
        }
        }
        break;
      }
      case 3: // target on the next side counter-clockwise
        switch( selfEdge.sourceSide ) {
        case 1: { // RIGHT
          final double s3 = srcp.y, s4 = tgtp.x, s5 = -slotOffset + tgtp.x, s6 = slotOffset + srcp.y;
          final Rect bbox = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, false );
          final double clearance = Math.max( 0d, bbox.width - layout.getWidth() * 0.5d + s4 );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s3, true, s5, true).bound
              = Math.max(s1, clearance);
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[1]), Math.max(edgeDistance, port_offsets[0]), s4, true, s6, true).bound
              = s2;
          break;
        }
        case 2: { // BOTTOM
          final double s3 = -srcp.x, s4 = tgtp.y, s5 = -slotOffset + tgtp.y, s6 = slotOffset - srcp.x;
          final Rect bbox = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, true );
          final double clearance = Math.max( 0d, bbox.width - layout.getWidth() * 0.5d - s3 );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[0]), Math.max(edgeDistance, port_offsets[1]), s3, true, s5, true).bound
              = s1;
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s4, true, s6, true).bound
              = Math.max(s2, clearance);
          break;
        }
        case 3: { // LEFT
          final double s3 = -srcp.y, s4 = -tgtp.x, s5 = -slotOffset - tgtp.x, s6 = slotOffset - srcp.y;
          final Rect bbox = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, true );
          final double clearance = Math.max( 0d, bbox.width - layout.getWidth() * 0.5d + s4 );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s3, true, s5, true).bound
              = Math.max(s1, clearance);
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[0]), Math.max(edgeDistance, port_offsets[1]), s4, true, s6, true).bound
              = s2;
          break;
        }
        default: { // TOP
          final double s3 = srcp.x, s4 = -tgtp.y, s5 = -slotOffset - tgtp.y, s6 = slotOffset + srcp.x;
          final Rect bbox = portOffsets.calculate( graph, selfEdge.edge, (byte) 0, port_offsets, true, false );
          final double clearance = Math.max( 0d, bbox.width - layout.getWidth() * 0.5d - s3 );
          slotLayouts[ selfEdge.sourceSide ].
              addEdgeSegment( selfEdge, minSegmentLength, Math.max(edgeDistance, port_offsets[1]), Math.max(edgeDistance, port_offsets[0]), s3, true, s5, true).bound
              = s1;
          slotLayouts[ selfEdge.targetSide ].
              addEdgeSegment( selfEdge, minSegmentLength, edgeDistance, s4, true, s6, true).bound
              = Math.max(s2, clearance);
        }
        }
      }
    }

    // Apply computed slot positions
    for ( int i = 0; i < 4; ++ i ) {
      // All segments must be registered on every side before apply is called. Slot positions
      // depend on the full set of overlapping segments, so getSlotPosition is valid only after
      // this.
      slotLayouts[i].apply();
    }

    // Build final paths for edges
    Point q1;
    Point q2;
    for ( int i = 0; i < entryCount; ++ i ) {
      // slotOffset is decremented per edge but is not read again in this loop.
      slotOffset -= 20d;
      SelfloopEdge selfEdge = entryArray[i];
      EdgePath path = graph.getEdgePath( selfEdge.edge );
      path.clear();
      int shape = (4 + selfEdge.targetSide - selfEdge.sourceSide) & 3;
      final int sourceSlot = selfEdge.sourceSide;
      final int targetSlot = selfEdge.targetSide;
      final boolean sourceHorizontal = (selfEdge.sourceSide & 1) == 0;
      final boolean targetHorizontal = (selfEdge.targetSide & 1) == 0;
      Point srcp = graph.getSourcePort( selfEdge.edge );
      Point tgtp = graph.getTargetPort( selfEdge.edge );
      switch( shape ) {
      case 0: // source and target on the same side
        // The slot position is the outward distance from the node border on that side.
        // computeSegmentPoint turns it, together with the port's offset from the node centre, into
        // an absolute point.
        q1 = computeSegmentPoint( layout, srcp, sourceSlot, slotLayouts[ selfEdge.sourceSide ].getSlotPosition( selfEdge ) );
        path.lineTo( q1.x, q1.y );
        q2 = computeSegmentPoint( layout, tgtp, targetSlot, slotLayouts[ selfEdge.targetSide ].getSlotPosition( selfEdge ) );
        path.lineTo( q2.x, q2.y );
        break;
      case 1: // target on the next side clockwise
        q1 = computeSegmentPoint( layout, srcp, sourceSlot, slotLayouts[ selfEdge.sourceSide ].getSlotPosition( selfEdge ) );
        path.lineTo( q1.x, q1.y );
        q2 = computeSegmentPoint( layout, tgtp, targetSlot, slotLayouts[ selfEdge.targetSide ].getSlotPosition( selfEdge ) );
        // This bend point joins the two perpendicular segments at the corner. Its coordinates come
        // from the source point on one axis and the target point on the other, depending on which
        // side is horizontal.
        if( targetHorizontal ) {
          path.lineTo( q1.x, q2.y );
        } else {
          path.lineTo( q2.x, q1.y );
        }
        path.lineTo( q2.x, q2.y );
        break;
      case 2: // craned
        q1 = computeSegmentPoint( layout, srcp, sourceSlot, slotLayouts[ selfEdge.sourceSide ].getSlotPosition( selfEdge ) );
        q2 = computeSegmentPoint( layout, tgtp, targetSlot, slotLayouts[ selfEdge.targetSide ].getSlotPosition( selfEdge ) );
        // compute offset for the segment on the side following the source side
        double offset = slotLayouts[ selfEdge.sourceSide + 1 & 3 ].getSlotPosition( selfEdge );
        path.lineTo( q1.x, q1.y );
        switch( selfEdge.sourceSide ) {
        case 0: // TOP
          // The middle segment runs parallel to the side after the source side, at that side's
          // slot offset outside the node border. It joins the source and target stubs on opposite
          // sides.
          path.lineTo( layout.getX() + layout.getWidth() + offset, q1.y );
          path.lineTo( layout.getX() + layout.getWidth() + offset, q2.y );
          break;
        case 1: // RIGHT
          path.lineTo( q1.x, layout.getY() + layout.getHeight() + offset );
          path.lineTo( q2.x, layout.getY() + layout.getHeight() + offset );
          break;
        case 2: // BOTTOM
          path.lineTo( layout.getX() - offset, q1.y );
          path.lineTo( layout.getX() - offset, q2.y );
          break;
        case 3: // LEFT
          path.lineTo( q1.x, layout.getY() - offset );
          path.lineTo( q2.x, layout.getY() - offset );
        }
        path.lineTo( q2.x, q2.y );
        break;
      case 3: // target on the next side counter-clockwise
        q1 = computeSegmentPoint( layout, srcp, sourceSlot, slotLayouts[ selfEdge.sourceSide ].getSlotPosition( selfEdge ) );
        path.lineTo( q1.x, q1.y );
        q2 = computeSegmentPoint( layout, tgtp, targetSlot, slotLayouts[ selfEdge.targetSide ].getSlotPosition( selfEdge ) );
        if( targetHorizontal ) {
          path.lineTo( q1.x, q2.y );
        } else {
          path.lineTo( q2.x, q1.y );
        }
        path.lineTo( q2.x, q2.y );
      }
    }
  }

  /**
   * Get the initial length that is appended to first segments of generated
   * edge paths.
   * @param edge edge that may provide a custom first segment length value
   * @return minimal initial segment length specific to the given edge
   * @see #FIRST_SEGMENT_LENGTH_KEY
   */
  protected double getFirstSegmentLength(final LayoutGraph graph, Edge edge) {
    DataProvider dp = graph.getDataProvider(FIRST_SEGMENT_LENGTH_KEY);
    // When a provider is registered it is used for every edge, and the default is ignored even for
    // edges it holds no value for.
    return dp != null ? dp.getDouble(edge) : defaultFirstSegmentLength;
  }

  /**
   * Get the initial length that is appended to last segments of generated
   * edge paths.
   * @param edge edge that may provide a custom last segment length value
   * @return minimal last segment length specific to the given edge
   * @see #LAST_SEGMENT_LENGTH_KEY
   */
  protected double getLastSegmentLength(final LayoutGraph graph, Edge edge) {
    DataProvider dp = graph.getDataProvider(LAST_SEGMENT_LENGTH_KEY);
    return dp != null ? dp.getDouble(edge) : defaultLastSegmentLength;
  }

  /**
   * Get the distance that is appended to the generated edge paths.
   * @param edge edge that may provide a custom distance value
   * @return minimal distance between different paths of the node's self loops
   * @see #EDGE_DISTANCE_KEY
   */
  protected double getEdgeDistance(final LayoutGraph graph, Edge edge) {
    DataProvider dp = graph.getDataProvider(EDGE_DISTANCE_KEY);
    return dp != null ? dp.getDouble(edge) : defaultEdgeDistance;
  }

  /**
   * Get the distance that is added between self loops and the surrounding nodes.
   * @param node node that may provide a custom distance value
   * @return the minimal distance between the node and the self loop segment with maximal offset
   * @see #NODE_DISTANCE_KEY
   */
  protected double getNodeDistance(final LayoutGraph graph, Node node) {
    DataProvider dp = graph.getDataProvider(NODE_DISTANCE_KEY);
    // Without a provider, the node distance is the largest of the default spacing values. This
    // keeps the outermost slot at least as far out as any single segment needs.
    return dp != null ? dp.getDouble(node) : Math.max(defaultEdgeDistance, Math.max(defaultFirstSegmentLength, defaultLastSegmentLength));
  }

  /**
   * p is relative to the node centre. offset is the outward distance from the border on the given
   * side; a positive value always moves the point away from the node.
   */
  static final Point computeSegmentPoint( NodeLayout nl, Point p, int side, double offset ) {
    switch( side ) {
    case 1: // RIGHT
      return new Point ( nl.getX() + nl.getWidth() + offset, nl.getY() + nl.getHeight() * 0.5d + p.y );
    case 2: // BOTTOM
      return new Point( p.x + nl.getX() + nl.getWidth() * 0.5d, nl.getY() + nl.getHeight() + offset );
    case 3: // LEFT
      return new Point( nl.getX() - offset, nl.getY() + nl.getHeight() * 0.5d + p.y );
    default: // TOP
      return new Point( p.x + nl.getX() + nl.getWidth() * 0.5d, nl.getY() - offset );
    }
  }

  /**
   * sourceSide and targetSide hold side indices 0 to 3 as returned by PortSides.toSide.
   */
  final static class SelfloopEdge {
    Edge edge;
    int sourceSide;
    int targetSide;
  }
}
