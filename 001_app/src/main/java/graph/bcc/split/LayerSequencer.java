/*
 * Fixes the layering and the cyclic edge order of a graph embedding. doLayout builds a spanning
 * tree order and routes it with a PathRouter. It then splits each node's edges into primary and
 * secondary sides, orients edges that have no level, and optionally adds auxiliary edges.
 * insertHiddenEdges then sets each node's edge order and its first incoming and outgoing edge.
 * Edge levels live in the EdgeRouter given to setContext: 0 means not yet oriented, 1 means the
 * source lies on a lower layer than the target, and 2 means the reverse. getComponents, getTarget
 * and getSource throw until doLayout has finished.
 */
package graph.bcc.split;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.DataProvider;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.util.AbstractPredicate;
import app.util.EdgeLayer;
import layout.planar.Graph;
import layout.planar.PathRouter;
import layout.planar.Planarizer;

/** A planarizer that uses a spanning tree for Layer-Assignment.
 * <p>
 * First a spanning tree is calculated and routed, then the cyclic
 * order of the edges around each node is set from the routed paths.
 */
public class LayerSequencer extends Planarizer implements BccContext {
  
  /**
   * When true, addAuxiliaryEdges connects only pairs whose earlier node is still a source or whose
   * later node is still a sink in the layering. When false, every flag stays true, so every such
   * pair gets an edge.
   */
  private boolean restrictEdges = true;
  
  /**
   * Holds the edge levels and the first incoming and outgoing edge of each node. setContext must
   * supply it before doLayout runs on a non-empty graph, because edgeCosts, resetEdgeFlags and
   * collectReversedEdges all read or write it.
   */
  private EdgeRouter edgeStates = null;
  
  /**
   * Filled by addAuxiliaryEdges and returned by getComponents.
   */
  private EdgeList newEdges; // auxiliary edges
  
  /** edges without a level that got oriented by the layering. */
  private EdgeList reversedEdges;
  
  /** level of an edge as stored by the edge states. */
  private DataProvider edgeCosts;
  
  
  /**
   * Both flags start false, but the constructor switches them to true, so a new instance balances
   * layers and breaks cycles unless told otherwise.
   */
  private boolean balanceLayers = false;
  private boolean breakCycles   = false;
  
  protected DataProvider edgeFilter = null; 
  // filtered edges get a high weight in the path router
  
  
  public LayerSequencer() {
    super();
    
    newEdges = new EdgeList();
    
    setBalanceLayers(true);
    setBreakCycles  (true);
    
    // By default no edge is filtered, so every unit weight is 1 and the sorter sees no filtered
    // edge until setMapping supplies a map.
    edgeFilter = new AbstractPredicate() {
      public boolean getBoolean(Object ref) {
        return false;
      }
    };
    
    // Reads edgeFilter on every call, so setMapping changes these weights as well. A filtered
    // edge weighs as much as 1000 unfiltered ones.
    unitWeights = new EdgeLayer() {
      public int getInt(Object ref) {
        return (edgeFilter.getBoolean(ref))? 1000 : 1;
      }
    };
    
    // The sorter must be an UpwardOrderer, because doLayout casts it to set the edge weights and
    // the filter.
    sorter = new UpwardOrderer();
    ((UpwardOrderer)sorter).setFilter(edgeFilter);
  }
  
  
  public void setBalanceLayers(boolean value) {
    balanceLayers = value;
  }
  
  public boolean getBalanceLayers() { return balanceLayers; }
  
  
  public void setBreakCycles(boolean value) {
    breakCycles = value;
  }
  
  public boolean getBreakCycles() { return breakCycles; }
  
  
  /** the list of auxiliary edges */
  public EdgeList getComponents() {
    // planarized is set only at the end of doLayout, or by its early return for an empty graph.
    if (!planarized)
      throw new RuntimeException("Invalid Execution Order: " +
                                 "call 'assignUpward' first!");
    
    return newEdges;
  }
  
