/*
 * Computes connectivity structure of a graph: connected components that ignore edge direction,
 * biconnected blocks found by a depth-first search subclass, strongly connected components found
 * by an iterative stack-based search, and sets of reachable nodes with or without a distance
 * limit. Labeling methods write an integer index for each node or edge into a map the caller
 * supplies. Grouping methods then put the nodes or edges into lists by that index, so the label
 * count passed in must match the labels written. makeConnected and computeComponentLinks add new
 * edges to the graph. The shared static cancelled flag lets loops stop early and return partial
 * results.
 */
package app.tree;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.util.GraphFactory;
import app.util.ObjectStack;

public class GraphComponents
{
  /**
   * Methods that honour this flag copy it into a local on entry, so a call sees only the value
   * present when it began; when set, loops stop early and return partial results.
   */
  public static boolean cancelled = false;

  /**
   * Works in two passes: labelComponents fills an int-backed map sized to the node count, then
   * groupByComponent puts nodes into lists by label; for cursor order a, b, c with edge a-b, the
   * result is [a, b] and [c].
   */
  public static NodeList[] connectedComponents(Graph graph)
  {
    NodeMap marks = GraphFactory.createNodeMap(new int[graph.nodeCount()]);
    int numComponents = labelComponents(graph, marks);
    
    return groupByComponent(graph, marks, numComponents);
  }
  
  /**
   * Every mark is first reset to -1, meaning unvisited, and then a search starts from each node
   * that is still unmarked; components are numbered 0, 1, 2 in the order their first node appears
   * in the cursor, and the count is returned.
   */
  public static int labelComponents(Graph graph, NodeMap marks)
  {
    boolean cancelled = GraphComponents.cancelled;
    
    // clear the marks
    for (NodeCursor it = graph.nodeCursor();it.ok(); it.next())
    {
      Node node = it.current();
      marks.set(node, -1);
      if (cancelled)
        break;
    }
    
    // now, find the components
    int numComponents = 0;
    // Capacity equals the node count because exploreComponent marks a node before pushing it, so
    // no node is pushed twice and the stack is empty again after each exploration.
    ObjectStack stack = new ObjectStack(graph.nodeCount());
    for (NodeCursor it = graph.nodeCursor();it.ok(); it.next())
    {
      Node node = it.current();
      if (cancelled)
        return marks.getInt(node);
      // The post-increment hands the current count to the new component as its label and then
      // bumps the count, so labels stay dense from zero.
      if (marks.getInt(node) == -1)
        exploreComponent(node, stack, marks, numComponents++);
      if (cancelled)
        break;
    }
    
    return numComponents;
  }
  
  /**
   * Joins the components into a chain by creating new edges in the graph; k components give k-1
   * edges, for example 3 components give links 0-1 and 1-2, and the created edges are returned.
   */
  public static EdgeList makeConnected(Graph graph)
  {
    boolean cancelled = GraphComponents.cancelled;
    EdgeList links = new EdgeList();
    NodeList[] components = connectedComponents(graph);
    
    // link the last node of each component to the first node of the next one
    for (int i = 0;i < components.length - 1;i++)
    {
      // Each list is non-empty because every label was first given to the node that started its
      // exploration, so last() and first() have a node to return.
      Edge edge = graph.createEdge(components[i].last(), components[i + 1].first());
      if (cancelled)
        return links;
      
      links.add(edge);
      if (cancelled)
        break;
    }
    
    return links;
  }
  
  public static EdgeList connectComponents(Graph graph) { return makeConnected(graph); }

  /**
   * Every node's mark must lie in 0..count-1; a -1 or a larger value makes the array access throw.
   * Nodes are appended in graph cursor order, so each list keeps that relative order.
   */
  public static NodeList[] groupByComponent(Graph graph, NodeMap marks, int count)
  {
    boolean cancelled = GraphComponents.cancelled;
    NodeList[] components = new NodeList[count];
    for (int i = 0;i < count;i++)
    {
      components[i] = new NodeList();
      if (cancelled)
        break;
    }
    
    for (NodeCursor it = graph.nodeCursor();it.ok(); it.next())
    {
      if (cancelled)
        return components;
      
      components[marks.getInt(it.current())].addLast(it.current());
      if (cancelled)
        break;
    }
    
    return components;
  }
  
