package layout.grid;

/**
 * Holds the switch that the loops of the grid classes test; it stays 0, so no loop is cut short.
 */
public class EdgeLabelModel {
    public static int FLAG = 0;
}
