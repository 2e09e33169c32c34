/*
 * Computes a minimum-cost flow with integer capacities, costs and supplies by capacity scaling
 * with successive shortest paths. solve first calls init to copy the providers into index-keyed
 * arrays. It then adds an unbounded, high-cost edge pair between the graph's root node and every
 * other node, and saturates and reverses negative-cost edges so every search cost starts
 * nonnegative. Each phase halves D and moves at least D units at a time from surplus to deficit
 * nodes along heap-based shortest paths (shortestPath with Heap and Node) under reduced costs from
 * the shared potentials array. Afterwards the reversals and added edges are undone, flows and
 * shifted potentials are written out, and verbose mode checks for negative cycles with
 * hasNoNegativeCycle.
 */
package mincost.flow;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.GraphException;
import app.graph.LinkedItemList;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.tree.PathLengths;
import app.util.Timer;
import graph.layout.queue.Canceler;

public class MinCostFlow {
  private Graph graph;
  private int[] lowerCaps;   // edgeWeights of flow  
  private int[] upperCaps;   // edgeWeights of flow
  private int[] costs;       // edgeWeights of flow
  private int[] supplies;    // nodeWeights (Supply)
  /**
   * Scratch per-node distances shared by shortestPath and hasNoNegativeCycle; in both,
   * Integer.MAX_VALUE marks a node not yet reached.
   */
  private int[] distances;   // nodeWeights (Distance)
  private int[] potentials;  // nodeWeights (Potential) 
  /**
   * Flow per edge index, measured above the lower capacity and, for reversed negative-cost edges,
   * in the reversed direction; solve converts it to real flow before writing flowMap.
   */
  private int[] flows;
  private int edgeCount;
  private int nodeCount;
  private int infinity;

  private Statistics statistics = new Statistics();
  private boolean verbose = false;
  private boolean running = true;

  /**
   * heap, nodes, scanOrder and scanCount are sized in init and reused by each shortestPath call;
   * nodes holds one wrapper per graph node index.
   */
  private Heap heap;
  private Node[] nodes;
  private int[] scanOrder;
  private int scanCount;

  public MinCostFlow() {}

  public String getStatistics() {
    return statistics.toString();
  }

  public void setVerbose(boolean v) {
    verbose = v;
  }

  public void cancel(Canceler c) {
    running = false;
  }

