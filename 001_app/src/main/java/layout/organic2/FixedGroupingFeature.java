package layout.organic2;

/**
 * Keeps the content of fixed group nodes inside the bounds of these group
 * nodes. Fixed group nodes are marked by a data provider registered under
 * {@link #FIXED_GROUP_DP_KEY}.
 * 
 * @see #FIXED_GROUP_DP_KEY
 */
public class FixedGroupingFeature extends NodeBounds {

	/**
	 * Key of the data provider that marks the fixed group nodes.
	 */
	public static final Object FIXED_GROUP_DP_KEY = "y.layout.organic.generic.FixedGroupingFeature.FIXED_GROUP_NODE_DP_KEY";

	/**
	 * Installs the stage that fits the content of fixed groups into their
	 * bounds, the initializer for fixed groups and its cleanup.
	 */
	@Override
	public void install(final OrganicLayouter2 context) {
		super.install(context);

		// The class is looked up once and cached; if it cannot be loaded, install fails with
		// NoClassDefFoundError.
		requireDependency(context, cachedPreprocessingStage == null ? (cachedPreprocessingStage = classForName("y.c.a.a.o"))
				: cachedPreprocessingStage);

		// fits the content of fixed groups into their bounds
		context.addStage(new GroupBoundsLayer());

		// One initializer instance is shared, so the finalizer resets the same maps and placement
		// strategy that initialize created.
		final FixedGroupInitializer initializer = new FixedGroupInitializer(context);
		context.addInitializer(initializer);
		context.addFinalizer(new Initializer() {
			public void initialize(LayoutState state, SweepHelper sweep) {
				initializer.reset(sweep);
			}
		});
	}

	/**
	 * Dependency for this feature. Resolved class by name.
	 */
	static Class cachedPreprocessingStage;

	/**
	 * Resolves dependency by name.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// A missing class is turned into an Error rather than a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
