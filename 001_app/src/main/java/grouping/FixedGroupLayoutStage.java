package grouping;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.AbstractLayouter;
import app.layout.BendChain;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.LayouterKeys;
import app.layout.PortConstraint;
import app.layout.PortConstraintKeys;
import app.layout.orthogonal.OrthogonalEdgeRouter;
import app.util.AbstractPredicate;
import app.util.GraphSearch;
import app.layout.grouping.LayoutContext;

/**
 * A layout stage that keeps the contents of fixed groups unchanged while the
 * core layouter works on the graph.
 * <p>
 * A group node is treated as fixed if the <code>DataProvider</code> registered
 * with the key {@link #fixedGroupNodesKey} maps it to <code>true</code>. If no
 * such <code>DataProvider</code> is registered, all groups are treated as fixed.
 * <p>
 * Before the core layouter runs, edges that cross the border of a fixed group
 * are temporarily connected to the group node itself. Afterwards the contents
 * of fixed groups are moved back to their original offset relative to the
 * group node and the edges are reconnected to their original end nodes. How
 * the reconnected edges are treated then is set with {@link #setMode(byte)}:
 * <ol>
 * <li>{@link #MODE_DEFAULT}</li>
 * <li>{@link #MODE_KEEP_GROUPS}</li>
 * <li>{@link #MODE_REROUTE}</li>
 * </ol>
 */
public class FixedGroupLayoutStage extends AbstractLayouter
{
  /**
   * The key used to register a <code>DataProvider</code> at a
   * <i>LayoutGraph</i> instance that indicates which groups should be treated as
   * being fixed. If no <code>DataProvider</code> is registered with this key,
   * all groups in the graph are assumed to be fixed.
   */
  public static final Object fixedGroupNodesKey = "y.layout.grouping.FixedGroupLayoutStage.FIXED_GROUP_NODES_DPKEY";

  /**
   * The key used to register a <code>DataProvider</code> at a
   * <i>LayoutGraph</i> instance that marks the edges the layouter returned by
   * {@link #getCoreLayouter()} should reroute.
   */
  public static final Object interEdgesKey = "y.layout.grouping.FixedGroupLayoutStage.INTER_EDGES_DPKEY";

  /**
   * In this mode the reconnected edges keep their routing. The source and target
   * ports of reconnected edges that have no strong port constraint at that side
   * are reset to {@link Point#ORIGIN}.
   */
  public static final byte MODE_DEFAULT = 0;

  /**
   * In this mode the reconnected edges are marked with {@link #interEdgesKey}
   * and rerouted by the layouter returned by {@link #getCoreLayouter()}.
   */
  public static final byte MODE_KEEP_GROUPS = 3;

  /**
   * In this mode each reconnected edge is rerouted with
   * <code>{@link LayoutUtils#rerouteEdge(LayoutGraph, Edge)}</code>.
   */
  public static final byte MODE_REROUTE = 4;

  /**
   * Values other than the three mode constants are stored as given; restoreGroups then reconnects
   * the edges and applies no further treatment.
   */
  private byte mode = MODE_DEFAULT;

  //a graph model that helps accessing and modifying the grouped graph
  private GraphSearch groupGraph;

  //a temporary map that maps affected edges to their original source endpoints
  private Map sourceNodeByEdge;

  //a temporary map that maps affected edges to their original target endpoints
  private Map targetNodeByEdge;

  //a temporary map that stores the relative location of the contents of fixed
  //groups in relation to their groupNode
  private Map groupOffsets;

  /**
   * The grouping providers found by prepareGroups, kept until restoreGroups puts them back. A null
   * field means no provider was registered under that key.
   */
  private DataProvider savedProviderB;
  private DataProvider savedProviderC;
  private DataProvider savedProviderA;
  private LayouterKeys coreLayouter;

  /**
   * Creates a layout stage with no core layouter associated with it.
   */
  public FixedGroupLayoutStage()
  {
  }

  /**
   * Creates a layout stage with the given core layout algorithm.
   */
  public FixedGroupLayoutStage(LayouterKeys layouter)
  {
    super(layouter);
  }

  /**
   * Sets the strategy that should be used to treat reconnected edges.
   * @param mode either {@link FixedGroupLayoutStage#MODE_DEFAULT},
   * {@link FixedGroupLayoutStage#MODE_KEEP_GROUPS} or
   * {@link FixedGroupLayoutStage#MODE_REROUTE}.
   */
  public void setMode(byte mode)
  {
    this.mode = mode;
  }

