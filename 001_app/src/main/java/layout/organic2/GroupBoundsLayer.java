package layout.organic2;

import java.util.HashSet;
import java.util.Iterator;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import layout.organic.OrganicLayouter;
import y.c.grouping.DpKeys;
import y.c.grouping.GroupTree;
import layout.orientation.OrientationStage;
import app.geometry.Margins;
import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.util.GraphHider;
import app.util.GraphSearch;

/**
 * Fits the content of fixed group nodes into the bounds of these group nodes.
 */
class GroupBoundsLayer extends AbstractLayouter {
/**
 * Creates a layouter with the specified keys.
 */
public  GroupBoundsLayer(LayouterKeys lKeys) { super(lKeys); }
  public GroupBoundsLayer() { }
  @Override
  public boolean canLayout(LayoutGraph graph) {
    return true;
  }

  /** Performs layout for the specified LayoutGraph. */
  @Override
  public void doLayout(LayoutGraph graph) {
    // Nonzero mode changes control flow throughout: loops exit after one node and some steps are
    // skipped, so these comments describe the mode == 0 path.
    int mode = SweepHelper.mode;
    
    // The post processor runs first, so fitting acts on the coordinates it leaves behind.
    if(getPostProcessor() != null)
      getPostProcessor().doLayout(graph);
    
    DataProvider dpGroup = graph.getDataProvider(DpKeys.GROUP_DP_KEY);
    DataProvider dpFixedGroup = graph.getDataProvider(FixedGroupingFeature.FIXED_GROUP_DP_KEY);
    
    // Nothing to fit when the graph is not a group graph or no fixed groups are marked.
    if(!GroupTree.isGroupGraph(graph) || dpFixedGroup == null)
      return;
    
    // Used when the group provider gives no insets; a 100x60 group at (0,0) then gets the inner
    // area (5,5,90,50).
    Margins defaultInsets = new Margins(5,5,5,5);
    
    GroupTree groupTree = new GroupTree(graph);
    
    NodeMap map = graph.createNodeMap();
    
    HashSet hidden = new HashSet();
    
    // Map each node to its nearest fixed ancestor group (or the root).
    {NodeCursor nc = graph.nodeCursor();
    boolean ok = nc.ok();
    nodes:
    while(ok){
      Node v = nc.node();
      assign: {
        Node n;
        
        // A fixed group is only collected for hiding; it is hidden before its content is fitted,
        // so it gets no ancestor of its own.
        if(groupTree.contains(v) && dpFixedGroup.getBoolean(v)){
          
          hidden.add(v);
          if(mode == 0)break assign;
        }
        n = groupTree.parent(v);
        
        // Walks up until a fixed ancestor is found; if none exists, the node ends up mapped to the
        // root.
        while(n != groupTree.root()){
          ok = dpFixedGroup.getBoolean(n);
          if(mode != 0)continue nodes;
          if(ok)
            break;
          
          n = groupTree.parent(n);
          if(mode != 0)break;
        }
        map.set(v,n);
      }
      nc.next();
      if(mode != 0){
        break;
      }
      ok = nc.ok();
    }
    }
    
    // The map passed here groups each node under its nearest fixed ancestor or the root.
    GraphHider hider = new GraphHider(graph,map);
    
    {Iterator it = hidden.iterator();
    boolean hasNext = it.hasNext();
    groups:
    while(hasNext){
      Node v = (Node)it.next();
      Margins insets = defaultInsets;
      
      // The group node is hidden first so that fitting moves only its content, not the group
      // itself.
      hider.hideNode(v);
      if(dpGroup != null){
        Margins dpInsets = Margins.valueOf(dpGroup.get(v));
        
        if(dpInsets != null)
          insets = dpInsets;
      }
      
      double x = graph.getX(v)+insets.left;
      double y = graph.getY(v)+insets.top;
      // Insets wider than the group give a negative width or height here; nothing guards against
      // it.
      double w = graph.getWidth(v)-insets.left-insets.right;
      double h = graph.getHeight(v)-insets.top-insets.bottom;
      
      GraphSearch search = new GraphSearch(graph);
      
      DataProvider dpFixed = graph.getDataProvider(OrganicLayouter.AFFECTED_NODES_DP_KEY);
      
      // Edges at nodes not marked as affected are removed before fitting and restored right after
      // by removePending.
      if(dpFixed != null)
        {NodeCursor nc = graph.nodeCursor();
        do {
          if(!nc.ok())
            break;
          Node n = nc.node();
          
          hasNext = dpFixed.getBoolean(n);
          if(mode != 0)continue groups;
          if(!hasNext)
            search.removeEdgesAt(n);
          
          nc.next();
        } while(mode == 0);
        }
      
      OrientationStage.fitIntoRect(graph,x,y,w,h);
      
      if(dpFixed != null){
        search.removePending();
        if(mode != 0)return;
      }
      
      hasNext = it.hasNext();
    }}
    
    // Hidden nodes are restored only after every group has been fitted.
    hider.pruneAll();
    
    graph.disposeNodeMap(map);
    groupTree.dispose();
  }

}
