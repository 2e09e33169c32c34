package app.tree;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import graph.layout.queue.BucketQueue;

import java.util.ArrayList;

/**
 * Assigns ranks to the nodes of a graph with the network simplex algorithm.
 * The weighted sum of the edge lengths is minimized while every edge keeps
 * at least its minimum length.
 * <P>
 * The ranker works on a feasible tight spanning tree. The initial ranks and the
 * tight tree may be given in, otherwise they are computed first. Then tree edges
 * with a negative cut value are exchanged against non-tree edges of minimal slack
 * until no such tree edge is left or the time limit is reached.
 */
class NetworkSimplexRanker{
	
	private Graph graph;
	private int[] edgeCosts;
	private int[] minLengths;
	private int[] nodeRanks;
	private Node root; 
	private int[] treePostNumbers;
	private int[] treePreNumbers;
	private Edge[] treeParentEdges;
	private int[] treeDepths;
	private CellList[] childLists;
	private ListCell scanCursor;
	private boolean[] inTree;
	private CellList treeEdges;
	private int[] cutValues;
	private int nodeCount;
	private int edgeCount;
	private boolean[] flipped;
	private int[] dfsStates;
	private int[] dfsStack;
	private int[] dfsValues;
	private Edge[] edges;
	private int[] edgeSources;
	private int[] edgeTargets;
	private java.util.ArrayList scratchList;
	private java.util.ArrayList pendingNodes;
	private ListCell[] forwardCells;
	private ListCell[] backwardCells;
	
	/**
	 * Ranks the nodes of the graph without a time limit.
	 * @return the number of ranks used
	 */
	public int rank(Graph graph, NodeMap nodeRankMap, DataProvider edgeCosts, DataProvider minimumLengths){
			return rank(graph, nodeRankMap, edgeCosts, minimumLengths, 
						null, null, false, Long.MAX_VALUE);
	}
	
	/**
	 * timeLimit is in milliseconds, measured from the start of the call and checked between
	 * exchanges.
	 */
	public int rank(Graph graph, NodeMap nodeRankMap, DataProvider edgeCosts, DataProvider minimumLengths, long timeLimit){
		return rank(graph, nodeRankMap, edgeCosts, minimumLengths, 
					null, null, false, timeLimit);
}
	
	/** 
	 * Rank algorithm which accepts an initial ranking and a
	 * feasible tight tree.<br/>
	 *
	 * 
	 * @param edgeCosts cost factor for each edge, defaults to 1 if null.
	 * @param minimumLengths length for each edge, defaults to 1 if null.
	 * @param nodeRankMap the initial ranks as input and output rank map (will be
	 * 					  ignored as input when flag initialRanks is not set).
	 * @param feasibleTightTree set of all tree edges, must satisfy l(e)=slack(e)=ranks(target)-ranks(source) for all tree edges (tight tree)
	 * @param initialRoot root node of the tree, the first node of the graph if null.
	 * @param initialRanks indicates whether the initial ranks are given in.
	 */
	public int rank(Graph g, NodeMap nodeRankMap, DataProvider edgeCosts, DataProvider minimumLengths, 
					DataProvider feasibleTightTree, Node initialRoot, boolean initialRanks){
						return rank(g, nodeRankMap, edgeCosts, minimumLengths, 
									feasibleTightTree, initialRoot, initialRanks, Long.MAX_VALUE);
	}
	
	public int rank(Graph g, NodeMap nodeRankMap, DataProvider edgeCosts, DataProvider minimumLengths, 
					DataProvider feasibleTightTree, Node initialRoot, boolean initialRanks, long timeLimit){
		
		// An empty graph uses no ranks; a single node gets rank 0.
		if(g.nodeCount() < 1){
			return 0;
		}else if(g.nodeCount() == 1){
			nodeRankMap.putInt(g.firstNode(), 0);
			return 1;
		}
		
		long startTime = System.currentTimeMillis();

		this.graph = g;
		
		initialize(nodeRankMap,	edgeCosts, minimumLengths, initialRanks, initialRoot, feasibleTightTree, timeLimit, startTime);
		
		// Each pass exchanges one tree edge with a negative cut value. The loop ends when none is
		// left or the time limit has passed.
		while(System.currentTimeMillis() - startTime < timeLimit){
			Edge leaving = nextCandidateEdge();
			if(leaving != null){
				Edge entering = findMinSlackEdge(leaving);
				exchangeEdges(leaving, entering);
			}else break;
		}
		
		int rank = normalizeRanks();
			
		NodeCursor nc = g.nodes();
		
		while(nc.ok()){
			nodeRankMap.putInt(nc.current(), nodeRanks[(nc.current()).index()]);
			nc.next();
		}
		
		return rank;
	}
	
