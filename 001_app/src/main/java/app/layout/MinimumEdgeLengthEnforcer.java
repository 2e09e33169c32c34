package app.layout;

import app.geometry.Point;
import app.geometry.Rect;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;

/**
 * Ensures that nodes are large enough to create some minimum edge length.
 * The core layouter is applied after enlarging all nodes that are smaller
 * than the minimum size; afterwards these nodes get their original size back
 * around their new center.
 */
public class MinimumEdgeLengthEnforcer extends AbstractLayouter
{
	private double minWidth;
	private double minHeight;

	/**
	 * Creates an instance that enlarges nodes to the given minimum size while
	 * the core layouter runs.
	 * @param coreLayouter the layouter to be wrapped
	 * @param minWidth minimum width for all nodes, 1 by default
	 * @param minHeight minimum height for all nodes 1 by default
	 */
	public MinimumEdgeLengthEnforcer(LayouterKeys coreLayouter,double minWidth, double minHeight)
	{
		this.minHeight = minHeight;
		this.minWidth = minWidth;
		setCoreLayouter(coreLayouter);
	}

	/**
	 * Creates an instance with a minimum node width and height of 1.
	 */
	public MinimumEdgeLengthEnforcer(LayouterKeys coreLayouter)
	{
		this(coreLayouter, 1.0d, 1.0d);
	}

	public boolean canLayout(LayoutGraph graph)
	{
		return supportsGraph(graph);
	}

	public void doLayout(LayoutGraph graph)
	{
		final NodeMap oldBoxes = graph.createNodeMap();
		final NodeList modifiedNodes = new NodeList();

		for (NodeCursor nc = graph.getNodeCursor(); nc.ok(); nc.next())
		{
			final Node n = nc.node();
			final Rect box = graph.getNodeBox(n);
			// Only nodes below the minimum in either dimension are enlarged and recorded; others
			// keep their size.
			if (box.getWidth() < minWidth || box.getHeight() < minHeight)
			{
				// The old box is saved before resizing, so the original size can be restored.
				oldBoxes.set(n, box);
				// Each dimension grows only if it is too small. Example: 0.5 x 3 with a minimum of
				// 1 x 1 becomes 1 x 3.
				graph.setNodeSize(n,
					Math.max(minWidth, box.getWidth()),
					Math.max(minHeight, box.getHeight()));
				modifiedNodes.add(n);
			}
		}
		cleanUp(graph);
		for (NodeCursor nc = modifiedNodes.cursor(); nc.ok(); nc.next())
		{
			final Node n = nc.node();
			final Rect box = (Rect) oldBoxes.get(n);
			// The center is read before the old box is set, so the node keeps the center the
			// layout gave it.
			final Point center = graph.getCenter(n);
			graph.setNodeBox(n, box);
			graph.setCenter(n, center);
		}
		graph.applyNodeBoxes(oldBoxes);
	}
}
