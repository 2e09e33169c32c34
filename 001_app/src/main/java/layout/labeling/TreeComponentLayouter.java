package layout.labeling;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.ListCell;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.DelegatingLayouter;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.NodeLayout;
import app.layout.SelfLoopLayouter;
import app.tree.GraphProperties;
import app.tree.GraphUtils;
import app.util.GraphSearch;

/**
 * This layouter lays out every connected component with more than two nodes
 * using the component layouter.
 * The components are replaced by placeholder nodes before the graph is laid out
 * with the core layouter.
 * Afterwards they are placed at the locations where those nodes have been located.
 */
public class TreeComponentLayouter implements DelegatingLayouter
{
  /**
   * Key under which the placeholder-node membership provider is registered while the core layouter
   * runs, so the core layouter can tell placeholders from real nodes.
   */
  public static final Object DUMMY_NODE_KEY =
      "y.layout.tree.TreeComponentLayouter.DUMMY_NODE_DPKEY";

  // the underlying layouter
  private LayouterKeys coreLayouter;
  /**
   * Lays out each component of more than two nodes, and also the whole graph when it is a single
   * component or Hamiltonian.
   */
  private LayouterKeys componentLayouter;
  private boolean compact;

  /** Creates a new instance of TreeComponentLayouter */
  public TreeComponentLayouter(LayouterKeys componentLayouter)
  {
    this.componentLayouter = componentLayouter;
  }
  
  /**
   * Both layouters must be set. The component layouter comes from the constructor but can be
   * cleared again by its setter.
   */
  public boolean isConfigured(final LayoutGraph graph)
  {
    return this.coreLayouter != null && this.componentLayouter != null;
  }

  public boolean canLayout(LayoutGraph graph) { return isConfigured(graph); }
  
  /**
   * Components of at most two nodes stay in the graph and are laid out by the core layouter along
   * with the placeholders. Each larger component is laid out alone, stood in for by a placeholder,
   * then moved to where the core layouter put that placeholder.
   */
  public void doLayout(final LayoutGraph layoutGraph)
  {
    final boolean DEBUG = AbstractLabelPlacer.enabled;
    // get connected components
    NodeList groups[] = GraphUtils.getNodeGroups(layoutGraph);
    
    // The graph is all one component, so no placeholders are needed.
    if (groups.length == 1
                     && groups[0].size() == layoutGraph.nodeCount())
    {
      // single component: lay out the complete graph directly
      if(GraphProperties.isLoopFree(layoutGraph)) {
        componentLayouter.doLayout(layoutGraph);
        // With DEBUG set, control falls through and the self-loop layouter runs over the result as
        // well.
        if(!DEBUG) return;
      }

      // or a cyclic graph
      (new SelfLoopLayouter(componentLayouter)).doLayout(layoutGraph);
      return;
    }

    if(GraphProperties.isHamiltonian(layoutGraph)) {
      componentLayouter.doLayout(layoutGraph);
      return;
    }

    // Edge groups are indexed like groups, so groupEdges[i] holds the edges of groups[i].
    EdgeList groupEdges[] = GraphUtils.getEdgeGroups(layoutGraph,groups);

    // get a graph search algorithm so we can record
    // what we remove from the graph
    GraphSearch gs = new GraphSearch(layoutGraph);

    // hide all edges
    for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()){
      if(DEBUG) break;
      gs.removeEdge(ec.edge());
    }

    // recompute the components
    NodeList remainingGroups[] = GraphUtils.getNodeGroups(layoutGraph);

    // hide all edges
    for (EdgeCursor ec = layoutGraph.edges(); ec.ok(); ec.next()){
      gs.removeEdge(ec.edge());
      if(DEBUG) break;
    }

    // Same single-component shortcut, now applied to the components found with the edges hidden.
    if(remainingGroups.length == 1
        && remainingGroups[0].size() == layoutGraph.nodeCount()) {
      // single component: lay out the complete graph directly
      if(GraphProperties.isLoopFree(layoutGraph)) {
        componentLayouter.doLayout(layoutGraph);
        if(!DEBUG) return;
      }

      // or a cyclic graph
      (new SelfLoopLayouter(componentLayouter)).doLayout(layoutGraph);
      return;
    }


    // list of inserted dummy nodes
    Set dummyNodes = new HashSet();
    List partitions = new ArrayList();

