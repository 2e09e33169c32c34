package layout.planar;

/**
 * Base of the planar structures.
 */
public class PlanarBase {

  /**
   * Data kept for one element of a planar structure; subclasses add their fields.
   */
  public static class Entry {
  }
}