  /**
   * Check if a graph is connected, ignoring edge direction
   */
  public static boolean isConnected(Graph graph)
  {
    // An empty graph is treated as connected.
    if (graph.isEmpty())
      return true;
    else if (graph.edgeCount() < graph.nodeCount()-1)
      return false;
    
    NodeMap marks = GraphFactory.createNodeMap(new int[graph.nodeCount()]);
    // The graph is non-empty here, so there is at least one component, and only an exact count of
    // 1 passes.
    return labelComponents(graph, marks) <= 1;
  }
  
  /**
   * Iterative depth-first search on an explicit stack that follows both out-edges and in-edges,
   * which is how edge direction is ignored. Neighbours are labeled when pushed, not when popped,
   * so each node enters the stack once.
   */
  private static void exploreComponent(Node node, ObjectStack stack, NodeMap marks, int component)
  {
    boolean cancelled = GraphComponents.cancelled;
    stack.push(node);
    marks.set(node, component);
    
    while (!stack.isEmpty())
    {
      Node current = (Node)stack.pop();
      
      // iterate over all edges
      for (Edge edge = current.firstOutEdge();edge != null;edge = edge.nextOutEdge())
      {
        if (cancelled)
          return;
        
        Node adj = edge.target();
        if (marks.getInt(adj) == -1)
        {
          marks.set(adj, component);
          stack.push(adj);
        }
      }
      for (Edge edge = current.firstInEdge();edge != null;edge = edge.nextInEdge())
      {
        if (cancelled)
          return;
        
        Node adj = edge.source();
        if (marks.getInt(adj) == -1)
        {
          marks.set(adj, component);
          stack.push(adj);
        }
      }
      
    }
  }
  
  /**
   * Labels each edge with its biconnected block, then builds one edge list per block.
   */
  public static EdgeList[] groupEdgesByComponent(Graph graph)
  {
    EdgeMap rawLabels = GraphFactory.createEdgeMap(new int[graph.edgeCount()]);
    int numBlocks = countEdgeComponents(graph, rawLabels);
    return groupEdgesByLabel(graph, rawLabels, numBlocks);
  }
  
  /**
   * The articulation flags are computed into a temporary boolean-backed map that is not returned.
   */
  public static int countEdgeComponents(Graph graph, EdgeMap rawLabels)
  {
    NodeMap articulationMarks = GraphFactory.createFlagNodeMap(new boolean[graph.nodeCount()]);
    return countBlocks(graph, rawLabels, articulationMarks);
  }
  
  /**
   * Returns the number of blocks found; afterwards rawLabels holds each edge's block index and
   * articulationMarks is set for the nodes that BlockFinder flags as articulation nodes.
   */
  public static int countBlocks(Graph graph, EdgeMap rawLabels, NodeMap articulationMarks)
  {
    BlockFinder finder = new BlockFinder(rawLabels, articulationMarks);
    finder.searchAll(graph);
    return finder.componentCount;
  }
  
  public static int labelBiconnectedComponents(Graph graph, EdgeMap rawLabels, NodeMap articulationMarks) { return countBlocks(graph, rawLabels, articulationMarks); }

  public static EdgeList[] toEdgeLists(Graph graph, EdgeMap rawLabels, int count) { return groupEdgesByLabel(graph, rawLabels, count); }

  /**
   * Edge counterpart of groupByComponent: every edge label must lie in 0..count-1, and edges keep
   * graph cursor order within each list.
   */
  public static EdgeList[] groupEdgesByLabel(Graph graph, EdgeMap rawLabels, int count)
  {
    boolean cancelled = GraphComponents.cancelled;
    EdgeList[] components = new EdgeList[count];
    for (int i = 0;i < count;i++)
    {
      components[i] = new EdgeList();
      if (cancelled)
        break;
    }
    
    for (EdgeCursor it = graph.edgeCursor();it.ok(); it.next())
    {
      if (cancelled)
        return components;
      
      components[rawLabels.getInt(it.current())].add(it.current());
      if (cancelled)
        break;
    }
    
    return components;
  }
  
