/*
 * Extends GraphLayoutData with a single callback, process, which takes a Constants object.
 */
package graph.bcc.split;

import app.layout.planar.GraphLayoutData;

public interface SplitListener extends GraphLayoutData
{
	void process(Constants parent);
}
