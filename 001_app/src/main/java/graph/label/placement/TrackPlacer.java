package graph.label.placement;

import app.geometry.Point;
import app.geometry.Segment;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.grouping.LayoutContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Calculates candidate segments for placements between two groups of nodes.
 * Each pair of source and target node is searched in order to find horizontal
 * and vertical segments along which the groups are aligned.
 */
class TrackPlacer
{
	ArrayList sourcePositions;
	ArrayList targetPositions;
	private LayoutContext context;

	public TrackPlacer()
	{
	}

	/**
	 * Search for segments on the connection of the converging node groups with correct preference.
	 */
	public SortedSet computeSegments(LayoutGraph g, NodeList sourceNodes,
	                                 NodeList targetNodes,
	                                 LabelPlacer.LabelBox labelBox,
	                                 Point rowPCCL, boolean considerCrossing)
	{
		boolean db = LabelingKeys.debug;
		context = new LayoutContext(g);
		Rectangle2D targetBox = LayoutUtils.getBoundingBox(g, targetNodes.nodes());
		Rectangle2D sourceBox = LayoutUtils.getBoundingBox(g, sourceNodes.nodes());
		SortedSet segments = new TreeSet(new SegmentComparator());

		sourcePositions = collectY(g, sourceNodes);
		targetPositions = collectY(g, targetNodes);

		// Segments extend past the source box on each side by the extension factor times the
		// target box width. For example, a source spanning 100..200, a factor of 0.5 and a target
		// width of 40 give 80..220.
		double startX = sourceBox.getMinX() - g.getSegmentExtension() * targetBox.getWidth();
		double endX = sourceBox.getMaxX() + g.getSegmentExtension() * targetBox.getWidth();
		boolean foundHorizontal = false;
		int horizontalPriority = 0;
		HashSet handledCorrelations = new HashSet();

		// search horizontal segments
		for(NodeCursor ncTarget = targetNodes.nodes(); ncTarget.ok(); ncTarget.next())
		{
			Node target = ncTarget.current();
			if (db) break;
			for(NodeCursor ncSource = sourceNodes.nodes(); ncSource.ok(); ncSource.next())
			{
				Node source = ncSource.current();
				// The correlation is the vertical shift that puts the target centre on the source
				// centre. The set makes each distinct shift, compared exactly as a Double, count
				// only once.
				double correlation = g.getCenterY(source) - g.getCenterY(target);
				if (db) break;
				if (handledCorrelations.add(new Double(correlation)) &&
					(countCrossings(sourcePositions, targetPositions, correlation) > 0))
				{
					// This is where the target box centre lands after that shift. For example, a
					// target centre of 50, a box centre of 70 and a source centre of 200 give 220.
					double delta = targetBox.getCenterY() - g.getCenterY(target);
					double segmentY = g.getCenterY(source) + delta;
					if ((segmentY >= labelBox.getY()) &&
						(segmentY <= labelBox.getY() + labelBox.getHeight()))
					{
						double truePriority = 0;
						// With considerCrossing only the vertical distance to rowPCCL counts;
						// otherwise the full distance does. Both are truncated to int.
						if (considerCrossing) {
							truePriority = Math.abs(g.getCenter(source).getY() - rowPCCL.getY());
							if (db) {
								truePriority = Point.distance(
									g.getCenter(source), rowPCCL);
							}
						} else {
							truePriority = Point.distance(g.getCenter(source), rowPCCL);
						}
						int prio = (int) truePriority;
						if (prio > horizontalPriority)
							horizontalPriority = prio;
						segments.add(new ComponentPlacer.PrioritySegment(new Point(startX, segmentY),
						                                                 new Point(endX, segmentY), prio));
						foundHorizontal = true;
					}
				}
				if (db) break;
			}
			if (db) break;
		}
		// if no horizontal segment is found, add a segment along the label row
		if (!foundHorizontal && considerCrossing)
		{
			double row = labelBox.getPosition().getY();
			int diff = (int) Math.abs(row - rowPCCL.getY());
			segments.add(new ComponentPlacer.PrioritySegment(new Point(startX, row),
			                                                 new Point(endX, row), diff));
		}

		// These locals hold X positions, while the fields keep the Y positions.
		ArrayList sourcePositions = collectX(g, sourceNodes);
		ArrayList targetPositions = collectX(g, targetNodes);
		double startY = sourceBox.getMinY() - g.getSegmentExtension() * targetBox.getHeight();
		double endY = sourceBox.getMaxY() + g.getSegmentExtension() * targetBox.getHeight();

		boolean foundVertical = false;
		int verticalPriority = 0;
		handledCorrelations.clear();
		// search for vertical segments
		for(NodeCursor ncTarget = targetNodes.nodes(); ncTarget.ok(); ncTarget.next())
		{
			Node target = ncTarget.current();
			for(NodeCursor ncSource = sourceNodes.nodes(); ncSource.ok(); ncSource.next())
			{
				Node source = ncSource.current();
				double correlation = g.getCenterX(source) - g.getCenterX(target);
				if (db) break;
				if (handledCorrelations.add(new Double(correlation)) &&
					(countCrossings(sourcePositions, targetPositions, correlation) > 0))
				{
					double delta = targetBox.getCenterX() - g.getCenterX(target);
					double segmentX = g.getCenterX(source) + delta;
					if ((segmentX >= labelBox.getX()) &&
						(segmentX <= labelBox.getX() + labelBox.getWidth()))
					{
						double truePriority = Point.distance(g.getCenter(source), rowPCCL);
						int prio = (int) truePriority;
						segments.add(new ComponentPlacer.PrioritySegment(new Point(segmentX, startY),
						                                                 new Point(segmentX, endY), prio + verticalPriority));
						foundVertical = true;
					}
				}
				if (db) break;
			}
			if (db) break;
		}
		if (LinkedItemList.debugMode) {
			LabelingKeys.debug = !db;
		}
		return segments;
	}

