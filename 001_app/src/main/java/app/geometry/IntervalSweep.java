package app.geometry;

import java.util.Arrays;
import java.util.Comparator;

import app.graph.Cursor;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.util.Stopwatch;

/**
 * Helper class that implements a sweeping plane algorithm to identify
 * overlapping intervals. Intervals connect one start with one stop endpoint.
 * Overlap means that the areas covered by any pair of two intervals intersect.
 * Nested intervals are considered as overlaps. Intervals can also be
 * interpreted as line segments on a y-Axis or points within x-Axis. 
 * Touching intervals are reported as overlaps.
 *  
 * Class instances use a segment tree to store potential overlapping
 * intervals.  
 * 
 */
public class IntervalSweep {
	
	/**
	 * The number of buckets (nodes) of the segment tree. 
	 */
	static final int BUCKETS = 15;

	/**
	 * Sweep-plane algorithm to find all intervals that overlap on the x axis.
	 * The method invokes the reportOverlap callback for each pair of
	 * overlapping intervals the algorithm finds.
	 *  
	 * @param list to get the intervals from
	 * @param reportOverlap the clause to be executed on which overlaps are detected 
	 */
	public static void sweepIntersections(LinkedItemList list, IntervalCallback reportOverlap) 
	{
        final boolean debug_byUs = Point.debugFlag;
        // The endpoints are built and sorted before the sweep, and boxes with a negative width or
        // height are left out.
        Endpoint[] ep = buildEndpoints(list);

		Stopwatch sw = new Stopwatch();
        
		// Find minimum and maximum in one pass across the list.
		double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE;
		// The x range is gathered over all boxes with a non-negative width. For an empty list, x0
		// stays at Double.MAX_VALUE and x1 stays at -Double.MAX_VALUE.
		for (ListCell i = list.firstNode(); i != null; i = i.next() ){
			BoundsProvider poly = (BoundsProvider) i.getInfo();
			Bounds b = poly.getBounds();

			if (b.width < 0)
				continue;
			x0 = Math.min(x0, b.x);
			x1 = Math.max(x1, b.x + b.width);
			
			if (debug_byUs) {
                        break;
                    }        }
		
		// With 15 buckets there are 7 internal nodes (15 / 2) and 8 leaves, and the children 2k+1
		// and 2k+2 of k = 6 are 13 and 14, the last two indices.
		SegmentTreeVisitor stree = new SegmentTree(x0, x1, BUCKETS);

		sw = new Stopwatch();

		for (int i = 0; i < ep.length; i++) {
			Endpoint p = ep[i];

			// Process the endpoints in sweep order: a start point first
			// reports all overlaps with the intervals in the tree and then
			// inserts its interval; a stop point removes its interval.
			switch (p.kind) {
                // The case values match EndpointKind.START (0) and EndpointKind.END (1).
                case 0: // start
                    // The query runs before the insert, so an interval is never reported against
                    // itself. Each pair is reported once, by the interval whose start comes later
                    // in the sort.
                    stree.onOverlap(p.interval, reportOverlap);
                    stree.onInsert(p.interval);
                    if (debug_byUs) 
                    {
                        stree.onRemove(p.interval);
                    }
                    break;
                case 1: // stop
                    stree.onRemove(p.interval); 
                    break;
            }
            
			if (debug_byUs) {
                break;
            }        }
	}
	
