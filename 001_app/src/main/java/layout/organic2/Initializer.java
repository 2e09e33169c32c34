package layout.organic2;

/**
 * A step that the layouter runs at a certain point of the layout, e.g. to
 * prepare or clean up data structures.
 */
public interface Initializer {
	/**
	 * Runs this step for the given layout state and graph information.
	 */
	public void initialize(LayoutState state, LayoutGraph sweep);
}
