package app.layout;

import java.util.HashMap;
import java.util.Map;

import app.geometry.BoundsBox;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.MutableObjectMap;
import app.graph.Node;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.tree.DepthFirstSearch;
import app.tree.RouteSplitter;
import app.util.GraphFactory;

/**
 * Reverses the direction of edges while the core layouter runs. Source and
 * target port constraints and group ids are swapped accordingly, and the
 * port positions are recomputed.
 */
public class EdgeReverser extends AbstractLayouter
{
	
	/**
	 * Creates an EdgeReverser without a core layouter.
	 */
	public EdgeReverser()
	{
		this(null);
	}
	
	/**
	 * Creates an EdgeReverser which delegates to the given core layouter.
	 */
	public EdgeReverser(LayouterKeys kernelLayouter)
	{
		super(kernelLayouter);	
	}

	public boolean canLayout(LayoutGraph graph)
	{
		return supportsGraph(graph);
	}
	
	/**
	 * Swaps the port constraint data, reverses the edges, lets the core layouter
	 * do its work, reverses again and restores the original data providers.
	 */
	@SuppressWarnings({
			"unchecked"
	})
	public void doLayout(LayoutGraph graph)
	{
		// The original providers are captured before removal, because they must be registered
		// again under their own keys once layout ends.
		final DataProvider srcPortDP =
			graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		final DataProvider trgPortDP =
			graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		final DataProvider srcGroupDP =
			graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
		final DataProvider trgGroupDP =
			graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
		// All four keys are cleared first, so a side that ends up with no data has no provider,
		// not one that belongs to the other end.
		graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
		graph.removeDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);

		// create the necessary data providers with inverted direction
		final DataProvider dp = graph.getDataProvider(REVERSE_EDGES_DPKEY);
		// With a marker provider, only marked edges swap sides. Data is therefore copied per edge
		// into new maps, not by swapping whole providers.
		if (dp != null)
		{
			final Map srcPCs = new HashMap();
			final Map trgPCs = new HashMap();
			final Map srcGroups = new HashMap();
			final Map trgGroups = new HashMap();
			for (EdgeCursor ec = graph.getEdgeCursor(); ec.ok(); ec.next())
			{
				Edge e = ec.edge();
				if (dp.getBool(e))
				{
					// A marked edge is about to be reversed, so its source data becomes target
					// data and the reverse.
					copyDataInto(e, srcPortDP, trgPCs);
					copyDataInto(e, trgPortDP, srcPCs);
					copyDataInto(e, srcGroupDP, trgGroups);
					copyDataInto(e, trgGroupDP, srcGroups);
				} else
				{
					copyDataInto(e, srcPortDP, srcPCs);
					copyDataInto(e, trgPortDP, trgPCs);
					copyDataInto(e, srcGroupDP, srcGroups);
					copyDataInto(e, trgGroupDP, trgGroups);
				}
			}
			// An empty map registers nothing, so the key stays absent, as it would be with no
			// data.
			if (! srcPCs.isEmpty())
			{
				graph.setDataProvider(
					PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
					GraphFactory.fromMap(srcPCs));
			}
			if (! trgPCs.isEmpty())
			{
				graph.setDataProvider(
					PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
					GraphFactory.fromMap(trgPCs));
			}
			if (! srcGroups.isEmpty())
			{
				graph.setDataProvider(
					PortConstraintKeys.SOURCE_GROUP_KEY,
					GraphFactory.fromMap(srcGroups));
			}
			if (! trgGroups.isEmpty())
			{
				graph.setDataProvider(
					PortConstraintKeys.TARGET_GROUP_KEY,
					GraphFactory.fromMap(trgGroups));
			}
		} else
		{
			// Without a marker provider every edge is reversed, so whole providers simply trade
			// keys.
			if (srcPortDP != null)
			{
				graph.setDataProvider(
					PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
					srcPortDP);
			}
			if (trgPortDP != null)
			{
				graph.setDataProvider(
					PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
					trgPortDP);
			}
			if (srcGroupDP != null)
				graph.setDataProvider(
					PortConstraintKeys.TARGET_GROUP_KEY,
					srcGroupDP);
			if (trgGroupDP != null)
				graph.setDataProvider(
					PortConstraintKeys.SOURCE_GROUP_KEY,
					trgGroupDP);
		}

		// reverse reversible edges
		reverseEdges(graph);

		// do the layout
		cleanUp(graph);

		// restore edge direction
		reverseEdges(graph);

