/*
 * Inserts new nodes and edges into an existing layering by running shortest-path searches over
 * slots, which are the gaps between neighbouring nodes on each layer, and over items that stand
 * for single nodes. route sorts the inserted items and places each new node with placeBetween or
 * placeNode, which score candidate slots from search costs and per-layer weights. finishPlacement
 * then inserts the node and routes its edges, and routeEdge handles edges between nodes that were
 * already present. All searches share the heap, the per-layer slot arrays and queueStamp; raising
 * the stamp makes getItem reset stale items lazily. Costs count the existing edges a new segment
 * would cross, plus slot costs precomputed from same-layer edges.
 */
package y.layout.hierarchic.incremental;

import graph.layout.queue.IntPriorityHeap;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.MutableObjectMap;
import app.graph.Node;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Internal class for routing edges.
 */
class OrthogonalRouter {
  /*
   * Mapping from nodes to their cells in the layer lists.
   */
  private NodeMap graph;

  /**
    * The node lists of the layers.
    */
  private NodeList[] nodeItems;

  private LayoutGraph layoutGraph;

  /**
   * Number of layers; it also sets the row count of slotItems, which propagate uses as its layer
   * bound.
   */
  private int itemCount;
  /**
   * Min-heap of items keyed by cost, shared by every search; dequeue clears it once a search has
   * found enough END items.
   */
  private IntPriorityHeap queue;
  /**
   * Identifies the current search; any item carrying a different stamp is stale and gets reset
   * when getItem next touches it.
   */
  private int queueStamp;
  private LayerList sequence;
  private LayoutContext edgeInfo;

  /**
   * Index of each node within its layer's working list; insertAt keeps it current as nodes shift.
   */
  private NodeMap positions;
  private DataProvider edgeMap;

  /**
   * Per layer, entries 0..n are the gap slots of a layer with n nodes (slot i lies left of node
   * i), followed by a contiguous run of node items that carry the current stamp.
   */
  private QueueItem[][] slotItems;
  
  private DummyNodeFactory edgeRouter;
  

  /**
   * Set to true on every route call; it enables the port constraint lookups when items are
   * created.
   */
  private boolean hasPortHints;

  /**
   * Creates a new instance of OrthogonalRouter.
   */
  public OrthogonalRouter() {
  }

  /**
   * Inserts the specified nodes and edges into the layers using
   * a shortest-path-like algorithm.
   */
  public void route(LayoutGraph graph, LayerList sequence,  
                                 final LayoutContext nodeInfo,
                                 final DummyNodeFactory edgeRouter, 
                                 final List items, final DataProvider ripData) {
    // Null or empty item lists return before any state is set; a null graph is rejected only when
    // there is work to do.
    if(items == null || items.size() < 1) {
      return;
    }
    if(graph == null) {
      throw new NullPointerException();
    }
    this.sequence = sequence;
    this.edgeMap = ripData;
    this.edgeRouter = edgeRouter;
    this.layoutGraph = graph;
    itemCount = sequence.size();
    this.edgeInfo = nodeInfo;
    hasPortHints = true;
    // Maps each node to its ListCell in the working layer list.
    this.graph = graph.createNodeMap();
    NodeMap positions = graph.createNodeMap();
    this.positions = positions;
	    
    try {

      NullItemAccessor func = new NullItemAccessor();

      // Capacity is one entry per graph node plus one per layer; NullItemAccessor keeps the heap's
      // per-element data in each QueueItem's payload.
      queue = new IntPriorityHeap(graph.nodeCount() + itemCount, func, func);
      queueStamp = 1;

      // Needs both node maps to exist, since it fills positions and the cell map and precomputes
      // the slot costs.
      initItems();

      // for each node that's going to be inserted,
      // maps a list of edges that have to be inserted
      // to the node.
      Map node2edges = new HashMap();
      int eCount = 0;
      int nCount = 0;
      // put nodes that are going to be inserted into the map
      // and count the edges.
      for (int i = items.size() - 1; i >= 0; i--) {
        Object next = items.get(i);
        if (next instanceof Node) {
          node2edges.put(next, null);
          nCount++;
        }
        if (next instanceof Edge) {
          eCount++;
        }
      }

      List edges = new ArrayList(eCount);
      List nodes = new ArrayList(nCount);

      // associate the to be inserted edges with the nodes for which
      // they have to be processed and store inserted nodes separately.
      for (int i = items.size() - 1; i >= 0; i--) {
        Object next = items.get(i);
        boolean isNode = next instanceof Node;
        if (isNode) {
          if (!node2edges.containsKey(next)) {
            placeNode((Node) next, Collections.EMPTY_LIST, 1);
          } else {
            nodes.add(next);
          }
        } else if (next instanceof Edge) {
          Edge edge = (Edge) next;
          // the nodes that have to be inserted have an associated 
          // list of edges.
          // the source node is checked first.
          if (node2edges.containsKey(edge.source())) {
            List snode = (List) node2edges.get(edge.source());
            if (snode == null) {
              snode = new ArrayList();
              node2edges.put(edge.source(), snode);
            }
            snode.add(edge);
          } else if (node2edges.containsKey(edge.target())) {
            List tnode = (List) node2edges.get(edge.target());
            if (tnode == null) {
              tnode = new ArrayList();
              node2edges.put(edge.target(), tnode);
            }
            tnode.add(edge);
          } else {
            edges.add(edge);
          }
        } else {
          throw new IllegalArgumentException("Don't know how to insert " + next + " incrementally!");
        }
      }

      // insert nodes, process edges associated with them first.
      for (int i = 0; i < nodes.size(); i++) {
        Node node = (Node) nodes.get(i);
        List nodeEdges = (List) node2edges.get(node);
        // Every layer is a candidate; nodeEdges stays null when no item edge touches the node, and
        // placeBetween treats that as having no edges.
        placeBetween(node, nodeEdges, 0, itemCount - 1);
      }

      // edges that have no associated node are handled last.
      for (int i = 0; i < edges.size(); i++) {
        // These edges touch no inserted node, so they are routed only after every new node has its
        // slot.
        routeEdge((Edge) edges.get(i));
      }

      // write the extended node lists back to the layers.
      for (int i = 0; i < sequence.size(); i++) {
        // Each layer's list is replaced by the working copy, which now also holds the inserted
        // nodes and the route nodes placed by insertAt.
        sequence.getLayer(i).setList(nodeItems[i]);
      }
    } finally {
      // Runs on failure as well, releasing both node maps and dropping every reference, so no
      // search state survives the call.
      graph.disposeNodeMap(this.graph);
      graph.disposeNodeMap(positions);

      this.positions = null;
      this.edgeRouter = null;
      this.nodeItems = null;
      this.queue = null;
      this.edgeMap = null;
      this.edgeInfo = null;
      this.layoutGraph = null;
      this.sequence = null;
      this.edgeRouter = null;
      this.positions = null;
      this.graph = null;
      this.slotItems = null;
    }
  }

