package graph.routing;

/**
 * Decides whether a graph can be processed.
 **/
public interface Acceptor
{
	/**
	 * Overloads let a router check either graph type before work starts.
	 */
	public boolean accept (app.graph.Graph graph);
	public boolean accept (layout.planar.Graph graph);
}
