/*
 * Holds a settable weight set: four indexed values, the named values first, second and last, and a
 * mode from MODE_A to MODE_D. The defaults are 0.5 for all four values and for first, 0 for
 * second, 5 for last, and MODE_C. getDistance and getRank both return last.
 */
package y.layout.hierarchic.incremental;

public class PenaltyWeights
{
  private double[] values;
  
  private double first;
  private double second;
  private double last;
  
  private byte mode;
  
  public static final byte MODE_A = 0;
  public static final byte MODE_B = 1;
  public static final byte MODE_C = 2;
  public static final byte MODE_D = 3;
  
  public PenaltyWeights()
  {
    values = new double[4];
    
    for (int i = 0; i < 4; i++)
      values[i] = 0.5d;
    first = 0.5d;
    second = 0.0d;
    last = 5.0d;
    mode = MODE_C;
  }
  
  public void setValue(int index, double value)
  {
    // Only indexes 0 to 3 exist; any other index throws ArrayIndexOutOfBoundsException.
    values[index] = value;
  }
  
  public void setAll(double value)
  {
    for (int i = 0; i < 4; i++)
      setValue(i,value);
  }
  
  public double getValue(int index)
  {
    return values[index];
  }
  
  public void setFirst(double first)
  {
    // first must lie in [0, 1]; 1.5 or -0.1 throws and leaves the stored value unchanged.
    if (first < 0.d || first > 1.d)
    {
      throw new IllegalArgumentException();
    }
    this.first = first;
  }
  
  public double getFirst()
  {
    return first;
  }
  
  public void setMode(byte mode)
  {
    if (mode < MODE_A || mode > MODE_D)
      throw new IllegalArgumentException();
    this.mode = mode;
  }
  
  public byte getMode()
  {
    return mode;
  }
  
  public void setSecond(double second)
  {
    this.second = second;
  }
  
  public double getSecond()
  {
    return second;
  }
  
  public void setLast(double last)
  {
    this.last = last;
  }
  
  public double getLast()
  {
    return last;
  }

  public double getDistance()
  {
    return getLast();
  }

  public double getRank()
  {
    return getLast();
  }
}