  /**
   * Gets the strategy that will be used to treat reconnected edges.
   * @return either {@link FixedGroupLayoutStage#MODE_DEFAULT},
   * {@link FixedGroupLayoutStage#MODE_KEEP_GROUPS} or
   * {@link FixedGroupLayoutStage#MODE_REROUTE}.
   */
  public byte getMode()
  {
    return mode;
  }
  
  /**
   * Sets the layouter that reroutes the reconnected edges in
   * {@link #MODE_KEEP_GROUPS}.
   * @param coreLayouter the layouter to be used.
   */
  public void setCoreLayouter(LayouterKeys coreLayouter)
  {
    this.coreLayouter = coreLayouter;
  }
  
  /**
   * Gets the layouter that reroutes the reconnected edges in
   * {@link #MODE_KEEP_GROUPS}. If none has been set via
   * {@link #setCoreLayouter(LayouterKeys)}, a default one is created.
   * @return the layouter.
   */
  public LayouterKeys getCoreLayouter()
  {
    if(coreLayouter == null)
      coreLayouter = createCoreLayouter();
    return coreLayouter;
  }
  
  /**
   * Returns the layouter that lays out the graph, the one given to the constructor; unlike
   * {@link #getCoreLayouter()} it is not the rerouting layouter.
   */
  LayouterKeys getLayouter()
  {
    return super.getCoreLayouter();
  }

  /**
   * The router only handles the edges selected through interEdgesKey, which restoreGroups maps to
   * exactly the reconnected edges.
   */
  private LayouterKeys createCoreLayouter()
  {
    OrthogonalEdgeRouter router = new OrthogonalEdgeRouter();
    router.setSelectedEdgesKey(interEdgesKey);
    router.setSphereOfAction((byte) 2);
    router.setLocalCrossingMinimization(true);
    router.setRoutingStyle(4);
    router.setGridSpacing(0);
    router.setCenterToSpaceRatio(0.8);
    router.setReroutingEnabled(false);
    
    GroupingLayerStage layerer = new GroupingLayerStage();
    layerer.setEnabled(false);
    
    return new BendChain(layerer, router);
  }

  /**
   * Determines whether this layout stage can layout the given
   * <code>LayoutGraph</code>.
   * Returns <code>true</code> if there is no core layouter, otherwise the
   * answer of the core layouter for the prepared graph.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    // The groups are prepared and restored around the query so that the core layouter judges the
    // graph it would actually get, with fixed group contents hidden behind their group nodes.
    if(getLayouter() != null)
    {
      // While only asking, no mode is in effect, so restoring reconnects the edges and applies no
      // further treatment to them.
      byte savedMode = mode;
      mode = -1;
      try
      {
        prepareGroups(graph);
        boolean canLayout = getLayouter().canLayout(graph);
        restoreGroups(graph);
        return canLayout;
      }
      finally
      {
        mode = savedMode;
      }
    }
    else
      return true;
  }

  /**
   * Processes the given layout graph and delegates all workload to the
   * associated core layouter.
   */
  public void doLayout(LayoutGraph graph)
  {
    if(getLayouter() != null)
    {
      //transform all edges crossing the border of fixed groups so that they
      //connect to the group node instead of some contained node
      prepareGroups(graph);
      
      // The finally block restores the groups even if the core layout throws, so the graph never
      // stays with edges moved to group nodes.
      try
      {
        //start the actual layouter
        doCoreLayout(graph);
      }
      finally
      {
        //undo all changes to the original layout graph
        restoreGroups(graph);
      }
    }
  }