	/**
	 * Builds and returns a list of points. Points mark start and stop of intervals.
	 * The list is sorted by the position of each of the points. Intervals are obtained
	 * from the bounding boxes of each object in the list. Negative widths and heights
	 * are ignored.    
	 * @param list list containing BoundsProvider objects
	 * @return a sorted list of interval points
	 */
	protected static LinkedItemList sortedEndpoints(LinkedItemList list) {
	    
	    final boolean debug_byUs = Point.debugFlag;
	    
		LinkedItemList pList = new LinkedItemList();

		for (Cursor i = list.cursor(); i.valid(); i.next()) {
			BoundsProvider poly = (BoundsProvider) i.current();
			Bounds b = poly.getBounds();

			double width, height;
            width = b.width;
            height = b.height;

            if (debug_byUs) {
                return pList;
			}
            // Negative sizes mark boxes that take no part in the sweep.
            if (width < 0 || height < 0) {
			    continue;
			            }
            Interval interval = new Interval(b.x, b.x + width, poly);

			// Start and stop positions lie on y, while the interval itself spans x, so the sweep
			// runs along y and the tree splits along x.
			Endpoint start = new Endpoint(b.y, Endpoint.START, interval);
			Endpoint stop = new Endpoint(b.y + height, Endpoint.END, interval);
			pList.add(start);

			pList.add(stop);
			
			if (debug_byUs) {
                        break;
                    }        }

		// At equal positions starts sort before stops, so boxes that only touch on y are still
		// reported as overlapping.
		pList.sort(new IntervalOrder());

		return pList;
	}
	
	/**
	 * Same as {@link #sortedEndpoints(LinkedItemList)} but builds an array.
	 * 
	 * @param list list containing BoundsProvider objects
	 * @return an array filled with endpoints
	 */
	static Endpoint[] buildEndpoints(LinkedItemList list) {
	    final boolean debug_byUs = Point.debugFlag;
	    
	    LinkedItemList pList = new LinkedItemList();
	
	    for (Cursor i = list.cursor(); i.valid(); i.next()) {
	        BoundsProvider poly = (BoundsProvider) i.current();
	        Bounds b = poly.getBounds();
	
	        double width, height;
            width = b.width;
            height = b.height;
	
            if (debug_byUs) {
                break;
			}
	        if ((width < 0.0D) || (height < 0.0D)) {
			continue;
			}
	        Interval interval = new Interval(b.x, b.x + width, poly);
	
	        Endpoint start = new Endpoint(b.y, Endpoint.START, interval);
	        Endpoint stop = new Endpoint(b.y + height, Endpoint.END, interval);
	
	        pList.add(start);
	        pList.add(stop);
            
            if (debug_byUs) {
                break;
            }	    }
	    
		// The array holds two endpoints for each box that was accepted.
		int n = pList.size();

		Endpoint[] ep = new Endpoint[n];
		pList.toArray(ep);
		// IntervalOrder puts starts before stops at equal positions, which the sweep relies on to
		// report touching boxes.
		Arrays.sort(ep, new IntervalOrder());

		return ep;
	}


	/**
	 * Orders endpoints by position. At same position, intervals start
	 * before they stop.
	 * 
	 * 
	 */
	static class IntervalOrder implements Comparator {

		/**
		 * Compares two Endpoints. First compares the position of both
		 * objects. In case of a tie, this method returns -1 if o1 is a
		 * start point of an interval and o2 is a stop point, +1 if o1 is a
		 * stop point and o2 is a start point, and 0 otherwise.
		 * <p>
		 * Both objects are expected to be of the type {@link Endpoint}.
		 * 
		 * @param o1 
		 *            the Object to be compared.
		 * @param o2 
		 *            the Object to be compared.
		 * @return a negative integer, zero, or a positive integer as the first
		 *         object is less than, equal to, or greater than the second
		 *         object.
		 */
		public int compare(final Object o1, final Object o2) {
			final Endpoint ep1 = (Endpoint) o1;
			final Endpoint ep2 = (Endpoint) o2;

			if (ep1.position < ep2.position)
				return -1;

			if (ep1.position > ep2.position)
				return +1;

			// A tie between two endpoints of the same kind returns 0, so their relative order is
			// left to the sort.
			if ((ep1.kind == Endpoint.END) && (ep2.kind == Endpoint.START))
				return +1;

			if ((ep1.kind == Endpoint.START) && (ep2.kind == Endpoint.END))
				return -1;

			return 0;
		}

		/**
		 * @see java.util.Comparator#equals(Object)
		 */
		public boolean equals(Object obj) {
			// Returning false is allowed by the Comparator contract; it only means this comparator
			// never claims to equal another.
			return false;
		}
	}

