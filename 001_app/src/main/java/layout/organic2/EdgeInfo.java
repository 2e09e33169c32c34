/*
 * Gives an edge's endpoints and length bounds; the length defaults to the minimum.
 */
package layout.organic2;

public interface EdgeInfo
{
	double getMinLength();

	double getMaxLength();

	NodeInfo getSource();

	NodeInfo getTarget();

	default double getLength() { return getMinLength(); }
}
