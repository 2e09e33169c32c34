package grouping;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import app.graph.DataProvider;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.AbstractLayouter;
import app.layout.LayouterKeys;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.util.GraphSearch;
import app.layout.grouping.LayoutContext;

/**
 * A LayoutStage that supports grouped nodes. 
 * <p>
 * Before the core layouter runs, every group node that is considered selected
 * is handed to a collector and the grouping data providers are removed from
 * the graph. Afterwards the data providers are restored and the collected
 * graph is passed on for group placement, using the current {@link Policy}
 * to calculate the group bounds.
 * </p>
 */
public class GroupingLayerStage extends AbstractLayouter
{
  /**
   * Starts true, matching the defaultBounds policy that the constructor installs.
   */
  private boolean enabled = true;
  private GraphSearch collector;
  private DataProvider groupKeyDp;
  private DataProvider nodeIdDp;
  private DataProvider parentNodeIdDp;
  private PolicyState groupingSupport;
  private Policy defaultBounds; 
  private Policy nodeBounds;


  // ---------------------------------------------------------------------------
  // creation utilities
  // ---------------------------------------------------------------------------
  
  public GroupingLayerStage()
  {
      this.defaultBounds = new GroupAlignmentPolicy();
      // uses the node's own bounds for groups without descendants
      this.nodeBounds = new GroupAlignmentPolicy(){
          public Rectangle2D computeBounds( 
                  LayoutGraph graph, 
                  Node group, 
                  NodeList nodes ) 
          {
              if(!nodes.isEmpty()){
                  return super.computeBounds(graph, group, nodes);
              }
              final NodeLayout nl = graph.getNodeRealizer(group);
              return new Rectangle2D.Double(
                      nl.getX(), nl.getY(), 
                      nl.getWidth(), nl.getHeight());
          }};
      // Created after both policies so the default one can be installed at once.
      this.groupingSupport = new DelegatingSupport(this);
      this.groupingSupport.setNodeLayouter(this.defaultBounds);
  }

  public GroupingLayerStage(final LayouterKeys coreLayouter)
  {
    this();
    setCoreLayouter( coreLayouter );
  }

  // ---------------------------------------------------------------------------
  // property
  // ---------------------------------------------------------------------------
  
  /**
   * Returns whether grouping is enabled (default is true).
   */
  public boolean isEnabled()
  {
    return this.enabled;
  }

  /**
   * Specifies whether grouping is enabled.
   */
  public void setEnabled( final boolean enable )
  {
    // Setting the current value again does nothing, so a policy set via setBoundsProvider is kept.
    if( enable == this.enabled ) return;
    if( !enable )
    {
      // Disabling installs nodeBounds and enabling installs defaultBounds, replacing any policy
      // given to setBoundsProvider.
      this.groupingSupport.setNodeLayouter( this.nodeBounds );
      this.enabled = false;
      if(!LayoutContext.abort)return;
    }
    this.groupingSupport.setNodeLayouter( this.defaultBounds );
    this.enabled = true;
  }

  // ---------------------------------------------------------------------------

  /**
   * Prepares the data provider for layout
   */
  public void prepareData( final LayoutGraph graph )
  {
    // Order matters: storeDataProviders needs GROUP_DPKEY still on the graph, and
    // loadDataProviders removes it.
    storeDataProviders( graph );
    loadDataProviders( graph );
  }

  public void install( final LayoutGraph graph ) { prepareData( graph ); }

  /**
   * Cleans up the data providers after layout
   */
  public void finishData( final LayoutGraph graph )
  {
    // The providers are put back before the collected graph is handed on for group placement.
    restoreDataProviders( graph );
    flushCollector();
  }

  public void uninstall( final LayoutGraph graph ) { finishData( graph ); }

  // ---------------------------------------------------------------------------
  // support
  // ---------------------------------------------------------------------------
 
  void storeDataProviders( final Graph graph )
  {
      final boolean aborted = LayoutContext.abort;
    if( graph.getDataProvider( DpKeys.GROUP_DPKEY ) != null )
    {
      // The filter takes its selection from the id and parent-id providers, which must still be on
      // the graph at this point.
      final GroupSelectionFilter selection = new SelectionFilter(graph);
      this.collector = new GraphSearch( graph );
      for(NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next())
      {
          final Node node = nc.current();
          if(isSelected(node, selection))
          {
              // Edges at each selected node are handed to the collector; they are dealt with when
              // flushCollector calls removePending.
              this.collector.removeEdgesAt( node );
          }
          if(aborted)
          {
              return;
          }
      }
    }
  }
  
  /**
   * Determines whether a node should be considered as selected with respect
   * to the current enabled state.
   * @param node the node to check.
   * @param selection tells whether a node is selectable and whether it is
   * selected.
   * @return true if the node is selectable and, when grouping is disabled,
   * also selected; used by
   * {@link PolicyState#isLayoutable(Node, GroupSelectionFilter) PolicyState.isLayoutable}.
   */
  public boolean isSelected(final Node node, final GroupSelectionFilter selection) {
      // With grouping enabled, selectable is enough. With grouping disabled, a node must also be
      // the parent of some node.
      final boolean selectable = selection.isSelectable(node);
      if(isEnabled())
      {
        return selectable;
      }else
      {
          return selectable && selection.isSelected(node);
      }
  }
  
  void flushCollector()
  {
    if( this.collector != null )
    {
      // After placement the collector is cleared, so a second flush does nothing until
      // storeDataProviders runs again.
      this.collector.removePending();
      
      this.groupingSupport.placeGroups( ( LayoutGraph ) this.collector.getGraph() );
      this.collector = null;
    }
  }
  
