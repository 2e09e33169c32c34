package y.layout.hierarchic.incremental;

/**
 * Factory for {@link LayerConstraint} instances.
 */
public interface LayerConstraintFactory {



  /**
   * Key to access the memento for this layer constraint factory.
   */
  public static final Object mementoKey
          = createMementoKey();

  /**
   * Returns a layer constraint instance for the specified edge.
   * @param edge the edge the constraint is related to
   * @param base the base node of the constraint
   */
  public LayerConstraint create(Object edge, Object base);

/**
 * Returns a layer constraint instance for the specified edge.
 * @param edge the edge the constraint is related to
 * @param base the base node of the constraint
 * @param layerDifference the layer difference
 */
public LayerConstraint createWithLayer(Object edge, Object base,
                              int layerDifference);

/**
 * Returns a layer constraint instance for the specified edge.
 * @param edge the edge the constraint is related to
 * @param base the base node of the constraint
 * @param start the start of the range
 * @param end the end of the range
 */
public LayerConstraint createWithRange( Object edge, Object base,  int start, int end);


  /**
   * Resets this factory.
   */
  public void reset();

  /**
   * Returns the memento of this layer constraint factory.
   * @return the memento of this layer constraint factory.
   */
  public Object getMemento();



  /**
   * Returns a layer constraint instance for the specified edge.
   * @param edge the edge the constraint is related to
   * @param base the base node of the constraint
   */
  public LayerConstraint createForPair(Object edge, Object base);
  /**
   * Returns a layer constraint instance for the specified edge.
   * @param edge the edge the constraint is related to
   * @param base the base node of the constraint
   * @param layerDifference the layer difference
   */
  public LayerConstraint createFor(Object edge, Object base,
                              int layerDifference);
  /**
   * Returns a layer constraint instance for the specified edge.
   * @param edge the edge the constraint is related to
   * @param base the base node of the constraint
   * @param start the start of the range
   * @param end the end of the range
   */
  public LayerConstraint createForRange( Object edge, Object base,  int start, int end);

  /**
   * Returns a layer constraint instance for the specified edge.
   * @param edge the edge the constraint is related to
   * @param base the base node of the constraint
   */
  public LayerConstraint copyFor(Object edge, Object base);

  /**
   * Returns the layer constraint tied to the specified key.
   * @param edge the key, usually an edge
   * @return the layer constraint tied to the key
   */
  public LayerConstraint get(Object edge);
  /**
   * Returns the layer constraint corresponding to the provided object.
   * @param lc the object to evaluate
   * @return the corresponding layer constraint
   */
  public LayerConstraint find(Object lc);

  /**
   * Removes the key and its value from this factory.
   * @param key the key to be removed
   */
  public void remove(Object key);

  /**
   * Returns a fixed string, so every call and every factory yields an equal key, and lookups keyed
   * on it match across instances.
   */
  static Object createMementoKey() {
   return "y.layout.hierarchic.incremental.LayerConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY";
  }
}
