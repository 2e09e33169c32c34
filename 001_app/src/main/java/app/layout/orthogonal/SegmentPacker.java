package app.layout.orthogonal;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.geometry.Point;
import app.graph.LinkedItemList;
import app.graph.ListCell;

/**
 * Assigns horizontal segments to rows so that segments which overlap
 * in x-direction end up in different rows. The segments are sorted by
 * how their end points lie relative to the middle of the coordinate range
 * and are then placed one after another above the segments already placed
 * within their x-range. Segments added with a common group key are placed
 * as one segment spanning the whole group.
 * <p/>
 * A segment whose start lies to the right of its end is stored with its
 * end points swapped. If <code>mode</code> is <code>MODE_NORMAL</code>,
 * the end points are first passed through {@link Point#transpose}.
 */
public class SegmentPacker {

  /**
   * Either MODE_NORMAL or MODE_MIRRORED. In MODE_NORMAL every incoming point goes through
   * Point.transpose before it is stored.
   */
  private byte mode;
  private Map segmentsByKey;
  private List segments;
  private double minCoord;
  private double midCoord;
  private double maxCoord;

  private int maxRow;

  /**
   * Maps a group key to the LinkedItemList of its segments. The list itself later serves as the
   * key of the merged segment in segmentsByKey.
   */
  private Map rowsByGroup;
  private List rows;
  /**
   * Maps each grouped item to its group's list, so segmentFor can reach the merged segment of the
   * group.
   */
  private Map rowOfItem;
  /**
   * Grouped items enter this set only in packRows, so containsItem reports them only after layout
   * has run.
   */
  private Set items;

  private boolean checkOverlap;

  private double minGap;

  static class Segment {
    static final byte KIND_BELOW = 0;
    static final byte KIND_LEFT = 1;
    static final byte KIND_RIGHT = 2;
    static final byte KIND_ABOVE = 3;

    Object item;
    Point start;
    Point end;
    int row;

    Segment(Object item, Point start, Point end) {
      this.item = item;
      this.start = start;
      this.end = end;
    }

    /**
     * The parameter is compared with the y values of the end points. A y equal to the threshold
     * counts as above. The result tells on which side of the middle the start and end lie.
     */
    byte kindAt(double x) {
      if (start.y < x) {
        if (end.y < x) {
          return KIND_BELOW;
        } else {
          return KIND_LEFT;
        }
      } else {
        if (end.y < x) {
          return KIND_RIGHT;
        } else {
          return KIND_ABOVE;
        }
      }
    }
  }

  /**
   * A point of the skyline kept during layout. x is where a step begins and y is the highest row
   * occupied from there on.
   */
  private static class FlaggedPoint extends Point2D.Double {
    boolean isEdgeEnd;

    FlaggedPoint(double x, double y) {
      this(x, y, true);
    }

    FlaggedPoint(double x, double y, boolean edgeEnd) {
      super(x, y);
      this.isEdgeEnd = edgeEnd;
    }
  }

  /**
   * Creates a new instance of <code>SegmentPacker</code> in mode
   * <code>MODE_MIRRORED</code>.
   *
   * @param v0 one bound of the coordinate range to which rows are mapped
   * @param v1 the other bound of the coordinate range to which rows are mapped
   */
  public SegmentPacker(double v0, double v1) {
    this(v0, v1, MODE_MIRRORED);
  }

  /**
   * Creates a new instance of <code>SegmentPacker</code>.
   *
   * @param v0 one bound of the coordinate range to which rows are mapped
   * @param v1 the other bound of the coordinate range to which rows are mapped
   * @param _mode the mode of this instance
   */
  public SegmentPacker(double v0, double v1, byte _mode) {
    this.rowsByGroup = new HashMap();
    this.rows = new ArrayList();
    this.rowOfItem = new HashMap();
    this.items = new HashSet();

    this.checkOverlap = true;
    this.minGap = 0.5;

    this.segmentsByKey = new HashMap(11);
    this.segments = new ArrayList(62);
    reset(v0, v1, _mode);
  }