  /**
   * For each block it picks a representative node: a degree-1 endpoint for a single-edge block, or
   * a node of a larger block whose articulation endpoints are all one and the same node. The
   * representatives are then joined in block order by new edges, and those edges are returned.
   */
  public static EdgeList computeComponentLinks(Graph graph)
  {
    boolean cancelled = GraphComponents.cancelled;
    
    EdgeList links = new EdgeList();
    
    NodeMap idMap = GraphFactory.createFlagNodeMap(new boolean[graph.nodeCount()]);
    EdgeMap rawLabels = GraphFactory.createEdgeMap(new int[graph.edgeCount()]);
    EdgeList[] components = groupEdgesByLabel(graph, rawLabels, countBlocks(graph, rawLabels, idMap));
    
    // With one block or none, no links are created and the returned list is empty.
    if (components.length > 1)
    {
      // collect one representative node per leaf block
      NodeList names = new NodeList();
      for (int i = 0;i < components.length;i++)
      {
        EdgeList component = components[i];
        if (cancelled)
          return links;
        
        Node name = null;
        
        // gather names
        if (component.size() == 1)
        {
          Edge edge = component.first();
          // A one-edge block is a bridge. If one endpoint has degree 1, that pendant node is the
          // representative, and the source is checked first.
          if (edge.source().degree() == 1)
            name = edge.source();
          else if (edge.target().degree() == 1)
            name = edge.target();
        }
        else
        {
          for (EdgeCursor eit = component.edgeCursor();eit.ok(); eit.next())
          {
            Edge edge = eit.current();
            if (cancelled)
              return links;
            
            // a block attached through a single articulation node is a leaf block;
            //   one of its other nodes is used for linking
            boolean edgeSourceName = idMap.isSet(edge.source());
            if (cancelled)
              return links;
            if (edgeSourceName)
            {
              if (name == null)
              {
                name = edge.source();
                if (cancelled)
                  return links;
              }
              else if (name != edge.source())
              {
                // A second, different articulation node means the block sits between other blocks,
                // so it gets no representative.
                name = null;
                break;
              }
            }
            boolean edgeTargetName = idMap.isSet(edge.target());
            if (cancelled)
              return links;
            if (edgeTargetName)
            {
              if (name == null)
              {
                name = edge.target();
                if (cancelled)
                  return links;
              }
              else if (name != edge.target())
              {
                name = null;
                break;
              }
            }
          }
          
          // The block touches exactly one articulation node. The representative becomes the
          // endpoint of the block's first edge that is not that node, so the new link does not
          // attach at the shared node.
          if (name != null)
          {
            Edge edge = component.first();
            if (edge.source() != name)
              name = edge.source();
            else
              name = edge.target();
          }
        }
        
        if (name != null)
          names.add(name);
        
        if (cancelled)
          return links;
      }
      
      // form the links
      Node prev = names.removeFirst();
      while (!names.isEmpty())
      {
        Node next = names.removeFirst();
        links.add(graph.createEdge(prev, next));
        prev = next;
        
        if (cancelled)
          return links;
      }
    }
    
    return links;
  }
  
  /**
   * True when the block search reports at most one block.
   */
  public static boolean isEdgeBiconnected(Graph graph)
  {
    EdgeMap rawLabels = GraphFactory.createEdgeMap(new int[graph.edgeCount()]);
    int numBlocks = countEdgeComponents(graph, rawLabels);
    return numBlocks <= 1;
  }
  
  /**
   * Clears the array and then marks every node reachable from node, the start included. It follows
   * successors when outDirection is true and predecessors otherwise. The array is indexed by
   * node.index(), so it must cover every index.
   */
  public static void clearAndMarkReachable(Graph graph, Node node, boolean outDirection, boolean[] marks)
  {
    boolean cancelled = GraphComponents.cancelled;
    
    for (int i = 0;i < marks.length;i++)
    {
      marks[i] = false;
      if (cancelled)
        return;
      if (cancelled)
        break;
    }
    
    markReachable(node, outDirection, marks);
  }
  
