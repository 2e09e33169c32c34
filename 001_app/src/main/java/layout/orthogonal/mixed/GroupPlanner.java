package layout.orthogonal.mixed;

import java.util.HashMap;
import java.util.Iterator;

import app.geometry.Point;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.layout.orthogonal.mixed.split.Constants;

/**
 * Bundles the grouped edges of a graph for an orthogonal layout. The edges that leave a node with
 * the same source group id (EdgeSpec.SOURCE_GROUP_KEY), or enter it with the same target group id
 * (EdgeSpec.TARGET_GROUP_KEY), are led through a dummy node joined to the node by a trunk edge,
 * so they share the trunk. Afterwards the grouped edges get back their ends and the bends of the
 * trunk, and the dummies go.
 */
public class GroupPlanner {

  /**
   * The shared abort flag of the layout: while it is set, the loops that read it stop early.
   */
  public static boolean aborted = false;

  private boolean preserveGroups = false;

  private NodeMap trunks;

  private HashMap sources = new HashMap();

  private HashMap targets = new HashMap();

  private HashMap paths = new HashMap();

  /**
   * With preserved groups a group of one edge gets its trunk too; otherwise only groups of two or
   * more edges are bundled.
   */
  public void setPreserveGroups(boolean preserveGroups) {
    this.preserveGroups = preserveGroups;
  }

  /**
   * Returns the trunk edge of every group dummy.
   */
  public NodeMap getGroupInfo() {
    return trunks;
  }

  /**
   * Leads the grouped edges through a dummy for each group; a dummy is marked in allDummies and
   * takes the layer of its node. The group providers may be null.
   */
  public void assignGroups(LayoutGraph graph, NodeMap allDummies, DataProvider sourceGroup,
      DataProvider targetGroup, NodeMap layers) {
    trunks = graph.createNodeMap();
    NodeList nodes = new NodeList(graph.nodes());
    for (NodeCursor nc = nodes.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      if (sourceGroup != null) {
        bundle(graph, v, groups(v.outEdges(), sourceGroup), true, allDummies, layers);
      }
      if (targetGroup != null) {
        bundle(graph, v, groups(v.inEdges(), targetGroup), false, allDummies, layers);
      }
    }
  }

  /**
   * Returns the edges of the cursor with a group id, a list for each id; self-loops stay out.
   */
  private HashMap groups(EdgeCursor ec, DataProvider groupIds) {
    HashMap groups = new HashMap();
    for (; ec.ok(); ec.next()) {
      Object id = groupIds.get(ec.edge());
      if (id != null && !ec.edge().isLoop()) {
        EdgeList group = (EdgeList) groups.get(id);
        if (group == null) {
          group = new EdgeList();
          groups.put(id, group);
        }
        group.add(ec.edge());
      }
    }
    return groups;
  }

  private void bundle(LayoutGraph graph, Node v, HashMap groups, boolean atSource,
      NodeMap allDummies, NodeMap layers) {
    for (Iterator it = groups.values().iterator(); it.hasNext();) {
      EdgeList group = (EdgeList) it.next();
      if (group.size() < 2 && !preserveGroups) {
        continue;
      }
      Node dummy = graph.createNode();
      graph.setSizeXY(dummy, 1, 1);
      graph.setCenter(dummy, graph.getCenter(v));
      allDummies.setBool(dummy, true);
      layers.setInt(dummy, layers.getInt(v));
      trunks.set(dummy, atSource ? graph.createEdge(v, dummy) : graph.createEdge(dummy, v));
      for (EdgeCursor ec = group.edges(); ec.ok(); ec.next()) {
        Edge e = ec.edge();
        if (atSource) {
          if (!sources.containsKey(e)) {
            sources.put(e, v);
          }
          graph.changeEdge(e, dummy, e.target());
        } else {
          if (!targets.containsKey(e)) {
            targets.put(e, v);
          }
          graph.changeEdge(e, e.source(), dummy);
        }
      }
    }
  }

