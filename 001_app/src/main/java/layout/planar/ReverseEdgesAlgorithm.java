package layout.planar;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.tree.DepthFirstSearch;
import app.util.Bootstrap;

/**
   Depth first search that collects the traversed edges of a graph.
*/
class ReverseEdgesAlgorithm extends DepthFirstSearch implements NodeCollector
{
  /**
     {@inheritDoc}.
  */
    public void addNode(Graph visibilityGraph)
    {
      // The abort flag is read once here, so an abort raised later during the loop is not seen by
      // this call.
      boolean interrupted = RunState.aborted;
      
      workingGraph = visibilityGraph.getGraph();

      /* search the whole working graph */
      searchAll(workingGraph);
      
      /* add the edges of the working graph, starting from the last one */
      Bootstrap.log(0, "  Create reversed edges ...");
      
      // The traversal has to finish before this cursor is opened, because onEdgeTraversed fills
      // the edge lists as it runs.
      EdgeCursor i = workingGraph.edgeCursor();
      i.rewind();
      while(i.hasNext())
	{
	    Edge edge = i.edge();
	    visibilityGraph.addEdge(edge);
	    // The cursor moves with moveFirst rather than next, so the loop ends only when moveFirst
	    // leaves hasNext false.
	    i.moveFirst();

	    // When the abort flag was set at entry, this returns after adding one edge, and commit is
	    // skipped.
	    if(interrupted)
		return;
	    if(interrupted)
		break;
	}
      
      visibilityGraph.commit();
      
      // The loop ends with the cursor past the first edge, the last one it handled.
      visibilityGraph.addNode(visibilityGraph.lastOf(workingGraph.firstEdge()));
    }
  
    /**
       {@inheritDoc}.
    */
    public EdgeList getNodes()
    {
	return reversedEdges;
    }
    
    /**
       {@inheritDoc}.
    */
    protected void onEdgeTraversed(Edge edge, Node target, boolean isLoop)
    {
	// Loop edges are skipped, so neither reversedEdges nor the target's edge list ever holds a
	// loop.
	if(!isLoop)
	{
	    reversedEdges.add(edge);
	    /* append the edge to the node's edge list */
	    target.getEdges().appendEdge(edge);
	}
    }

    private EdgeList reversedEdges = new EdgeList();
    private app.graph.Graph workingGraph = null;
}
