/*
 * Declares four distinct byte mode constants, valued zero through three, shared by any
 * implementing type.
 */
package app.layout;

/**
 * Mode constants.
 */
public interface ForwardingBundleStep {

    public final static byte MODE_NONE = 0;

    public final static byte MODE_FIRST = 1;

    public final static byte MODE_BOTH = 2;

    public static final byte MODE_LAST = 3;
}
