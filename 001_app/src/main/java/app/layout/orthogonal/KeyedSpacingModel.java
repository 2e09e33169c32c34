package app.layout.orthogonal;

/**
 * An orthogonal edge router that can be told the key of the provider that
 * marks the edges to route.
 */
public class KeyedSpacingModel extends OrthogonalEdgeRouter
{
  /**
   * Routes only the edges that the provider under the given key marks.
   */
  public void setKey(Object key) {
    setSelectedEdgesKey(key);
    setMode((byte) 2);
  }
}
