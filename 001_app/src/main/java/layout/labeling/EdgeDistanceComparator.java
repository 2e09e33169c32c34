package layout.labeling;

import app.graph.Edge;
import app.graph.Node;
import app.layout.LayoutGraph;
import java.util.Comparator;

/**
 * Comparator that orders edges by the center y coordinate of their target
 * nodes in descending order.
 */
class EdgeDistanceComparator implements Comparator {

	/**
	 * Compares two edges by the center y coordinate of their target nodes.
	 *
	 * @param o1 the first edge to be compared.
	 * @param o2 the second edge to be compared.
	 * @return a negative integer, zero, or a positive integer as the first
	 *     edge is less than, equal to, or greater than the second edge.
	 */
	public int compare(Object o1, Object o2) {
		Edge e1 = (Edge) o1;
		Edge e2 = (Edge) o2;

		Node n1 = e1.getTarget();
		Node n2 = e2.getTarget();

		// The graph of the first target is used for both nodes, so both targets must belong to the
		// same LayoutGraph.
		final LayoutGraph layoutGraph = (LayoutGraph) n1.getGraph();

		final double y1 = layoutGraph.getCenterY(n1);
		final double y2 = layoutGraph.getCenterY(n2);

		// The difference is scaled by 100 and truncated. For example, y1 = 10 and y2 = 10.005 give
		// 0.5, which truncates to 0, so the edges compare as equal. Otherwise a larger center y
		// sorts first.
		return (int) (100 * (y2 - y1));
	}

}
