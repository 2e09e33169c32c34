package app.layout.orthogonal;

import app.geometry.Point;
import app.geometry.Segment;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;

/**
 * Keeps the route segments of a layer ordered by coordinate, plus per-side coordinate estimates
 * and a second ordered list of "extra" segments used for overlap tests.
 */
class RoutePath extends BoxNode {

	static class EstimatedCoord {
		public double coord; // estimated coordinate
		public double length;

		public Node anchor;
		public boolean fixed;

		/**
		 * The parameters are c, the estimated coordinate, and l, the length.
		 */
		EstimatedCoord(double c, double l) {
			coord = c;
			length = l;
		}

		public String toString() {
			return "c=" + coord + "/l=" + length;
		}
	}

	static class RouteSegment {
		public final Edge edge;
		public final double from, to; // endings of the segment
		public double coord; // position of the segment

		public Segment graph;

		/**
		 * Constructs a new RouteSegment.
		 */
		RouteSegment(Edge edge, double coord, double from, double to) {
			this.edge = edge;
			this.coord = coord;
			// ensure ascending order:
			double _from = Math.max(from, to);
			this.from = Math.min(from, to);
			this.to = _from;
		}

		/**
		 * Sets the segment's coordinate
		 */
		private void setCoord(double coord) {
			this.coord = coord;
		}

		public void setGraph(Segment seg) {
			graph = seg;
		}

		public Segment getGraph() {
			return graph;
		}

		public String toString() {
			return "[e=" + edge + "; coord=" + coord + "; from=" + from
					+ "; to=" + to + "]";
		}

	}

	/**
	 * List of RouteSegment objects, sorted by coordinate
	 */
	private LinkedItemList segments;

	/**
	 * Lists of estimated coordinates. Contains EstimatedCoord objects.
	 */
	private LinkedItemList[] estimates = new LinkedItemList[2];

	private boolean reversed;

	private LinkedItemList extraSegments;

	private boolean extraDirty = false;

	private int cachedBends = -1;

	/**
	 * Layer constructor.
	 * 
	 * @param lowerBound
	 *            layer's lower bound
	 * @param upperBound
	 *            layer's upper bound
	 * @param minBound
	 *            region's lower bound
	 * @param maxBound
	 *            region's upper bound
	 */
	public RoutePath(double lowerBound, double upperBound, double minBound,
			double maxBound, boolean vertical) {
		// The box runs from its lower corner to its upper corner: across from lowerBound to
		// upperBound, along from minBound to maxBound.
		super(vertical ? lowerBound : minBound, vertical ? minBound : lowerBound,
				vertical ? upperBound : maxBound, vertical ? maxBound : upperBound, vertical);
	}

	double getLowerBound() { return getStartCoord(); }

	double getUpperBound() { return getEndCoord(); }

	double getMinBound() { return getStartOffset(); }

	double getMaxBound() { return getEndOffset(); }

	/**
	 * Adds a segment within this node.
	 */
	public void addSegment(Edge edge, double coord, double from, double to) {
		// Segments outside the layer's lower..upper range are dropped. Their ends are clipped to
		// the region's min..max bounds instead. With min=0 and max=100, ends 120 and -5 become
		// 0..100.
		if (coord < getLowerBound() || coord > getUpperBound())
			return; // coordinate does not affect this layer
		else {
			// ensure ascending order
			double _from = Math.min(from, to);
			double _to = Math.max(from, to);

			// truncate ends to region's length
			if (_from < getMinBound())
				_from = getMinBound();
			if (_to > getMaxBound())
				_to = getMaxBound();

			RouteSegment addSeg = null;
			if (segments != null) {
				boolean add = true;
				// Keeps the list ascending by coordinate. At an equal coordinate the new segment
				// goes after other edges' segments. A second segment of the same edge at the same
				// coordinate is ignored.
				for (ListCell n = segments.firstNode(); n != null && add; n = segments
						.nextNode(n)) {
					if ((((RouteSegment) n.getValue()).coord < coord)
							|| (((RouteSegment) n.getValue()).coord == coord && ((RouteSegment) n
									.getValue()).edge != edge)) {
						// lower coordinate or other edge at the same
						// coordinate: keep searching
					} else if (((RouteSegment) n.getValue()).coord == coord) {
						// edge already has a segment at this coordinate
						add = false;
					} else {
						addSeg = new RouteSegment(edge, coord, _from, _to);
						n = segments.insertBefore(addSeg, n);
						add = false;
					}
				}
				// No entry had a higher coordinate, so the segment belongs at the end.
				if (add) {
					// append to right end of list
					addSeg = new RouteSegment(edge, coord, _from, _to);
					segments.add(addSeg);
				}
			} else {
				segments = new LinkedItemList();
				addSeg = new RouteSegment(edge, coord, _from, _to);
				segments.add(addSeg);
			}
		}
	}

