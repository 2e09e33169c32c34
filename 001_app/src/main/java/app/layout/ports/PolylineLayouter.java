package app.layout.ports;

import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.util.Bootstrap;

/**
 * Ordnet die Knoten schichtweise an und verschiebt sie anschließend
 * horizontal in Richtung des Baryzentrums ihrer Nachbarn.
 */

public class PolylineLayouter extends Config
{

	int[] indexInLayer;
	Node[][] nodesOfLayer;
	Chain[] chains;
	LinkedItemList chainList;

	static final boolean DEBUG = false;

	/**
	 * Haupteinstiegspunkt.
	 * @param nodesOfLayer Die Knoten jeder Schicht.
	 * @param edges        Wird nicht ausgewertet.
	 */
	protected void assignLayerOffsets(NodeList[] nodesOfLayer, DataProvider edges)
	{
		Bootstrap.register(this, "Polyline Drawer");

		// initialize instance fields
		this.nodesOfLayer = new Node[nodesOfLayer.length][];
		indexInLayer = new int[graph.nodeCount()];
		altX = new double[graph.nodeCount()];
		chains = new Chain[graph.nodeCount()];
		lastShifts = new double[graph.nodeCount()];
		stepsize = new int[graph.nodeCount()];

		// Einträge initialisieren
		for (int layer = 0; layer < nodesOfLayer.length; layer++) {
			LinkedItemList nodesInLayer = nodesOfLayer[layer];
			Node[] nodes = this.nodesOfLayer[layer] = new Node[nodesInLayer
				.size()];
			int indexOfNodeInLayer = 0;
			for (Cursor nodeChain = nodesInLayer.cursor(); nodeChain
				.hasNext(); nodeChain.next(), indexOfNodeInLayer++) {
				Node node = (Node) nodeChain.current();
				// The slot within its layer doubles as the left-to-right order; mergeAdjacent,
				// limitChainShift and adapt look up the neighbouring node as indexInLayer±1, so this must
				// match the order of nodes in the row array.
				indexInLayer[node.index()] = indexOfNodeInLayer;
				nodes[indexOfNodeInLayer] = node;
			}
		}
		computeCoordinates();
		optimize();
		layout();
	}
	/**
	 * Bestimmt die Koordinaten der Knoten.
	 */
	void computeCoordinates()
	{
		double layerX = 0;
		double maxLayerWidth = 0;
		double[] layerWidth = new double[nodesOfLayer.length];
		double[] layerHeight = new double[nodesOfLayer.length];
		for (int layer = 0; layer < nodesOfLayer.length; layer++) {
			double width = 0;
			double height = 0;
			Node[] nodes = nodesOfLayer[layer];
			for (int i = 0; i < nodes.length; i++)
				width += graph.getWidth(nodes[i]);
			for (int i = 0; i < nodes.length; i++)
				height = Math.max(height,
					graph.getHeight(nodes[i]));
			// Gaps only lie between nodes, so a layer of n nodes adds n-1 gaps; an empty layer
			// gets -nodeSpacing here.
			width += (nodes.length - 1) * nodeSpacing;
			maxLayerWidth = Math.max(maxLayerWidth, width);
			layerHeight[layer] = height;
			layerWidth[layer] = width;
		}
		for (int layer = 0; layer < nodesOfLayer.length; layer++) {
			double layerYCentered = layerX;
			// Each layer is centered against the widest one, e.g. widths 100 and 60 start the
			// narrow layer at 20.
			double layerXCentered = (maxLayerWidth - layerWidth[layer]) / 2;
			Node[] nodes = nodesOfLayer[layer];
			for (int i = 0; i < nodes.length; i++) {
				Node node = nodes[i];
				double yCentered = layerYCentered
					+ (layerHeight[layer] - graph.getHeight(node))
					/ 2;
				graph.setLocation(node, layerXCentered, yCentered);
				layerXCentered += graph.getWidth(node) + nodeSpacing;
			}
			// Layers are stacked with the layer's tallest node plus layerSpacing between them;
			// within a layer each node is centered vertically on that height.
			layerX += layerHeight[layer] + layerSpacing;
		}
	}
	/**
	 * Verschiebt die Knoten schichtweise vorwärts und rückwärts,
	 * solange die Kosten dabei sinken.
	 */
	void optimize()
	{
		double cost = Double.MAX_VALUE;
		double newCost = calculateCost();
		// Guarantees the loop runs at least once even when the first cost equals Double.MAX_VALUE.
		if (newCost >= cost) {
			cost = newCost + 1;
		}
		// Stops after k rounds or as soon as a forward and backward sweep no longer lowers the
		// cost.
		for (int i = 0; i < k && newCost < cost; i++) {
			cost = newCost;
			reduceForward();
			reduceBackward();
			newCost = calculateCost();
		}
	}

