package y.layout.hierarchic.incremental;

import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeList;
import app.layout.LayoutGraph;

/**
 * Determines how the layers of one layer list are merged into another layer
 * list.
 */
public class PortStyle implements LayeredComponentsMerger {

	private static final byte FLAG_NONE = 0;

	private static final byte FLAG_SINGLE = 1;

	/**
	 * Masks a byte in two low bits.
	 */
	private static final byte FLAG_MASK_3 = 3;

	/**
	 * Values: TWO is 2, EIGHT 8, SIXTEEN 16, THIRTY_TWO 32, SIXTY_FOUR 64; FLAG_ALL is 120, which
	 * fits in a byte.
	 */
	private static final byte FLAG_TWO = FLAG_SINGLE << 1;

	private static final byte FLAG_EIGHT = FLAG_TWO << 2;

	private static final byte FLAG_SIXTEEN = FLAG_EIGHT << 1;

	private static final byte FLAG_THIRTY_TWO = FLAG_SIXTEEN << 1;

	private static final byte FLAG_SIXTY_FOUR = FLAG_THIRTY_TWO << 1;

	private static final byte FLAG_MASK = 3;

	private static final byte FLAG_ALL = FLAG_EIGHT | FLAG_SIXTEEN
			| FLAG_THIRTY_TWO | FLAG_SIXTY_FOUR;

	/**
	 * The layers are placed after all existing layers.
	 */
	public static final byte STYLE_NONE = FLAG_NONE;

	/**
	 * The layers are placed before all existing layers.
	 */
	public static final byte STYLE_SINGLE = FLAG_SINGLE;

	/**
	 * The layers are aligned with the first existing layers; nodes are
	 * appended to the existing nodes.
	 */
	public static final byte STYLE_CENTER = FLAG_SIXTEEN | FLAG_TWO;

	/**
	 * The layers are aligned with the last existing layers; nodes are
	 * appended to the existing nodes.
	 */
	public static final byte STYLE_OFFSET = FLAG_THIRTY_TWO | FLAG_TWO;

	/**
	 * The layers are centered over the existing layers; nodes are appended to
	 * the existing nodes.
	 */
	public static final byte STYLE_SPREAD = FLAG_SIXTY_FOUR | FLAG_TWO;

	/**
	 * Like {@link #STYLE_CENTER}, but nodes are put in front of the existing
	 * nodes.
	 */
	public static final byte STYLE_CENTER_ALT = FLAG_SIXTEEN | FLAG_TWO
			| FLAG_SINGLE;

	/**
	 * Like {@link #STYLE_OFFSET}, but nodes are put in front of the existing
	 * nodes.
	 */
	public static final byte STYLE_OFFSET_ALT = FLAG_THIRTY_TWO | FLAG_TWO
			| FLAG_SINGLE;

	/**
	 * Like {@link #STYLE_SPREAD}, but nodes are put in front of the existing
	 * nodes.
	 */
	public static final byte STYLE_SPREAD_ALT = FLAG_SIXTY_FOUR | FLAG_TWO
			| FLAG_SINGLE;

	private byte style;

	/**
	 * Uses the default port style. (STYLE_CENTER)
	 */
	public PortStyle() {
		this(STYLE_CENTER);
	}

	/**
	 * Creates a port style instance by defining the style.
	 * 
	 * @see #STYLE_CENTER
	 * @see #STYLE_CENTER_ALT
	 * @see #STYLE_NONE
	 * @see #STYLE_OFFSET
	 * @see #STYLE_OFFSET_ALT
	 * @see #STYLE_SINGLE
	 * @see #STYLE_SPREAD
	 * @see #STYLE_SPREAD_ALT
	 */
	public PortStyle(byte style) {
		this.style = style;
	}

	/**
	 * Returns the entire ports style bitmap.
	 */
	public byte getStyle() {
		return style;
	}

	public void setStyle(byte style) {
		this.style = style;
	}

	public void merge(LayoutGraph layoutGraph,
			LayoutContext layoutData, LayerList source, LayerList result) {

		// Only the _ALT styles have both low bits set (SINGLE|TWO = 3), so only they put nodes in
		// front; STYLE_SINGLE alone has value 1 and appends.
		boolean append = (getStyle() & FLAG_MASK_3) != FLAG_MASK_3;

		switch (getStyle()) {
		case STYLE_CENTER_ALT:
		case STYLE_CENTER:
			mergeWithOffset(source, result, 0, append);
			break;
		case STYLE_SPREAD_ALT:
		case STYLE_SPREAD:
			// Spread offset: 7 existing and 3 new layers give (7-3)/2 = 2; if there are fewer
			// existing layers the offset is negative and layers are inserted in front.
			mergeWithOffset(source, result, (result.size() - source
					.size()) / 2, append);
			break;
		case STYLE_OFFSET_ALT:
		case STYLE_OFFSET:
			mergeWithOffset(source, result, result.size()
					- source.size(), append);
			break;
		case STYLE_SINGLE:
			// A negative offset makes mergeWithOffset first insert size() new layers in front, so the
			// incoming layers come before all existing ones.
			mergeWithOffset(source, result, -source.size(), true);
			break;
		default:
			mergeWithOffset(source, result, result.size(), true);
		}
	}

	private void mergeWithOffset(LayerList layerList, LayerList resultList, int offset, boolean append) {
		// Each insertion in front shifts the existing layers by one; the offset is raised to 0
		// so the following loop maps old layer i to result layer i.
		for (int new_count = 0; offset < 0; ++new_count, ++offset) {
			resultList.insertLayer(layerList.getLayer(new_count).getType(), new_count);
		}

		for (int old_count = 0; old_count < layerList.size(); ++old_count) {
			LayoutGraphContext old_layer = layerList.getLayer(old_count);
			int new_count = old_count + offset;

			// Missing result layers are appended using the type of the incoming layer that maps
			// there.
			while (resultList.size() <= new_count) {
				resultList.insertLayer(old_layer.getType(), resultList.size());
			}

			LayoutGraphContext layer = resultList.getLayer(new_count);

			// copy the nodes of the old layer into the new layer
			if (append) {
				for (ListCell lc = old_layer.getNodes().firstCell(); lc != null; lc = lc
						.next()) {
					layer.add((Node) lc.getValue());
				}
			} else {
				// add the nodes in reverse order and move each added node to
				// the front
				NodeList list = layer.getNodes();
				// Walking backwards and moving each new last cell to the front keeps the incoming
				// order: A, B before X yields A, B, X.
				for (ListCell lc = old_layer.getNodes().lastCell(); lc != null; lc = lc
						.previous()) {
					layer.add((Node) lc.getValue());
					ListCell tmp = list.lastCell();
					list.removeCell(tmp);
					list.addFirstCell(tmp);
				}

			}
		}
	}
}
