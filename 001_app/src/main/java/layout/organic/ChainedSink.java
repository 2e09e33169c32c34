package layout.organic;

import app.layout.AbstractLayouter;
import app.layout.LayouterKeys;
import app.layout.LayoutGraph;
import grouping.Policy;
import grouping.PolicyState;

/**
 * layouter that runs its inner layouter and then hands the graph to a policy state
 */
public class ChainedSink extends AbstractLayouter {
	private LayouterKeys target;
    private PolicyState state;

	/**
	 * constructor. creates sink with default delegate
	 */
	public ChainedSink() {
        // The policy state must exist before setDelegate runs, because the delegate is stored in
        // it rather than in a field of this class.
        state = new PolicyState();
		this.setDelegate(new DefaultSink());
	}
	
	/**
	 * constructor.
	 * @param delegate delegate layouter
	 */
	public ChainedSink(LayouterKeys delegate) {
        state = new PolicyState();
		this.setDelegate(delegate);
	}
	
    /**
     * checks whether the layouter can handle the given graph
     */
	public boolean canLayout(LayoutGraph graph) {
		// A null inner layouter is accepted and simply skipped by doLayout, but a missing delegate
		// makes the graph unusable here.
		return (graph != null) &&
			   ((this.getCoreLayouter() == null) ||(this.getCoreLayouter().canLayout(graph))) &&
			   (this.getDelegate() != null);
	}

    /**
     * organize the layout. Runs the inner layouter, if any, then passes the graph to the policy state.
     */
    public void doLayout(LayoutGraph graph) {
    	LayouterKeys delegate = this.getCoreLayouter();
    	if (delegate != null) {
    		delegate.doLayout(graph);
    	}
        // The policy state always runs, and only after the inner layouter has finished, so it sees
        // the graph as that layouter left it.
        state.doLayout(graph);
    }

    /**
     * handled layout policy
     */
    public Policy getPolicy() {
        return state.getNodeLayouter();
    }

    /**
     * set handled layout policy
     */
    public void setPolicy(Policy policy) {
        state.setNodeLayouter(policy);
    }

    /**
     * gets the delegate layouter held by the policy state
     * @return delegate layouter
     */
	public LayouterKeys getDelegate() {
		return state.getCoreLayouter();
	}

	/**
	 * sets the delegate layouter held by the policy state
	 * @param delegate delegate layouter
	 */
	public void setDelegate(LayouterKeys delegate) {
		state.setCoreLayouter(delegate);
	}
	
}
