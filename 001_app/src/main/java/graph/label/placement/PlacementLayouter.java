package graph.label.placement;

import app.graph.DataProvider;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.tree.GraphComponents;
import java.util.ArrayList;
import java.util.List;

/**
 * Places the connected components of a graph next to each other without overlaps. The components
 * that hold a node marked under {@link LabelingKeys#SELECTION_KEY} are placed around the other
 * nodes, which keep their place; without such marks every component is placed. A component is
 * moved as a whole, with its edges and their labels, to the nearest free place.
 */
public class PlacementLayouter implements LayouterKeys
{
	/**
	 * Switch of the placement steps' shared branches; it stays off.
	 */
	static boolean debugMode = false;

	private final ComponentPlacer placer = new ComponentPlacer();

	public boolean canLayout(LayoutGraph graph)
	{
		return true;
	}

	/**
	 * Runs the placement in the top-to-bottom orientation.
	 */
	public void doLayout(LayoutGraph graph)
	{
		new PlacementPartitionLayouter(this, this).doLayout(graph);
	}

	void applyLayout(LayoutGraph graph)
	{
		DataProvider selection = graph.getDataProvider(LabelingKeys.SELECTION_KEY);
		NodeList[] components = GraphComponents.connectedComponents(graph);
		List placed = new ArrayList(components.length);
		for (int i = 0; i < components.length; i++) {
			boolean selected = selection == null;
			for (NodeCursor nc = components[i].nodes(); nc.ok() && !selected; nc.next()) {
				selected = selection.getBool(nc.node());
			}
			if (selected) {
				placed.add(components[i]);
			}
		}
		placer.placeNodes(graph, (NodeList[]) placed.toArray(new NodeList[placed.size()]), null, null);
	}
}