	double calculateCost()
	{
		double cost = 0;
		for (NodeCursor nodes = graph.nodes(); nodes
			.hasNext(); nodes.next()) {
			Node node = nodes.node();
			double x = graph.getX(node);
			Node neighbor;
			double l = 0;
			double r = 0;
			for (NodeCursor inEdges = node
				.predecessors(); inEdges.hasNext(); inEdges.next()) {
				neighbor = inEdges.node();
				l += graph.getX(neighbor) - x;
			}
			for (NodeCursor outEdges = node
				.successors(); outEdges.hasNext(); outEdges.next()) {
				neighbor = outEdges.node();
				r += graph.getX(neighbor) - x;
			}
			// Incoming and outgoing offsets are added before taking the absolute value, so a node
			// pulled equally left and right costs nothing.
			cost += Math.abs(l + r);
		}
		return cost;
	}

	void reduceForward()
	{
		// Starts at layer 1 because each layer is pulled toward its in-neighbours, which the first
		// layer's nodes are not compared against.
		for (int l = 1; l < nodesOfLayer.length; l++) {
			Node[] nodesOfLayer = this.nodesOfLayer[l];
			computeLeftBarycenter(nodesOfLayer);
			createInitialChains(nodesOfLayer);
			{
				boolean mergingPerformed = true;
				// Repeats until a full pass makes no merge, since a merged chain may now reach the
				// next chain on its right.
				while (mergingPerformed) {
					mergingPerformed = false;
					for (Cursor chains = chainList.cursor(); chains
						.hasNext(); chains.next()) {
						mergingPerformed |= mergeAdjacent(
							(Chain) chains.current(), nodesOfLayer);
					}
				}
				// Shifts happen only after all merges, so every chain moves as one block by its
				// mean barycenter.
				limitChainShift(nodesOfLayer);
			}
		}
	}

	void reduceBackward()
	{
		// Starts at the second-to-last layer for the same reason, pulling toward out-neighbours.
		for (int l = nodesOfLayer.length - 2; l >= 0; l--) {
			Node[] nodesOfLayer = this.nodesOfLayer[l];
			computeRightBarycenter(nodesOfLayer);
			createInitialChains(nodesOfLayer);
			{
				boolean mergingPerformed = true;
				while (mergingPerformed) {
					mergingPerformed = false;
					for (Cursor chains = chainList.cursor(); chains
						.hasNext(); chains.next()) {
						mergingPerformed |= mergeAdjacent(
							(Chain) chains.current(), nodesOfLayer);
					}
				}
				limitChainShift(nodesOfLayer);
			}
		}
	}

	/**
	 * Verschiebt jede Kette um ihr mittleres Baryzentrum, höchstens aber
	 * so weit, dass der Abstand zum Nachbarknoten erhalten bleibt.
	 */
	void limitChainShift(Node nodesOfLayer[])
	{
		for (Cursor chains = chainList.cursor(); chains
			.hasNext(); chains.next()) {
			Chain chain = (Chain) chains.current();
			double shift = chain.getMeanBarycenter();
			// A chain only checks the side it moves toward: its first node when moving left, its
			// last when moving right; the shift is clipped so the gap stays at least nodeSpacing.
			if (shift < 0) {
				Node n = (Node) chain.nodes.firstValue();
				if (this.indexInLayer[n.index()] > 0) {
					Node adjacent = nodesOfLayer[this.indexInLayer[n.index()] - 1];
					Chain c = this.chains[adjacent.index()];
					shift = Math.max(shift,
						-(spacing(adjacent, n) - nodeSpacing));
				}
			}
			else {
				Node n = (Node) chain.nodes.lastValue();
				if (this.indexInLayer[n.index()] < nodesOfLayer.length - 1) {
					Node adjacent = nodesOfLayer[this.indexInLayer[n.index()] + 1];
					Chain c = this.chains[adjacent.index()];
					shift = Math.min(shift, spacing(n, adjacent) - nodeSpacing);
				}
			}
			chain.shift(shift);
		}
	}

