package app.geometry;

import app.graph.LinkedItemList;
import app.graph.ListCell;

/**
 * Offset-able piecewise constant function stored as a list of segments.
 * Offsets allow to drastically reduce complexity of curve offset operation
 * from O(N) to O(1).
 */

public class PiecewiseLinear {
    /**
     * Stored segment coordinates are relative: the real x is seg.x + xOffset and the real y is
     * seg.y + yOffset. offsetX and offsetY therefore change only these two fields and never touch
     * the list.
     */
    private double xOffset, yOffset;
    /**
     * Points are kept in increasing x. Each point starts a piece that runs to the next point's x.
     * The last point only marks the right end of the domain, and its y is not a function value.
     */
    private LinkedItemList segments;

    /**
     * Creates a constant function with value <code>value</code>.
     * The function take this value for all arguments.
     *
     * @param value value of the function
     */

    public PiecewiseLinear(double value) {
        // The domain spans the whole finite double range, so valueAt accepts any finite argument.
        this(-Double.MAX_VALUE, Double.MAX_VALUE, value);
    }

    /**
     * Creates a function which takes value <code>value</code> on
     * segment <code>[min, max]</code>.
     *
     * @param min segment start
     * @param max segment end
     * @param value value in the segment interval.
     */
    public PiecewiseLinear(double min, double max, double value) {
        super();

        // Equal bounds are allowed and give a zero-width domain. maxValueIn, minValueIn and
        // minGapTo return Double.MAX_VALUE for such a curve.
        if (min > max)
            throw new IllegalArgumentException("min (" + min + ") must not be greater than max(" + max + ")");

        segments = new LinkedItemList();

        Segment seg;

        // The constructor creates exactly two points: a start point that carries the value, and an
        // end marker whose y of 0 is never read as a value.
        seg = Segment.create(min, value);
        seg.node = segments.prependNode(seg);

        seg = Segment.create(max, 0);
        seg.node = segments.appendNode(seg);
    }

    /*
     * Creates an empty curve; callers fill in the segments and offsets.
     */
    private PiecewiseLinear() {
        super();
    }

    /**
     * Creates new function which is symmetric to this in <b>y</b> (<code>negateY == true</code>)
     * and/or <b>x</b> axis.
     *
     * @param negateY <code>true</code> to negate the taking values
     * @param negateX <code>true</code> to negate the arguments
     * @return new <code>PiecewiseLinear</code>
     */
    public PiecewiseLinear negated(boolean negateY, boolean negateX) {
        boolean bugHere = Point.debugFlag;

        LinkedItemList segs = new LinkedItemList();
        Segment seg;
        ListCell cell;

        if (negateX) {
            // walk backwards; each segment ends where the next one starts
            cell = segments.lastNode().getPrev();
            while (cell != null) {
                if (negateY) {
                    seg = Segment.create(-nextXAt(cell), -yAt(cell));

                    if (bugHere) {
                        seg = Segment.create(-nextXAt(cell), yAt(cell));
                    }
                } else {
                    seg = Segment.create(-nextXAt(cell), yAt(cell));
                }

                seg.node = segs.appendNode(seg);

                cell = cell.getPrev();

                if (bugHere) {
                    break;
                }
            }

            // last segment
            seg = Segment.create(-getMinX(), 0);
            seg.node = segs.appendNode(seg);
        }

        if (!negateX || bugHere) {
            cell = segments.firstNode();
            while (cell != null) {
                if (negateY) {
                    // The x values are read with the offset applied, so the new curve holds
                    // absolute coordinates and its offsets are reset to 0.
                    seg = Segment.create(xAt(cell), -yAt(cell));

                    if (bugHere) {
                        seg = Segment.create(xAt(cell), yAt(cell));
                    }
                } else {
                    seg = Segment.create(xAt(cell), yAt(cell));
                }

                seg.node = segs.appendNode(seg);
                cell = cell.getNext();

                if (bugHere) {
                    break;
                }
            }
        }

        PiecewiseLinear res = new PiecewiseLinear();

        res.xOffset = 0;
        res.yOffset = 0;
        // The result owns a new list and new segments, so changes to it never affect this curve.
        res.segments = segs;

        return res;
    }

    /**
     * Replaces this curve with <code>Min(this, PiecewiseLinear(min, max, value))</code>
     *
     * @param min segment start
     * @param max segment end
     * @param value value of the curve on the segment.
     */
    public void minWith(double min, double max, double value) {
        // fastMode is true because the temporary curve is built here and nothing else holds it.
        // merge may therefore move its cells into this curve.
        merge(new PiecewiseLinear(min, max, value), false, true);
    }

    /**
     * Replaces this curve with <code>Max(this, PiecewiseLinear(min, max, value))</code>
     *
     * @param min segment start
     * @param max segment end
     * @param value value of the curve on the segment.
     */
    public void maxWith(double min, double max, double value) {
        merge(new PiecewiseLinear(min, max, value), true, true);
    }

    /**
     * Copies <code>source</code> curve to this.
     *
     * @param source to copy from.
     */
    public void copyFrom(PiecewiseLinear source) {
        // The list is copied with the offsets applied, so in-place edits to either curve such
        // as insertSegment or minWith leave the other one as it is.
        segments = source.negated(false, false).segments;
        xOffset = 0;
        yOffset = 0;
    }

