/*
 * Runs subgraph routing as a layout stage. A subgraph algorithm chosen by the algorithm setting
 * picks the edges to route, cleaners tidy the context, and EdgeRouter routes the picked edges
 * inside a beginChanges/endChanges pair. PathCompactor can then shorten paths in components with
 * more than one edge. With the planar algorithm, the result is replaced by a DFS run after virtual
 * edges are removed and the result edges unhidden, unless the node tree is trivial. Settings are
 * read when route runs, so setters take effect on the next call.
 */
package routing.subgraph;

import app.tree.GraphComponents;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.layout.planar.GraphLayoutData;
import app.layout.planar.PlanarLayout;
import routing.subgraph.tree.NodeTree;

public class SubgraphRouter implements GraphLayoutData {

	private Graph editor;
	private NodeTree nodeStates;
	private PlanarLayout monitor;

	private RoutingContext context;
	private EdgeList result;

	/**
	 * One of DFS_ALGORITHM or PLANAR_ALGORITHM; any other value makes route throw.
	 */
	private int algorithm = DFS_ALGORITHM;
	private boolean keepEdges = true;
	private boolean compactPaths = false;
	
	public static final int DFS_ALGORITHM = 0;
	public static final int PLANAR_ALGORITHM = 1;
	
	public SubgraphRouter(RoutingContext context) {
		
		initialize(context);
	}

	public void dispose()
	{
	}
	
	public void initialize(RoutingContext context)
	{
		this.context = context;
		editor = context.getGraph();

		nodeStates = context.getNodeTree();
	}
	
	public void setLayout(PlanarLayout monitor)
	{
		this.monitor = monitor;
	}
	
	/**
	 * As the planarization stage of an orthogonal layout: routes into the embedding of the given
	 * representation, which must be built on the graph of the context.
	 */
	public void doLayout(layout.orthogonal.split.LayoutGraph graph)
	{
		context.setPlanarity(graph.graph());
		route();
	}

	public RoutingContext getContext()
	{
		return context;
	}
	
	public void setAlgorithm(int a) 
	{
		algorithm = a;
	}
	
	public int getAlgorithm() 
	{
		return algorithm;
	}
	
	public void setKeepEdges(boolean k) 
	{
		keepEdges = k;
	}
	
	public boolean getKeepEdges() 
	{
		return keepEdges;
	}
	
	public void setCompactPaths(boolean c) 
	{
		compactPaths = c;
	}
	
	public boolean getCompactPaths() 
	{
		return compactPaths;
	}
	
	private SubgraphAlgorithm createSubgraphAlgorithm()
	{
		switch(algorithm)
		{
			case DFS_ALGORITHM:
				return new DfsSubgraphAlgorithm();
			case PLANAR_ALGORITHM:
				return new PlanarSubgraphAlgorithm();
		}

		throw new RuntimeException("Bad subgraph algorithm!");
	}
	
	private EdgeList collectNontrivialSubgraphs()
	{
		boolean debug=RoutingContext.debugMode;
		
		EdgeList nontrivialSubgraphs = new EdgeList();

		//get connected components
		EdgeList edges[] = GraphComponents.groupEdgesByComponent(editor);
		// Components with at most one edge are dropped, and the edges of the others are moved into
		// one list.
		for(int i=0; i < edges.length; i++)
		{
			EdgeList subgraph = edges[i];
			if (debug) return subgraph;
			if(subgraph.size() > 1)
			{
				nontrivialSubgraphs.transferFrom(subgraph);
			}
			if (debug) break;
		}
	
		return nontrivialSubgraphs;
	}
	
	public void route() 
	{
		// Nontrivial component edges are collected before the subgraph algorithm and routing
		// change the graph; only compaction uses them.
		context.setLayout(monitor);

		// get connected components with more than one edge
		EdgeList nontrivialSubgraphs = collectNontrivialSubgraphs();

		//call subgraph algorithm
		SubgraphAlgorithm algorithm = createSubgraphAlgorithm();
		algorithm.computeSubgraph(context);
		result = algorithm.getResultEdges();
		
		// prepareSubgraph may replace the result field, which routeAll reads below.
		if(this.algorithm == PLANAR_ALGORITHM)
			prepareSubgraph(result);
		
		EdgeCleaner.clean(context);
		NodeCleaner.clean(context);
		
		// Routing and compaction form one change batch on the context.
		context.beginChanges();

		//route the result edges
		EdgeRouter router = new EdgeRouter(context);
		router.setKeepEdges(keepEdges);
		router.routeAll(result);
		router.releaseRouter();
		
		if(compactPaths)
		{
			PathCompactor pathCompactor = new PathCompactor(context);
			pathCompactor.mergeEdgeList(nontrivialSubgraphs);
		}
		
		context.endChanges();
	}

	private void prepareSubgraph(EdgeList result)
	{
		boolean debug=RoutingContext.debugMode;
		
		context.beginChanges();
		
		//check if all subgraphs are trivial
		if(SubgraphTriviality.isTrivial(editor,nodeStates)) {
			
			// A trivial tree keeps the planar result, but the change batch opened above is still
			// closed.
			context.endChanges();
			return;
		}

		//remove virtual edges and reinsert the result edges
		Edge [] edges = editor.getEdgeArray();
		// Virtual edges are deleted so the second run sees none of them.
		for(int i = 0; i < edges.length; i++)
		{
			Edge edge = edges[i];
			if (debug) break;
			if(context.isVirtual(edge)) 
				editor.removeEdge(edge);
			if (debug) break;
		}
		
		EdgeCursor cursor = this.result.cursor();
		while(true) {
			if(cursor.ok()) {
				
				// Result edges are made visible again before the DFS run.
				Edge edge = cursor.edge();
				editor.unhideEdge(edge);
				cursor.next();
				if (debug) break;
				continue;
			}
			
			//select DFS for subgraph determination
			this.result = null;
			// createSubgraphAlgorithm reads the field, so it is switched to DFS for one creation
			// and set back to PLANAR right after, leaving the setting unchanged.
			setAlgorithm(DFS_ALGORITHM);
			break;
		}
		
		//run the subgraph algorithm again
		SubgraphAlgorithm algorithm = createSubgraphAlgorithm();
		setAlgorithm(PLANAR_ALGORITHM);
		algorithm.computeSubgraph(context);
		// The DFS result replaces the planar one in the field that route passes to EdgeRouter.
		this.result = algorithm.getResultEdges();
		
		context.endChanges();
	}	
}