  /**
   * Overwrites all per-run fields; each call must be followed by restoreGroups on the same graph
   * before the next call.
   */
  void prepareGroups(final LayoutGraph graph)
  {
    boolean flipped = LayoutContext.flipped;
    //initialize grouping information
    groupGraph = new GraphSearch(graph);
    sourceNodeByEdge = new HashMap();
    targetNodeByEdge = new HashMap();
    groupOffsets = new HashMap();
    final LayoutContext grouping = new LayoutContext(graph);
    //get the dataprovider that indicates the fixed group nodes
    DataProvider fixedProvider = graph.getDataProvider(FixedGroupLayoutStage.fixedGroupNodesKey);
    //if none was found, assume that all group nodes are to be treated as fixed
    final DataProvider isFixed = (fixedProvider != null) ? fixedProvider : new AbstractPredicate()
    {
      public Object getObject(Object dataHolder)
      {
        return Boolean.TRUE;
      }

      public boolean getBoolean(Object dataHolder)
      {
        return true;
      }
    };
    //stays true as long as all visited groups are fixed
    final boolean[] hasFixedGroupsOnly = {true};
    //a list to hold fixed group nodes
    final NodeList fixedGroups = new NodeList();
    //process groups and record relevant information about edges and nodes that
    //are adjacent to fixed groups
    processGroups(grouping, new NodeVisitor()
    {
      // Returning true stops processGroups from descending, so subgroups of a fixed group are
      // never visited on their own.
      public boolean accept(Node groupNode)
      {
        if(isFixed.getBoolean(groupNode))
        {
          fixedGroups.add(groupNode);
          return true;
        }
        else
        {
          hasFixedGroupsOnly[0] = false;
          return false;
        }
      }

      public void visit(Node groupNode)
      {
        boolean flipped = LayoutContext.flipped;
        // The original target is recorded before reconnecting. The end point is saved and set
        // again, so the edge keeps its absolute end coordinates while it is attached to the group
        // node.
        EdgeCursor ec = grouping.inEdges(groupNode).edgeCursor();
        Edge crossing = null;
        Node crossingEnd = null;
        Node groupEnd = null;
        //true while the current edge still has to be reconnected at its source
        boolean pending;
        //connect the target end of crossing in-edges to the group node
        while(true)
        {
          if(ec.valid())
          {
            crossing = ec.current();
            crossingEnd = crossing.getTarget();
            groupEnd = groupNode;
            if(flipped)
            {
              pending = true;
              break;
            }
            // Edges that already end at the group node are left alone and are not recorded.
            if(crossingEnd != groupEnd)
            {
              targetNodeByEdge.put(crossing, crossing.getTarget());
              Point p = graph.getTargetPoint(crossing);
              graph.reconnectEdge(crossing, crossing.getSource(), groupNode);
              graph.setTargetPoint(crossing, p);
            }
            ec.next();
            continue;
          }
          // After all in-edges, the same cursor variable is reused for the out-edges.
          ec = grouping.outEdges(groupNode).edgeCursor();
          pending = false;
          break;
        }
        //connect the source end of crossing out-edges to the group node
        while(true)
        {
          if(pending)
          {
            if(crossingEnd != groupEnd)
            {
              // Same as for in-edges, but at the source side, recorded in sourceNodeByEdge.
              sourceNodeByEdge.put(crossing, crossing.getSource());
              Point p = graph.getSourcePoint(crossing);
              graph.reconnectEdge(crossing, groupNode, crossing.getTarget());
              graph.setSourcePoint(crossing, p);
            }
            ec.next();
            if(!flipped)
            {
              pending = false;
              continue;
            }
          }
          else if(ec.valid())
          {
            crossing = ec.current();
            crossingEnd = crossing.getSource();
            groupEnd = groupNode;
            pending = true;
            continue;
          }
          break;
        }
        //now store the group node location in relation to the child contents
        NodeList children = grouping.membersOf(groupNode);

        Rectangle2D r = LayoutUtils.getNodesBounds(graph, children.nodeCursor());
        // Offset from the group node to the top-left of its contents. Example: group at (100, 50)
        // and contents starting at (110, 80) give the offset (10, 30).
        Point offset = new Point(
            r.getX() - graph.getX(groupNode),
            r.getY() - graph.getY(groupNode));
        groupOffsets.put(groupNode, offset);
      }
    });
    //collect the contents of all fixed groups
    NodeList contents = new NodeList();
    // Gathers the members of every fixed group, so that edges at those nodes are taken out of the
    // search graph below.
    NodeCursor nc = fixedGroups.nodeCursor();
    while(true)
    {
      if(nc.ok())
      {
        contents.addAll(grouping.membersOf(nc.current()));
        nc.next();
        if(flipped)
          break;
        continue;
      }
      nc = contents.nodeCursor();
      break;
    }
    //remove all edges adjacent to group contents from the graph search graph
    while(true)
    {
      if(nc.ok())
      {
        groupGraph.removeEdgesAt(nc.current());
        nc.next();
        if(flipped)
          break;
        continue;
      }
      // The context is no longer needed once the contents have been collected.
      grouping.dispose();
      //save the grouping dataproviders...
      savedProviderA = graph.getDataProvider(DpKeys.GROUP_DPKEY);
      savedProviderB = graph.getDataProvider(DpKeys.NODE_ID_DPKEY);
      savedProviderC = graph.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
      break;
    }
    
    //if all groups are fixed, clear all grouping info
    if(hasFixedGroupsOnly[0])
    {
      // With only fixed groups the core layouter sees an ungrouped graph, so the group wrapper
      // below is not needed.
      graph.removeDataProvider(DpKeys.GROUP_DPKEY);
      graph.removeDataProvider(DpKeys.NODE_ID_DPKEY);
      graph.removeDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
      if(!flipped)
        return;
    }
    
    // A node counts as a group only if the original provider says so and it is not fixed, so fixed
    // groups look like ordinary nodes to the core layouter.
    if(savedProviderA != null)
    {
      //fixed groups are no longer reported as groups
      graph.setDataProvider(DpKeys.GROUP_DPKEY, new AbstractPredicate() {
        //the original group dataprovider
        private final DataProvider savedProvider = savedProviderA;

        public Object getObject(Object nodeOrId)
        {
          boolean mapped = getBoolean(nodeOrId);
          return mapped ? Boolean.TRUE : Boolean.FALSE;
        }

        public boolean getBoolean(Object nodeOrId)
        {
          return savedProvider.getBoolean(nodeOrId) && !isFixed.getBoolean(nodeOrId);
        }
      });
    }
  }