	/**
	 * This method initializes objects according to the possible user input.
	 */
	private void initialize(NodeMap nodeRankMap, 
							DataProvider edgeCosts, 
							DataProvider minimumLengths, boolean initialRanks, Node initialRoot,
							DataProvider feasibleTree,
							long timeLimit, long startTime){
		
		//edge/node count
		nodeCount = graph.nodeCount();
		edgeCount = graph.edgeCount();

		//edgecost	
		this.edgeCosts = new int[edgeCount];
		if(edgeCosts != null){
			for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
				Edge edge = ec.edge();
				this.edgeCosts[edge.index()] = edgeCosts.getInt(edge);
			}
		}else{
			for(int i=0;i<this.edgeCosts.length;i++){
				this.edgeCosts[i] = 1;
			}
		}
		
		//edge lengths
		this.minLengths = new int[edgeCount];	
		if(minimumLengths != null){
			for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
				Edge edge = ec.edge();
				this.minLengths[edge.index()] = minimumLengths.getInt(edge);
			}
		}else{
			for(int i = 0;i<this.edgeCosts.length;i++){
				this.minLengths[i] = 1;
			}
		}						
		
		//node ranks								
		this.nodeRanks = new int[nodeCount];
		if(initialRanks==true){
			for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
				Node node = nc.current();
				nodeRanks[node.index()] = nodeRankMap.getInt(node);
			}
		}else{
			initializeRanks();
		}
		
		//tree
		treePostNumbers = new int[nodeCount];
		treePreNumbers = new int[nodeCount];
		treeDepths = new int[nodeCount];
		treeParentEdges = new Edge[nodeCount];
		cutValues = new int[edgeCount];
		treeEdges = new CellList();
		
		if(initialRoot == null){
			// Without a given root, the first node of the graph is used.
			root = graph.nodes().current();
		}else{
			root = initialRoot;
		}
		
		//Arrays containing the list cells usable later
		forwardCells = new ListCell[edgeCount];
		backwardCells = new ListCell[edgeCount];
		
		//initialize forward/backward cells with the edges
		for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
			Edge edge = ec.edge();
			int edgeIndex = edge.index();
		
			forwardCells[edgeIndex] = new ListCell(edgeIndex, edge); 
			backwardCells[edgeIndex] = new ListCell(edgeIndex, edge);
		}
		
		//initialize outgoing edge lists
		childLists = new CellList[nodeCount];
		for(int i = 0; i < childLists.length; i++){
			childLists[i] = new CellList();
		}
		
		inTree = new boolean[edgeCount];
		if(feasibleTree != null){
			for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
				Edge edge = ec.edge();
				if(feasibleTree.getBool(edge) == true){
					inTree[edge.index()] = true;
				}
			}
		}else{
			buildFeasibleTree(timeLimit);
		}

		buildChildLists();
		scanCursor = treeEdges.head;
		
		this.flipped = new boolean[edgeCount];
		this.dfsStates = new int[nodeCount];
		this.dfsValues = new int[nodeCount];
		
		//initialize src and target arrays
		this.edgeSources = new int[edgeCount];
		this.edgeTargets = new int[edgeCount];
		this.edges = graph.getEdgeArray();

		for (int i = 0; i < edgeCount; i++){
			Edge e = edges[i];
			this.edgeSources[i] = e.getSource().index();
			this.edgeTargets[i] = e.getTarget().index();						
		}

		scratchList = new ArrayList(nodeCount);
		pendingNodes = new ArrayList(nodeCount);
		dfsStack = new int[nodeCount];

		// Initial cut values are computed only if time remains; otherwise they stay zero and no
		// edge is exchanged.
		if(timeLimit - System.currentTimeMillis() + startTime > 0){			
	    	optimize();
		}
	}

	/**
	 * Initializes all node ranks according to the minimum length constraints 
	 * in one scan in topological order.
	 */
    private void initializeRanks(){
	    // Ranks start at zero. In topological order all predecessors of a node are final before it
	    // is scanned, so a node's rank is its longest weighted path from a node without in-edges.
	    // Example: a→b→c with lengths 1 and 2 gives 0, 1, 3.
	    NodeCursor nc = GraphSorter.topologicalOrder(graph).nodes();
 
	    while(nc.ok()){
		    Node node = nc.current();
		    int rank = nodeRanks[node.index()];
		    for(EdgeCursor ec = node.outEdges(); ec.ok(); ec.next()){
			    Edge edge = ec.edge();
			    if(rank + minLengths[edge.index()] > nodeRanks[edge.getTarget().index()])
			    {
					nodeRanks[edge.getTarget().index()] = rank
							+ minLengths[edge.index()];
			    }
			}
			nc.next();

		}
	}

	/**
	 * Simple method which tries to compute a feasible tight tree.
	 */
	private void buildFeasibleTree(long timeLimit){

		new TightTree().layout(graph, nodeRanks, minLengths, timeLimit);

	  java.util.ArrayList nodeStack = new java.util.ArrayList();
    nodeStack.add(root);

    boolean[] finished = new boolean[nodeCount];

    EdgeCursor[] edgeHashMap = new EdgeCursor[nodeCount];
    NodeCursor nc = graph.nodes();
	  while(nc.ok()){
	    edgeHashMap[nc.current().index()] = nc.current().edges();
	    nc.next();
		}

	  // Iterative DFS over edges with slack zero. Each node keeps its own EdgeCursor, so the scan
	  // resumes where it stopped when the DFS returns. The edge just taken is checked again, but
	  // its other end is finished by then. A node is popped only after its cursor is exhausted.
	  while(true){
	  	if(nodeStack.isEmpty())break;
        Node node = (Node)nodeStack.get(nodeStack.size() - 1);

        // A pushed node is on top in the next pass and is marked here, so no node enters the stack
        // twice.
        finished[node.index()] = true;
        EdgeCursor ec = edgeHashMap[node.index()];

        while (ec.ok()) {
				  Edge edge = ec.edge();
				  Node childNode = edge.getOpposite(node);
				  if ((!finished[childNode.index()]) &&  
					 nodeRanks[edge.getTarget().index()]
														 - nodeRanks[edge.getSource().index()]
														 - minLengths[edge.index()] == 0) {
				    inTree[edge.index()] = true;
				    nodeStack.add(childNode);
				    break;
				  }
					ec.next();
	  		}
				
			  //remove from stack iff no edge has been appended.
			  // else an edge has been appended and the expand procedure begins
			  // again with this edge...
        if(nodeStack.get(nodeStack.size()- 1) == node){
	    		nodeStack.remove(nodeStack.size()- 1);
				}
				
	  	}

	}

	/**
	 * Builds the child lists and the tree edge list with a DFS from the root
	 * which uses tree edges only, and records the parent edge of each node.
	 */
	private void buildChildLists(){
		
		java.util.ArrayList nodeStack = new java.util.ArrayList();
	    nodeStack.add(root); 

	    boolean[] finished = new boolean[nodeCount];

	    EdgeCursor[] edgeHashMap = new EdgeCursor[nodeCount]; 
	    NodeCursor nc = graph.nodes();
		  while(nc.ok()){
		    edgeHashMap[nc.current().index()] = nc.current().edges();
		    nc.next();
		  }

	  while(true){
        if (nodeStack.isEmpty()) {
            break;
        }

        Node node = (Node)nodeStack.get(nodeStack.size() - 1);

      finished[node.index()] = true;
      EdgeCursor ec = edgeHashMap[node.index()];
       while (ec.ok()) {
			  Edge edge = ec.edge();
			  Node childNode = edge.getOpposite(node);

			  if ((!finished[childNode.index()]) && inTree[edge.index()]) {
			  	ListCell cell = this.forwardCells[edge.index()];
		  		
		  		cell.targetNode = childNode.index();
		  		childLists[node.index()].append(cell);
		  		treeParentEdges[childNode.index()] = edge;
		  		treeEdges.append(this.backwardCells[edge.index()]);
			  	nodeStack.add(childNode);
				  break;
			  }
			  ec.next();
			}

		  //remove from stack iff no edge has been appended.
		  // else an edge has been appended and the expand procedure begins
		  // again with this edge...
      if(nodeStack.get(nodeStack.size()- 1) == node)
    			nodeStack.remove(nodeStack.size()- 1);
		}
	}


	/**
	 * Numbers the tree and computes the initial cut values of all tree edges.
	 */
	private void optimize(){
		
		startTreeNumbering(root,null, 1, 0);

  		int nodeCount = graph.nodeCount();
  		
  		// nodeCount+1 buckets cover the keys 0..nodeCount.
  		BucketQueue bq = new BucketQueue(graph, nodeCount+1);
  		
  		// process the nodes ordered by their depth in the tree
  		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
		 	Node nd = nc.current();
		  	// Keys run from 1 for the deepest possible node to nodeCount for the root; for
		  	// example, depth 3 in a 10-node graph gives 7. computeCutValue needs the cut values of
		  	// all tree edges below a node, so nodes must leave the queue deepest first.
		  	bq.insert(nd, nodeCount - treeDepths[nd.index()]); 
		}
  		
		while (true) {
			if (bq.isEmpty()) break;
			computeCutValue(bq.poll());
		}
		bq.dispose();

	}

	/**
	 * This method <i>must</i> only be called on tree nodes with correctly set up tree
	 * parent edges, and the cut values of the tree edges below the node must
	 * already be computed.<br/>
	 * Computes cut value for the edge above the parameter node in O(degree of <tt>node</tt>).
	 * @param node the child node in the tree of the edge.
	 */
	private void computeCutValue(Node node) {
  	if(node == root)return;
  	Edge treeEdge = treeParentEdges[node.index()];
  	
  	// Starts with the tree edge's own cost. Each other incident edge adds or removes its share
  	// depending on whether it meets the tree edge head to tail at this node. Child tree edges
  	// carry their whole subtree through their cut values, which is why only edges at this node are
  	// visited.
  	int sum = edgeCosts[treeEdge.index()];
  	
  	for(EdgeCursor ec = node.edges();ec.ok(); ec.next()){
  		Edge edge = ec.edge(); 
  		int oEdge = edge.index();
  		
      if (inTree[oEdge]) {
          if (edge != treeEdge) {    
              if (areAdjacent(edge, treeEdge)) {
                  sum += cutValues[oEdge] - edgeCosts[oEdge];
              } else {
                  sum += edgeCosts[oEdge] - cutValues[oEdge];
              }
          }
      } else {
          if (areAdjacent(treeEdge, edge)) {
              sum -= edgeCosts[oEdge];
          } else {
              sum += edgeCosts[oEdge];
          }
      }
		}
	  
	  cutValues[treeEdge.index()] = sum;

	}
	
	private boolean areAdjacent(Edge t, Edge e){
		// True when one edge ends where the other starts. For two edges sharing a node, both then
		// lie on one directed path through it.
		return (t.getSource() == e.getTarget() || t.getTarget() == e.getSource());
	}

	/**
	 * Numbers the subtree of <tt>node</tt> in pre- and post-order and sets the tree depths.
	 * @param node root of the respective subtree
	 * @param parent node whose ranks have to be adjusted to its parent edge, or null.
	 * @param preNumber start value for enumeration
	 * @param depth depth of <tt>node</tt>
	 */
	private void startTreeNumbering(Node node, Node parent, int preNumber, int depth){
		assignTreeNumbers(node, parent, preNumber, depth);
	}

	/**
	 * Assigns the tree numbers. This method will be used to compute
	 * the new numbers after the exchange of two edges.
	 * @param root root of the subtree to number
	 * @param cutNode node whose subtree is shifted so that its parent
	 *                edge becomes tight, or null.
	 * @param first starting number of the traversal
	 * @param depthOfNode depth of <tt>root</tt> in the tree.
	 */
    private void assignTreeNumbers(Node root, Node cutNode, int first, int depthOfNode) {

	    int parentIndex = cutNode == null ? -1 : cutNode.index();
	    int rootIndex = root.index();

	    // Each node of the subtree is pushed once, by its tree parent, so nodeCount entries are
	    // enough.
	    int[] stateMap = dfsStack;
	    stateMap[0] = rootIndex;

	    int[] values = dfsValues;
	    values[rootIndex] = 0;

	    int[] slacks = minLengths;

	    CellList[] nodeLists = childLists;
	    int[] ranks = nodeRanks;
	    Edge[] treeParents = treeParentEdges;
	    int[] dfsState = dfsStates;
	    int[] preNumbers = treePreNumbers;
	    int[] nodeDepths = treeDepths;
	    int[] postNumbers = treePostNumbers;
	    int[] outEdgeSources = edgeSources;
	    int[] outEdgeTargets = edgeTargets;
	    
		 
		//Implementation of DFS using only arrays. (fast)
		
		int treeTop = 0;
		int treeStart = first;
		
		while(treeTop >= 0) {
			int count = stateMap[treeTop];
			// Each visit increments the state twice, so it is even before a node is entered and
			// even again after the traversal. Later renumberings can reuse the array without
			// clearing it.
			if(dfsState[count] % 2 == 0){
				//pre order
				int value = values[count];
				dfsState[count]++;
				preNumbers[count] = treeStart;
				nodeDepths[count] = depthOfNode;
    		
	    		// Only the cut node gets a nonzero shift. The shift reaches all of its descendants
	    		// through values, so ranks change only in the cut node's subtree. The parent edge
	    		// of the cut node must already be the new tree edge. Example with the cut node as
	    		// source, target rank 7, length 1 and own rank 2: value 4, new rank 6, slack 7-6-1
	    		// = 0.
	    		if(count == parentIndex){
                    int edge = treeParents[parentIndex].index();
                    int sourceIndex = outEdgeSources[edge];
                    int targetIndex = outEdgeTargets[edge];
                    
                    // shift the subtree so that the parent edge of the cut node becomes tight
                    if(sourceIndex == parentIndex){
                        value = -slacks[edge] - ranks[sourceIndex] + ranks[targetIndex];
                    }else{
	    			    // Cut node as target, for example source rank 5, length 2 and own rank 3:
	    			    // value 4, new rank 7, slack 0.
	    			    value = slacks[edge] + ranks[sourceIndex] - ranks[targetIndex];
	    			}
	    		}
	    		
	    		
	    		ranks[count] += value;

	    		depthOfNode++;
	    		//continue with children nodes
	    		ListCell listCell = nodeLists[count].head;

	    		while(true){
	    			if(listCell == null){
	    				break;
	    			}
	    			int childNode = listCell.targetNode;
	    			
	    			//remember value
	    			values[childNode] = value;
					
					treeTop++;
					stateMap[treeTop] = childNode;
					 
					listCell = listCell.next;
					
	    		}

	    	}
	    	else {	    		
	    		//carry out post order
	    		dfsState[count]++;
	    		// Pre numbers come from the same counter without advancing it, so a node's pre
	    		// number equals the smallest post number in its subtree. Node w then lies below v
	    		// exactly when pre[v] <= post[w] <= post[v]. Example with first 1, a root and two
	    		// leaves: the leaves get 1..1 and 2..2, and the root gets 1..3.
	    		postNumbers[count] = treeStart++;
	    		treeTop--;
	    		depthOfNode--;
	    	}
		}
	}
    
    /**
     * Collects the tree path between the two nodes and returns their join node.
     * The path edges are added from <tt>entSrc</tt> up to the join node and then
     * down to <tt>entTgt</tt>, and their orientation along the path is recorded.
     */
    private Node findJoinNode(Node entSrc, Node entTgt, ArrayList joinPathList, boolean[] orientation) {
        int entSrcIndex = entSrc.index();
        int entTgtIndex = entTgt.index();
        
        Edge tempEdge;
        boolean goUp;
        
        ArrayList tmpPendingDownEdges = pendingNodes;
        tmpPendingDownEdges.clear();
        
        int joinEdgeIndex;
       
        while(true) {
            // Climbs from the deeper node until both nodes have the same depth. Target-side edges
            // are collected in pendingNodes and appended in reverse at the end, so the list runs
            // from entSrc up to the join node and then down to entTgt. Depths and parent edges
            // must be current.
            boolean goDwn = treeDepths[entSrcIndex] < treeDepths[entTgtIndex];
            if(goDwn) {
                // the target is deeper: climb up from it
                tempEdge = treeParentEdges[entTgtIndex];  
                
                tmpPendingDownEdges.add(tempEdge);
                
                // True when the edge points away from entTgt, against the walk that goes down to
                // entTgt.
                orientation[tempEdge.index()] = tempEdge.getTarget() != entTgt; 
                entTgt = tempEdge.getOpposite(entTgt);
                entTgtIndex = entTgt.index();
                continue;
            }
            
            goUp = treeDepths[entSrcIndex] > treeDepths[entTgtIndex];
            if(!goUp) break; // both nodes have the same depth
            
            // the source is deeper: climb up from it
            tempEdge = treeParentEdges[entSrcIndex]; 
            joinPathList.add(tempEdge); 
            joinEdgeIndex = tempEdge.index(); 
            // True when the edge points into entSrc, against the walk that goes up from entSrc.
            orientation[joinEdgeIndex] = tempEdge.getSource() != entSrc; 
            entSrc = tempEdge.getOpposite(entSrc);
            entSrcIndex = entSrc.index();
        }
        
        // climb up from both nodes alternately until they meet
        while(true) {
            if(goUp) {
                tempEdge = treeParentEdges[entTgtIndex];  
                
                tmpPendingDownEdges.add(tempEdge); 
                orientation[tempEdge.index()] = tempEdge.getTarget() != entTgt; 
                entTgt = tempEdge.getOpposite(entTgt);
                entTgtIndex = entTgt.index();
                goUp = false;
            }
            if(entSrc != entTgt) {
                
                tempEdge = treeParentEdges[entSrcIndex];
                
                // go up in tree one level
                joinPathList.add(tempEdge); 
                joinEdgeIndex = tempEdge.index(); 
                orientation[joinEdgeIndex] = tempEdge.getSource() != entSrc; 
                entSrc = tempEdge.getOpposite(entSrc);
                entSrcIndex = entSrc.index();
                
                goUp = true;
                continue;
            }
            break; // join node found
        }
    
        // add reversed pending down edges
        for(int i = tmpPendingDownEdges.size()-1; i>=0; i--) {
            joinPathList.add(tmpPendingDownEdges.get(i)); 
        }
        
        return entSrc;
    }
    
 
	
	private boolean isCrossing(Edge enter, Node leavingTgt) {
	    // The root has the largest post number and never lies below a tree edge. So this is true
	    // exactly when the node lies outside the subtree below the tree edge.
	    return !isInSubtree(enter, leavingTgt, this.root);
	}
	
	/**
	 * Returns true if exactly one of <tt>test</tt> and <tt>cutNode</tt> lies
	 * in the subtree below the tree edge <tt>testEdge</tt>.
	 * @param testEdge the tree edge whose lower subtree is checked.
	 * @param test candidate node for lying in subtree or not.
	 * @param cutNode the node to compare with
	 */
	private boolean isInSubtree(Edge testEdge, Node test, Node cutNode) {
        return overlapsRange(testEdge.getTarget().index(), testEdge.getSource().index(), test.index(), cutNode.index());
    }
	
    private boolean overlapsRange(int node1Index, int node3Index, int from, int to){

	    int node1Post;
	    int node1Pre;

	    // The lower end of a tree edge is finished first in the DFS, so it has the smaller post
	    // number.
	    if(treePostNumbers[node1Index] > treePostNumbers[node3Index]){
	        node1Post = treePostNumbers[node3Index]; node1Pre = treePreNumbers[node3Index];
	    }else{
	        node1Post = treePostNumbers[node1Index]; node1Pre = treePreNumbers[node1Index];
	    }

	    // Both values are post numbers. They are tested against the [pre, post] range of the lower
	    // end of the tree edge. The result is true when exactly one of the two nodes lies inside
	    // that range.
	    int secondPreOrder = treePostNumbers[from];
	    int secondPostOrder = treePostNumbers[to]; 
	    
	    if ((node1Pre <= secondPostOrder && node1Pre <= secondPreOrder
	            && node1Post >= secondPreOrder && node1Post >= secondPostOrder)
					|| ((node1Pre > secondPostOrder)
	                        || (node1Post < secondPostOrder))
	                && ((node1Pre > secondPreOrder) || (node1Post < secondPreOrder))){
	        	
			    return false;
	    }else{
	        return true;
	    }
	}
		
	/**
	 * Replaces the leaving tree edge by the entering edge: updates the cut
	 * values along the cycle closed by the entering edge, reverses the tree
	 * path up to the leaving edge and renumbers the affected subtree.
	 * 
	 * @param leaveEdge the leaving edge
	 * @param enterEdge the entering edge
	 */
	private void exchangeEdges(Edge leaveEdge, Edge enterEdge) {
	    Edge tmpEdge;

	    scratchList.clear();
	    
	    int enterEdgeIndex = enterEdge.index();
	    int leaveEdgeIndex = leaveEdge.index();
	    
	    Node cutSource; 
	    
	    //this is the lowest common ancestor (join node) for the two nodes of enterEdge
		Node joinNode;
			
	    Node enterSource = enterEdge.getSource();
	    
	    Node enterTarget = enterEdge.getTarget();
		
	    
	    // Here enterTarget lies outside the leaving edge's lower subtree, so enterSource is inside
	    // and its path is reversed. Flipped marks edges that point against the walk from the first
	    // to the second argument of findJoinNode. The entering edge closes that walk: it points
	    // against it here and along it in the other branch.
	    if (isCrossing(leaveEdge, enterTarget)) {
	        cutSource = enterSource;
	        flipped[enterEdgeIndex] = true;
			joinNode = findJoinNode(enterSource, enterTarget, scratchList, flipped);
	    }
	    else {
			cutSource = enterTarget;
			flipped[enterEdgeIndex] = false;
			joinNode = findJoinNode(enterTarget, enterSource, scratchList, flipped);
	    }
	    
	    // new parent edge of the current path node
	    Edge parentEdge = enterEdge;
	    
	    // true while the tree path below the leaving edge is being reversed
	    boolean inversed = true;
	    
	    int leaveEdgeCutValue = cutValues[leaveEdgeIndex];
		
	    // Flipped is never cleared. Only the entries of the entering edge and of the path edges
	    // are read, and this call writes all of them first.
	    boolean dirLeave = flipped[leaveEdgeIndex];
	    
	    int entSrcToCutSrc = cutSource.index();

	    int j = 0;
		
	    // this block is for flipping tree edges and changing the cut value
	    while(j < scratchList.size()){
	        tmpEdge = (Edge) scratchList.get(j);
	        int tmpEdgeIndex = tmpEdge.index();
	        
	        if(flipped[tmpEdgeIndex] == dirLeave){
	            cutValues[tmpEdgeIndex] -= leaveEdgeCutValue;
	        }
	        else {
	            cutValues[tmpEdgeIndex] += leaveEdgeCutValue;
	        }
	       
	        // Reverses the tree path from cutSource up to the leaving edge. Each node on it takes
	        // the previous path edge as its parent edge, starting with the entering edge. The
	        // edge's forward cell moves from the former parent's child list to the node's own; the
	        // leaving edge's cell is only removed.
	        if(inversed){
			    //in this step new parent edges are set
			    treeParentEdges[entSrcToCutSrc] = parentEdge;
			    
			    int childIndex = entSrcToCutSrc;
			    cutSource = tmpEdge.getOpposite(cutSource);
			    entSrcToCutSrc = cutSource.index();
			    
			    //remove the cell from the list of the former parent
			    ListCell cell = forwardCells[tmpEdgeIndex];
			    childLists[entSrcToCutSrc].remove(cell);
			   
			    if(tmpEdge != leaveEdge){
				        childLists[childIndex].append(cell);
				        cell.targetNode = entSrcToCutSrc;
				        parentEdge = tmpEdge;
			    } else {
					inversed = false;
			    }
	      	}
	        
	    	j++;
	    }
	    
	    // set new cut value for the enter edge
	    cutValues[enterEdgeIndex] = (
	    		flipped[leaveEdgeIndex] == flipped[enterEdgeIndex]
				? -leaveEdgeCutValue
				: leaveEdgeCutValue
				);
		
	    //update tree
	    inTree[leaveEdgeIndex] = false;
	    inTree[enterEdgeIndex] = true;

	    treeEdges.remove(this.backwardCells[leaveEdgeIndex]);
	    treeEdges.append(this.backwardCells[enterEdgeIndex]);
	    
	    int joinNodeIndex = joinNode.index();
	    
	    ListCell forwardCell = this.forwardCells[enterEdgeIndex];
	    
	    // The end of the entering edge inside the leaving edge's subtree now hangs below the other
	    // end. Renumbering starts at the join node with its old pre number and depth, because the
	    // set of nodes below it is unchanged and the numbers outside its subtree stay valid. The
	    // cut node's subtree is shifted so the entering edge becomes tight.
	    if(isCrossing(leaveEdge, enterSource)){
	    	forwardCell.targetNode = enterTarget.index();
	        childLists[enterSource.index()].append(forwardCell);

	        startTreeNumbering(joinNode, enterTarget, treePreNumbers[joinNodeIndex], treeDepths[joinNodeIndex]);
	        
	    } else {
	    	forwardCell.targetNode = enterSource.index();
	        childLists[enterTarget.index()].append(forwardCell);
	        
	        startTreeNumbering(joinNode, enterSource, treePreNumbers[joinNodeIndex], treeDepths[joinNodeIndex]);
	    }
	}

	
	/**
	 * Scans the tree edges cyclically for one with a negative cut value.
	 */
	private Edge nextCandidateEdge() {
        int[] cutArray = this.cutValues;
        ListCell cursor = this.scanCursor;
	    int maxCount = 0;
		int max = nodeCount;

	    // The tree has nodeCount-1 edges, so nodeCount steps with wrap-around inspect each tree
	    // edge at least once. Resuming after the last hit spreads the choice of leaving edges over
	    // the tree.
	    while(maxCount++ < max){
    		
    		if(cursor == null) cursor = this.treeEdges.head;
    	
    		if (cutArray[cursor.index] < 0) {
				Edge returnEdge = cursor.edge;
				this.scanCursor = cursor.next;
				return returnEdge;
	        }
	    	
	    	cursor = cursor.next;
	    }
    
	    this.scanCursor = cursor;
	  
	    return null;

	}
	
	private Edge findMinSlackEdge(Edge treeEdge){
		int minIndex = -1;
		int minDelta = Integer.MAX_VALUE;
		
		int sourceIndex = treeEdge.getSource().index();
		int targetIndex = treeEdge.getTarget().index();
		
	    int treeEdgeTgtPost = treePostNumbers[targetIndex];
		int snapshotCutPost, snapshotCutPre;
	    //numbers of the end node of the tree edge which lies in the lower subtree
	    if(treePostNumbers[sourceIndex] > treePostNumbers[targetIndex]){
			snapshotCutPost = treePostNumbers[targetIndex];
			snapshotCutPre = treePreNumbers[targetIndex];
	    }else{
			snapshotCutPost = treePostNumbers[sourceIndex];
			snapshotCutPre = treePreNumbers[sourceIndex];
		}	                

		int[] sources = this.edgeSources;
		int[] targets = this.edgeTargets;
		int[] ranks = this.nodeRanks;
		int[] mins = this.minLengths;
		
		int eIndex = edgeCount-1;
		
        while(eIndex >= 0){
			int ss = sources[eIndex];
			int st = targets[eIndex];
			
	        int slack = ranks[st] - ranks[ss] - mins[eIndex];
	        
	        if(minDelta > slack){
	            
	        	int sourcePost = treePostNumbers[ss];
	        	int targetPost = treePostNumbers[st];
	        	
	        	//the edge must cross the cut of the tree edge in the right direction
	        	if ((snapshotCutPre > targetPost || snapshotCutPost < targetPost
	        			|| (snapshotCutPre > sourcePost || snapshotCutPost < sourcePost)
	        			&& (snapshotCutPre > treeEdgeTgtPost || snapshotCutPost < treeEdgeTgtPost))
	        		&& (snapshotCutPre <= targetPost && snapshotCutPost >= targetPost
	        			|| snapshotCutPre <= sourcePost && snapshotCutPost >= sourcePost
	        			&& snapshotCutPre <= treeEdgeTgtPost && snapshotCutPost >= treeEdgeTgtPost)){
	        		
	        		minIndex = eIndex;
	        		minDelta = slack;
	        	}
			}
			eIndex--;
		}
        
        return edges[minIndex];
	}

	
	/** 
	 * Shifts the ranks so that the minimal rank is zero.
	 * @return the maximal rank plus one
	 */
	private int normalizeRanks(){

	    // Example: ranks 3, 5, 4 become 0, 2, 1, and 3 is returned.
	    int min = Integer.MAX_VALUE;
	    int max = Integer.MIN_VALUE + 1;
		
		int i=0;
		
	    while(i < nodeRanks.length){
			int value = nodeRanks[i];
	        if(min > value){
			    min = value;
			}
	        if(max < value){
			    max = value;
			}
			
			i++;
	    }

	    if(min != 0){
			
			for(i=0;i < nodeRanks.length; i++){
				nodeRanks[i] -= min;
			}
			
	        max -= min;
	    }

	    return (max+1);
	}
	
	/**
	 * Debug check of the tree and the ranking, prints each inconsistency found.
	 */
	private void checkConsistency(){
		
		NodeList queue = new NodeList();
	    queue.add(root);
	    boolean consistent = true;
	    
	    boolean[] visited = new boolean[nodeCount];

	    
	    while(true){
	    	if(queue.isEmpty()) break;
	    	
	    	Node peek = queue.popNode();
	    	// A node reached twice means the child lists contain a cycle.
	    	visited[peek.index()] = true;
	    	
	    	ListCell currentCell = this.childLists[peek.index()].head;
	
	    	while(true){
	    		if(currentCell == null) break;
	    		
	    		Edge currentPeek = this.edges[currentCell.index];
	    		queue.pushNode(currentPeek.getOpposite(peek));
	    
	            if (treeParentEdges[currentPeek.getOpposite(peek).index()] != currentPeek) {
	            	consistent = false;
					System.out.println("Parent inconsistent");
	    		}
	            
	            if(this.inTree[currentCell.index] == false){
	            	consistent = false;
					System.out.println("treeEdge mark inconsistent");
	            }
	            
	            if(visited[currentPeek.getOpposite(peek).index()] == true) {
	            	consistent = false;
					System.out.println("Loop !");
	    		}

	            if(nodeRanks[currentPeek.getTarget().index()]-nodeRanks[currentPeek.getSource().index()]-minLengths[currentPeek.index()] != 0){
	            	consistent = false;
					System.out.println("Slack int Tree != 0");
	            } 
	            
	            currentCell = currentCell.next;
	    	}
	    }
	    
	    
		//non-feasibility test
	    int slack;
	    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()){
	        slack = nodeRanks[ec.edge().getTarget().index()] - nodeRanks[ec.edge().getSource().index()]
								- minLengths[ec.edge().index()];
	        if(slack < 0){
				consistent = false;
	            System.out.println("Slack < 0");
	        }
	    }
	    
	    
	    //all nodes must have been reached
		int dfsIndex = 0;
		
	    while(dfsIndex < nodeCount){
	    	if(visited[dfsIndex] == false){
            	consistent = false;
				System.out.println("Node not visited !");
	    	}
			
			dfsIndex++;
	    }
	    
	    System.out.println("Conistent:"+consistent);
	}
	
	
	/**
	 * Index is the edge index. targetNode is the child end, set for cells in child lists.
	 */
	final static class ListCell {
	    ListCell next;
	    ListCell prev;
	    final int index;
	    int targetNode;
	    final Edge edge;
	    
	    ListCell(int index, Edge edge){
	    	this.index = index;
	        this.edge = edge;
	    }
	}
	
	final static class CellList{
	    public ListCell head;
	    public ListCell tail;
	    
	    public void append(ListCell listCell){
	        // Cells move between lists during exchanges, so their old links are dropped first.
	        listCell.prev = null;
	        listCell.next = null;
	        
	        if(tail == null){
	            tail = listCell;
	            head = listCell;
	            return;
	        }
	        
	        tail.next = listCell;
	        listCell.prev = tail;
	        tail = listCell;
	        
	    }
	    
	    /**
	     * The cell must be in this list. Its own prev and next are left untouched; append resets
	     * them.
	     */
	    public void remove(ListCell listCell) {
	        if(listCell != head) {
	            listCell.prev.next = listCell.next;
	        }
	        else {
	            head = listCell.next;
	        }
	        if(listCell != tail) {
	            listCell.next.prev = listCell.prev;
	        }
	        else {
	            tail = listCell.prev;
	        }
	    }

		public void clear(){
			// The cells themselves are not unlinked.
			tail = head = null;
		}
	}
}