	void computeLeftBarycenter(Node[] nodesOfLayer)
	{
		for (int i = 0; i < nodesOfLayer.length; i++) {
			Node node = nodesOfLayer[i];
			double nodeX = graph.getX(node);
			// Nodes with no in-edges get a barycenter of 0 and thus do not pull their chain; this
			// also avoids dividing by zero.
			if (node.inDegree() == 0) {
				altX[node.index()] = 0;
				continue;
			}
			double sumX = 0;
			for (NodeCursor inEdges = node.predecessors(); inEdges
				.hasNext(); inEdges.next()) {
				Node neighbor = inEdges.node();
				sumX += graph.getX(neighbor) - nodeX;
			}
			// Mean offset to the in-neighbours, e.g. neighbours 10 and 30 to the right of a node
			// give 20.
			altX[node.index()] = sumX / node.inDegree();
		}
	}

	void computeRightBarycenter(Node[] nodesOfLayer)
	{
		for (int i = 0; i < nodesOfLayer.length; i++) {
			Node node = nodesOfLayer[i];
			double nodeX = graph.getX(node);
			if (node.outDegree() == 0) {
				altX[node.index()] = 0;
				continue;
			}
			double sumX = 0;
			for (NodeCursor outEdges = node.successors(); outEdges
				.hasNext(); outEdges.next()) {
				Node neighbor = outEdges.node();
				sumX += graph.getX(neighbor) - nodeX;
			}
			altX[node.index()] = sumX / node.outDegree();
		}
	}

	void createInitialChains(Node[] nodesOfLayer)
	{
		// A fresh list per layer; every node starts as its own chain, and the chains array maps
		// each node to its current chain.
		chainList = new LinkedItemList();
		for (int i = 0; i < nodesOfLayer.length; i++) {
			Node node = nodesOfLayer[i];
			Chain chain = chains[node.index()] = new Chain(node);
			chainList.appendNode(chain);
		}
	}

	/**
	 * Es wird geprüft, ob an den Verbund nach rechts hin ein weiteres Chain anliegt.
	 * Ist der Baryzentrumswert des aktuellen Verbunds >= diesem des rechten Verbunds,
	 * so werden die beiden zusammengefaßt.
	 */
	boolean mergeAdjacent(Chain chain, Node[] nodesOfLayer)
	{
		Node node = (Node) chain.nodes.lastValue();
		if (this.indexInLayer[node.index()] >= nodesOfLayer.length - 1)
			return false;
		Node adjacent = nodesOfLayer[this.indexInLayer[node.index()] + 1];
		Chain adjacentChain = chains[adjacent.index()];
		// Only chains that already touch or overlap, with a gap of at most nodeSpacing, are merged.
		if (!(spacing(node, adjacent) <= nodeSpacing)) {
			return false;
		}
		// Merging when the left chain wants to move at least as far right as its neighbour keeps
		// the two from pushing into each other.
		if (chain.getMeanBarycenter() >= adjacentChain.getMeanBarycenter()) {
			// Zusammenfassen.
			for (Cursor chainNodes = adjacentChain.nodes
				.cursor(); chainNodes.hasNext(); chainNodes.next()) {
				Node n = (Node) chainNodes.current();
				chain.nodes.appendNode(n);
				// Each moved node must point to the surviving chain, because later lookups go
				// through this array.
				chains[n.index()] = chain;
			}
			chainList.remove(adjacentChain);
			return true;
		}
		else {
			return false;
		}
	}

	double spacing(Node left, Node right)
	{
		double dist = graph.getX(right)
			- (graph.getX(left) + graph.getWidth(left));
		return dist;
	}

	private void log(String s)
	{
		System.out.println(s);
	}

	class Chain
	{
		LinkedItemList nodes = new LinkedItemList();

		LinkedItemList predecessors;

		LinkedItemList successors;

		int lowIndex;

		int highIndex;

		boolean merged;

		Chain(Node node)
		{
			nodes.appendNode(node);
		}

