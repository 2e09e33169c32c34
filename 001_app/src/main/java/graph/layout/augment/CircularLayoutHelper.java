/*
 * Builds a condensed graph over an input graph for circular layout, in which each node stands for
 * a group of input nodes and each edge for a bundle of input edges running between two groups.
 * layout(byte) picks how groups form: by connected component, by biconnected components with
 * articulation points as one-node groups, or by values from a data provider. It then trims the
 * bundles to a spanning tree in the value-based modes, records each group's internal edges and
 * roots the graph at the largest group. The ordering methods hide and unhide input nodes through a
 * GraphHider keyed by group, and computeChildOrder ranks edges for sortEdgesByOrder. Most loops
 * stop early once BaseCircularLayouter.halt is set.
 */
package graph.layout.augment;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.tree.GraphComponents;
import app.tree.GraphUtils;
import app.tree.PathAlgorithms;
import app.tree.RouteSplitter;
import app.tree.SpanningTrees;
import app.util.Bootstrap;
import app.util.GraphFactory;
import app.util.GraphHider;
import app.util.GraphSearch;

/**
 * Extends DirectedGraph so the group nodes and bundle edges live in this object itself, while
 * graph keeps the input graph being grouped.
 */
class CircularLayoutHelper extends DirectedGraph
{
	static final byte LABEL_GROUPING = 0;
	static final byte BICONNECTED_GROUPING = 1;
	static final byte CUSTOM_GROUPING = 2;
	/**
	 * Key of the input graph's data provider used by CUSTOM_GROUPING; nodes with equal non-null
	 * values share a group.
	 */
	static final Object CUSTOM_GROUPS_KEY = "y.layout.circular.CircularLayouter.CIRCULAR_CUSTOM_GROUPS_DPKEY";
	/**
	 * Maps each group node of this graph to the NodeList of input nodes it contains.
	 */
	private NodeMap groupMembers;
	/**
	 * Maps each group node to the input edges whose two ends both lie in that group; filled by
	 * createPaths.
	 */
	private NodeMap nodeEdgeLists;
	/**
	 * Maps each input node to its group node; created on the input graph by layout and disposed by
	 * restoreState.
	 */
	private NodeMap nodeParent;
	/**
	 * Maps each group node to those members that are an end of some bundled edge, in the order
	 * collectGroups first meets them.
	 */
	private NodeMap nodeChildren;
	private NodeMap visited;
	/**
	 * Maps each bundle edge of this graph to the input edges it stands for.
	 */
	private EdgeMap edgeBundles;
	private Graph graph;
	/**
	 * Rank of each edge read by sortEdgesByOrder; set only in computeChildOrder, so sorting needs
	 * that to have run first.
	 */
	private EdgeMap edgeOrder;
	/**
	 * Helper edges added to the input graph by markRemovedEdges, used as a set so
	 * removeMarkedEdges can delete them again.
	 */
	private Map removedEdges;
	byte mode;
	byte modeOverride;
	private Node root;
	private GraphSearch orderer;
	private GraphHider orderingHelper;
	/**
	 * Bundle edges left out of the spanning tree and taken out of this graph through orderer.
	 */
	private EdgeList nonTreeEdges;

	public CircularLayoutHelper(Graph g)
	{
		super();
		this.graph = g;
		this.groupMembers = createNodeMap();
		this.edgeBundles = createEdgeMap();
	}

	NodeList getGroupMembers(Node node)
	{
		return (NodeList)this.groupMembers.getObject(node);
	}

	void setGroupMembers(Node node, NodeList list)
	{
		this.groupMembers.put(node, list);
	}

	/**
	 * Valid only after collectGroups has created nodeChildren.
	 */
	NodeList getChildren(Node node)
	{
		return (NodeList)this.nodeChildren.getObject(node);
	}

