package app.layout;

/**
 * A layouter that wraps a core layouter, for instance a layout stage that prepares the graph,
 * runs its core layouter and post-processes the result.
 */
public interface DelegatingLayouter extends LayouterKeys {

    /** Returns the wrapped layouter, or <code>null</code> if none is set.*/
    LayouterKeys getCoreLayouter();

    /** Sets the layouter to wrap.*/
    void setCoreLayouter(LayouterKeys layouter);

    default LayouterKeys getDelegate() { return getCoreLayouter(); }

    default LayouterKeys getCore() { return getCoreLayouter(); }

    default void setDelegate(LayouterKeys layouter) { setCoreLayouter(layouter); }

    default void setCore(LayouterKeys layouter) { setCoreLayouter(layouter); }

    default void setSuccessor(LayouterKeys layouter) { setCoreLayouter(layouter); }

    default void setKeys(LayouterKeys layouter) { setCoreLayouter(layouter); }
}
