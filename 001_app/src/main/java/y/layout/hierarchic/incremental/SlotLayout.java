package y.layout.hierarchic.incremental;

import app.geometry.PiecewiseLinear;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Places parallel segments in slots beside a base line. Each segment covers an interval along the
 * line; the distance of its slot from the line grows until it clears the slot path and every
 * segment placed before it whose interval overlaps its own. Unless the layout is fixed, shorter
 * segments are placed first, so longer ones run around them.
 */
class SlotLayout {

  /**
   * A segment and its slot. Until the layout is applied the position is NaN; it stays NaN when
   * the slot would lie beyond the limit.
   */
  static class Slot {
    final Object key;
    final double thickness;
    final double lowerExtent;
    final double upperExtent;
    final double from;
    final double to;
    /**
     * The least position of the slot.
     */
    double bound;
    double minBound = -Double.MAX_VALUE;
    double maxBound = Double.MAX_VALUE;
    double position = Double.NaN;

    Slot(Object key, double thickness, double lowerExtent, double upperExtent, double from, double to) {
      this.key = key;
      this.thickness = thickness;
      this.lowerExtent = lowerExtent;
      this.upperExtent = upperExtent;
      this.from = Math.min(from, to);
      this.to = Math.max(from, to);
    }
  }

  private final List slots = new ArrayList();
  private final Map byKey = new HashMap();
  private double base;
  private boolean fixed;
  private double limit = Double.NaN;
  private PiecewiseLinear slotPath;

  void setBase(double base) {
    this.base = base;
  }

  void setBaseOffset(double base) {
    setBase(base);
  }

  /**
   * A fixed layout stacks the segments in the order they were added.
   */
  void setFixed(boolean fixed) {
    this.fixed = fixed;
  }

  /**
   * Slots beyond the limit get no position; NaN means no limit.
   */
  void setLimit(double limit) {
    this.limit = limit;
  }

  /**
   * The obstacles beside the base line: a segment keeps its lower extent away from the path's
   * highest value over its interval.
   */
  void setSlotPath(PiecewiseLinear path) {
    this.slotPath = path;
  }

  /**
   * Adds a segment from <code>from</code> to <code>to</code> that needs the given space below
   * and above it. Both ends lie on ports; the flags tell which end may not move.
   */
  Slot addSlot(Object key, double thickness, double lowerExtent, double upperExtent,
               double from, boolean fromFixed, double to, boolean toFixed) {
    Slot slot = new Slot(key, thickness, lowerExtent, upperExtent, from, to);
    slots.add(slot);
    byKey.put(key, slot);
    return slot;
  }

  Slot addEdgeSegment(Object key, double thickness, double lowerExtent, double upperExtent,
                      double from, boolean fromFixed, double to, boolean toFixed) {
    return addSlot(key, thickness, lowerExtent, upperExtent, from, fromFixed, to, toFixed);
  }

  Slot addEdgeSegment(Object key, double thickness, double extent,
                      double from, boolean fromFixed, double to, boolean toFixed) {
    return addSlot(key, thickness, extent, extent, from, fromFixed, to, toFixed);
  }

  /**
   * Computes the positions of all slots.
   */
  void apply() {
    List order = new ArrayList(slots);
    if (!fixed) {
      Collections.sort(order, new Comparator() {
        public int compare(Object o1, Object o2) {
          Slot s1 = (Slot) o1;
          Slot s2 = (Slot) o2;
          return Double.compare(s1.to - s1.from, s2.to - s2.from);
        }
      });
    }
    List placed = new ArrayList();
    for (int i = 0; i < order.size(); i++) {
      Slot s = (Slot) order.get(i);
      double pos = Math.max(base, Math.max(s.bound, s.minBound));
      if (slotPath != null) {
        double obstacle = slotPath.maxValueIn(s.from, s.to);
        if (obstacle > 0) {
          pos = Math.max(pos, obstacle + s.lowerExtent);
        }
      }
      for (int j = 0; j < placed.size(); j++) {
        Slot t = (Slot) placed.get(j);
        if (t.from <= s.to && s.from <= t.to) {
          pos = Math.max(pos, t.position + Math.max(t.upperExtent, s.lowerExtent)
              + (t.thickness + s.thickness) * 0.5);
        }
      }
      if (!Double.isNaN(limit) && pos > limit) {
        continue;
      }
      s.position = pos;
      placed.add(s);
    }
  }

  void finish() {
    apply();
  }

  Slot findSlot(Object key) {
    return (Slot) byKey.get(key);
  }

  /**
   * Returns the position of the key's slot, NaN for a key without a slot.
   */
  double getSlotPosition(Object key) {
    Slot slot = findSlot(key);
    return slot != null ? slot.position : Double.NaN;
  }

  double getPosition(Object key) {
    return getSlotPosition(key);
  }
}
