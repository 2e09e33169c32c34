package graph.label.placement;

import app.layout.LayouterKeys;

/**
 * The switch and the data provider key shared by the placement steps.
 */
class LabelingKeys
{
	/**
	 * Switch of the placement steps' shared branches; it stays off.
	 */
	static boolean debug = false;

	/**
	 * Marks the nodes that are still to be placed; the other nodes keep their place.
	 */
	static final Object SELECTION_KEY = LayouterKeys.SELECTED_NODES_KEY;
}