  /**
   * getTarget returns firstVertex and getSource returns lastVertex, with the same guard as
   * getComponents.
   */
  public Node getTarget() {
    if (!planarized)
      throw new RuntimeException("Invalid Execution Order: " +
                                 "call 'assignUpward' first!");
    
    return firstVertex;
  }
  
  public Node getSource() {
    if (!planarized)
      throw new RuntimeException("Invalid Execution Order: " +
                                 "call 'assignUpward' first!");
    
    return lastVertex;
  }
  
  
  /**
   * reversedEdges is created only by collectReversedEdges, so this returns null when breakCycles
   * was off for every run so far.
   */
  public EdgeCursor newCursor() {
    return (reversedEdges != null)? reversedEdges.cursor() : null;
  }
  
  public void setContext(EdgeRouter states) { edgeStates = states; }
  
  
  /**
   * unitWeights sees the new map at once, but the UpwardOrderer gets it only when the next
   * doLayout passes edgeFilter to it again.
   */
  public void setMapping(EdgeMap filter) { edgeFilter = filter; }
  
  /** layer assignment algorithm. */
  public void doLayout(Graph graph) {
    this.embedding = graph;
    // All work is done on the graph of the embedding, which is reset and restored at the end.
    this.graph = graph.getGraph();
    
    // A graph without nodes or edges has nothing to layer. The empty hiddenEdges list and the
    // planarized flag still let the getters work.
    if (this.graph.nodeCount() == 0 || this.graph.edgeCount() == 0) {
      hiddenEdges = new EdgeList();
      planarized  = true;
      
      return;
    }
    
    // Reads the levels live, so later changes made by collectReversedEdges, addAuxiliaryEdges and
    // resetEdgeFlags show up in every later call.
    edgeCosts = new AbstractPredicate() {
      public int getInt(Object ref) {
        return edgeStates.getLevel((Edge)ref);
      } 
    };
    
    
    sorter.setGraph(this.graph);
    
    ((UpwardOrderer)sorter).setEdgeWeight(edgeCosts);
    // The node order is shuffled only when the planarizer runs iteratively.
    sorter.setRandomized(isIterative());
    ((UpwardOrderer)sorter).setFilter(edgeFilter);
    
    // Indexed by node index. The array goes to computeSpanningTree and router.route, and is later
    // read by the orientation, auxiliary edge, sorting and validation steps.
    int[] levels = new int[this.graph.nodeIndexCount()];
    
    PathRouter router = new PathRouter(this.graph, unitWeights);
    NodeList spanningTree = computeSpanningTree(levels, router);
    
    router.route(spanningTree, levels);
    
    hiddenEdges = router.getVisited();
    
    NodeMap primaryEdgeMap   = this.graph.newNodeMap();
    NodeMap secondaryEdgeMap = this.graph.newNodeMap();
    
    partitionEdgesBySide(primaryEdgeMap, secondaryEdgeMap, spanningTree);
    
    // This must come before insertHiddenEdges, whose choice of first incoming and outgoing edges
    // only looks at levels 1 and 2. Auxiliary edges get level 1 directly and do not need this
    // step.
    if (breakCycles) collectReversedEdges(levels);
    
    if (balanceLayers)
      addAuxiliaryEdges(primaryEdgeMap, secondaryEdgeMap, spanningTree, levels);
    
    
    // The router's paths are copied into EdgeLists before the node maps are used to order edges.
    EdgeList primaryPath   = new EdgeList(router.getPrimaryPath().iterator());
    EdgeList secondaryPath = new EdgeList(router.getSecondaryPath().iterator());
    
    insertHiddenEdges
      (primaryPath, secondaryPath, primaryEdgeMap, secondaryEdgeMap, levels);
    
    this.graph.disposeNodeMap(primaryEdgeMap);
    this.graph.disposeNodeMap(secondaryEdgeMap);
    
    // After the embedding is reset, its edges are restored starting from the mirror of the leading
    // edge that insertHiddenEdges picked at sourceNode.
    embedding.reset();
    embedding.restoreEdges(embedding.mirrorEdge(leadingEdge));
    
    // Checked only with balancing on, since the auxiliary edges are what pull every source and
    // sink onto the outer layers.
    if (balanceLayers) this.validateLayering(levels);
    
    planarized = true;
    
    afterLayout();
  }
  