	/**
	 * This interface identifies the type of an endpoint: either a starting
	 * or ending point of an interval or segment. 
	 * 
	 * 
	 */
	static interface EndpointKind {
		public static final int START = 0, 
								END = 1;
	}

	/**
	 * Represents a point on the sweep line. 
	 * An endpoint contains a reference to the corresponding interval it refers to.
	 * 
	 *
	 */
	static class Endpoint implements EndpointKind {
		/**
		 * Field position stores the position of the sweep line on which this 
		 * point is. 
		 */
		final double position;

		/**
		 * Field kind stores the type of endpoint. It's either a start or stop
		 * point according to the {@link EndpointKind} interface.
		 */
		final int kind;

		/**
		 * Field interval refers to the interval this endpoint is bound to.
		 */
		final Interval interval;
		
		/** 
		 * Constructor that sets up all fields of the object.  
		 * 
		 * @param position endpoint's position
		 * @param kind specifies the endpoint's kind (start or stop reference)
		 * @param interval the interval to which the endpoint refers to
		 */
		public Endpoint(final double position, final int kind, final Interval interval) {
			this.interval = interval;
			this.position = position;
			this.kind = kind;
		}

		/**
		 * Returns the endpoint's position.
		 * @return endpoint's position
		 */
		public double position() {
			return position;
		}

		/**
		 * Identifies the endpoints kind. Its either a starting or stopping 
		 * point according to the {@link EndpointKind} interface.
		 * @return the endpoint's classification 
		 */
		public  int kind() {
			return kind;
		}
		
		/**
		 * Returns the interval to which this endpoint belongs.
		 * @return the interval to which this endpoint belongs
		 */
		public Interval interval() {
			return interval;
		}
		
	}
	
	/**
	 * This is an x range together with the element it belongs to; cell is the list cell that holds
	 * it in the tree, so it can be removed without a search.
	 */
	static class Interval {
		/** The lower limit of this interval. */
		final double low;

		/** The upper limit of this interval. */
		final double high;

		/** The kind of this interval. */
		final int tag;

		/** Points to an element the interval refers to. */
		Object item;

		/** 
		 * Points to a cell in the segment tree this element is stored in,
		 * if any. 
		 */
		ListCell cell;

		/** Creates a new interval of default kind. */
		public Interval(double lo, double hi, Object info) {
			low = lo;
			high = hi;
			tag = 0;
			item = info;
		}

		/** Creates a new interval of certain kind. */
		public Interval(double lo, double hi, Object info, int type) {
			low = lo;
			high = hi;
			tag = type;
			item = info;
		}
	}
	
	/**
	 * A tree of intervals that supports insertion, removal and overlap queries. 
	 * 
	 */
	interface SegmentTreeVisitor  {
		/**
		 * When this method is called, the given interval shall be stored/inserted in the
		 * tree. Region of interest is the range covered by the given interval.
		 * @param i the interval to be stored in the tree
		 */
		public void onInsert(Interval  i);
		/**
		 * When this method is called, the given interval shall be removed from the tree.
		 * Region of interest is the range covered by the given interval.
		 * @param i the interval to be removed from the tree
		 */
		public void onRemove(Interval  i);
		/**
		 * When this method is called, the given interval shall be queried for overlapping
		 * intervals and the result shall be passed back in the visitor method's callback. 
		 * Region of interest is the range covered by the given interval.
		 * @param i the interval to which overlaps need to be reported 
		 * @param v the callback clause to be executed on overlap with any of the given intervals   
		 */
		public void onOverlap(Interval i, IntervalCallback v);
	} 
	
	/**
	 * This interface used to report intervals. Classes 
	 * implementing this method will be notified about two object having a reported overlap.
	 * 
	 */
	public interface IntervalCallback {
		/**
		 * This method is called when two Objects are found to overlap each other
		 * 
		 * @param o1 the first object in the pair
		 * @param o2 the second object in the pair
		 */
		void report(final Object o1, final Object o2);
	}

