/*
 * Builds a tree of clusters for a grouped hierarchic layout and keeps layout nodes assigned to
 * clusters. The constructor reads group, id and parent-id providers, makes this object the root
 * cluster with one ClusterNode per group node that has children, and links each node under its
 * parent's cluster. resetAndAssign then records each cluster's first and last layers; assignOrder
 * and normalizeEdges read those ranges, so they need it first. tryCollapse and linkPairs place
 * inserted nodes by group relations, while rebuildGroups and propagateSides work layer by layer on
 * the clusters' member lists.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class SequenceOrderer extends ClusterNode
{
	app.layout.LayoutGraph graph;
	LayoutContext nodeInfo;
	app.graph.NodeMap nodeMap;
	/**
	 * Root first, then one ClusterNode per group node that has children; it stays empty when the
	 * constructor stops early.
	 */
	ArrayList nodes;
	app.graph.Graph cache;
	/**
	 * Set to false when a grouping provider is missing or no group node has children.
	 */
	boolean valid = true;

	SequenceOrderer(Owner owner, app.layout.LayoutGraph graph, LayoutContext nodeInfo) {
		super(owner, null);
		this.graph = graph;
		this.nodeInfo = nodeInfo;
		nodes = new ArrayList();
		
		app.graph.DataProvider groupDP = graph.getDataProvider(grouping.DpKeys.GROUP_DPKEY);
		app.graph.DataProvider idDP = graph.getDataProvider(grouping.DpKeys.NODE_ID_DPKEY);
		app.graph.DataProvider parentIdDP = graph.getDataProvider(grouping.DpKeys.PARENT_NODE_ID_DPKEY);
		// Without all three providers no tree is built, and nodeMap stays null.
		if (groupDP == null || idDP == null || parentIdDP == null) {
			valid = false;
			return;
		}
		
		nodeMap = app.util.GraphFactory.createNodeMap();
		y.layout.grouping.GroupingInfo context = new y.layout.grouping.GroupingInfo(graph);
		HashMap table = new HashMap();
		
		nodes.add(this);
		nodeMap.put(null, this);
		
		// Create cluster nodes
		app.graph.NodeCursor nodes = graph.nodes();
		while (nodes.ok()) {
			app.graph.Node child;
			Object id = idDP.get(child = nodes.node());
			
			if (context.isGroupNode(child) && !context.getChildren(child).isEmpty()) {
				ClusterNode childCluster = new ClusterNode(owner, child);
				
				// Ids of group nodes with children map to their cluster and all other ids to the
				// node itself, so the chain loop can attach either kind.
				table.put(id, childCluster);
				this.nodes.add(childCluster);
				nodeMap.put(child, childCluster);
			} else table.put(id, child);
			
			nodes.next();
		}

		// Determine free parent id
		Object freeId = null;
		nodes = graph.nodes();
		while (nodes.ok()) {
			Object id = parentIdDP.get(nodes.node());
			if (!table.containsKey(id)) {
				freeId = id;
				break;
			}
			nodes.next();
		}
		
		// Create chain
		nodes = graph.nodes();
		while (nodes.ok()) {
			app.graph.Node child = nodes.node();
			Object thisId = idDP.get(child);
			Object parentId = parentIdDP.get(child);
			Object thisChainNode = table.get(thisId);
			Object parentChainNode = table.get(parentId);
			// A parent id with no table entry puts the node under the root; a parent id must
			// otherwise name a group node with children, since other entries are plain nodes and
			// the cast below needs a ClusterNode.
			parentChainNode = parentChainNode != null ? parentChainNode : this; // Default root node
			

			((LayoutData.NodeData)nodeInfo.getNodeData(child)).setGroupNode(((ClusterNode)parentChainNode).node);
			attach(thisChainNode, (ClusterNode)parentChainNode);
			nodes.next();
		}
		
		// With only the root listed, no group had children and isValid reports false.
		if (this.nodes.size() <= 1) valid = false;
		
		context.dispose();
	}

	void processSegments(LayerList layers, DummyNodeFactory factory) {
		for (int i = 0; i < layers.size(); i++) {
			LayoutGraphContext layer = layers.getLayer(i);
			collectSegments(layer, layer.getPath().firstCell(), factory, this);
		}
	}
	
	void resetAndAssign(LayerList layers, app.graph.NodeMap nodeMap) {
		for (Iterator iter = nodes.iterator(); iter.hasNext();) {
			ClusterNode element = (ClusterNode)iter.next();
			element.minLayer = null;
			element.maxLayer = null;
			element.upperRow = null;
			element.lowerRow = null;
		}
		
		for (int i = 0; i < layers.size(); i++) {
			LayoutGraphContext layer = layers.getLayer(i);
			app.graph.NodeList layerNodes = layer.getPath();
			
			for (app.graph.ListCell cell = layerNodes.firstCell(); cell != null; cell = cell.next()) {
				app.graph.Node n = (app.graph.Node)cell.getValue();
				// Nodes marked true in the given map are left out of the ranges; a null map
				// includes every node.
				if (nodeMap == null || !nodeMap.getBoolean(n)) {
					ClusterNode clusterNode = resolveNode(n);
					if (clusterNode == null) clusterNode = owner.getClusterNode(nodeInfo.getNodeData(n).getGroupNode());
					// Layers are scanned by increasing index, so minLayer keeps the first layer
					// holding one of the cluster's nodes and maxLayer the last; upperRow and
					// lowerRow do the same but skip layers of type 2 and 3. Nodes in layer 2 (type
					// 0) and layer 4 (type 2) give minLayer 2, maxLayer 4, and upperRow and
					// lowerRow both 2.
					if (clusterNode.minLayer == null) clusterNode.minLayer = layer;
					if (clusterNode.upperRow == null && layer.getType() != 2 && layer.getType() != 3) clusterNode.upperRow = layer;
					if (layer.getType() != 2 && layer.getType() != 3) clusterNode.lowerRow = layer;
					clusterNode.maxLayer = layer;
				}
			}
		}
		
		updateLayerRange();
	}

	void assignOrder(LayoutContext info) {
		app.graph.NodeMap costs = app.util.GraphFactory.createBooleanMap(new boolean[graph.nodeCount()]);

		app.graph.NodeCursor nodes = graph.nodes();
		while (nodes.ok()) {
			app.graph.Node child;
			
			LayoutData.NodeData childInfo = (LayoutData.NodeData)info.getNodeData(child = nodes.node());
			if (childInfo.getType() == 1) {
				app.graph.Edge parentEdge = childInfo.getAnchorEdge();
				
				// A type-1 node counts as the start of its chain when its first incoming edge
				// leaves the anchor edge's source; only that start node is marked, and the walk
				// below covers the rest.
				if (!costs.getBoolean(child) && child.firstInEdge().source() == parentEdge.source()) {
					costs.putBoolean(child, true);

					// Walk along the chain as long as its nodes keep this type
					while (childInfo.getType() == 1) {
						// Every node of the chain is placed using the start node's anchor edge,
						// since parentEdge is not advanced inside this loop.
						app.graph.Node child1 = parentEdge.source();
						app.graph.Node child2 = parentEdge.target();
						app.graph.NodeList parents = new app.graph.NodeList(); 
						parents.add(child1);
						parents.add(child2);
						
						// Each list holds the endpoint's clusters from its own outward to the
						// root.
						app.graph.LinkedItemList sequence1 = compareOrder(child1);
						app.graph.LinkedItemList sequence2 = compareOrder(child2);
						
						// Search for shared parent
						ClusterNode parent0 = this;
						outer:
						for (boolean last = false; !sequence1.isEmpty() && !last;) {
							last = sequence1.isEmpty() || sequence2.isEmpty();
							if (last) break outer;

							// Take next parent from sequence 
							if (sequence1.peek() == sequence2.peek()) {
								parent0 = (ClusterNode)sequence1.pop();
								sequence2.pop();
							} else break outer;
						}
						
						childInfo.setGroupNode(parent0.node);
						
						// Move into a cluster that still covers the node's layer
						int layerIndex = childInfo.getLayerIndex();
						
						// The first remaining source-side cluster whose maxLayer rank is at least
						// the node's layer replaces parent0, then the first target-side cluster
						// whose minLayer rank is at most it replaces that, so the target side wins
						// when both match.
						for (app.graph.ListCell cell = sequence1.firstCell(); cell != null; cell = cell.next()) {
							ClusterNode parent2 = (ClusterNode)cell.getValue();
							if (parent2.maxLayer.getRank() >= layerIndex) {
								childInfo.setGroupNode(parent2.node);
								break;
							}
						}
						for (app.graph.ListCell cell = sequence2.firstCell(); cell != null; cell = cell.next()) {
							ClusterNode parent2 = (ClusterNode)cell.getValue();
							if (parent2.minLayer.getRank() <= layerIndex) {
								childInfo.setGroupNode(parent2.node);
								break;
							}
						}
						
						child = child.firstOutEdge().target();
						childInfo = (LayoutData.NodeData)info.getNodeData(child);
					}
				}
			}
			nodes.next();
		}
		
		boolean fixedBounds = owner.hasFixedBounds();
		
		nodes = graph.nodes();
		while (nodes.ok()) {
			app.graph.Node node;
			ConstraintInfo nodeInfo = info.getNodeData(node = nodes.node());

			if (nodeInfo.getType() == 1) {
				resolveNode(node).addChild(node);
				if (fixedBounds) adjustCostBounds(nodeInfo.getGroupNode(), (LayoutData.NodeData)nodeInfo);
			}

			nodes.next();
		}
	}

	void adjustCostBounds(app.graph.Node node, LayoutData.NodeData portCost) {
		Coordinate geometry = portCost.getCoordinate();
		Coordinate source = owner.getLowerBound(node);
		Coordinate target = owner.getUpperBound(node);
		
		// A missing coordinate or bound leaves the node as it is. Position 5 with a lower bound at
		// 10 takes the lower bound, position 60 with an upper bound at 50 takes the upper one; if
		// both tests hold, the upper bound, set last, is kept.
		if (geometry != null) {
			// Clamp the coordinate into the bounds of the node
			int cost = geometry.getPosition();
			if (source != null && source.getPosition() > cost) portCost.setCoordinate(source);
			if (target != null && target.getPosition() < cost) portCost.setCoordinate(target);
		}
	}

	app.graph.LinkedItemList compareOrder(app.graph.Node child) {
		app.graph.LinkedItemList childParents = new app.graph.LinkedItemList();
		// The root is the last entry, because resolveNode returns null for its null group node; a
		// node whose cluster cannot be found makes resolveNode throw.
		for (ClusterNode parent = resolveNode(child); parent != null; parent = resolveNode(parent)) {
			childParents.add(parent);
		}
		
		return childParents;
	}

	void bindToNode(app.graph.Node source, ClusterNode parent) {
		((LayoutData.NodeData)nodeInfo.getNodeData(source)).setGroupNode(parent.node);
	}

	ClusterNode resolveNode(Object item) {
		// For a cluster the lookup goes through its group node, so the result is the enclosing
		// cluster; the root has no group node and gives null.
		if (item instanceof ClusterNode) {
			item = ((ClusterNode)item).node;
			if (item == null) return null;
		}
		
		if (item instanceof app.graph.Node) {
			app.graph.Node n = nodeInfo.getNodeData((app.graph.Node)item).getGroupNode();
			ClusterNode m = owner.getClusterNode(n);
			if (m != null) return (ClusterNode)m;
		}
		
		throw new IllegalStateException("Item has no parent");
	}

	void attach(Object child, ClusterNode parent) {
		parent.addChild(child);
	}

	public boolean isValid() {
		return valid;
	}

	boolean tryCollapse(app.graph.Edge e, LayoutContext info) {
		app.graph.Node source = e.source();
		app.graph.Node target = e.target();
		
		ClusterNode cluster = null;
		ConstraintInfo targetInfo = info.getNodeData(target);
		// First case: a type-9 target whose associated node is type 15 puts the edge one cluster
		// above that node's cluster, but only if the source, or for a type-8 source its associated
		// node, lies inside that cluster's group node; the mirrored case below runs only when this
		// finds nothing.
		if (targetInfo.getType() == 9) {
			app.graph.Node t = targetInfo.getAssociatedNode();
			if (info.getNodeData(t).getType() == 15) {
				cluster = resolveNode(t);
				app.graph.Node n = source;
				ConstraintInfo sourceInfo = info.getNodeData(n);
				if (sourceInfo.getType() == 8) n = sourceInfo.getAssociatedNode();
				if (owner.isDescendant(n, cluster.node)) cluster = resolveNode(cluster);
				else cluster = null;
			}
		}
		if (cluster == null) {
			ConstraintInfo sourceInfo = info.getNodeData(source);
			if (sourceInfo.getType() == 8) {
				app.graph.Node t = sourceInfo.getAssociatedNode();
				if (info.getNodeData(t).getType() == 15) {
					cluster = resolveNode(t);
					app.graph.Node n = target;
					ConstraintInfo info1 = info.getNodeData(n);
					if (info1.getType() == 9) n = info1.getAssociatedNode();
					if (owner.isDescendant(n, cluster.node)) cluster = resolveNode(cluster);
					else cluster = null;
				}
			}
		}

		if (cluster != null) {
			bindToNode(target, cluster);
			bindToNode(source, cluster);
			cluster.addChild(target);
			cluster.addChild(source);
			return true;
		}
		
		return false;
	}
	
	public void normalizeEdges(LayerList layers, LayoutContext info) {
		app.graph.EdgeCursor edges = graph.edges();
		while (edges.ok()) {
			app.graph.Edge e = edges.edge();
			if (!tryCollapse(e, info)) {
				app.graph.Node target;
				app.graph.Node source = e.source();
				ClusterNode cluster;
				ConstraintInfo targetInfo = info.getNodeData(target = e.target());
				ConstraintInfo sourceInfo = info.getNodeData(source);
				
				if (targetInfo.getType() == 9) {
					app.graph.Node t = targetInfo.getAssociatedNode();
					
					if (info.getNodeData(t).getType() == 15) {
						cluster = resolveNode(resolveNode(t));
						bindToNode(target, cluster);
						bindToNode(source, cluster);
						cluster.addChild(target);
						cluster.addChild(source);
					} else {
						if (sourceInfo.getType() == 8) {
							cluster = resolveNode(sourceInfo.getAssociatedNode());
							bindToNode(source, cluster);
							cluster.addChild(source);
						} else cluster = resolveNode(source);
						
						// Climb up to the first cluster reaching the target's layer
						int lowerLimit = targetInfo.getLayerIndex();
						// The climb stops at the root even when the root's range does not match. A
						// source cluster with maxLayer rank 3 inside one with rank 6 and a target
						// on layer 5 gives the outer cluster.
						for(; cluster != this; cluster = resolveNode(cluster)) {
							if (cluster.maxLayer.getRank() >= lowerLimit) break;
						}
						bindToNode(target, cluster);
						cluster.addChild(target);
					}
				} else if (sourceInfo.getType() == 8) {
					app.graph.Node t = sourceInfo.getAssociatedNode();
					if (info.getNodeData(t).getType() == 15) {
						cluster = resolveNode(resolveNode(t));
						bindToNode(target, cluster);
						bindToNode(source, cluster);
						cluster.addChild(target);
						cluster.addChild(source);
					} else {
						cluster = resolveNode(target);
						
						// Climb up to the first cluster reaching the source's layer
						int upperLimit = sourceInfo.getLayerIndex();
						for(; cluster != this; cluster = resolveNode(cluster)) {
							if (cluster.minLayer.getRank() <= upperLimit) break;
						}

						bindToNode(source, cluster);
						cluster.addChild(source);
					}
				}
			}
			edges.next();
		}
		
		
	}
	
	public void linkPairs(LayerList layers, LayoutContext info) {
		app.graph.NodeCursor nodes = graph.nodes();
		while (nodes.ok()) {
			app.graph.Node n = nodes.node();
			if (info.getNodeData(n).getType() == 10) {
				
				app.graph.Node source = n.firstInEdge().source();
				app.graph.Node target = n.firstOutEdge().target();
				// The source's cluster is the default when neither neighbour is type 15 or their
				// group nodes are unrelated.
				ClusterNode cluster = resolveNode(source);
				ConstraintInfo sourceInfo = info.getNodeData(source);
				ConstraintInfo nodeInfo2 = info.getNodeData(target);
				
				if (sourceInfo.getType() == 15 && nodeInfo2.getType() == 15) {
					// When isDescendant holds either way, the cluster containing the group node
					// passed as its second argument is taken; equal group nodes give the cluster
					// containing that group node.
					if (owner.isDescendant(sourceInfo.getGroupNode(), nodeInfo2.getGroupNode())) {
						cluster = resolveNode(nodeInfo2.getGroupNode());
					} else if (owner.isDescendant(nodeInfo2.getGroupNode(), sourceInfo.getGroupNode())) {
						cluster = resolveNode(sourceInfo.getGroupNode());	
					} else if (nodeInfo2.getGroupNode() == sourceInfo.getGroupNode()) {
						cluster = resolveNode(sourceInfo.getGroupNode());
					}
				} else if (sourceInfo.getType() == 15) {
					cluster = resolveNode(sourceInfo.getGroupNode());
				} else if (nodeInfo2.getType() == 15) {
					cluster = resolveNode(nodeInfo2.getGroupNode());				
				}
				
				
				bindToNode(n, cluster);
				cluster.addChild(n);
			}				
			nodes.next();
		}
	}

	public void propagateSides(LayerList layers, LayoutContext info) {
		for (int i = 0; i < layers.size(); i++) {
			for (app.graph.ListCell cell = getLayerMembers(i).firstCell(); cell != null; cell = cell.next()) {
				// Only clusters among the root's members for layer i get processLayer; plain nodes
				// are skipped.
				if (cell.getValue() instanceof ClusterNode) {
					ClusterNode cluster = (ClusterNode)cell.getValue();
					cluster.processLayer(layers, i, info);
				}
			}
		}
	}
	
	public void rebuildGroups(LayerList layers, LayoutContext info) {
		for (int i = 0; i < nodes.size(); i++) {
			((ClusterNode)nodes.get(i)).clearLayerMembers();
		}

		for (int i = 0; i < layers.size(); i++) {
			LayoutGraphContext nodes = layers.getLayer(i);
			app.graph.NodeList path = nodes.getPath();
			for (app.graph.ListCell cell = path.firstCell(); cell != null; cell = cell.next()) {
				app.graph.Node realChild = (app.graph.Node)cell.getValue();
				ClusterNode childCluster = resolveNode(realChild);
				// Every layered node is listed in its own cluster for its layer, and a type-12
				// node also lists its cluster in the parent cluster's members for that layer, so
				// clusters appear as members of their parent.
				childCluster.getLayerMembers(i).add(realChild);
				if (info.getNodeData(realChild).getType() == 12) {
					resolveNode(childCluster).getLayerMembers(i).add(childCluster);
				}
			}
		}
	}

	public app.graph.Node findSharedNode(app.graph.Node source, app.graph.Node target) {
		if (source == target) return source;
		if (source == null || target == null) return null;

		// Counters indexed by node index mark the source and the group nodes of all its clusters;
		// the root's null node is skipped.
		int[] degrees = new int[source.getGraph().nodeCount()];
		
		app.graph.LinkedItemList sequence1 = compareOrder(source);
		app.graph.LinkedItemList sequence2 = compareOrder(target);
		
		degrees[source.index()]++;
		
		for (app.graph.Cursor c = sequence1.cursor(); c.ok(); c.next()) {
			Object parent = c.current();
			app.graph.Node parentNode = null;
			if (parent instanceof app.graph.Node) parentNode = (app.graph.Node)parent;
			if (parent instanceof ClusterNode) parentNode = ((ClusterNode)parent).node;
			if (parentNode != null) degrees[parentNode.index()]++;
		}

		if (degrees[target.index()] > 0) return target;

		// The target's clusters are checked from its own outward, so the first marked group node
		// is the innermost one shared. Source in group A inside B and target in C inside B mark A
		// and B; C is unmarked, so B is returned. Sharing only the root gives null.
		for (app.graph.Cursor c = sequence2.cursor(); c.ok(); c.next()) {
			Object parent = c.current();
			app.graph.Node parentNode = null;
			if (parent instanceof app.graph.Node) parentNode = (app.graph.Node)parent;
			if (parent instanceof ClusterNode) parentNode = ((ClusterNode)parent).node;
			if (parentNode != null && degrees[parentNode.index()] > 0) return parentNode;
		}

		return null;
	}
}
