/*
 * Converts values of a given class to and from their string form.
 */
package app.util;

public interface PropertyConverter {
  String formatValue(Object value, Class clazz) throws IllegalArgumentException;
  
  Object parseValue(String value, Class clazz) throws IllegalArgumentException;
}
