package layout.organic2;

/**
 * Displaces a node by a random vector.
 */
class RandomPlacer implements LayoutStep {
	/**
	 * Each component is drawn from [-1, 1] using the state's random source, so the result is not
	 * normalized.
	 */
	public Position evaluate(NodeInfo nodeInfo, LayoutState state, MutablePoint3D result) {
		result.setCoordinates(state.getRandom().nextInRange(-1.0, 1.0), state.getRandom()
				.nextInRange(-1.0, 1.0), state.getRandom().nextInRange(-1.0, 1.0));
		return result;
	}
}
