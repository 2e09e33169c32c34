/*
 * Builds, for each node, a list of transitions that walk the node's cyclic edge order between
 * chosen edges, and stores it in the NodeMap passed to route. route first calls layout.initEdge on
 * every labeled edge that is not a group edge. It then picks a start edge per node, and buildPath
 * picks the edges at the borders of runs of equal group labels. Finally it walks the cursor from
 * each picked edge to the next, recording the edges passed, a rotation count from countSteps and a
 * weight. setLayout and setPorts must both be called before route, since route reads graph, layout
 * and ports.
 */
package layout.orthogonal.mixed;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.orthogonal.graph.EdgeDirection;
import app.layout.orthogonal.graph.OrthogonalGraph;
import app.layout.orthogonal.grid.LayerCell;
import app.layout.orthogonal.mixed.split.Constants;

public  class EdgeRouter {

   protected static final int SIDE_NONE = -1;
   protected static final int SIDE_TOP = 0;
   protected static final int SIDE_RIGHT = 1;
   protected static final int SIDE_BOTTOM = 2;
   protected static final int SIDE_LEFT = 3;

   protected Graph graph;
   protected OrthogonalGraph layout;
   protected Constants ports;

   /**
    * Also takes graph from the layout, so graph and layout refer to the same graph.
    */
   public void setLayout(OrthogonalGraph layout) {
      this.layout = layout;
      this.graph = layout.getGraph();
   }

   public void setPorts(Constants ports) {
      this.ports = ports;
   }


    public void route(NodeMap paths) {

       // The abort flag is read once here, so a change to GroupPlanner.aborted during this call is
       // not seen; when it is set, the loops stop early and leave later nodes without an entry in
       // paths.
       boolean aborted=GroupPlanner.aborted;

        Edge[] edges = graph.getEdgeArray();

        for (int i = 0; i < edges.length; i++) {

            Edge edge = edges[i];

            if(aborted)break;
            // ignore group edges
            if (layout.isGroupEdge(edge))
                continue;

            // ignore unlabeled edges
            if (layout.getGroupLabel(edge) == null)
                continue;

            layout.initEdge(edge);
        }

        NodeCursor nodes = graph.nodes();

        while (nodes.ok()) {

            Node node = nodes.node();
            Edge primary = ports.getPrimaryEdge(node);
            Edge secondary = ports.getSecondaryEdge(node);
            Edge edge = null;

// Chooses the start edge: the node's primary port edge, else its secondary one, else, only for a
// group node, the first edge in cursor order whose group label is non-null; otherwise edge stays
// null and the node gets an empty list.
select:     do {
                if (primary != null) {

                    edge = primary;

                    break ;
                }

                if (secondary != null) {

                    edge = secondary;

                    break ;
                }

                if (!layout.isGroupNode(node))
                    break ;

                // take the first labeled edge around the node
                boolean unlabeledSeen;
                for (EdgeCursor e = node.edges(); e.ok(); e.next()) {

                    if(aborted)break select;
                    if (layout.getGroupLabel(e.edge()) != null) {

                        if (edge == null) {

                            edge = e.edge();
                            if(aborted)break select;
                        }
                    } else {

                        unlabeledSeen = true;
                    }
                }
            } while (false);

            LinkedItemList layoutPath = new LinkedItemList();

            if (edge != null) {

                EdgeCursor fwd = node.edges();
                seekEdge(fwd, edge);

                EdgeList path = buildPath(fwd);

                EdgeCursor pathC = path.cursor();

                Edge first = pathC.edge();

                Edge prev = first;
                pathC.next();

                // Puts fwd on the start edge again, where buildPath leaves it after a full
                // circuit; the walks below rely on fwd sitting on the path's first edge.
                seekEdge(fwd, edge);

                while (pathC.ok()) {

                    Edge pred = prev;
                    Edge next = pathC.edge();
                    prev = next;

                    // Each transition holds the edges from pred to next in cyclic order, both ends
                    // included, then the step count and a weight. Example: path r, e1, r on a node
                    // whose edges run r, x, e1, y gives [r, x, e1, steps, w] and [e1, y, r, steps,
                    // w].
                    LayerCell transition = new LayerCell();

                    if(aborted)return;
                    transition.addValue(fwd.edge());

                    // walk around the node up to the next path edge
                    while (true) {

                        fwd.cyclicNext();
                        transition.addValue(fwd.edge());
                        if (fwd.edge() == next) {

                            // With a path of only [edge, edge], pred, next and goal are the same
                            // edge, so the walk is one full circuit and countSteps returns 3.
                            int steps = countSteps(pred, next, edge);
                            transition.addInt(steps);
                            if(aborted)break;

                            // The else binds to the inner if: a group node gets 500 when steps is
                            // 0 and 0 otherwise, and any other node gets 5000.
                            if (layout.isGroupNode(node))
                                if (steps == 0)
                                    transition.addValue(new Integer(500));
                                else
                                    transition.addValue(new Integer(0));
                            else
                                transition.addValue(new Integer(5000));

                            layoutPath.add(transition);
                            pathC.next();
                            break;
                        }
                    }
                }
            }

            // memorize edge path
            paths.set(node, layoutPath);

            nodes.next();
            if(aborted)break;
        }
    }


