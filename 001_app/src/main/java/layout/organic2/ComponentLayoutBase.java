package layout.organic2;

/**
 * Base of the layout components that register their stages, initializers
 * and handlers on an organic layouter; by itself it registers nothing.
 */
public class ComponentLayoutBase implements ComponentContributor {

    public void addComponents(OrganicLayouter2 layouter) {
    }

}