  private void initItems() {
    // One working list per layer; slotItems gets one row per layer as well.
    nodeItems = new NodeList[sequence.size()];
    
    slotItems = new QueueItem[this.itemCount][];

    {
      // index the nodes that are already in the layers.
      for (int i = 0; i < nodeItems.length; i++) {
        // copy the node list of the layer to insert new nodes.
        nodeItems[i] = new NodeList(sequence.getLayer(i).getList().nodes());
        int index = 0;
        // build the index of all nodes that are already on that layer.
        for (ListCell cell = nodeItems[i].firstCell(); cell != null; cell = cell.succ()) {
          Node n = (Node) cell.getInfo();
          // Positions count from 0 in list order; the cell lets insertAt and later lookups reach
          // the node's list entry directly.
          positions.setInt(n, index++);
          graph.set(n, cell);
        }
      }

      for (int i = 0; i < nodeItems.length; i++) {
        // Twice the gap count leaves room for the n+1 gap slots plus some node items before
        // growItems has to copy.
        slotItems[i] = new QueueItem[(nodeItems[i].size() + 1) * 2];
      }


      // Running sums over the layer: a same-layer edge adds 1 at its left end and subtracts 1 at
      // its right end, so each slot ends up with the number of such edges spanning it. Example:
      // nodes A(0) and B(1) with a non-reversed edge A-B give slot 1, between them, rightCost 1,
      // and the sum drops back to 0 after B.
      for (int layer = 0; layer < sequence.size(); layer++) {
        int rightCost = 0;
        int leftCost = 0;

        // for every position of an already established node, 
        // compute the cost when inserting the node AFTER the one at the position.
        int index = 1;
        // index is the slot right of the current node, so node i updates slot i+1.
        for (ListCell outer = nodeItems[layer].firstCell(); outer != null; outer = outer.succ(), index++) {
          for (ListCell cell = edgeInfo.getNodeData((Node) outer.getInfo()).firstSameLayerEdgeCell(); cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.getInfo();
            int pos = positions.getInt(edge.opposite((Node) outer.getInfo()));
            boolean dir = edgeInfo.getEdgeData(edge).isReversed();
            if (dir) {
              if (pos >= index) {
                leftCost++;
              } else {
                leftCost--;
              }
            } else {
              if (pos >= index) {
                rightCost++;
              } else {
                rightCost--;
              }
            }
          }

          // Only slots with a positive sum are created and stored; getItem creates the slot lazily
          // as a side effect.
          if (leftCost > 0 || rightCost > 0) {
            // store the accumulated costs of the slot
            QueueItem item = getItem(layer, index);
            item.leftCost = leftCost;
            item.rightCost = rightCost;
          }
        }
      }
    }

  }

  // Increments the left or right cost of each slot
  // that lies between the end points of the edge.
  private void markRange(int layer, Edge edge) {
    // Covers the gap slots strictly between the two end points: positions 1 and 4 give slots 2..4,
    // and reversed edges count on leftCost.
    int p1 = positions.getInt(edge.source());
    int p2 = positions.getInt(edge.target());

    int min = p1 < p2 ? p1 + 1 : p2 + 1;
    int max = p1 < p2 ? p2 : p1;

    if (edgeInfo.getEdgeData(edge).isReversed()) {
      for (int i = min; i <= max; i++) {
        QueueItem item = getItem(layer, i);
        item.leftCost++;
      }
    } else {
      for (int i = min; i <= max; i++) {
        QueueItem item = getItem(layer, i);
        item.rightCost++;
      }
    }
  }

  /**
   * Handles MARK items by relaxing the gap slots on the item's own layer, walking left from its
   * index and then right, with the cost of each step growing by the smaller of the summed
   * in-degrees and out-degrees of the nodes passed.
   */
  private void adjustItem(QueueItem item) {
    int side = item.side;
    QueueItem next = null;
    Node prev = null;
    Node nextEdge = null;

    int size = nodeItems[side].size();
    int start, end;
    if (item.edge == null) {
      start = item.index;
      end = item.index + 1;
    } else {
      start = item.index;
      end = item.index + 1;
    }

    int leftCost = 0;
    int rightCost = 0;
    int k;
    int i;

    ListCell cell;
    // walk from the position of the item to the left
    for (i = 0, cell = nodeItems[side].firstCell(); i < start; i++, cell = cell.succ());
    for (k = start; k >= 0; i--, k--, cell = cell.pred()) {
      next = getItem(side, k);
      prev = (Node) cell.getInfo();
      nextEdge = item.edge;

      // The node the item stands for is not counted as a node that is passed.
      if (prev != nextEdge) {
        leftCost += prev.inDegree() /* (incoming edges)*/;
        rightCost += prev.outDegree() /* (outgoing edges) */;
      }
      // Example: passing one node with in-degree 2 and out-degree 1 costs item.cost + 1 for that
      // slot.
      relax(item, next, item.cost + Math.min(leftCost, rightCost));
    }

    // walk from the position of the item to the right
    leftCost = 0;
    rightCost = 0;
    // Re-positions the cell for the rightward walk, with both sums starting again from zero.
    for (i = 0, cell = nodeItems[item.side].firstCell(); i < end - 1; i++, cell = cell.succ());
    for (k = end; k <= size; i++, k++, cell = cell.succ()) {
      next = getItem(side, k);
      prev = (Node) cell.getInfo();
      nextEdge = item.edge;

      if (prev != nextEdge) {
        leftCost += prev.inDegree();
        rightCost += prev.outDegree();
      }
      relax(item, next, item.cost + Math.min(leftCost, rightCost));
    }
  }