  /**
   * Returns the total cost, the sum of flow times cost over the original edges, and fills flowMap
   * and, when non-null, potentialMap. Throws when flow remains on the added edges, meaning the
   * supplies cannot be routed over the original edges alone.
   */
  public int solve(Graph graph, DataProvider lowerCaps, 
		   DataProvider upperCaps, DataProvider costs, 
		   DataProvider supplies, EdgeMap flowMap, 
		   NodeMap potentialMap) {
    int abort = Flags.interruptFlag;
    statistics.reset(); // this will also start the timer
    init(graph, lowerCaps, upperCaps, costs, supplies);

    int maxEdgecost = 0;  
    int maxCapacity = 0;  
    int ecost;
    EdgeCursor ec1 = this.graph.edges();
    while (ec1.ok()) {
      int edge = ec1.edge().index();
      if ((ecost = Math.abs(this.costs[edge])) >maxEdgecost)
	maxEdgecost = ecost;
		
      if (this.upperCaps[edge] >maxCapacity) 
	maxCapacity = this.upperCaps[edge];
 
      ec1.next();
      if (abort != 0) {LinkedItemList.debugMode = !LinkedItemList.debugMode; break;}
    }

    // Guards maxEdgecost * nodeCount below; for example with 1000 nodes the limit is 2147483, so a
    // cost of 3000000 throws.
    if ((Integer.MAX_VALUE/nodeCount) < maxEdgecost) 
      throw new RuntimeException("Internal error: maxPathCost overflow!");

    // A path of original edges has at most nodeCount - 1 edges, each costing at most maxEdgecost,
    // so an added edge costs more than any such path and is used only when no real route exists.
    int maxPathCost = maxEdgecost * nodeCount;
  
    int excess[];

    /* Connect a special node with all other nodes in both directions */
    EdgeList specialEdges = new EdgeList();
    // The node returned by rootNode() becomes the hub; each other node gets one edge to it and one
    // from it.
    app.graph.Node impNode = this.graph.rootNode();
    NodeCursor nc = this.graph.nodes();
    while (nc.ok()) {
      app.graph.Node n = nc.node();
      if (n != impNode) {
            specialEdges.add(this.graph.createEdge(n, impNode));
            specialEdges.add(this.graph.createEdge(impNode, n));
          }

      nc.next();
      if (abort != 0) {break;}
    }

    // Refreshed so edgeCount and the arrays below also cover the added edges.
    this.edgeCount = this.graph.edgeCount();
    potentials = new int[nodeCount];
    flows = new int[edgeCount];
    excess = new int[nodeCount];

    // backEcap is the capacity still unused in the edge's own direction and flows the amount sent,
    // so backEcap plus flows always equals resEcap through saturation, clearing and augmentation.
    Edge[] preEdge = new Edge[nodeCount]; 
    int[]  resEcap = new int[edgeCount]; 
    int[]  resEcost = new int[edgeCount];
    int[]  backEcap = new int[edgeCount];
    
    /* Calculate the imbalance at first, and the max. imbalance(maxCapacity). */
    nc = this.graph.nodes();
    // maxCapacity is raised to the largest absolute supply as well, so it bounds every amount that
    // may need to move.
    while (nc.ok()) {
      int node = nc.node().index();
      int abs;
      if ((abs = Math.abs(this.supplies[node])) > maxCapacity)
	maxCapacity = abs;

      excess[node] = this.supplies[node];
      nc.next();
      if (abort != 0) {break;}
    }

    /* set resEcap, resEcost, backEcap for special edges */
    ec1 = specialEdges.cursor();
    while (ec1.ok()) {
      int edge = ec1.edge().index();
      resEcap[edge] = Integer.MAX_VALUE;
      resEcost[edge] = maxPathCost;
      backEcap[edge] = Integer.MAX_VALUE;
 
      ec1.next();
      if (abort != 0) {break;}
    }

    EdgeList negArcs = new EdgeList();
    ec1 = this.graph.edges();
    while (ec1.ok()) {
      Edge edge = ec1.edge();
      int ei = edge.index();
      int source = edge.source().index();
      int target = edge.target().index();    

      // Only original edges pass, so the input-sized lowerCaps, upperCaps and costs arrays are
      // read only at their own indices.
      if (resEcap[ei] != Integer.MAX_VALUE) {
	resEcap[ei] = this.upperCaps[ei];
	resEcost[ei] = this.costs[ei];

	// The lower capacity is treated as already sent; for lower 2 on u->v, excess[u] drops by 2,
	// excess[v] rises by 2 and 2 leaves the residual capacity.
	if (this.lowerCaps[ei] != 0) {
	  excess[source] -= this.lowerCaps[ei];
	  excess[target] += this.lowerCaps[ei];
	  resEcap[ei] -= this.lowerCaps[ei];
	}

	backEcap[ei] = resEcap[ei];
	// A negative-cost edge starts fully used: for u->v with capacity 4 and cost -3, excess[u] -= 4
	// and excess[v] += 4, and the edge becomes v->u with cost 3, where sending x means undoing x
	// of the 4 units.
	if (resEcost[ei] < 0) {
	  negArcs.add(edge);
	  excess[source] -= resEcap[ei];
	  excess[target] += resEcap[ei];
	  resEcost[ei] = -resEcost[ei];
	  this.graph.reverse(edge);
	}
      }
 
      ec1.next();
      if (abort != 0) {break;}
    }

    /* initial scaling value: the smallest power of two above maxCapacity*edgeCount/nodeCount^2 */
    int D =1;
    // edgeCount already counts the added edges here; with maxCapacity 100, 50 edges and 10 nodes
    // the estimate is 50, so D ends at 64 and phases run 64, 32, ..., 1.
    int maxFlowEstimate = maxCapacity * edgeCount / (nodeCount * nodeCount);
    while (maxFlowEstimate >= D) {
      D *= 2;
    }

    /* refinement loop */
    for (; D > 0; D>>=1) {
      /* loop of this refinement */
      statistics.scalings++;

      /* foreach e in E saturate or clear the edge depending on its reduced cost */
      EdgeCursor ec = this.graph.edges();
      while (ec.ok()) {
	Edge edge  = ec.edge();
	int ei = edge.index();
	int source = edge.source().index();
	int target = edge.target().index();    
	// Reduced cost of the edge under current potentials; for cost 3 and potentials 0 at source and
	// 5 at target it is -2.
	int pathCost = resEcost[ei] + 
	  potentials[source] - potentials[target];

	/* Adjust flow which is to large from previous phase... */
	if (backEcap[ei] >= D && pathCost < 0) {
	  excess[target] += backEcap[ei];
	  excess[source] -= backEcap[ei];
	  flows[ei] = resEcap[ei];
	  backEcap[ei] = 0;
	} else if (flows[ei] >= D && pathCost > 0) { 
	  excess[source] += flows[ei];
	  excess[target] -= flows[ei];
	  flows[ei] = 0;
	  backEcap[ei] = resEcap[ei];
	}

	ec.next();
	if (abort != 0) {break;}
      }

      nc = this.graph.nodes();
      while (nc.ok()) {
	app.graph.Node i = nc.node();
	int n_i = i.index();
	// Keeps routing from node i while it still has a surplus of at least D.
	while (excess[n_i] >= D) {
	  statistics.augmentations++;
	  app.graph.Node j = shortestPath(i, D, resEcost, backEcap, 
					   flows, excess, preEdge);

	  // No node with deficit at least D is reachable, so i keeps its excess in this phase.
	  if (j == null)
	    break;

	  int n_j = j.index();
	  int delta = excess[n_i];
	  /* Find maximal delta for augmentation */
 
	  Edge edge;
	  int cap;
	  app.graph.Node gn = j;
	  // Walks preEdge from j back to i and takes the smallest residual amount: unused capacity for
	  // arcs used forward, sent flow for arcs used backward.
	  while (gn != i) {
	    edge = preEdge[gn.index()];
	    if (gn == edge.target()) {
	      cap = backEcap[edge.index()];
	      gn = edge.source();
	      if (abort != 0) {cap = flows[edge.index()]; gn = edge.target();}
	    } else {
	      cap = flows[edge.index()];
	      gn = edge.target();
	    }
	    if (cap < delta) 
	      delta = cap;
	  }
 
	  // Delta is also capped by j's deficit; with excess[i] 10, path capacities 6 and 8 and
	  // excess[j] -4, delta is 4.
	  if (delta > (-excess[n_j])) 
	    delta = (-excess[n_j]);

	  /* Augment Flow from i to j */
	  gn = j;
	  // Applies delta along the same path; each edge moves delta between backEcap and flows,
	  // keeping their sum unchanged.
	  while (gn != i) {
	    edge = preEdge[gn.index()];
	    int ei = edge.index();
	    if (gn == edge.target()) { /* Edge points in opposite direction */
	      flows[ei] += delta;
	      backEcap[ei] -= delta;
	      gn = edge.source();
	    } else {
	      flows[ei] -= delta;
	      backEcap[ei] += delta;
	      gn = edge.target();
	    }

	    if (abort != 0) {break;}
	  } 

	  excess[n_i] -= delta;
	  excess[n_j] += delta;
	  if (abort != 0) {break;}
	}

	nc.next();

	if (abort != 0) {break;}
      }
    } 

    // Converts flow on reversed edges back to the original direction, for example resEcap 4 and
    // flows 1 gives 3, and restores the orientation.
    ec1 = negArcs.cursor();
    while (ec1.ok()) {
      Edge edge  = ec1.edge();
      int ei = edge.index();
      flows[ei] = resEcap[ei]-flows[ei];
      this.graph.reverse(edge);
      ec1.next();
      if (abort != 0) {break;}
    }

    /* check if a feasible flow for specialEdges is reached */
    ec1 = specialEdges.cursor();
    // Any flow left on an added edge means part of the supply could only be met through the hub
    // node.
    boolean feasible = true;
    while (ec1.ok()) {
      Edge edge  = ec1.edge();
      if (flows[edge.index()] != 0) {  
	feasible = false;
      }

      ec1.next();
      if (abort != 0) {break;}
    }

    /* remove the special edges again */
    ec1 = specialEdges.cursor();
    // The added edges are removed before results are written, so the loops below see only original
    // edges.
    while (ec1.ok()) {
      Edge edge  = ec1.edge();
      this.graph.removeEdge(edge);

      ec1.next();
      if (abort != 0) {break;}
    }

    if (abort != 0 || feasible) {
      int mcFlow = 0;  
      Edge edge;
      int edgeFlow;
      int edgeCost;
      int edge_no;
      /* If no infeasible flow is rest in flows ... */
      int smallest = Integer.MAX_VALUE;

      // Adds back the lower capacity removed earlier, then accumulates flow times original cost.
      for (ec1 = this.graph.edges(); ec1.ok(); ec1.next()) {
	edge = ec1.edge();
	edge_no = edge.index();
	flows[edge_no] += this.lowerCaps[edge_no];
	edgeFlow = flows[edge_no];
	edgeCost = this.costs[edge_no];
	mcFlow += edgeFlow*edgeCost; 
	flowMap.set(edge, edgeFlow);

	if (abort != 0) {break;}
      } 

      /* find the smallest Potential */
      for (int u = 0; u < nodeCount; u++) {
	if (potentials[u] < smallest) 
	  smallest = potentials[u];

	if (abort != 0) {break;}
      }
 
      if (potentialMap != null) {	    
	NodeCursor gnc = this.graph.nodes();
	while (gnc.ok()) {
	  app.graph.Node gn = gnc.node();
	  // Potentials are shifted so the smallest is zero, for example -7, -2 and 0 become 0, 5 and
	  // 7.
	  potentialMap.set(gn, potentials[gn.index()] - smallest);
	  gnc.next();
	  if (abort != 0) {return mcFlow;}
	}
      }

      // marked records nodes already reached by a Bellman-Ford run, so each later start covers
      // only nodes not yet seen.
      if (verbose) {    
	int[] marked = new int[nodeCount];
	for (int i = 0; i < nodeCount; i++) {
	  if (marked[i] == 0 && !hasNoNegativeCycle(i, marked))
	    throw new RuntimeException("Internal error: negative cost cycle found!");

	  if (abort != 0) {return mcFlow;}
	}
      }

      statistics.recordTime();
      return mcFlow;
    } 

    throw new RuntimeException("Internal error: no feasible flow found!");
  }