  /**
   * Removes all segments and sets a new coordinate range and mode.
   *
   * @param v0 one bound of the coordinate range to which rows are mapped
   * @param v1 the other bound of the coordinate range to which rows are mapped
   * @param _mode the mode of this instance.
   */
  public void reset(double v0, double v1, byte _mode) {
    items.clear();
    rowOfItem.clear();
    rows.clear();
    rowsByGroup.clear();

    minCoord = Math.min(v0, v1);
    maxCoord = Math.max(v0, v1);

    // This middle value decides each segment's kind. It is independent of the row count.
    midCoord = (v0 + v1)/2.0d;

    this.mode = _mode;

    segmentsByKey.clear();
    segments.clear();

    // -1 means no row has been assigned yet. rowCount then returns 0.
    maxRow = -1;
  }

  /**
   * Adds a horizontal segment for placing.
   * The row of the segment is known after <code>layout</code>
   * has been called.
   *
   * @param item the item the segment belongs to
   * @param start the starting locus of the horizontal segment to be placed
   * @param end the ending locus of the horizontal segment to be placed
   */
  public void addSegment(Object item, Point start, Point end) {
    if (mode == MODE_NORMAL) {
      start = Point.transpose(start);
      end = Point.transpose(end);
    }

    Segment seg;
    // Segments are stored left to right (start.x <= end.x). The comparator's containment tests and
    // the skyline walk in placeSegment rely on this.
    if (start.x > end.x) {
      seg = new Segment(item, end, start);
      if (OrthogonalEdgeRouter.controlFlag == 0) {
        segmentsByKey.put(item, seg);
        segments.add(seg);
        items.add(item);
        return;
      }
    }

    seg = new Segment(item, start, end);
    segmentsByKey.put(item, seg);
    segments.add(seg);
    items.add(item);
  }

  /**
   * Adds a horizontal segment to the group with the given key.
   * All segments of a group are placed together as one segment.
   *
   * @param item the item the segment belongs to
   * @param rowKey the key of the group
   * @param start the starting locus of the horizontal segment to be placed
   * @param end the ending locus of the horizontal segment to be placed
   */
  public void addItemSegment(Object item, Object rowKey, Point start, Point end) {
    if (mode == MODE_NORMAL) {
      start = Point.transpose(start);
      end = Point.transpose(end);
    }

    LinkedItemList row = (LinkedItemList) rowsByGroup.get(rowKey);
    if (row == null) {
      rowsByGroup.put(rowKey, row = new LinkedItemList());
      rows.add(row);
    }

    if (start.x > end.x) {
      row.add(new Segment(item, end, start));
      if (OrthogonalEdgeRouter.controlFlag == 0) {
        rowOfItem.put(item, row);
        return;
      }
    }

    row.add(new Segment(item, start, end));
    rowOfItem.put(item, row);
  }

  public Iterator itemIterator() {
    return items.iterator();
  }

  public boolean containsItem(Object item) {
    return items.contains(item);
  }

  /**
   * True only after layout, because packRows is what registers the group list in segmentsByKey.
   */
  public boolean isRowPlaced(Object rowKey) {
    Object key = rowsByGroup.get(rowKey);
    return key != null && segmentsByKey.containsKey(key);
  }