  /*
   * Finds the best position to place a single node on a layer.
   * We pick the placement where all edges can
   * be placed with the smallest effort to the given node.
   * We simulate the insertion and evaluate how many edges would be moved
   * for each possible placement and how far each edge would have to be moved.
   */
  private void placeNode(Node node, List edges, int layer) {
    // When the edges outnumber the layer's slots, each slot in turn becomes the search start, and
    // the search runs until every opposite node item has been reached.
    if (nodeItems[layer].size() + 1 < edges.size()) {
      int bestCost = Integer.MAX_VALUE;
      int bestIndex = -1;

      /*
       * Simulate inserting Node on every spot of the layer.
       */
      for (int k = 0; k < nodeItems[layer].size() + 1; k++) {
      
    	  // A fresh stamp per candidate slot, so the node items created just below start this
    	  // search with cost MAX_VALUE and flags SKIP|END.
    	  queueStamp++;
	      List items = new ArrayList(edges.size());
	      for (Iterator iter = edges.iterator(); iter.hasNext();) {
	        Edge edge = (Edge) iter.next();
	        items.add(getOrCreateItem(edge, edge.opposite(node)));
	      }
	      
	
	      // dequeue stops once edges.size() END items have been polled, which here are the
	      // opposite node items; their costs sum to the cost of this slot.
	      enqueue(getItem(layer, k), 0);
	      dequeue(edges.size());
	      
	      int cost = 0;
	      for (Iterator iter = items.iterator(); iter.hasNext();) {
	        cost += ((QueueItem) iter.next()).cost;
	      }
	
	      // The strict comparison keeps the leftmost slot among equal costs.
	      if (cost < bestCost) {
	        bestCost = cost;
	        bestIndex = k;
	       
	      }
      }
      
      finishPlacement(node, layer, bestIndex, edges);

      return;
    }
    
    // Otherwise each edge runs its own search from its opposite node to all slots of the layer,
    // and the costs are summed per slot in score.
    queueStamp++;
    int bestScore = 0;
    int bestIndex = 0;

    // reset flags and scores of all slots on the layer.
    for (int i = 0; i < nodeItems[layer].size() + 1; i++) {
      QueueItem item = getItem(layer, i);
      item.flags = QueueItem.SKIP | QueueItem.END;
      item.score = 0;

    }

    for (Iterator iter = edges.iterator(); iter.hasNext();) {
      Edge edge = (Edge) iter.next();
      Node other = edge.opposite(node);
      QueueItem item = createItem(edge, other);
      // propagate towards the layer of the node.
      item.flags = layer < item.side ? QueueItem.LEFT : QueueItem.RIGHT;
      enqueue(item, 0);
      // Stops after every slot of the layer has been polled.
      dequeue(nodeItems[layer].size() + 1);

      for (int k = 0; k < nodeItems[layer].size() + 1; k++) {
        QueueItem target = getItem(layer, k);
        target.score += target.cost;
      }
      // After the stamp changes, getItem resets cost and flags but keeps score, so the sums
      // survive and the loop below marks the slots as targets again.
      queueStamp++;
      for (int k = 0; k < nodeItems[layer].size() + 1; k++) {
        QueueItem target = getItem(layer, k);
        target.flags = QueueItem.SKIP | QueueItem.END;
      }
    }
    QueueItem best = getItem(layer, bestIndex);

    bestScore = best.score;

    // The lowest score wins, and ties keep the earlier slot, starting with slot 0.
    for (int k = 1; k < nodeItems[layer].size() + 1; k++) {
      QueueItem target = getItem(layer, k);
      if (target.score < bestScore) {
        bestScore = target.score;
        bestIndex = k;
      }
    }

    finishPlacement(node, layer, bestIndex, edges);
  }

