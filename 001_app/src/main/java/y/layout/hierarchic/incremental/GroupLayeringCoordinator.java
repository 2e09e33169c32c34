/*
 * Coordinates group handling across the phases of a layered layout: a SequenceOrderer owns a tree
 * of ClusterNode records, looked up per group node through its byNode provider, and most methods
 * return at once unless that orderer reports itself valid. While disabled, init and dispose
 * install and uninstall a GroupingLayerStage instead. While enabled, the methods reshape the
 * LayerList rows and the graph in turn: edges touching group nodes are moved onto dummy nodes,
 * each group's members are regrouped into their own layers, layers are ordered, group bounds are
 * grown from the begin and end boundary nodes, and edge paths are finally reattached to the group
 * nodes and clipped at those bounds. Shared state includes the endCache of per-group extreme sort
 * keys, the search object, a seeded Random and an optional order provider; reassign and the
 * describe methods call dispose and init themselves.
 */
package y.layout.hierarchic.incremental;

import app.util.AbstractPredicate;
import app.util.GraphSearch;
import app.geometry.Bounds;
import app.geometry.Margins;
import app.geometry.PiecewiseLinear;
import app.geometry.Point;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;
import grouping.DpKeys;
import grouping.GroupingLayerStage;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class GroupLayeringCoordinator
{
	LayoutGraph graph;
	LayoutContext context;
	/**
	 * Fallback source of SortKey values in computeEnds; its presence alone decides
	 * hasDataProvider, and so whether minEnd, maxEnd and buildHierarchy do anything.
	 */
	DataProvider dataProvider;
	GroupingLayerStage groupingStage;
	/**
	 * The graph's own GROUP_DPKEY provider as found at construction, kept so release can put it
	 * back after the constructor replaced it.
	 */
	DataProvider groupDp;
	
	/**
	 * Built in init with every group node removed and cleared in dispose, so it is null outside an
	 * init/dispose bracket.
	 */
	private GraphSearch search;
	private SequenceOrderer orderer;
	private double spacing = 0;
	
	/**
	 * Maps a group node to a two-element SortKey array {lowest-rank key, highest-rank key};
	 * computeEnds only adds entries, so a pair reflects the group's members when it was first
	 * computed.
	 */
	private final Map endCache;
	/**
	 * Seeded with 0, so assignRandomOrder yields the same random floats for the same sequence of
	 * calls.
	 */
	private Random random = new Random(0);
	/**
	 * Passed to the orderer's assignPositions and assignKeys; stays null until setOrderProvider is
	 * called.
	 */
	DataProvider orderProvider;

	/**
	 * Callback of visitRecursive: it is called once per plain member node, with parent set to the
	 * node of the ClusterNode whose child list holds that member.
	 */
	public interface NodeVisitor
	{
		void visit(Node n, Node parent);
	}
	
	/**
	 * Builds the orderer first, because the replacement group predicate below answers through
	 * hasNodeData, which reads the orderer.
	 */
	GroupLayeringCoordinator(LayoutGraph graph, LayoutContext context, DataProvider dataProvider)
	{
		this.graph = graph;
		this.context = context;
		this.dataProvider = dataProvider;
		
		orderer = new SequenceOrderer(this, graph, context);
		endCache = new HashMap();
		// While installed, anyone asking the graph for GROUP_DPKEY gets true exactly for nodes
		// that have a ClusterNode here; release restores the saved provider.
		groupDp = graph.getDataProvider(DpKeys.GROUP_DPKEY);
		if (groupDp != null)
		{
			AbstractPredicate predicate = new AbstractPredicate()
			{
				public boolean accept(Object node)
				{
					return hasNodeData((Node)node);
				}
			};
			graph.setDataProvider(DpKeys.GROUP_DPKEY, predicate);
		}
	}
	
	boolean hasDataProvider()
	{
		return dataProvider != null;
	}
	
	/**
	 * With grouping disabled only the GroupingLayerStage is installed; otherwise a fresh
	 * GraphSearch is built and every group node is taken out of it.
	 */
	public void init()
	{
		if (!isEnabled())
		{
			groupingStage = new GroupingLayerStage();
			groupingStage.install(graph);
			return;
		}
		// Create a search object
		search = new GraphSearch(graph);
		// orderer.nodes also holds the root orderer itself, whose node need not exist, so only
		// group nodes that are still in a graph are removed from the search.
		for (int i=0; i<orderer.nodes.size(); i++)
		{
			ClusterNode cn = (ClusterNode)orderer.nodes.get(i);
			if (cn.node != null && cn.node.getGraph() != null)
				search.removeNodesAt(cn.node);
		}
	}
	
	/**
	 * Undoes init; in the disabled case it relies on init having created groupingStage.
	 */
	public void dispose()
	{
		if (!isEnabled())
		{
			groupingStage.uninstall(graph);
			return;
		}
		if (search != null)
		{
			search.clear();
			search = null;
		}
	}
	
	void placeLayers(LayerList boxes)
	{
		placeLayers(boxes, null);
	}
	
	/**
	 * selectedPaths may be null; the one-argument overload passes null.
	 */
	void placeLayers(LayerList boxes, NodeMap selectedPaths)
	{
		if (!isEnabled())
			return;
		orderer.assignLayerPositions(boxes, selectedPaths);
	}
	
	void normalize(LayerList boxes)
	{
		if (!isEnabled())
			return;
		orderer.assignOrder(context);
	}
	
	void processLayers(LayerList boxes)
	{
		if (!isEnabled())
			return;
		orderer.assignRows(boxes, context, orderer);
	}
	
	void linkLayers(LayerList boxes)
	{
		if (!isEnabled()) return;
		
		orderer.rebuildGroups(boxes, context);
	}
	
	/**
	 * For every layer whose type is neither 2 nor 3, each boundary node (kind 12 printed as BEGIN,
	 * kind 13 as END) grows its group's rectangle: a begin node contributes its left x, an end
	 * node its right x. On the group's upper and lower rows the begin node also adds a point
	 * minCoord above or maxCoord below its y. Example: begin at x=10, end at x=30 with width 4
	 * gives x values 10 and 34, a width of 24. The rectangles are then copied onto the group
	 * nodes.
	 */
	void computeBounds(LayerList boxes)
	{
		if (!isEnabled())
			return;
		for (int i=0,n=boxes.size(); i<n; i++)
		{
			LayoutGraphContext ls = boxes.getLayer(i);
			if (ls.getType() == 2 || ls.getType() == 3)
				continue;
			for (ListCell cell = ls.getPath().firstCell(); cell != null; cell = cell.next())
			{
				Node node = (Node)cell.info();
				ConstraintInfo ni = context.getNodeData(node);
				if (ni.getKind() == 12 || ni.getKind() == 13)
				{
					double x = graph.getX(node);
					if (ni.getKind() == 13)
					{
						x += graph.getWidth(node);
					}
					ClusterNode cn = nodeData(ni.getNode());
					// The first boundary point creates a zero-size rectangle that later add calls
					// stretch; rectangles are not reset here, so a second call keeps growing the
					// old ones.
					if (cn.bounds == null)
					{
						cn.bounds = new Rectangle2D.Double(x, graph.getY(node), 0, 0);
					} else
						cn.bounds.add(x, graph.getY(node));
					// minCoord and maxCoord come from placeNodes; e.g. y=100 with minCoord 90 adds
					// the point y=10.
					if (ni.getKind() == 12 && cn.upperRow == ls)
						cn.bounds.add(x, graph.getY(node)-cn.minCoord);
					if (ni.getKind() == 12 && cn.lowerRow == ls)
						cn.bounds.add(x, graph.getY(node)+cn.maxCoord);
				}
			}
		}
		
		// Every group other than the root is expected to have received bounds above, since they
		// are read without a check.
		for (Iterator i = orderer.nodes.iterator(); i.hasNext();)
		{
			ClusterNode cn = (ClusterNode)i.next();
			if (cn == orderer)
				continue;
			graph.setSize(cn.node, cn.bounds.getWidth(), cn.bounds.getHeight());
			graph.setLocation(cn.node, cn.bounds.getX(), cn.bounds.getY());
		}
	}
	
	/**
	 * Does nothing unless grouping is enabled and a sort-key provider exists. Finds the outermost
	 * groups that hold plain nodes, routes each one once through routeNode, which recurses into
	 * subgroups, and then drops the layers this left empty.
	 */
	void buildHierarchy(final LayerList rows)
	{
		if (!isEnabled() || !hasDataProvider())
			return;
		final List topLevel = new NodeList();
		// For each member node the visitor climbs through parentOf until it reaches a node with no
		// parent and adds that one, so topLevel gets one entry per member and holds duplicates.
		visitRecursive(orderer, new NodeVisitor()
		{
			public void visit(Node n, Node parent)
			{
				if (parent == null)
				{
					topLevel.add(n);
					return;
				}
				visit(parent, parentOf(parent));
			}
		});
		
		// The seen set skips repeated top-level entries, and plain top-level nodes are skipped
		// because only groups are routed.
		Set seen = new HashSet();
		for (Iterator fi = topLevel.iterator(); fi.hasNext();)
		{
			Node first = (Node)fi.next();
			if (seen.contains(first))
				continue;
			seen.add(first);
			if (!hasNodeData(first))
				continue;
			routeNode(first, rows);
		}
		
		// Drop the layers that were left empty
		for (int i = rows.size(); i-- > 0;)
		{
			if (rows.getLayer(i).getPath().isEmpty())
				rows.removeLayer(i);
		}
	}
	
	/**
	 * For one group spanning ranks min..max, it gathers the group's own members per layer and the
	 * foreign nodes whose sort-key rank links them into the group's key range. If any such linked
	 * sibling exists, the group's members are moved into new consecutive layers at a computed
	 * position, and the linked neighbour groups' subtrees into new layers inside or after them. It
	 * ends by recursing into the child groups.
	 */
	private void routeNode(Node parent, LayerList rows)
	{
		ClusterNode cn = nodeData(parent);
		if (cn == null)
			return;
		Node parentParent = parentOf(parent);
		SortKey minEnd = minEnd(parent);
		// A missing end key counts as rank 0; when both ends are missing, minRank equals maxRank,
		// so no foreign node counts as connected below.
		int minRank = minEnd != null ? minEnd.getRank() : 0;
		SortKey maxEnd = maxEnd(parent);
		int maxRank = maxEnd != null ? maxEnd.getRank() : 0;
		
		int max = cn.maxLayer.getRank();
		int min = cn.minLayer.getRank();
		
		// One list per rank of the group; min 2 and max 4 give three lists, indexed by rank minus
		// min.
		LinkedItemList[] minMax = new LinkedItemList[max-min+1];
		int lowestRank = Integer.MAX_VALUE;
		int highestRank = Integer.MIN_VALUE;
		
		List insideChildren = new NodeList();
		Set knownMembers = new HashSet();
		
		List outsideChildren = new NodeList();
		Set knownOutsiders = new HashSet();
		
		// Collect the nodes inside the group per layer and the nodes connected to its rank range
		for (int i = min; i < max + 1; i++)
		{
			minMax[i-min] = new LinkedItemList();
			for (NodeCursor nc = rows.getLayer(i).getPath().nodes(); nc.valid(); nc.next())
			{
				Node child = nc.current();
				SortKey csk = context.getNodeData(child).getSortKey();
				// The group's own descendants, nested groups included, go to the per-layer lists
				// and take no part in the connection test.
				if (isAncestor(child, parent))
				{
					minMax[i-min].add(child);
					continue;
				}
				if (csk == null)
					continue;
				int rank = csk.getRank();
				boolean connected = false;
				// A rank strictly between the group's end keys connects the node. At exactly
				// minRank it connects only if the node's own parent reaches above it (its max end
				// is higher), and at maxRank only if that parent reaches below it.
				if (minRank < rank && maxRank > rank)
					connected = true;
				else if (minRank != maxRank)
				{
					Node childParent = parentOf(child);
					if (childParent != null)
					{
						if (minRank == rank)
						{
							SortKey end = maxEnd(childParent);
							connected |= end != null && end.getRank() > minRank;
						}
						if (maxRank == rank)
						{
							SortKey end = minEnd(childParent);
							connected |= end != null && end.getRank() < maxRank;
						}
					}
				}
				// knownMembers keeps a node from being counted twice when it shows up on more than
				// one scanned layer.
				if (connected && !knownMembers.contains(child))
				{
					insideChildren.add(child);
					knownMembers.add(child);
					// Parents other than the group's own parent are recorded once as neighbour
					// groups, and their layer ranges widen lowestRank..highestRank.
					Node parentOfChild = parentOf(child);
					if (parentOfChild != null && parentOfChild != parentParent && 
							!knownOutsiders.contains(parentOfChild))
					{
						outsideChildren.add(parentOfChild);
						knownOutsiders.add(parentOfChild);
						ClusterNode cnNeighbor = nodeData(parentOfChild);
						if (cnNeighbor != null)
						{
							if (lowestRank > cnNeighbor.minLayer.getRank())
								lowestRank = cnNeighbor.minLayer.getRank();
							if (highestRank < cnNeighbor.maxLayer.getRank())
								highestRank = cnNeighbor.maxLayer.getRank();
						}
					}
				}
			}
		}
		// Only a group with at least one linked foreign node has its layers rearranged; the
		// recursion into children below runs either way.
		if (!insideChildren.isEmpty())
		{
			boolean topIsLeft = false;
			boolean bottomIsLeft = false;
			int leftX = Integer.MIN_VALUE;
			int rightX = Integer.MAX_VALUE;
			Set homeNodes = new HashSet();
			// homeNodes holds every member of the group, which isFromSet uses as the reference
			// set.
			for (int i = 0; i < minMax.length; i++)
				homeNodes.addAll(minMax[i]);
			for (Iterator it = insideChildren.iterator(); it.hasNext();)
			{
				Node child = (Node)it.next();
				Node childParent = parentOf(child);
				// Only siblings, meaning nodes with no parent or sharing the group's parent,
				// decide placement; nodes inside other groups are skipped.
				if (childParent != null && childParent != parentParent)
					continue;
				int index = context.getNodeData(child).getIndex();
				// A sibling with no more edges in from the group than out to it sets topIsLeft and
				// raises leftX to the highest such index; any other sibling sets bottomIsLeft and
				// lowers rightX to the lowest index.
				if (isFromSet(homeNodes, child))
				{
					topIsLeft = true;
					if (leftX < index)
						leftX = index;
					continue;
				}
				bottomIsLeft = true;
				if (rightX > index)
					rightX = index;
			}
			// Without outside groups the subtraction wraps around to 2
			int span = highestRank - lowestRank + 1;
			// innerLayers receives neighbour subtrees for which hasPathTo holds, and outerLayers
			// the rest, each indexed by layer minus lowestRank.
			LinkedItemList[] innerLayers = new LinkedItemList[span];
			LinkedItemList[] outerLayers = new LinkedItemList[span];
			for (int i = 0; i < span; i++)
			{
				innerLayers[i] = new LinkedItemList();
				outerLayers[i] = new LinkedItemList();
			}
			for (Iterator it = outsideChildren.iterator(); it.hasNext();)
			{
				Node outside = (Node)it.next();
				// A neighbour nested in another collected neighbour is skipped, because
				// collectSubtree on the outer one already moves its members.
				if (hasParentIn(outside, knownOutsiders))
					continue;
				if (hasPathTo(subtree(outside), min, max))
				{
					collectSubtree(outside, rows, innerLayers, lowestRank);
					continue;
				}
				collectSubtree(outside, rows, outerLayers, lowestRank);
			}
			
			int previousX1;
			// The insertion point is the rounded-up midpoint when both kinds of sibling exist,
			// e.g. leftX=3 and rightX=6 give 9/2+1=5; it is one past leftX with only the first
			// kind, rightX with only the second, and the group's first rank with neither.
			if (topIsLeft && bottomIsLeft)
			{
				int s = leftX+rightX;
				if (s % 2 == 0) s = s/2; else s = s/2+1;
				previousX1 = s;
			} else
			if (topIsLeft)
				previousX1 = leftX+1;
			else
			if (bottomIsLeft)
				previousX1 = rightX;
			else
				previousX1 = min;
			
			int x2;
			// Members are first removed from all their old layers, then re-added one new layer per
			// non-empty rank in ascending order, so empty ranks of the group leave no gap.
			if (topIsLeft || bottomIsLeft)
			{
				// Take the group's own nodes out of their layers and put them into new layers
				for (int i = 0; i < minMax.length; i++)
				{
					if (!minMax[i].isEmpty())
					{
						LayoutGraphContext ls = rows.getLayer(min+i);
						for (Cursor c = minMax[i].cursor(); c.valid(); c.next())
							ls.removeNode((Node)c.element());
					}
				}
				int x = 0;
				for (int i = 0; i < minMax.length; i++)
				{
					if (!minMax[i].isEmpty())
					{
						// The new layers are requested from rows.assignAt at previousX1,
						// previousX1+1 and so on; x counts only the non-empty ranks.
						LayoutGraphContext ls = rows.assignAt((byte)0, previousX1+x);
						for (Cursor c = minMax[i].cursor(); c.valid(); c.next())
							ls.addNode((Node)c.element());
						x++;
					}
				}
				// x2 is the position right after the last new group layer, or the layer after the
				// group's old range when nothing was moved.
				x2 = x+previousX1;
			} else
				x2 = max+1;
			
			// Outer neighbour subtrees are placed from x2 on and inner ones from previousX1 on,
			// one layer per rank offset from lowestRank.
			for (int i = 0; i < span; i++)
			{
				LayoutGraphContext ls = rows.assignAt((byte)0, x2+i);
				for (Cursor c = outerLayers[i].cursor(); c.valid(); c.next())
					ls.addNode((Node)c.element());
			}
			for (int i = 0; i < span; i++)
			{
				LayoutGraphContext ls = rows.assignAt((byte)0, previousX1+i);
				for (Cursor c = innerLayers[i].cursor(); c.valid(); c.next())
					ls.addNode((Node)c.element());
			}
			// Lets the orderer reassign layer positions after the layer list changed, before child
			// groups are routed.
			placeLayers(rows);
		}
		
		for (NodeCursor nc = childrenOf(parent).nodes(); nc.valid(); nc.next())
			if (hasNodeData(nc.current()))
				routeNode(nc.current(), rows);
	}
	
	/**
	 * Counts edges into root from set members at the same or a lower index, and edges out of root
	 * to members at the same or a higher index. It returns true unless the incoming count is
	 * larger, so a node with no such edges yields true; e.g. 1 in and 2 out gives true.
	 */
	private boolean isFromSet(Set children, Node root)
	{
		int inDegree = 0;
		int outDegree = 0;
		int index = context.getNodeData(root).getIndex();
		for (EdgeCursor ec = root.inEdges(); ec.valid(); ec.next())
		{
			Node otherEnd = ec.current().getSource();
			if (children.contains(otherEnd) && context.getNodeData(otherEnd).getIndex() <= index)
				inDegree++;
		}
		
		for (EdgeCursor ec = root.outEdges(); ec.valid(); ec.next())
		{
			Node otherEnd = ec.current().getTarget();
			if (children.contains(otherEnd) && context.getNodeData(otherEnd).getIndex() >= index)
				outDegree++;
		}
		
		return inDegree <= outDegree;
	}
	
	/**
	 * Treats the list as a set and counts only edges to nodes outside it: incoming edges whose
	 * source index lies in [min, own index], outgoing edges whose target index lies in [own index,
	 * max]. Returns false only when incoming exceeds outgoing; an empty list gives true.
	 */
	private boolean hasPathTo(NodeList list, int min, int max)
	{
		int inDegree = 0;
		int outDegree = 0;
		Set children = new HashSet(list);
		for (NodeCursor nc = list.nodes(); nc.valid(); nc.next())
		{
			int index0 = context.getNodeData(nc.current()).getIndex();
			
			for (EdgeCursor ec = nc.current().inEdges(); ec.valid(); ec.next())
			{
				Node otherEnd = ec.current().getSource();
				if (!children.contains(otherEnd))
				{
					int index = context.getNodeData(otherEnd).getIndex();
					if (index >= min && index <= index0)
						inDegree++;
				}
			}
			
			for (EdgeCursor ec = nc.current().outEdges(); ec.valid(); ec.next())
			{
				Node otherEnd = ec.current().getTarget();
				if (!children.contains(otherEnd))
				{
					int index = context.getNodeData(otherEnd).getIndex();
					if (index <= max && index >= index0)
						outDegree++;
				}
			}
		}
		if (inDegree > outDegree)
			return false;
		return true;
	}
	
	Node bindNode(Node original, Node boundTo)
	{
		return orderer.bindToNode(original, boundTo);
	}
	
	/**
	 * Depth-first over a group: nested groups are descended into, and each plain member is taken
	 * out of the layer at its index and appended to mima[index - min], so every member's index
	 * must fall inside the array's range.
	 */
	private void collectSubtree(Node node, LayerList rows, LinkedItemList[] mima, int min)
	{
		for (NodeCursor nc = childrenOf(node).nodes(); nc.valid(); nc.next())
		{
			Node child = nc.current();
			if (hasNodeData(child))
				collectSubtree(child, rows, mima, min);
			else
			{
				int index = context.getNodeData(child).getIndex();
				rows.getLayer(index).removeNode(child);
				mima[index-min].add(child);
			}
		}
	}
	
	/**
	 * Walks every ancestor of node, not just its direct parent, and reports whether any of them is
	 * in parents.
	 */
	private boolean hasParentIn(Node node, Set parents)
	{
		Node p = parentOf(node);
		while (p != null)
		{
			if (parents.contains(p))
				return true;
			p = parentOf(p);
		}
		return false;
	}
	
	/**
	 * Both ends come from one cached pair built by computeEnds; the result is null without a data
	 * provider or when no member of the group has a sort key.
	 */
	SortKey minEnd(Node node)
	{
		if (hasDataProvider())
		{
			computeEnds(node);
			return ((SortKey[])endCache.get(node))[0];
		}
		return null;
	}
	
	SortKey maxEnd(Node node)
	{
		if (hasDataProvider())
		{
			computeEnds(node);
			return ((SortKey[])endCache.get(node))[1];
		}
		return null;
	}
	
	/**
	 * Post-order and memoised: each child group is computed first and its extremes merged, plain
	 * members use the context's sort key or else a SortKey from dataProvider, and members with
	 * neither are ignored. Strict comparisons keep the first key seen on equal ranks; e.g. member
	 * ranks 3, 1, 5 give the pair (1, 5).
	 */
	private void computeEnds(Node node)
	{
		if (endCache.containsKey(node))
			return;
		SortKey[] minMax = new SortKey[]
		{ null, null };
		for (NodeCursor c = childrenOf(node).nodes(); c.valid(); c.next())
		{
			if (hasNodeData(c.current()))
			{
				computeEnds(c.current());
				SortKey[] e = (SortKey[])endCache.get(c.current());
				if (e[0] != null && (minMax[0] == null || minMax[0].getRank() > e[0].getRank()))
					minMax[0] = e[0];
				if (e[1] != null && (minMax[1] == null || minMax[1].getRank() < e[1].getRank()))
					minMax[1] = e[1];
			} else
			{
				SortKey sqk = context.getNodeData(c.current()).getSortKey();
				if (sqk == null)
				{
					Object sk = dataProvider.getObject(c.current());
					if (sk instanceof SortKey)
						sqk = (SortKey)sk;
				}
				
				SortKey sk = sqk;
				if (sk != null)
				{
					if (minMax[0] == null || minMax[0].getRank() > sk.getRank())
						minMax[0] = sk;
					if (minMax[1] == null || minMax[1].getRank() < sk.getRank())
						minMax[1] = sk;
				}
			}
		}
		endCache.put(node, minMax);
	}
	
	/**
	 * Each node's order value is its position within its layer; all group positions are
	 * invalidated, and for each rank of the root orderer's range, positions, keys and cells are
	 * reassigned from the current layer lists before syncRows.
	 */
	void orderLayers(LayerList rows)
	{
		if (!isEnabled())
			return;
		// Entries of nodes outside the processed ranks stay 0; the array is indexed by node index,
		// so node indices must be below nodeCount.
		float[] ordering = new float[graph.nodeCount()];
		// The invalidation happens before the early return, so positions are reset even when the
		// orderer has no layer range.
		invalidate(0, rows.size());
		if (orderer.minLayer == null || orderer.maxLayer == null)
			return;
		
		for (int i = orderer.minLayer.getRank(), n = orderer.maxLayer.getRank(); i <= n; i++)
		{
			LinkedItemList list = rows.getLayer(i).getPath();
			int index = 0;
			for (ListCell cell = list.firstCell(); cell != null; cell = cell.next())
				ordering[((Node)cell.info()).getIndex()] = index++;
			orderer.assignPositions(i, ordering, getOrderProvider(), context);
			orderer.assignKeys(i, getOrderProvider());
			orderer.assignCells(i, list.firstCell());
		}
		syncRows();
	}
	
	void setOrderProvider(DataProvider dataProvider)
	{
		this.orderProvider = dataProvider;
	}
	
	DataProvider getOrderProvider()
	{
		return orderProvider;
	}
	
	void removeLayer(int rank)
	{
		if (!isEnabled())
			return;
		orderer.removeLayer(rank);
	}
	
	/**
	 * With hasOrder the existing per-node indices become the order values, otherwise each node
	 * gets a seeded random float. Unlike orderLayers there is no check here, so the orderer's
	 * minLayer and maxLayer must be set.
	 */
	void assignRandomOrder(LinkedItemList[] rows, int[] indices, boolean hasOrder)
	{
		if (!isEnabled())
			return;
		final DataProvider orderProvider = getOrderProvider();
		float[] ordering = new float[graph.nodeCount()];
		if (hasOrder)
		{
			// If we have an order, update the ordering information from it
			for (int i = 0; i < ordering.length; i++)
				ordering[i] = indices[i];
		} else
		{
			// No order yet, so a random order is generated
			for (int i = 0; i < ordering.length; i++)
				ordering[i] = random.nextFloat();
		}
		invalidate(0, rows.length);
		for (int i = orderer.minLayer.getRank(),n = orderer.maxLayer.getRank(); i <= n; i++)
		{
			LinkedItemList minMax = rows[i];
			orderer.assignPositions(i, ordering, orderProvider, context);
			orderer.assignKeys(i, orderProvider);
			orderer.assignCells(i, minMax.firstCell());
			// Writes each node's position within the layer back into indices, which a later call
			// with hasOrder reads as its order.
			recordIndices(minMax, indices);
		}
		syncRows();
	}
	
	/**
	 * Resets the position to -1 only for groups whose whole rank range lies in [min, max]; e.g. a
	 * group on ranks 2..5 is untouched by invalidate(0, 4), and groups without layers are skipped.
	 */
	void invalidate(int min, int max)
	{
		if (!isEnabled())
			return;
		for (int i = orderer.nodes.size()-1; i >= 0; i--)
		{
			ClusterNode cn = (ClusterNode)orderer.nodes.get(i);
			if (cn.minLayer == null || cn.maxLayer == null)
				continue;
			if (cn.minLayer.getRank() >= min && cn.maxLayer.getRank() <= max)
				cn.position = -1;
		}
	}
	
	/**
	 * Indices restart at 0 for each list, so they are positions within one layer, not across the
	 * drawing.
	 */
	private void recordIndices(LinkedItemList minMax, int[] indices)
	{
		if (!isEnabled())
			return;
		int index = 0;
		for (ListCell cell = minMax.firstCell(); cell != null; cell = cell.next())
			indices[((Node)cell.info()).getIndex()] = index++;
	}
	
	/**
	 * Single-layer form of the loop body in assignRandomOrder.
	 */
	void assignLayer(LinkedItemList minMax, int i, float[] ordering, int[] indices)
	{
		if (!isEnabled())
			return;
		final DataProvider orderProvider = getOrderProvider();
		orderer.assignPositions(i, ordering, orderProvider, context);
		orderer.assignKeys(i, orderProvider);
		orderer.assignCells(i, minMax.firstCell());
		recordIndices(minMax, indices);
	}
	
	void refresh()
	{
		if (!isEnabled())
			return;
		orderer.resetAll();
	}
	
	/**
	 * Leaves the coordinator without an orderer, and isEnabled reads the orderer, so this must be
	 * the last call made on it.
	 */
	void release()
	{
		orderer = null;
		if (groupDp != null)
			graph.setDataProvider(DpKeys.GROUP_DPKEY, groupDp);
	}
	
	/**
	 * Strips every edge from every boundary node; removing the current first in- or out-edge until
	 * the degree is zero avoids walking a list that is being changed.
	 */
	void markSpecialEdges()
	{
		// Detach the start and end nodes
		if (!isEnabled())
			return;
		for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next())
		{
			Node node = nc.current();
			byte k = context.getNodeData(node).getKind();
			if (k == 12 || k == 13)
			{
				while (node.inDegree() > 0)
					graph.removeEdgeFromGraph(node.firstInEdge());
				while (node.outDegree() > 0)
					graph.removeEdgeFromGraph(node.firstOutEdge());
			}
		}
	}
	
	/**
	 * Walks layers top to bottom and remembers, per group, the last begin node and the last end
	 * node seen; each later one is connected from the previous through the factory unless an edge
	 * in that direction exists. Example: begin nodes of one group in layers 1, 2, 3 give chain
	 * edges 1 to 2 and 2 to 3.
	 */
	void linkNeighbors(LayerList rows, DummyNodeFactory groupingFactory)
	{
		if (!isEnabled())
			return;
		Map lastStarts = new HashMap();
		Map lastEnds = new HashMap();
		for (int i = 0; i < rows.size(); i++)
		{
			for (ListCell cell = rows.getLayer(i).getPath().firstCell(); cell != null; cell = cell.next())
			{
				Node node = (Node)cell.info();
				ConstraintInfo ni = context.getNodeData(node);
				ni.getKind();
				if (ni.getKind() == 12)
				{
					Node groupNode = ni.getGroup();
					Node last = (Node)lastStarts.get(groupNode);
					if (last != null && last.findEdgeTo(node) == null)
						groupingFactory.connectNodes(last, node);
					lastStarts.put(groupNode, node);
				}
				if (ni.getKind() == 13)
				{
					Node groupNode = ni.getGroup();
					Node last = (Node)lastEnds.get(groupNode);
					if (last != null && last.findEdgeTo(node) == null)
						groupingFactory.connectNodes(last, node);
					lastEnds.put(groupNode, node);
				}
			}
		}
	}
	
	/**
	 * syncRows runs before assignNodes, so the cluster rows are reset before the orderer rebuilds
	 * them from the layers.
	 */
	void rebuild(LayerList rows, DummyNodeFactory dnf)
	{
		if (!isEnabled())
			return;
		syncRows();
		orderer.assignNodes(rows, dnf);
	}
	
	/**
	 * Has no enabled check of its own and relies on its callers having made one.
	 */
	void syncRows()
	{
		orderer.finalizeState();
		for (Iterator i = orderer.nodes.iterator(); i.hasNext();)
		{
			ClusterNode cn = (ClusterNode)i.next();
			cn.resetRows();
		}
	}
	
	/**
	 * Boundary nodes leave the layer lists first, then the orderer's records, and only then the
	 * graph, so no layer ever refers to a removed node.
	 */
	void cleanup(LayerList rows)
	{
		if (!isEnabled())
			return;
		for (int i = 0; i < rows.size(); i++)
		{
			LayoutGraphContext ls = rows.getLayer(i);
			NodeList nl = ls.getPath();
			// The loop reads cell.next() after removeCell on the same cell, so it depends on a
			// removed cell keeping its successor link.
			for (ListCell cell = nl.firstCell(); cell != null; cell = cell.next())
			{
				Node node = (Node)cell.info();
				byte k = context.getNodeData(node).getKind();
				if (k == 12 || k == 13)
				{
					nl.removeCell(cell);
				}
			}
			ls.setNodes(nl);
		}
		
		orderer.removeSpecial(context);
		
		for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next())
		{
			Node node = nc.current();
			byte k = context.getNodeData(node).getKind();
			if (k == 12 || k == 13)
				graph.removeNodeFromGraph(node);
		}
	}
	
	void printPath(NodeList list)
	{
		for (NodeCursor nc = list.nodes(); nc.valid(); nc.next())
			System.out.print(nodeLabel(nc.current()) + " ");
		System.out.println();
	}
	
	/**
	 * Debug label: the node id from NODE_ID_DPKEY, or the node's own string when that id is null;
	 * a null node gives "<null>".
	 */
	String nodeLabel(Node n)
	{
		DataProvider idp = graph.getDataProvider(DpKeys.NODE_ID_DPKEY);
		if (n == null)
			return "<null>";
		if (idp.getObject(n) != null)
			return idp.getObject(n).toString();
		else
			return n.toString();
	}
	
	/**
	 * The dispose/init pair rebuilds the search, or, with grouping disabled, uninstalls and
	 * reinstalls a grouping stage, so producing this text changes that state.
	 */
	String describeLayers(LayerList rows, String label)
	{
		dispose();
		StringBuffer sb = new StringBuffer();
		sb.append(label + "\n");
		for (int i = 0; i < rows.size(); i++)
		{
			sb.append(describeEdgeLayer(rows.getLayer(i)));
			sb.append('\n');
		}
		init();
		return sb.toString();
	}
	
	String describeLayers(LinkedItemList[] rows, String label)
	{
		dispose();
		StringBuffer sb = new StringBuffer();
		sb.append(label + "\n");
		for (int i = 0; i < rows.length; i++)
		{
			sb.append(describeLayer(rows[i]));
			sb.append('\n');
		}
		init();
		return sb.toString();
	}
	
	String describeLayer(LinkedItemList ls)
	{
		StringBuffer sb = new StringBuffer();
		for (Cursor c = ls.cursor(); c.valid(); c.next())
		{
			Node node = (Node)c.element();
			ConstraintInfo ni = context.getNodeData(node);
			sb.append(describeNode(node, ni) + "  ");
		}
		return sb.toString();
	}
	
	String describeEdgeLayer(LayoutGraphContext ls)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("TYPE=" + ls.getType() + ": ");
		NodeCursor c = ls.getPath().nodes();
		for (; c.valid(); c.next())
		{
			Node node = c.current();
			ConstraintInfo ni = context.getNodeData(node);
			sb.append(describeNode(node, ni) + "  ");
		}
		return sb.toString();
	}
	
	/**
	 * Returns an empty string when no id provider exists. Otherwise a plain node (kind 0) prints
	 * as "N(id)[group id]", boundary kinds 12 and 13 as "BEGIN(group id)" and "END(group id)", and
	 * any other kind as "?(node)[group id]", where the group id is "?" when the node has no
	 * enclosing group node.
	 */
	String describeNode(Node node, ConstraintInfo ni)
	{
		DataProvider idp = graph.getDataProvider(DpKeys.NODE_ID_DPKEY);
		LayoutFlags.Boundary bd;
		if (idp == null)
		{
			return "";
		}
		String s = "?(" + node.toString() + ")";
		ClusterNode cn = orderer.resolveNode(node);
		Object o = "?";
		if (cn != null && cn.node != null)
			o = idp.getObject(cn.node);
		s+="[" + o + "]";
		
		switch (ni.getKind())
		{
			case 0:
				s = "N(" + idp.getObject(node) + ")[" + o + "]";
				break;
			case 12:
				bd = (LayoutFlags.Boundary)ni;
				s = "BEGIN(" + idp.getObject(bd.getGroup()) + ")";
				break;
			case 13:
				bd = (LayoutFlags.Boundary)ni;
				s = "END(" + idp.getObject(bd.getGroup()) + ")";
				break;
		}
		return s;
	}
	
	/**
	 * String concatenation turns a missing id into the text "null"; the provider itself must
	 * exist.
	 */
	String nodeName(Node node)
	{
		DataProvider idp = graph.getDataProvider(DpKeys.NODE_ID_DPKEY);
		return ""+idp.getObject(node);
	}
	
	/**
	 * Returns null when disabled, otherwise the node's minimum-bounds margins, with all-zero
	 * margins when there is no provider or Margins.of yields null.
	 */
	Margins marginsOf(Node child)
	{
		if (!isEnabled())
			return null;
		Margins margins = null;
		DataProvider minDp = graph.getDataProvider(DpKeys.MINIMUM_BOUNDS_DPKEY);
		if (minDp != null)
			margins = Margins.of(minDp.getObject(child));
		if (margins == null)
			margins = new Margins(0, 0, 0, 0);
		return margins;
	}
	
	void applyPlacement(SlotLayout decomp, LayoutGraphContext ls, boolean isUp, double refY)
	{
		if (!isEnabled())
			return;
		orderer.placeNodes(decomp, ls, isUp, refY);
	}
	
	/**
	 * Only begin boundary nodes (kind 12) of groups present in decomp are used. On the upward pass
	 * at the group's upper row it records minCoord and baseOffset and raises the profile line by
	 * the group's base plus its top margin; on the downward pass at the lower row it records
	 * spacing and maxCoord and raises the line by base alone.
	 */
	void placeNodes(SlotLayout decomp, LayoutGraphContext ls, boolean isUp, double refY)
	{
		if (!isEnabled())
			return;
		PiecewiseLinear pwl = decomp.getLine();
		for (ListCell cell = ls.getPath().firstCell(); cell != null; cell = cell.next())
		{
			Node child = (Node)cell.info();
			ConstraintInfo ni = context.getNodeData(child);
			if (ni.getKind() != 12)
				continue;
			ClusterNode cn = nodeData(ni.getNode());
			if (!decomp.contains(cn))
				continue;
			double base = decomp.positionOf(cn);
			Margins graphBoundary = marginsOf(cn.node);
			if (isUp && cn.upperRow == ls)
			{
				// Example: y=100, refY=20 and base=30 give minCoord 90, which computeBounds later
				// subtracts from the node's y.
				cn.minCoord = graph.getY(child) + refY - base;
				cn.baseOffset = base;
				if (pwl == null) continue;
				SlotLayout.Slot s = decomp.slotOf(cn);
				pwl.maxWith(s.x, s.y, base+graphBoundary.top);
			} else
			if (!isUp && cn.lowerRow == ls)
			{
				cn.spacing = base + refY;
				// Example: base 30, refY 20 and y 100 give maxCoord -90, which computeBounds adds
				// to the node's y.
				cn.maxCoord = base - refY - graph.getY(child);
				if (pwl == null) continue;
				SlotLayout.Slot s = decomp.slotOf(cn);
				pwl.maxWith(s.x, s.y, base);
			}
		}
	}
	
	public double getSpacing()
	{
		return spacing;
	}
	
	public void setSpacing(double spacing)
	{
		this.spacing = spacing;
	}
	
	void applyEdges(LayerList li)
	{
		if (isEnabled())
			orderer.normalizeEdges(li, context);
	}
	
	void applyLayerOrder(LayerList li)
	{
		if (isEnabled())
			orderer.linkPairs(li, context);
	}
	
	/**
	 * Boundary nodes are first marked selected for the orderer's passes; afterwards each one that
	 * lies inside its group's current rank range is unmarked, so only those outside it stay
	 * selected. Example: a group on ranks 2..5 keeps a boundary node at index 6 selected.
	 */
	void markPaths(LayerList li, NodeMap selected)
	{
		if (!isEnabled())
			return;
		Node node;
		ConstraintInfo ni;
		byte kind = 0;
		NodeCursor c = graph.nodeCursor();
		for (; c.valid(); c.next())
		{
			node = c.current();
			ni = context.getNodeData(node);
			kind = ni.getKind();
			if (kind == 12 || ni.getKind() == 13)
				selected.putBoolean(node, true);
		}
		placeLayers(li, selected);
		processLayers(li);
		c = graph.nodeCursor();
		for (; c.valid(); c.next())
		{
			node = c.current();
			ni = context.getNodeData(node);
			kind = ni.getKind();
			if (kind == 12 || ni.getKind() == 13)
			{
				ClusterNode cn = nodeData(ni.getNode());
				if (cn.minLayer != null && cn.maxLayer != null && 
						cn.minLayer.getRank() <= ni.getIndex() && 
						cn.maxLayer.getRank() >= ni.getIndex())
					selected.putBoolean(node, false);
			}
		}
	}
	
	/**
	 * Each kind 6 marker takes as owner the group of the source of its first in-edge, each kind 7
	 * marker the group of the target of its first out-edge; the marker is attached to that group's
	 * cluster and registered with it, so such nodes need that edge.
	 */
	public void linkEdges(LayerList b)
	{
		if (!isEnabled())
			return;
		for (int i = 0; i < b.size(); i++)
		{
			for (ListCell cell = b.getLayer(i).getPath().firstCell(); cell != null; cell = cell.next())
			{
				Node node = (Node)cell.info();
				ConstraintInfo ni = context.getNodeData(node);
				if (ni.getKind() == 6)
				{
					Node source = node.firstInEdge().getSource();
					ConstraintInfo mi = context.getNodeData(source);
					((LayoutFlags.Marker)ni).setOwner(mi.getNode());
					orderer.attach(node, nodeData(mi.getNode()));
					orderer.attachMarker(mi.getNode(), (LayoutFlags.Marker)ni);
				} else
				if (ni.getKind() == 7)
				{
					Node target = node.firstOutEdge().getTarget();
					ConstraintInfo mi = context.getNodeData(target);
					((LayoutFlags.Marker)ni).setOwner(mi.getNode());
					orderer.attach(node, nodeData(mi.getNode()));
					orderer.attachMarker(mi.getNode(), (LayoutFlags.Marker)ni);
				}
			}
		}
	}
	
	/**
	 * Reverses linkEdges: markers lose their owner and return to the root orderer before the
	 * layers are re-placed and reprocessed.
	 */
	public void clearLinks(LayerList a)
	{
		if (!isEnabled())
			return;
		for (NodeCursor cursor = graph.nodeCursor(); cursor.valid(); cursor.next())
		{
			Node node = cursor.current();
			ConstraintInfo ni = context.getNodeData(node);
			if (ni.getKind() == 6 || ni.getKind() == 7)
			{
				((LayoutFlags.Marker)ni).setOwner(null);
				orderer.attach(node, orderer);
			}
		}
		placeLayers(a);
		processLayers(a);
	}
	
	/**
	 * False whenever grouping is disabled; otherwise true exactly for nodes with a ClusterNode,
	 * i.e. group nodes.
	 */
	public boolean hasNodeData(Node node)
	{
		if (!isEnabled())
			return false;
		return orderer.byNode.getObject(node) != null;
	}
	
	/**
	 * Replaces each group end of every edge by a new dummy node created in a chosen layer of that
	 * group, moves the edge onto the dummy and puts the dummy at the old port point. When both
	 * ends are groups both branches run, so both ends get dummies.
	 */
	void reassign(LayerList info, DummyNodeFactory dnf)
	{
		if (!isEnabled())
			return;
		dispose();
		for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next())
		{
			Edge edge = ec.current();
			context.getEdgeData(edge);
			Node source = edge.getSource();
			Node target = edge.getTarget();
			
			// Edges leaving a group start at a new dummy node
			if (hasNodeData(source))
			{
				Node node0 = source;
				Node node1 = target;
				ClusterNode orderingX0 = nodeData(node0);
				LayoutGraphContext minLayer = orderingX0.minLayer;
				LayoutGraphContext maxLayer = orderingX0.maxLayer;
				ConstraintInfo otherInfo = context.getNodeData(node1);
				if (otherInfo != null)
				{
					LayoutGraphContext otherMinLayer;
					// Plain other end: above the group's first rank picks the group's min layer,
					// below its last rank the max layer, inside the group the max layer with both
					// ends given side constraints, and otherwise the layer at the other node's
					// index.
					if (!hasNodeData(node1))
					{
						if (minLayer.getRank() > otherInfo.getIndex())
							otherMinLayer = minLayer;
						else
						if (maxLayer.getRank() < otherInfo.getIndex())
							otherMinLayer = maxLayer;
						else
						if (isAncestor(node1, node0))
						{
							otherMinLayer = maxLayer;
							dnf.mark(edge, true, PortConstraint.forSide((byte)2));
							dnf.mark(edge, false, PortConstraint.forSide((byte)1));
						} else
							otherMinLayer = info.getLayer(otherInfo.getIndex());
					} else
					{
						// Group other end: nesting in either direction picks the max layer with
						// side constraints, the other group being this group's parent picks the
						// min layer, disjoint ranges pick the nearer end layer, and overlapping
						// ranges pick the middle of the overlap.
						ClusterNode orderingInfoX1 = nodeData(node1);
						if (isAncestor(node1, node0))
						{
							otherMinLayer = maxLayer;
							dnf.mark(edge, true, PortConstraint.forSide((byte)2));
							dnf.mark(edge, false, PortConstraint.forSide((byte)1));
						} else
						if (isAncestor(node0, orderingInfoX1.node))
						{
							otherMinLayer = maxLayer;
							dnf.mark(edge, true, PortConstraint.forSide((byte)2));
							dnf.mark(edge, false, PortConstraint.forSide((byte)1));
						} else
						if (node0 == orderingInfoX1.node)
						{
							otherMinLayer = minLayer;
							dnf.mark(edge, true, PortConstraint.forSide((byte)2));
							dnf.mark(edge, false, PortConstraint.forSide((byte)1));
						} else
						if (minLayer.getRank() > orderingInfoX1.maxLayer.getRank())
							otherMinLayer = minLayer;
						else
						if (maxLayer.getRank() < orderingInfoX1.minLayer.getRank())
							otherMinLayer = maxLayer;
						else
						{
							// Example: ranges 2..6 and 4..9 give overlap 4..6 and layer (4+6)/2 =
							// 5; an empty overlap at this point raises IllegalStateException.
							int max = Math.max(minLayer.getRank(), orderingInfoX1.minLayer.getRank());
							int min = Math.min(maxLayer.getRank(), orderingInfoX1.maxLayer.getRank());
							if (min < max)
								throw new IllegalStateException("huh?");
							otherMinLayer = info.getLayer((max+min)/2);
						}
					}
					// The dummy is attached to the group's cluster and the edge is reconnected
					// before the dummy is moved to where the edge used to leave, after which the
					// edge's source port is reset to the origin.
					Node dummy = dnf.createGroupNode(node0, orderingX0, otherMinLayer, edge);
					Point c0 = graph.getSourcePoint(edge);
					orderer.attach(dummy, orderingX0);
					graph.changeEdge(edge, dummy, edge.getTarget());
					graph.setCenter(dummy, c0);
					graph.setSourcePoint(edge, Point.ORIGIN);
				} else
					throw new IllegalStateException("nodeData == null for node " + node1);
			}
			
			// Edges entering a group end at a new dummy node
			if (hasNodeData(target))
			{
				// Mirror of the source case for edges ending at a group; here a node nested in the
				// group picks the min layer instead of the max layer.
				Node node0 = target;
				Node node1 = source;
				ClusterNode orderingX0 = nodeData(node0);
				LayoutGraphContext minLayer = orderingX0.minLayer;
				LayoutGraphContext maxLayer = orderingX0.maxLayer;
				ConstraintInfo otherInfo = context.getNodeData(node1);
				if (otherInfo != null)
				{
					LayoutGraphContext otherMinLayer;
					if (!hasNodeData(node1))
					{
						if (minLayer.getRank() > otherInfo.getIndex())
							otherMinLayer = minLayer;
						else
						if (maxLayer.getRank() < otherInfo.getIndex())
							otherMinLayer = maxLayer;
						else
						if (isAncestor(node1, node0))
						{
							otherMinLayer = minLayer;
							dnf.mark(edge, true, PortConstraint.forSide((byte)2));
							dnf.mark(edge, false, PortConstraint.forSide((byte)1));
						} else
							otherMinLayer = info.getLayer(otherInfo.getIndex());
					} else
					{
						ClusterNode orderingInfoX1 = nodeData(node1);
						if (isAncestor(node1, node0))
						{
							otherMinLayer = minLayer;
							dnf.mark(edge, true, PortConstraint.forSide((byte)2));
							dnf.mark(edge, false, PortConstraint.forSide((byte)1));
						} else
						if (isAncestor(node0, orderingInfoX1.node))
						{
							otherMinLayer = minLayer;
							dnf.mark(edge, true, PortConstraint.forSide((byte)2));
							dnf.mark(edge, false, PortConstraint.forSide((byte)1));
						} else
						if (node0 == orderingInfoX1.node)
						{
							otherMinLayer = minLayer;
							dnf.mark(edge, true, PortConstraint.forSide((byte)2));
							dnf.mark(edge, false, PortConstraint.forSide((byte)1));
						} else
						if (minLayer.getRank() > orderingInfoX1.maxLayer.getRank())
							otherMinLayer = minLayer;
						else
						if (maxLayer.getRank() < orderingInfoX1.minLayer.getRank())
							otherMinLayer = maxLayer;
						else
						{
							int max = Math.max(minLayer.getRank(), orderingInfoX1.minLayer.getRank());
							int min = Math.min(maxLayer.getRank(), orderingInfoX1.maxLayer.getRank());
							if (min < max)
								throw new IllegalStateException("huh?");
							otherMinLayer = info.getLayer((max+min)/2);
						}
					}
					Node dummy = dnf.createGroupNode(node0, orderingX0, otherMinLayer, edge);
					Point c0 = graph.getTargetPoint(edge);
					orderer.attach(dummy, orderingX0);
					graph.changeEdge(edge, edge.getSource(), dummy);
					graph.setCenter(dummy, c0);
					graph.setTargetPoint(edge, Point.ORIGIN);
				} else
					throw new IllegalStateException("nodeData == null for node " + node1);
			}
		}
		
		// Rebuilds the search against the graph as changed by the dummy nodes.
		init();
	}
	
	/**
	 * For each group port node (kind 15), it moves the port's edges onto the first or last node of
	 * the group's child list at that rank and deletes the port once it is left without edges.
	 * Ports are left alone when their first edge is of kind 4, or the port sits on the group's top
	 * rank with that edge reversed, or on its bottom rank with it not reversed.
	 */
	void redistributePortEdges(LayerList rows)
	{
		if (!isEnabled())
			return;
		for (int i = 0; i < rows.size(); i++)
		{
			LayoutGraphContext ls = rows.getLayer(i);
			LinkedItemList slots = null;
			boolean removed = false;
			for (ListCell cell = ls.getPath().firstCell(); cell != null; cell = cell.next())
			{
				Node node = (Node)cell.info();
				ConstraintInfo ni = context.getNodeData(node);
				if (ni.getKind() != 15)
					continue;
				ListCell edgeCell = ni.firstEdgeCell();
				if (edgeCell == null)
					continue;
				LayoutFlags.GroupPort port = (LayoutFlags.GroupPort)ni;
				ClusterNode cn = nodeData(port.getNode());
				Edge firstEdge = (Edge)edgeCell.info();
				EdgeInfo ei = context.getEdgeData(firstEdge);
				if (ei.getKind() != 4
						&& (cn.minLayer.getRank() != port.getIndex() || !ei.isReversed())
						&& (cn.maxLayer.getRank() != port.getIndex() || ei.isReversed()))
				{
					// Move each edge of the port to the first or last node of the group's slot
					slots = cn.getChildren(port.getIndex());
					// The first and last children at this rank are read as markers, so both must
					// carry marker data.
					Node firstNode = (Node)slots.firstValue();
					Node lastNode = (Node)slots.lastValue();
					LayoutFlags.Marker firstMarker = (LayoutFlags.Marker)context.getNodeData(firstNode);
					LayoutFlags.Marker lastMarker = (LayoutFlags.Marker)context.getNodeData(lastNode);
					while (edgeCell != null)
					{
						Edge edge = (Edge)edgeCell.info();
						Node other = edge.opposite(node);
						LayoutFlags.Marker otherMarker = (LayoutFlags.Marker)context.getNodeData(other);
						Node end;
						LayoutFlags.Marker endMarker;
						// An opposite end left of the first child or right of the last goes to
						// that side; in between, the port's slot against the opposite end's
						// position picks the side.
						if (otherMarker.getPosition() < firstMarker.getPosition())
						{
							end = firstNode;
							endMarker = firstMarker;
						} else
						if (otherMarker.getPosition() > lastMarker.getPosition())
						{
							end = lastNode;
							endMarker = lastMarker;
						} else
						if (port.getSlot() > otherMarker.getPosition())
						{
							end = lastNode;
							endMarker = lastMarker;
						} else
						{
							end = firstNode;
							endMarker = firstMarker;
						}
						endMarker.addEdge(edge);
						port.removeEdgeCell(edgeCell);
						if (edge.getSource() == node)
							graph.changeEdge(edge, end, edge.getTarget());
						else
							graph.changeEdge(edge, edge.getSource(), end);
						// Reads next() from the cell that removeEdgeCell was just called on,
						// relying on that link surviving.
						edgeCell = edgeCell.next();
					}
					if (node.degree() == 0 && port.getEdgeCount() == 0)
					{
						graph.removeNodeFromGraph(node);
						ls.getPath().removeCell(cell);
						slots.remove(node);
						removed = true;
					}
				}
			}
			// After a removal, slots is the child list of the last port moved in this layer, and
			// only that list is purged of nodes no longer in the graph.
			if (removed)
			{
				ls.setNodes(ls.getPath());
				// Drop entries of nodes no longer in the graph
				for (ListCell cell = slots.firstCell(); cell != null; cell = cell.next())
				{
					if (cell.info() instanceof Node && ((Node)cell.info()).getGraph() == null)
						slots.removeCell(cell);
				}
			}
		}
		// Runs for every call, even when nothing was moved.
		refreshLayers(rows);
	}
	
	/**
	 * The orderer reorders the layers first, then each layer's cells are rebound to its list and
	 * the list is set back on the layer.
	 */
	void refreshLayers(LayerList rows)
	{
		if (!isEnabled())
			return;
		orderer.reorderLayers(rows, context);
		for (int i = 0; i < rows.size(); i++)
		{
			LinkedItemList list = rows.getLayer(i).getPath();
			orderer.assignCells(i, list.firstCell());
			rows.getLayer(i).setNodes(list);
		}
	}
	
	/**
	 * Uses the group bounds from computeBounds: every port node's edges and every non-kind-6 edge
	 * of a boundary node are reconnected to the group node, with the end touching the group
	 * clipped to the group rectangle, and port nodes are deleted afterwards.
	 */
	void clipGroupEdges()
	{
		if (!isEnabled())
			return;
		boolean skipClipping = false;
		for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next())
		{
			Node node = nc.current();
			ConstraintInfo ni = context.getNodeData(node);
			// The edges are copied into an EdgeList before iterating, because changeEdge alters
			// the node's incidence lists while the loop runs.
			if (ni.getKind() == 15)
			{
				// Reconnect the port's edges to the group node and remove the port
				for (EdgeCursor ec = new EdgeList(node.inEdges()).edges(); ec.valid(); ec.next())
				{
					Edge edge = ec.current();
					context.getEdgeData(edge);
					ClusterNode cn = nodeData(ni.getNode());
					Node groupNode = cn.node;
					Rectangle2D bounds = cn.bounds;
					// The path is read before the edge is reconnected and set back afterwards, so
					// the clipped points stay with the edge.
					LinkedItemList path = graph.getPath(edge);
					if (!skipClipping)
						clipPath(path, false, true,
								new Bounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
					graph.changeEdge(edge, edge.getSource(), groupNode);
					graph.setPath(edge, path);
				}
				for (EdgeCursor ec = new EdgeList(node.outEdges()).edges(); ec.valid(); ec.next())
				{
					Edge edge = ec.current();
					context.getEdgeData(edge);
					ClusterNode cn = nodeData(ni.getNode());
					Node groupNode = cn.node;
					LinkedItemList path = graph.getPath(edge);
					Rectangle2D bounds = cn.bounds;
					graph.changeEdge(edge, groupNode, edge.getTarget());
					if (!skipClipping)
						clipPath(path, true, false,
								new Bounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
					graph.setPath(edge, path);
				}
				graph.removeNodeFromGraph(node);
				continue;
			}
			// Boundary nodes stay in the graph here; cleanup deletes them.
			if (ni.getKind() != 12 && ni.getKind() != 13)
				continue;
			for (EdgeCursor ec = new EdgeList(node.edges()).edges(); ec.valid(); ec.next())
			{
				Edge edge = ec.current();
				Node other = edge.opposite(node);
				context.getNodeData(other);
				if (context.getEdgeData(edge).getKind() == 6)
					continue;
				ClusterNode cn = nodeData(ni.getNode());
				Node groupNode = cn.node;
				if (edge.getTarget() == node)
				{
					LinkedItemList path = graph.getPath(edge);
					Rectangle2D bounds = cn.bounds;
					if (!skipClipping)
						clipPath(path, false, true,
								new Bounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
					graph.changeEdge(edge, edge.getSource(), groupNode);
					graph.setPath(edge, path);
				} else
				if (edge.getSource() == node)
				{
					LinkedItemList path = graph.getPath(edge);
					Rectangle2D bounds = cn.bounds;
					graph.changeEdge(edge, groupNode, edge.getTarget());
					if (!skipClipping)
						clipPath(path, true, false,
								new Bounds(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
					graph.setPath(edge, path);
				}
			}
		}
	}
	
	void applyLayers(LayerList rows)
	{
		if (!isEnabled())
			return;
		for (int i = 0; i < rows.size(); i++)
			orderer.applyLayer(rows.getLayer(i), graph);
	}
	
	/**
	 * Each marker's position is its cell index in the layer, counting every node; in a layer of
	 * marker, plain node, marker the markers get 0 and 2.
	 */
	void indexMarkers(LayerList rows)
	{
		if (!isEnabled())
			return;
		for (int i = 0; i < rows.size(); i++)
		{
			int index = 0;
			for (ListCell cell = rows.getLayer(i).getPath().firstCell(); cell != null; cell = cell.next())
			{
				Node node = (Node)cell.info();
				ConstraintInfo ni = context.getNodeData(node);
				if (ni instanceof LayoutFlags.Marker)
					((LayoutFlags.Marker)ni).setPosition(index);
				index++;
			}
		}
	}
	
	/**
	 * Removes leading points (lt) and/or trailing points (gt) that lie inside bb and puts in their
	 * place a point on the rectangle's side, derived from the last dropped point and the first
	 * kept one. A path with under two points is left alone, and if fewer than two remain the saved
	 * copy is restored.
	 */
	void clipPath(LinkedItemList path, boolean lt, boolean gt, Bounds bb)
	{
		if (path.size() < 2)
			return;
		LinkedItemList bakList = new LinkedItemList(path.cursor());
		if (lt)
		{
			Point farPoint = null, closePoint = null;
			while (!path.isEmpty())
			{
				if (bb.contains((Point)path.firstValue()))
					closePoint = (Point)path.pollFirst();
				else
				{
					farPoint = (Point)path.firstValue();
					break;
				}
			}
			// If every point was inside, farPoint stays null and clipPoint returns null; the path
			// then ends up with one entry and is restored below.
			if (closePoint != null)
				path.prependNode(clipPoint(closePoint, farPoint, bb));
		}
		if (gt)
		{
			Point farPoint = null, closePoint = null;
			while (!path.isEmpty())
			{
				if (bb.contains((Point)path.lastValue()))
					closePoint = (Point)path.pollLast();
				else
				{
					farPoint = (Point)path.lastValue();
					break;
				}
			}
			if (closePoint != null)
				path.appendNode(clipPoint(closePoint, farPoint, bb));
		}
		// Restore the original path if too little is left
		if (path.size() < 2)
		{
			path.clear();
			path.transferFrom(bakList);
		}
	}
	
	/**
	 * Per axis, moves the inside point x onto the side of the box facing the outside point y, and
	 * keeps x's coordinate where y lies within the box's range. Example: box 0,0,10,10, inside
	 * (5,5), outside (15,5) gives (10,5).
	 */
	private Point clipPoint(Point x, Point y, Bounds bb)
	{
		if (x == null || y == null)
			return null;
		double x1 = x.getX();
		double y1 = x.getY();
		if (y.x < bb.getX())
			x1 = bb.getX();
		else
			if (y.x > bb.getX() + bb.getWidth())
				x1 = bb.getX() + bb.getWidth();
		if (y.y < bb.getY())
			y1 = bb.getY();
		else
			if (y.y > bb.getY() + bb.getHeight())
				y1 = bb.getY() + bb.getHeight();
		
		return new Point(x1,y1);
	}
	
	/**
	 * In layers of type 1, every node is read as a marker; those of kind 1 or 4 become children
	 * of, and are owned by, the group of the marker before them in the layer, starting from the
	 * root orderer. Layers are relinked and markers indexed only when such a layer exists.
	 */
	public void createSequences(final LayerList boxes, final DummyNodeFactory edgeFactory)
	{
		if (!isEnabled())
			return;
		boolean groupingConstraintsFound = false;
		for (int i = 0; i < boxes.size(); i++)
		{
			LayoutGraphContext ls = boxes.getLayer(i);
			if (ls.getType() == 1)
			{
				groupingConstraintsFound = true;
				ClusterNode last = orderer;
				for (ListCell cell = ls.getPath().firstCell(); cell != null; cell = cell.next())
				{
					Node node = (Node)cell.info();
					LayoutFlags.Marker mk = (LayoutFlags.Marker)context.getNodeData(node);
					if (mk.getKind() == 1 || mk.getKind() == 4)
					{
						mk.setOwner(last.node);
						last.addChild(node);
					}
					// The group of the current marker becomes the owner for the next node, so each
					// such marker's node must resolve to a ClusterNode.
					last = nodeData(mk.getNode());
				}
			}
		}
		if (groupingConstraintsFound)
		{
			linkLayers(boxes);
			indexMarkers(boxes);
		}
	}
	
	boolean isSpecial(Node node)
	{
		byte kind = context.getNodeData(node).getKind();
		return (kind==12 || kind==13);
	}
	
	/**
	 * For every edge with a group end, setFlag is called with true and then with false, both with
	 * null; anchors also lose their owner in the first step and their value in the second.
	 */
	void resetConstraints()
	{
		EdgeInfo ef;
		LayoutFlags.Anchor anchor;
		LayoutFlags.Pin pin;
		for (EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next())
		{
			Edge e = ec.current();
			if (hasNodeData(e.getSource()) || hasNodeData(e.getTarget()))
			{
				ef = context.getEdgeData(e);
				if (ef instanceof LayoutFlags.Anchor)
				{
					anchor = (LayoutFlags.Anchor)ef;
					anchor.setFlag(true, null);
					anchor.setOwner(null);
				} else
				if (ef instanceof LayoutFlags.Pin)
				{
					pin = (LayoutFlags.Pin)ef;
					pin.setFlag(true, null);
				}
			}
			if (hasNodeData(e.getTarget()) || hasNodeData(e.getSource()))
			{
				ef = context.getEdgeData(e);
				if (ef instanceof LayoutFlags.Anchor)
				{
					anchor = (LayoutFlags.Anchor)ef;
					anchor.setFlag(false, null);
					anchor.setValue((Object)null);
				} else
				if (ef instanceof LayoutFlags.Pin)
				{
					pin = (LayoutFlags.Pin)ef;
					pin.setFlag(false, null);
				}
			}
		}
	}
	
	/**
	 * Measures the gap between the two negated profile lines; if it is below minimumSLS the slots
	 * are shifted by the shortfall and the same amount is added to the returned correction.
	 * Example: gap 3 and minimum 5 shift by 2.
	 */
	double ensureMinGap(SlotLayout slotLayout, double minimumSLS, double downLayoutCorrection)
	{
		if (isEnabled())
		{
			double sls = slotLayout.getLine().negated(false, false).minGapTo(slotLayout.getOtherLine().negated(false, false));
			if (sls < minimumSLS)
			{
				double diff = minimumSLS-sls;
				slotLayout.offsetSlots(diff);
				downLayoutCorrection += diff;
			}
		}
		return downLayoutCorrection;
	}
	
	/**
	 * Gives each cluster its index in orderer.nodes as depth, used only as a key into the two
	 * range arrays, then for each layer computes slot ranges bottom-up and shifts slots top-down,
	 * adding the returned shift to downLayout for that layer.
	 */
	void sortSlots(LinkedItemList[] minMax, final int[] swimLaneArray, int[] downLayout)
	{
		final int gBeginSLIndex[] = new int[orderer.nodes.size()];
		final int gEndSLIndex[] = new int[orderer.nodes.size()];
		// Orders nodes by slot and groups by their slot range
		Comparator clusterComparator = new Comparator()
		{
			// A node occupies the single slot from swimLaneArray, a cluster its begin..end range;
			// disjoint ranges order by position and overlapping ones mostly compare equal.
			// Example: node slot 3 against cluster 5..7 gives -1.
			public int compare(Object first, Object second)
			{
				int firstBegin, firstEnd, secondBegin, secondEnd;
				boolean rangeFirst;
				boolean rangeSecond;
				if (first instanceof Node)
				{
					firstBegin = swimLaneArray[((Node)first).getIndex()];
					firstEnd = firstBegin;
					rangeFirst = false;
				} else
				{
					ClusterNode f = (ClusterNode)first;
					firstBegin = gBeginSLIndex[f.depth];
					firstEnd = gEndSLIndex[f.depth];
					// A cluster whose children have no slot keeps begin MAX_VALUE and end -1,
					// which counts as a range here.
					rangeFirst = firstBegin != firstEnd;
				}
				if (second instanceof Node)
				{
					secondBegin = swimLaneArray[((Node)second).getIndex()];
					secondEnd = secondBegin;
					rangeSecond = false;
				} else
				{
					ClusterNode f = (ClusterNode)second;
					secondBegin = gBeginSLIndex[f.depth];
					secondEnd = gEndSLIndex[f.depth];
					rangeSecond = secondBegin != secondEnd;
				}
				if (!rangeFirst && !rangeSecond)
					return firstEnd - secondEnd;
				if (firstEnd < secondBegin)
					return -1;
				if (secondEnd < firstBegin)
					return 1;
				if (rangeFirst && rangeSecond)
				{
					if (firstEnd <= secondBegin)
						return -1;
					if (secondEnd <= firstBegin)
						return 1;
					return 0;
				}
				if (rangeFirst)
				{
					if (secondBegin >= firstEnd)
						return -1;
					if (secondEnd <= firstBegin)
						return 1;
					return 0;
				}
				if (firstBegin >= secondEnd)
					return 1;
				if (firstEnd <= secondBegin)
					return -1;
				return 0;
			}
		};
		
		for (int i = 0; i < orderer.nodes.size(); i++)
			((ClusterNode)orderer.nodes.get(i)).depth = i;
		List l = new ArrayList();
		for (int i = 0; i < minMax.length; i++)
		{
			ClusterNode root = orderer;
			computeSlotRange(root, swimLaneArray, i, gBeginSLIndex, gEndSLIndex);
			downLayout[i] += assignSlots(root, i, swimLaneArray, gBeginSLIndex, gEndSLIndex, clusterComparator, 0);
		}
	}
	
	/**
	 * Sorts the cluster's children for layer i, adds the running shift slotIndex to every plain
	 * child's slot that is not negative, and recurses into child clusters. Around a child cluster
	 * covering several slots, the shift grows by one when a neighbour shares its first or last
	 * slot; the final shift is returned. Example: shift 1 turns slot 4 into 5.
	 */
	private int assignSlots(ClusterNode cn, int i, int depth[], int[] gBeginSLIndex, int[] gEndSLIndex, Comparator clusterComparator, int slotIndex)
	{
		NodeWeight grn = cn.getChildren(i);
		List igCn = new ArrayList(grn);
		Collections.sort(igCn, clusterComparator);
		for (int j = 0; j < igCn.size(); j++)
		{
			Object grnse = igCn.get(j);
			if (grnse instanceof ClusterNode)
			{
				ClusterNode childCn = (ClusterNode)grnse;
				boolean under = gBeginSLIndex[childCn.depth] != gEndSLIndex[childCn.depth];
				if (under && j > 0)
				{
					Object grnse2 = igCn.get(j-1);
					if (grnse2 instanceof Node)
					{
						// The previous node was already shifted, so subtracting slotIndex compares
						// its unshifted slot with the cluster's first slot.
						int slot = depth[((Node)grnse2).getIndex()]-slotIndex;
						if (slot == -1 || slot == gBeginSLIndex[childCn.depth])
							slotIndex++;
					} else
					if (gEndSLIndex[((ClusterNode)grnse2).depth] == gBeginSLIndex[childCn.depth])
						slotIndex++;
				}
				slotIndex = assignSlots(childCn, i, depth, gBeginSLIndex, gEndSLIndex, clusterComparator, slotIndex);
				if (under && j < igCn.size()-1)
				{
					Object grnse2 = igCn.get(j+1);
					if (grnse2 instanceof Node)
					{
						int slot = depth[((Node)grnse2).getIndex()];
						// A following node beyond the cluster's last slot needs no extra shift;
						// one at or inside it does.
						if (slot > gEndSLIndex[childCn.depth]) continue;
						slotIndex++;
						continue;
					}
					if (gBeginSLIndex[((ClusterNode)grnse2).depth] > gEndSLIndex[childCn.depth])
						continue;
					slotIndex++;
				}
			} else
			{
				Node child = (Node)grnse;
				int slot = depth[child.getIndex()];
				if (slot >= 0) // negative slots stay unchanged
					depth[child.getIndex()] = slot+slotIndex;
			}
		}
		return slotIndex;
	}
	
	/**
	 * Post-order: begin starts at MAX_VALUE and end at -1, then takes the min and max of the
	 * non-negative slots of plain children and of the child clusters' ranges. Example: member
	 * slots 2, -1, 5 give the range 2..5.
	 */
	private void computeSlotRange(final ClusterNode cn, int[] slotDepths, int i, int[] gBeginSLIndex, int[] gEndSLIndex)
	{
		gBeginSLIndex[cn.depth] = Integer.MAX_VALUE;
		gEndSLIndex[cn.depth] = -1;
		ListCell cell = cn.getChildren(i).firstCell();
		for (;cell != null; cell = cell.next())
		{
			if (cell.info() instanceof ClusterNode)
			{
				ClusterNode childCn = (ClusterNode)cell.info();
				computeSlotRange(childCn, slotDepths, i, gBeginSLIndex, gEndSLIndex);
				if (gBeginSLIndex[childCn.depth] >= 0)
					gBeginSLIndex[cn.depth] = Math.min(gBeginSLIndex[cn.depth], gBeginSLIndex[childCn.depth]);
				if (gEndSLIndex[childCn.depth] >= 0)
					gEndSLIndex[cn.depth] = Math.max(gEndSLIndex[cn.depth], gEndSLIndex[childCn.depth]);
				continue;
			}
			int ssi = slotDepths[((Node)cell.info()).getIndex()];
			if (ssi >= 0)
			{
				gBeginSLIndex[cn.depth] = Math.min(gBeginSLIndex[cn.depth], ssi);
				gEndSLIndex[cn.depth] = Math.max(gEndSLIndex[cn.depth], ssi);
			}
		}
	}
	
	/**
	 * Returns null when disabled or when the node is not a group node.
	 */
	ClusterNode nodeData(Node node)
	{
		if (!isEnabled())
			return null;
		return (ClusterNode)orderer.byNode.getObject(node);
	}
	
	public boolean isEnabled()
	{
		return orderer.isValid();
	}
	
	public void visitChildren(Node node, NodeVisitor visitor)
	{
		if (!isEnabled())
			return;
		visitRecursive(nodeData(node), visitor);
	}
	
	/**
	 * Depth-first over a cluster's children: plain nodes are visited with the cluster's node as
	 * parent, nested clusters are descended into and not visited themselves, and other entries are
	 * ignored.
	 */
	private void visitRecursive(ClusterNode cn, NodeVisitor visitor)
	{
		if (!isEnabled())
			return;
		for (Iterator i = cn.getChildren().iterator(); i.hasNext();)
		{
			Object o = i.next();
			if (o instanceof Node)
			{
				visitor.visit((Node)o, cn.node);
				continue;
			}
			if (!(o instanceof ClusterNode))
				continue;
			visitRecursive((ClusterNode)o, visitor);
		}
	}
	
	/**
	 * All plain members under the group at any depth, in visiting order; null when disabled.
	 */
	public NodeList subtree(final Node node)
	{
		if (!isEnabled())
			return null;
		final NodeList result = new NodeList();
		visitChildren(node, new NodeVisitor() 
		{
			public void visit(Node n, Node parent)
			{
				result.add(n);
			}
		});
		return result;
	}
	
	/**
	 * Direct children only: plain members as they are and nested groups by their group node; node
	 * must be a group node.
	 */
	public NodeList childrenOf(Node node)
	{
		if (!isEnabled())
			return null;
		ClusterNode cn = nodeData(node);
		NodeList result = new NodeList();
		for (Iterator i = cn.getChildren().iterator(); i.hasNext();)
		{
			Object o = i.next();
			if (o instanceof Node)
			{
				result.add(o);
				continue;
			}
			result.add(((ClusterNode)o).node);
		}
		return result;
	}
	
	/**
	 * The enclosing group node as resolved by the orderer; this can be null at the top.
	 */
	public Node parentOf(Node node)
	{
		if (!isEnabled())
			return null;
		return orderer.resolveNode(node).node;
	}
	
	/**
	 * Starts from the parent of child, so a node is never its own ancestor. With parent null the
	 * result is true once the climb reaches the top, e.g. isAncestor(x, null) holds for every node
	 * whose parent chain ends in null.
	 */
	public boolean isAncestor(Node child, Node parent)
	{
		Node p = parentOf(child);
		while (parent != p && p != null)
		{
			p = parentOf(p);
		}
		return p == parent;
	}
	
	/**
	 * A null composite accepts every edge; otherwise both ends must lie inside composite.
	 */
	boolean isEdgeWithin(Node composite, Edge e)
	{
		if (composite == null) return true;
		Node source = e.getSource();
		Node target = e.getTarget();
		if (!isAncestor(source, composite) ||
				!isAncestor(target, composite)) return false;
		return true;
	}
}