  /**
   * Performs the placing of the segments contained in this instance.
   */
  public void layout() {
    boolean z = OrthogonalEdgeRouter.controlFlag != 0;
    if (rowsByGroup.size() > 0) {
      packRows();
    }

    Segment[] sorted = new Segment[segments.size()];
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    {for (int i = segments.size() - 1; i >= 0; i--) {
      sorted[i] = (Segment) segments.get(i);
      maxX = Math.max(maxX, sorted[i].end.x);
      minX = Math.min(minX, sorted[i].start.x);
      if (z) break;
    }}

    // Order is BELOW, LEFT, RIGHT, ABOVE, by kind value. Within a kind the comparator decides
    // which segment takes the lower rows.
    Arrays.sort(sorted, new SegmentComparator());

    LinkedItemList rowList = new LinkedItemList();

    // Sentinels at height -1 make the first segment over empty space land in row 0. Every start.x
    // lies in [minX, maxX], so the insertion walk always finds a point at or right of it.
    rowList.prependNode(new FlaggedPoint(minX, -1.0d));
    rowList.appendNode(new FlaggedPoint(maxX, -1.0d));

    for (int i = 0; i < sorted.length;) {
      placeSegment(rowList, sorted[i]);
      i++;
      if (z) break;
    }
  }

  /**
   * Merges each group into one segment spanning the smallest start x to the largest end x. Each
   * end takes the group's smallest y if the extreme segment's end is below the middle, otherwise
   * the largest y, so the merged segment sorts like its outer segments.
   */
  private void packRows() {
    boolean z = OrthogonalEdgeRouter.controlFlag != 0;
    for (int j = rows.size() - 1; j >= 0;) {
      double minX = Double.MAX_VALUE;
      double maxX = -Double.MAX_VALUE;
      double row1 = Double.MAX_VALUE;
      double row2 = -Double.MAX_VALUE;
      boolean hasLeft = true;
      boolean hasRight = true;
      LinkedItemList sn = (LinkedItemList) rows.get(j);
      ListCell cell = sn.firstNode();
      while (cell != null) {
        Segment seg = (Segment) cell.getData();
        if (seg.start.y < row1) row1 = seg.start.y;
        if (z) break;

        if (seg.end.y < row1) row1 = seg.end.y;
        if (seg.start.y > row2) row2 = seg.start.y;
        if (seg.end.y > row2) row2 = seg.end.y;
        if (seg.start.x < minX) {
          minX = seg.start.x;
          byte kind = seg.kindAt(midCoord);
          hasLeft = kind == Segment.KIND_LEFT || kind == Segment.KIND_BELOW;
        }
        if (seg.end.x > maxX) {
          maxX = seg.end.x;
          byte kind = seg.kindAt(midCoord);
          hasRight = kind == Segment.KIND_RIGHT || kind == Segment.KIND_BELOW;
        }
        items.add(seg.item);
        cell = cell.getNext();
      }
      Point start = new Point(minX, hasLeft ? row1 : row2);
      Point end = new Point(maxX, hasRight ? row1 : row2);
      Segment seg = new Segment(sn, start, end);
      segmentsByKey.put(sn, seg);
      segments.add(seg);
      j--;
      if (z) break;
    }
  }

  public double positionOf(Object item) {
    // Rows are spread linearly over [minCoord, maxCoord]. Example: range 0..100 with maxRow 4 puts
    // row 1 at 25. A single row (maxRow 0) goes to the middle of the range.
    return maxRow == 0 ? (minCoord + maxCoord)*0.5d : minCoord + (double) rowIndexOf(item)/maxRow*(maxCoord - minCoord);
  }

  public int rowCount() {
    return maxRow + 1;
  }

  public int rowIndexOf(Object item) {
    return segmentFor(item).row;
  }

  public int rowIndexOfGroup(Object group) {
    // The group's list is the key of its merged segment, so an unknown group or a call before
    // layout ends in segmentFor's exception.
    return rowIndexOf(rowsByGroup.get(group));
  }