	/**
	 * Collects, for each group, the input edges that stay inside it. Groups get ids 1, 2, ... in
	 * node order, and since mapIds starts at 0, a target in a group not yet numbered never
	 * matches. Example: if group A holds u and w and group B holds x, an edge u→w is kept for A
	 * while u→x is not, because x's id differs. Helper edges from markRemovedEdges already exist
	 * here, so they are kept too when both ends share a group.
	 */
	public void createPaths()
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		if (nodeEdgeLists == null)
		{
			nodeEdgeLists = createNodeMap();
		}
		// Sized by the input's node index bound so every input node index fits.
		int[] mapIds = new int[graph.nodeIndexBound() + 1];
		int nodeId = 1;
		for (NodeCursor nc = nodes(); nc.ok();)
		{
			Node v = nc.current();
			NodeList members = getGroupMembers(v);
			// first part: assign ids
			for (NodeCursor memberCursor = members.nodes(); memberCursor.ok();)
			{
				Node member = memberCursor.current();
				mapIds[member.index()] = nodeId;
				memberCursor.next();
			}
			EdgeList edges = new EdgeList();
			for (NodeCursor memberCursor = members.nodes(); memberCursor.ok() && !graphTheory;)
			{
				Node member = memberCursor.current();
				int myId = mapIds[member.index()];
				for (EdgeCursor edgeCursor = member.outEdges(); edgeCursor.ok() && !graphTheory;)
				{
					Edge bundleEdge = edgeCursor.edge();
					if (mapIds[bundleEdge.target().index()] == myId)
					{
						edges.addLast(bundleEdge);
					}
					edgeCursor.next();
				}
				memberCursor.next();
			}
			nodeEdgeLists.put(nc.current(), edges);
			nc.next();
			nodeId++;
		}
	}

	/**
	 * Fills nodeChildren: for each bundle edge, both ends of every input edge in its bundle are
	 * added to the children list of their own group. visited keeps a member that touches several
	 * bundles from being added twice. Members with no edge to another group end up in no children
	 * list. Needs nodeParent and the bundles to be complete.
	 */
	void collectGroups()
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		nodeChildren = createNodeMap();

		CircularLayoutHelper v = this;
		visited = graph.createNodeMap();
		NodeCursor nc = v.nodes();
		while (true)
		{
			if (nc.ok())
			{
				Node next = nc.current();
				v = this;
				if (graphTheory == false)
				{
					v.nodeChildren.put(next, new NodeList());
					nc.next();
					continue;
				}
			}
			break;
		}

		// In the value-based modes this runs after the tree step, so only bundle edges kept in the
		// spanning tree are visited there.
		EdgeCursor ec = v.edges();
		while (ec.ok() && !graphTheory)
		{
			EdgeList el = getEdgeBundle(ec.edge());
			for (EdgeCursor ec2 = el.edges(); ec2.ok() && !graphTheory;)
			{
				Edge e = ec2.edge();
				Node i0 = e.source();
				Node i1 = e.target();
				if (!visited.getBoolean(i0) && !graphTheory)
				{
					getChildren((Node)nodeParent.getObject(i0)).add(i0);
					visited.putBoolean(i0, true);
				}
				if (!visited.getBoolean(i1))
				{
					getChildren((Node)nodeParent.getObject(i1)).add(i1);
					visited.putBoolean(i1, true);
				}
				ec2.next();
			}
			ec.next();
		}
	}

	EdgeList getNodeEdges(Node n)
	{
		return (EdgeList)this.nodeEdgeLists.getObject(n);
	}

	EdgeList getEdgeBundle(Edge e)
	{
		return (EdgeList)this.edgeBundles.getObject(e);
	}

	void setEdgeBundle(Edge e, EdgeList el)
	{
		this.edgeBundles.put(e, el);
	}

	/**
	 * Runs the whole build in a fixed order: nodeParent must exist before grouping fills it, the
	 * GraphHider is built over the finished nodeParent, and createPaths runs after
	 * markRemovedEdges so helper edges are present. A type outside the three constants creates no
	 * group nodes, and root stays null.
	 */
	public void layout(byte type)
	{
		mode = type;
		nodeParent = graph.createNodeMap();

		grouping: {
			switch (type) {
				case LABEL_GROUPING:
					// Connected-component labels serve as group values, so each connected
					// component of the input becomes one group.
					NodeMap ga = graph.createNodeMap();
					GraphComponents.labelComponents(graph, ga);
					groupByKey(ga);
					graph.disposeNodeMap(ga);
					break grouping;
				case BICONNECTED_GROUPING:
					groupByBiconnectedComponents();
					break grouping;
				case CUSTOM_GROUPING:
					// Nodes with a null value here each get a group of their own.
					DataProvider gnp = graph.getDataProvider(CircularLayoutHelper.CUSTOM_GROUPS_KEY);
					groupByKey(gnp);
					break grouping;
			}
		}

		this.orderingHelper = new GraphHider(graph, this.nodeParent);
		collectGroups();
		markRemovedEdges();
		createPaths();
		applyRoot();
	}

	/**
	 * Used by both the label and custom modes: groups by value, then trims the bundle graph to a
	 * tree.
	 */
	protected void groupByKey(DataProvider gnp)
	{
		groupNodesByValue(gnp);
		computeTreeEdges();
	}

	/**
	 * A null value gives the node a group alone, while values equal under the HashMap's equals and
	 * hashCode share one group created on first sight. Each input edge between two different
	 * groups then joins the bundle edge from source group to target group, which is created when
	 * getEdgeTo finds none.
	 */
	void groupNodesByValue(DataProvider gnp)
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		Map valueToGroup = new HashMap();

		NodeCursor ncNodes = graph.nodes();
		while (ncNodes.ok())
		{
			Node v = ncNodes.current();

			Object pn = gnp.getObject(v);
			if (pn == null)
			{
				// create new group node
				Node pv = createNode();
				NodeList children = new NodeList();
				this.groupMembers.put(pv, children);
				children.add(v);
				this.nodeParent.put(v, pv);
			}
			else
			{
				if (!valueToGroup.containsKey(pn))
				{
					// no group node yet -> create new group node
					Node pv = createNode();
					valueToGroup.put(pn, pv);
					NodeList children = new NodeList();
					this.groupMembers.put(pv, children);
					children.add(v);
					this.nodeParent.put(v, pv);
					if (!graphTheory)
					{
						ncNodes.next();
						continue;
					}
				}

				Node pv = (Node)valueToGroup.get(pn);
				((NodeList)this.groupMembers.getObject(pv)).add(v);
				nodeParent.put(v, pv);
			}
			ncNodes.next();
			if (graphTheory)
			{
				break;
			}
		}

		// go through all edges and create an associated edge bundle
		EdgeCursor ecEdges = graph.edges();
		for (; ecEdges.ok() && !graphTheory;) {
			Edge e = ecEdges.edge();
			Node sourceGroup = (Node)nodeParent.getObject(e.source());
			Node targetGroup = (Node)nodeParent.getObject(e.target());

			// Edges inside one group belong to no bundle; createPaths picks them up instead.
			if (sourceGroup != targetGroup) {
				Edge bundleEdge = sourceGroup.getEdgeTo(targetGroup);
				if (bundleEdge == null && !graphTheory) {
					// create new bundle edge
					bundleEdge = this.createEdge(sourceGroup, targetGroup);
					EdgeList edgeList = new EdgeList();
					edgeList.add(e);
					this.setEdgeBundle(bundleEdge, edgeList);
					if (graphTheory)
					{
						EdgeList edgeList2 = getEdgeBundle(bundleEdge);
						edgeList2.add(e);
					}
				}
				else
				{
					EdgeList edgeList = getEdgeBundle(bundleEdge);
					edgeList.add(e);
				}

			}

			ecEdges.next();
		}
	}

	/**
	 * Weights each bundle edge by 1/size² and takes a shortest path tree, so bundles standing for
	 * many input edges are cheap and tend to stay. Example: a bundle of 1 edge costs 1, one of 3
	 * edges costs 1/9. Bundle edges outside the tree go into nonTreeEdges and are removed through
	 * a new GraphSearch.
	 */
	protected void computeTreeEdges()
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		EdgeMap path = createEdgeMap();
		EdgeList tree = null;
		EdgeCursor ecEdges = this.edges();
		while (true)
		{
			if (ecEdges.ok())
			{
				Edge e = ecEdges.edge();
				EdgeList bundle = getEdgeBundle(e);
				if (!graphTheory)
				{
					int size = bundle.size();
					double l = 1.0 / (double)(size * size);
					path.putDouble(e, l);
					ecEdges.next();
					continue;
				}
			}
			tree = SpanningTrees.shortestPathTree(this, path);
			break;
		}

		// Marks tree edges by index so the next pass can pick out the rest in one scan.
		boolean[] edgeInTree = new boolean[edgeCount()];
		this.nonTreeEdges = new EdgeList();
		EdgeCursor ec2 = tree.edges();
		while (true)
		{
			if (ec2.ok())
			{
				Edge e2 = ec2.edge();
				edgeInTree[e2.index()] = true;
				ec2.next();
				if (!graphTheory)
				{
					continue;
				}
			}
			ec2 = edges();
			break;
		}

		for (; ec2.ok() && !graphTheory; ec2.next())
		{
			Edge e2 = ec2.edge();
			if (!edgeInTree[e2.index()])
			{
				this.nonTreeEdges.add(e2);
			}
		}

		// remove non tree edges
		this.orderer = new GraphSearch(this);
		this.orderer.removeEdgeList(this.nonTreeEdges);

		disposeEdgeMap(path);
	}

	/**
	 * Each articulation point becomes a one-member group. Every other component becomes a group of
	 * its nodes that are not articulation points and not yet assigned, so such a group can be
	 * empty. A component made of one edge between two articulation points gets no group; that edge
	 * becomes a bundle between their two groups instead. groupOf maps both nodes and component
	 * lists to groups.
	 */
	void groupByBiconnectedComponents()
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		NodeMap articulationPoints = graph.createNodeMap();
		EdgeMap componentIds = GraphFactory.edgeMapOf(new int[graph.edgeCount()]);
		int componentCount = GraphComponents.labelBiconnectedComponents(graph, componentIds, articulationPoints);
		EdgeList[] components = GraphComponents.toEdgeLists(graph, componentIds, componentCount);
		Map groupOf = new HashMap();
		boolean[] assigned = new boolean[graph.nodeIndexBound()];

		// every marked node forms a group of its own
		for (NodeCursor nc = graph.nodes(); nc.ok() && !graphTheory; nc.next())
		{
			Node v = nc.current();
			if (articulationPoints.getBoolean(v))
			{
				Node group = createNode();
				NodeList members = new NodeList();
				members.add(v);
				groupMembers.put(group, members);
				groupOf.put(v, group);
				nodeParent.put(v, group);
			}
		}

		for (int i = 0; i < components.length && !graphTheory; i++)
		{
			EdgeList component = components[i];
			if (component.size() == 1)
			{
				Edge e = component.firstEdge();
				if (articulationPoints.getBoolean(e.source()) && articulationPoints.getBoolean(e.target()))
				{
					// a single edge between two marked nodes becomes a bundle edge
					Edge bundleEdge = createEdge((Node)groupOf.get(e.source()), (Node)groupOf.get(e.target()));
					EdgeList bundle = new EdgeList();
					bundle.add(e);
					setEdgeBundle(bundleEdge, bundle);
					continue;
				}
			}
			Node group = createNode();
			NodeList members = new NodeList();
			for (EdgeCursor ec = component.edges(); ec.ok() && !graphTheory; ec.next())
			{
				Edge e = ec.edge();
				Node source = e.source();
				if (!assigned[source.index()] && !articulationPoints.getBoolean(source))
				{
					members.add(source);
					assigned[source.index()] = true;
					nodeParent.put(source, group);
				}
				Node target = e.target();
				if (!assigned[target.index()] && !articulationPoints.getBoolean(target))
				{
					members.add(target);
					assigned[target.index()] = true;
					nodeParent.put(target, group);
				}
			}
			groupMembers.put(group, members);
			groupOf.put(component, group);
		}

		// Records which component each input edge belongs to, so a bundle only takes edges of the
		// component being handled.
		EdgeList[] componentOfEdge = new EdgeList[graph.edgeIndexBound()];
		Node[] ends = new Node[2];
		for (int i = 0; i < components.length && !graphTheory; i++)
		{
			EdgeList component = components[i];
			Node group = (Node)groupOf.get(component);
			// Null for the single-edge components already turned into direct bundles.
			if (group != null)
			{
				for (EdgeCursor ec = component.edges(); ec.ok() && !graphTheory; ec.next())
				{
					componentOfEdge[ec.edge().index()] = component;
				}
				// connect the component group with the groups of its marked nodes
				for (EdgeCursor ec = component.edges(); ec.ok() && !graphTheory; ec.next())
				{
					ends[0] = ec.edge().source();
					ends[1] = ec.edge().target();
					for (int j = 0; j < 2; j++)
					{
						Node end = ends[j];
						Node endGroup = (Node)groupOf.get(end);
						// One bundle edge is made per pair of component group and articulation
						// group, running from the component group. It holds the articulation
						// point's edges into non-articulation nodes of this component.
						if (articulationPoints.getBoolean(end) && group.getEdgeTo(endGroup) == null)
						{
							EdgeList bundle = new EdgeList();
							for (EdgeCursor adjacent = end.edges(); adjacent.ok() && !graphTheory; adjacent.next())
							{
								Edge e = adjacent.edge();
								if (!articulationPoints.getBoolean(e.opposite(end)) && componentOfEdge[e.index()] == component)
								{
									bundle.add(e);
								}
							}
							setEdgeBundle(createEdge(group, endGroup), bundle);
						}
					}
				}
			}
		}
		graph.disposeNodeMap(articulationPoints);
	}

	/**
	 * Only in the biconnected mode: for each bundle with two or more edges, the target group's
	 * single member is the shared articulation point. The far ends of consecutive bundled edges
	 * are then linked by new input edges where getEdgeTo finds none. Example: a bundle of c–a,
	 * c–b, c–d adds a–b and b–d if missing. Each added edge is recorded for later deletion.
	 */
	void markRemovedEdges()
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		removedEdges = new HashMap();
		if (mode == BICONNECTED_GROUPING)
		{
			for (EdgeCursor ec = edges(); ec.ok() && !graphTheory; ec.next())
			{
				Edge bundleEdge = ec.edge();
				EdgeList bundle = getEdgeBundle(bundleEdge);
				if (bundle.size() <= 1)
				{
					continue;
				}
				// connect the far ends of consecutive bundled edges
				EdgeCursor bundleCursor = bundle.edges();
				Node center = getGroupMembers(bundleEdge.target()).first();
				Node previous = bundleCursor.edge().opposite(center);
				bundleCursor.next();
				while (bundleCursor.ok())
				{
					Node current = bundleCursor.edge().opposite(center);
					if (previous.getEdgeTo(current) == null)
					{
						Edge helperEdge = graph.createEdge(previous, current);
						removedEdges.put(helperEdge, Boolean.TRUE);
					}
					previous = current;
					bundleCursor.next();
				}
			}
		}
		orderingHelper.display(nodeParent);
	}

	/**
	 * Needs the group nodes to exist; the chosen root is handed to GraphUtils.setRoot for this
	 * graph.
	 */
	void applyRoot()
	{
		findRoot();
		GraphUtils.setRoot(this, this.root);
	}

	/**
	 * Uses the GraphHider built in layout. addNode and removeNode then unhide or hide single
	 * nodes, and finishOrdering unhides everything again.
	 */
	public void startOrdering()
	{
		this.orderingHelper.hideAll();
	}

	public void finishOrdering()
	{
		this.orderingHelper.unhideAll();
	}

	public void addNode(Node node)
	{
		this.orderingHelper.unhide(node);
	}

	public void removeNode(Node node)
	{
		this.orderingHelper.hide(node);
	}

	public Node getNodeParent(Node n)
	{
		return (Node)this.nodeParent.getObject(n);
	}

	/**
	 * Picks the group with the most members. On a tie the first in node order wins, because only a
	 * strictly larger size replaces it. r stays null when this graph has no nodes.
	 */
	protected void findRoot()
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		int max = -1;
		Node r = null;
		for (NodeCursor nc = nodes(); nc.ok() && !graphTheory;)
		{
			Node v = nc.current();
			if (getGroupMembers(v).size() > max)
			{
				r = v;
				max = getGroupMembers(v).size();
			}
			nc.next();
		}
		this.root = r;
	}

	public Node getRoot()
	{
		return this.root;
	}

	/**
	 * Logs the input graph's node and edge lists.
	 */
	void dumpGraph()
	{
		Bootstrap.log((new StringBuffer().append("   Nodes ").append(new NodeList(this.graph.nodes()))).toString());
		Bootstrap.log((new StringBuffer().append("   Edges ").append(new EdgeList(this.graph.edges()))).toString());
	}

	/**
	 * Deletes from the input graph every edge recorded by markRemovedEdges.
	 */
	void removeMarkedEdges()
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		EdgeCursor ec = this.graph.edges();
		for (; ec.ok() && !graphTheory; ec.next())
		{
			if (this.removedEdges.containsKey(ec.edge()))
			{
				graph.removeEdge(ec.edge());
			}
		}
	}

	/**
	 * Returns the fragment with the most edges, the first one on ties, or null when the array is
	 * empty.
	 */
	EdgeList selectLargestPath(NodeMap groupParent, EdgeList[] fragments)
	{
		boolean graphTheory = BaseCircularLayouter.halt;

		EdgeList search = null;
		int matchingSize = -1;

		for (int i = 0; i < fragments.length && !graphTheory; i++)
		{
			EdgeList candidate = fragments[i];
			if (candidate.size() > matchingSize)
			{
				search = candidate;
				matchingSize = candidate.size();
			}
		}
		return search;
	}

	/**
	 * Logs each group with its members and each bundle edge with its input edges.
	 */
	void dumpPartition()
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		for (NodeCursor nc = nodes(); nc.ok() && !graphTheory;)
		{
			Node v = nc.current();
			Bootstrap.logPart((new StringBuffer().append("node ").append(v).append(", subnodes-> [")).toString());
			for (NodeCursor cursor = getGroupMembers(v).nodes(); cursor.ok() && !graphTheory;)
			{
				Bootstrap.logPart((new StringBuffer().append(" ").append(cursor.current())).toString());
				cursor.next();
			}
			Bootstrap.log("]");
			nc.next();
		}
		for (EdgeCursor ec = this.edges(); ec.ok() && !graphTheory;)
		{
			Edge e = ec.edge();
			Bootstrap.logPart((new StringBuffer().append("edge ").append(e).append(", subedges-> [")).toString());
			for (EdgeCursor subEc = getEdgeBundle(e).edges(); subEc.ok() && !graphTheory;)
			{
				Bootstrap.logPart((new StringBuffer().append(" ").append(subEc.edge())).toString());
				subEc.next();
			}
			Bootstrap.log("]");
			ec.next();
		}
	}

	/**
	 * Undoes the changes to the input graph: helper edges go first, then the node maps held on it
	 * are disposed, so getNodeParent must not be used afterwards.
	 */
	void restoreState()
	{
		removeMarkedEdges();
		graph.disposeNodeMap(nodeParent);
		graph.disposeNodeMap(visited);
	}

	/**
	 * Sorts this graph's edges in ascending order of the ranks in edgeOrder.
	 */
	void sortEdgesByOrder()
	{
		sortEdges(null, new Comparator() {
			public int compare(Object o1, Object o2)
			{
				Edge e1 = (Edge)o1;
				Edge e2 = (Edge)o2;
				int i1 = edgeOrder.getInt(e1);
				int i2 = edgeOrder.getInt(e2);
				if (i1 > i2)
				{
					return 1;
				}
				else if (i1 < i2)
				{
					return -1;
				}
				else
				{
					return 0;
				}
			}
		});
	}

	/**
	 * Requires this graph to be a rooted tree and throws otherwise. A GraphHider keyed by each
	 * node's parent is walked over the RouteSplitter partition, displaying one node at a time
	 * while orderChildren fills order. Afterwards each out-edge gets its target's rank in
	 * edgeOrder.
	 */
	private void computeChildOrder()
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		if (!GraphUtils.isRootedTree(this))
		{
			throw new IllegalArgumentException("Graph must be rooted tree!");
		}
		NodeMap weight = createNodeMap();
		for (NodeCursor nc = nodes(); nc.ok() && !graphTheory;)
		{
			Node v = nc.current();
			if (v != this.root)
			{
				// In a rooted tree a non-root node has exactly one predecessor, its parent.
				weight.put(v, v.predecessors().current());
			}
			nc.next();
		}
		NodeMap map = createNodeMap();
		NodeList start = new NodeList();
		start.add(this.root);
		NodeList[] groups = RouteSplitter.partitionInto(this, start, map);
		new NodeList(nodes());

		Bootstrap.log("Now calculating child order:");

		this.orderer.removePending();
		GraphHider portOffsetCalculator = new GraphHider(this, weight);
		this.edgeOrder = createEdgeMap();
		NodeMap order = createNodeMap();
		for (int i = 0; i < groups.length && !graphTheory; i++) {
			for (NodeCursor groupCursor = groups[i].nodes(); groupCursor
					.ok() && !graphTheory; groupCursor.next()) {
				Node current = groupCursor.current();
				portOffsetCalculator.display(current);
				Bootstrap.log((new StringBuffer().append(
						"   Visiting node ").append(current)).toString());
				Bootstrap.log("   Current partition ");
				this.dumpPartition();
				Bootstrap.log("-----------------------------------");
				this.orderChildren(order);
			}
		}

		portOffsetCalculator.unhideAll();

		this.orderer.removeEdgeList(nonTreeEdges);
		for (NodeCursor nc = nodes(); nc.ok() && !graphTheory; nc.next()) {
			Node current = nc.current();

			for (Edge e = current.lastOutEdge(); e != null && !graphTheory; e = e
					.getPrevOut()) {
				this.edgeOrder.putInt(e, order.getInt(e.target()));
			}
		}
		disposeNodeMap(order);
	}

	/**
	 * Splits the visible graph into connected components, shows one at a time and lets
	 * placeComponent rank it. start grows by nodeCount() after each component, so later components
	 * are ranked after earlier ones.
	 */
	private void orderChildren(NodeMap orderByValue)
	{
		boolean graphTheory = BaseCircularLayouter.halt;
		NodeMap cmap = createNodeMap();
		int numComponents = GraphComponents.labelComponents(this, cmap);
		Bootstrap.log("    - Reordering children");
		GraphHider po = new GraphHider(this, cmap);

		int start = 0;
		for (int i = 0; i < numComponents && !graphTheory;)
		{
			po.display(new Integer(i));
			Bootstrap.log((new StringBuffer().append("    - Current Component ")).append(i).toString());
			this.dumpPartition();
			Bootstrap.log("---------------------------");
			this.placeComponent(orderByValue, start);
			start += nodeCount();
			i++;
		}

		po.unhideAll();
		this.dumpPartition();

		disposeNodeMap(cmap);
	}

	/**
	 * Lays nodes on a line. The critical path's nodes take positions 0 to k-1, and each other
	 * node, in node order, goes to the next free slot in front (p1) or behind (p2). front sums
	 * each placed neighbor's distance to the front slot, and back its distance to the back slot;
	 * the node goes to whichever side gives the smaller sum. Ties, including nodes with no placed
	 * neighbor, go behind.
	 */
	private void placeComponent(NodeMap order, int start) {
		boolean graphTheory = BaseCircularLayouter.halt;
		NodeList critPath = PathAlgorithms
				.getPathNodes(PathAlgorithms.findCriticalPath(this));

		Bootstrap.debug(3, (new StringBuffer().append(
				"      - Found path ").append(critPath)).toString());

		new NodeList();

		boolean[] isOnCritPath = new boolean[nodeCount()];
		int[] pos = new int[nodeCount()];

		int i = 0;
		NodeCursor critFinder = critPath.nodes();
		while(critFinder.ok())
		{
			Node current = critFinder.current();
			isOnCritPath[current.index()] = true;
			pos[current.index()] = i;
			critFinder.next();
			i++;
			if (graphTheory)
			{
				break;
			}
		}

		// free positions in front of and behind the placed nodes
		int p1 = -1;
		// p1 starts just before position 0 and p2 just after the last path position.
		int p2 = critPath.size();
		boolean postOrder = false;
		NodeCursor nc = nodes();

		while (!graphTheory)
		{
			if (!nc.ok())
			{
				break;
			}

			Node current = nc.current();

			int front = 0;
			int back = 0;
			postOrder = isOnCritPath[current.index()];

			if (!graphTheory)
			{
				if (!postOrder)
				{
					Bootstrap.debug(4, (new StringBuffer().append(
							"      - Augmenting node ").append(current)).toString());

					for (NodeCursor findWeight = current.neighbors(); findWeight.ok() && !graphTheory;)
					{
						Node next = findWeight.current();
						if (isOnCritPath[next.index()] && !graphTheory)
						{// is on critical path?
							// Example with a three-node path at 0, 1, 2, p1 = -1 and p2 = 3: a
							// node joined only to position 0 gets front 1 and back 3, so it takes
							// -1 and p1 becomes -2.
							front += pos[next.index()] - p1;
							back += p2 - pos[next.index()];
						}
						findWeight.next();
					}
					Bootstrap.log((new StringBuffer().append(
							"       + Weight for front is ").append(front)).toString());
					Bootstrap.log((new StringBuffer().append(
							"       + Weight for back is ").append(back)).toString());

					if (front < back && !graphTheory)
					{
						pos[current.index()] = p1;
						p1--;
						if (graphTheory)
						{
							pos[current.index()] = p2;
							p2++;
						}
					 }
					else
					{
						pos[current.index()] = p2;
						p2++;
					}
					Bootstrap.log((new StringBuffer().append(
								"       + Set to position ").append(pos[current.index()])).toString());
					// Marks the node as placed so later nodes count it as a neighbor at its new
					// position.
					isOnCritPath[current.index()] = true;
					Bootstrap.log((new StringBuffer().append(
							"       + Free positions at ").append(p1).append(" and ").append(p2)).toString());
				}
				nc.next();
			}
		}
		nc = nodes();
		while (nc.ok())
		{
			Node current = nc.current();
			// Shifts positions so the lowest one becomes start. In the example above, with p1 at
			// -2, position -1 maps to start and the path nodes to start+1 through start+3.
			order.putInt(current, pos[current.index()] - p1 - 1 + start);
			Bootstrap.log((new StringBuffer()).append((
					"      - Current order for ")).append(current).append((
					" is ")).append(order.getInt(current)).toString());

			nc.next();

			if (graphTheory)
			{
				return;
			}
		}
	}
}