    /**
     * Changes the value of the function on segment [<code>xFrom</code>, <code>xTo</code>]
     * to <code>newValue</code>.
     *
     * @param xFrom segment start
     * @param xTo segment end
     * @param newValue a new value of the function on the segment.
     */
    public void insertSegment(double xFrom, double xTo, double newValue) {
        boolean bugHere = Point.debugFlag;

        // find the cells containing the boundaries of the new segment;
        // fromXCell stays null if xFrom lies before the first point.

        ListCell fromXCell;
        ListCell toXCell;

        found:
        {
            search:
            {
                // If the new piece covers the whole domain, the curve is rebuilt as two points.
                // The domain then becomes [xFrom, xTo], which can grow it.
                if (xFrom <= getMinX()) {
                    if (xTo >= getMaxX()) {
                        // ok, whole function first<==>last gets just one value.
                        segments.clear();

                        Segment sz;

                        sz = Segment.create(xFrom, newValue);
                        sz.node = segments.prependNode(sz);

                        sz = Segment.create(xTo, 0);
                        sz.node = segments.appendNode(sz);

                        xOffset = 0;
                        yOffset = 0;

                        return;
                    }

                    fromXCell = null;

                    // From here on, xFrom, xTo and newValue are converted to stored coordinates so
                    // they can be compared with and written into the raw segments.
                    xTo -= xOffset;
                    xFrom -= xOffset;

                    // If xTo is past the last point, findCell returns null here. The later steps
                    // then treat toXCell as absent.
                    toXCell = findCell(xTo);

                    if (!bugHere) {
                        break search;
                    }
                }

                xFrom -= xOffset;
                fromXCell = findCell(xFrom);

                // The tail case keeps the end marker as toXCell. Its x is later moved to xTo, so
                // the domain shrinks or grows to match.
                if (xTo >= this.getMaxX()) {
                    toXCell = segments.lastNode();

                    xTo -= xOffset;

                    if (!bugHere) {
                        break search;
                    }
                }

                // ok, now find nearest 'xTo'.
                toXCell = fromXCell.getNext();

                xTo -= xOffset;

                // This walk assumes xTo is below the last point's x. Otherwise it would run off
                // the end of the list.
                while (((Segment) toXCell.getValue()).x <= xTo) {
                    toXCell = toXCell.getNext();

                    if (bugHere) {
                        break found;
                    }
                }

                // step back to the segment containing xTo
                toXCell = toXCell.getPrev();
            }

            newValue -= yOffset;
        }

        // ok, now the whole segment between fromX and toX (inclusive) must be replaced
        // with single point ( xFrom, xTo, newValue)
        // however, we need to split segments fromX & toX to keep function consistent.

        Segment sz;

        // When both bounds fall inside one piece, that piece is split into up to three parts: the
        // old value, the new value, and the old value again from xTo on.
        if (fromXCell == toXCell) {
            // nothing to do - just split segment.
            sz = (Segment) toXCell.getValue(); // existing segment

            // add a new segment after this with same y as existing one.y
            sz = Segment.create(xTo, sz.y);
            // This inserts the continuation point at xTo first. The point at xFrom is then
            // inserted before it, directly after the original point.
            sz.node = segments.insertAfter(sz, ((Segment) toXCell.getValue()).node);

            // update current segment (x)
            if (((Segment) toXCell.getValue()).x == xFrom) {
                ((Segment) toXCell.getValue()).y = newValue;

                if (!bugHere) {
                    return;
                }
            }

            // if we just split segment, insert another one with new value
            sz = Segment.create(xFrom, newValue);
            sz.node = segments.insertAfter(sz, ((Segment) toXCell.getValue()).node);

            return;
        }

        arrange:
        {
            // If xFrom lies before the first point, a new first point is prepended, which extends
            // the domain to the left.
            if (fromXCell == null) {
                sz = Segment.create(xFrom, newValue);
                fromXCell = sz.node = segments.prependNode(sz);

                if (!bugHere) {
                    break arrange;
                }
            }

            // Arrange fromXCell

            if (((Segment) fromXCell.getValue()).x == xFrom) {
                // reuse this point
                ((Segment) fromXCell.getValue()).y = newValue;

                if (bugHere) {
                    sz = Segment.create(xFrom, newValue);
                    fromXCell = sz.node = segments.insertAfter(sz, ((Segment) fromXCell.getValue()).node);
                }
            } else {
                // split
                sz = Segment.create(xFrom, newValue);
                fromXCell = sz.node = segments.insertAfter(sz, ((Segment) fromXCell.getValue()).node);
            }
        }

        // Arrange toXCell

        if (toXCell != null) {
            ((Segment) toXCell.getValue()).x = xTo;
        }

        // ok, if this value changes previous segment ( before fromXCell ),
        // step back.

        if ((fromXCell.getPrev() != null) && (((Segment) fromXCell.getPrev().getValue()).y == ((Segment) fromXCell.getValue()).y)) {
            fromXCell = fromXCell.getPrev();
        }

        // if next segment after last inserted has same value, fix 'toXCell' pointer
        // to exclude that segment from deletion.

        if ((toXCell != null) && (toXCell != segments.lastNode())
                && (newValue == ((Segment) toXCell.getValue()).y)) {
            toXCell = toXCell.getNext();
        }

        // ok, now delete all [xFrom, xTo] segments
        ListCell removeCell = fromXCell.getNext();

        // Everything strictly between fromXCell and toXCell is removed. The loop relies on a
        // removed cell still pointing to its successor.
        while (removeCell != toXCell) {
            segments.removeNode(removeCell);
            removeCell = removeCell.getNext();

            if (bugHere) {
                break;
            }
        }
    }

    /**
     * Shifts function by dY.
     */
    public void offsetY(double dY) {
        yOffset += dY;
    }

    public void shiftSegments(double dY) { offsetY(dY); }

    /**
     * Shifts function by dX.
     */
    public void offsetX(double dX) {
        xOffset += dX;
    }

    /**
     * Returns minimal possible value of X for which defined its piece.
     */
    public double getMinX() {
        Segment seg = (Segment) segments.firstValue();
        return seg.x + xOffset;
    }

    /**
     * Returns maximal possible value of x-argument.
     */
    public double getMaxX() {
        Segment seg = (Segment) segments.lastValue();
        return seg.x + xOffset;
    }

    /**
     * Returns minimal possible valueAt(x) value.
     */
    public double getMin() {
        return minValueIn(getMinX(), getMaxX());
    }

    /**
     * Returns maximal possible valueAt(x) value.
     */

    public double getMax() {
        return maxValueIn(getMinX(), getMaxX());
    }

    /**
     * Calculates the function value in the point given.
     *
     * @param arg function argument
     */
    public double valueAt(double arg) {
        // Both ends of the domain are accepted. At the maximum, findCell returns the last piece,
        // so the value read there is that piece's y.
        if ((arg > getMaxX()) || (arg < getMinX()))
            throw new IndexOutOfBoundsException();

        arg -= xOffset;

        ListCell cell = findCell(arg);

        return ((Segment) cell.getValue()).y + yOffset;
    }

    /**
     * Returns new <code>PiecewiseLinear</code> which is max of current object and <code>cap</code>
     *
     * @param cap another <code>PiecewiseLinear</code>
     * @return new <code>PiecewiseLinear</code>
     */
    public PiecewiseLinear max(PiecewiseLinear cap) {
        return combine(cap, true);
    }