  public void afterLayout() {
  }
  
  
  /** copies the edge levels to the mirrored edges of the embedding. */
  protected void resetEdgeFlags() {
    // A mirror reverses its edge, so levels 1 and 2 swap while 0 stays 0. For example, an edge of
    // level 2 gives its mirror level 1. Any other level leaves the mirror unchanged.
    EdgeCursor embeddingEdges;
    Edge edge, mirror;
    
    // The loop walks a copied list of the graph's edges.
    embeddingEdges = new EdgeList(graph.edges()).cursor();
    edge   = null;
    mirror = null;
    
    while (embeddingEdges.valid()) {
      edge   = embeddingEdges.current();
      mirror = embedding.mirrorOf(edge);
      
      switch (edgeStates.getLevel(edge)) {
      case 0:
        edgeStates.setLevel(mirror, 0);
        break;
        
      case 2:
        edgeStates.setLevel(mirror, 1);
        break;
        
      case 1:
        edgeStates.setLevel(mirror, 2);
        break;
      }
      
      embeddingEdges.next();
    }
  }
  
  
  /** sets the cyclic edge order around each node
   * from the paths calculated by the path router.
   */
  protected void insertHiddenEdges(EdgeList primaryPath,
                                   EdgeList secondaryPath,
                                   NodeMap primaryEdgeMap,
                                   NodeMap secondaryEdgeMap,
                                   int[] levels) {
    
    // group the hidden edges by their corresponding nodes
    NodeMap primaries   = graph.newNodeMap();
    NodeMap secondaries = graph.newNodeMap();
    
    groupEdgesByNode(primaryPath,   primaries);
    groupEdgesByNode(secondaryPath, secondaries);
    
    // This runs before the node loop, so the mirrors already carry their levels when edges are
    // ordered.
    resetEdgeFlags();
    
    // Both comparators are prepared with the node levels before each node adds itself with
    // add(node) and sorts its lists.
    ascendingComparator.sort(levels);
    descendingComparator.sort(levels);
    
    NodeCursor nodes = graph.nodes();
    Node node;
    Edge edge;
    EdgeList sorted;
    EdgeCursor allEdges;
    
    // For each node, edges are collected in this order: the primary map edge, the primary path
    // edges ascending, the secondary map edge, then the secondary path edges descending. Each one
    // is turned by its twin so that it leaves the node.
    while (nodes.valid()) {
      node   = nodes.current();
      sorted = new EdgeList();
      
      // set once the first incoming edge is taken from the secondary edges
      boolean primaryLeftFromSecondaries = false;
      
      // deal with the hidden edges
      EdgeList primEdges      = (EdgeList)primaries.getObject(node);
      EdgeList secondaryEdges = (EdgeList)secondaries.getObject(node);
      
      if (primEdges != null) {
        ascendingComparator.add(node);
        primEdges.sort(ascendingComparator);
      }
      
      if (secondaryEdges != null) {
        descendingComparator.add(node);
        secondaryEdges.sort(descendingComparator);
      }
      
      
      // source for secondary edge orders
      Edge secondLeft = null;
      Edge secondEdge = (Edge)secondaryEdgeMap.getObject(node);
      
      Edge primaryLeft = null;
      Edge primEdge = (Edge)primaryEdgeMap.getObject(node);
      
      
      // At the start, primaryLeft is the twin-adjusted primary map edge when its level is 1 or 2.
      // Later steps may replace it.
      if (primEdge != null) {
        if (primEdge.getSource() == node)
          sorted.add(primEdge);
        else
          sorted.add(embedding.twinOf(primEdge));
        
        
        // register orientation
        if (edgeCosts.getInt(primEdge) == 1)
          primaryLeft = primEdge;
        else
          if (edgeCosts.getInt(primEdge) == 2)
            primaryLeft = embedding.twinOf(primEdge);
      }
      
      
      if (primEdges != null) {
        allEdges = primEdges.cursor();
        while (allEdges.valid()) {
          edge = allEdges.current();
          
          if (edge.getSource() == node) // upward
            sorted.add(edge);
          else // downward
            sorted.add(embedding.twinOf(edge));
          
          
          // Only the first node equal to sourceNode sets this, using the first edge of that node's
          // sorted list.
          if (node == sourceNode && leadingEdge == null)
            leadingEdge = sorted.first();
          
          
          // A level-1 edge enters its target and leaves its source. So at the target it is a
          // candidate for the first incoming edge, and at the source a candidate for the first
          // outgoing one. The first candidate found wins.
          if (edgeCosts.getInt(edge) == 1) {
            if (node == edge.getTarget() && primaryLeft == null)
              primaryLeft = edge;
            
            if (node == edge.getSource() && secondLeft == null)
              secondLeft = edge;
          }
          else
            if (edgeCosts.getInt(edge) == 2) {
              if (node == edge.getSource() && primaryLeft == null)
                primaryLeft = embedding.twinOf(edge);
              
              if (node == edge.getTarget() && secondLeft == null)
                secondLeft = embedding.twinOf(edge);
            }
          
          
          allEdges.next();
        }
      }
      
      // The secondary map edge only offers a first outgoing edge: level 1 if it leaves this node,
      // level 2 if it enters it.
      if (secondEdge != null) {
        if (secondEdge.getSource() == node) {
          sorted.add(secondEdge);
          
          if (edgeCosts.getInt(secondEdge) == 1 && secondLeft == null)
            secondLeft = secondEdge;
        }
        else {
          sorted.add(embedding.twinOf(secondEdge));
          
          if (edgeCosts.getInt(secondEdge) == 2 && secondLeft == null)
            secondLeft = embedding.twinOf(secondEdge);
        }
        
        
        if (node == sourceNode && leadingEdge == null)
          leadingEdge = sorted.first();
      }
      
      
      if (secondaryEdges != null) {
        allEdges = secondaryEdges.cursor();
        while (allEdges.valid()) {
          edge = allEdges.current();
          
          if (edge.getSource() == node) // upward
            sorted.add(edge);
          else // downward
            sorted.add(embedding.twinOf(edge));
          
          
          if (node == sourceNode && leadingEdge == null)
            leadingEdge = sorted.first();
          
          
          if (edgeCosts.getInt(edge) == 1) {
            if (secondLeft == null && node == edge.getSource())
              secondLeft = edge;
            
            // The first incoming edge found among the secondary path edges replaces any earlier
            // primaryLeft, but only once. For example, a primary candidate and then two secondary
            // candidates leave the first secondary one.
            if (node == edge.getTarget() && !primaryLeftFromSecondaries) {
              primaryLeft = edge;
              primaryLeftFromSecondaries = true;
            }
          }
          else
            if (edgeCosts.getInt(edge) == 2) {
              if (secondLeft == null && node == edge.getTarget())
                secondLeft = embedding.twinOf(edge);
              
              if (node == edge.getSource() && !primaryLeftFromSecondaries) {
                primaryLeft = embedding.twinOf(edge);
                primaryLeftFromSecondaries = true;
              }
            }
          
          
          allEdges.next();
        }
      }
      
      
      // primaryLeft is stored turned toward the node, so the twin is stored. null stays null.
      edgeStates.setFirstIncoming
        (node, (primaryLeft == null)? null : embedding.twinOf(primaryLeft));
      
      edgeStates.setFirstOutgoing(node, secondLeft);
      
      
      // The collected sequence becomes the node's cyclic edge order through edgeOrderComparator.
      edgeOrderComparator.reorder(sorted);
      node.setEdgeOrder(edgeOrderComparator);
      
      nodes.next();
    }
    
    graph.disposeNodeMap(primaries);
    graph.disposeNodeMap(secondaries);
  }
  
  
  