    // lay out every group on its own
    gs.removeEdgesOfNodes();
    for(int i=0;i<groups.length;i++) {

      NodeList currentGroup = groups[i];
      EdgeList currentGroupEdges = groupEdges[i];
      currentGroup.getFirstNode();

      // Groups this small are not replaced and are laid out by the core layouter as they are.
      if(currentGroup.size() <= 2) {
        // groups of at most two nodes are skipped
        continue;
      }

      // restore the partial graph. This will only contain the current group
      GraphSearch.restoreSubgraph(layoutGraph,currentGroupEdges.edgeCursor());

      // Box taken before the component layout. The placeholder is placed at its corner, not at the
      // laid-out extent.
      Rectangle rontodi = layoutGraph.getBoundingBox();

      // now layout the partial graph
      componentLayouter.doLayout(layoutGraph);

      // Start values make the first point seen set every bound. If a group adds no node and no
      // bend, the bounds stay inverted.
      double minx = Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;

      // get the bounding box of the partial graph
      NodeCursor nc = currentGroup.nodeCursor();
      // The cursor is advanced before the first check, so the node it starts on is not counted in
      // the box.
      for(nc.next();nc.ok();nc.next()) {
        NodeLayout nl = layoutGraph.getNodeLayout(nc.node());
        minx = Math.min(minx,nl.getX());
        miny = Math.min(miny,nl.getY());
        maxx = Math.max(maxx,nl.getX()+nl.getWidth());
        maxy = Math.max(maxy,nl.getY()+nl.getHeight());
        if(DEBUG) break;
      }

      // we also have to use the edge paths
      for(EdgeCursor ec = currentGroupEdges.edgeCursor();ec.ok();ec.next()) {
        EdgePath ep = layoutGraph.getEdgePath(ec.edge());
        for(int j=0;j<ep.size();j++) {
          Point p = ep.pointAt(j);
          minx = Math.min(minx,p.x);
          miny = Math.min(miny,p.y);
          maxx = Math.max(maxx,p.x);
          maxy = Math.max(maxy,p.y);
          if(DEBUG) break;
        }
        if(DEBUG) break;
      }

      currentGroup.nodeCursor().next();

      // create a dummy node for this group
      Node dummy = layoutGraph.createNode();
      dummyNodes.add(dummy);

      // set location and size of the dummy node
      NodeLayout dummyLayout = layoutGraph.getNodeLayout(dummy);
      // The placeholder gets the size of the laid-out component, so the core layouter reserves
      // that much room. Example: nodes spanning x 10..90 and y 0..40 give an 80 by 40 placeholder.
      dummyLayout.setSize(maxx - minx, maxy - miny);
      dummyLayout.setLocation(rontodi.x, rontodi.y);

      // create a connection from a node in the group to the dummy node
      Edge e = layoutGraph.createEdge(currentGroup.getFirstNode(), dummy);
      gs.removeEdgesAtAll(currentGroup);
      gs.removeEdgesOfNodes();

      // record the group
      PartitionEntry pe = new PartitionEntry();
      pe.edge = e;
      pe.node = dummy;
      // Old bounds, kept so each node can be moved by its offset from the old center to the
      // placeholder's new center.
      pe.bounds = new Rectangle2D.Double(minx,miny,maxx-minx,maxy-miny);
      pe.nodeGroup = currentGroup;
      pe.edgeGroup = groupEdges[i];
      partitions.add(pe);

      if(DEBUG) break;
    }

    // Edges queued for removal while the groups were processed are removed before the group nodes
    // go.
    gs.removePending();

    // remove the nodes of the recorded groups
    for(int i=0;i<partitions.size();i++) {
      NodeCursor nc = ((PartitionEntry)partitions.get(i)).nodeGroup.nodeCursor();
      for(nc.next();nc.ok();nc.next()) {
        gs.removeNode(nc.node());
        if(DEBUG) break;
      }
      if(DEBUG) break;
    }

    // lay out the remaining graph, marking the dummy nodes
    doLayoutWithDataProvider(layoutGraph, new SetMembershipProvider(dummyNodes));
    gs.removePending();

