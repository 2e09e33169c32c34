/*
 * Stores a slot constraint: a side byte, for which the KIND constants are given, a value, an
 * index, an offset and a width. The constructors fix every field except width.
 */
package y.layout.hierarchic.incremental;

public class LabelSlot implements LayerConstraint 
{
  public static final byte KIND_NONE = 0;
  public static final byte KIND_BEFORE = -1;
  public static final byte KIND_AFTER = 1;
  public static final byte KIND_ON = 2;
  public static final byte KIND_BEFORE_ALL = -2;
  
  private Object value;
  private int index;
  private byte side;
  private int width = 1;
  private int offset = 0;
  
  public LabelSlot(byte side, Object value, int index)
  {
    this(side,value,index,0);  
  }
  
  public LabelSlot(byte side, Object value, int index, int offset)
  {
    this.value = value;
    this.index = index;
    this.side= side;
    this.offset = offset;
  }

  public Object getValue()
  {
    return value;
  }
  
  public byte getSide()
  {
    return side;
  }
  
  public int getOffset()
  {
    return offset;
  }
  
  public int getWidth()
  {
    return width;
  }
  
  public void setWidth(int width)
  {
    // Widths below 1 are raised to 1, so 0 or -3 both store 1. Width starts at 1, and no
    // constructor sets it.
    this.width = width < 1 ? 1 : width;
  }
  
  public int getIndex()
  {
    return index;
  }
  
}