  /**
   * Skyline placement. The new segment goes one row above the highest point its x-range covers.
   * Points under it are removed, and its end point continues the skyline at the height found
   * before it.
   */
  private void placeSegment(LinkedItemList sn, Segment seg) {
    boolean z = OrthogonalEdgeRouter.controlFlag != 0;
    if (checkOverlap) {
      // Segments shorter than minGap take row 0 and are never inserted into the skyline, so they
      // never push other segments up.
      if (Math.abs(seg.start.x - seg.end.x) < minGap) {
        seg.row = 0;
        return;
      }
    }

    double maxCrossingY = 0.0d;
    byte kind = seg.kindAt(midCoord);

    FlaggedPoint startPoint = new FlaggedPoint(seg.start.getX(), seg.start.getY(), kind == Segment.KIND_BELOW || kind == Segment.KIND_LEFT);
    FlaggedPoint endPoint = new FlaggedPoint(seg.end.getX(), seg.end.getY(), kind == Segment.KIND_RIGHT || kind == Segment.KIND_BELOW);

    ListCell cell = sn.firstNode();
    FlaggedPoint current = (FlaggedPoint) cell.getData();
    maxCrossingY = current.getY();
    ListCell insertSeg;
    while (true) {
      // Inserts before the first point whose x is at or right of the start. maxCrossingY then
      // holds the height in effect just left of the start.
      if (startPoint.getX() <= current.getX()) {
        insertSeg = sn.insertBefore(startPoint, cell);
        break;
      }
      maxCrossingY = current.getY();
      cell = cell.getNext();
      if (z) {
        insertSeg = cell;
        break;
      }
      current = (FlaggedPoint) cell.getData();
    }

    // Tracks the height of the last point removed. It becomes the height after the segment's end.
    double oldCrossingY = maxCrossingY;

    // remove all points covered by the new segment
    do {
      if (endPoint.getX() < current.getX()) break;
      oldCrossingY = current.getY();
      maxCrossingY = Math.max(oldCrossingY, maxCrossingY);
      sn.removeNode(cell);
      cell = cell.getNext();
      if (z) break;
      if (cell == null) {
        break;
      }
      current = (FlaggedPoint) cell.getData();
    } while (!z);

    if (insertSeg.getPrevious() != null) {
      FlaggedPoint neighbor = (FlaggedPoint) insertSeg.getPrevious().getData();
      // An end point of the other kind closer than 5.0 to this start also lifts the segment above
      // the step before that neighbor, keeping nearby opposing ends apart.
      if (neighbor.getX() + 5.0d > startPoint.getX() && neighbor.isEdgeEnd != startPoint.isEdgeEnd) {
        if (insertSeg.getPrevious().getPrevious() != null) {
          FlaggedPoint beyond = (FlaggedPoint) insertSeg.getPrevious().getPrevious().getData();
          maxCrossingY = Math.max(maxCrossingY, beyond.getY());
        }
      }
    }

    if (insertSeg.getNext() != null) {
      FlaggedPoint neighbor = (FlaggedPoint) insertSeg.getNext().getData();
      if (neighbor.getX() - 5.0d < endPoint.getX() && neighbor.isEdgeEnd != endPoint.isEdgeEnd) {
        maxCrossingY = Math.max(maxCrossingY, neighbor.getY());
      }
    }

    // Example: placed over an empty range, maxCrossingY is -1, so the start is stored at 0 and the
    // row is 0.
    insertSeg.setData(new FlaggedPoint(seg.start.getX(), maxCrossingY + 1.0d, startPoint.isEdgeEnd));

    // Restores the old height after the end, so later segments to the right are not raised by this
    // one.
    sn.insertAfter(new FlaggedPoint(seg.end.getX(), oldCrossingY, endPoint.isEdgeEnd), insertSeg);

    seg.row = (int) Math.round(maxCrossingY + 1.0d);
    maxRow = Math.max(maxRow, seg.row);
  }

  private Segment segmentFor(Object item) {
    Segment seg = (Segment) segmentsByKey.get(item);
    if (seg == null) {
      Object rowItem = rowOfItem.get(item);
      if (rowItem != null) {
        return (Segment) segmentsByKey.get(rowItem);
      } else {
        // Thrown for items never added and for group items whose group has not been merged by
        // layout.
        throw new IllegalArgumentException("No such key registered!");
      }
    }
    return seg;
  }