    /**
     * Returns new <code>PiecewiseLinear</code> which is min of current object and <code>cap</code>
     *
     * @param cap another <code>PiecewiseLinear</code>
     * @return new <code>PiecewiseLinear</code>
     */
    public PiecewiseLinear min(PiecewiseLinear cap) {
        return combine(cap, false);
    }

    /**
     * Replaces current object with <code>Max(curve1, curve2)</code>
     *
     * @param cap another <code>PiecewiseLinear</code>
     */
    public void maxInPlace(PiecewiseLinear cap) {
        merge(cap, true, false);
    }

    /**
     * Replaces current object with <code>Min(curve1, curve2)</code>
     *
     * @param cap another <code>PiecewiseLinear</code>
     */
    public void minInPlace(PiecewiseLinear cap) {
        merge(cap, false, false);
    }

    public void mergeMax(PiecewiseLinear cap) {
        maxInPlace(cap);
    }

    public void mergeMin(PiecewiseLinear cap) {
        minInPlace(cap);
    }

    /**
     * Zero-based operation.
     */
    private PiecewiseLinear combine(PiecewiseLinear another, boolean inverted) {
        boolean bugHere = Point.debugFlag;

        // INC is the neutral element for the operation: Double.MAX_VALUE for min and
        // -Double.MAX_VALUE for max. A curve whose points are used up therefore never wins.
        double INC = inverted ? -Double.MAX_VALUE : Double.MAX_VALUE;

        double xMin = getMinX();
        double cMin = another.getMinX();

        ListCell aCell = segments.firstNode();
        ListCell bCell = another.segments.firstNode();

        LinkedItemList new_segs = new LinkedItemList();

        Segment seg;

        double y_cur, y_cur_cap;

        // Both running values start at INC, so before a curve begins only the other curve's value
        // counts.
        y_cur_cap = y_cur = INC;

        // first, create an initial point with minimal 'x' and appropriate 'y'

        if (xMin <= cMin) {
            // create an initial point with params from *this* curve
            seg = Segment.create(xAt(aCell), y_cur = yAt(aCell));
            seg.node = new_segs.appendNode(seg);
            aCell = aCell.getNext();

            if (bugHere) {
                seg = Segment.create(another.xAt(bCell), y_cur_cap = another.yAt(bCell));
                seg.node = new_segs.appendNode(seg);
                bCell = bCell.getNext();
            }
        } else {
            seg = Segment.create(another.xAt(bCell), y_cur_cap = another.yAt(bCell));
            seg.node = new_segs.appendNode(seg);
            bCell = bCell.getNext();
        }

        double x_cur;

        merge:
        while (true) {
            rest:
            {
                if ((aCell != null) && (bCell != null)) {
                    pick:
                    {
                        // The next event is whichever curve has the smaller next x. On a tie, this
                        // curve's point is taken first.
                        if (xAt(aCell) <= another.xAt(bCell)) {
                            x_cur = xAt(aCell);

                            y_cur = yAt(aCell);
                            aCell = aCell.getNext();

                            if (aCell != null) {
                                break pick;
                            }

                            // Reaching this curve's end marker means its value no longer applies
                            // past that x, so it drops back to INC.
                            y_cur = INC;

                            if (!bugHere) {
                                break pick;
                            }
                        }

                        x_cur = another.xAt(bCell);
                        y_cur_cap = another.yAt(bCell);

                        bCell = bCell.getNext();

                        if (bCell == null) {
                            y_cur_cap = INC;
                        }
                    }

                    // so, in min/max 'x' segment we can create a new
                    // segment to append to our resulting path.

                    double y_res = inverted ? Math.max(y_cur, y_cur_cap) : Math.min(y_cur, y_cur_cap);

                    // When both curves have a point at the same x, the second point overwrites the
                    // y of the point just appended instead of adding a duplicate.
                    if (x_cur == ((Segment) new_segs.lastValue()).x) {
                        ((Segment) new_segs.lastValue()).y = y_res;

                        if (!bugHere) {
                            continue;
                        }
                    }

                    // A point that repeats the previous value is skipped, so neighbouring pieces
                    // always differ in value.
                    if (y_res == ((Segment) new_segs.lastValue()).y) {
                        continue;
                    }

                    seg = Segment.create(x_cur, y_res);
                    seg.node = new_segs.appendNode(seg);

                    if (bugHere) {
                        break rest;
                    }

                    continue;
                }

                // copy the rest of a longer curve

                while (aCell != null) {
                    seg = Segment.create(xAt(aCell), yAt(aCell));
                    seg.node = new_segs.appendNode(seg);

                    aCell = aCell.getNext();

                    if (bugHere) {
                        break merge;
                    }
                }
            }

            while (bCell != null) {
                if (((Segment) new_segs.lastValue()).x == another.xAt(bCell)) {
                    ((Segment) new_segs.lastValue()).y = another.yAt(bCell);

                    if (bugHere) {
                        seg = Segment.create(another.xAt(bCell), another.yAt(bCell));
                        seg.node = new_segs.appendNode(seg);
                    }
                } else {
                    seg = Segment.create(another.xAt(bCell), another.yAt(bCell));
                    seg.node = new_segs.appendNode(seg);
                }

                bCell = bCell.getNext();

                if (bugHere) {
                    break;
                }
            }

            break;
        }

        PiecewiseLinear res = new PiecewiseLinear();

        res.xOffset = 0;
        res.yOffset = 0;
        res.segments = new_segs;

        return res;
    }

    private void merge(PiecewiseLinear another, boolean inverted, boolean fastMode) {
        boolean bugHere = Point.debugFlag;

        // fastMode means the caller gave up ownership of another. Only then is another's smaller
        // list merged into its cells by mergeInto, which takes on another's offsets.
        if (!fastMode || (segments.size() > another.segments.size())) {
            mergeSegments(another, inverted, fastMode);

            if (bugHere) {
                mergeInto(another, inverted);
            }
        } else {
            mergeInto(another, inverted);
        }
    }

    // fastMode = true - can modify 'another', and take over its cells