  /** connects consecutive nodes of the spanning tree order by an
   * auxiliary edge if the node has no primary edge yet and the previous
   * node is a source or the node is a sink.
   */
  private void addAuxiliaryEdges
  (NodeMap primaryEdgeMap, NodeMap secondEdgeMap,
   NodeList spanningTree, int[] levels) {
    
    // All flags start true. Each edge clears the sink flag of its higher end and the source flag
    // of its lower end.
    boolean[] isSource = new boolean[graph.nodeCount()];
    boolean[] isSink   = new boolean[graph.nodeCount()];
    
    for (int i = 0; i < graph.nodeCount(); ) {
      isSource[i] = true; isSink[i++] = true;
    }
    
    if (restrictEdges) {
      EdgeCursor edges = graph.edges();
      Edge edge;
      
      while (edges.valid()) {
        edge = edges.current();
        
        // For example, levels 2 and 5 clear isSink of the target and isSource of the source. Equal
        // levels go to the else branch and clear isSink of the source and isSource of the target.
        if (levels[edge.getSource().index()] <
            levels[edge.getTarget().index()]) {
          isSink[edge.getTarget().index()] = false;
          isSource[edge.getSource().index()] = false;
        }
        else {
          isSink[edge.getSource().index()]   = false;
          isSource[edge.getTarget().index()] = false;
        }
        
        edges.next();
      }
    }
    
    // Consecutive nodes in the spanning tree order are paired, starting after the root.
    NodeCursor cursor = spanningTree.nodeCursor();
    Node left, node = cursor.current();
    Edge mapEdge;
    
    mapEdge = null;
    cursor.next(); // skip root
    
    while (cursor.valid()) {
      left  = node; node  = cursor.current();
      
      mapEdge  = (Edge)primaryEdgeMap.getObject(node);
      
      // A node that already has a primary edge is skipped, but it still becomes left for the next
      // pair.
      if (mapEdge != null) {
        cursor.next();
        continue;
      }
      
      
      if (isSource[left.index()] || isSink[node.index()]) {
        mapEdge = graph.createEdge(left, node);
        embedding.markEdge(mapEdge);
        
        // The new edge becomes the primary edge of node and the secondary edge of left. It is also
        // marked in the embedding.
        primaryEdgeMap.put(node, mapEdge); secondEdgeMap.put(left, mapEdge);
        
        edgeStates.setLevel(mapEdge, 1);
        
        // register new edge
        newEdges.add(mapEdge);
      }
      
      cursor.next();
    }
  }
  
  
  public void validateLayering(int[] levels) {
    // Valid only if every node without in-edges is on level 1 and every node without out-edges is
    // on level nodeCount. With 4 nodes, for example, each sink must be on level 4.
    int sinkLevel = graph.nodeCount();
    Node node;
    
    NodeCursor nodes = graph.nodes();
    
    // trivial layout
    if (nodes.size() == 1) return;
    
    while (nodes.valid()) {
      node = nodes.current();
      
      if (levels[node.index()] != 1 && node.inDegree() == 0)
        throw new RuntimeException("Node " + node + " is an invalid source!");
      
      if (levels[node.index()] != sinkLevel && node.outDegree() == 0)
        throw new RuntimeException("Node " + node + " is an invalid sink!");
      
      nodes.next();
    }
  }
  
  
  private void collectReversedEdges(int[] levels) {
    reversedEdges = new EdgeList();
    EdgeCursor cursor = graph.edges();
    Edge edge;
    
    while (cursor.valid()) {
      edge = cursor.current();
      
      // Level-0 edges are oriented by the layering. For example, levels 2 and 5 give level 1,
      // while 5 and 2, or equal levels, give level 2.
      if (edgeStates.getLevel(edge) == 0) {
        reversedEdges.add(edge);
        
        if (levels[edge.getSource().index()] <
            levels[edge.getTarget().index()])
          edgeStates.setLevel(edge, 1);
        else
          edgeStates.setLevel(edge, 2);
      }
      
      cursor.next();
    }
  }
}