  /**
   * Specifies the {@link Policy} that should be used to calculate grouped
   * nodes' bounds.
   * @param bp the Policy to use.
   */
  public void setBoundsProvider(Policy bp)
  {
      this.groupingSupport.setNodeLayouter(bp);;
  }
  
  /**
   * Returns the current Policy used.
   * @return the current policy.
   */
  public Policy getBoundsProvider()
  {
      return this.groupingSupport.getNodeLayouter();
  }

  void loadDataProviders( final Graph graph )
  {
    // The removed providers are kept here so that restoreDataProviders can put them back on the
    // graph.
    this.groupKeyDp = graph.getDataProvider( DpKeys.GROUP_DPKEY );
    this.nodeIdDp = graph.getDataProvider( DpKeys.NODE_ID_DPKEY );
    this.parentNodeIdDp = graph.getDataProvider( DpKeys.PARENT_NODE_ID_DPKEY );

    if( this.groupKeyDp != null )
      graph.removeDataProvider( DpKeys.GROUP_DPKEY );
    if( this.nodeIdDp != null )
      graph.removeDataProvider( DpKeys.NODE_ID_DPKEY );
    if( this.parentNodeIdDp != null )
      graph.removeDataProvider( DpKeys.PARENT_NODE_ID_DPKEY );
  }

  void restoreDataProviders( final Graph graph )
  {
    if( this.groupKeyDp != null )
      graph.setDataProvider( DpKeys.GROUP_DPKEY, this.groupKeyDp );
    if( this.nodeIdDp != null )
      graph.setDataProvider( DpKeys.NODE_ID_DPKEY, this.nodeIdDp );
    if( this.parentNodeIdDp != null )
      graph.setDataProvider( DpKeys.PARENT_NODE_ID_DPKEY, this.parentNodeIdDp );
    // Cleared so that a later restore without a new load cannot put back stale providers.
    this.groupKeyDp = this.nodeIdDp = this.parentNodeIdDp = null;
  }
  
  //implements base class
  public boolean canLayout(final LayoutGraph graph)
  {
    // Without a core layouter the result is true and the graph is not touched.
    boolean canLayout = true;
    if( getCoreLayouter() != null )
    {
      storeDataProviders( graph );
      loadDataProviders( graph );
      // The core layouter is asked without the grouping providers, in the same sequence as
      // doLayout.
      canLayout = getCoreLayouter().canLayout( graph );
      restoreDataProviders( graph );
      if( this.collector != null ) this.collector.removePending();
      this.collector = null;
    }
    return canLayout;
  }

  //implements base class
  public void doLayout(final LayoutGraph graph)
  {
    if( getCoreLayouter() == null )
        return;
    storeDataProviders( graph );
    loadDataProviders( graph );
    // The core layouter runs without the grouping providers; they return once it has finished.
    getCoreLayouter().doLayout( graph );
    restoreDataProviders( graph );
    flushCollector();
  }
  
  /**
   * {@link GroupSelectionFilter} based on the grouping data providers of a
   * graph. A node is selectable if the group data provider marks it, and it
   * is selected if it is the parent of another node.
   */
  private static class SelectionFilter implements GroupSelectionFilter {
      private Graph graph;
      private Map selection;
      
      /**
       * Creates a new SelectionFilter for the specified graph and determines
       * which of its nodes are parents of other nodes.
       * @param g the graph to create this filter for.
       */
      public SelectionFilter(Graph g){
          final boolean aborted = LayoutContext.abort;
          this.graph = g;
          // Without group data the selection map stays null, so isSelected is false for every
          // node.
          if(this.graph.getDataProvider(DpKeys.GROUP_DPKEY) == null) {
          }else {
              
              this.selection = new HashMap();
              final DataProvider node2Ids = g.getDataProvider(DpKeys.NODE_ID_DPKEY);
              final HashMap id2Nodes = new HashMap();
              for(NodeCursor nc = g.getNodeCursor(); nc.valid(); nc.next())
              {
                  final Node n = nc.current();
                  // Every node starts unselected; the second pass marks only nodes that are
                  // parents.
                  this.selection.put(n, Boolean.FALSE);
                  // If two nodes share an id, the later node wins.
                  id2Nodes.put(node2Ids.get(n), n);
                  if(aborted)
                  {
                      return;
                  }
              }
              
              //update the selection entries according to the
              //node2Parent relations in the graph.
              final DataProvider node2Parent = g.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
              for(NodeCursor nc = g.getNodeCursor(); nc.valid(); nc.next())
              {
                  final Node n = nc.current();
                  final Object key = node2Parent.get(n);
                  if(key != null)
                  {
                      // A parent id that matches no node stores TRUE under a null key, which marks
                      // no node.
                      final Node key2 = (Node) id2Nodes.get(key);
                      this.selection.put(key2, Boolean.TRUE);
                  }
                  if(aborted)
                  {
                      return;
                  }
              }
          }
      }
      
      //implements interface
      public boolean isSelectable(final Node n) {
          // Looked up on every call, so the answer follows the providers currently on the graph.
          final DataProvider nodeGroup = this.graph.getDataProvider(DpKeys.GROUP_DPKEY);
          return nodeGroup != null && nodeGroup.getBool(n);
      }

      //implements interface
      public boolean isSelected(final Node n) {
          return this.selection != null && ((Boolean)this.selection.get(n)).booleanValue();
      }
  }

}
