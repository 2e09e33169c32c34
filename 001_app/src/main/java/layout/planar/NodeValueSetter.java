package layout.planar;

import app.graph.DataProvider;

/**
 * Interface implemented by objects that can store node values.
 */
public interface NodeValueSetter extends DataProvider {

  /**
   * Assigns an object to the given node.
   * @param node The target node for this assignment.
   * @param o The object to associate with this node.
   */
  void setValue(Face node, Object o);

  /**
   * Assigns a boolean value to the given node.
   * @param node The target node for this assignment.
   * @param val The 'boolean' value to associate with this node.
   */
  void setValue(Face node, boolean val);

  /**
   * Assigns a double value to the given node.
   * @param node The target node for this assignment.
   * @param d The double value to associate with this node.
   */
  void setValue(Face node, double d);

  /**
   * Assigns an int value to the given node.
   * @param node The target node for this assignment.
   * @param i The integer to associate with this node.
   */
  void setValue(Face node, int i);

  default void setBool(Face node, boolean val) { setValue(node, val); }
}