		double getMeanBarycenter()
		{
			double mean = 0;
			for (Cursor cursor = nodes
				.cursor(); cursor.hasNext(); cursor.next()) {
				Node currentNode = (Node) cursor.current();
				mean += altX[currentNode.index()];
			}
			// A chain is never empty, since it is built with one node and only grows.
			mean /= nodes.size();
			return mean;
		}

		void shift(double dist)
		{
			for (Cursor cursor = nodes
				.cursor(); cursor.hasNext(); cursor.next()) {
				Node currentNode = (Node) cursor.current();
				graph.translateNode(currentNode, dist, 0);
			}
		}
	}

	double[] altX;
	int stepBudget;
	int maxSteps;
	double dampening;
	int k = 5; // maximale Anzahl an Durchläufen in "optimize"
	int spacingSteps = 10;

	void layout()
	{
		initParameters();
		double cost = Double.MAX_VALUE;
		double newCost = calculateCost();
		if (newCost >= cost) {
			cost = newCost + 1;
		}
		// A fixed number of passes; the cost from calculateCost is not used here.
		for (int i = 0; i < spacingSteps; i++) {
			adapt();
			calculateCost();
		}
	}

	int[] stepsize;
	double[] lastShifts;

	void initParameters()
	{
		stepBudget = 50;
		maxSteps = 10;
		dampening = 0.5;

		for (int i = graph.nodeCount() - 1; i >= 0; i--) {
			stepsize[i] = stepBudget;
			lastShifts[i] = 0;
		}
	}

	/**
	 * Verschiebt jeden Knoten um die mittlere Abweichung zu seinen Nachbarn
	 * und passt dabei die Schrittweite je Knoten an.
	 */
	void adapt()
	{
		for (int l = 0; l < nodesOfLayer.length; l++) {
			Node[] nodesOfLayer = this.nodesOfLayer[l];
			for (int i = 0; i < nodesOfLayer.length; i++) {
				Node node = nodesOfLayer[i];
				double shift = averageDelta(node);
				int currentStepSize = stepsize[node.index()];
				// A zero shift counts as moving right, so it is clipped against the right
				// neighbour, which cannot change zero into a non-zero value unless the gap is
				// already below nodeSpacing.
				int direction = shift < 0 ? -1 : shift == 0 ? 0 : 1;
				if (direction < 0) {
					if (this.indexInLayer[node.index()] > 0) {
						Node adjacent = nodesOfLayer[this.indexInLayer[node.index()]
							- 1];
						shift = Math.max(shift,
							-(spacing(adjacent, node) - nodeSpacing));
					}
				}
				else if (this.indexInLayer[node.index()] < nodesOfLayer.length - 1) {
					Node adjacent = nodesOfLayer[this.indexInLayer[node.index()] + 1];
					shift = Math.min(shift, spacing(node, adjacent) - nodeSpacing);
				}
				// Bei Stillstand oder Richtungswechsel verkleinern, sonst vergrößern
				int newSize;
				// A sign change against the last shift means the node overshot, so its step size
				// is damped; e.g. 50 becomes 25, while continuing in the same direction makes it
				// 75.
				if (shift == 0 || shift * lastShifts[node.index()] < 0) {
					newSize = (int) (currentStepSize * (1 - dampening));
				}
				else {
					newSize = (int) (currentStepSize * (1 + dampening));
				}
				// Step sizes stay within 0 to 100.
				if (newSize < 0) {
					newSize = 0;
				}
				else if (newSize > 100) {
					newSize = 100;
				}
				// Integer division, so changes smaller than the node count leave stepBudget
				// unchanged.
				stepBudget += (newSize - currentStepSize) / graph.nodeCount();
				graph.translateNode(node, shift, 0);
				lastShifts[node.index()] = shift;
				stepsize[node.index()] = newSize;
			}
		}
	}

	double averageDelta(Node node)
	{
		double sum = 0;
		double x = graph.getX(node);
		// A node without edges returns 0 and stays in place, which avoids dividing by zero.
		if (node.degree() > 0) {
			for (NodeCursor neighbors = node
				.neighbors(); neighbors.hasNext(); neighbors.next()) {
				Node neighbor = neighbors.node();
				double neighborX = graph.getX(neighbor);
				sum += neighborX - x;
			}
			return sum / node.degree();
		}
		else {
			return sum;
		}
	}

}