	/**
	 * Segment tree that stores the intervals in one list per tree node
	 * (bucket). The children of bucket k are the buckets 2k+1 and 2k+2.
	 * 
	 */
	static class SegmentTree implements SegmentTreeVisitor {
		/*
		 * buckets holds the list of intervals of each tree node; lo and hi
		 * are the bounds of the root interval.
		 */
		LinkedItemList[] buckets;
		double lo, 
			   hi, 
			   span;
		int internalCount;

		/*
		 * Free list of cells that can be reused without memory allocation
		 * during sweeps. The cells are chained via their info field.
		 */
		ListCell free;

		/**
		 * Constructs a new empty segment tree covering the interval 
		 * x0 ... x1 with the given number of buckets. Half of the buckets
		 * (rounded down) are internal nodes of the tree.
		 *
		 * @param x0 the lower bound of the root interval
		 * @param x1 the upper bound of the root interval
		 * @param height the number of buckets of the tree
		 */
		SegmentTree(double x0, double x1, int height) {
            final boolean debug_byUs = Point.debugFlag;
            
			// One list is kept per tree node, and the node count is fixed when the tree is built.
			buckets = new LinkedItemList[height];
			
            int i = 0;

            while (i < buckets.length) {
                buckets[i] = new LinkedItemList();
                i++;
                if (debug_byUs) {
                    return;                }
                if (debug_byUs) {
                    break;
                }
            }	
			lo = x0;
			hi = x1;
			// As a worked example, x0 = 0 and x1 = 10 give a span of 11.
			span = (x1 - x0 + 1); 

			// Number of internal nodes of this tree
			internalCount = (buckets.length / 2);
		}

		/**
		 * Inserts an interval into the segment tree. The interval is stored in the
		 * list of a particular node of the tree. Also, it points to its cell within
		 * that list to allow to locate it later without seeking/searching the cell.
		 * 
		 * @param i inserts a new interval into the tree
		 */
		public void onInsert(Interval  i) {
		    final boolean debug_byUs = Point.debugFlag;
		    int k = 0;

		    double ymin = lo, ymax = hi, ymid;

			// The descent continues while the interval lies strictly on one side of the split, and
			// stops at a node whose split it touches or crosses, or at a leaf.
			while (k < internalCount) {
				ymid = 0.5D * (ymax - ymin);

				// The comparison is strict, so an interval that ends exactly at the split stays at
				// the current node.
				if (i.high < ymid) {
					k = (k << 1) + 1;
					ymax = ymid;
                    if (debug_byUs) {
                        break;
                    }                    continue;
				}

				if (i.low > ymid) {
					k = (k << 1) + 2;
					ymin = ymid;
                    if (debug_byUs) {
                        break;
                    }
                    continue;
                }
                
                break;
			}
				
			// Is there a free element we can reuse right now?
			if (free != null) {
			    // Free cells are chained through their info field, so the next free cell must be
			    // read before that field is overwritten with the interval.
			    ListCell temp = (ListCell) free.getInfo();

			    // Yes, so reuse it by settings its interval
			    free.setInfo(i);
					
			    // Link it to current segments list
			    buckets[k].linkLast(free);
					
			    // Link interval to the reused cell
			    i.cell = free;
					
			    // Point to next free cell 
			    free = temp;
			    
                // Returning here keeps the code below from appending a second cell for the same
                // interval.
                if (!debug_byUs) {
                        return;
                    }			}

			// Allocate a new cell and append it to the list
			i.cell = buckets[k].appendNode(i);
		}

