package layout.organic2;

/**
 * Implementations register their stages, initializers and handlers on the layouter.
 */
public interface ComponentContributor {

    /**
     * Clients should implement this interface to add various
     * components to the OrganicLayout object.
     */
    void addComponents(OrganicLayouter2 layouter);

    default void attach(OrganicLayouter2 layouter) { addComponents(layouter); }

}
