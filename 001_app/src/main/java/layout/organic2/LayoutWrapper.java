/*
 * Produces a repulsion vector for one node from a spatial grid of cells, choosing a strategy by
 * the layout's size factor. At the low end the strategy uses the own cell plus every other cell as
 * a lumped mass. In the middle it uses the own cell plus nearby cells and clusters. At the high
 * end it delegates to an OrganicCore. evaluate sets the shared strength from the edge length; the
 * chosen Strategy then stores the node, grid and output in its fields and runs execute, which adds
 * forces into the caller's point.
 */
package layout.organic2;

import app.graph.Node;
import app.graph.NodeList;
import java.util.List;
import layout.organic2.grid.Cell;
import layout.organic2.grid.WeightedCell;
import layout.organic2.grid.WeightedGrid;

class LayoutWrapper implements LayoutStep
{
	private double strength;
	private OrganicCore layouter;

	private ParentStrategy defaultStrategy = new ParentStrategy();
	private NeighborStrategy neighborStrategy = new NeighborStrategy();
	private ExternalStrategy clusterStrategy = new ExternalStrategy();
	/**
	 * Chosen anew on every evaluate. The three strategy objects are reused, and their fields are
	 * overwritten on each call.
	 */
	private Strategy currentStrategy;

	/**
	 * The power applied to strength divided by the gap in applyForce.
	 */
	private int exponent = 2;

	// below this threshold the strategy for the own cell
	// and all other cells is applied.
	private double lowThreshold = 0.5;

	// below this threshold the strategy for the own cell, neighbors
	// and clusters is applied; from it on the core layouter is used.
	private double highThreshold = 0.8;

	public LayoutWrapper()
	{
		this(new OrganicCore());
	}

	public LayoutWrapper(OrganicCore layouter)
	{
		this.layouter = layouter;
	}

	public Position evaluate(final NodeInfo nodes, final LayoutState state, final MutablePoint3D result)
	{
		selectStrategy(state);

		// Must be set before initialize, because applyForce reads it.
		strength = state.getEdgeLength();
		currentStrategy.initialize(nodes, state, result);

		return result;
	}

	private void selectStrategy(LayoutState state)
	{
		// Example: with the default thresholds, a size factor of 0.6 picks the neighbor strategy
		// and 0.8 or more goes to the core layouter. If lowThreshold is set above highThreshold,
		// the middle branch is never reached.
		if(state.getSizeFactor() < lowThreshold)
		{
			currentStrategy = defaultStrategy;
		}
		else if(state.getSizeFactor() < highThreshold)
		{
			currentStrategy = neighborStrategy;
		}
		else
		{
			currentStrategy = clusterStrategy;
		}
	}

	public int getExponent()
	{
		return exponent;
	}

	public void setExponent(int exponent)
	{
		this.exponent = exponent;
	}

	public double getHighThreshold()
	{
		return highThreshold;
	}

	public void setHighThreshold(double highThreshold)
	{
		this.highThreshold = highThreshold;
	}

	public double getLowThreshold()
	{
		return lowThreshold;
	}

	public void setLowThreshold(double lowThreshold)
	{
		this.lowThreshold = lowThreshold;
	}

	private abstract class Strategy
	{
		protected Cell graph;
		protected WeightedGrid helper;
		protected Position node;
		protected LayoutData layout;
		protected NodeInfo nodeInfo;
		protected LayoutState params;
		protected MutablePoint3D output;

		/**
		 * The node's own ratio; together with the other side's ratio it is subtracted from each
		 * distance.
		 */
		private double originalLength;

		void initialize(final NodeInfo nodes, final LayoutState state, final MutablePoint3D result)
		{
			this.nodeInfo = nodes;
			this.params = state;
			this.output = result;
			originalLength = nodes.getRatio();

			this.node = nodes.getMetrics();
			this.layout = state.getGraph();
			this.helper = NodeGridFeature.getGrid(layout);
			// The cell under the node's x and y, created if absent; z plays no part in the lookup.
			this.graph = helper.getOrCreateCell(node.getX(), node.getY());

			execute();
		}

		protected abstract void execute();

		void applyToParents()
		{
			// Works on a copy, so removing the node itself leaves the cell's own list as it is.
			NodeList parents = new NodeList(graph.getNodes().copy());
			parents.remove(nodeInfo.getNode());
			applyToNodes(parents);
		}

