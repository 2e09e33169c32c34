/*
 * Assigns layer indices to the nodes of a layout graph while honouring per-node layering
 * constraints recorded through a ConstraintFactory. measure builds a separate directed constraint
 * graph whose nodes each stand for a group of input nodes, and turns each constraint into an edge
 * whose minimum length and weight live in the minLength and edgeWeight maps. Same-layer, top and
 * bottom constraints merge groups, and the result must be acyclic. The graph is then layered by
 * the core PathMetric, each input edge gets an auxiliary node, and layers are propagated per
 * component and compacted into the caller's map. The helpers share the fields and must run in the
 * order measure calls them; while the fallback flag is set and no edge-weight provider exists,
 * components are layered individually instead.
 */
package app.layout.ports;

import java.util.HashMap;

import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.graph.ObjectMap;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.tree.GraphComponents;
import app.tree.GraphProperties;
import app.tree.GraphSorter;
import app.tree.LayerPropagator;
import app.util.Bootstrap;
import app.util.DataFactory;
import app.util.GraphFactory;
import app.util.GraphHider;
import app.util.GraphSearch;
import y.layout.hierarchic.incremental.IncrementalLayouterStage;
import y.layout.hierarchic.incremental.LayerList;
import y.layout.hierarchic.incremental.LayoutContext;
import y.layout.hierarchic.incremental.LayoutStage;

/**
 * Acts both as a layering metric through measure and as a layout stage; the fields below are
 * rebuilt on each measure call and carry the constraint-graph state from one helper step to the
 * next.
 */
public class ConstraintLayerer implements PathMetric, LayoutStage {

    public PathMetric getLayerer() {
        return layerer;
    }

    /**
     * The new metric is used by later measure calls, both in initializeGraph and in
     * layerComponents; the mode set by the no-argument constructor applies only to the BaseLayerer
     * it created.
     */
    public void setLayerer(PathMetric val) {
        this.layerer = val;
    }


    /**
     * Constraint-graph node into which all top-layer nodes are merged, or null when there are
     * none; initializeGraph gives it layer -1.
     */
    private Node topNode;
    /**
     * Counterpart of topNode for bottom-layer nodes; initializeGraph places it one layer past the
     * core layerer's bound.
     */
    private Node bottomNode;
    /**
     * Auxiliary nodes from createVirtualNode, each with out-edges to two distinct group nodes;
     * addOrderEdges reads their neighbours and then removes them.
     */
    private NodeList auxNodes;
    private PathMetric layerer = new BaseLayerer();
    /**
     * Maps a node ID, or the node itself, to the LinkedItemList of Constraint objects stored for
     * it.
     */
    private DataProvider mementoMap;
    /**
     * Maps node IDs, or nodes when no ID provider exists, to input nodes so that constraint
     * targets can be resolved; cleared at the end of measure.
     */
    private HashMap originalToNode;
    /**
     * Constraint graph, created fresh by each measure call and separate from the input graph.
     */
    private LayoutGraph graph;
    private boolean useFallback = true;
    /**
     * Minimum-length values per constraint edge, passed together with edgeWeight to
     * LayerPropagator.propagate.
     */
    private EdgeMap minLength;
    private EdgeMap edgeWeight;
    /**
     * Constraint-graph node to the NodeList of input nodes it represents; lists grow as nodes are
     * merged.
     */
    private NodeMap nodeGroups;
    /**
     * Initial layering of the constraint graph by the core layerer, read by addEdgeConstraint to
     * orient each input edge.
     */
    private NodeMap layerIndex;
    /**
     * Input node to its constraint-graph node, created on the input graph and disposed before
     * measure returns.
     */
    private NodeMap nodeMap;
    /**
     * When a provider exists under this key, its int value per input edge is used as the edge's
     * weight, and its presence alone keeps measure off the component fallback.
     */
    public static final String EDGE_WEIGHTS_KEY = "y.layout.hierarchic.ConstraintLayerer.EDGE_WEIGHTS_DPKEY";
    private DataProvider weightKey;
    /**
     * Long minimum length for auxiliary edges, reset per call, incremented once per distance
     * constraint and raised by nodeCount + 10 in createLayerEdges; e.g. 5 input nodes and 2
     * distance constraints give 2 + 15 = 17.
     */
    private int dummyNodeCount;
    /**
     * Input edges whose end groups lay in different components when initializeGraph labelled them;
     * forwardEdges holds those within one component.
     */
    private EdgeList reversedEdges;
    private EdgeList forwardEdges;

    
    /**
     * When false, measure runs a second layering pass after addOrderEdges has fixed the relative
     * order of every edge's end groups.
     */
    private boolean strict;
    
    public boolean isStrict() {
        return strict;
    }


    public void setStrict(boolean strictLayerer) {
        this.strict = strictLayerer;
    }