  /**
   * Same clearing as above, but the search skips any edge whose entry in mask, indexed by
   * edge.index(), is true.
   */
  public static void markReachableMasked(Graph graph, Node node, boolean outDirection, boolean[] mask, boolean[] marks)
  {
    boolean cancelled = GraphComponents.cancelled;
    
    for (int i = 0;i < marks.length;i++)
    {
      marks[i] = false;
      if (cancelled)
        return;
      if (cancelled)
        break;
    }
    
    markReachableNodes(node, outDirection, mask, marks);
  }
  
  /**
   * Compute all nodes other than the centers that are reachable in
   * <code>distance</code> edges or less, using the outgoing edges.
   */
  public static NodeList forwardNeighborhood(Graph graph, NodeList centers, int distance)
  {
    return collectNeighborhood(graph, centers, distance, 1);
  }
  
  /**
   * Compute all nodes other than the centers that are reachable in
   * <code>distance</code> edges or less, using the incoming edges.
   */
  public static NodeList backwardNeighborhood(Graph graph, NodeList centers, int distance)
  {
    return collectNeighborhood(graph, centers, distance, -1);
  }
  
  /**
   * Compute all nodes other than the centers that are reachable in
   * <code>distance</code> edges or less, ignoring direction.
   */
  public static NodeList bidirectionalNeighborhood(Graph graph, NodeList centers, int distance)
  {
    return collectNeighborhood(graph, centers, distance, 0);
  }
  
  /**
   * Breadth-first search in layers. A direction of zero or more follows out-edges, zero or less
   * follows in-edges, so 0 follows both. A node is flagged when first queued, so it appears in at
   * most one layer.
   */
  private static NodeList collectNeighborhood(Graph graph, NodeList centers, int distance, int direction)
  {
    boolean cancelled = GraphComponents.cancelled;
    
    NodeList gathered = new NodeList();

    // Centers are flagged here as well, which keeps them from being picked up again as neighbours
    // of later layers.
    NodeMap gatheredMarks = GraphFactory.createFlagNodeMap(new boolean[graph.nodeCount()]);
    
    if (graph.isEmpty() || centers.isEmpty())
      return gathered;

    // mark starting nodes and add them to list
    NodeList currentNodes = new NodeList();
    for (NodeCursor it = centers.cursor(); it.ok(); it.next())
    {
      Node node = it.current();
      gatheredMarks.set(node, true);
      currentNodes.addLast(node);
      if (cancelled)
        return gathered;
      if (cancelled)
        break;
    }
    
    // collect children layer by layer
    boolean complete = true;
    // The loop runs distance+1 times and the first pass only expands the centers. For distance 2,
    // passes 1 to 3 discover layers 1 to 3 but gather only layers 1 and 2; distance 0 runs a
    // single pass and returns an empty list.
    while (!currentNodes.isEmpty() && distance-- >= 0)
    {
      // gather children
      NodeList nextNodes = new NodeList();
      for (NodeCursor it = currentNodes.cursor(); it.ok(); it.next())
      {
        Node node = it.current();
        
        if (cancelled)
          break;
        
        // gather children in the appropriate directions
        if (direction >= 0)
        {
          for (Edge edge = node.firstOutEdge(); edge != null; edge = edge.nextOutEdge())
          { 
            Node next = edge.target();
            boolean marked = gatheredMarks.isSet(next);
            if (cancelled)
              break;
            
            if (!marked)
            {
              gatheredMarks.set(next, true);
              nextNodes.addLast(next);
            }
            
            if (cancelled)
              break;
          }
        }
        if (direction <= 0)
        {
          for (Edge edge = node.firstInEdge(); edge != null; edge = edge.nextInEdge())
          {
            Node next = edge.source();
            boolean marked = gatheredMarks.isSet(next);
            if (cancelled)
              break;
            
            if (!marked)
            {
              gatheredMarks.set(next, true);
              nextNodes.addLast(next);
            }
            
            if (cancelled)
              break;
          }
        }
        
        if (cancelled)
          break;
      }
      
      if (cancelled)
        break;
      
      // the centers themselves are not part of the result
      if (complete)
        complete = false;
      else
        gathered.addAll(currentNodes);
      
      // The newly found layer becomes the frontier. On the last pass it is built, but the loop
      // test fails before it can be gathered.
      currentNodes = nextNodes;
    }
    
    return gathered;
  }
  
  
  /**
   * Recursive depth-first marking. The node is marked before its edges are scanned, so cycles end
   * the recursion. It follows out-edges or in-edges as outDirection selects and steps to the far
   * endpoint through opposite.
   */
  private static void markReachableNodes(Node node, boolean outDirection, boolean[] edgeMask, boolean[] nodeMarks)
  {
    boolean cancelled = GraphComponents.cancelled;
    
    nodeMarks[node.index()] = true;
    for(EdgeCursor es = outDirection ? node.outEdges() : node.inEdges(); es.ok(); es.next())
    {
      Edge edge = es.current();
      if (!edgeMask[edge.index()])
      {
        Node adj = edge.opposite(node);
        if (!nodeMarks[adj.index()])
          markReachableNodes(adj, outDirection, edgeMask, nodeMarks);
      }
      if (cancelled)
        break;
    }
  }
  
