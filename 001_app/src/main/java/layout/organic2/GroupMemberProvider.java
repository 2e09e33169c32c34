package layout.organic2;

import java.util.Collections;
import java.util.List;
import app.layout.LayoutGraph;
import app.graph.DataProvider;

/**
 * Provides the placement regions of a node from the lists stored in a data
 * provider.
 */
abstract class GroupMemberProvider extends CompositeEvaluator {

	/**
	 * Returns the list stored for the node of the given info, or an empty list
	 * if there is no data provider or no list for that node.
	 */
	protected List createChildren(NodeInfo current, LayoutState state) {
		// Missing providers and missing lists are both treated as no members, so callers never get
		// null.
		DataProvider provider = getDataProvider(state.getGraph().getGraph());
		if (provider == null) {
			return Collections.EMPTY_LIST;
		}

		List member = (List) provider.get(current.getNode());
		if (member == null) {
			return Collections.EMPTY_LIST;
		}

		return member;
	}

	/**
	 * Returns the DataProvider containing node data. The values are expected to
	 * be lists.
	 */
	protected abstract DataProvider getDataProvider(LayoutGraph graph);
}
