/*
 * Routes edges that span several layers through chains of dummy nodes, then folds those chains
 * back into bend lists. insertDummyNodes hands every edge whose target layer lies more than one
 * layer after its source layer to createDummyChain, which puts one factory-made dummy node into
 * each layer in between. simplifyEdgePaths later gathers the points along each chain onto the edge
 * the chain was built for and removes all type 1 nodes. collapseDummyEdge merges the two edges at
 * a single node into one. Edge marks on the graph are shared state between createDummyChain and
 * simplifyEdgePaths.
 */
package y.layout.hierarchic.incremental;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.EdgePath;
import app.layout.LayoutGraph;

public final class LaneEdgeRouter {
  public void insertDummyNodes(LayoutGraph graph, LayerList layers, LayoutContext context,
                               DummyNodeFactory dnf) {
    // The array is fetched once, so the loop covers only edges present before any chain is built.
    // Example: a source in layer 2 and a target in layer 5 differ by 3, giving dummies in layers 3
    // and 4.
    Edge[] edges = graph.getEdgeArray();
    
    for (int i = 0; i < edges.length; i++) {
        Edge edge = edges[i];
        ConstraintInfo fromInfo = context.getNodeInfo(edge.getSource());
        ConstraintInfo toInfo = context.getNodeInfo(edge.getTarget());
        if (toInfo.getLayer() - fromInfo.getLayer() > 1) {
            // createEdges is false, so the new segments are not collected and the returned list is
            // null.
            createDummyChain(graph, edge, layers, context, dnf, false);
  		}
  	}
  }
      
  
  /**
   * For each dummy chain, walks back to its first segment, concatenates all source points, bends
   * and target points into one bend list on the original edge, puts the original edge back into
   * the graph, then deletes every type 1 node.
   */
  public void simplifyEdgePaths(LayoutGraph graph, LayoutContext context) {
      Node node;
      LinkedItemList leg = null;
      NodeCursor nc = graph.getNodeCursor();      
      while (nc.valid()) {
          node = nc.node();          
          ConstraintInfo info = context.getNodeInfo(node);
          // All dummies of one chain refer to the same original edge; the mark set below makes
          // each chain merge only once, whichever of its dummies the cursor meets first.
          if (info.getType() == 1 && !graph.isMarked(info.getEdge())) {        
              Node start = node.getInEdge().getSource();
              // Walks against the edge direction until the predecessor is not type 1, leaving node
              // at the first dummy and start at the real source.
              while (context.getNodeInfo(start).getType() == 1) {
                  node  = start;
                  start = node.getInEdge().getSource();
              }
              graph.mark(info.getEdge());
              // e is the first segment, from the real source into the first dummy.
              Edge e = node.getInEdge();
              
              leg = new LinkedItemList();
              boolean atTarget = false;
              // Each pass adds one segment's source point and bends, plus its target point unless
              // duplicated, then steps to that dummy's outgoing edge.
              while ((context.getNodeInfo(e.getTarget()).getType() == 1)) {
                  Point sp = graph.getSourcePoint(e);
                  leg.add(sp);
                  leg.addAllFrom(graph.getBends(e));
                  
                  Point tp = graph.getTargetPoint(e);
                    // A target point equal to the source point of the next segment is skipped so
                    // the merged list holds no duplicate point at each joint.
                    atTarget = tp.equals(graph.getSourcePoint(e.getTarget().getOutEdge()));
                    if (!atTarget) {
                        leg.add(tp);
                    }
                    
                    e = e.getTarget().getOutEdge();                    
              }
              // The last segment, entering the first node that is not type 1, is added after the
              // loop.
              Point sp = graph.getSourcePoint(e);
              leg.add(sp);              
              leg.addAllFrom(graph.getBends(e));
              Point tp = graph.getTargetPoint(e);
              atTarget = tp.equals(sp);
              if (!atTarget) {
                  leg.add(tp);
              }
              
              // The original edge takes the merged point list and is put back into the graph.
              graph.setBends(info.getEdge(), leg);
              graph.unhide(info.getEdge());
              
          }
          nc.next();
      }
      // Dummies are deleted in a second pass because the first pass still walks through them; this
      // pass also clears the marks.
      nc = graph.getNodeCursor();
      while (nc.valid()) {
          node = nc.node();
          ConstraintInfo info = context.getNodeInfo(node);
          if (info.getType() == 1) {
              graph.unmark(info.getEdge());
              graph.removeNode(node);
          }
          nc.next();
      }  
  }
  
