/*
 * Wraps a value that can be ordered against other keys, along with numeric settings and a rank.
 * compareTo uses this key's comparator, or the value's own Comparable ordering when no comparator
 * is set. The constructors and setValue keep the rule that a key without a comparator holds a
 * Comparable value.
 */
package y.layout.hierarchic.incremental;

import java.util.Comparator;

public class SortKey implements Comparable
{
  private Object value;
  private Comparator comparator;
  
  private double minimum;
  private double maximum;
  private double threshold;
  private double scale;
  private double offset;
  private double weight;
  
  private int rank = -1;
  private boolean enabled = true;
  
  public SortKey(Comparable value)
  {
    if (value == null)
    {
      throw new NullPointerException();
    }
    this.value = value;
    this.comparator = null; //use default comparator
  }
  
  public SortKey(Object value, Comparator comparator)
  {
    if (value == null)
    {
      throw new NullPointerException();
    } 
    // A value that is not Comparable needs a comparator, because compareTo would otherwise cast it
    // to Comparable; this case is reported as NullPointerException.
    if (!(value instanceof Comparable) && comparator == null)
    {
      throw new NullPointerException();
    }
    this.value = value;
    this.comparator = comparator;
  }
  
  public boolean isEnabled()
  {
    return enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  public void setValue(Object value)
  {
    if (getComparator() == null && !(value instanceof Comparable))
      throw new IllegalArgumentException("Object must be Comparable if no comparator is set!");
    this.value = value;
  }
  
  public Object getValue()
  {
    return value;
  }
  
  public void setWeight(double weight)
  {
    if (weight < 0.d || weight > 1.d)
    {
      throw new IllegalArgumentException();
    }
    this.weight = weight;
  }
  
  public double getWeight()
  {
    return weight;
  }
  
  public void setComparator(Comparator comparator)
  {
    // Null is refused, so once a comparator is set, this setter cannot bring a key back to natural
    // ordering.
    if (comparator == null)
    {
      throw new NullPointerException();
    }
    this.comparator = comparator;
  }
  
  public Comparator getComparator()
  {
    return comparator;
  }
  
  public double getMinimum()
  {
    return minimum;
  }
  
  public void setMinimum(double minimum)
  {
    if (minimum < 0.d)
      throw new IllegalArgumentException();
    this.minimum = minimum;
  }
  
  public double getMaximum()
  {
    return maximum;
  }
  
  public double getThreshold()
  {
    return threshold;
  }
  
  public void setMaximum(double maximum)
  {
    if (maximum < 0.d)
      throw new IllegalArgumentException();
    this.maximum = maximum;
  }
  
  public void setThreshold(double threshold)
  {
    if (threshold < 0.d)
      throw new IllegalArgumentException();
    this.threshold = threshold;
  }
  
 
  
  
  public void setOffset(double offset)
  {
    this.offset = offset;
  }
  
  public double getOffset()
  {
    return offset;
  }
  
  public void setScale(double scale)
  {
    this.scale = scale;
  }
  
  public double getScale()
  {
    return scale;
  }
  
  /**
   * Rank starts at -1, and only code in this package can change it; CostCalculator compares ranks
   * in strict mode.
   */
  void setRank(int rank)
  {
    this.rank = rank;
  }
  
  public int getRank()
  {
    return rank;
  }
  
  public int compareTo(Object arg0)
  {
    // Only the receiver's comparator is used, so a.compareTo(b) and b.compareTo(a) can disagree
    // when the keys carry different comparators. An argument that is not a SortKey throws
    // ClassCastException.
    SortKey sk2 = (SortKey) arg0;
    
    Comparator cmp = getComparator();
    
    if (cmp == null)
      return ((Comparable) getValue()).compareTo(sk2.getValue());
    else return cmp.compare(getValue(), sk2.getValue());
  }

  // A lane reads its settings under these names: the minimum width, the left and right insets,
  // the tightness and whether its place among the lanes is fixed, and the position and width
  // that the layout computed.

  public void setIndexFixed(boolean fixed) { setEnabled(fixed); }

  /**
   * Each lane accessor shares a field with a general one: index-fixed is enabled, minimum width is
   * minimum, left inset is maximum, right inset is threshold, tightness is weight, computed
   * position and width are offset and scale, and getPosition is rank. The general checks apply as
   * well, so a negative inset or a tightness above 1 throws IllegalArgumentException.
   */
  public boolean isIndexFixed() { return isEnabled(); }

  public void setMinimumLaneWidth(double width) { setMinimum(width); }

  public double getMinimumLaneWidth() { return getMinimum(); }

  public void setLeftLaneInset(double inset) { setMaximum(inset); }

  public double getLeftLaneInset() { return getMaximum(); }

  public void setRightLaneInset(double inset) { setThreshold(inset); }

  public double getRightLaneInset() { return getThreshold(); }

  public void setLaneTightness(double tightness) { setWeight(tightness); }

  public double getComputedLanePosition() { return getOffset(); }

  public double getComputedLaneWidth() { return getScale(); }

  public int getPosition() { return getRank(); }
}