  /**
   * Passes the graph's default data provider as the lower capacities.
   */
  public int solve(Graph g, DataProvider upperCaps, 
		   DataProvider costs, DataProvider supplies, 
		   EdgeMap edgeFlows, NodeMap potentials) {
    return solve(g, g.defaultDataProvider(), upperCaps, costs, 
		 supplies, edgeFlows, potentials);
  }

  public int solveBetween(Graph graph, app.graph.Node source,
                           app.graph.Node target, DataProvider upperCaps, 
                           DataProvider costs, EdgeMap flowMap, 
                           NodeMap potentials) {
    // The maximum flow under upperCaps becomes the supply at source and the demand at target.
    int length = PathLengths.pathLengthBetween(graph, source, target, 
                                                upperCaps, flowMap);
    // The value from pathLengthBetween becomes supply at source and equal demand at target.
    NodeMap specialNodeMap = graph.newNodeMap();
    specialNodeMap.set(source, length);
    specialNodeMap.set(target, -length);
    return solve(graph, upperCaps, costs, specialNodeMap, flowMap, potentials);
  }

  /**
   * Copies costs, capacities and supplies into arrays indexed by element index, rejects negative
   * capacities, lower above upper and infinite lower capacity, and allocates the search
   * structures.
   */
  private void init(Graph graph, DataProvider lowerCaps,
		    DataProvider upperCaps, DataProvider edgeWeights, 
		    DataProvider supplies) {
    int abort = Flags.interruptFlag;
    this.graph = graph;
    edgeCount = this.graph.edgeCount();
    nodeCount = this.graph.nodeCount();
    this.lowerCaps= new int[edgeCount];
    this.upperCaps= new int[edgeCount];
    this.costs= new int[edgeCount];
    this.supplies= new int[nodeCount];
    this.distances = new int[nodeCount];	
    this.heap = new Heap(nodeCount);
    nodes = new Node[nodeCount];    
    this.scanOrder = new int[nodeCount];
    
    int supply = 0;
    // For supplies 5, -3 and -2, infinity ends at 6.
    infinity = 1;

    NodeCursor nc = this.graph.nodes();
    while (nc.ok()) {
      app.graph.Node node = nc.node();
      int n = node.index();
      nodes[n] = new Node(node, n);   
      supply += (this.supplies[n] = supplies.getInt(node));
      if (this.supplies[n] > 0)
	infinity += this.supplies[n];
      
      nc.next();
      if (abort != 0) {break;}
    }
    
    // An unbalanced total only warns; solving continues and the feasibility check decides the
    // outcome.
    if (supply != 0) 
      System.err.println("Warning: supply constraint broken!");

    EdgeCursor ec = this.graph.edges();
    while (ec.ok()) {
      Edge edge = ec.edge();
      int e = edge.index();
      this.costs[e] = edgeWeights.getInt(edge);
      // With no lower provider the array keeps its zero defaults.
      if (lowerCaps != null)
	this.lowerCaps[e] = lowerCaps.getInt(edge);
      this.upperCaps[e] = upperCaps.getInt(edge);
        
      if ((this.lowerCaps[e] < 0)
	  || (this.upperCaps[e] < 0))
	throw new GraphException("found negative capacity");
          
      if (this.lowerCaps[e] > this.upperCaps[e])
	throw new GraphException("found lCap > uCap");

      // Unbounded upper capacity is replaced by the finite infinity value so later sums stay
      // integers.
      if (this.upperCaps[e] == Integer.MAX_VALUE) {
	this.upperCaps[e] = infinity;	
	if (this.lowerCaps[e] == Integer.MAX_VALUE) {
	  throw new GraphException("found infinite lCap");
	}
      }
 
      ec.next();
      if (abort != 0) {break;}
    }
  }