  /**
   * Places the node on the best slot of the layers between startLayer and
   * endLayer, judged by the routes of its edges and a bonus per layer.
   */
  private void placeBetween(Node node, List edges, int startLayer, int endLayer) {
    // A node with no edges is appended to the end of startLayer.
    if (edges == null || edges.size() < 1) {
      layoutGraph.reInsertNode(node);
      insertAt(node, startLayer, nodeItems[startLayer].size() + 1);
      return;
    }

    if (startLayer == endLayer) {
      placeNode(node, edges, startLayer);
      return;
    }
    // Swapped bounds are normalised so that the code below can assume startLayer < endLayer.
    if (startLayer > endLayer) {
      placeBetween(node, edges, endLayer, startLayer);
      return;
    }

    int maxSize = 0;
    int total = 0;

    // initialize all the scores and sizes for the slots
    // that will be reached during relax()

    int i, k, l;
    // maxSize and total count the slots over the range; total is the number of END items the
    // search below has to reach.
    for (i = startLayer, k = edges.size() + 1; i <= endLayer; i++) {
      maxSize = Math.max(maxSize, nodeItems[i].size() + 1);
      total += nodeItems[i].size() + 1;
      for (l = 0; l < nodeItems[i].size() + 1; l++) {
        QueueItem target = getItem(i, l);
        target.score = 0;

      }
    }

    // With k = edges + 1 and i = layer count, the weights grow with successive powers of k*i.
    // Example: 2 edges over 3 layers give k*i = 9, so bonus_stay 9, adjustment 81 and bonusUpDown
    // 729, which lets crossing costs outweigh the layer terms.
    i = endLayer - startLayer + 1;
    // weights of the bonuses and penalties.
    int adjustment = (1 * k * i) * (k * i);
    long bonusUpDown = (long) (1 * k * i) * (k * i) * (k * i);
    int bonus_stay = (1 * k * i);
    int bonus_across = 1;

    queueStamp++;

    int[] bonus = new int[endLayer - startLayer + 1];

    for (Iterator iter = edges.iterator(); iter.hasNext();) {
      Edge edge = (Edge) iter.next();

      Node e = edge.opposite(node);
      int pos = edgeInfo.getNodeData(e).getLayer();
      boolean up = e == edge.source();

      // the layer next to the opposite node, clamped to the layers around the range.
      int current = up ? pos + 1 : pos - 1;
      if (current < startLayer) {
        current = startLayer - 1;
      } else if (current > endLayer) {
        current = endLayer + 1;
      }
      // Each layer's value is added to the score, and lower scores win. The opposite node's own
      // layer gets bonus_stay; a layer on the correct side gets its distance from current, and one
      // on the wrong side gets adjustment plus that distance. Example: up with pos 0 makes current
      // 1, so layer 3 gets +2.
      for (int layer = startLayer; layer <= endLayer; layer++) {
        int index = layer - current;
        if (layer == pos) {
          bonus[layer - startLayer] += bonus_stay;
        } else {
          if (index < 0) {
            if (up) {
              bonus[layer - startLayer] -= index - adjustment;
            } else {
              bonus[layer - startLayer] -= index * bonus_across;
            }
          } else if (index > 0) {
            if (up) {
              bonus[layer - startLayer] += index * bonus_across;
            } else {
              bonus[layer - startLayer] += index + adjustment;
            }
          }
        }
      }
    }

    // finally evaluate the best position for placing the node.
    for (Iterator iter = edges.iterator(); iter.hasNext();) {
      Edge edge = (Edge) iter.next();

      QueueItem item = createItem(edge, edge.opposite(node));

      int side = item.side;
      // Every slot in the range becomes an END target. Slots on the layer of the opposite node,
      // and the first or last layer when the search arrives from inside the range, are also SKIP;
      // the other slots expand away from the opposite node's layer.
      for (int j = startLayer; j <= endLayer; j++) {
        byte flags = (j == startLayer && side >= startLayer) || (j == endLayer && side <= endLayer)
            ? QueueItem.SKIP : QueueItem.NONE;
        flags = (byte) (flags | (j > side ? QueueItem.END | QueueItem.RIGHT
            : (j < side ? QueueItem.END | QueueItem.LEFT : QueueItem.END | QueueItem.SKIP)));
        for (int h = 0; h < nodeItems[j].size() + 1; h++) {
          QueueItem fill = getItem(j, h);
          fill.flags = flags;
        }
      }

      // The start expands towards the range, and in both directions plus along its own layer
      // (DIRECTIONS) when it lies inside the range.
      if (side < startLayer) {
        item.flags = QueueItem.RIGHT;
      } else {
        if (side <= endLayer) {
          item.flags = QueueItem.DIRECTIONS;
        } else {
          item.flags = QueueItem.LEFT;
        }
      }

      enqueue(item, 0);
      // Runs until all slots of the range have been reached.
      dequeue(total);

      for (int layer = startLayer; layer <= endLayer; layer++) {
        for (int h = 0; h < nodeItems[layer].size() + 1; h++) {
          QueueItem target = getItem(layer, h);
          // Unreached slots are excluded for good, because their score stays MAX_VALUE through the
          // later edges.
          if (target.cost == Integer.MAX_VALUE) {
            target.score = Integer.MAX_VALUE;
          } else if (target.score < Integer.MAX_VALUE) {
            // On the opposite node's own layer, the distance from the node's two neighbouring gaps
            // is added; slots index and index+1 add nothing.
            if (target.side == side) {
              if (target.index < item.index) {
                target.score += (item.index - target.index) * 1;
              } else if (target.index > item.index + 1) {
                target.score += (target.index - (item.index + 1)) * 1;
              }
            }
            //incur penalty for every edge which has to be crossed.
            target.score = (int) Math.min(Integer.MAX_VALUE - 1, target.score + target.cost * bonusUpDown);
          }
        }
      }

      queueStamp++;
    }

    int bestScore = Integer.MAX_VALUE;
    int bestIndex = 0;
    int bestLayer = 0;

    // Adds the layer values and clamps the sum to the int range; the first minimum in layer order
    // and then slot order wins.
    for (i = startLayer; i <= endLayer; i++) {
      for (k = 0; k < nodeItems[i].size() + 1; k++) {
        QueueItem target = getItem(i, k);

        if (target.score < Integer.MAX_VALUE) {
          target.score = (int) Math.max(Integer.MIN_VALUE,
              Math.min(Integer.MAX_VALUE - 1, (long) target.score + bonus[i - startLayer]));
          if (target.score < bestScore) {
            bestScore = target.score;
            bestIndex = k;
            bestLayer = i;
          }
        }
      }
    }

    finishPlacement(node, bestLayer, bestIndex, edges);
  }

	/**
	 * Inserts the node on the layer at the given index and routes its edges.
	 */
  private void finishPlacement(Node node, int layer, int index, List edges) {
    // The node joins both the layout graph and the layer before insertAt gives it a position,
    // which the searches below read.
    layoutGraph.reInsertNode(node);
    sequence.getLayer(layer).add(node);
    insertAt(node, layer, index);

    Map item2edgemap = new HashMap();
    queueStamp++;

    // The search starts from the placed node itself; BOTH is set after enqueue, since dequeue
    // reads the flags only when the item is polled.
    QueueItem item = createItem(null, node);

    enqueue(item, 0);

    item.flags = QueueItem.BOTH;

    // collect the items of the opposite nodes on other layers.
    int count = 0;
    for (Iterator iter = edges.iterator(); iter.hasNext();) {
      Edge edge = (Edge) iter.next();
      Node o = edge.opposite(node);
      // Edges to the same layer get no route item, so they sort last and go to applyRoute with a
      // null route.
      if (edgeInfo.getNodeData(o).getLayer() == layer) {
        continue;
      }
      QueueItem i2 = getOrCreateItem(edge, o);
      count++;
      // Keyed by the opposite node, so two edges to the same node share the item that was created
      // last.
      item2edgemap.put(o, i2);
    }

    // One search reaches every opposite node item, and each path is read back through the parent
    // links.
    if (count > 0) {
      dequeue(count);
    }

    // Sorting by route key orders the edges before applyRoute inserts their route nodes.
    Collections.sort(edges, new RouteKeyComparator(node, layer, item2edgemap));

    for (Iterator iter = edges.iterator(); iter.hasNext();) {
      Edge edge = (Edge) iter.next();
      Node o = edge.opposite(node);
      QueueItem i2 = (QueueItem) item2edgemap.get(o);

      if (i2 != null) {
        LinkedItemList route = toRoute(i2);
        applyRoute(edge, route);
      } else {
        applyRoute(edge, (LinkedItemList) null);
      }
    }

  }