		// restore original data providers
		graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		// The swapped providers must be removed before the originals come back; a key whose
		// original was null stays absent.
		graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
		graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
		graph.removeDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
		// A key is only registered again if it had a provider before the call, so the key set
		// matches the one on entry.
		if (srcPortDP != null)
		{
			graph.setDataProvider(
				PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
				srcPortDP);
		}
		if (trgPortDP != null)
		{
			graph.setDataProvider(
				PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
				trgPortDP);
		}
		if (srcGroupDP != null)
			graph.setDataProvider(
				PortConstraintKeys.SOURCE_GROUP_KEY,
				srcGroupDP);
		if (trgGroupDP != null)
			graph.setDataProvider(
				PortConstraintKeys.TARGET_GROUP_KEY,
				trgGroupDP);
	}

	/**
	 * Reverses the bends of the edges marked by the data provider
	 * {@link #REVERSE_EDGES_DPKEY}, or of all edges if no such data provider
	 * is registered.
	 */
	public void reverseEdges(LayoutGraph graph)
	{
		// Both passes read this provider, so the marked set must not change during the core
		// layout, or some edges stay reversed.
		final DataProvider dp = graph.getDataProvider(REVERSE_EDGES_DPKEY);
		if (dp != null)
		{
			EdgeCursor ec;
			for (ec = graph.getEdgeCursor(); ec.ok(); ec.next())
			{
				if (dp.getBool(ec.edge()))
				{
					reverseEdgeBends(graph, ec.edge());
				}
			}
		}
		else
		{
			EdgeCursor ec;
			for (ec = graph.getEdgeCursor(); ec.ok(); ec.next())
			{
				reverseEdgeBends(graph, ec.edge());
			}
		}
	}

	/**
	 * Reverses the given edge and its bends and recomputes the positions of its
	 * ports from their previous bounds and the layouts of the edge's end nodes.
	 * @param graph the graph.
	 * @param edge the edge whose bends will be reversed.
	 */
	public void reverseEdgeBends(LayoutGraph graph, Edge edge)
	{
		// Port bounds are saved before resetBends, since the new positions are computed from them.
		final PortPlacement[] nps = graph.getPorts(edge);
		final BoundsBox[] bounds = new BoundsBox[nps.length];

		// store bounds for node ports
		for (int i = 0; i < nps.length; i++)
		{
			bounds[i] = nps[i].getBox();
		}

		// The edge and its path are turned before positions are computed, so computePosition sees
		// the turned path.
		graph.resetBends(edge);
		LayoutUtils.reversePath(graph.getEdgePath(edge));

		// compute new port positions
		for (int i = 0; i < nps.length; i++)
		{
			final PortPlacement np = nps[i];
			np.setPosition(
				np.getPlacement().computePosition(
					bounds[i],
					graph.getPointPath(edge),
					graph.getNodeLayout(edge.source()),
					graph.getNodeLayout(edge.target())));
		}
	}

	/**
	 * Marks the edges reached by a depth first search from the given root
	 * whose source lies in a higher layer than their target.
	 */
	public static void reverseEdgesFromRoot(
			LayoutGraph graph,
			Node rootNode,
			final MutableObjectMap reversedEdges)
	{
		// A null root, or a root from another graph, throws IllegalArgumentException.
		if (rootNode != null && rootNode.getGraph() == graph)
		{
			// The array is sized by the current node count, so nodes must not be added before the
			// search.
			final NodeMap layerId = GraphFactory.createNodeMap(new int[graph.getNodeCount()]);

			RouteSplitter.splitRoutes(
					graph,
					new NodeList(rootNode),
					false,
					layerId);

			DepthFirstSearch dfs = new DepthFirstSearch()
			{
				protected void onEdgeTraversed(Edge edge, Node start, boolean isDownDirection)
				{
					// Only edges whose source layer is strictly greater are marked; edges within
					// one layer keep their direction.
					if (layerId.getLayer(edge.source()) > layerId.getLayer(edge.target()))
					{
						reversedEdges.put(edge, true);
					}
				}
			};
			// With visit-all off, only edges reachable from the root are examined.
			dfs.setMarksPreset(false);
			dfs.setVisitAll(false);
			dfs.searchFrom(graph, rootNode);
		}
		else
		{
			throw new IllegalArgumentException("Root node does not belong to graph");
		}
	}

	/**
	 * The data provider key for selecting edges which should be reversed. A
	 * Boolean data provider.
	 */
	public static final Object REVERSE_EDGES_DPKEY = "y.layout.EdgeReversalStage.REVERSE_EDGES_DPKEY";

	private static void copyDataInto(
			Edge e,
			DataProvider dp,
			Map map)
	{
		// A missing provider or a null value leaves the map without an entry for this edge.
		if (dp != null)
		{
			final Object val = dp.get(e);
			if (val != null)
			{
				map.put(e, val);
			}
		}
	}
}
