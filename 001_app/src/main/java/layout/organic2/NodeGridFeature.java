package layout.organic2;

import app.layout.LayoutGraph;
import layout.organic2.grid.GridEventListener;
import layout.organic2.grid.WeightedGrid;
import app.graph.DataProvider;
import app.graph.Node;
import app.util.AbstractPredicate;

/**
 * Keeps a weighted spatial grid of all nodes during the layout and publishes it under DP_KEY.
 */
public class NodeGridFeature extends ComponentLayoutBase {
	/** Key of the DataProvider that contains the NodeGrid. */
	public static final Object DP_KEY = "NodeGridFeature.DP_KEY_NODE_GRID";

	private WeightedGrid grid;
	private int gridSize;

	private GridEventListener gridObserver;

	public NodeGridFeature() {
		// Default grid size passed to both grid dimensions.
		this(300);
	}

	public NodeGridFeature(int size) {
		this.gridSize = size;
	}

	@Override
	public void addComponents(final OrganicLayouter2 context) {
		super.addComponents(context);
		context.addPreStepHandler(new Initializer() {
			public void initialize(LayoutState state, final layout.organic2.LayoutGraph graphInformation) {
				// Create an empty grid.
				grid = new WeightedGrid(gridSize, gridSize, new WeightedGrid.WeightProvider() {
					public double weightOf(Node obj) {
						NodeInfo nodeInfo = graphInformation.getNodeInfo(obj);
						// Nodes without info add no weight to the grid.
						if (nodeInfo == null) {
							return 0;
						} else {
							return nodeInfo.getRadius();
						}
					}
				});

				// Add all nodes to the grid.
				grid.addAllNodes(graphInformation.getGraph());

				// Add an EventListener that updates the grid in
				// response to LayoutGraph changes.
				gridObserver = new GridEventListener(grid);
				// The listener keeps the grid in step with graph changes, and the finalizer
				// removes it again.
				graphInformation.getGraph().addListener(gridObserver);

				// Access to the grid from the outside.
				graphInformation.getGraph().setDataProvider(DP_KEY, new AbstractPredicate() {
					public Object getObject(Object dataHolder) {
						return grid;
					}
				});

				// Move the node within the grid when its entry changes.
				graphInformation.addPortOffsetCalculator(new ForceListener() {
					public void handleForceEvent(ForceListener.ForceEvent ctx) {
						// The node's old entry is removed before it is added at its new center, so
						// no stale entry remains.
						grid.removeWeighted(ctx.getNodeInfo().getNode(), ctx.getWidth(), ctx.getHeight(), ctx.getWeight());
						grid.addWeighted(ctx.getNodeInfo().getNode(), ctx.getCenterX(), ctx.getCenterY(), ctx.getRadius());
					}
				});
			}
		});

		// Rebuild the grid for every 'run'.
		context.addInitializer(new Initializer() {
			public void initialize(LayoutState state, layout.organic2.LayoutGraph sweep) {
				// The pre-step handler has not run yet, so there is no grid to rebuild.
				if (grid == null) {
					return;
				}
				grid.clear();
				grid.addAllNodes(sweep.getGraph());
			}
		});

		context.addFinalizer(new Initializer() {
			public void initialize(LayoutState state, layout.organic2.LayoutGraph sweep) {
				// The grid object stays referenced after the finalizer runs and is replaced at the
				// next pre-step.
				sweep.getGraph().removeListener(gridObserver);
				sweep.getGraph().removeDataProvider(DP_KEY);
			}
		});
	}

	/**
	 * Gets the grid instance for the specified LayoutData.
	 * 
	 * @throws IllegalStateException when the DataProvider containing the grid was not found.
	 */
	public static WeightedGrid getGrid(LayoutData layoutData) {
		return getGrid(layoutData.getGraph());
	}

	/**
	 * Gets the grid instance for the specified LayoutGraph.
	 * 
	 * @throws IllegalStateException when the DataProvider containing the grid was not found.
	 */
	public static WeightedGrid getGrid(LayoutGraph graph) {
		final DataProvider gridProvider = graph.getDataProvider(NodeGridFeature.DP_KEY);
		if (gridProvider == null) {
			throw new IllegalStateException("No DataProvider containing the grid found."
					+ "Has the feature NodeGridFeature been added to the GenericOrganicLayouter?");
		}
		// The provider ignores its argument, so null is passed.
		return (WeightedGrid) gridProvider.get(null);
	}

}