  /**
   * Creates an instance with the given core layerer algorithm.
   * @param layerer the core layerer algorithm
   */
  public ConstraintLayerer(PathMetric layerer) {
    this.layerer = layerer;
  }
  
  /**
   * Creates an instance with a {@link BaseLayerer} as the core layerer algorithm
   * and its mode set to 2.
   */
  public ConstraintLayerer() {
    this(new BaseLayerer());
    ((BaseLayerer) layerer).setMode((byte) 2);
  }

  /**
   * Writes a layer per input node into layerIds, appends reversed edges to reversedEdges0 and
   * returns the value of the final compaction or, in the fallback, the largest layer value of any
   * component; cyclic constraints raise IllegalArgumentException.
   */
  public int measure(LayoutGraph graph0, NodeMap layerIds, EdgeList reversedEdges0) {
    boolean stop = Config.STOP;
    //creates the auxiliary constraint graph
    graph = new DirectedGraph();
    DataProvider memento;
    //check for existence of MEMENTO_KEY DataProvider
    if ((memento = graph0.getDataProvider(ConstraintFactory.MEMENTO_KEY)) != null) {
      //get DataProvider for Constraints
      mementoMap = (DataProvider)memento.get(ConstraintFactory.MEMENTO_KEY);
      if(stop)mementoMap=null;
    } else
      mementoMap = null;

    DataProvider nodeIdDP;
    nodeIdDP = graph0.getDataProvider(LayouterKeys.NODE_ID_KEY);
    originalToNode = new HashMap();
    weightKey = graph0.getDataProvider(EDGE_WEIGHTS_KEY);
    // nodeMap belongs to the input graph, while nodeGroups belongs to the new constraint graph.
    nodeMap = graph0.createNodeMap();
    nodeGroups = graph.createNodeMap();

    dummyNodeCount = 0;

    NodeCursor nc;
    // With an ID provider, constraints name their target nodes by ID; otherwise each node is its
    // own key, so targets must be the node objects.
    if(nodeIdDP != null) {
      nc = graph0.nodeCursor();
      while(nc.ok()) {
        Node n;
        Object o;
        n = nc.node();
        o = nodeIdDP.get(n);
        originalToNode.put(o, n );
        nc.next();
        if(stop)break;
      }
    }
    else {
      nc = graph0.nodeCursor();
      while(nc.ok()) {
        Node n;
        n = nc.node();
        originalToNode.put(n, n );
        nc.next();
        if(stop)break;
      }
    }

   
    // builds the constraint graph from the constraints attached to the input nodes
    applyFixedConstraints(graph0);
    
    // no constraints and no edge weights: use the fallback
    if (useFallback && weightKey == null) {
      // shortcut: layer components individually
      graph0.dispose(nodeMap);
      // nodeMap is disposed just before, since the component fallback does not use the constraint
      // graph.
      return layerComponents(graph0, layerIds, reversedEdges0);
    }
    
    // if there are any constraints, don't use the fallback layerer
    // hard constraints must not be violated

    //the constraint graph needs to be acyclic
    checkAcyclic();
    //initial layering of the constraint graph
    initializeGraph(graph0);
    
    // this adds constraints for all edges
    // such that the sequence of layers is preserved
    createLayerEdges(graph0);

    // First pass, whose layerIds tell addOrderEdges which end of each edge lies higher.
    int maxLayer = layerConstrained(graph0, layerIds);
    if (!strict) {
      
      addOrderEdges(graph0, layerIds);
      // layer again, now with all required constraints
      maxLayer = layerConstrained(graph0, layerIds);
    }
    // Reversed edges are derived from the final layerIds by EdgeReverser.
    collectReversedEdges(graph0, layerIds, reversedEdges0);

    graph0.dispose(nodeMap);
    originalToNode.clear();   // remove Node -> Node mapping

    return maxLayer;
  }