		void applyToNeighbors()
		{
			List neighbors = helper.getNeighbors(graph);
			for (int i = 0; i < neighbors.size(); i++)
			{
				if (LayoutGraph.stopFlag != 0)
					break;

				WeightedCell neighbor = (WeightedCell)neighbors.get(i);
				applyToNodes(neighbor.getNodes());
			}
		}

		void applyToNodes(List nodes)
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				if (LayoutGraph.stopFlag != 0)
					break;

				applyToNode(getNodeInfo((Node)nodes.get(i)));
			}
		}

		/**
		 * Locked nodes exert no force. The node itself gives distance 0, so applyForce drops it.
		 */
		void applyToNode(NodeInfo info)
		{
			if (info.isLocked())
				return;

			Position position = info.getMetrics();

			applyForce(
					node.getX() - position.getX(),
					node.getY() - position.getY(),
					node.getZ() - position.getZ(),
					info.getRatio(),
					1);
		}

		/**
		 * Pushes along dx, dy, dz away from the other point with magnitude
		 * weight*(strength/gap)^exponent, adding to output rather than replacing it. Example:
		 * strength 40, distance 50, ratios 10 and 10 and exponent 2 give a gap of 30 and a
		 * magnitude of about 1.78, so the factor is 1.78/50.
		 */
		void applyForce(double dx, double dy, double dz, double ratio, int weight)
		{
			final double distance = Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
			if (distance == 0.0)
			{
				return;
			}

			// when the distance between two nodes is near or smaller than
			// their combined original length then we do not want to use nan or inf results
			// so we limit the repulsion when nodes are very close.
			double d = Math.max(distance - (originalLength + ratio), 0.001);

			double factor = weight * MathUtil.power(strength / d, exponent) / distance;
			output.addCoordinates(dx * factor, dy * factor, dz * factor);
		}

		void applyToChildren()
		{
			List children = helper.findNearby(graph);
			for (int i = 0; i < children.size(); i++)
			{
				if (LayoutGraph.stopFlag != 0)
					break;

				WeightedCell child = (WeightedCell)children.get(i);
				applyToNodes(child.getNodes());
			}
		}

		void applyToClusters()
		{
			List clusters = helper.findNearby(graph);

			for (int i = 0; i < clusters.size(); i++)
			{
				if (LayoutGraph.stopFlag != 0)
					break;

				final WeightedCell cluster = (WeightedCell)clusters.get(i);
				// Spread-out cells, whose deviation exceeds their width, are handled node by node;
				// compact cells are handled as one lumped mass.
				if (cluster.getDeviation() > cluster.getWidth())
				{
					applyToNodes(cluster.getNodes());
					if (LayoutGraph.stopFlag != 0)
						applyToEdge(cluster);
				}
				else
				{
					applyToEdge(cluster);
				}
			}
		}

		/**
		 * Treats a whole cell as one point at its mean, with a fixed ratio of 15 and a weight
		 * equal to its node count. Empty cells are skipped because they have no mean.
		 */
		private void applyToEdge(WeightedCell cluster)
		{
			if (cluster.getNodeCount() == 0)
				return;

			applyForce(
					node.getX() - cluster.getMeanX(),
					node.getY() - cluster.getMeanY(),
					node.getZ() - cluster.getMean(),
					15.0,
					cluster.getNodeCount());
		}

		void applyToEdges()
		{
			Cell[][] cells = helper.getCells();
			for (int i = 0; i < cells.length; i++)
			{
				Cell[] cell = cells[i];
				for (int j = 0; j < cell.length; j++)
				{
					WeightedCell c = (WeightedCell)cell[j];

					if (LayoutGraph.stopFlag != 0)
						return;

					// The own cell is covered by applyToParents.
					if (c == graph)
						continue;

					applyToEdge(c);
				}
			}
		}

		NodeInfo getNodeInfo(final Node node)
		{
			return layout.getNodeInfo(node);
		}
	}

	private class ExternalStrategy extends Strategy
	{
		protected void execute()
		{
			// Passes the same output point, so the core writes its result into it directly.
			layouter.evaluate(nodeInfo, params, output);
		}
	}

	private class NeighborStrategy extends Strategy
	{
		protected void execute()
		{
			applyToParents();
			applyToNeighbors();
			applyToClusters();
		}
	}

	private class ParentStrategy extends Strategy
	{
		protected void execute()
		{
			applyToParents();
			applyToEdges();
		}
	}
}