  /*
   * Route the specified edge
   */
  private void routeEdge(Edge edge) {
    edgeMap.get(edge);
    LinkedItemList route = null;
    // Edges with an end point outside the layout graph are not routed.
    if (!layoutGraph.contains(edge.source())) {
      return;
    } else if (!layoutGraph.contains(edge.target())) {
      return;
    } else {
      Node source = edge.source();
      Node target = edge.target();

      // Layer spans of -1, 0 or 1 need no route slots and go straight to the edge router; longer
      // spans search a route that always starts at the end with the lower layer index.
      int diff = edgeInfo.getNodeData(target).getLayer() - edgeInfo.getNodeData(source).getLayer();

      if (diff > 1) {
        route = buildRouteBetween(edge, source, target);
        applyRoute(edge, route);
        return;
      } else if (diff == 1) {
        edgeRouter.insertEdge(edge);
        return;
      } else if (diff == 0) {
        edgeRouter.insertEdge(edge);
        return;
      } else if (diff == -1) {
        edgeRouter.insertEdge(edge);
        return;
      }
      if (diff < 0) {
        route = buildRouteBetween(edge, target, source);
        applyRoute(edge, route);
      }
      return;
    }
  }

  private void applyRoute(Edge edge, LinkedItemList route) {
    // The returned edges are the segments of the inserted edge; a null result means there is
    // nothing to place.
    EdgeList bends = edgeRouter.insertEdge(edge);

    if (bends == null) {
      return;
    }
    // Route and segments are walked from their ends together, so the k-th segment from the end has
    // its source put on the k-th slot from the end; the first segment is not placed, and the route
    // must have at least one cell fewer than the segments.
    ListCell it2 = route.lastCell();
    for (ListCell cell = bends.lastCell(); cell != bends.firstCell(); cell = cell.pred(), it2 = it2.pred()) {
      // place the source of each segment on the slot of the route
      Edge e = (Edge) cell.getInfo();
      QueueItem item = (QueueItem) it2.getInfo();
      insertAt(e.source(), item.side, item.index);
    }
  }

  /**
   * Searches from the other node until the first slot on the given layer is polled and returns the
   * path to that slot.
   */
  private LinkedItemList buildRoute(Edge edge, Node other, int side) {
    queueStamp++;
    QueueItem s1 = createItem(edge, other);
    enqueue(s1, 0);

    for (int i = 0; i < nodeItems[side].size() + 1; i++) {
      QueueItem target = getItem(side, i);
      target.flags = QueueItem.SKIP | QueueItem.END;
    }
    s1.flags = s1.side < side ? QueueItem.RIGHT : QueueItem.LEFT;

    return toRoute(dequeue(1));
  }

  /**
   * Searches from node1's item to node2's; slots on node2's layer are SKIP without END, so the
   * search can end only at node2's item, the one END item.
   */
  private LinkedItemList buildRouteBetween(Edge edge, Node node1, Node node2) {
    queueStamp++;
    QueueItem src = createItem(edge, node1);
    QueueItem target = getOrCreateItem(edge, node2);
    int side = target.side;

    for (int i = 0; i < nodeItems[side].size() + 1; i++) {
      QueueItem item = getItem(side, i);
      item.flags = QueueItem.SKIP;
    }
    src.flags = side < src.side ? QueueItem.LEFT : QueueItem.RIGHT;

    enqueue(src, 0);
    dequeue(1);

    return toRoute(target);
  }

  private void visitNode(Node node) {
  }

  /**
   * Shifts later nodes right, keeps the slot costs aligned with them and records the new node's
   * position.
   */
  private void insertAt(Node node, int layer, int index) {
    final NodeList items = nodeItems[layer];
    int size = items.size();

    // The layer will have one node and one slot more, so the array needs room for size + 2 slot
    // entries.
    if (slotItems[layer].length < items.size() + 2) {
      growItems(layer, items.size() + 2);
    }

    QueueItem[] sItems = slotItems[layer];

    // An index at or past the end appends; placeBetween relies on this for nodes without edges.
    if (index >= size) {
      graph.set(node, items.addLast(node));
      positions.setInt(node, size);
      return;
    }

    // shift the nodes right of the index
    ListCell cell = items.lastCell();
    for (; index < size; cell = cell.pred(), size--) {
      positions.setInt(cell.getInfo(), size);
      //keep cost information in order not to recompute entire layer
      if (size > 0 && sItems[size - 1] != null) {
        QueueItem src = sItems[size - 1];
        QueueItem target = getItem(layer, size);
        target.leftCost = src.leftCost;
        target.rightCost = src.rightCost;
      }
    }
    // A null cell means index 0, so the node goes first.
    if (cell == null) {
      graph.set(node, items.addFirst(node));
    } else {
      graph.set(node, items.insertAfter(node, cell));
    }
    positions.setInt(node, index);
  }

  /**
   * Returns a node item stored after the gap slots of the node's layer, so propagate finds it; the
   * run after the slots holds only items of the current stamp.
   */
  private QueueItem getOrCreateItem(Edge edge, Node otherNode) {
    int otherSide = edgeInfo.getNodeData(otherNode).getLayer();
    int size = nodeItems[otherSide].size() + 1;
    QueueItem[] items = slotItems[otherSide];
    // check for already created items for this layer and stamp.
    for (int i = size; i < items.length && items[i] != null && items[i].stamp == queueStamp; i++, size++);
    // A stale entry is reused after a full reset, which clears its score-independent search state
    // and sets the node's side and index.
    if (size < items.length && items[size] != null) {
      QueueItem result = items[size];
      result.reset();
      result.edge = otherNode;
      result.stamp = queueStamp;
      result.side = otherSide;
      result.index = positions.getInt(otherNode);
      result.cost = Integer.MAX_VALUE;
      result.flags = QueueItem.SKIP | QueueItem.END;
      if (edge != null && hasPortHints) {
        result.portHint = edge.source() == otherNode ? edgeInfo.getEdgeData(edge).getSourcePortConstraint() : edgeInfo.getEdgeData(edge).getTargetPortConstraint();
      }
      return result;
    }

    // A fresh item is appended when no stale entry is left, growing the row first when it is full.
    QueueItem result = createItem(null, otherNode);
    result.stamp = queueStamp;
    result.cost = Integer.MAX_VALUE;
    result.flags = QueueItem.SKIP | QueueItem.END;
    if (size >= items.length) {
      // grow the items array to store the item
      growItems(otherSide, size + 3);
    }
    slotItems[otherSide][size] = result;
    if (edge != null && hasPortHints) {
      result.portHint = edge.source() == otherNode ? edgeInfo.getEdgeData(edge).getSourcePortConstraint() : edgeInfo.getEdgeData(edge).getTargetPortConstraint();
    }
    return result;
  }

