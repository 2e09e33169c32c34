/*
 * Collects layer constraints per target object. Every factory method builds a LabelSlot from a
 * byte code, the member and either one layer index or a lower and upper index, appends it to the
 * target's list in a value store and returns it. The store is exposed on the graph under the
 * memento key from construction until reset.
 */
package y.layout.hierarchic.incremental;

public class EdgeChainRegistry implements LayerConstraintFactory
{
	private app.graph.Graph graph;
	private app.graph.ValueStore table;

	public EdgeChainRegistry(app.graph.Graph graph) {
		this.graph = graph;
		table = app.util.GraphFactory.createValueStore();
		// The constant provider hands out this same store, so slots registered later are seen
		// through the graph without registering again; with a null graph the store is reachable
		// only through getMemento.
		if (graph != null) graph.addDataProvider(LayerConstraintFactory.mementoKey, app.util.DataFactory.constant(table));
	}

	public Object getMemento() {
		return table;
	}

	public void reset() {
		if (graph != null) {
			graph.removeDataProvider(LayerConstraintFactory.mementoKey);
			graph = null;
		}
		// After reset the table is null, so any later create, get, find or remove call fails on
		// it.
		table = null;
	}

	public LayerConstraint create(Object member, Object target) {
		LabelSlot link = new LabelSlot((byte) 1, member, 1);
		register(target, link);
		return link;
	}
	
	public LayerConstraint createWithLayer(Object member, Object target, int index) {
		LabelSlot link = new LabelSlot((byte) 1, member, index);
		register(target, link);
		return link;
	}
	
	public LayerConstraint createWithRange(Object member, Object target, int lowerIndex, int upperIndex) {
		LabelSlot link = new LabelSlot((byte) 1, member, lowerIndex, upperIndex);
		register(target, link);
		return link;
	}
	
	public LayerConstraint createForPair(Object member, Object target) {
		LabelSlot link = new LabelSlot((byte) -1, member, 1);
		register(target, link);
		return link;
	}
	
	public LayerConstraint createFor(Object member, Object target, int index) {
		LabelSlot link = new LabelSlot((byte) -1, member, index);
		register(target, link);
		return link;
	}
	
	public LayerConstraint createForRange(Object member, Object target, int lowerIndex, int upperIndex) {
		LabelSlot link = new LabelSlot((byte) -1, member, lowerIndex, upperIndex);
		register(target, link);
		return link;
	}
	
	public LayerConstraint copyFor(Object member, Object target) {
		LabelSlot link = new LabelSlot((byte) 0, member, 0);
		register(target, link);
		return link;
	}

	public LayerConstraint get(Object target) {
		LabelSlot link = new LabelSlot((byte) 2, null, 0);
		register(target, link);
		return link;
	}
	
	public LayerConstraint find(Object target) {
		LabelSlot link = new LabelSlot((byte) -2, null, 0);
		register(target, link);
		return link;
	}


	public void remove(Object target) {
		// Storing null instead of a list drops every slot of the target; the next register sees
		// null and starts a new list.
		table.put(target, null);		
	}

	private void register(Object target, LabelSlot link) {
		app.graph.LinkedItemList list = (app.graph.LinkedItemList) table.getObject(target);
		// Lists are made lazily, one per target; repeated calls append, so a target can hold
		// several slots in call order.
		if (list == null) table.put(target, list = new app.graph.LinkedItemList());
		list.add(link);
	}


}