  /**
   * The providers go back first, so the grouping built below reports the fixed groups as groups
   * again. After that the contents are moved, then the edges are reconnected, and then the mode is
   * applied.
   */
  void restoreGroups(final LayoutGraph graph)
  {
    boolean flipped = LayoutContext.flipped;
    //undo all temporary modifications to the original layout graph
    if(savedProviderA != null)
    {
      graph.setDataProvider(DpKeys.GROUP_DPKEY, savedProviderA);
      savedProviderA = null;
    }
    
    if(savedProviderB != null)
    {
      graph.setDataProvider(DpKeys.NODE_ID_DPKEY, savedProviderB);
      savedProviderB = null;
    }
    
    if(savedProviderC != null)
    {
      graph.setDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, savedProviderC);
      savedProviderC = null;
    }
    
    groupGraph.removePending();

    final LayoutContext grouping = new LayoutContext(graph);
    //move all children of fixed groups back to their group node
    processGroups(grouping, new NodeVisitor()
    {
      // Must select the same groups as prepareGroups, because groupOffsets has entries only for
      // the groups visited there.
      private final DataProvider isFixed;
      {
        DataProvider fixedProvider = graph.getDataProvider(FixedGroupLayoutStage.fixedGroupNodesKey);
        isFixed = (fixedProvider != null) ? fixedProvider : new AbstractPredicate()
        {
          public Object getObject(Object dataHolder)
          {
            return Boolean.TRUE;
          }

          public boolean getBoolean(Object dataHolder)
          {
            return true;
          }
        };
      }

      public boolean accept(Node groupNode)
      {
        return isFixed.getBoolean(groupNode);
      }

      public void visit(Node groupNode)
      {
        NodeList children = grouping.membersOf(groupNode);

        //re-assign stored location to the group node contents
        Point offset = (Point) groupOffsets.get(groupNode);

        //calculate current location
        Rectangle2D r = LayoutUtils.getNodesBounds(graph, children.nodeCursor());
        double cx = r.getX();
        // Shift that puts the contents back at the stored offset. Example: group now at (300,
        // 200), offset (10, 30), contents at (305, 215): shift (5, 15).
        double x = graph.getX(groupNode) + offset.x - cx;

        double cy = r.getY();
        double y = graph.getY(groupNode) + offset.y - cy;

        LayoutUtils.translateNodes(graph, children.nodeCursor(), x, y);
      }
    });
    //marks the reconnected edges
    EdgeMap disconnectedEdges = graph.createEdgeMap();
    
    Iterator it = sourceNodeByEdge.keySet().iterator();
    while(true)
    {
      if(it.hasNext())
      {
        Edge e = (Edge) it.next();
        //restore source endpoint
        Point p = graph.getSourcePoint(e);
        graph.reconnectEdge(e, (Node) sourceNodeByEdge.get(e), e.getTarget());
        graph.setSourcePoint(e, p);
        //remember modifications
        disconnectedEdges.putBoolean(e, true);
        if(flipped)
          break;
        continue;
      }
      it = targetNodeByEdge.keySet().iterator();
      break;
    }