  /**
   * Doubles the requested size, so repeated growth stays amortised; the existing entries keep
   * their indices.
   */
  private void growItems(int side, int size) {
    QueueItem[] items = new QueueItem[size * 2];
    System.arraycopy(slotItems[side], 0, items, 0, slotItems[side].length);
    slotItems[side] = items;
  }

  /**
   * Follows the parent links back from item and returns the slots in between, excluding the start
   * item, which has no parent; prepending on forward steps and appending otherwise lists them from
   * the lower layer index towards the higher one. item must have a parent.
   */
  private LinkedItemList toRoute(QueueItem item) {
    final boolean forward = (item.side > item.parent.side);

    LinkedItemList route = new LinkedItemList();
    // A slot endpoint is part of the route, while a node item endpoint is not.
    if (item.edge == null) {
      if (item.stamp != queueStamp) {
        throw new IllegalStateException();
      }
      if (forward) {
        route.addFirst(item);
      } else {
        route.addLast(item);
      }
    }
    QueueItem prev = item.parent;
    // Every intermediate item must be a slot of the current search; anything else throws
    // IllegalStateException.
    while (prev != null && prev.parent != null) {
      if (prev.stamp != queueStamp) {
        throw new IllegalStateException();
      }
      if (prev.edge != null) {
        throw new IllegalStateException();
      }
      if (forward) {
        route.addFirst(prev);
      } else {
        route.addLast(prev);
      }
      prev = prev.parent;
      if (prev.stamp != queueStamp) {
        throw new IllegalStateException();
      }
    }
    return route;
  }

  /**
   * Dijkstra-style loop: items leave the heap in cost order, and the endCount-th polled END item
   * is returned after the heap has been cleared.
   */
  private QueueItem dequeue(int endCount) {
    while (!isQueueEmpty()) {
      // take the cheapest item and propagate it
      QueueItem item = poll();
      // END items are counted before SKIP is checked, so a SKIP|END target still counts but does
      // not expand.
      if ((item.flags & QueueItem.END) == QueueItem.END) {
        if (--endCount <= 0) {
          queue.clear();
          return item;
        }
      }
      if ((item.flags & QueueItem.SKIP) == QueueItem.SKIP) {
        continue;
      }
      // MARK moves along the item's own layer; RIGHT and LEFT expand to the next and the previous
      // layer.
      if ((item.flags & QueueItem.MARK) == QueueItem.MARK) {
        adjustItem(item);
      }
      if ((item.flags & QueueItem.RIGHT) == QueueItem.RIGHT) {
        propagate(item, item.side + 1);
      }
      if ((item.flags & QueueItem.LEFT) == QueueItem.LEFT) {
        propagate(item, item.side - 1);
      } else {
        continue;
      }
    }
    if (endCount > 0) {
      throw new IllegalStateException("Could not find route to " + endCount + " items!");
    }
    return null;
  }

  /**
   * Cost of moving from below onto the node item above: it counts how the edges of the nodes on
   * above's layer (out-edges when moving up, in-edges otherwise) fall left or right of below's
   * index, and adds below's slot cost for that direction. above's node must be in its layer list,
   * since the walk stops only there.
   */
  private int computeCost(final QueueItem below, final QueueItem above) {
    boolean up = above.side < below.side;

    int count = 0;
    int ownPos = below.index;

    int leftCost = 0;
    int rightCost = 0;

    ListCell cell;
    for (cell = nodeItems[above.side].firstCell(); true; cell = cell.succ()) {

      if (cell.getInfo() == above.edge) {
        break;
      }
      if (up) {
        for (Edge e = ((Node) cell.getInfo()).firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int pos = positions.getInt(e.target());

          if (pos < ownPos) {
            leftCost += 1;
            rightCost -= 1;
          } else {
            rightCost += 1;
          }
        }
      } else {
        for (Edge e = ((Node) cell.getInfo()).firstInEdge(); e != null; e = e.nextInEdge()) {
          int pos = positions.getInt(e.source());
          if (pos < ownPos) {
            leftCost += 1;
            rightCost -= 1;
          } else {
            rightCost += 1;
          }
        }
      }
    }

    // Edges of above's own node count on leftCost wherever edgeCost reports a nonzero side.
    if (hasPortHints) {
      if (up) {
        for (Edge e = ((Node) cell.getInfo()).firstOutEdge(); e != null; e = e.nextOutEdge()) {

          int eSide = edgeCost(e.source(), e, below.index, above.portHint);
          if (eSide != 0) {
            leftCost += 1;
          }
        }
      } else {
        for (Edge e = ((Node) cell.getInfo()).firstInEdge(); e != null; e = e.nextInEdge()) {
          int eSide = edgeCost(e.target(), e, below.index, above.portHint);
          if (eSide != 0) {
            leftCost += 1;
          }
        }
      }
    }

    // Nodes right of above's node add only edges that end left of below's index.
    for (ListCell loop = cell.succ(); loop != null; loop = loop.succ()) {
      // go over all nodes right of the node of above.
      if (up) {
        for (Edge e = ((Node) loop.getInfo()).firstOutEdge(); e != null; e = e.nextOutEdge()) {
          int pos = positions.getInt(e.target());

          if (pos < ownPos) {
            leftCost += 1;
          }
        }
      } else {
        for (Edge e = ((Node) loop.getInfo()).firstInEdge(); e != null; e = e.nextInEdge()) {
          int pos = positions.getInt(e.source());
          if (pos < ownPos) {
            leftCost += 1;
          }
        }
      }
    }

    if (up) {
      return leftCost + rightCost + below.leftCost;
    }

    return leftCost + rightCost + below.rightCost;
  }

  /**
   * Returns -1, 0 or 1 as the side the edge would need; callers only test the result against zero.
   */
  private int edgeCost(Node e, Edge edge, int ownPos, PortConstraint portHint) {
    boolean source = (e == edge.source());

    int otherPos = positions.getInt(source ? edge.target() : edge.source());
    int maxDist = ownPos == otherPos ? -1 : ownPos - otherPos;

    PortConstraint byEdge = source ? edgeInfo.getEdgeData(edge).getSourcePortConstraint() : edgeInfo.getEdgeData(edge).getTargetPortConstraint();

    int fordir = 0 - 0;

    int side = 0;

    if (fordir != 0) {
      side = fordir > 0 ? (maxDist > 0 ? 0 : -1) : (maxDist < 0 ? 0 : 1);
    }

    return side;
  }