    private void mergeSegments(PiecewiseLinear another, boolean inverted, boolean fastMode) {
        boolean bugHere = Point.debugFlag;

        // As in combine, INC is the neutral value for min or max. It is also written into end
        // markers so that a finished curve stops counting.
        double INC = inverted ? -Double.MAX_VALUE : Double.MAX_VALUE;

        double xMin = getMinX();
        double cMin = another.getMinX();
        double xMax = getMaxX();
        double cMax = another.getMaxX();

        LinkedItemList ownSegs = segments;

        ListCell aCell = ownSegs.firstNode(); // pointer to *source* list
        ListCell bCell = another.segments.firstNode(); // pointer to *cap* list
        ListCell cCell;

        LinkedItemList new_segs = new LinkedItemList();

        Segment seg;

        double y_cur, y_cur_cap;

        y_cur_cap = y_cur = INC;

        // first, handle the totally out-of-boundaries cases
        if (xMax < cMin) {
            // cap follows this curve: append its points in this curve's offsets
            ((Segment) ownSegs.lastValue()).y = INC - yOffset;

            while (bCell != null) {
                cCell = bCell;
                bCell = bCell.getNext();

                if (fastMode) {
                    // In fast mode the cap's cells are unlinked and reused. Their coordinates are
                    // rewritten relative to this curve's offsets before they are linked in.
                    another.segments.removeNode(cCell); // remove it from 'cap'

                    seg = (Segment) cCell.getValue();

                    seg.y = another.yAt(cCell) - yOffset;
                    seg.x = another.xAt(cCell) - xOffset;

                    ownSegs.linkLast(cCell); // make it my OWN

                    if (!bugHere) {
                        continue;
                    }
                }

                seg = Segment.create(another.xAt(cCell) - xOffset, another.yAt(cCell) - yOffset);
                seg.node = ownSegs.appendNode(seg);

                if (bugHere) {
                    break;
                }
            }

            return;
        }

        if (cMax < xMin) {
            // cap precedes this curve: copy its points, then append this curve
            while (bCell != null) {
                cCell = bCell;
                bCell = bCell.getNext();

                if (bugHere) {
                    return;
                }

                // The cap's end marker becomes the start of the gap piece with value INC, and this
                // curve then follows it.
                if (bCell == null)
                    y_cur_cap = INC;
                else
                    y_cur_cap = another.yAt(cCell);

                if (fastMode) {
                    another.segments.removeNode(cCell); // remove it from 'cap'

                    seg = (Segment) cCell.getValue();

                    seg.y = y_cur_cap - yOffset;
                    seg.x = another.xAt(cCell) - xOffset;

                    new_segs.linkLast(cCell); // make it my OWN

                    if (!bugHere) {
                        continue;
                    }
                }

                seg = Segment.create(another.xAt(cCell) - xOffset, y_cur_cap - yOffset);
                seg.node = new_segs.appendNode(seg);

                if (bugHere) {
                    break;
                }
            }

            // After the cap's points, all of this curve's points are appended. The new list then
            // replaces the old one.
            new_segs.transferFrom(ownSegs);

            segments = new_segs;

            return;
        }

        // the curves overlap

        int cmp = 0; // order of the last merged point against the next cap point
        int copyCap; // 1 while the rest of cap is being copied
        ListCell stopCell;
        ListCell prevCell;
        double x_cur;
        double y_res;

        mergeBody:
        {
            arrange:
            {
                if (xMin <= cMin) {
                    // The points of this curve lying before cMin are moved from whichever end is
                    // closer to cMin. This way the walk is short whether cMin lies near the start
                    // or near the end.
                    if (Math.abs(xMin - cMin) < Math.abs(xMax - cMin)) {
                        // move the points of this curve lying before cMin to the result
                        cCell = aCell;
                        aCell = aCell.getNext();

                        // This result is not used. Only the cell move that follows it matters.
                        yAt(cCell);
                        ownSegs.removeNode(cCell);
                        new_segs.linkLast(cCell);

                        stopCell = ownSegs.lastNode();

                        while (aCell != stopCell) {
                            x_cur = xAt(aCell);

                            cmp = x_cur < cMin ? -1 : x_cur == cMin ? 0 : 1;

                            if (bugHere) {
                                copyCap = 1;
                                break mergeBody;
                            }

                            if (cmp >= 0) {
                                break;
                            }

                            cCell = aCell;
                            aCell = aCell.getNext();

                            ownSegs.removeNode(cCell);
                            new_segs.linkLast(cCell);

                            if (bugHere) {
                                break;
                            }
                        }

                        // y_cur holds this curve's value at cMin, the y of the last point moved.
                        y_cur = aCell == null ? INC : yAt(new_segs.lastNode());

                        if (!bugHere) {
                            break arrange;
                        }
                    }

                    // move the whole list and take back the points from cMin on,
                    // walking from the end
                    new_segs.transferFrom(ownSegs);

                    cCell = new_segs.lastNode();
                    prevCell = cCell.getPrev();

                    new_segs.removeNode(cCell);
                    ownSegs.linkFirst(cCell);

                    stopCell = new_segs.firstNode();

                    while (prevCell != stopCell) {
                        x_cur = xAt(prevCell);

                        cmp = x_cur > cMin ? 1 : x_cur == cMin ? 0 : -1;

                        if (bugHere) {
                            copyCap = 1;
                            break mergeBody;
                        }

                        if (cmp < 0) {
                            break;
                        }

                        cCell = prevCell;
                        prevCell = prevCell.getPrev();

                        new_segs.removeNode(cCell);
                        ownSegs.linkFirst(cCell);

                        if (bugHere) {
                            break;
                        }
                    }

                    aCell = cCell;
                    y_cur = yAt(new_segs.lastNode());

                    if (bugHere) {
                        seg = Segment.create(another.xAt(bCell) - xOffset, (y_cur_cap = another.yAt(bCell)) - yOffset);
                        seg.node = new_segs.appendNode(seg);
                        bCell = bCell.getNext();
                    }
                } else {
                    // cap is minimal
                    seg = Segment.create(another.xAt(bCell) - xOffset, (y_cur_cap = another.yAt(bCell)) - yOffset);
                    seg.node = new_segs.appendNode(seg);
                    bCell = bCell.getNext();
                }
            }

            while (true) {
                if ((aCell != null) && (bCell != null)) {
                    if (xAt(aCell) <= another.xAt(bCell)) {
                        y_cur = yAt(aCell);

                        cCell = aCell;
                        aCell = aCell.getNext();

                        if (aCell == null) {
                            y_cur = INC;
                        }

                        y_res = inverted ? Math.max(y_cur, y_cur_cap) : Math.min(y_cur, y_cur_cap);

                        ownSegs.removeNode(cCell);

                        // The cell is already unlinked from this curve. If its value repeats the
                        // last value, it is simply dropped.
                        if (((Segment) new_segs.lastValue()).y == y_res - yOffset) {
                            continue;
                        }

                        ((Segment) cCell.getValue()).y = y_res - yOffset;
                        new_segs.linkLast(cCell);

                        if (!bugHere) {
                            continue;
                        }
                    }

                    x_cur = another.xAt(bCell);
                    y_cur_cap = another.yAt(bCell);

                    cCell = bCell;
                    bCell = bCell.getNext();

                    if (bCell == null) {
                        y_cur_cap = INC;
                    }

                    y_res = inverted ? Math.max(y_cur, y_cur_cap) : Math.min(y_cur, y_cur_cap);

                    // A cap point at the same x as the last result point only updates that point's
                    // y.
                    if (((Segment) new_segs.lastValue()).x == (x_cur - xOffset)) {
                        ((Segment) new_segs.lastValue()).y = y_res - yOffset;

                        if (!bugHere) {
                            continue;
                        }
                    }

                    if (((Segment) new_segs.lastValue()).y == y_res - yOffset) {
                        continue;
                    }

                    // cmp is reused here as a flag meaning the cap cell may be taken over, which
                    // is allowed only in fast mode.
                    cmp = fastMode ? 1 : 0;

                    if (bugHere) {
                        copyCap = 1;
                        break;
                    }

                    if (cmp != 0) {
                        another.segments.removeNode(cCell); // remove it from 'cap'

                        // correct offset of a new point
                        seg = (Segment) cCell.getValue();

                        seg.y = y_res - yOffset;
                        seg.x = x_cur - xOffset;

                        new_segs.linkLast(cCell); // make it my OWN

                        if (!bugHere) {
                            continue;
                        }
                    }

                    // Create a new node & insert to the list

                    seg = Segment.create(x_cur - xOffset, y_res - yOffset);
                    seg.node = new_segs.appendNode(seg);

                    if (!bugHere) {
                        continue;
                    }
                }

                // take the rest of this curve

                if (aCell != null) {
                    // Whatever is left of this curve is already in the right coordinates and
                    // order, so the cells are moved across as a block.
                    new_segs.transferFrom(ownSegs);
                }

                copyCap = 0;
                break;
            }
        }

        // copy the rest of cap

        while (true) {
            // The cap points left after the loop are copied one at a time. A point whose x equals
            // the last result x only overwrites that point's y.
            if (copyCap != 0) {
                if (cmp == 0) {
                    ((Segment) new_segs.lastValue()).y = another.yAt(bCell) - yOffset;
                    bCell = bCell.getNext();

                    if (!bugHere) {
                        copyCap = 0;
                        continue;
                    }
                }

                cCell = bCell;
                bCell = bCell.getNext();

                if (fastMode) {
                    another.segments.removeNode(cCell); // remove it from 'cap'

                    seg = (Segment) cCell.getValue();

                    seg.y = another.yAt(cCell) - yOffset;
                    seg.x = another.xAt(cCell) - xOffset;

                    new_segs.linkLast(cCell);

                    if (!bugHere) {
                        copyCap = 0;
                        continue;
                    }
                }

                seg = Segment.create(another.xAt(cCell) - xOffset, another.yAt(cCell) - yOffset);
                seg.node = new_segs.appendNode(seg);

                if (!bugHere) {
                    copyCap = 0;
                    continue;
                }
            } else if (bCell != null) {
                double lastX = ((Segment) new_segs.lastValue()).x;
                double capX = another.xAt(bCell) - xOffset;

                cmp = lastX > capX ? 1 : lastX == capX ? 0 : -1;
                copyCap = 1;
                continue;
            }

            break;
        }

        // so, now reassign curve list.

        segments = new_segs;
    }

