/*
 * Computes, for one node, a force summed over the outgoing edges of every other node. Each edge is
 * treated as a segment, and the node's perpendicular offset from it and its distances to both
 * endpoints shape the contribution. Positions come from node metrics in the layout data, and the
 * sum is written into the passed point. LayoutGraph.stopFlag ends the scan early.
 */
package layout.organic2;

import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import java.awt.geom.Rectangle2D;

public class ForceCalculator implements LayoutStep
{
	/**
	 * Also sizes the activation box (padding is five times this value) and feeds the virtual edge
	 * length.
	 */
	private double nodeSize = 50;
	private boolean avoidEdges = false;

	public boolean isAvoidEdges()
	{
		return avoidEdges;
	}

	public void setAvoidEdges(boolean avoidEdges)
	{
		this.avoidEdges = avoidEdges;
	}

	public double getNodeSize()
	{
		return nodeSize;
	}

	public void setNodeSize(double nodeSize)
	{
		this.nodeSize = nodeSize;
	}

	public Position evaluate(final NodeInfo nodeInfo, final LayoutState state, final MutablePoint3D mutablePoint3d)
	{
		final Node node = nodeInfo.getNode();

		final LayoutData graph = state.getGraph();
		final Position metrics = nodeInfo.getMetrics();

		final double x = metrics.getX();
		final double y = metrics.getY();
		final double z = metrics.getZ();

		double forceX = 0;
		double forceY = 0;
		double forceZ = 0;

		// With nodeSize 50 the padding is 250, so when avoidEdges is on only edges crossing a 500
		// by 500 square centred on the node count. Only x and y are tested.
		final double padding = nodeSize * 5.0;
		final Rectangle2D.Double activationBox = new Rectangle2D.Double(x - padding, y - padding, padding * 2, padding * 2);

		final NodeCursor graphNodes = graph.getGraph().nodes();

		// sums up the forces of all edges that do not end in this node
		while (graphNodes.ok())
		{
			final Node node2 = graphNodes.node();

			// A stop seen at this point returns the point without writing any force.
			if (LayoutGraph.stopFlag != 0)
				return mutablePoint3d;

			// Nodes without outgoing edges contribute nothing, so their distance work is skipped.
			if ((node2 != node) && (node2.firstOutEdge() != null))
			{
				final Position position2 = graph.getNodeInfo(node2).getMetrics();

				final double x2 = position2.getX();
				final double y2 = position2.getY();
				final double z2 = position2.getZ();

				final double n12dx = x - x2;
				final double n12dy = y - y2;
				final double n12dz = z - z2;
				// Floored at 0.001 so that coincident nodes do not cause a division by zero.
				final double n12dist = Math.max(Math.sqrt((n12dx * n12dx) + (n12dy * n12dy) + (n12dz * n12dz)), 0.001d);
				final double n12invDistSq = 1.0d / n12dist;

				final Edge firstOutEdge = node2.firstOutEdge();
				for (Edge edge = firstOutEdge; edge != null; edge = edge.getNextOut())
				{
					if (LayoutGraph.stopFlag != 0)
						break;

					// Edges that end at this node are left out.
					if (node == edge.getTarget())
						continue;

					final EdgeInfo edgeInfo = graph.getEdgeInfo(edge);
					final double edgeMinLength = edgeInfo.getMinLength();
					final double nodeDistance = nodeSize + nodeInfo.getRatio();
					// Example: min length 30, nodeSize 50 and ratio 20 give sqrt(900 + 4900) ≈
					// 76.2.
					final double virtualEdgeLength = Math.sqrt(((edgeMinLength) * (edgeMinLength)) + (nodeDistance * nodeDistance));

					final Position edgeTargetInfo = graph.getNodeInfo(edge.getTarget()).getMetrics();

					if ((!avoidEdges) || activationBox.intersectsLine(x2, y2, edgeTargetInfo.getX(), edgeTargetInfo.getY()))
					{
						final double x3 = edgeTargetInfo.getX();
						final double y3 = edgeTargetInfo.getY();
						final double z3 = edgeTargetInfo.getZ();

						final double e13x = x3 - x2;
						final double e13y = y3 - y2;
						final double e13z = z3 - z2;
						final double e13dist = Math.sqrt((e13x * e13x) + (e13y * e13y) + (e13z * e13z));

						// Edges shorter than 0.001 have no usable direction and are skipped.
						if (!(e13dist < 0.001))
						{
							final double e13invDist = 1.0d / e13dist;

							final double factor = ((n12dx * e13x) + (n12dy * e13y) + (n12dz * e13z));
							// This is the projection of the node-minus-source vector onto the edge
							// direction. h13 below is the part perpendicular to the edge, and
							// a13dist is that part's squared length, floored at 0.001.
							final double e13unitFactor = factor * e13invDist;
							final double e13unitFactorInv = -e13unitFactor * e13invDist;

							final double h13x = n12dx + (e13unitFactorInv * e13x);
							final double h13y = n12dy + (e13unitFactorInv * e13y);
							final double h13z = n12dz + (e13unitFactorInv * e13z);

							double a13dist = (h13x * h13x) + (h13y * h13y) + (h13z * h13z);

							if (a13dist < 0.001)
								a13dist = 0.001;

							// Distance along the edge from the foot of the perpendicular to the
							// edge target. The root below is therefore the node's distance to the
							// target, and f1 is the inverse distance to the target minus that to
							// the source.
							final double a13dist2 = (-e13unitFactor) + e13dist;

							final double a13invdist = 1.0 / Math.sqrt((a13dist2 * a13dist2) + a13dist);
							final double f1 = a13invdist - n12invDistSq;
							final double f2 = ((a13dist2 * a13invdist) + (e13unitFactor * n12invDistSq)) * virtualEdgeLength / a13dist;

							forceX += ((f1 * virtualEdgeLength * e13invDist * e13x) + (f2 * h13x));
							forceY += ((f1 * virtualEdgeLength * e13invDist * e13y) + (f2 * h13y));
							forceZ += ((f1 * virtualEdgeLength * e13invDist * e13z) + (f2 * h13z));
						}
					}
				}
			}

			// After a stop inside the edge loop, this break still lets the partial sums be written
			// below.
			graphNodes.step();

			if (LayoutGraph.stopFlag != 0)
				break;
		}

		mutablePoint3d.setCoordinates(forceX, forceY, forceZ);
		return mutablePoint3d;
	}
}