  /**
   * For arbitrary constraints add edges that simulate a topological ordering
   */
  private void addOrderEdges(LayoutGraph layoutGraph, NodeMap layerIds) {
    boolean stop = Config.STOP;
    NodeList sameLayer = new NodeList();
    int edgecount = 0;
    // evaluate requirements
    HashMap auxMyN2srcTar = new HashMap();
    HashMap auxMyN2trg = new HashMap();
    for (NodeCursor nodes = auxNodes.cursor(); nodes.ok(); nodes.next()) {
      Node auxMy = nodes.node();
      NodeCursor adj = auxMy.neighbors();
      Node srcMy = adj.node();
      adj.next();
      Node tarMy = adj.node();
      auxMyN2srcTar.put(auxMy, srcMy);
      auxMyN2trg.put(auxMy, tarMy);
      if(stop)break;
    }

    // discard aux nodes
    for (NodeCursor nodes = auxNodes.cursor(); nodes.ok(); nodes.next()) {
      Node auxMy = nodes.node();
      graph.removeNode(auxMy);
      if(stop)break;
    }

    // check whether edges are necessary
    for (NodeCursor nodes = auxNodes.cursor(); nodes.ok(); nodes.next()) {
      Node auxMy = nodes.node();
      Node srcMy = ((Node) auxMyN2srcTar.get(auxMy));
      Node tarMy = ((Node) auxMyN2trg.get(auxMy));

      // find LayerIds for src and tar
      int srcLayer = layerIds.getInt(((NodeList) nodeGroups.get(srcMy)).first());
      int tarLayer = layerIds.getInt(((NodeList) nodeGroups.get(tarMy)).first());

      // dont check edges for same group
      if (srcMy != tarMy) {
        // Equal layers are deferred until a topological rank can choose a direction.
        if (srcLayer == tarLayer) {
          sameLayer.add(auxMy); // later exact comparison made
        } else if (srcLayer < tarLayer) {
          // E.g. srcLayer 2 and tarLayer 5 add src->tar with weight 3 and minimum length 1, so the
          // next layering keeps src above tar.
          if (srcMy.edgeTo(tarMy) == null) {
            // no edge yet, so add one in layer direction
            Edge e;
            e = graph.createEdge(srcMy, tarMy);

            edgeWeight.setInt(e, tarLayer-srcLayer);
            minLength.setInt(e, 1);
            edgecount++;
          }
        } else if (srcMy.edgeFrom(tarMy) == null) {
          // no edge yet, so add one in layer direction
          Edge e;
          e = graph.createEdge(tarMy, srcMy);
          edgeWeight.setInt(e, srcLayer-tarLayer);
          minLength.setInt(e, 1);
          edgecount++;
        }
      }
      if(stop)break;
    }

    // rank the nodes in sorted order
    NodeMap rank = graph.createNodeMap();
    // The rank comes from GraphSorter's ordering of the constraint graph including the order edges
    // added above.
    GraphSorter.assignRanks(GraphSorter.sortNodes(graph), rank);


    // enforce unreversed ordering in case of equal layer constraints
    for (NodeCursor ec = sameLayer.cursor(); ec.ok(); ec.next()) {
      Node auxMy = ec.node();
      Node srcMy = (Node) auxMyN2srcTar.get(auxMy);
      Node tarMy = (Node) auxMyN2trg.get(auxMy);
      int rsrcLayer = rank.getInt(srcMy);
      int rtarLayer = rank.getInt(tarMy);
      if(stop)return;

      // The end with the lower rank becomes the source, and ties go from src to tar; only missing
      // edges are added.
      if (rsrcLayer <= rtarLayer) {
        if (srcMy.edgeTo(tarMy) == null) {
          Edge e;
          // enforce insertion
          e = graph.createEdge(srcMy, tarMy);
          edgeWeight.setInt(e, 1);
          minLength.setInt(e, 100);

          edgecount++;
        }
      } else if (srcMy.edgeFrom(tarMy) == null) {
        // otherwise enforce insertion in reverse direction
        Edge e = graph.createEdge(tarMy, srcMy);
        edgeWeight.setInt(e, 1);
        minLength.setInt(e, 100);

        edgecount++;
      }
      if(stop)break;
    }

    graph.dispose(rank);
  }


  
  private void logLayering
  (LayoutGraph graph, NodeMap layerIds, EdgeList reversedEdges0) {
    boolean stop = Config.STOP;
    for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
      Node n;
      n = nc.node();
      Bootstrap.log(3, new StringBuffer().append("Node: ").append(n).append(": Layer ").append(layerIds.getInt(n)).toString());
      if(stop)break;
    }

    Bootstrap.log(2, new StringBuffer().append("Number of reversed edges: ").append(reversedEdges0.size()).append(" <-> ").append((reversedEdges0.size() * 100) / graph.nodeCount()).append("%").toString());

    // collect a bit of statistics on the reversed edges
    int sum = 0;
    for (EdgeCursor ec = reversedEdges0.cursor(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      sum += layerIds.getInt(e.target()) - layerIds.getInt(e.source());
      if(stop)return;
    }
    Bootstrap.log(2, new StringBuffer().append("Total length of reversed edges: ").append(sum).append(" Avg:  ").append(((double) sum) / reversedEdges0.size()).toString());
  }


  /**
   * Appends, so entries already in the caller's list are kept.
   */
  private void collectReversedEdges(LayoutGraph layoutGraph, NodeMap layerIds, EdgeList reversedEdges0) {
    reversedEdges0.addAll(EdgeReverser.collect(layoutGraph, layerIds));
  }