  /**
   * Same recursive marking as markReachableNodes, but it walks successors or predecessors
   * directly, with no edge mask.
   */
  private static void markReachable(Node node, boolean outDirection, boolean[] nodeMarks)
  {
    boolean cancelled = GraphComponents.cancelled;
    
    nodeMarks[node.index()] = true;
    for (NodeCursor it = outDirection ? node.successors() : node.predecessors(); it.ok(); it.next())
    {
      Node nextNode = it.current();
      if (!nodeMarks[nextNode.index()])
        markReachable(nextNode, outDirection, nodeMarks);
      if (cancelled)
        break;
    }
  }
  
  
  /**
   * Marks node and recurses into sources of its in-edges with budget d-1; recursion stops when d
   * reaches 0, so d=1 marks only node and d=2 also marks its direct predecessors.
   */
  private static void markPredecessors(Node node, boolean[] p, int d) 
  {
    boolean cancelled = GraphComponents.cancelled;
    
    if (d <= 0)  return;
    p[node.index()] =  true;
    for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) 
    {
      Node n = e.source();
      if (! p[n.index()]) 
        markPredecessors(n, p, d-1);
      if (cancelled)
        break;
    }
  }
  
  /**
   * Mirror of markPredecessors over out-edges: d=2 marks node and the targets of its out-edges.
   */
  private static void markSuccessors(Node node, boolean[] s, int d) 
  {
    boolean cancelled = GraphComponents.cancelled;
    
    if (d <= 0)  return;
    s[node.index()] = true;
    for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) 
    {
      Node n = e.target();
      if (! s[n.index()]) 
        markSuccessors(n, s, d-1);
      if (cancelled)
        break;
    }
  }
  
  
  /**
   * Combines both directions under one budget. The flag is read before the cancel check, and a
   * neighbour already marked is not entered again.
   */
  private static void markBothDirections(Node node, boolean[] s, int d) 
  {
    boolean cancelled = GraphComponents.cancelled;
    
    if (d <= 0)  return;
    s[node.index()] = true;
    for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) 
    {
      Node n = e.target();
      boolean sd = s[n.index()];
      if (cancelled)
        break;
      if (!sd)
        markBothDirections(n, s, d-1);
    }
    for (Edge e = node.firstInEdge(); e != null; e = e.nextInEdge()) 
    {
      Node n = e.source();
      boolean sd = s[n.index()];
      if (cancelled)
        break;
      if (!sd)
        markBothDirections(n, s, d-1);
    }
  }

  
  // strongly connected components


  public static NodeList[] groupByStrongComponent(Graph graph)
  {
    NodeMap marks = GraphFactory.createNodeMap(new int[graph.nodeCount()]);
    int numComponents = labelStrongComponents(graph, marks);

    return groupByComponent(graph, marks, numComponents);
  }

  /**
   * Resets every label to -1 before the strong-component search assigns labels from 0 upward.
   */
  public static int labelStrongComponents(Graph graph, NodeMap marks)
  {
    boolean cancelled = GraphComponents.cancelled;

    // clear the marks
    for (NodeCursor it = graph.nodeCursor();it.ok(); it.next())
    {
      Node node = it.current();
      marks.set(node, -1);
      if (cancelled)
        break;
    }
    
    return tarjanStrongComponents(graph, marks);
  }

  /**
   * Also true for an empty graph, since zero components pass the <= 1 test.
   */
  public static boolean isStronglyConnected(Graph graph)
  {
    NodeMap marks = GraphFactory.createNodeMap(new int[graph.nodeCount()]);
    return labelStrongComponents(graph, marks) <= 1;
  }

  /**
   * Iterative depth-first search. dfStack is the current path, collapseStack holds candidate
   * component roots, and detectPointStack holds discovered nodes not yet given a component. dfns
   * uses 0 for undiscovered and numbers nodes from 1. established stays true until a node is
   * labeled, and nextEdge stores each node's edge position so a node can be resumed after its
   * child finishes.
   */
  private static int tarjanStrongComponents(Graph graph, NodeMap components)
  {
    boolean cancelled = GraphComponents.cancelled;
    
    boolean[] onStack = new boolean[graph.nodeCount()];
    boolean[] established = new boolean[graph.nodeCount()];
    int[] dfns = new int[graph.nodeCount()];
    Edge[] nextEdge = new Edge[graph.nodeCount()];
    
    ObjectStack dfStack = new ObjectStack(graph.nodeCount());
    ObjectStack collapseStack = new ObjectStack(graph.nodeCount());
    ObjectStack detectPointStack = new ObjectStack(graph.nodeCount());
    int dfnCount = 1;
    int componentCount = 0;
    for (NodeCursor it = graph.nodeCursor(); it.ok(); it.next())
    {
      Node baseNode = it.current();
      if (cancelled)
        return componentCount;
      
      if (dfns[baseNode.index()] != 0)  continue;
  
      // explore all nodes reachable from the base node
  
      dfns[baseNode.index()] = dfnCount++;
      dfStack.push(baseNode);
      onStack[baseNode.index()] = true;
      collapseStack.push(baseNode);
      detectPointStack.push(baseNode);
      established[baseNode.index()] = true;
      while (!dfStack.isEmpty())
      {
        Node node = (Node)(dfStack.peek());
        boolean edgeLess = false;
        Edge e;
        // On a node's first visit its edge scan starts at its first out-edge; later visits
        // continue from the stored edge.
        if (nextEdge[node.index()] == null)
        {
          e = nextEdge[node.index()] = node.firstOutEdge();
          if (cancelled)
            e = nextEdge[node.index()].nextOutEdge();
        }
        else
        {
          e = nextEdge[node.index()].nextOutEdge();
        }
        // Saving the edge here lets the next peek of this node continue after it; null marks the
        // node as fully scanned.
        nextEdge[node.index()] = e;
        
        if (e == null)
        {        
          edgeLess = true;
        }
        else
        {
          Node nextNode = e.target();
          int nextDfn = dfns[nextNode.index()];
          if (nextDfn == 0)
          {
            // we open a tree branch, so push the new node
            dfns[nextNode.index()] = dfnCount++;
            dfStack.push(nextNode);
            onStack[nextNode.index()] = true;
            detectPointStack.push(nextNode);
            established[nextNode.index()] = true;
            collapseStack.push(nextNode);
          }
          else
          {
            boolean collapseNeeded = false;
            // The target is still on the search path and was found no later than node, so the edge
            // closes a cycle back into the path.
            if (onStack[nextNode.index()] && dfns[nextNode.index()] <= dfns[node.index()])
            {
              // we have a back edge, so we have a cycle
              collapseNeeded = true;
            }
            else if (onStack[nextNode.index()])
            {
              // we have a forward pointer to a node on the stack
            }
            else
            {
              // edge to a finished node whose component is still open
              int dirtyMin = dfns[nextNode.index()];
              int groundMin = dfns[node.index()];
              // The target has left the path but is still established, meaning not yet labeled,
              // and was found earlier, so its component is still open and node must merge into it.
              if (dirtyMin < groundMin && established[nextNode.index()])
                collapseNeeded = true;
            }
            
            if (collapseNeeded)
            {
              // need to collapse all entries discovered after nextNode
              while (dfns[nextNode.index()] < dfns[((Node)collapseStack.peek()).index()])
                collapseStack.pop();
            }
          }
        }
        
        if (edgeLess)
        {
          // retreat from node
          Node n = (Node)(dfStack.pop());
          onStack[n.index()] = false;
          // If node is still the top candidate, nothing merged it into an earlier root, so it is a
          // component root. Every node on detectPointStack with a dfn at least its own gets the
          // current index.
          if (n == collapseStack.peek())
          {
            // node is the root of a strongly connected component
            
            node = (Node)(collapseStack.pop());
            // assign all nodes discovered since node
            while (!detectPointStack.isEmpty() && dfns[node.index()] <= dfns[((Node)detectPointStack.peek()).index()])
            {
              Node collapsingNode = (Node)detectPointStack.pop();
              established[collapsingNode.index()] = false;
              
              components.set(collapsingNode, componentCount);
              if (cancelled)
                break;
            }
            componentCount++;
            if (cancelled)
              break;
          }
        }
      }
    }
    return componentCount;
  }
  
  
  /**
   * Block search driven by depth-first callbacks. discoveryIndex and lowLink are indexed by
   * node.index(), nodeStack holds the traversed edges, edgeLabels receives block indices, marks
   * receives articulation flags and componentCount counts the blocks.
   */
  static class BlockFinder extends DepthFirstSearch
  {
    EdgeMap edgeLabels;
    NodeMap marks;
    int[] lowLink;
    int[] discoveryIndex;
    ObjectStack nodeStack;
    
    boolean rootSeen;
    
    int componentCount;

    BlockFinder(EdgeMap edgeLabels, NodeMap marks)
    {
      this.marks = marks;
      this.edgeLabels = edgeLabels;
      rootSeen = false;
    }
    
    public void searchAll(Graph graph)
    {
      // Arrays are sized by maxNodeIndex because they are indexed by node.index(); the edge
      // stack's capacity is the edge count.
      lowLink = new int[graph.maxNodeIndex()];
      discoveryIndex = new int[graph.maxNodeIndex()];
      nodeStack = new ObjectStack(graph.edgeCount());
      super.searchAll(graph);
    }
    
    @Override
    protected void onNodeEntered(Node node, int dfsNum)
    {
      // Both values start at the search number; lowLink only ever goes down afterwards, through
      // Math.min.
      lowLink[node.index()] = discoveryIndex[node.index()] = dfsNum;
    }

    @Override
    protected void onEdgeTraversed(Edge edge, Node inNode, boolean backEdge)
    {
      // Each traversed edge is pushed so that a block's edges can be popped together once its
      // boundary is found.
      nodeStack.push(edge);

      // When the flag is false, the far endpoint's lowLink drops to inNode's discovery index if
      // that is smaller; for example, 5 and 2 give 2.
      if (!backEdge)
      {
        Node outNode = edge.opposite(inNode);
        lowLink[outNode.index()] = Math.min(lowLink[outNode.index()],
        		discoveryIndex[inNode.index()]);
      }
    }

    @Override
    protected void onNodeLeft(Node node)
    {
      // rootSeen is cleared each time any node is left, so it only carries over between edge
      // finishes that happen with no node left in between.
      rootSeen = false;
    }

    @Override
    protected void onEdgeFinished(Edge edge, Node node)
    {
      boolean cancelled = GraphComponents.cancelled;
      
      Node other = edge.opposite(node);
      // node's subtree reaches no higher than other, so the edges pushed since this edge, this
      // edge included, form one block; for example, lowLink 4 against discovery 3 closes a block.
      if (lowLink[node.index()] >= discoveryIndex[other.index()])
      {
        // separated block, no more connected to rest
        while (nodeStack.peek() != edge)
        {
          edgeLabels.set(nodeStack.pop(), componentCount);
          if (cancelled)
            break;
        }
        edgeLabels.set(nodeStack.pop(), componentCount);
        componentCount++;

        // other is an articulation node unless it is a root closing its first block
        if (nodeStack.isEmpty())
        {
          // When the stack has emptied, the first such block after rootSeen was cleared only sets
          // rootSeen, and a later one marks other.
          if (rootSeen)
            marks.set(other, true);
          else
            rootSeen = true;
        }
        else
          marks.set(other, true);
      }
      
      // Passes the child's low value up to other, so ancestors learn how high the finished subtree
      // can reach.
      lowLink[other.index()] = Math.min(lowLink[other.index()], lowLink[node.index()]);
    }
  }
}
