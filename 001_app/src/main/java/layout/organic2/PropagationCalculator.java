/*
 * Builds a repulsion for one node from every node within a set number of hops, found by a
 * breadth-first search. Each contribution is damped by its hop count. The result point is reset
 * first, so it holds only this call's sum.
 */
package layout.organic2;

import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;

class PropagationCalculator implements LayoutStep
{
	/**
	 * The damping applied once per additional level of distance.
	 */
	private double damping = 0.5;

	/**
	 * The exponent of the repulsion term.
	 */
	private int mode = 2;

	/**
	 * Depth in levels.
	 */
	private int levels = 1;

	public int getLevels()
	{
		return levels;
	}

	public void setLevels(int levels)
	{
		this.levels = levels;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public double getDamping()
	{
		return damping;
	}

	public void setDamping(double damping)
	{
		this.damping = damping;
	}

	public PropagationCalculator()
	{
	}

	public Position evaluate(final NodeInfo nodes, final LayoutState state, final MutablePoint3D mutablePoint3d)
	{
		final LayoutData graph = state.getGraph();

		// Both arrays are indexed by node index, so every index must be below the node count.
		final boolean[] visited = new boolean[graph.getNodeCount()];
		final int[] depth = new int[graph.getNodeCount()];

		final Position nodeInfo = nodes.getMetrics();

		final Node node = nodes.getNode();

		final NodeList list = new NodeList();
		final MutablePoint3D tmp = new Point3D();

		mutablePoint3d.reset();

		visited[node.getIndex()] = true;
		depth[node.getIndex()] = 0;

		// The queue supplies the next node, and continue also jumps here, so the loop still
		// advances. The start node has depth 0 and adds nothing.
		for (Node current = node; current != null; current = (list.isEmpty()) ? null : list.poll())
		{
			if (LayoutGraph.stopFlag != 0)
				break;

			final int currentPathLength = depth[current.getIndex()];

			if (currentPathLength != 0)
			{
				final Position currentInfo = graph.getNodeInfo(current).getMetrics();
				nodeInfo.accumulate(currentInfo, tmp);
				double distance = Math.max(nodeInfo.crossDistance(currentInfo) -
						 (nodes.getRatio() + graph.getNodeInfo(current).getRatio()), 0.001d);

				final double l = state.getEdgeLength();

				double nf;

				tmp.setWeight(1.0d / distance);

				// Example: edge length 40, gap 20 and mode 2 give 4; at depth 2 with damping 0.5
				// this becomes 2.
				switch (mode)
				{
					case 1:
						nf = l / distance;
						break;
					case 2:
						nf = (l * l) / (distance * distance);
						break;
					default:
						nf = MathUtil.power(l / distance, mode);
						break;
				}

				// Remember that the currentPathLength starts at value 1.
				nf *= MathUtil.power(damping, currentPathLength - 1);
				
				tmp.setWeight(nf);

				mutablePoint3d.addPoint(tmp);
			}

			// Nodes at the level limit are counted but not expanded; levels 0 leaves the result at
			// zero.
			if (currentPathLength >= levels)
				continue;

			NodeCursor c = current.neighbors();

			while (c.ok())
			{
				final Node next = c.node();

				if (LayoutGraph.stopFlag != 0)
					break;

				if (!visited[next.getIndex()])
				{
					// Nodes are marked when queued rather than when polled, so a node reachable by
					// several paths is counted once, at its shortest depth.
					visited[next.getIndex()] = true;
					depth[next.getIndex()] = currentPathLength + 1;
					list.add(next);
				}

				c.step();
			}
		}

		return mutablePoint3d;
	}
}
