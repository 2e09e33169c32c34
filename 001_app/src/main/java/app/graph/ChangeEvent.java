package app.graph;

/**
 * Tells an {@link ItemListener} of a change of a {@link Graph}. The type
 * is one of the constants below; the data is the node or the edge concerned.
 */
public class ChangeEvent {

    public static final int NODE_CREATION = 0;
    public static final int EDGE_CREATION = 1;
    public static final int PRE_NODE_REMOVAL = 2;
    public static final int POST_NODE_REMOVAL = 3;
    public static final int PRE_EDGE_REMOVAL = 4;
    public static final int POST_EDGE_REMOVAL = 5;
    public static final int NODE_REINSERTION = 6;
    public static final int EDGE_REINSERTION = 7;
    public static final int PRE_EVENT = 8;
    public static final int POST_EVENT = 9;

    private final int type;
    private final Object data;

    public ChangeEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Returns the type of the change.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the node or the edge concerned.
     */
    public Object getData() {
        return data;
    }

    public Object getObject() { return getData(); }
}