  /**
   * Relaxes every gap slot of the neighbouring layer from item, and then the node items of the
   * current search stored after those slots.
   */
  private void propagate(QueueItem item, int side) {
    if (side < 0 || side >= slotItems.length) {
      return;
    }
    boolean down = side < item.side;
    int left = 0;
    int right = 0;

    int ownPos = item.index;

    int count = 0;

    // the slot left of the first node has no pending cost.
    getItem(side, count).pending = 0;
    count++;
    {
      // Example: A with an edge ending right of ownPos and B with one ending left give right
      // values 1 after A and 0 after B and a left total of 1, so slots 0, 1 and 2 get pending 1, 2
      // and 1. An edge ending at ownPos counts as right only when item is a slot.
      for (ListCell cell = nodeItems[side].firstCell(); cell != null; cell = cell.succ(), count++) {
        // go over all nodes of the layer.
        if (down) {
          for (Edge e = ((Node) cell.getInfo()).firstOutEdge(); e != null; e = e.nextOutEdge()) {
            int pos = positions.getInt(e.target()) - ownPos;

            if (pos < 0) {
              left += 1;
              right -= 1;
            } else if (pos > 0 || item.edge == null) {
              right += 1;
            } else if (hasPortHints) {
              if (0 < 0) {
                left += 1;
                right -= 1;
              } else if (0 > 0) {
                right += 1;
              }
            }
          }
        } else {
          for (Edge e = ((Node) cell.getInfo()).firstInEdge(); e != null; e = e.nextInEdge()) {
            int pos = positions.getInt(e.source()) - ownPos;

            if (pos < 0) {
              left += 1;
              right -= 1;
            } else if (pos > 0 || item.edge == null) {
              right += 1;
            } else if (hasPortHints) {
              if (0 < 0) {
                left += 1;
                right -= 1;
              } else if (0 > 0) {
                right += 1;
              }
            }
          }
        }

        //count cost for possible crossings if we
        //exit the left part.
        getItem(side, count).pending = right;
      }
    }

    // count is now the layer size plus one, which is the number of gap slots.
    int source_edges = count;
    for (int i = 0; i < source_edges; i++) {
      QueueItem target = getItem(side, i);
      target.pending += left;
      if (down) {
        relax(item, target, target.pending + item.cost + item.leftCost + target.rightCost);
      } else {
        relax(item, target, target.pending + item.cost + item.rightCost + target.leftCost);
      }
    }

    // the items of opposite nodes that are stored after the slots.
    QueueItem[] trgs = slotItems[side];

    for (int i = source_edges; i < trgs.length && trgs[i] != null && trgs[i].stamp == queueStamp; i++) {
      QueueItem target = trgs[i];

      int value = computeCost(item, target);
      relax(item, target, item.cost + value);
    }
  }

  /**
   * Lowers the cost of a queued item, ignores items already polled in this search, and otherwise
   * enqueues the item with below as its parent.
   */
  private void relax(QueueItem below, QueueItem above, int local) {
    if (this.isQueued(above)) {
      if (local < above.cost) {
        setCost(above, local);
        above.parent = below;
        return;
      }
      return;
    } else if (above.state == Slot.STATE_TWO) {
      return;

    }
    enqueue(above, local);

    // An item with both direction bits inherits a single direction from the step: LEFT towards
    // lower layer indices, RIGHT towards higher ones, and below's direction bits on the same
    // layer. A MARK bit is kept.
    if ((above.flags & QueueItem.BOTH) == QueueItem.BOTH) {
      above.flags &= ~QueueItem.BOTH;
      int diff = above.side - below.side;

      above.flags |= diff < 0 ? QueueItem.LEFT : diff > 0 ? QueueItem.RIGHT : below.flags & QueueItem.BOTH;

    }
    above.parent = below;
  }

  private final boolean isQueueEmpty() {
    return queue.isEmpty();
  }

  private final boolean isQueued(QueueItem item) {
    return queue.contains(item);
  }

  /**
   * Enqueuing also claims the item for the current search through its stamp and sets the cost the
   * heap orders by.
   */
  private final QueueItem enqueue(QueueItem item, int priority) {
    queue.insert(item, priority);
    item.stamp = queueStamp;
    item.state = Slot.STATE_ONE;
    item.cost = priority;
    return item;
  }

  private final QueueItem setCost(QueueItem item, int priority) {
    item.cost = priority;
    queue.decrease(item, priority);
    return item;
  }

  /**
   * Polled items are final for this search and will be ignored by relax.
   */
  private final QueueItem poll() {
    QueueItem ret = (QueueItem) queue.poll();
    ret.state = Slot.STATE_TWO;
    return ret;
  }

  /**
   * Slot items are created lazily and reset when their stamp is stale; the reset keeps leftCost,
   * rightCost and score, so slot costs and summed scores survive across searches. index must lie
   * within the row.
   */
  private QueueItem getItem(int side, int index) {
    QueueItem result = slotItems[side][index];

    if (result == null) {
      result = new QueueItem();
      result.reset();
      result.side = side;
      result.index = index;
      result.stamp = queueStamp;
      slotItems[side][index] = result;
      return result;
    }
    if (result.stamp != queueStamp) {
      result.reset();
      result.index = index;
      result.stamp = queueStamp;
    }

    return result;
  }

  /**
   * A fresh item for a node at its current layer and position; it is not stored in slotItems, so
   * propagate never relaxes it as a target.
   */
  private QueueItem createItem(Edge edge, Node node) {
    QueueItem result = new QueueItem();
    result.reset();
    result.edge = node;
    result.index = positions.getInt(node);
    result.side = edgeInfo.getNodeData(node).getLayer();
    result.stamp = queueStamp;
    if (edge != null && hasPortHints) {
      result.portHint = edge.source() == node ? edgeInfo.getEdgeData(edge).getSourcePortConstraint() : edgeInfo.getEdgeData(edge).getTargetPortConstraint();
    }

    return result;
  }

  public Object getValue(int slotIndex) {
    return null;
  }

