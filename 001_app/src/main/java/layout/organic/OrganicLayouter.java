package layout.organic;

/**
 * Keys of the organic layouters.
 */
public class OrganicLayouter
{
  /**
   * Key of the data provider that holds the preferred length of each edge as an int; lengths
   * that are not positive are ignored.
   */
  public static final Object edgeLengthKey = "OrganicLayouter.EDGE_LENGTH_DPKEY";
}