  /**
   * Joins node's incoming edge e1 and outgoing edge e2 into e1: e1's path gets its own target
   * point, e2's source point when it differs, e2's points and e2's end. e1 is then reconnected to
   * e2's target, and e2 and node are removed.
   */
  public void collapseDummyEdge(LayoutGraph graph, LayerList layers, Node node, LayoutContext context, DummyNodeFactory factory) {
      Edge e1 = node.getInEdge();
      Edge e2 = node.getOutEdge();
      EdgePath p1 = graph.getEdgePath(e1);
      EdgePath p2 = graph.getEdgePath(e2);
      Point tp = graph.getTargetPoint(e1);
      p1.add(tp.x, tp.y);
      
      Point sp = graph.getSourcePoint(e2);

      // An equal source point is skipped so the joint appears once in the path.
      if (sp.x != tp.x || sp.y != tp.y) {
        p1.add(sp.x, sp.y);
      }
      for (int i = 0; i < p2.size(); i++) {
          Point p = p2.pointAt(i);
          p1.add(p.x, p.y);
      }
      p1.append(p2.getEnd());
      graph.reconnect(e1, e1.getSource(), e2.getTarget());
      graph.removeEdge(e2);
      graph.removeNode(node);
  }
  
  /**
   * Splits an edge by a chain of dummy nodes, one in each layer between its end nodes.
   * @return the created edges if createEdges is set, otherwise null; null also if the
   *         end nodes lie in neighbouring layers
   */
  public EdgeList createDummyChain(LayoutGraph graph, Edge original, 
      LayerList layers, LayoutContext context, DummyNodeFactory factory, boolean createEdges) {
      ConstraintInfo le = context.getNodeInfo(original.getSource());
      ConstraintInfo re = context.getNodeInfo(original.getTarget());
      
      EdgeInfo einfo = context.getEdgeInfo(original);
      
      // Example: source layer 2 and target layer 3 give 3 >= 3, so no chain; target layer 5
      // continues with dummies in layers 3 and 4.
      if (le.getLayer() + 1 >= re.getLayer()) {
          return null;
      }
      EdgeList result = null;
      if (createEdges) result = new EdgeList();
      
      DataProvider reversedEdges = graph.getDataProvider("com.yworks.yfiles.bpmn.layout.BpmnLayouter.ASSIGN_DUMMIES_TO_SOURCE_LANE");
      
      Node pred = original.getSource();
      for (int i = le.getLayer() + 1; i < re.getLayer(); i++) {
          Node dummy;
          // With this provider present, each dummy gets an end node's anchor. A true test picks
          // the source's anchor, or the target's when the edge is reversed; a false test picks the
          // other one.
          if (reversedEdges != null){
              if (reversedEdges.test(original)) {
                  dummy = factory.create(layers.getLayer(i),original, einfo.isReversed() ? re.getAnchor() : le.getAnchor());
              } else {
                dummy = factory.create(layers.getLayer(i),original, einfo.isReversed() ?  le.getAnchor() : re.getAnchor());
              }
      } else {
              dummy = factory.create(layers.getLayer(i), original);
      }
          // The fourth flag is true only for the segment leaving the original source; the final
          // segment below is the only one with the last flag set.
          Edge newEdge = factory.createEdge(pred,dummy,original, pred == original.getSource(), false);
          if (result != null) result.add(newEdge);          
          pred = dummy;
      }
      Edge newEdge = factory.createEdge(pred,original.getTarget(),original, false, true);
      if (result!=null) result.add(newEdge);      
      
      // A marked original edge has its bends removed.
      if (graph.isMarked(original)) {
          graph.removeBends(original);
      }
      return result;
  }  
}