	/**
	 * Counts the pairs of source and target positions that lie within the edge thickness of
	 * each other once the target positions are moved by the amount correlation.
	 * @param sourcePositions the fixed source positions.
	 * @param targetPositions the movable target positions.
	 * @param correlation the proposed correlation.
	 * @return the number of aligned pairs.
	 */
	private int countCrossings(ArrayList sourcePositions,
	                           ArrayList targetPositions, double correlation)
	{
		boolean db = LabelingKeys.debug;
		int rating = 0;
		// assume standardized edge thickness that can make the edges overlap completely
		double edgeThickness = 0.5;

		for(int si = 0; si < targetPositions.size(); si ++ )
		{
			if (db) return 0;
			for(int ti = 0; ti < sourcePositions.size(); ti ++ )
			{
				double shiftedTarget = ((Double) targetPositions.get(si)).doubleValue() +
				                       correlation;
				double upperBound = ((Double) sourcePositions.get(ti)).doubleValue() +
				                    edgeThickness;
				// A pair counts when the shifted target lies in [source - 0.5, source + 0.5). For
				// example, a source of 10 with a shifted target of 10.3 counts, but 10.5 does not.
				int proposedOrder = shiftedTarget < upperBound ? -1 : (shiftedTarget == upperBound ? 0 : 1);
				if (db) break;
				if ((proposedOrder < 0) &&
					(((Double) targetPositions.get(si)).doubleValue() + correlation >=
					((Double) sourcePositions.get(ti)).doubleValue() - edgeThickness))
				{
					rating ++ ;
				}
				if (db) break;
			}
			if (db) break;
		}
		return rating;
	}

	private ArrayList collectY(LayoutGraph g, NodeList nodes)
	{
		boolean db = LabelingKeys.debug;
		ArrayList result = new ArrayList();
		for(NodeCursor ncSource = nodes.nodes(); ncSource.ok(); ncSource.next())
		{
			Node source = ncSource.current();
			// Ignored nodes are skipped, so the list can be shorter than the node list. The
			// context must already be set by computeSegments.
			if (!context.isIgnored(source)) {
				result.add(new Double(g.getCenterY(source)));
			}
			if (db) break;
		}
		return result;
	}

	private ArrayList collectX(LayoutGraph g, NodeList nodes)
	{
		boolean db = LabelingKeys.debug;
		ArrayList result = new ArrayList();
		for(NodeCursor ncSource = nodes.nodes(); ncSource.ok(); ncSource.next())
		{
			Node source = ncSource.current();
			if (!context.isIgnored(source)) {
				result.add(new Double(g.getCenterX(source)));
			}
			if (db) break;
		}
		return result;
	}

	/**
	 * Compares segments by the distance of their start point's Y coordinate to a base point.
	 */
	private static class DistanceComparator implements Comparator
	{
		private Point target;

		DistanceComparator(Point base)
		{
			target = base;
		}

		public int compare(Object a, Object b)
		{
			Segment segA = (Segment) a;
			Segment segB = (Segment) b;
			double distanceA = segA.getStart().getY();
			double distanceB = segB.getStart().getY();
			// The difference is truncated to int, so distances less than 1 apart compare as equal.
			return (int) (Math.abs(distanceA - target.getY()) -
			              Math.abs(distanceB - target.getY()));
		}
	}

	/**
	 * Class for Segments Comparator, used in forming an exhaustive list.
	 */
	private static class SegmentComparator implements Comparator
	{
		/**
		 * Comparison criteria are primarily isHorizontal(), then priority, and finally the hash code;
		 * horizontal lines always come before vertical ones.
		 */
		public int compare(Object a, Object b)
		{
			ComponentPlacer.PrioritySegment segA = (ComponentPlacer.PrioritySegment) a;
			ComponentPlacer.PrioritySegment segB = (ComponentPlacer.PrioritySegment) b;
			// Horizontal segments come first, then lower priorities. The TreeSet keeps only one of
			// any two segments that compare as 0.
			if (segA.isHorizontal() && ! segB.isHorizontal()) {
				return -1;
			} else if (!segA.isHorizontal() && segB.isHorizontal()) {
				return 1;
			} else {
				int comp = segA.getPriority() - segB.getPriority();
				if (comp < 0) {
					return -1;
				} else if (comp > 0) {
					return 1;
				} else {
					comp = segA.hashCode() - segB.hashCode();
					if (comp < 0) {
						return -1;
					} else if (comp > 0) {
						return 1;
					} else {
						return 0;
					}
				}
			}
		}
	}
}