	/**
	 * Prints debugging information of the segments to System.out.
	 */
	public void dump() {
		if (segments == null)
			return;

		System.out.println("rp = " + this);
		for (Cursor i = segments.cursor(); i.hasNext();) {
			RouteSegment rseg = (RouteSegment) i.element();
			System.out.println("  reg seg = " + rseg);
			i.remove();
		}
	}

	/**
	 * Returns a cursor over the segments, or null if no segment was added.
	 */
	public Cursor segmentIterator() {
		if (segments != null)
			return segments.cursor();
		else
			return null;
	}

	/**
	 * Removes the segment to be found at the given coordinate.
	 * 
	 * @param pos
	 *            coordinate where to look for segment
	 * @param leftTop
	 *            whether the segment starts at the lower or ends at the upper
	 *            region bound
	 */
	public void removeSegmentAtCoord(double pos, boolean leftTop) {
		// Coordinates and bounds are compared with exact double equality. At most one segment is
		// removed.
		if (segments == null)
			return;

		double minBound = getMinBound();
		double maxBound = getMaxBound();
		boolean remove = false;
		for (Cursor i = segments.cursor(); i.hasNext() && !remove;) {
			RouteSegment rseg = (RouteSegment) i.element();
			// leftTop selects segments whose start equals the region's min bound; otherwise,
			// segments whose end equals the max bound.
			if (leftTop ? rseg.from == minBound : rseg.to == maxBound)
				if (pos == rseg.coord) {
					segments.removeAtCursor(i);
					remove = true;
				}
			i.remove();
		}
	}

	/**
	 * Removes the segment of the given edge to be found at the given
	 * coordinate.
	 * 
	 * @param e
	 *            edge corresponding to requested segment
	 * @param pos
	 *            coordinate of requested segment
	 * @param leftTop
	 *            whether the segment starts at the lower or ends at the upper
	 *            region bound
	 */
	public void removeSegmentOfEdge(Edge e, double pos, boolean leftTop) {
		if (segments == null)
			return;

		double minBound = getMinBound();
		double maxBound = getMaxBound();
		boolean remove = false;
		for (Cursor i = segments.cursor(); i.hasNext() && !remove;) {
			RouteSegment rseg = (RouteSegment) i.element();
			if (leftTop ? rseg.from == minBound : rseg.to == maxBound)
				if (e == rseg.edge)
					if (pos == rseg.coord) {
						segments.removeAtCursor(i);
						remove = true;
					}
			i.remove();
		}
	}

	/**
	 * Method removes a given segment from the list.
	 */
	public void removeSegment(RouteSegment r) {
		if (segments == null)
			return;

		boolean remove = false;
		for (Cursor i = segments.cursor(); i.hasNext() && !remove;) {
			RouteSegment rseg = (RouteSegment) i.element();
			if (rseg == r) {
				segments.removeAtCursor(i);
				remove = true;
			}
			i.remove();
		}
	}

