package layout.orthogonal.split;

/**
 * The direction of an orthogonal edge, one of the four compass directions. Y grows downwards, so
 * UP is NORTH and DOWN is SOUTH. KIND_ZERO edges run vertically and KIND_ONE edges horizontally.
 */
public class EdgeDirection {

    public static final EdgeDirection NORTH = new EdgeDirection(0);
    public static final EdgeDirection EAST = new EdgeDirection(1);
    public static final EdgeDirection SOUTH = new EdgeDirection(2);
    public static final EdgeDirection WEST = new EdgeDirection(3);

    public static final EdgeDirection UP = NORTH;
    public static final EdgeDirection DOWN = SOUTH;
    public static final EdgeDirection RIGHT = EAST;
    public static final EdgeDirection LEFT = WEST;

    public static final EdgeDirection KIND_ZERO_UP = NORTH;
    public static final EdgeDirection KIND_ZERO_DOWN = SOUTH;
    public static final EdgeDirection KIND_ONE_UP = EAST;
    public static final EdgeDirection KIND_ONE_DOWN = WEST;

    private static final EdgeDirection[] BY_INDEX = {NORTH, EAST, SOUTH, WEST};

    /**
     * Position in the clockwise order from north.
     */
    private final int index;

    private EdgeDirection(int index) {
        this.index = index;
    }

    /**
     * Returns the direction of the given index: 0 north, 1 east, 2 south, 3 west.
     */
    public static EdgeDirection fromIndex(int index) {
        return BY_INDEX[index];
    }

    public boolean includes(EdgeDirection d) {
        return this == d;
    }

    public boolean matches(EdgeDirection d) { return includes(d); }

    /**
     * Returns the direction that points the other way.
     */
    public EdgeDirection opposite() {
        return BY_INDEX[(index + 2) % 4];
    }

    public String toString() {
        return "NESW".substring(index, index + 1);
    }
}
