package layout.organic2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps its own copy of the item list. Callers read it through an unmodifiable view.
 */
abstract class AbstractItemHolder implements LayoutConfigurable {

    protected List items = new ArrayList();
    protected NodeUpdater listener;
    protected ForceFunction strategy;

    /**
     * accessor to items
     */
    public List getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Set the items to be operated on
     */
    public void setItems(List items) {
        // Copies the supplied list, so later changes to the caller's list are not seen. A null
        // argument throws.
        List copy = new ArrayList(items);
        this.items.clear();
        this.items.addAll(copy);
    }

    public NodeUpdater getListener() {
        return listener;
    }

    public void setListener(NodeUpdater listener) {
        this.listener = listener;
    }

    public ForceFunction getStrategy() {
        return strategy;
    }

    public void setStrategy(ForceFunction strategy) {
        this.strategy = strategy;
    }

    /**
     * Does nothing by default. Subclasses that keep state override it.
     */
    public void reset() {
    }

    public void setStepListeners(List items) { setItems(items); }

    public void setNodeMover(NodeUpdater listener) { setListener(listener); }

    public void setForceFunction(ForceFunction strategy) { setStrategy(strategy); }

    public void place(LayoutState state) { setContext(state); }

}//class AbstractItemHolder
