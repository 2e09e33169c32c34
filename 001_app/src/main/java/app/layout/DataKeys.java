package app.layout;

public interface DataKeys {
	static final Object edgeLabelLayoutKey = createEdgeLabelLayoutKey();
	static final Object nodeLabelLayoutKey = createNodeLabelLayoutKey();
	static final Object EDGE_BENDS = edgeLabelLayoutKey;
	static final Object NODE_BENDS = nodeLabelLayoutKey;
	static final Object BENDS_KEY = nodeLabelLayoutKey;
	/** Key of the extra data of a layout: the minimum length of each edge, in grid units. */
	static final Object EXTRA_KEY = "DataKeys.EXTRA_KEY";

	/**
	 * The two keys are different strings, so they never compare equal.
	 */
	static Object createEdgeLabelLayoutKey() {
		return "LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";
	}

	static Object createNodeLabelLayoutKey() {
		return "LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";
	}
}