    // merges this curve into the cells of 'another'; the result takes over the offsets of 'another'

    private void mergeInto(PiecewiseLinear another, boolean inverted) {
        // Mirror of mergeSegments with the roles swapped. All cells are rewritten into another's
        // offsets, and this curve ends up with those offsets.
        boolean bugHere = Point.debugFlag;

        double INC = inverted ? -Double.MAX_VALUE : Double.MAX_VALUE;

        double xMin = getMinX();
        double cMin = another.getMinX();
        double xMax = getMaxX();
        double cMax = another.getMaxX();

        LinkedItemList ownSegs = segments;
        LinkedItemList capSegs = another.segments;

        ListCell aCell = ownSegs.firstNode();
        ListCell bCell = capSegs.firstNode();
        ListCell cCell;

        LinkedItemList new_segs = new LinkedItemList();

        Segment seg;

        double y_cur, y_cur_cap;

        y_cur_cap = y_cur = INC;

        // This curve comes entirely before the cap. Its own cells are rewritten in place, and its
        // end marker becomes a gap piece with value INC.
        if (xMax < cMin) {
            // this precedes cap: rebase own points to the cap's offsets, then append cap
            while (aCell != null) {
                cCell = aCell;
                aCell = aCell.getNext();

                if (bugHere) {
                    return;
                }

                if (aCell == null)
                    y_cur = INC;
                else
                    y_cur = yAt(cCell);

                seg = (Segment) cCell.getValue();

                seg.y = y_cur - another.yOffset;
                seg.x = xAt(cCell) - another.xOffset;

                if (bugHere) {
                    break;
                }
            }

            // capSegs is emptied into this list, so another is left without points. Callers must
            // not use it afterwards.
            ownSegs.transferFrom(capSegs);

            yOffset = another.yOffset;
            xOffset = another.xOffset;

            return;
        }

        // The cap's end marker becomes a gap piece with value INC, expressed in another's offsets.
        if (cMax < xMin) {
            // cap precedes this: take over cap's points, then append own ones
            new_segs.transferFrom(capSegs);

            ((Segment) new_segs.lastValue()).y = INC - another.yOffset;

            while (aCell != null) {
                cCell = aCell;
                aCell = aCell.getNext();

                seg = (Segment) cCell.getValue();

                seg.y = yAt(cCell) - another.yOffset;
                seg.x = xAt(cCell) - another.xOffset;

                new_segs.linkLast(cCell);

                if (bugHere) {
                    return;
                }
            }

            segments = new_segs;

            yOffset = another.yOffset;
            xOffset = another.xOffset;

            return;
        }

        // the curves overlap

        int cmp = 0; // order of the last merged point against the next own point
        int copyRest; // 1 while the rest of this curve is being copied
        ListCell stopCell;
        ListCell prevCell;
        double x_cur;
        double y_res;

        mergeBody:
        {
            arrange:
            {
                if (cMin <= xMin) {
                    // This is the counterpart of the closer-end choice in mergeSegments, applied
                    // to the cap's points before xMin.
                    if (Math.abs(xMin - cMin) < Math.abs(cMax - xMin)) {
                        // move the points of cap lying before xMin to the result
                        cCell = bCell;
                        bCell = bCell.getNext();

                        another.yAt(cCell);
                        capSegs.removeNode(cCell);
                        new_segs.linkLast(cCell);

                        stopCell = capSegs.lastNode();

                        while (bCell != stopCell) {
                            x_cur = another.xAt(bCell);

                            cmp = x_cur < xMin ? -1 : x_cur == xMin ? 0 : 1;

                            if (bugHere) {
                                copyRest = 1;
                                break mergeBody;
                            }

                            if (cmp >= 0) {
                                break;
                            }

                            cCell = bCell;
                            bCell = bCell.getNext();

                            capSegs.removeNode(cCell);
                            new_segs.linkLast(cCell);

                            if (bugHere) {
                                break;
                            }
                        }

                        y_cur_cap = bCell == null ? INC : another.yAt(new_segs.lastNode());

                        if (!bugHere) {
                            break arrange;
                        }
                    }

                    // move the whole cap list and take back the points from xMin on,
                    // walking from the end
                    new_segs.transferFrom(capSegs);

                    cCell = new_segs.lastNode();
                    prevCell = cCell.getPrev();

                    new_segs.removeNode(cCell);
                    capSegs.linkFirst(cCell);

                    stopCell = new_segs.firstNode();

                    while (prevCell != stopCell) {
                        x_cur = another.xAt(prevCell);

                        cmp = x_cur > xMin ? 1 : x_cur == xMin ? 0 : -1;

                        if (bugHere) {
                            copyRest = 1;
                            break mergeBody;
                        }

                        if (cmp < 0) {
                            break;
                        }

                        cCell = prevCell;
                        prevCell = prevCell.getPrev();

                        new_segs.removeNode(cCell);
                        capSegs.linkFirst(cCell);

                        if (bugHere) {
                            break;
                        }
                    }

                    bCell = cCell;
                    y_cur_cap = another.yAt(new_segs.lastNode());

                    if (bugHere) {
                        seg = Segment.create(xAt(aCell) - another.xOffset, (y_cur = yAt(aCell)) - another.yOffset);
                        seg.node = new_segs.appendNode(seg);
                        aCell = aCell.getNext();
                    }
                } else {
                    // this is minimal
                    seg = Segment.create(xAt(aCell) - another.xOffset, (y_cur = yAt(aCell)) - another.yOffset);
                    seg.node = new_segs.appendNode(seg);
                    aCell = aCell.getNext();
                }
            }

            while (true) {
                if ((aCell != null) && (bCell != null)) {
                    // On a tie in x, the cap's point is taken before this curve's point.
                    if (another.xAt(bCell) <= xAt(aCell)) {
                        y_cur_cap = another.yAt(bCell);

                        cCell = bCell;
                        bCell = bCell.getNext();

                        if (bCell == null) {
                            y_cur_cap = INC;
                        }

                        y_res = inverted ? Math.max(y_cur, y_cur_cap) : Math.min(y_cur, y_cur_cap);

                        capSegs.removeNode(cCell);

                        if (((Segment) new_segs.lastValue()).y == y_res - another.yOffset) {
                            continue;
                        }

                        ((Segment) cCell.getValue()).y = y_res - another.yOffset;
                        new_segs.linkLast(cCell);

                        if (!bugHere) {
                            continue;
                        }
                    }

                    x_cur = xAt(aCell);
                    y_cur = yAt(aCell);

                    cCell = aCell;
                    aCell = aCell.getNext();

                    if (aCell == null) {
                        y_cur = INC;
                    }

                    y_res = inverted ? Math.max(y_cur, y_cur_cap) : Math.min(y_cur, y_cur_cap);

                    if (((Segment) new_segs.lastValue()).x == x_cur - another.xOffset) {
                        ((Segment) new_segs.lastValue()).y = y_res - another.yOffset;

                        if (!bugHere) {
                            continue;
                        }
                    }

                    if (((Segment) new_segs.lastValue()).y == y_res - another.yOffset) {
                        continue;
                    }

                    seg = (Segment) cCell.getValue();

                    seg.y = y_res - another.yOffset;
                    seg.x = x_cur - another.xOffset;

                    new_segs.linkLast(cCell);

                    if (bugHere) {
                        copyRest = 0;
                        break;
                    }

                    continue;
                }

                // take the rest of cap

                if (bCell != null) {
                    // The rest of the cap is moved across as a block. This empties another.
                    new_segs.transferFrom(another.segments);
                }

                copyRest = 0;
                break;
            }
        }

        // copy the rest of this curve

        while (true) {
            if (copyRest != 0) {
                if (cmp == 0) {
                    ((Segment) new_segs.lastValue()).y = yAt(aCell) - another.yOffset;
                    aCell = aCell.getNext();

                    if (!bugHere) {
                        copyRest = 0;
                        continue;
                    }
                }

                cCell = aCell;
                aCell = aCell.getNext();

                seg = (Segment) cCell.getValue();

                seg.y = yAt(cCell) - another.yOffset;
                seg.x = xAt(cCell) - another.xOffset;

                new_segs.linkLast(cCell);

                if (!bugHere) {
                    copyRest = 0;
                    continue;
                }
            } else if (aCell != null) {
                double lastX = ((Segment) new_segs.lastValue()).x;
                double ownX = xAt(aCell) - another.xOffset;

                cmp = lastX > ownX ? 1 : lastX == ownX ? 0 : -1;
                copyRest = 1;
                continue;
            }

            break;
        }

        segments = new_segs;

        yOffset = another.yOffset;
        xOffset = another.xOffset;
    }