	/**
	 * Returns the first segment of the given edge that starts at the lower or
	 * ends at the upper region bound.
	 * 
	 * @param e
	 *            edge corresponding to requested segment
	 * @param leftTop
	 *            whether the segment starts at the lower or ends at the upper
	 *            region bound
	 */
	public RouteSegment findSegmentAtCoord(Edge e, boolean leftTop) {
		if (segments == null)
			return null;

		RouteSegment ret = null;
		double minBound = getMinBound();
		double maxBound = getMaxBound();
		boolean search = false;
		for (Cursor i = segments.cursor(); i.hasNext() && !search;) {
			RouteSegment rseg = (RouteSegment) i.element();
			if (leftTop ? rseg.from == minBound : rseg.to == maxBound)
				if (e == rseg.edge) {
					ret = rseg;
					search = true;
				}
			i.remove();
		}
		return ret;
	}

	/**
	 * Returns the last segment of the given edge.
	 * 
	 * @param e
	 *            edge corresponding to requested segment
	 */
	public RouteSegment findSegmentByEdge(Edge e) {
		if (segments == null)
			return null;

		RouteSegment ret = null;
		double minBound = getMinBound();
		double maxBound = getMaxBound();
		boolean search = false;
		// The loop runs to the end, so the segment returned is the last one of the edge in
		// coordinate order.
		for (Cursor i = segments.cursor(); i.hasNext();) {
			RouteSegment rseg = (RouteSegment) i.element();
			if (e == rseg.edge) {
				ret = rseg;
				search = true;
			}
			i.remove();
		}
		return ret;
	}

	public void replaceSegment(RouteSegment old, Point a, Point b) {
		if (segments == null)
			return;
		double from, to;

		// The segment's extent lies along the layer's axis, so y is used when vertical and x
		// otherwise.
		if (vertical) {
			from = Math.min(a.y, b.y);
			to = Math.max(a.y, b.y);
		} else {
			from = Math.min(a.x, b.x);
			to = Math.max(a.x, b.x);
		}
		// truncate ends to region's length
		from = Math.max(from, getMinBound());
		to = Math.min(to, getMaxBound());

		// Edge and coordinate are kept, so writing the new segment into the old cell keeps the
		// list sorted. If old is not in the list, nothing changes.
		RouteSegment repSeg = new RouteSegment(old.edge, old.coord, from, to);
		boolean rep = true;
		for (ListCell n = segments.firstNode(); n != null && rep; n = segments
				.nextNode(n)) {
			if (n.getValue() == old) {
				// cell found; replace value
				n.setValue(repSeg);
				rep = false;
			}
		}
	}

	/**
	 * Moves a segment to another coordinate.
	 * 
	 * @param seg
	 *            segment to be moved
	 * @param pos
	 *            new coordinate of segment
	 */
	public void moveSegment(RouteSegment seg, double pos) {
		if (segments == null)
			return;
		if (pos < getLowerBound() || pos > getUpperBound())
			return; // coordinate does not affect this layer
		// else: coord is valid; continue
		else if (pos == seg.coord)
			return;
		// else: coord is not yet correct; continue

		if (pos < seg.coord) {
			// coordinate gets smaller; continue comparison from beginning
			boolean ins = false;
			ListCell n = segments.firstNode();
			while (n != null && !ins) {
				if ((((RouteSegment) n.getValue()).coord < pos)
						|| (((RouteSegment) n.getValue()).coord == pos && ((RouteSegment) n
								.getValue()).edge != seg.edge)) {
					n = segments.nextNode(n);
				} else {
					// If the same edge already has a segment at pos, no second one is inserted.
					if (((RouteSegment) n.getValue()).coord != pos) {
						seg.setCoord(pos);
						segments.insertBefore(seg, n);
					}
					ins = true;
				}
			}
			// remove the old entry of the segment behind the stop position
			boolean rem = false;
			while (n != null && !rem) {
				if (n.getValue() == seg) {
					segments.removeNode(n);
					rem = true;
				} else
					n = segments.nextNode(n);
			}
		} else {
			// remove segment
			boolean rem = false;
			ListCell n = segments.firstNode();
			while (n != null && !rem) {
				if (n.getValue() == seg) {
					segments.removeNode(n);
					rem = true;
				} else
					n = segments.nextNode(n);
			}

			// find position of insertion (continue from the removed cell)
			boolean ins = false;
			while (n != null && !ins) {
				if ((((RouteSegment) n.getValue()).coord < pos)
						|| (((RouteSegment) n.getValue()).coord == pos && ((RouteSegment) n
								.getValue()).edge != seg.edge)) {
					n = segments.nextNode(n);
				} else {
					// If the same edge already has a segment at pos, the moved segment is not put
					// back. The list then keeps only the existing one.
					if (((RouteSegment) n.getValue()).coord != pos) {
						seg.setCoord(pos);
						n = segments.insertBefore(seg, n);
					}
					ins = true;
				}
			}
			// segment has not been inserted, yet -> add to end
			if (!ins) {
				// append to right end of list
				seg.setCoord(pos);
				segments.add(seg);
			}
		}
	}