  /**
   * Searches from src over arcs with at least D residual capacity using reduced costs, stops at
   * the first settled node with deficit at least D, records the reaching arcs in preEdge and
   * updates potentials; returns null when none is reachable.
   */
  private  app.graph.Node shortestPath(app.graph.Node src, int D, 
			     int[] resEcost, int[] backEcost, 
			     int[] flows, int[] excess, Edge[] preEdge) {
    int abort = Flags.interruptFlag;
 
    // Resets all distances so Integer.MAX_VALUE can mark nodes never inserted in the heap.
    for (int i = 0; i < nodeCount; i++) {
      distances[i] = Integer.MAX_VALUE;
      
      if (abort != 0) {break;}
    }
    app.graph.Node endPoint = null;
    int s = src.index();
    distances[s] = 0;
    heap.clear();
    heap.insert(0, nodes[s]);
    int cost = -1;
    scanCount = 0;
    
    while (!heap.isEmpty()) {
      statistics.extractMins++;

      /* u = extract_min(Q) */
      Node minNode = heap.peek();
      heap.remove(minNode);
      app.graph.Node n = minNode.vertex;
      int i = minNode.index;
      // scanOrder lists settled nodes in order, including the returned endpoint.
      scanOrder[scanCount++] = i;
        
      /* has a node with excess (< -D) been found? */
      if (excess[i] <= -D) {
	endPoint = n;
	break;
      }
      
      // Adding back the potential of i lets the next lines form a reduced distance for each
      // neighbour.
      int nDist = distances[i] + potentials[i];
      /* foreach (u,v) in E if (c(u,v) > 0) */
      Edge edge;
      
      for (edge = n.firstOutEdge(); edge != null;        
	   edge = edge.nextOutEdge()) {
	int ei = edge.index();
	if (abort != 0) break;
        
	// Forward use of an out-edge needs at least D unused capacity.
	if (backEcost[ei] >= D) {
          
	  /* && (v in Q) */
	  int j = edge.target().index();
	  cost = nDist - potentials[j] + resEcost[ei];
	  if (cost < distances[j]) {
            
	    // A never-reached node is inserted; one already in the heap gets its key lowered.
	    if (distances[j] == Integer.MAX_VALUE) {
	      heap.insert(cost, nodes[j]);
	      if (abort != 0) heap.decreaseKey(nodes[j], cost);
	    } else {
	      heap.decreaseKey(nodes[j], cost);
	      
	    }
            
	    /* d[v] <- d[u] + w(u,v)         */
	    distances[j] = cost;
	    
	    /* p[v] <- u                     */
	    preEdge[j] = edge;
	  }
	}
      }
      
      // In-edges carrying at least D can be used backwards, cancelling flow at negated cost.
      for (edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
	int ei = edge.index();
        
	if (flows[ei] >= D) { 

	  /* && (v in Q) */
	  int j = edge.source().index();
          
	  cost = nDist - potentials[j] - resEcost[ei];
	  if (cost < distances[j]) {
            
	    if (distances[j] == Integer.MAX_VALUE) {
	      heap.insert(cost, nodes[j]);
	      if (abort != 0) heap.decreaseKey(nodes[j], cost);
	    } else 
	      heap.decreaseKey(nodes[j], cost);
            
	    /* d[v] <- d[u] + w(u,v)         */
	    distances[j] = cost;
	    
	    /* p[v] <- u                     */
	    preEdge[j] = edge;
	  }
	}
      }
    }
    // Each settled node gets its distance minus the endpoint's distance added, so the endpoint's
    // potential is unchanged and earlier-settled nodes lose at least as much as later ones.
    if (endPoint != null) {
      int endNodeDist = distances[endPoint.index()];
      for (int j = scanCount - 1; j >= 0; j--) {
	int sn = scanOrder[j];
	potentials[sn] += distances[sn] - endNodeDist;
	if (abort != 0) {break;}
      }
    }
    
    return endPoint;
  }
  
