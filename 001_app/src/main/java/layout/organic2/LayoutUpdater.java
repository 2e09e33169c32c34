/*
 * Listens for graph change events and turns removals and updates into work queued through the
 * layouter's runLater, so the mapped graph is not touched while the event is delivered. An update
 * looks up the mapped counterpart of the changed item and unmaps it. It then raises the weights of
 * the neighbours around the changed node, or around both ends of the changed edge.
 */
package layout.organic2;

import app.graph.ChangeEvent;
import app.graph.Edge;
import app.graph.ItemListener;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.GraphMapper;

public class LayoutUpdater implements ItemListener
{
	private Layouter layouter;
	private GraphMapper graph;

	public LayoutUpdater(final Layouter layouter, final GraphMapper graph)
	{
		if (layouter == null)
			throw new NullPointerException("layouter must not be null");
		if (graph == null)
			throw new NullPointerException("graph must not be null");

		this.layouter = layouter;
		this.graph = graph;
	}

	public void itemChanged(final ChangeEvent e)
	{
		// Event types are compared as raw numbers. Types 0 or 6 (nodes) and 1 or 7 (edges) go to
		// the remove handlers, and 3 and 5 go to the node and edge updates; any other type is
		// ignored.
		if ((e.getType() == 0) || (e.getType() == 6))
			removeNode((Node) e.getObject());
		if ((e.getType() == 1) || (e.getType() == 7))
			removeEdge((Edge) e.getObject());
		if (e.getType() == 3)
			updateNode((Node) e.getObject());
		if (e.getType() == 5)
			updateEdge((Edge) e.getObject());
	}

	protected void updateEdge(final Edge edge)
	{
		layouter.runLater(new Runnable() {
			public void run()
			{
				final Edge replacedEdge = graph.findEdge(edge);

				if (replacedEdge == null)
					return;

				// A counterpart that the mapper no longer contains is left alone.
				if (!graph.containsEdge(replacedEdge))
					return;

				replaceEdge(replacedEdge, edge);
			}
		});
	}

	/**
	 * Both endpoints are propagated, so neighbours on either side receive new weights.
	 */
	protected void replaceEdge(final Edge oldEdge, final Edge newEdge)
	{
		graph.unmapEdge(oldEdge);
		propagateNode(newEdge.getSource());
		propagateNode(newEdge.getTarget());
	}

	protected void updateNode(final Node node)
	{
		layouter.runLater(new Runnable() {
			public void run()
			{
				final Node replacedNode = graph.findNode(node);

				if (replacedNode == null)
					return;

				replaceNode(replacedNode, node);
			}
		});
	}

	protected void replaceNode(final Node oldNode, final Node newNode)
	{
		graph.unmapNode(oldNode);
		propagateNode(newNode);
	}

	protected void removeEdge(final Edge edge)
	{
		layouter.runLater(new Runnable() {
			public void run()
			{
				graph.createEdge(edge);
			}
		});
	}

	protected void removeNode(final Node node)
	{
		layouter.runLater(new Runnable() {
			public void run()
			{
				graph.createNode(node);
			}
		});
	}

	/**
	 * Sets each neighbor's weight to its current depth plus 0.5, capped at 1.0. A neighbor without
	 * NodeInfo counts as depth 0 and gets 0.5; depth 0.7 gives 1.0.
	 */
	protected void propagateNode(final Node node)
	{
		final NodeCursor c = node.neighbors();

		while (c.ok())
		{
			final Node neighbor = c.node();

			double lastX = 0.0;
			final NodeInfo info = layouter.getNodeInfo(neighbor);

			if (info != null)
				lastX = info.getDepth();

			layouter.getEditor().setNodeWeight(neighbor, Math.min(1.0, lastX + 0.5));

			// The current neighbour always gets its weight before the stop check can end the loop.
			c.step();

			if (LayoutGraph.stopFlag != 0)
				break;
		}
	}
}
