package app.layout;

/**
 * Represents the position of a node port.
 */
public interface PortPlacement extends NodeLayoutInfo, SweepHelper
{
	/**
	 * Returns the label model instance that determines edge port placement.
	 * @return the label model instance that determines edge port placement.
	 */
	EdgeLabelModel getPlacement();

	/**
	 * Returns the index of this port.
	 * @return the index of this port.
	 */
	public byte getIndex();	

	default EdgeLabelModel getModel() { return getPlacement(); }
}