	/**
	 * Returns coordinate of first segment. Returns NaN if no segment in layer
	 * available.
	 */
	public double firstCoord() {
		if (segments == null || segments.isEmpty())
			return Double.NaN;
		else
			return ((RouteSegment) segments.firstValue()).coord;
	}

	/**
	 * Returns coordinate of last segment. Returns NaN if no segment in layer
	 * available.
	 */
	public double lastCoord() {
		if (segments == null || segments.isEmpty())
			return Double.NaN;
		else
			return ((RouteSegment) segments.lastValue()).coord;
	}

	/**
	 * Returns number of recorded estimations.
	 */
	public int estimateCount(boolean left) {
		// Index 0 holds the left estimates and index 1 the right ones.
		int c = left ? 0 : 1;
		if (estimates[c] == null)
			return 0;
		else
			return estimates[c].size();
	}

	/**
	 * Adds given estimation to internal list.
	 * 
	 * @return reference to EstimatedCoord object
	 */
	public EstimatedCoord addEstimate(double coord, double length, boolean left) {
		int c = left ? 0 : 1;
		if (estimates[c] == null)
			estimates[c] = new LinkedItemList();
		EstimatedCoord addCoord = new EstimatedCoord(coord, length);
		estimates[c].add(addCoord);
		return addCoord;
	}

	/**
	 * Removes estimated coordinates at given position.
	 */
	public void removeEstimatesAt(double coord) {
		// At most one estimate per side is removed, and only one whose coordinate equals coord
		// exactly.
		for (int i = 0; i < 2; ++i) {
			if (estimates[i] != null) {
				for (Cursor n = estimates[i].cursor(); n.hasNext();) {
					double c = ((EstimatedCoord) n.element()).coord;
					if (coord == c) {
						estimates[i].removeAtCursor(n);
						break;
					} else
						n.remove();
				}
			}
		}
	}

	/**
	 * Returns list of estimated coordinates.
	 */
	public LinkedItemList getEstimates(boolean left) {
		int c = left ? 0 : 1;
		return estimates[c];
	}

	public void dumpEstimates(boolean left) {
		System.out.println("____DEBUG_printEstCoordsSpaceInfos()");
		int c = left ? 0 : 1;
		if (estimates[c] == null) {
			System.out.println("  no estimated coords[" + c + "] available");
			return;
		}

		System.out.println("  estimated coords[" + c + "] = " + estimates[c]);
	}

	/**
	 * Sets the "reversed" flag of the layer.
	 */
	public void setReversed(boolean reversed) {
		this.reversed = reversed;
	}

	/**
	 * Returns the "reversed" flag of the layer.
	 */
	public boolean isReversed() {
		return reversed;
	}

	public void clearEstimates(boolean left) {
		int c = left ? 0 : 1;
		if (estimates[c] != null) {
			estimates[c].clear();
		}
	}