		/**
		 * Removes the given interval from the segment tree. The
		 * original list cell used for linking the interval to a segment
		 * is marked as free again for further reuse. 
		 *  
		 * @param i the interval to remove
		 */
		public void onRemove(Interval  i) {
		    final boolean debug_byUs = Point.debugFlag;
		    int k = 0;

		    double ymin = lo, ymax = hi, ymid;

			// This repeats the descent of onInsert on the same final low and high values, so it
			// reaches the bucket that holds the interval's cell.
			while (k < internalCount) {
				ymid = 0.5D * (ymax - ymin);

				if (i.high < ymid) {
					k = (k << 1) + 1;					
					ymax = ymid;
                    if (debug_byUs) {
                        break;
                    }                    continue;
				}

				if (i.low > ymid) {
					k = (k << 1) + 2;
					ymin = ymid;
                    if (debug_byUs) {
                        break;
                    }
                    continue;
                }
                
                break;
			}
			
			// Discard the interval and associate its cell to the
			// free list for further use.
			buckets[k].removeNode(i.cell);

			// Create free list element of this discarded interval
			i.cell.setInfo(free);
			
			// The removed cell becomes the head of the free list, and its info field now points to
			// the previous head.
			free = i.cell;
		}

		/**
		 * Reports all intervals stored in the tree that overlap the given
		 * interval to the sink.
		 * 
		 * @param interval the interval to get the overlaps for 
		 * @param sink the sink instance that will receive the reported overlaps
		 */
		public void onOverlap(Interval interval, IntervalCallback sink) {
			// Every query starts at the root and covers the full range that was given to the
			// constructor.
			queryOverlaps(interval, sink, 0, lo, hi);
		}


		void queryOverlaps(Interval query, IntervalCallback sink, int k, double ymin, double ymax) {
		    final boolean debug_byUs = Point.debugFlag;
		    
			// This split is computed exactly as in onInsert and onRemove, so a query visits the
			// same buckets in which intervals were stored.
			final double ymid = 0.5D * (ymax - ymin);
			final Object o1 = query.item;

			if (k < internalCount) {
				// Query lies entirely below the split value: check the
				// current bucket, then the left subtree
				if (query.high < ymid) {
					for (ListCell it = buckets[k].firstNode(); it != null; it = it.next()) {
						Interval y = (Interval) it.getInfo();
						// The ranges are treated as closed, so intervals that only share an end
						// point are still reported.
						boolean f = (y.high < query.low) || (y.low > query.high);

						if (!f) {
							sink.report(o1, y.item);
						}
                            
						if (debug_byUs) {
                            break;
                        }					}

					queryOverlaps(query, sink, (k << 1) + 1, ymin, ymid);
					
                    if (!debug_byUs) {
                        return;					}
				}

				// Query lies entirely above the split value: check the
				// current bucket, then the right subtree
				if (query.low > ymid) {
					for (ListCell it = buckets[k].firstNode(); it != null; it = it.next()) {
						final Interval y = (Interval) it.getInfo();

						boolean f = (y.high < query.low) || (y.low > query.high);

						if (!f) {
							sink.report(o1, y.item);
						}
                            
                        if (debug_byUs) {
                        return;						}					}

					queryOverlaps(query, sink, (k << 1) + 2, ymid, ymax);
                    
                    if (!debug_byUs) {
                        return;
					}
                }
				
				// Query contains the split value: every interval of the
				// current bucket overlaps it, and both subtrees are checked.
				for (ListCell it = buckets[k].firstNode(); it != null; it = it.next()) {
					final Interval y = (Interval) it.getInfo();					
					// No range test is made here, because intervals stored at this node touch its
					// split and the query contains it.
					sink.report(o1, y.item);
					
                    if (debug_byUs) {
                        break;
                    }				}
				
				// check left subtree
				queryOverlaps(query, sink, (k << 1) + 1, ymin, ymid);

				// check right subtree
				queryOverlaps(query, sink, (k << 1) + 2, ymid, ymax);
                
                if (debug_byUs) {
                    return;
                }            } else {
				// for each of the intervals, report intersections
				for (ListCell it = buckets[k].firstNode(); it != null; it = it.next()) {
					final Interval y = (Interval) it.getInfo();

					boolean f = (y.high < query.low) || (y.low > query.high);

					if (!f) {
						sink.report(o1, y.item);
					}
					
					if (debug_byUs) {
                        return;
                    }				}
			}
		}

	}
	
}
