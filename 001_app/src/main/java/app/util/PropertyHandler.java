/*
 * Loads or stores a selector's settings against a property map through a converter.
 */
package app.util;

import java.util.Map;

public interface PropertyHandler {
  public void load(Object selector, Map props, PropertyConverter converter);
  public void store(Object selector, Map props, PropertyConverter converter);
}