  /*
    Bellman-Ford algorithm
    */
  private boolean hasNoNegativeCycle(int startNode, int[] marked) {
    int abort = Flags.interruptFlag;
    // Sets every distance to unreached, then gives startNode distance zero and marks it.
    for (int i = 0; ; i++) {
      if (i >= nodeCount) {distances[startNode] = 0; marked[startNode] = 1; break;}
		
      distances[i] = Integer.MAX_VALUE;

      if (abort != 0) {
        break;
      }
    }

    // Relaxes every residual arc nodeCount times: forward while flow is below upper capacity at
    // cost, backward while flow is above lower capacity at negated cost.
    for (int i = 0; i < graph.nodeCount(); i++) {
      EdgeCursor ec = this.graph.edges();
      for (;;) {
	if (ec.ok()) {
	  Edge edge  = ec.edge();
	  int edge_no = edge.index();
	  int source_no = edge.source().index();
	  int target_no = edge.target().index();    
          
	  if ((flows[edge_no] < upperCaps[edge_no])
	      && (distances[source_no] != Integer.MAX_VALUE)) {
	    int cost = distances[source_no] + this.costs[edge_no];
	    if (distances[target_no] > cost) {
	      distances[target_no] = cost;
	      marked[target_no] = 1;
	    }
	  }

	  if ((flows[edge_no] > lowerCaps[edge_no])
	      && (distances[target_no] != Integer.MAX_VALUE)) {
	    int cost = distances[target_no] - this.costs[edge_no];
	    if (distances[source_no] > cost) {
	      distances[source_no] = cost;
	      marked[source_no] = 1;
	    }
	  }
          
	  ec.next();
	  if (abort != 0) {break;}
	}
	else
	  break;
      }
    }
    // If any residual arc can still shorten a distance after those rounds, a negative-cost cycle
    // is reachable and false is returned.
    for (EdgeCursor ec = this.graph.edges();;) {
      if (ec.ok()) {
	Edge edge  = ec.edge();
	int edge_no = edge.index();
	int source_no = edge.source().index();
	int target_no = edge.target().index();    
        
	if (((distances[source_no] != Integer.MAX_VALUE)
	     && (flows[edge_no] < upperCaps[edge_no])) 
	    && (distances[target_no] > (distances[source_no] + this.costs[edge_no])))
	  return false;
        
	if ((distances[target_no] != Integer.MAX_VALUE)
	    && (flows[edge_no] > lowerCaps[edge_no])) {
	  if (distances[source_no] > (distances[target_no] - this.costs[edge_no])) {

	    return false;
	  }
	}
        
	ec.next();
	if (abort != 0) {break;}
      }
      else
	break;
    }

    return true;
  }
  
