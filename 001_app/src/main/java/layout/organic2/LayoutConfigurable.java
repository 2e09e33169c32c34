package layout.organic2;

import java.util.List;

/**
 * Lets a layout component be given its context, listener, items and force strategy, and be cleared
 * again through reset.
 */
interface LayoutConfigurable {

    /**
     * Sets the layout context
     */
    void setContext(LayoutState state);

    /**
     * Sets the node update listener
     */
    void setListener(NodeUpdater listener);

    /**
     * set the items to be operated on
     */
    void setItems(List items);

    /**
     * Sets the desired layout strategy
     */
    void setStrategy(ForceFunction strategy);

    /**
     * Resets internal information
     */
    void reset();

}// interface LayoutConfigurable
