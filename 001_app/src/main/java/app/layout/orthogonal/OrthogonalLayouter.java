package app.layout.orthogonal;

import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.AbstractLayouter;
import app.layout.DelegatingLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.LayoutUtils;
import app.layout.NodeLayout;
import app.util.GraphSearch;

/**
 * {@link app.layout.AbstractLayouter Layouter} that runs its core layouter
 * on the area around the nodes selected for routing by the
 * <code>OrthogonalEdgeRouter</code> found in the core layouter chain.
 * Edges outside of that area are removed during the core layout and the
 * area is framed by four temporary border nodes.
 */
public class OrthogonalLayouter extends AbstractLayouter {

  /**
   * Creates a new instance of OrthogonalLayouter with the given core layouter.
   */
  public OrthogonalLayouter(LayouterKeys core) {
    setDelegate(core);
  }

  public boolean canLayout(LayoutGraph graph) {
    return getDelegate().canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    OrthogonalEdgeRouter router = findRouter();
    if (router == null) {
      throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
    }
   // Small graphs or a router with style 0 get a plain run of the core layouter with no area
   // restriction.
   if (!needsRouting(graph,router)) {
     getDelegate().doLayout(graph);
     return;
   }

    // collect the nodes whose surroundings are laid out
    NodeList nl = new NodeList();
    // Style 4 selects the marked nodes and all their neighbors, style 2 the end nodes of marked
    // edges; other styles leave the list empty.
    if (router.getMode() == 4) {
      DataProvider toSearch = graph.getDataProvider(router.getSourceGroupKey());
      if (toSearch != null) {
	for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
	  if (toSearch.contains(nc.node())) {
	    nl.add(nc.node());
	    for (NodeCursor ncc = nc.node().neighbors(); ncc.valid(); ncc.next()) {
	      nl.add(ncc.node());
	    }
	  }
	}
      }
    }
    if (router.getMode() == 2) {
      DataProvider toSearch = graph.getDataProvider(router.getTargetGroupKey());
      if (toSearch != null) {
	for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
	  if (toSearch.contains(ec.edge())) {
	    nl.add(ec.edge().getSource());
	    nl.add(ec.edge().getTarget());
	  }
	}
      }
    }
    Rectangle2D rect = LayoutUtils.computeBounds(graph,nl.toArray());
    // The margin is five times the router's minimum distance but at least 50; a minimum distance
    // of 4 gives 50, of 20 gives 100.
    double spaceX = Math.max(5*router.getMinimumDistance(),50);
    double spaceY = spaceX;
    rect.setFrame(rect.getX()-spaceX,rect.getY()-spaceY,rect.getWidth()+2*spaceX,rect.getHeight()+2*spaceY);

   // remove the edges that lie outside of the area
   GraphSearch search = new GraphSearch(graph);
   java.util.Set selection = new HashSet();
    for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
      Edge e = ec.edge();
      // End nodes of edges within the area are kept so their edges are not removed in the node
      // pass below.
      if (LayoutUtils.isEdgeInBounds(graph,e,rect)) {
	selection.add(e.getSource());
	selection.add(e.getTarget());
      } else {
	search.removeEdge(ec.edge());
      }
    }
   for (NodeCursor ncc = graph.getNodeCursor(); ncc.valid(); ncc.next()) {
     Node n = ncc.node();
     NodeLayout nlay = graph.getNodeLayout(n);
      // A node is cut off only when it lies outside the area and is not the end of any kept edge.
      if (!rect.intersects(nlay.getX(),nlay.getY(),nlay.getWidth(),nlay.getHeight())) {
	if (!selection.contains(n)) {
	  search.removeEdgesAt(n);
	}
      }
   }

    // frame the area with four temporary border nodes
    Node n = graph.createNode();
    graph.setNodeSize(n,10,20+rect.getHeight());
    graph.setNodeLocation(n,rect.getX()-10,rect.getY()-10);
    Node n2 = graph.createNode();
    graph.setNodeSize(n2,10,20+rect.getHeight());
    graph.setNodeLocation(n2,rect.getX()+rect.getWidth(),rect.getY()-10);
    Node n3 = graph.createNode();
    graph.setNodeSize(n3,20+rect.getWidth(),10);
    graph.setNodeLocation(n3,rect.getX()-10,rect.getY()-10);
    Node n4 = graph.createNode();
    graph.setNodeSize(n4,20+rect.getWidth(),10);
    graph.setNodeLocation(n4,rect.getX()-10,rect.getY()+rect.getHeight());

    // The bars must be removed before restoring the edges so that no temporary nodes or edges stay
    // in the graph.
    getDelegate().doLayout(graph);
    graph.removeNode(n);
    graph.removeNode(n2);
    graph.removeNode(n3);
    graph.removeNode(n4);

    // Re-inserts the edges hidden during the core layout.
    search.removePending();
  }

  /**
   * Returns whether the router has a routing style other than 0 and the
   * graph has at least {@link #getSearchDistance()} nodes plus edges.
   */
  boolean needsRouting(LayoutGraph graph, OrthogonalEdgeRouter router) {
    if (router.getMode() == 0) {
      return false;
    }

    if ((graph.getNodeCount()+graph.getEdgeCount()) < getSearchDistance()) {
      return false;
    }
    
    return true;
  }


 /**
  * Sets the minimum number of nodes plus edges from which the layout
  * is restricted to the routing area.
  */
  public void setSearchDistance(int distance){
    searchDistance = distance;
  }

 /**
  * Returns the minimum number of nodes plus edges from which the layout
  * is restricted to the routing area.
  */
  public int getSearchDistance(){
    return searchDistance;
  }

  OrthogonalEdgeRouter findRouter() {
    LayouterKeys layouter = getDelegate();
    // Walks only through delegating layouters; the chain stops at the first one that is not
    // delegating.
    while (layouter instanceof DelegatingLayouter) {
      if (layouter instanceof OrthogonalEdgeRouter) {
	return (OrthogonalEdgeRouter) layouter;
      }
      layouter = ((DelegatingLayouter) layouter).getDelegate();
    }
    return null;

  }

  /**
   * With the default, graphs under 200 nodes plus edges get a plain layout.
   */
  private int searchDistance = 200;

}
