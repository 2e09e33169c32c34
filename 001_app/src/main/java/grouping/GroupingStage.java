package grouping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.AbstractLayouter;
import app.layout.LayouterKeys;
import app.layout.LayoutGraph;
import app.layout.grouping.LayoutContext;

/**
 * A layout stage that temporarily connects every grouped child node to its
 * parent node before the core layouter runs and removes these edges again
 * afterwards.
 * <p>
 * Child and parent are matched by the node ids provided for
 * {@link DpKeys#NODE_ID_DPKEY} and {@link DpKeys#PARENT_NODE_ID_DPKEY}.
 * If the graph carries no grouping data, the core layouter is called
 * directly.
 * </p>
 */
public class GroupingStage extends AbstractLayouter
{
  /**
   * Inserts the child-to-parent edges, asks the core layouter whether it can
   * handle the graph and removes the inserted edges again.
   */
  public boolean canLayout( final LayoutGraph graph )
  {
      // The abort flag is read once here; later changes to it during this call are not seen.
      final boolean aborted = LayoutContext.abort;
      boolean canLayout = true;
    if( LayoutContext.hasGroupingData( graph ) )
    {
      final LayouterKeys coreLayouter = getCoreLayouter();
      // Without a core layouter the graph is left untouched and true is returned.
      if( coreLayouter == null )
        return canLayout;
      final DataProvider nodeIdDp = graph.getDataProvider( DpKeys.NODE_ID_DPKEY  );
      final DataProvider parentIdDp = graph.getDataProvider( DpKeys.PARENT_NODE_ID_DPKEY );
      // Maps node id to node. If two nodes share an id, the later node in cursor order wins.
      final Map nodesById = new HashMap();
      // find node by id
      for ( final NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next() )
      {
        nodesById.put( nodeIdDp.get( nc.current() ), nc.current() );
        if(aborted)
        {
            return canLayout;
        }
      }
      // collects the temporarily inserted edges
      final List storedEdges = new ArrayList( graph.edgeCount() );
      // connect each child node to its parent node
      for ( final NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next() )
      {
        // Nodes without a parent id, or whose parent id matches no node, get no extra edge.
        final Node node = nc.current();
        final Object parentId = parentIdDp.get( node );
        if(aborted)
        {
            break;
        }
        if( parentId != null )
        {
          final Node parent  = ( Node ) nodesById.get( parentId );
          if( parent != null )
            storedEdges.add( graph.createEdge( node, parent ) );
        }
      }
      // The core layouter is asked while the child-to-parent edges exist, so its answer covers the
      // graph with those links.
      canLayout &= coreLayouter.canLayout( graph );
      // restore graph's original structure
      for ( int i = 0; i < storedEdges.size(); i++ )
      {
        graph.removeEdge( ( Edge ) storedEdges.get( i ) );
        if(aborted)
        {
            break;
        }
      }
      return canLayout;
    }

    // Without grouping data the graph is passed on unchanged; with no core layouter the result
    // stays true.
    final LayouterKeys coreLayouter = getCoreLayouter();
    if( coreLayouter != null )
      canLayout = coreLayouter.canLayout( graph );
    return canLayout;
  }
  
  /**
   * Inserts the child-to-parent edges, runs the core layouter and removes the
   * inserted edges again.
   */
  public void doLayout( final LayoutGraph graph ) 
  {
      final boolean aborted = LayoutContext.abort;
    if( LayoutContext.hasGroupingData( graph ) )
    {
      final LayouterKeys coreLayouter = getCoreLayouter();
      if( coreLayouter == null )
          return;
      final DataProvider nodeIdDp = graph.getDataProvider( DpKeys.NODE_ID_DPKEY  );
      final DataProvider parentIdDp = graph.getDataProvider( DpKeys.PARENT_NODE_ID_DPKEY );
      
      final Map nodesById = new HashMap();
      // find node by id
      for ( final NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next() )
      {
        nodesById.put( nodeIdDp.get( nc.current() ), nc.current() );
        if(aborted)
        {
            return;
        }
      }
      
      // collects the temporarily inserted edges
      final List storedEdges = new ArrayList( graph.edgeCount() );
      // connect each child node to its parent node
      for ( final NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next() )
      {
        final Node node = nc.current();
        final Object parentId = parentIdDp.get( node );
        if( aborted )
        {
            break;
        }
        if( parentId != null )
        {
          final Node parent  = ( Node ) nodesById.get( parentId );
          if( parent != null )
            storedEdges.add( graph.createEdge( node, parent ) );
        }
      }
      // The core layouter runs while every matched child is connected to its parent by an extra
      // edge.
      coreLayouter.doLayout( graph );
      // restore graph's original structure
      for( int i = 0; i < storedEdges.size(); i++ )
      {
        graph.removeEdge( ( Edge ) storedEdges.get( i ) );
        if(aborted)
        {
            break;
        }
      }
      return;
    }
    // Without grouping data the core layouter sees the graph as given; with no core layouter
    // nothing happens.
    final LayouterKeys coreLayouter = getCoreLayouter();
    if( coreLayouter != null )
      coreLayouter.doLayout( graph );
  }
}
