/*
 * Reads, writes and tests one int value for the key an implementation is bound to.
 */
package y.layout.hierarchic.incremental;

public interface ValueAccessor {
    void setValue(int value);

    int getValue();

    boolean hasValue();
  }