    private double yAt(ListCell node) {
        return ((Segment) node.getValue()).y + yOffset;
    }

    private double xAt(ListCell node) {
        return ((Segment) node.getValue()).x + xOffset;
    }

    private double nextXAt(ListCell anode) {
        if (anode.getNext() == null)
            throw new IllegalArgumentException("Cell is unbound!");

        // the next node starts where this segment ends
        return ((Segment) anode.getNext().getValue()).x + xOffset;
    }

    /**
     * x is in stored coordinates. The result is null outside [first, last], the last piece at the
     * last x, and otherwise the point whose piece contains x.
     */
    private final ListCell findCell(double x) {
        boolean bugHere = Point.debugFlag;

        ListCell node = segments.firstNode();
        double min = ((Segment) node.getValue()).x;

        double max = ((Segment) segments.lastValue()).x;

        ListCell retval;

        if ((x < min) || (x > max))
            return null;

        if (x == max)
            return segments.lastNode().getPrev();

        double next_x;

        next_x = ((Segment) node.getNext().getValue()).x;

        // This is a linear scan from the start: O(N) per lookup. A point exactly at a piece's
        // start belongs to that piece.
        while (x >= next_x) {
            node = node.getNext();
            retval = node.getNext();

            if (bugHere) {
                return retval;
            }

            next_x = ((Segment) retval.getValue()).x;

            if (bugHere) {
                break;
            }
        }

        retval = node;
        return retval;
    }