  /**
   * Notes every dummy's trunk as the port of its group: the primary edge of a source group dummy,
   * the secondary edge of a target group dummy. A trunk is at least two grid units long, and an
   * edge that joins two dummies is an edge between two groups, which goes to rest.
   */
  public void splitGroups(LayoutGraph graph, Constants ports, EdgeMap minDists,
      NodeMap allDummies, EdgeMap rest) {
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node d = nc.node();
      Edge trunk = (Edge) trunks.get(d);
      if (!allDummies.getBool(d) || trunk == null) {
        continue;
      }
      if (trunk.source() == d) {
        ports.setSecondaryEdge(d, trunk);
      } else {
        ports.setPrimaryEdge(d, trunk);
      }
      minDists.setInt(trunk, 2);
      for (EdgeCursor ec = d.outEdges(); ec.ok(); ec.next()) {
        if (allDummies.getBool(ec.edge().target())) {
          rest.setBool(ec.edge(), true);
        }
      }
    }
  }

  /**
   * Joins the path of every grouped edge with the paths of the trunks it shares.
   */
  public void cleanup(LayoutGraph graph, NodeMap allDummies) {
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (!allDummies.getBool(e.source()) && !allDummies.getBool(e.target())) {
        continue;
      }
      if (trunks.get(e.source()) == e || trunks.get(e.target()) == e) {
        continue;
      }
      LinkedItemList path = new LinkedItemList();
      if (allDummies.getBool(e.source())) {
        path.addAll(graph.getEdgePathPointList((Edge) trunks.get(e.source())));
        path.add(graph.getCenter(e.source()));
      }
      path.addAll(graph.getEdgePathPointList(e));
      if (allDummies.getBool(e.target())) {
        path.add(graph.getCenter(e.target()));
        path.addAll(graph.getEdgePathPointList((Edge) trunks.get(e.target())));
      }
      paths.put(e, withoutStraightPoints(graph, e, path));
    }
  }

  /**
   * Drops the points where the path of the edge from its restored source to its restored target
   * goes straight on.
   */
  private LinkedItemList withoutStraightPoints(LayoutGraph graph, Edge e, LinkedItemList path) {
    Node source = sources.containsKey(e) ? (Node) sources.get(e) : e.source();
    Node target = targets.containsKey(e) ? (Node) targets.get(e) : e.target();
    LinkedItemList all = new LinkedItemList();
    all.add(graph.getCenter(source));
    all.addAll(path);
    all.add(graph.getCenter(target));
    LinkedItemList result = new LinkedItemList();
    Point before = null;
    Point at = null;
    for (Cursor c = all.cursor(); c.ok(); c.next()) {
      Point after = (Point) c.current();
      if (at != null && at.x == after.x && at.y == after.y) {
        continue;
      }
      if (before != null && (before.x != at.x || at.x != after.x)
          && (before.y != at.y || at.y != after.y)) {
        result.add(at);
      }
      before = at;
      at = after;
    }
    return result;
  }

  /**
   * Gives the grouped edges back their ends, and the joined paths if cleanup ran, and removes
   * the dummies with their trunks.
   */
  public void restoreGraph(LayoutGraph graph) {
    for (Iterator it = sources.keySet().iterator(); it.hasNext();) {
      Edge e = (Edge) it.next();
      graph.changeEdge(e, (Node) sources.get(e), e.target());
    }
    for (Iterator it = targets.keySet().iterator(); it.hasNext();) {
      Edge e = (Edge) it.next();
      graph.changeEdge(e, e.source(), (Node) targets.get(e));
    }
    for (Iterator it = paths.keySet().iterator(); it.hasNext();) {
      Edge e = (Edge) it.next();
      graph.setSourcePort(e, new Point(0, 0));
      graph.setTargetPort(e, new Point(0, 0));
      graph.setEdgePathPointListAll(e, (LinkedItemList) paths.get(e));
    }
    for (NodeCursor nc = new NodeList(graph.nodes()).nodes(); nc.ok(); nc.next()) {
      if (trunks.get(nc.node()) != null) {
        graph.removeNode(nc.node());
      }
    }
    graph.disposeNodeMap(trunks);
    sources.clear();
    targets.clear();
    paths.clear();
  }
}