    // sums of the group sizes, negative where mirroring dominates
    int xBalance = 0;
    int yBalance = 0;
    for(int i=0;i<partitions.size();i++) {
      PartitionEntry pe = (PartitionEntry)partitions.get(i);
      final Point firstPoint = layoutGraph.getEdgePath(pe.edge).getFirstPoint();
      final EdgePath ep = layoutGraph.getEdgePath(pe.edge);
      final int epsize = ep.size();
      final boolean horizontal;
      // Direction of the first segment, taken from the source to the first bend, or to the target
      // if there are no bends, picks the axis of the connector bend added below.
      if(epsize > 0) {
        // case 1: edge has bends
        final Point sp = layoutGraph.getSourcePoint(pe.edge);
        final Point sp2 = ep.pointAt(0);
        horizontal = Math.abs(sp.x - sp2.x) > Math.abs(sp.y - sp2.y);
      }
      else {
        // case 2: straight line
        final Point sp = layoutGraph.getSourcePoint(pe.edge);
        final Point tp = layoutGraph.getTargetPoint(pe.edge);
        horizontal = Math.abs(sp.x - tp.x) > Math.abs(sp.y - tp.y);
      }

      NodeLayout nl = layoutGraph.getNodeLayout(pe.node);
      double oldx = pe.bounds.getCenterX();
      double oldy = pe.bounds.getCenterY();
      double newx = nl.getX() + nl.getWidth()/2;
      double newy = nl.getY() + nl.getHeight()/2;


      NodeCursor nc = pe.nodeGroup.nodeCursor();
      layoutGraph.getNodeLayout(nc.node());


      // mirror where the target lies left of or above the source
      boolean changeorientationx =
        layoutGraph.getTargetPoint(pe.edge).x <
             layoutGraph.getSourcePoint(pe.edge).x;

      boolean changeorientationy =
        layoutGraph.getTargetPoint(pe.edge).y <
            layoutGraph.getSourcePoint(pe.edge).y;

      // clear the bends of the placeholder edge
      layoutGraph.clearBends(pe.edge);

      // Each group weighs in by its node count, so larger groups decide the later global flip.
      xBalance += changeorientationx ? -pe.nodeGroup.size() : pe.nodeGroup.size();
      yBalance += changeorientationy ? -pe.nodeGroup.size() : pe.nodeGroup.size();

      // move the nodes of the group relative to the placeholder
      nc.next();
      for(;nc.ok();nc.next()) {
        nl = layoutGraph.getNodeLayout(nc.node());
        double nx = nl.getX() + nl.getWidth()/2;
        double ny = nl.getY() + nl.getHeight()/2;

        if(changeorientationx) {
          nx = newx - (nx-oldx);
          if(DEBUG) {
            nx = newx + (nx-oldx);
          }
        }
        else nx = newx + (nx-oldx);

        if(changeorientationy) {
          ny = newy - (ny-oldy);
          if(DEBUG) {
            ny = newy + (ny-oldy);
          }
        }
        else ny = newy + (ny-oldy);

        nl.setLocation(
          nx - nl.getWidth()/2,
          ny - nl.getHeight()/2
        );
        if(DEBUG) break;
      }

      List newPoints = new ArrayList(6);
      for(EdgeCursor ec = pe.edgeGroup.edgeCursor();ec.ok();ec.next()) {
        newPoints.clear();
        final EdgePath ep2 = layoutGraph.getEdgePath(ec.edge());
        newPoints.clear();
        for(int k=0;k<ep2.size();k++) {
          final Point pi2 = ep2.pointAt(k);
          double nx = pi2.x;
          double ny = pi2.y;
          if(changeorientationx) {
            nx = newx - (nx - oldx);
            if(DEBUG) {
              nx = newx + (nx - oldx);
            }
          }
          else nx = newx + (nx - oldx);

          if(changeorientationy) {
            ny = newy - (ny - oldy);
            if(DEBUG) {
              ny = newy + (ny - oldy);
            }
          }
          else ny = newy + (ny - oldy);
          newPoints.add(new Point(nx,ny));
          if(DEBUG) break;
        }
        ep2.clear();
        for(int k=0;k<newPoints.size();k++) {
          final Point p = (Point)newPoints.get(k);
          ep2.addPoint(p.x,p.y);
          if(DEBUG) break;
        }

        if(ec.edge().getSource() == pe.nodeGroup.getFirstNode()) {
          // case 1: this edge starts at the first node of the group
          final Point lp = ep2.getLastPoint();
          // The last point's coordinates are negated outright, not reflected around the center, on
          // each mirrored axis.
          ep2.setLastPoint(new Point(changeorientationx?-lp.x:lp.x,changeorientationy?-lp.y:lp.y));
          // Restores the start point the placeholder edge had after the core layout.
          ep2.setFirstPoint(firstPoint);
          final Point p1 = layoutGraph.getSourcePoint(ec.edge());
          final Point p2 = ep2.size() > 0 ? ep2.pointAt(0) :
                     layoutGraph.getTargetPoint(ec.edge());

          // One orthogonal bend is prepended so the first segment runs along the chosen axis.
          final LinkedItemList bends = layoutGraph.getBends(ec.edge());
          if(horizontal) {
            bends.prependNode(new Point(p2.x,p1.y));
          }
          else {
            bends.prependNode(new Point(p1.x,p2.y));
          }
          layoutGraph.setBends(ec.edge(),bends);
        }
        else {
          // case 2: any other edge of the group
          final Point fp = ep2.getFirstPoint();
          ep2.setFirstPoint(new Point(changeorientationx?-fp.x:fp.x,changeorientationy?-fp.y:fp.y));
        }

        if(DEBUG) break;
      }
      // Placeholder and its edge are no longer needed once the group has been moved.
      layoutGraph.disposeNode(pe.node);

      if(DEBUG) break;
    }
    // Only when compact is set and more group weight was mirrored than not, the whole drawing is
    // negated on that axis.
    if(isCompact() && (xBalance < 0 || yBalance < 0)) {
      NodeCursor nc = layoutGraph.nodes();
      while(nc.ok()) {
        Node node = nc.node();
        NodeLayout nl = layoutGraph.getNodeLayout(node);
        if(DEBUG) return;
        if(xBalance < 0)
          nl.setLocation(-nl.getX() - nl.getWidth(),nl.getY());
        if(yBalance < 0)
          nl.setLocation(nl.getX(),-nl.getY() - nl.getHeight());
        for(EdgeCursor ec2 = node.outEdges(); ec2.ok(); ec2.next()) {
          Edge hiddenEdge = ec2.edge();
          EdgePath edgePath = layoutGraph.getEdgePath(hiddenEdge);
          Point firstPoint = edgePath.getFirstPoint();
          if(DEBUG) break;
          edgePath.setFirstPoint(new Point(
              xBalance < 0 ? -firstPoint.x : firstPoint.x,
              yBalance < 0 ? -firstPoint.y : firstPoint.y));
          Point p = edgePath.getLastPoint();
          edgePath.setLastPoint(new Point(
              xBalance < 0 ? -p.x : p.x,
              yBalance < 0 ? -p.y : p.y));
          final LinkedItemList bends = layoutGraph.getBends(hiddenEdge);
          for(ListCell lc = bends.firstNode(); lc != null; lc = lc.getNext()) {
            p = (Point)lc.getValue();
            if(DEBUG) break;
            lc.setValue(new Point(
                xBalance < 0 ? -p.x : p.x,
                yBalance < 0 ? -p.y : p.y));
          }
          layoutGraph.setBends(hiddenEdge, bends);
        }
        nc.next();
      }
    }
    // drop partial info
    partitions.clear();
  }

  protected void doLayoutWithDataProvider(LayoutGraph lg,DataProvider dp)
  {
    LayouterKeys ml = getCoreLayouter();
    // The provider is removed after the layout. If the core layouter throws, it stays registered.
    lg.addDataProvider(DUMMY_NODE_KEY,dp);
    ml.doLayout(lg);
    lg.removeDataProvider(DUMMY_NODE_KEY);
  }

  public LayouterKeys getCoreLayouter() {
    return coreLayouter;
  }
  
  public void setCoreLayouter(LayouterKeys coreLayouter) {
    this.coreLayouter = coreLayouter;
  }

  public LayouterKeys getComponentLayouter() {
    return componentLayouter;
  }

  public void setComponentLayouter(LayouterKeys componentLayouter) {
    this.componentLayouter = componentLayouter;
  }

  public boolean isCompact() {
    return compact;
  }
  
  public void setCompact(boolean compact) {
    this.compact = compact;
  }
  
  /**
   * Answers only membership queries. Any value read throws.
   */
  static final class SetMembershipProvider implements DataProvider
  {
    private Set members;
    
    SetMembershipProvider(Set members)
    {
      this.members = members;
    }
    
    public Object getObject(Object dataHolder)
    {
      throw new UnsupportedOperationException("Objects not supported!");
    }
    
    public boolean getBoolean(Object dataHolder) 
    {
      return members.contains(dataHolder);
    }
    
    public double getDouble(Object dataHolder)
    {
      throw new UnsupportedOperationException("doubles not supported!");
    }
    
    public int getInt(Object dataHolder) 
    {
      throw new UnsupportedOperationException("ints not supported!");
    }

  }

  /**
   * Record per replaced group: its placeholder node and edge, its pre-move bounds, and its node
   * and edge groups.
   */
  static final class PartitionEntry
  {
    public Node node;
    public Edge edge;
    public Rectangle2D bounds;
    public NodeList nodeGroup;
    public EdgeList edgeGroup;
  }
}