    /**
     * Returns the y-coordinate of the segment with the offset applied.
     */

    public double getSegmentY(Segment seg) {
        return yOffset + seg.y;
    }

    /**
     * Returns the x-coordinate of the segment with the offset applied.
     */
    public double getSegmentX(Segment node) {
        return node.x + xOffset;
    }

    /**
     * Returns the segment which contains 'x'.
     *
     * @param x coordinate
     * @return <code>Segment</code>
     */
    public Segment segmentAt(double x) {
        // This throws NullPointerException when x is outside the domain, because findCell then
        // returns null.
        return (Segment) findCell(x - xOffset).getValue();
    }

    /**
     * Returns the x-coordinate where the given segment ends.
     */
    public double getNextX(Segment seg) {
        if (seg.node.getNext() == null)
            throw new IllegalArgumentException("Segment is unbound!");

        return ((Segment) seg.node.getNext().getValue()).x + xOffset;
    }

    /**
     * Returns the segment curve with lowest argument.
     */
    public Segment first() {
        ListCell node = segments.firstNode();

        if (node != null) {
            return (Segment) node.getValue();
        }

        return null;
    }

    /**
     * Returns the segment curve with greatest argument.
     */
    public Segment last() {
        // The end marker starts no piece, so the last real piece is the point before it.
        return (Segment) segments.lastNode().getPrev().getValue();
    }

    /**
     * Returns the segment preceding the given one, or <code>null</code> for the first segment.
     */
    public Segment prevSegment(Segment seg) {
        if (seg.node.getPrev() != null) {
            return (Segment) seg.node.getPrev().getValue();
        }

        return null;
    }

    /**
     * Returns the segment following the given one, or <code>null</code> for the last segment.
     */
    public Segment nextSegment(Segment seg) {
        // The end marker is never returned as a segment. The last real piece therefore has no next
        // segment.
        if (seg.node.getNext() != segments.lastNode()) {
            return (Segment) seg.node.getNext().getValue();
        }

        return null;
    }

    /**
     * Returns the maximum value of function in a region.
     */
    public double maxValueIn(double mx, double tx) {
        boolean bugHere = Point.debugFlag;

        double xMin = getMinX();
        double xMax = getMaxX();

        // An empty domain or an empty or reversed range gives Double.MAX_VALUE. A range that
        // misses the domain gives -Double.MAX_VALUE instead.
        if ((xMax <= xMin) || (tx <= mx)) {
            return Double.MAX_VALUE;
        }

        double from = Math.max(xMin, mx); // aligning to our boundaries
        double to = Math.min(xMax, tx);

        if (from >= to)
            return -Double.MAX_VALUE;

        double x = from;

        Segment cur_site;

        if ((xMin == mx) && !bugHere) {
            cur_site = first();
        } else if (xMin < mx) {
            // find the segment containing the start of the region
            cur_site = segmentAt(x);

            if (bugHere) {
                cur_site = first();
            }
        } else {
            cur_site = first();
        }

        double max_val = -Double.MAX_VALUE;

        // Every piece that starts before the end of the range counts, including the one that
        // contains the range's start.
        while ((x < to) && (cur_site != segments.lastValue())) {
            max_val = Math.max(max_val, getSegmentY(cur_site));

            x = getNextX(cur_site);
            cur_site = nextSegment(cur_site);

            if (bugHere) {
                break;
            }
        }

        return (max_val);
    }

    /**
     * Returns the minimum value of function in a region.
     */
    public double minValueIn(double mx, double tx) {
        boolean bugHere = Point.debugFlag;

        double xMin = getMinX();
        double xMax = getMaxX();

        if ((xMax <= xMin) || (tx <= mx)) {
            return Double.MAX_VALUE;
        }

        double from = Math.max(xMin, mx); // aligning to our boundaries
        double to = Math.min(xMax, tx);

        // Unlike maxValueIn, the minimum of an empty intersection is Double.MAX_VALUE, the neutral
        // value for min.
        if (from >= to)
            return Double.MAX_VALUE;

        double x = from;

        Segment cur_site;

        if ((xMin == mx) && !bugHere) {
            cur_site = first();
        } else if (xMin < mx) {
            // find the segment containing the start of the region
            cur_site = segmentAt(x);

            if (bugHere) {
                cur_site = first();
            }
        } else {
            cur_site = first();
        }

        double min_val = Double.MAX_VALUE;

        while ((x < to) && (cur_site != segments.lastValue())) {
            min_val = Math.min(min_val, getSegmentY(cur_site));

            x = getNextX(cur_site);
            cur_site = nextSegment(cur_site);

            if (bugHere) {
                break;
            }
        }

        return min_val;
    }