  private void createLayerEdges(LayoutGraph graph0) {
    boolean stop = Config.STOP;
    auxNodes = new NodeList();

    // Raises the long aux edge length before any aux node is created, so every aux edge of this
    // call uses the same value.
    dummyNodeCount += (graph0.nodeCount() + 10);

    // all default precedence constraints
    for (EdgeCursor ec = forwardEdges.cursor(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      addEdgeConstraint((Node) nodeMap.get(e.source()),
                        (Node) nodeMap.get(e.target()), e, false);
      if(stop)break;
    }
    for (EdgeCursor ec = reversedEdges.cursor(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      addEdgeConstraint((Node) nodeMap.get(e.source()),
                        (Node) nodeMap.get(e.target()), e, true);
      if(stop)break;
    }

  }


  
  /**
   * Translates one input edge into constraint-graph structure based on the groups' current
   * layerIndex values.
   */
  private void addEdgeConstraint
  (Node src, Node tar, Edge edge, boolean isReversed)
  {
    boolean stop = Config.STOP;
    // get current layers of nodes
    int srcLayer = layerIndex.getInt(src);
    int tarLayer = layerIndex.getInt(tar);
    // When the groups are already joined, the existing edge's minimum length is only raised to the
    // edge weight, e.g. from 0 (a max-distance edge) to 1 without a weight provider.
    Edge e = src.findEdge(tar);
    int newMinLength;
    if (e != null) {
      int weight = weightKey == null ? 1 : weightKey.getInt(edge);
      // already edge.
      newMinLength = Math.max(weight, minLength.getInt(e));
      minLength.setInt( e, newMinLength );
      return;
    }
    if (src == tar) {
      // ignore self loop
      return;
    }
    // Source above target gets a regular aux node, equal layers get one with two long zero-weight
    // edges, and otherwise the ends are swapped so the weighted aux edge leads to the original
    // target.
    if (srcLayer < tarLayer) {
      createVirtualNode(src, tar, edge, false, false); // no same layer edges
      if(!stop)return;

    }
    if (srcLayer == tarLayer) {
      createVirtualNode(src, tar, edge, true, true); // virtual node in any case
      if(!stop)return;
    }
    createVirtualNode(tar, src, edge, false, true); // reverted edge
  }

  private void createVirtualNode
  (Node src, Node tar, Edge edge,
   boolean sameLayerEdge, boolean is2minTarLayr) {

    Edge e;
    // Each aux node is recorded so addOrderEdges can find the edge's two group ends again.
    Node auxMy = graph.createNode();
    auxNodes.add(auxMy);
    // edge from the aux node to the target
    e = graph.createEdge(auxMy, tar);
      int weight = weightKey == null ? 1 : weightKey.getInt(edge);
      // E.g. with dummyNodeCount 17 and an input edge weight of 2, aux->tar gets length 17 and
      // weight 0 and aux->src length 2 and weight 1.
      minLength.setInt(e, dummyNodeCount);
      edgeWeight.setInt(e, 0);
    
    e = graph.createEdge(auxMy, src);
    // For normal edges the length to the source is the edge weight and only this edge has a cost,
    // so the source is pulled up while the long target edge keeps the target below it.
    minLength.setInt(e, sameLayerEdge ? dummyNodeCount : weight );
    edgeWeight.setInt(e, sameLayerEdge ? 0 : 1);
  }


  
  /**
   * Produces layerIndex for the constraint graph and sorts the input edges into forwardEdges and
   * reversedEdges; temporary edges are removed afterwards so only constraint edges remain.
   */
  private void initializeGraph(Graph graph0) {
    boolean stop = Config.STOP;
    layerIndex = graph.createNodeMap();
    reversedEdges = new EdgeList();
    forwardEdges = new EdgeList();
    EdgeList reversed = new EdgeList();
    EdgeList remove = new EdgeList();
    NodeMap groupMap;
    GraphSearch search = new GraphSearch(graph);
    // The edges at the top and bottom nodes are handed to search before component labelling, and
    // search.removePending runs after layering.
    if(topNode!=null)search.removeEdgesAtAll(topNode.incidentEdges());
    if(bottomNode!=null)search.removeEdgesAtAll(bottomNode.incidentEdges());
    groupMap = graph.createNodeMap();
    GraphComponents.labelComponents(graph, groupMap);

    // temporarily mirror each input edge between distinct nodes;
    // edges between different components are collected as reversed edges,
    // the others as forward edges
    for (EdgeCursor ec = graph0.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node src = (Node) nodeMap.get(e.source());
      Node tar = (Node) nodeMap.get(e.target());
      if(stop)break;

      if (src != tar) {
        int srcGroup = groupMap.getInt(src);
        int tarGroup = groupMap.getInt(tar);
        // Each temporary copy is also scheduled for removal once the core layerer has run.
        remove.add(graph.createEdge(src, tar));
        if (srcGroup != tarGroup) {
          reversedEdges.add(e);
          if(stop)forwardEdges.add(e);
        } else {
          forwardEdges.add(e);
        }
      }

    }
    // Edges joining the components are added only for this layering and are removed with the
    // temporary copies.
    remove.addAll(GraphComponents.connectComponents(graph));    
    // layer the auxiliary graph
    int bound = layerer.assignLayers(graph, layerIndex, reversed);

    // Edges the core layerer reports as reversed are reconnected in the opposite direction before
    // cleanup.
    for (EdgeCursor ec = reversed.cursor(); ec.ok(); ec.next()) {
      Edge e = ec.edge();    
      graph.reconnectEdge(e, e.target(), e.source());
      if(stop)break;
    }
    for (EdgeCursor ec = remove.cursor(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      graph.removeEdge(e);
      if(stop)break;
    }

    search.removePending();
    // place the top node above and the bottom node below all layers
    if(topNode!=null)layerIndex.setInt(topNode, -1);
    if(bottomNode!=null)layerIndex.setInt(bottomNode, bound + 1);
    graph.dispose(groupMap);
  }


  /**
   * Runs LayerPropagator once per component label of the constraint graph, copies each group
   * node's layer to all of its input nodes, then lets CompactionStage map those values into
   * layerIds and return the result.
   */
  private int layerConstrained(LayoutGraph layoutGraph, NodeMap layerIds) {
    boolean stop = Config.STOP;

    NodeMap compLayers = graph.createNodeMap();
    NodeMap auxLayerIds = layoutGraph.createNodeMap();

    NodeMap component = graph.createNodeMap();

    int maxLayer;
    int compCnt = GraphComponents.labelComponents(graph, component);
    GraphHider hider = new GraphHider(graph, component);

    for(int i = 0; i < compCnt; i++) {
      // The hider is called with the component label before the propagator runs on the graph.
      hider.deleteGroup(new Integer(i));
      LayerPropagator.propagate
        (graph, compLayers, minLength, edgeWeight);
      if(stop)break;

      // transfer the layer of each constraint node to its original nodes
      for (NodeCursor nc = graph.nodeCursor(); nc.ok(); nc.next()) {
        Node n = nc.node();
        int layerIdx = compLayers.getInt(n);
        NodeList lst = (NodeList)nodeGroups.get(n);
        if(stop)break;
        if(lst != null)
          for(NodeCursor nodes = lst.cursor(); nodes.ok(); nodes.next()) {
            n = nodes.node();
            auxLayerIds.setInt(n, layerIdx);
            if(stop)break;
          }
        if(stop)break;
      }
      if(stop)break;
    }
    maxLayer = new CompactionStage().compact
      (layoutGraph, auxLayerIds, layerIds);
    
    layoutGraph.dispose(auxLayerIds);
    graph.dispose(compLayers);

    graph.dispose(component);

    hider.pruneAll();

    return maxLayer;
  }

  /**
   * Layers each component of the graph separately with the core layerer.
   */
  private int layerComponents
  (LayoutGraph layoutGraph, NodeMap rankMap, EdgeList reversedEdges) {
    boolean stop = Config.STOP;
    NodeMap groupMap = layoutGraph.createNodeMap();
    int groupCount = 
      GraphComponents.labelComponents(layoutGraph, groupMap);

    // layer each group and keep the largest layer count
    GraphHider hider = new GraphHider(layoutGraph, groupMap);
    int maxLayer = 0;
    for(int i = 0; i < groupCount; i++) {
      // The result is the largest value any component's core layering returned, e.g. 3 and 5 give
      // 5, and rankMap receives every node's layer.
      hider.deleteGroup(new Integer(i));
      maxLayer = Math.max
        (maxLayer, layerer.assignLayers(layoutGraph, rankMap, reversedEdges));
      if(stop)return maxLayer;
    }
    hider.pruneAll();
    // dispose group info
    layoutGraph.dispose(groupMap);
    return maxLayer;
  }


 /**
  * A cycle among constraint edges, e.g. two min-distance constraints each placing one node below
  * the other, stops measure before any layering.
  */
 protected void checkAcyclic() {
    if (!GraphProperties.isAcyclic(graph)) {
      throw new IllegalArgumentException("Circular constraints detected");
    }
  }


  
  /**
   * Creates a group node for every input node, turns each stored constraint into a constraint
   * edge, links top and bottom nodes to all other groups, then merges the groups joined by
   * same-layer and top/bottom edges.
   */
  private void applyFixedConstraints(LayoutGraph graph0) {
    boolean stop = Config.STOP;
    EdgeMap processed;

    // processed marks the temporary merge edges created for same-layer and top/bottom constraints.
    processed = graph.createEdgeMap();
    minLength = graph.createEdgeMap();
    edgeWeight = graph.createEdgeMap();

    DataProvider idp = graph0.getDataProvider(LayouterKeys.NODE_ID_KEY);

    // edges whose end nodes are merged afterwards
    final EdgeList removed = new EdgeList();

    //marks nodes constrained to the top or bottom layer
    NodeMap nmToplyr,nmBotlyr,ignored;
    nmToplyr  = graph.createNodeMap();
    nmBotlyr  = graph.createNodeMap();
    ignored = graph.createNodeMap();
    topNode    = bottomNode = null;
    for(NodeCursor nc = graph0.nodeCursor(); nc.ok(); nc.next()) {
      Node prx = nc.node();
      // resolveNode gives each input node exactly one group node before any merging happens.
      Node my  = resolveNode(prx);

      if(stop)break;
      if(mementoMap != null) {
        // Constraints are looked up by node ID when an ID provider exists, else by the node
        // itself.
        Object z = (idp != null) ? idp.get(prx) : prx;
        LinkedItemList list = (LinkedItemList)mementoMap.get(z);
        if (list != null) {
          // Any node with a stored constraint list switches off the component fallback.
          useFallback = false;

          for(Cursor ci = list.cursor(); ci.ok(); ci.next()) {
            Object e = ci.value();
            if(e instanceof Constraint) {
              Edge myEdge;
              Constraint c = (Constraint)e;
              Object target = c.getNode();
              // An unknown target resolves to null, which makes every two-node constraint below be
              // skipped.
              Node tar  = (Node)originalToNode.get (target);
              tar = resolveNode (tar);

              switch (c.getKind()) {
                case Constraint.KIND_MIN_DISTANCE:
                  if(my == null || tar == null) {
                    break;
                  }
                  // E.g. addMinDistanceLength(a, b, 3) stores on b a constraint naming a, giving
                  // edge a->b with minimum length 3 and weight 0.
                  int weight = c.getIndex();
                  // The edge runs from the referenced node to the constrained node with the
                  // constraint's value as minimum length and its index as weight.
                  myEdge = graph.createEdge(tar, my);
                  edgeWeight.setInt(myEdge, weight);
                  minLength.setInt(myEdge, c.getValue());
                  dummyNodeCount++;
                  break;

                case Constraint.KIND_MAX_DISTANCE:
                  if(my == null || tar == null) {
                    break;
                  }
                  // E.g. addMaxDistanceLength(a, b, 4) gives edge b->a with weight 4 and minimum
                  // length 0.
                  weight = c.getIndex();
                  myEdge = graph.createEdge(my, tar);
                  edgeWeight.setInt(myEdge, weight);
                  minLength.setInt(myEdge, 0);
                  dummyNodeCount++;
                  break;

                case Constraint.KIND_SAME_LAYER:
                  if(my == null || tar == null) {
                    break;
                  }
                  // Same-layer constraints become temporary edges whose two ends are merged after
                  // the loop.
                  myEdge = graph.createEdge(my, tar);
                  removed.add(myEdge);
                  processed.set(myEdge, true);
                  break;

                case Constraint.KIND_FIXED: // node goes to the top layer
                  if(my == null) {
                    break;
                  }
                  // The first fixed node becomes topNode; each later one gets a merge edge to it
                  // so all fixed nodes collapse into one group.
                  if (topNode == null) {
                    topNode = my;
                    if(stop) {
                      myEdge = graph.createEdge(my, topNode);
                      removed.add(myEdge);
                      processed.set(myEdge, true);
                    }
                  }
                  else {
                    myEdge = graph.createEdge(my, topNode);
                    removed.add(myEdge);
                    processed.set(myEdge, true);
                  }
                  nmToplyr.set(my, true);
                  break;

                case Constraint.KIND_UNLAYERED: // node goes to the bottom layer
                  if(my == null) {
                    break;
                  }
                  if (bottomNode == null) {
                    bottomNode = my;
                    if(stop) {
                      myEdge = graph.createEdge(my, bottomNode);
                      removed.add(myEdge);
                      processed.set(myEdge, true);
                    }
                  }
                  else {
                    myEdge = graph.createEdge(my, bottomNode);
                    removed.add(myEdge);
                    processed.set(myEdge, true);
                  }
                  nmBotlyr.set(my, true);
                  break;

                default:
                  break;
              }
            }
          }
        }
      }
      if(stop)break;
    }

    // connect the top node to all nodes not in the top layer
    if(topNode != null) {
      NodeCursor nc = graph.nodeCursor();
      boolean valid = nc.ok();
      while(valid) {
        Node n = nc.node();
        if(!nmToplyr.getBool(n)
            && !ignored.getBool(n)) {
          // Every group not marked for the top layer gets an edge from topNode with minimum length
          // 0 and weight 1; topNode itself is marked and so gets none.
          Edge myEdge = graph.createEdge(topNode, n);
          edgeWeight.setInt(myEdge, 1);
          minLength.setInt(myEdge, 0);
        }
        nc.next();
        if(stop)break;
        valid = nc.ok();
      }
    }

    // connect all nodes not in the bottom layer to the bottom node
    if(bottomNode != null) {
      NodeCursor nc = graph.nodeCursor();
      boolean valid = nc.ok();
      while(valid) {
        Node n = nc.node();
        if(!nmBotlyr.getBool(n)
            && !ignored.getBool(n)) {
          Edge myEdge = graph.createEdge(n, bottomNode);
          edgeWeight.setInt(myEdge, 1);
          minLength.setInt(myEdge, 0);
        }
        nc.next();
        if(stop)break;
        valid = nc.ok();
      }
    }

    // merge the end nodes of the removed edges
    for(EdgeCursor ec = removed.cursor(); ec.ok(); ec.next()) {
      Edge myEdge = ec.edge();
      Node n = myEdge.source();
      Node dest = myEdge.target();
      // The merge edge is removed first, so it is not moved onto n as a self-loop together with
      // dest's other edges.
      graph.removeEdge(myEdge);
      if(stop)return;

      // Skips edges whose ends already coincide, e.g. a second same-layer constraint between nodes
      // merged by an earlier edge.
      if(n != dest ||
         !processed.isMarked(myEdge)) {
        // move the edges of dest over to n
        EdgeList lst = new EdgeList(dest.outEdges());
        for(EdgeCursor tc = lst.cursor(); tc.ok(); tc.next()) {
          Edge edgeMy = tc.edge();
          Node tarMy = edgeMy.target();
          graph.reconnectEdge(edgeMy, n, tarMy);
          if(stop)break;
        }
        lst = new EdgeList(dest.inEdges());
        for(EdgeCursor tc = lst.cursor(); tc.ok(); tc.next()) {
          Edge edgeMy = tc.edge();
          Node srcMy =  edgeMy.source();
          graph.reconnectEdge(edgeMy, srcMy, n);
          if(stop)break;
        }
        // the original nodes of dest now belong to n
        NodeList destN = (NodeList)nodeGroups.get(dest);
        NodeList myN = (NodeList)nodeGroups.get(n);
        if(destN != null)
          for(NodeCursor nc = destN.cursor(); nc.ok(); nc.next()) {
            Node node = nc.node();
            myN.add(node);
            nodeMap.set(node, n);
            if(stop)break;
          }
        // Keeps the top and bottom references valid when their node is merged into another.
        if(dest == bottomNode) {
          bottomNode = n;
        }
        if(dest == topNode) {
          topNode = n;
        }

        graph.removeNode(dest);
      }
      if(stop)break;
    }

    graph.dispose(processed);
    graph.dispose(ignored);
    graph.dispose(nmBotlyr);
    graph.dispose(nmToplyr);
  }


  /**
   * Creates the group node lazily, with a one-element list holding the input node; null yields
   * null.
   */
  private Node resolveNode (Node prx) {
      if(prx == null) return null;
      Node my = (Node)nodeMap.get ( prx );
      if(my == null) {
          my = graph.createNode();
          nodeMap.set ( prx, my );
          NodeList lst = new NodeList();
          lst.add(prx);
          nodeGroups.set(my, lst);
      }
      return my;
  }



  


  
  public void applyWithRouting
  (LayoutGraph graph, LayerList layerList, LayoutContext layoutContext) {
    // Delegates to an IncrementalLayouterStage built around this layerer.
    new IncrementalLayouterStage(this).apply(
        graph, layerList, layoutContext);
  }


  /**
   * The returned factory registers its constraint map on the graph under MEMENTO_KEY; its dispose
   * removes that provider again.
   */
  public static ConstraintFactory createConstraintFactory(Graph graph) {
    return new ConstraintFactoryImpl(graph);
  }


  
  /**
   * One stored constraint: node names the other end, value is used as a minimum length for
   * min-distance constraints, and index as the edge weight for both distance kinds.
   */
  private static class Constraint {
    private Object node;
    private int value;
    private byte kind;
    private int index = 0;

    public int getIndex() {
      return this.index;
    }
    public byte getKind() {
      return this.kind;
    }

    /**
     * applyFixedConstraints sends KIND_FIXED nodes to the top group and KIND_UNLAYERED nodes to
     * the bottom group.
     */
    private static final byte KIND_SAME_LAYER = 0;
    private static final byte KIND_MAX_DISTANCE = -1;
    private static final byte KIND_MIN_DISTANCE = 1;
    private static final byte KIND_FIXED = 2;
    private static final byte KIND_UNLAYERED = -2;
    
    public Constraint(byte kind, Object node, int value, int index) {
      this.node = node;
      this.value = value;
      this.kind = kind;
      this.index = index;
    }

    public Constraint(byte kind, Object node, int value) {
      this(kind, node, value, 0);
    }
    
    public Object getNode() {
      return this.node;
    }
    
    public int getValue() {
      return this.value;
    }
  }


  
  /**
   * Each constraint is stored under the node it constrains, the tarNode argument for two-node
   * kinds, while the Constraint holds the other node.
   */
  private static class ConstraintFactoryImpl implements ConstraintFactory {

    private Graph graph;
    private ObjectMap mementoMap;

    public ConstraintFactoryImpl(Graph graph) {
      this.graph = graph;
      // The provider is registered only for a non-null graph; getMemento returns the map either
      // way.
      this.mementoMap = GraphFactory.createMap();
      if (graph != null) {
        graph.setDataProvider(
            MEMENTO_KEY, DataFactory.createProvider((Object) mementoMap)
        );
      }
    }

    public Object getMemento() {
      return this.mementoMap;
    }

    public void dispose() {
      if (graph != null) {
        graph.removeDataProvider(MEMENTO_KEY);
        graph = null;
      }
      this.mementoMap = null;
    }

    public void addMinDistance(Object srcNode, Object tarNode) {
      // Default minimum length 1 with index 0, so the resulting edge has weight 0.
      addConstraint(tarNode, new Constraint(Constraint.KIND_MIN_DISTANCE, srcNode, 1));
    }

    public void addMinDistanceLength
    (Object srcNode, Object tarNode, int val) {
      addConstraint(tarNode, new Constraint(Constraint.KIND_MIN_DISTANCE, srcNode, val));
    }

    public void addMinDistanceWeighted
    (Object srcNode, Object tarNode, int val, int weight) {
      addConstraint(tarNode, new Constraint(Constraint.KIND_MIN_DISTANCE, srcNode, val, weight));
    }

    public void addMaxDistance(Object srcNode, Object tarNode) {
      // Default value 1 and index 1, giving the max-distance edge weight 1.
      addConstraint(tarNode, new Constraint(Constraint.KIND_MAX_DISTANCE, srcNode, 1, 1));
    }

    public void addMaxDistanceLength(Object srcNode, Object tarNode, int dist) {
      // dist is stored as both value and index, so it also becomes the edge weight.
      addConstraint(tarNode, new Constraint(Constraint.KIND_MAX_DISTANCE, srcNode, dist, dist));
    }

    public void addMaxDistanceWeighted
    (Object srcNode, Object tarNode, int val, int weight) {
      addConstraint(tarNode, new Constraint(Constraint.KIND_MAX_DISTANCE, srcNode, val, weight ));
    }

    public void addSameLayer(Object srcNode, Object tarNode) {
      addConstraint(tarNode, new Constraint(Constraint.KIND_SAME_LAYER, srcNode, 0));
    }

    public void addLayerFixed(Object node) {
      // No other node is named, which is fine because the fixed and unlayered cases read only the
      // constrained node.
      addConstraint(node, new Constraint(Constraint.KIND_FIXED, null, 0));
    }

    public void addUnlayered(Object node) {
      addConstraint(node, new Constraint(Constraint.KIND_UNLAYERED, null, 0));
    }

    /**
     * Clearing the entry means applyFixedConstraints finds no list for the node, so it no longer
     * disables the fallback.
     */
    public void clearNodeConstraints(Object node) {
      mementoMap.set(node, null);
    }

    /**
     * Lists are created on first use and duplicates are kept; each duplicate distance constraint
     * yields its own parallel edge.
     */
    private void addConstraint(Object node, Constraint constraint) {
      LinkedItemList list = (LinkedItemList)mementoMap.get(node);
      if (list == null) {
        list = new LinkedItemList();
        mementoMap.set(node, list);
      }
      list.add(constraint);
    }

  }


  
  /**
   * Contract for recording constraints on the graph; MEMENTO_KEY names the data provider that
   * measure reads them from.
   */
  public interface ConstraintFactory {
    public static final
    Object MEMENTO_KEY = createMementoKey();

    static Object createMementoKey() {
      return "y.layout.hierarchic.ConstraintLayerer.ConstraintFactory.LAYER_CONSTRAINTS_MEMENTO_DPKEY";
    }
    
    Object getMemento();

    public void dispose();
    
    void addMinDistance(Object srcNode, Object tarNode);
    
    void addMinDistanceLength(Object srcNode, Object tarNode, int val);
    
    void addMinDistanceWeighted(Object srcNode, Object tarNode, int val, int weight);
    
    void addMaxDistance(Object srcNode, Object tarNode);
    
    void addMaxDistanceLength(Object srcNode, Object tarNode, int val);
    
    void addMaxDistanceWeighted(Object srcNode, Object tarNode, int val, int weight);
    
    void addSameLayer(Object bottomNode, Object upperNode);
    
    void addLayerFixed(Object node);
    
    void addUnlayered(Object node);
    
    void clearNodeConstraints(Object node);

  }
}