  /*
    Auxiliary classes
    */
  private static class Statistics {
    /**
     * Counters incremented by solve and shortestPath; reset restarts the timer and recordTime
     * stores its text only when solve returns normally.
     */
    int extractMins;
    int scalings;
    int augmentations;
    private Timer timer;
    private String timeString;
    
    Statistics() {
      timer = new Timer();
    }

    public void reset() {
      scalings = augmentations = extractMins = 0;
      timeString = "0";
      timer.reset();
      timer.start();
    }
    
    public void recordTime() {
      timeString = timer.toString();
    }
    
    public String toString() {
      return new StringBuffer().append("\nMinCostFlow-Statistics:\n")
        .append("   Time: ").append(timeString).append("\n")
        .append("   Scalings: ").append(scalings).append("\n")
        .append("   Augmentations : ").append(augmentations).append("\n")
        .append("   ExtractMins: ").append(extractMins).toString(); 
                       
    }
  }

  /**
   * A binary min-heap of nodes, ordered by their distance.
   */
  static class Heap {
    /**
     * Heap elements sit in slots 1..size; slot 0 and slot size + 1 hold sentinels.
     */
    private Node[] nodes;
    private int size;
    
    /**
     * Constructs an empty heap with a backing array for the given number of elements.
     *
     * @param size The maximum number of elements this heap can hold.
     */ 
    Heap(int size) {
      // Two extra slots hold the sentinels used by siftUp and siftDown.
      nodes = new Node[size + 2];
      this.size = 0;
    }

