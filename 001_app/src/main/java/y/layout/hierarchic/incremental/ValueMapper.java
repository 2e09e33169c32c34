/*
 * Five mappings, each taking one Object and returning one Object.
 */
package y.layout.hierarchic.incremental;

public interface ValueMapper {
  Object transform(Object object);

  Object inverse(Object object);

  Object forward(Object object);

  Object reverse(Object object);

  Object apply(Object object);
}