  public Object getSlot(int slotIndex) {
    return null;
  }

  public Object getPair(int index1, int index2) {
    return null;
  }

  public Object reset() {
    return null;
  }

  public Object getState() {
    return null;
  }

  /**
   * Holds the state constants of the items.
   */
  static final class Slot {
    /**
     * State 0 means the item is not yet touched in the search, STATE_ONE means queued and
     * STATE_TWO means polled.
     */
    static final int STATE_ONE = 1;
    static final int STATE_TWO = 2;
    int value;
  }

  /**
   * Orders the edges of a placed node by their search paths: edges with a path come first, among
   * them those whose opposite node lies on a lower layer than the node, then larger slot indices
   * along the path first and shorter keys before the longer ones they start.
   */
  final class RouteKeyComparator implements Comparator {
    private final Map cache;
    private final int side;
    private final Map items;
    private final Node edge;

    RouteKeyComparator(Node edge, int side, Map items) {
      this.cache = new HashMap();

      this.items = items;
      this.side = side;
      this.edge = edge;
    }

    public int compare(Object o1, Object o2) {
      final Edge e1 = (Edge) o1;
      final Edge e2 = (Edge) o2;
      Node node1 = e1.opposite(edge);
      Node node2 = e2.opposite(edge);

      QueueItem i1 = (QueueItem) items.get(node1);
      QueueItem i2 = (QueueItem) items.get(node2);

      if (i1 == null) {
        if (i2 == null) {
          return 0;
        }
        return 1;
      } else if (i2 == null) {
        return -1;
      }
      // Opposite nodes on a lower layer index than the placed node sort first.
      boolean b1 = i1.side < side;
      boolean b2 = i2.side < side;

      if (b2 != b1) {
        return b1 ? -1 : 1;
      }

      int[] k1, k2, h1;

      // Keys are cached per edge, since the sort compares each edge several times.
      if ((h1 = (int[]) cache.get(e1)) == null) {
        cache.put(e1, k1 = computeKey(e1));
      } else {
        k1 = h1;
      }

      if ((h1 = (int[]) cache.get(e2)) == null) {
        cache.put(e2, k2 = computeKey(e2));
      } else {
        k2 = h1;
      }

      int li;
      for (li = 0; li < k1.length && li < k2.length; li++) {
        if (k1[li] != k2[li]) {
          break;
        }
      }

      // Example: keys {3, 1} and {2, 5} differ at 0, returning 2 - 3 = -1, so the first edge comes
      // first.
      if (li < k1.length) {
        return li < k2.length ? k2[li] - k1[li] : 1;
      } else if (li < k2.length) {
        return -1;
      }
      return 0;
    }

    // the slot indices along the route of the edge
    private final int[] computeKey(Edge edge) {
      // The key has one entry per layer step and is filled from its end, starting with the
      // opposite node's index and then each parent slot's, stopping before the start item; entries
      // not reached stay 0.
      Node anchor = edge.opposite(this.edge);
      final int[] key = new int[Math.abs(edgeInfo.getNodeData(this.edge).getLayer() - edgeInfo.getNodeData(anchor).getLayer())];
      QueueItem item = (QueueItem) items.get(edge.opposite(this.edge));
      int index = key.length - 1;
      while (item.parent != null) {
        key[index--] = item.index;
        item = item.parent;
      }
      return key;
    }
  }

  /**
   * An item of the path search, either a slot of a layer or a node.
   */
  static final class QueueItem {
    /**
     * Flag bits: LEFT 1, RIGHT 2, MARK 4, SKIP 8 and END 16; BOTH and DIRECTIONS combine the
     * movement bits.
     */
    final static byte LEFT = 1;
    final static byte RIGHT = LEFT << 1;
    final static byte MARK = RIGHT << 1;
    final static byte BOTH = LEFT | RIGHT;
    final static byte DIRECTIONS = LEFT | RIGHT | MARK;
    final static byte SKIP = MARK << 1;
    final static byte END = SKIP << 1;
    final static byte NONE = 0x00;

    final static byte SINGLE = 1;
    final static byte DOUBLE = 2;

    /**
     * A unique stamp to ensure we do not mix up different
     * path computation.
     */
    int stamp;

    /**
     * Controls how dequeue treats the item: count as a target, stop expanding, or expand in the
     * marked directions.
     */
    byte flags;
    byte state;

    /**
     * Slot costs from same-layer edges and ranges; reset leaves them untouched, so they persist
     * across searches.
     */
    int leftCost;
    int rightCost;

    int side;
    int index;
    /**
     * The node this item stands for, or null for a gap slot.
     */
    Node edge;

    PortConstraint portHint;

    /**
     * Scratch value from propagate: the crossings for a segment ending at this slot.
     */
    int pending;

    int cost;
    /**
     * Sum of costs across several searches; reset does not clear it, so callers zero it first.
     */
    int score;
    QueueItem parent;

    /**
     * Heap bookkeeping stored through NullItemAccessor.
     */
    Object payload;

    {
      flags = BOTH;
      state = 0;
    }

    /**
     * Clears the per-search state only; stamp, side, index and the cost fields are set or kept by
     * the callers.
     */
    public void reset() {
      this.edge = null;
      this.cost = Integer.MAX_VALUE;
      this.state = Slot.STATE_ONE & 0;
      this.parent = null;
      this.flags = BOTH;
      this.pending = 0;
      this.portHint = null;
      this.payload = null;

    }

    public String toString() {
      return "QueueItem [" + side + ":" + index + "] costs: " + cost + " score: " + score;
    }
  }

  /**
   * Lets the heap attach its per-element data to each QueueItem's payload instead of a separate
   * map; the typed getters return defaults and the typed setters store nothing.
   */
  static final class NullItemAccessor implements MutableObjectMap, DataProvider {
    public Object getObject(Object key) {
      return ((QueueItem) key).payload;
    }

    public boolean getBoolean(Object key) {
      return false;
    }

    public double getDouble(Object key) {
      return 0;
    }

    public int getInt(Object key) {
      return 0;
    }

    public void put(Object key, Object data) {
      ((QueueItem) key).payload = data;
    }

    public void putBoolean(Object key, boolean data) {
    }

    public void putDouble(Object key, double d) {
    }

    public void putInt(Object key, int data) {
    }
  }
}