    /**
     * Places the vertex in a new last slot and sifts it up; heapPos is kept current so remove and
     * decreaseKey can find it.
     */
    public void insert(int distance, Node vertex) {
      size++;
      vertex.distance = distance;
      vertex.heapPos = size;
      siftUp(size, vertex);
    }

    public void clear() {
      int abort = Flags.interruptFlag;
      for (int i = 1; i <= size; i++) {
        nodes[i] = null;
        if (abort != 0) {
          return;
        }

        if (abort != 0) {
          break;
        }
      }
      size = 0;
    }

    public void siftUp(int pos, Node vertex) {
      int abort = Flags.interruptFlag;
      Node parent;
      // With the vertex in slot 0, the loop stops at the root without a bound check, since the
      // comparison fails at slot 0.
      nodes[0] = vertex;
      parent = nodes[pos / 2];
      while (parent.distance > vertex.distance) {
        nodes[pos] = parent;
        parent.heapPos = pos;
        pos = pos / 2;
        parent = nodes[pos / 2];
        if (abort != 0) {
          return;
        }

        if (abort != 0) {
          break;
        }
      }
      nodes[pos] = vertex;
      vertex.heapPos = pos;
    }

    /**
     * Moves vertex down from pos by repeatedly swapping in the smaller child until neither child
     * is smaller.
     */
    public void siftDown(int pos, Node vertex) {
      int abort = Flags.interruptFlag;
      Node child;
      int insertPos = pos;
      pos = pos << 1;
      // Sentinel value.
      nodes[size + 1] = nodes[size];
      while (pos <= size) {
        child = nodes[pos];
        if (abort != 0) {
          return;
        }

        if ((pos < size) && (nodes[pos + 1].distance < child.distance)) {
          pos += 1;
          child = nodes[pos];
        }
        if (vertex.distance <= child.distance) {
          break;
        }
        nodes[insertPos] = child;
        child.heapPos = insertPos;
        insertPos = pos;
        pos = pos << 1;
        if (abort != 0) {
          break;
        }
      }
      nodes[insertPos] = vertex;
      vertex.heapPos = insertPos;
    }

    /**
     * Uses vertex.heapPos to locate the slot to refill, so the vertex must currently be in this
     * heap.
     */
    public void remove(Node vertex) {
      // The last element gets moved here then resorted.
      Node last = nodes[size];
      nodes[size] = null;
      size--;
      // Only need to do the below if the removed element wasn't the last one. 
      if (vertex != last) {
        // The two cases being if the moved element is currently too low or too high
        // compared to its new neighbours.
        if (last.distance > vertex.distance) {
          siftDown(vertex.heapPos, last);
          if (Flags.interruptFlag == 0) {
            return;
          }
        }
        siftUp(vertex.heapPos, last);
      }
    }
    
    /**
     * Only sifts up, so the new distance must not exceed the old one.
     */
    public void decreaseKey(Node vertex, int distance) {
      vertex.distance = distance;
      siftUp(vertex.heapPos, vertex);
    }
    
    public Node peek() {
      return nodes[1];
    }
    
    public boolean isEmpty() {
      return size == 0;
    }
    
    public int getSize() {
      return size;
    }
  }
  
  /**
   * Heap entry wrapping one graph node with its index, its current key and its slot in the heap.
   */
  static class Node {
    int distance;
    app.graph.Node vertex;
    int index;
    int heapPos; 

    Node(app.graph.Node node, int index) {
      vertex = node;
      this.index = index;
    }
  }

}
