package app.graph;

import java.util.EventListener;

/**
 * Listener that is notified with a {@link ChangeEvent}.
 */
public interface ItemListener extends EventListener {
    /**
     * Called with the event describing the change; implementations receive it after the change has
     * been made.
     */
    public abstract void itemChanged(ChangeEvent ce);
}