  private class SegmentComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      Segment left = (Segment) o1;
      Segment right = (Segment) o2;

      byte kind1 = left.kindAt(midCoord);
      byte kind2 = right.kindAt(midCoord);

      if (kind1 != kind2) {
        // Different kinds are ordered only by their kind value.
        return kind1 - kind2;
      }

      switch (kind1) {
        case Segment.KIND_BELOW:
          // For segments below the middle, a contained segment comes first and gets the lower row;
          // disjoint ones go left to right.
          if (left.start.x > right.start.x && left.end.x < right.end.x) {
            return -1;
          }
          if (right.start.x > left.start.x && right.end.x < left.end.x) {
            return 1;
          }
          if (left.end.x < right.start.x) {
            return -1;
          }
          if (right.end.x < left.start.x) {
            return 1;
          }
          break;
        case Segment.KIND_LEFT:
          if (left.start.x > right.start.x && left.end.x > right.end.x) {
            return -1;
          }
          if (right.start.x > left.start.x && right.end.x > left.end.x) {
            return 1;
          }
          if (left.start.x == right.start.x) {
            return left.end.x > right.end.x ? -1 : left.end.x < right.end.x ? 1 : 0;
          }
          if (left.end.x == right.end.x) {
            return left.start.x > right.start.x ? -1 : 1;
          }
          return left.start.x <= right.start.x ? -1 : 1;
        case Segment.KIND_RIGHT:
          if (left.start.x < right.start.x && left.end.x < right.end.x) {
            return -1;
          }
          if (right.start.x < left.start.x && right.end.x < left.end.x) {
            return 1;
          }
          if (left.start.x == right.start.x) {
            return left.end.x < right.end.x ? -1 : left.end.x > right.end.x ? 1 : 0;
          }
          if (left.end.x == right.end.x) {
            return left.start.x < right.start.x ? -1 : 1;
          }
          return left.start.x >= right.start.x ? -1 : 1;
        case Segment.KIND_ABOVE:
          // For segments above the middle, the enclosing segment comes first, so the contained one
          // ends up in a higher row.
          if (left.start.x < right.start.x && left.end.x > right.end.x) {
            return -1;
          }
          if (right.start.x < left.start.x && right.end.x > left.end.x) {
            return 1;
          }
          if (left.end.x < right.start.x) {
            return -1;
          }
          if (right.end.x < left.start.x) {
            return 1;
          }
          break;
      }

      // Fallback: ascending start x, then ascending end x. Identical spans compare as 0.
      double d = left.start.x - right.start.x;
      if (d == 0.0d) {
        d = left.end.x - right.end.x;
        if (d == 0.0d) {
          d = left.start.x - right.start.x;
          return d > 0.0d ? -1 : d < 0.0d ? 1 : 0;
        }
        return d > 0.0d ? 1 : -1;
      }
      return d > 0.0d ? 1 : -1;
    }
  }

  public static final byte MODE_NORMAL = 0;
  public static final byte MODE_MIRRORED = 1;

  /**
   * Specifies whether segments shorter than the minimum gap
   * are put into row 0 without being placed.
   *
   * @param value the checking mode of this instance
   */
  public void setCheckOverlap(boolean value) {
    this.checkOverlap = value;
  }

  /**
   * Returns whether segments shorter than the minimum gap
   * are put into row 0 without being placed.
   *
   * @return the checkOverlap status.
   */
  public boolean isCheckOverlap() {
    return this.checkOverlap;
  }

  /**
   * Sets the minimum gap. Segments shorter than this are put
   * into row 0 if the overlap check is enabled.
   *
   * @param value the new minimum gap
   */
  public void setMinGap(double value) {
    this.minGap = value;
  }

  /**
   * Returns the minimum gap. Segments shorter than this are put
   * into row 0 if the overlap check is enabled.
   *
   * @return the current minimum gap
   */
  public double getMinGap() {
    return this.minGap;
  }

}