    /**
     * Collects the cursor's current edge, the first and last edge of each
     * run of edges with the same group label, and the current edge again.
     */
    private EdgeList buildPath(EdgeCursor ec) {

       boolean aborted = GroupPlanner.aborted;
        EdgeList path = new EdgeList();

        Edge rootEdge = ec.edge();
        path.add(rootEdge);

        ec.cyclicNext();
        Edge lastedge = rootEdge;

        Edge pathstart = rootEdge;

        // Unlabeled edges are skipped; lastedge tracks the latest labeled edge of the current run,
        // so both ends of a run land in the path, while a one-edge run is added once. Example:
        // r(X), e1(X), e2(Y), e3(Y), e4(null) gives r, e1, e2, e3, r.
        while (ec.edge() != rootEdge) {

            Edge newedge = ec.edge();
            String newgroup = layout.getGroupLabel(newedge);
            if(aborted)return path;

            if (newgroup != null) {

                if (!layout.getGroupLabel(pathstart).equals(newgroup)) {

                    if (lastedge != pathstart) {
                        path.add(lastedge);
                    }

                    path.add(newedge);
                    pathstart = newedge;
                }
                lastedge = newedge;
            }

            ec.cyclicNext();
            if(aborted)break;

        }

        // Closes the last run, whose end was not added yet because no differing label followed it.
        if (lastedge != pathstart) {
            path.add(lastedge);
        }

        path.add(rootEdge);
        return path;
    }

    /**
     * Moves the cursor forward cyclically until it sits on goal, and throws
     * IllegalArgumentException if a full circuit returns to the starting edge first; a cursor
     * already on goal is not moved.
     */
    private void seekEdge(EdgeCursor ec, Edge goal) {

        Edge first = ec.edge();

        while (ec.edge() != goal) {

            ec.cyclicNext();
            if (ec.edge() == first) {
                throw new IllegalArgumentException("edge is not in EdgeCursor");
            }
        }
    }

    /**
     * Counts the rotations from the direction of next to the direction of
     * pred; gives 3 if they are equal and next is the goal edge.
     */
    private int countSteps(Edge pred, Edge next, Edge goal) {

        boolean aborted = GroupPlanner.aborted;
        EdgeDirection dir = layout.getDirection(pred);
        EdgeDirection goalDir = layout.getDirection(next);

        // Starting at -1 makes one rotation give 0. Example: if two calls of rotate turn next's
        // direction into pred's, steps ends at 1.
        int steps = -1;

        while (dir != goalDir) {

            goalDir = goalDir.rotate();
            steps += 1;
            if(aborted)return steps;
        }

        if (steps == -1 && next == goal)
            steps = 3;

        return steps;
    }
}
