/*
 * Predicate that accepts any Node and returns the value last stored for it with set, or null when
 * no value was stored.
 */
package app.layout.orthogonal;

import java.util.HashMap;

import app.graph.Node;
import app.util.AbstractPredicate;

class NodeValueMap extends AbstractPredicate
{
  private HashMap values = new HashMap();

  public NodeValueMap() { }

  public boolean acceptsNode(Object obj) {
    if (obj instanceof Node) return true;
    return false;
  }

  public Object getObject(Object obj) {
    return values.get(obj);
  }

  public void set(Node node, Object value) {
    values.put(node, value);
  }
}