    /**
     * Returns minimal possible gap between these two curves.
     */
    public double minGapTo(PiecewiseLinear other) {
        boolean bugHere = Point.debugFlag;

        double xMin = getMinX();
        double cMin = other.getMinX();
        double xMax = getMaxX();
        double cMax = other.getMaxX();

        // The gap is other minus this, taken over the common x range only. If the curves share no
        // range, the result is Double.MAX_VALUE.
        if ((xMax <= xMin) || (cMax <= cMin)) {
            return Double.MAX_VALUE;
        }

        double mx = Math.max(xMin, cMin); // aligning to our boundaries
        double tx = Math.min(xMax, cMax);

        if (mx >= tx)
            return Double.MAX_VALUE;

        // walk both curves from 'mx' towards higher 'x'

        double x = mx;

        Segment cur_site;
        Segment ce_cur_site;

        if ((xMin == cMin) && !bugHere) {
            cur_site = first();
            ce_cur_site = other.first();
        } else if (xMin < cMin) {
            cur_site = segmentAt(x);
            ce_cur_site = other.first();

            if (bugHere) {
                cur_site = first();
                ce_cur_site = other.segmentAt(x);
            }
        } else {
            cur_site = first();
            ce_cur_site = other.segmentAt(x);
        }

        double min_val = Double.MAX_VALUE;
        double otherNextX;

        while (x < tx) {
            min_val = Math.min(min_val, other.getSegmentY(ce_cur_site) - getSegmentY(cur_site));

            otherNextX = other.getNextX(ce_cur_site);

            if (bugHere) {
                return otherNextX;
            }

            // The walk steps whichever curve's piece ends first. On equal ends both curves step.
            if (otherNextX < getNextX(cur_site)) {
                x = other.getNextX(ce_cur_site);
                ce_cur_site = other.nextSegment(ce_cur_site);
            } else {
                if (otherNextX == getNextX(cur_site))
                    ce_cur_site = other.nextSegment(ce_cur_site);
                x = getNextX(cur_site);
                cur_site = nextSegment(cur_site);

                if (bugHere) {
                    break;
                }
            }
        }

        return min_val;
    }

    public String toString() {
        boolean bugHere = Point.debugFlag;

        StringBuffer temp = new StringBuffer(segments.size() * 20);
        Segment seg;

        seg = (Segment) segments.firstValue();

        while (seg != null) {
            // This prints one line per real piece in the form "start -> end : value", using
            // absolute coordinates.
            temp.append(getSegmentX(seg)).append(" -> ").append(getNextX(seg)).append(" : ").append(getSegmentY(seg));
            temp.append('\n');

            if (bugHere) {
                break;
            }

            seg = nextSegment(seg);
        }

        return temp.toString();
    }

    public void shiftSegments(double dx, double dy, boolean cutNegative) {
        // Moves the first border and, depending on cutNegative, the rising or
        // falling borders left by dx, all other borders and the end right by dy.
        // Then drops segments overtaken by their successors and merges
        // neighbours with equal values.

        boolean bugHere = Point.debugFlag;
        ListCell cell;

        Segment current = first();
        Segment next;

        // Raw x values are edited directly. The result is that the function is dilated around each
        // border and not simply offset.
        current.x -= dx;

        next = current.getNext(); // increasing order of X's

        while (next != null) {
            // Borders where the value rises (cutNegative true) or falls (false) move left by dx.
            // All other borders move right by dy.
            if (cutNegative == (next.y > current.y)) {
                next.x -= dx;

                if (bugHere) {
                    next.x += dy;
                }
            } else {
                next.x += dy;
            }

            current = next;
            next = next.getNext();

            if (bugHere) {
                break;
            }
        }

        ((Segment) segments.lastValue()).x += dy;

        // remove segments overtaken by their successors

        Segment cap, cur;

        cur = (Segment) (cell = segments.firstNode()).getValue();

        // The size before removals is kept so the equal-value merge below runs only if something
        // was actually removed.
        int cap_size = segments.size();

        cell = cell.getNext();

        int comp;

        while (true) {
            if (cell != null) {
                cap = (Segment) cell.getValue();

                if (cap.x < cur.x)
                    comp = -1;
                else if (cap.x == cur.x)
                    comp = 0;
                else
                    comp = 1;

                if (bugHere) {
                    break;
                }

                // A point overtaken by or equal to its predecessor's new x is removed, and the
                // predecessor takes its value. For example, x 3 after 4 collapses into the point
                // at 4.
                if (comp <= 0) {
                    cur.y = cap.y;
                    segments.removeNode(cell);

                    if (bugHere) {
                        cur = cap;
                    }
                } else {
                    cur = cap;
                }

                cell = cell.getNext();

                if (!bugHere) {
                    continue;
                }
            }

            comp = cap_size;
            break;
        }

        if (comp != segments.size()) {
            // merge adjacent segments with equal values

            cell = segments.firstNode();

            cur = (Segment) cell.getValue();
            cell = cell.getNext();

            do {
                if (cell == null)
                    return;

                cap = (Segment) cell.getValue();

                if (cap.y == cur.y) {
                    segments.removeNode(cell);

                    if (bugHere) {
                        cur = cap;
                    }
                } else
                    cur = cap;

                cell = cell.getNext();
            } while (!bugHere);
        }
    }

    /**
     * Represents a single segment of <code>PiecewiseLinear</code> curve.
     */
    public static class Segment {
        /**
         * This is the list cell that holds this segment. The navigation methods use it, so it must
         * be set whenever a segment is linked into a list.
         */
        ListCell node;
        double y;
        double x;

        static final Segment create(double x, double y) {
            return new Segment(x, y);
        }

        Segment(double x, double y) {
            super();
            this.x = x;
            this.y = y;
        }

        /**
         * Returns the previous segment by argument.
         */
        public final Segment getPrev() {
            if (node.getPrev() != null) {
                return (Segment) node.getPrev().getValue();
            }

            return null;
        }

        /**
         * Returns the next segment by argument, or <code>null</code> if this is the last one.
         */
        public final Segment getNext() {
            // The next point is returned only if it is not the end marker, because the marker
            // starts no piece.
            if ((node.getNext() != null) && (node.getNext().getNext() != null)) {
                return (Segment) node.getNext().getValue();
            }

            return null;
        }
    }
} // END OF PiecewiseLinear
