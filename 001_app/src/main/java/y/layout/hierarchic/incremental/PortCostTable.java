/*
 * Holds three port slot sets for each of a node's four sides and answers per-side queries by
 * combining them; edges can also be collected in a lazily created list.
 */
package y.layout.hierarchic.incremental;

class PortCostTable implements SideAccessor
{
	private app.layout.NodeLayout graph;
	private Offsets[] costs;
	private app.graph.EdgeList pending;

	public PortCostTable(app.layout.NodeLayout graph) {
		this.graph = graph;
		
		// Slots are grouped by side: side s uses entries 3s, 3s+1 and 3s+2, and only the third of
		// each group is built with the flag set to true.
		costs = new Offsets[12];
		
		costs[0] = new BorderPortPlacer(graph, 0, false);
		costs[1] = new BorderPortPlacer(graph, 0, false);
		costs[2] = new BorderPortPlacer(graph, 0, true);
		
		costs[3] = new BorderPortPlacer(graph, 1, false);
		costs[4] = new BorderPortPlacer(graph, 1, false);
		costs[5] = new BorderPortPlacer(graph, 1, true);

		costs[6] = new BorderPortPlacer(graph, 2, false);
		costs[7] = new BorderPortPlacer(graph, 2, false);
		costs[8] = new BorderPortPlacer(graph, 2, true);

		costs[9] = new BorderPortPlacer(graph, 3, false);
		costs[10] = new BorderPortPlacer(graph, 3, false);
		costs[11] = new BorderPortPlacer(graph, 3, true);
	}

	public Offsets createBorder(int side) {
		// side+4&3 parses as (side+4)&3, mapping any side from -4 upward into 0..3; for example
		// side -1 gives 3, so index 9.
		return costs[(side+4&3)*3];
	}
	public Offsets getBorderAt(int side) {
		return costs[2+(side+4&3)*3];
	}
	public Offsets getBorder(int side) {
		return costs[1+(side+4&3)*3];
	}
	public double getLeftSpacing(int side) {
		// Sides 1 and 3 take the height, sides 0 and 2 the width.
		return (side+4&3&1)==1 ? graph.getHeight() : graph.getWidth();
	}
	public int getCount(int side) {
		side = (side + 4 & 3) * 3;
		return
		costs[side++].getCount() + 
		costs[side++].getCount() + 	
		costs[side++].getCount();
	}
	public double getWidthAt(int side) {
		return Math.max(costs[side = (side+4&3)*3].getWidth(), Math.max(costs[++side].getWidth(), costs[++side].getWidth()));
	}
	public app.graph.EdgeList getEdges() {
		// Null until the first addEdge call.
		return pending;
	}
	public app.graph.ListCell getFirstEdge() {
		return pending == null ? null : pending.firstCell();
	}
	public void addEdge(app.graph.Edge e) {
		if (pending == null) pending = new app.graph.EdgeList();
		pending.add(e);
	}

	public double getRightSpacing(int side) {
		throw new UnsupportedOperationException();
	}

	public Offsets getSameSideSlot(int side) { return createBorder(side); }

	public Offsets getForwardSlot(int side) { return getBorderAt(side); }

	public Offsets getBackwardSlot(int side) { return getBorder(side); }

	public void add(app.graph.Edge e) { addEdge(e); }

	public app.graph.ListCell firstCell() { return getFirstEdge(); }
}