	public void addExtraSegment(RouteSegment rseg) {
		if (rseg.coord < getMinBound() || rseg.coord > getMaxBound())
			return; // coordinate does not affect this layer
		// The coordinate is checked against the region's min..max, and the ends are clipped to the
		// layer's lower..upper. A segment that only touches the layer at one bound is skipped.
		if (rseg.to <= getLowerBound() || rseg.from >= getUpperBound()) {
			return; // segment does not affect current layer
		}

		// cut segment ends
		double _from = Math.max(getLowerBound(), rseg.from);
		double _to = Math.min(getUpperBound(), rseg.to);

		RouteSegment addSeg = null;
		if (extraSegments != null) {
			boolean add = true;
			// Same ordering and per-edge duplicate rule as addSegment.
			for (ListCell n = extraSegments.firstNode(); n != null && add; n = extraSegments
					.nextNode(n)) {
				if ((((RouteSegment) n.getValue()).coord < rseg.coord)
						|| (((RouteSegment) n.getValue()).coord == rseg.coord && ((RouteSegment) n
								.getValue()).edge != rseg.edge)) {
					// lower coordinate or other edge at the same coordinate:
					// keep searching
				} else if (((RouteSegment) n.getValue()).coord == rseg.coord) {
					// edge already has a segment at this coordinate
					add = false;
				} else {
					addSeg = new RouteSegment(rseg.edge, rseg.coord, _from, _to);
					n = extraSegments.insertBefore(addSeg, n);
					add = false;
				}
			}
			if (add) {
				// append to right end of list
				addSeg = new RouteSegment(rseg.edge, rseg.coord, _from, _to);
				extraSegments.add(addSeg);
			}
		} else {
			extraSegments = new LinkedItemList();
			addSeg = new RouteSegment(rseg.edge, rseg.coord, _from, _to);
			extraSegments.add(addSeg);
			extraDirty = true;
		}
	}

	/**
	 * Returns whether a given position lies on a segment of another edge in
	 * the extra segments list at the given coordinate.
	 * 
	 * @param from
	 *            position to test
	 * @param coord
	 *            coordinate of the segments
	 * @param e
	 *            edge whose own segments are ignored
	 * @return whether an overlapping segment was found
	 */
	public boolean hasOverlap(double from, double coord, Edge e) {
		if (extraSegments == null)
			return false;

		boolean found = false;
		boolean quit = false;
		for (Cursor i = extraSegments.cursor(); i.hasNext() && !quit;) {
			RouteSegment rseg = (RouteSegment) i.element();
			if (rseg.coord == coord && rseg.edge != e) {
				// Both ends are inclusive, so a position equal to a segment end counts as an
				// overlap.
				if (from >= rseg.from && from <= rseg.to) {
					found = true;
					quit = true;
				}
			}
			// Entries are ascending by coordinate, so once one passes coord no later entry can
			// match.
			if (rseg.coord > coord)
				quit = true; // da sortiert...
			i.remove();
		}
		return found;
	}

	public void clearExtraSegments() {
		if (extraSegments != null) {
			if (extraDirty)
				extraSegments.clear();
		}
	}

	public int countBends(DataProvider tailCont, DataProvider headCont) {
		if (cachedBends != -1)
			return cachedBends;
		if (segments == null)
			return 0;

		int bends = 0;
		// Starts below the lower bound so the first segment always counts. addSegment only stores
		// coordinates within the layer's bounds.
		double lastCoord = getLowerBound() - 1;
		for (Cursor i = segments.cursor(); i.hasNext();) {
			RouteSegment rseg = (RouteSegment) i.element();
			// Since the list is ascending, this counts distinct coordinates. Coordinates 2, 2, 5
			// give 2.
			if (rseg.coord > lastCoord) { // count each new coordinate once
				++bends;
				lastCoord = rseg.coord;
			}
			i.remove();
		}
		return bends;
	}
}
