package app.layout.orthogonal;

import java.util.HashMap;

import app.util.AbstractPredicate;

/**
 * This class maps {@link Port}s to values.
 */
class SegmentMap extends AbstractPredicate {

  /**
   * Creates a new empty SegmentMap.
   */
  public SegmentMap() {
    this.segments = new HashMap();
  }

  /*
   * Returns whether or not the given object is a port.
   *
   * @param obj The object to evaluate.
   * @return whether or not the given object is a port.
   */

  public boolean getBoolean(Object obj) {
    // Only ports are accepted, while lookup answers for any key and returns null for unknown ones.
    return obj instanceof Port;
  }

  public Object lookup(Object obj) {
    return segments.get(obj);
  }

  public void store(Port port, Object value) {
    // Storing the same port again replaces the earlier value.
    segments.put(port, value);
  }

  private HashMap segments;

}