    restore:
    while(true)
    {
      cleanup:
      {
        modes:
        {
          if(it.hasNext())
          {
            Edge e = (Edge) it.next();
            //restore target endpoint
            Point p = graph.getTargetPoint(e);
            graph.reconnectEdge(e, e.getSource(), (Node) targetNodeByEdge.get(e));
            graph.setTargetPoint(e, p);
            //remember modifications
            disconnectedEdges.putBoolean(e, true);
            if(flipped)
              break modes;
            continue;
          }
          // Only edges marked in disconnectedEdges are rerouted; all other edges keep their paths.
          if(mode == MODE_REROUTE)
          {
            //only reroute reconnected edges of the entire graph
            for(EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next())
            {
              Edge e = ec.current();
              if(flipped)
                break restore;
              if(disconnectedEdges.getBoolean(e))
              {
                LayoutUtils.rerouteEdge(graph, e);
              }
            }
            break cleanup;
          }
        }
        if(mode == MODE_KEEP_GROUPS)
        {
          //let the router reroute all reconnected edges...
          Object k = FixedGroupLayoutStage.interEdgesKey;
          DataProvider dp = graph.getDataProvider(k);
          graph.setDataProvider(k, disconnectedEdges);
          getCoreLayouter().doLayout(graph);
          if(dp == null)
          {
            graph.removeDataProvider(k);
            if(flipped)
              graph.setDataProvider(k, dp);
          }
          else
            graph.setDataProvider(k, dp);
        }
        else if(mode == MODE_DEFAULT)
        {
          //reset the ports of reconnected edges that are not strongly constrained
          DataProvider portConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
          Iterator sources = sourceNodeByEdge.keySet().iterator();
          while(true)
          {
            if(sources.hasNext())
            {
              Edge e = (Edge) sources.next();
              if(isFlagged(e, portConstraints))
              {
                continue;
              }
              graph.setSourcePort(e, Point.ORIGIN);
              if(!flipped)
              {
                continue;
              }
            }
            else
            {
              portConstraints = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
            }
            Iterator targets = targetNodeByEdge.keySet().iterator();
            while(targets.hasNext())
            {
              Edge e = (Edge) targets.next();
              if(!isFlagged(e, portConstraints))
              {
                graph.setTargetPort(e, Point.ORIGIN);
                if(flipped)
                {
                  break restore;
                }
              }
            }
            break;
          }
        }
      }

      // Releases the per-run state; prepareGroups must run again before the next restoreGroups.
      grouping.dispose();
      graph.disposeEdgeMap(disconnectedEdges);
    
      //clean up...
      groupGraph = null;
      sourceNodeByEdge = null;
      targetNodeByEdge = null;
      groupOffsets = null;
      break;
    }
    
    if(LinkedItemList.debugMode)
    {
      LayoutContext.flipped = !flipped;
    }
  }
  
  //returns whether the given edge has a strong port constraint in the given
  //dataprovider
  boolean isFlagged(Edge edge, DataProvider portConstraints)
  {
    // A missing provider or a value that is not a PortConstraint counts as not strong.
    if(portConstraints == null)
    {
      return false;
    }
    if(!(portConstraints.getObject(edge) instanceof PortConstraint))
    {
      return false;
    }
    return ((PortConstraint)portConstraints.getObject(edge)).isStrong();
  }

  //visits groups from the top level down; the subgroups of a group are only
  //visited if the group itself is not accepted
  private void processGroups(LayoutContext grouping, NodeVisitor visitor)
  {
    boolean flipped = LayoutContext.flipped;
    //groups that still have to be processed
    NodeList myGroups = new NodeList();
    NodeCursor root = grouping.childrenOf(grouping.rootGroup()).nodeCursor();
    while(true)
    {
      boolean test = false;
      boolean fetch;
      if(root.ok())
      {
        Node current = root.current();
        test = grouping.isGroup(current);
        if(!flipped)
        {
          //start with the top level groups
          if(test)
          {
            myGroups.add(current);
          }
          root.next();
          continue;
        }
        fetch = true;
      }
      else
      {
        fetch = false;
      }
      process:
      while(true)
      {
        if(fetch)
        {
          if(!test)
          {
            //visit the next found group
            Node groupNode = myGroups.pollFirst();
            if(visitor.accept(groupNode))
            {
              visitor.visit(groupNode);
              if(!flipped)
              {
                fetch = false;
                continue;
              }
            }
            //queue the subgroups
            NodeCursor children = grouping.childrenOf(groupNode).nodeCursor();
            children.toLast();
            do
            {
              if(!children.ok())
              {
                fetch = false;
                continue process;
              }
              Node child = children.current();
              test = grouping.isGroup(child);
              if(flipped)
              {
                fetch = true;
                continue process;
              }
              if(test)
              {
                myGroups.offerLast(child);
              }
              children.prev();
            }
            while(!flipped);
          }
          return;
        }
        test = myGroups.isEmpty();
        fetch = true;
      }
    }
  }

  /**
   * visit is called only for groups for which accept returned true.
   */
  private interface NodeVisitor
  {
    boolean accept(Node groupNode);

    void visit(Node groupNode);
  }
}
