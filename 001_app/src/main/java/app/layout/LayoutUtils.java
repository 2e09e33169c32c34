/*
 * Static helpers that read and edit the geometry held by a LayoutGraph. They measure edges
 * (direction statistics, lengths, bounding boxes), move nodes and bends, and reset or round edge
 * routes. They also clip routes against the end node boxes, route edges parallel to a reference
 * edge, pack rectangles into rows or a grid, align or spread nodes, and copy geometry from a
 * snapshot graph. The only shared state is the constants at the end; EMPTY_PATH and DEFAULT_POINT
 * are handed to every edge that the reset methods touch. Most methods walk a cursor passed in by
 * the caller and leave it at its end, so a caller that needs the cursor again must rewind it, as
 * getBoundsWithLabels does with toFirst.
 */
package app.layout;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Geometry;
import app.geometry.Line;
import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Rect;
import app.geometry.Segment;
import app.geometry.TriangulatorNode;
import app.geometry.Vector2D;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public class LayoutUtils
{

    private LayoutUtils()
    {
    }

    /**
     * Returns the dominant edge orientation in drawing.
     */

    public static byte dominantOrientation(LayoutGraph graph, DataProvider selectedEdges)
    {
        // Counts segments as pointCount - 1 per accepted path. It is the total that
        // pickOrientation compares the winning direction count against.
        int segmentCount = 0;
        // Direction counters filled by countDirections: index 0 y increasing, 1 x increasing, 2 y
        // decreasing, 3 x decreasing.
        int[] segmentTypes = new int[4];
        for(EdgeCursor ec = graph.edges(); ec.valid(); ec.next())
        {
            Edge e = ec.edge();
            // A null provider means every edge of the graph is counted.
            if(selectedEdges == null || selectedEdges.accepts(e))
            {
                Path path = graph.getPath(e);
                segmentCount += path.pointCount() - 1;
                for(TriangulatorNode tn = path.segments(); tn.valid(); tn.next())
                    countDirections(tn.segment(), segmentTypes);
            }
        }
        // Yields 0..3 (the index of the dominant direction) or -1 when no direction dominates
        // clearly enough.
        return pickOrientation(segmentTypes, segmentCount);
    }

    /**
     * Determines if the edges of the drawing are mostly routed with
     * horizontal and vertical segments only.
     */

    public static boolean isAxisAligned(LayoutGraph graph, DataProvider selectedEdges)
    {
        // Counts accepted edges, edges whose path has exactly two points, and edges whose segments
        // all keep x or y constant. Each segment is also fed to countDirections.
        int nEdges = 0;
        int alignedEdges = 0;
        int straightEdges = 0;
        int[] segmentTypes = new int[4];
        for(EdgeCursor ec = graph.edges(); ec.valid(); ec.next())
        {
            Edge e = ec.edge();
            if(selectedEdges != null && !selectedEdges.accepts(e))
                continue;
            nEdges++;
            Path path = graph.getPath(e);
            // A two-point path counts as straight whether or not it is axis-parallel, so a
            // horizontal two-point edge counts both here and as aligned.
            if(path.pointCount() == 2)
                straightEdges++;
            boolean aligned = true;
            for(TriangulatorNode tn = path.segments(); tn.valid(); tn.next())
            {
                Segment segment = tn.segment();
                countDirections(segment, segmentTypes);
                if(!isAxisParallel(segment))
                    aligned = false;
            }
            if(aligned)
                alignedEdges++;
        }
        // True when every accepted edge is aligned, which includes the case of zero accepted edges
        // (0 == 0). Otherwise aligned edges must outnumber straight ones and exceed half of all
        // edges. Example: 10 edges, 6 aligned, 3 straight gives 6 > 3 and 6 > 5.0, so true.
        return alignedEdges == nEdges || (alignedEdges > straightEdges && alignedEdges > 0.5D * nEdges);
    }

    /**
     * The three comparisons leave majorEntry on the least-used direction (ties keep the earlier
     * candidate, starting from 2). They always keep availableLines on the opposite index (0 and 2,
     * 1 and 3). Example: counts [40, 2, 1, 3]. [2]=1 is not above [0], [3] or [1], so majorEntry
     * stays 2 and availableLines is 0.
     */
    private static byte pickOrientation(int segmentTypes[], int segmentCount)
    {
        int majorEntry = 2;
        int availableLines = 0;
        if(segmentTypes[2] > segmentTypes[0])
        {
            majorEntry = 0;
            availableLines = 2;
        }
        if(segmentTypes[majorEntry] > segmentTypes[3])
        {
            majorEntry = 3;
            availableLines = 1;
        }
        if(segmentTypes[majorEntry] > segmentTypes[1])
        {
            majorEntry = 1;
            availableLines = 3;
        }
        // The opposite direction wins only if it covers more than 30% of all segments and more
        // than five times the least-used count. With counts [40, 2, 1, 3] and 46 segments, 40 >
        // 13.8 and 40 > 5, so 0 is returned.
        if(segmentTypes[availableLines] > 0.3D * segmentCount && segmentTypes[availableLines] > 5 * segmentTypes[majorEntry])
            return (byte)availableLines;
        return -1;
    }

    //also returns true if the segment is a single point
    private static boolean isAxisParallel(Segment segment)
    {
        Point a = segment.getStart();
        Point z = segment.getEnd();
        return a.x == z.x || a.y == z.y;
    }

    /**
     * A diagonal segment raises one horizontal and one vertical counter. A zero-length segment
     * raises none.
     */
    private static void countDirections(Segment segment, int segmentTypes[])
    {
        Point a = segment.getStart();
        Point z = segment.getEnd();
        if(a.x < z.x)
            segmentTypes[1]++;
        else if(a.x > z.x)
            segmentTypes[3]++;
        if(a.y < z.y)
            segmentTypes[0]++;
        else if(a.y > z.y)
            segmentTypes[2]++;
    }

    /**
     * Returns the distance between two nodes.
     */

    public static double nodeDistance(LayoutGraph graph, Node v, Node w)
    {
        // Straight-line distance between the coordinates that getNodeX and getNodeY report for the
        // two nodes. The routed path between them is ignored.
        return Point.distance(graph.getNodeX(v), graph.getNodeY(v), graph.getNodeX(w), graph.getNodeY(w));
    }

    /**
     * Returns the length of an edge (sum of the lengths of the associated
     * path segments).
     */

    public static double edgeLength(LayoutGraph graph, Edge edge)
    {
        // Walks from the source point through every bend to the target point and sums the
        // Euclidean segment lengths. Example: source (0,0), bend (3,4), target (3,10) gives 5 + 6
        // = 11.
        Point a = graph.getEdgeSource(edge);
        double x = a.x;
        double y = a.y;
        double d = 0.0D;
        EdgePath edgePath = graph.getEdgePath(edge);
        for(int i = 0; i < edgePath.size(); i++)
        {
            Point b = edgePath.pointAt(i);
            d += Point.distance(x, y, b.x, b.y);
            x = b.x;
            y = b.y;
        }

        a = graph.getEdgeTarget(edge);
        d += Point.distance(x, y, a.x, a.y);
        return d;
    }

    /**
     * Reverses the order of the bends and swaps the end points of the given path.
     */

    public static void reversePath(EdgePath edgePath)
    {
        // Bends are read in reverse order into a separate list before the path is cleared, because
        // clear would otherwise leave nothing to read back.
        if(edgePath.size() > 0)
        {
            List bends = new ArrayList(edgePath.size());
            for(int i = edgePath.size() - 1; i >= 0; i--)
                bends.add(edgePath.pointAt(i));

            edgePath.clear();
            for(int j = 0; j < bends.size(); j++)
            {
                Point a = (Point)bends.get(j);
                edgePath.addPoint(a.getX(), a.getY());
            }

        }
        // The end points are swapped even when the path has no bends.
        Point a = edgePath.getFirstPoint();
        edgePath.setFirstPoint(edgePath.getLastPoint());
        edgePath.setLastPoint(a);
    }

    /**
     * Resets the ports and removes the bends of all edges in the given graph.
     *
     * @see #rerouteEdges(LayoutGraph, boolean)
     */

    public static void rerouteAll(LayoutGraph graph)
    {
        rerouteEdges(graph, true);
    }

    /**
     * Removes the bends of all edges in the given graph and, if
     * <code>reroute</code> is set, also resets their ports.
     */

    public static void rerouteEdges(LayoutGraph graph, boolean reroute)
    {
        // With reroute set, each edge gets DEFAULT_POINT as both end points and EMPTY_PATH as its
        // path. Otherwise only the path is replaced and the end points stay. The same constant
        // objects are passed for every edge.
        if(reroute)
        {
            EdgeCursor edges = graph.edges();
            do
            {
                if(!edges.valid())
                    break;
                Edge e = edges.edge();
                graph.setEdgeSourcePoint(e, DEFAULT_POINT);
                graph.setEdgeTargetPoint(e, DEFAULT_POINT);
                graph.setEdgePath(e, EMPTY_PATH);
                edges.next();
            } while(true);
        }
        else
            for(EdgeCursor edges = graph.edges(); edges.valid(); edges.next())
                graph.setEdgePath(edges.edge(), EMPTY_PATH);

    }

    /**
     * Removes all edge bends and resets all ports.
     */

    public static void resetEdge(LayoutGraph graph, Edge edge)
    {
        // Same reset that rerouteEdges(graph, true) applies to each edge, here for one edge.
        graph.setEdgeSourcePoint(edge, DEFAULT_POINT);
        graph.setEdgeTargetPoint(edge, DEFAULT_POINT);
        graph.setEdgePath(edge, EMPTY_PATH);
    }

    /**
     * Removes redundant bends from all edges of the given graph.
     */

    public static void cleanBends(LayoutGraph graph)
    {
        // Applies removeRedundantBends to every edge in cursor order.
        EdgeCursor edges = graph.edges();
        do
        {
            if(!edges.valid())
                break;
            removeRedundantBends(graph, edges.edge());
            edges.next();
        } while(true);
    }

    /**
     * Removes consecutive duplicate points from the path of the given edge.
     */

    public static void removeRedundantBends(LayoutGraph graph, Edge e)
    {
        // The first pass only decides whether a rewrite is needed. It starts from the source point
        // and stops at the first bend that equals the point before it.
        boolean redundant = false;
        EdgePath bends = graph.getEdgePath(e);
        Point last = graph.getEdgeSource(e);

        // An edge without bends is left untouched.
        if(bends.size() > 0)
        {
            for(int i = 0; i < bends.size(); i++)
            {
                Point bend = bends.pointAt(i);
                if(last.equals(bend))
                {
                    redundant = true;
                    break;
                }
                last = bend;
            }

            // With no repeated point and a last bend that differs from the target, the path is
            // kept as is and nothing is written back.
            if(!redundant && !last.equals(graph.getEdgeTarget(e)))
                return;

            // The rewrite works on the full point list from getPathPoints and compares each cell
            // with the value of the cell before it.
            LinkedItemList points = graph.getPathPoints(e);
            Point previous = (Point)points.firstNode().value();

            // The loop starts after the first cell and stops before the last, so those two cells
            // are never removed. Example: list (0,0),(0,0),(5,0),(5,5): the second cell equals the
            // first and is removed.
            for(ListCell cell = points.firstNode().next(); cell != points.lastNode();)
            {
                Point p = (Point)cell.value();
                if(p.equals(previous))
                    points.removeNode(cell);
                previous = p;
                cell = cell.next();
            }

            // The shortened list is written back as the bends of the edge.
            graph.setEdgeBends(e, points);
        }
    }

    /**
     * Moves the bends of the given edge by (dx,dy).
     */

    public static void shiftBends(LayoutGraph graph, Edge e, double dx, double dy)
    {
        // Moves only the points reachable through pointAt; the first and last points of the
        // EdgePath are not changed here.
        EdgePath path = graph.getEdgePath(e);
        for(int i = path.size() - 1; i >= 0; i--)
        {
            Point bend = path.pointAt(i);
            path.setPoint(i, bend.x + dx, bend.y + dy);
        }

    }

    /**
     * Moves the bends of all edges in the given cursor by (dx,dy).
     */

    public static void shiftBends(LayoutGraph graph, EdgeCursor edges, double dx, double dy)
    {
        // Cursor form of shiftBends: every edge in the cursor gets its bends moved by (dx,dy), and
        // the cursor ends exhausted.
        do
        {
            if(!edges.valid())
                break;
            EdgePath path = graph.getEdgePath(edges.edge());
            int i = path.size() - 1;
            do
            {
                if(i < 0)
                    break;
                Point bend = path.pointAt(i);
                path.setPoint(i, bend.x + dx, bend.y + dy);
                i--;
            } while(true);
            edges.next();
        } while(true);
    }

    /**
     * Moves the given node by (dx,dy).
     */

    public static void shiftNode(LayoutGraph graph, Node v, double dx, double dy)
    {
        // Moves the node through its NodeLayout; the attached edges and their bends are not
        // touched.
        NodeLayout l = graph.getNodeLayout(v);
        l.setLocation(l.getX() + dx, l.getY() + dy);
    }

    /**
     * Moves given nodes by (dx,dy).
     */

    public static void shiftNodes(LayoutGraph graph, NodeCursor nc, double dx, double dy)
    {
        // Moves each node of the cursor by the same offset and leaves the cursor exhausted. Edges
        // are not adjusted.
        do
        {
            if(!nc.valid())
                break;
            NodeLayout l = graph.getNodeLayout(nc.node());
            l.setLocation(l.getX() + dx, l.getY() + dy);
            nc.next();
        } while(true);
    }

    /**
     * Moves all edges in the given cursor together with their end nodes by (dx, dy).
     */

    public static void shiftEdgeEnds(LayoutGraph graph, EdgeCursor ec, double dx, double dy)
    {
        // End nodes are gathered in a set so that a node shared by several edges moves once.
        // Example: edges a→b and b→c move b by (dx,dy), not by twice that.
        Set<Node> nodes = new HashSet<>();
        for(; ec.valid(); ec.next())
        {
            Edge e = ec.edge();
            nodes.add(e.source());
            nodes.add(e.target());
            shiftBends(graph, e, dx, dy);
        }

        // Nodes are moved only after all bends have been shifted; the bend moves do not depend on
        // node positions.
        for(Node v : nodes)
            shiftNode(graph, v, dx, dy);

    }

    /**
     * Moves all nodes and corresponding edges contained in subgraph by (dx, dy).
     */

    public static void shiftSubgraph(LayoutGraph graph, NodeCursor subgraph, double dx, double dy)
    {
        // Each node is moved as soon as the cursor yields it, before the set check. A node listed
        // twice is therefore moved twice, while the set only feeds the edge test below.
        HashSet nodes = new HashSet();
        for(; subgraph.valid(); subgraph.next())
        {
            shiftNode(graph, subgraph.node(), dx, dy);
            nodes.add(subgraph.node());
        }

        EdgeCursor edges = graph.edges();
        do
        {
            if(!edges.valid())
                break;
            Edge e = edges.edge();
            // Only edges with both ends in the moved set get their bends shifted. Edges leaving
            // the subgraph keep their bends where they are.
            if(nodes.contains(e.source()) && nodes.contains(e.target()))
                shiftBends(graph, e, dx, dy);
            edges.next();
        } while(true);
    }

    /* Computes the bounding rectangle of all nodes and bendpoints of edges
     * in the given intervals. */

    public static Rectangle2D getBounds(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges)
    {
        // Both helpers consume their cursors. Each returns a width of -1 when its cursor was
        // empty.
        Rectangle2D r = getNodesBounds(graph, nodes);
        Rectangle2D b = getEdgesBounds(graph, edges);
        // A negative width marks an empty part, so the other rectangle is returned as is. A real
        // box of width 0 still counts as non-empty.
        if(r.getWidth() < 0D)
            return b;
        if(b.getWidth() < 0D)
            return r;
        // Rectangle2D.add grows r in place to the union of both boxes.
        r.add(b);
        return r;
    }

    /* Computes the bounding rectangle of all given nodes. */

    public static Rectangle2D getNodesBounds(LayoutGraph graph, NodeCursor nodes)
    {
        // An empty cursor yields (0,0,-1,-1), the empty marker that getBounds tests for.
        if(!nodes.valid())
            return new Rectangle2D.Double(0.0D, 0.0D, -1D, -1D);
        // The extreme start values are replaced by the first node, since the cursor is known to
        // hold at least one.
        double xmin = Double.MAX_VALUE;
        double ymin = Double.MAX_VALUE;
        double xmax = -Double.MAX_VALUE;
        double ymax = -Double.MAX_VALUE;
        for(; nodes.valid(); nodes.next())
        {
            NodeLayout n = graph.getNodeLayoutOf(nodes.node());
            xmin = Math.min(xmin, n.getX());
            ymin = Math.min(ymin, n.getY());
            xmax = Math.max(xmax, n.getX() + n.getWidth());
            ymax = Math.max(ymax, n.getY() + n.getHeight());
        }

        // Example: boxes (0,0,10,10) and (20,5,5,30) give xmin 0, ymin 0, xmax 25, ymax 35, so the
        // result is (0,0,25,35).
        return new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
    }

    /* Computes the bounding rectangle of all edges in the given cursor. */

    public static Rectangle2D getEdgesBounds(LayoutGraph graph, EdgeCursor edges)
    {
        // An empty cursor yields (0,0,-1,-1), the empty marker that getBounds tests for.
        if(!edges.valid())
            return new Rectangle2D.Double(0.0D, 0.0D, -1D, -1D);
        // Starting from the source point of the first edge gives valid initial extremes without
        // sentinel values.
        Point start = graph.getEdgeSource(edges.edge());
        double xmin = start.x;
        double xmax = start.x;
        double ymin = start.y;
        double ymax = start.y;
        for(; edges.valid(); edges.next())
        {
            Edge e = edges.edge();
            EdgePath path = graph.getEdgePath(e);
            for(int i = path.size() - 1; i >= 0; i--)
            {
                Point p = path.pointAt(i);
                xmin = Math.min(xmin, p.x);
                xmax = Math.max(xmax, p.x);
                ymin = Math.min(ymin, p.y);
                ymax = Math.max(ymax, p.y);
            }

            // The source and target points of each edge are added after its bends, so edges
            // without bends still contribute their end points.
            Point a = graph.getEdgeSource(e);
            xmin = Math.min(xmin, a.x);
            xmax = Math.max(xmax, a.x);
            ymin = Math.min(ymin, a.y);
            ymax = Math.max(ymax, a.y);
            a = graph.getEdgeTarget(e);
            xmin = Math.min(xmin, a.x);
            xmax = Math.max(xmax, a.x);
            ymin = Math.min(ymin, a.y);
            ymax = Math.max(ymax, a.y);
        }

        return new Rectangle2D.Double(xmin, ymin, xmax - xmin, ymax - ymin);
    }

    /**
     * Computes the bounding rectangle of all nodes, bendpoints of edges
     * and node and edge labels in the given intervals.
     */

    public static Rectangle2D getBoundsWithLabels(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges, boolean includeLabels)
    {
        // getBounds runs both cursors to their end; the loops below rewind them with toFirst
        // before reading labels.
        Rectangle2D r = getBounds(graph, nodes, edges);
        if(includeLabels)
        {
            for(nodes.toFirst(); nodes.valid(); nodes.next())
            {
                LayoutGraphProvider labels[] = graph.getNodeLabels(nodes.node());
                NodeLayout l = graph.getNodeLayoutOf(nodes.node());
                if(labels != null && labels.length > 0)
                {
                    for(int j = 0; j < labels.length; j++)
                    {
                        EdgeLayoutModel lm = labels[j].getModel();
                        Bounds lb = labels[j].getBounds();
                        // The label model places a box of the label's size relative to the node
                        // layout using the label's model parameter. Both corners of that box are
                        // added to r.
                        Point c = lm.getLabelLayout(lb.getSize(), l, labels[j].getModelParameter()).getBox().getOrigin();
                        r.add(c.x, c.y);
                        r.add(c.x + lb.width, c.y + lb.height);
                    }

                }
            }

            for(edges.toFirst(); edges.valid(); edges.next())
            {
                // Each PortPlacement supplies an EdgeLabelModel that places a box from the
                // placement's size, the edge path, both end node layouts and the model parameter.
                // The box corners are added to r.
                PortPlacement ports[] = graph.getPortPlacements(edges.edge());
                EdgePath path = graph.getEdgePath(edges.edge());
                NodeLayout l1 = graph.getNodeLayout(edges.edge().source());
                NodeLayout l2 = graph.getNodeLayout(edges.edge().target());
                if(ports != null && ports.length > 0)
                {
                    for(int j = 0; j < ports.length; j++)
                    {
                        EdgeLabelModel elmodel = ports[j].getPlacement();
                        Bounds eb = ports[j].getBounds();
                        Point p = elmodel.getLabelLayout(eb.getSize(), path, l1, l2, ports[j].getModelParameter()).getBox().getOrigin();
                        r.add(p.x, p.y);
                        r.add(p.x + eb.width, p.y + eb.height);
                    }

                }
            }

        }
        return r;
    }

    /**
     * Returns the label origin for the given parameters.
     */

    public static Point getLabelPoint(EdgeLayoutModel model, Rect dim, NodeLayout l, Object param)
    {
        // Same placement call that getBoundsWithLabels uses for node labels; only the box origin
        // is returned.
        return model.getLabelLayout(dim, l, param).getBox().getOrigin();
    }

    /**
     * Returns the edge label origin for the given parameters.
     */

    public static Point getLabelPoint(EdgeLabelModel model, Rect dim, EdgePath path, NodeLayout source, NodeLayout target, Object param)
    {
        // Same placement call that getBoundsWithLabels uses for port placements; only the box
        // origin is returned.
        return model.getLabelLayout(dim, path, source, target, param).getBox().getOrigin();
    }

    public static void resetEdgeEnds(LayoutGraph graph)
    {
        // Puts both end points of every edge at Point.ORIGIN; bends are left as they are.
        Point p0 = Point.ORIGIN;
        for(EdgeCursor ecurs = graph.edges(); ecurs.valid(); ecurs.next())
        {
            Edge e = ecurs.edge();
            graph.setEdgeSourcePoint(e, p0);
            graph.setEdgeTargetPoint(e, p0);
        }

    }

    /**
     * Connects the edgepath specified by the bends together with
     * the endpoint of src and tgt. If the start of the edge or the
     * bends collide with one of the boxes they are deleted and the
     * intersection with the box is used instead.
     */

    public static Path createPath(EdgePath bends, NodeLayout src, NodeLayout tgt)
    {
        // Same as the four-argument createPath with a border of 0, so the boxes are the plain node
        // boxes.
        return createPath(bends, src, tgt, 0.0D);
    }

    public static Path createEdgePath(LayoutGraph graph, Edge edge)
    {
        // Builds the clipped path from the edge's stored path and the layouts of its source and
        // target nodes.
        return createPath(graph.getEdgePath(edge), graph.getNodeLayoutOf(edge.source()), graph.getNodeLayoutOf(edge.target()));
    }

    public static Path createPath(EdgePath bends, NodeLayout src, NodeLayout tgt, double border)
    {
        // Each box is grown by border on every side: the corner moves by -border and each extent
        // grows by 2 * border.
        Point srcPos = new Point(src.getX() - border, src.getY() - border);
        Rect srcSize = new Rect(src.getWidth() + border * 2D, src.getHeight() + border * 2D);
        Point tgtPos = new Point(tgt.getX() - border, tgt.getY() - border);
        Rect tgtSize = new Rect(tgt.getWidth() + border * 2D, tgt.getHeight() + border * 2D);
        List p = new ArrayList(bends.size() + 2);
        // The first point of the EdgePath is added to the centre of the grown source box. Example:
        // box x 10, y 20, w 40, h 20 with first point (0,0) gives (30,30).
        p.add(new Point(bends.getFirstPoint().getX() + srcPos.getX() + srcSize.getWidth() / 2D, bends.getFirstPoint().getY() + srcPos.getY() + srcSize.getHeight() / 2D));
        int i = 0;
        do
        {
            if(i >= bends.size())
                break;
            Point bend = bends.pointAt(i);
            p.add(bend);
            i++;
        } while(true);
        // The last point of the EdgePath is likewise taken relative to the centre of the grown
        // target box.
        p.add(new Point(bends.getLastPoint().getX() + tgtPos.getX() + tgtSize.getWidth() / 2D, bends.getLastPoint().getY() + tgtPos.getY() + tgtSize.getHeight() / 2D));
        Point startPoint = (Point)p.get(0);
        Point endPoint = (Point)p.get(p.size() - 1);
        ArrayList result = new ArrayList();
        int start = 0;
        // Leading points inside the source box are skipped; isInsideBox counts the border as
        // inside.
        while(isInsideBox(srcPos, srcSize, (Point)p.get(start)))
        {
            start++;
            // When every point lies in the source box, an empty Path is returned.
            if(start == p.size())
                return new Path();
        }

        // If points were skipped, the place where the segment from the last inside point towards
        // the first outside point leaves the source box starts the result.
        if(start > 0)
            result.add(intersectBox(srcPos, srcSize, (Point)p.get(start - 1), (Point)p.get(start)));
        // Trailing points inside the target box are dropped from the end, but never past start.
        int end = p.size() - 1;
        do
        {
            if(end < start || !isInsideBox(tgtPos, tgtSize, (Point)p.get(end)))
                break;
            end--;
        } while(true);
        // Points from start to end are copied unchanged.
        for(int j = start; j <= end; j++)
            result.add((Point)p.get(j));

        // If no trailing point was dropped, the path ends at the target anchor.
        if(end == p.size() - 1)
            return new Path(result);
        // The target crossing is found by clipping from the first dropped point back towards the
        // last kept point. Example: boxes (0,0,10,10) and (100,0,10,10), anchors at centres, one
        // bend (50,5) give (10,5),(50,5),(100,5). If nothing was kept, the unclipped point list is
        // returned instead.
        if(!result.isEmpty())
            result.add(intersectBox(tgtPos, tgtSize, (Point)p.get(end + 1), (Point)result.get(result.size() - 1)));
        else
            result = (ArrayList)p;
        return new Path(result);
    }

    /**
     * Checks whether the edge path specified by the bends together
     * with the endpoint of src and tgt leaves both boxes represented
     * by src and tgt.
     */

    public static boolean needsBends(LayoutGraph graph, Edge edge)
    {
        // Returns isRouteValid's answer with a border of 0.
        return isRouteValid(graph.getEdgePath(edge), graph.getNodeLayoutOf(edge.source()), graph.getNodeLayoutOf(edge.target()), 0.0D);
    }

    public static boolean isRouteValid(EdgePath bends, NodeLayout src, NodeLayout tgt, double border)
    {
        // Builds the same anchored point list as createPath. An anchor outside its own box gets
        // that box's centre added next to it, so each end of the list then lies in its box.
        Point srcPos = new Point(src.getX() - border, src.getY() - border);
        Rect srcSize = new Rect(src.getWidth() + border * 2D, src.getHeight() + border * 2D);
        Point tgtPos = new Point(tgt.getX() - border, tgt.getY() - border);
        Rect tgtSize = new Rect(tgt.getWidth() + border * 2D, tgt.getHeight() + border * 2D);
        List p = new ArrayList(bends.size() + 2);
        p.add(new Point(bends.getFirstPoint().getX() + srcPos.getX() + srcSize.getWidth() / 2D, bends.getFirstPoint().getY() + srcPos.getY() + srcSize.getHeight() / 2D));
        for(int i = 0; i < bends.size(); i++)
        {
            Point bend = bends.pointAt(i);
            p.add(bend);
        }

        p.add(new Point(bends.getLastPoint().getX() + tgtPos.getX() + tgtSize.getWidth() / 2D, bends.getLastPoint().getY() + tgtPos.getY() + tgtSize.getHeight() / 2D));
        Point startPoint = (Point)p.get(0);
        Point endPoint = (Point)p.get(p.size() - 1);
        if(!isInsideBox(srcPos, srcSize, startPoint))
            p.add(0, new Point(srcPos.getX() + srcSize.getWidth() / 2D, srcPos.getY() + srcSize.getHeight() / 2D));
        if(!isInsideBox(tgtPos, tgtSize, endPoint))
            p.add(new Point(tgtPos.getX() + tgtSize.getWidth() / 2D, tgtPos.getY() + tgtSize.getHeight() / 2D));
        boolean start = false;
        boolean end = false;
        // start becomes true when any point lies outside the source box, and end when any point
        // lies outside the target box.
        for(int i = 0; i < p.size(); i++)
        {
            Point point = (Point)p.get(i);
            if(!isInsideBox(srcPos, srcSize, point))
                start = true;
            if(!isInsideBox(tgtPos, tgtSize, point))
                end = true;
        }

        // False only when the whole route, centres included, stays inside the source box or inside
        // the target box. An example is a target box that encloses the source box and every bend.
        return end && start;
    }

    /**
     * Ensures that all the edges of the given graph touch but don't
     * cross its endpoint nodes.
     */

    public static void routeAll(LayoutGraph graph)
    {
        // Clips each edge against its end node boxes in cursor order.
        for(EdgeCursor edges = graph.edges(); edges.valid(); edges.next())
            routeEdge(graph, edges.edge());

    }

    public static void routeEdge(LayoutGraph graph, Edge edge)
    {
        // The clipped path's first and last points become the edge's end points and the points
        // between them become its bends.
        Path p = createEdgePath(graph, edge);
        List pts = p.getPoints();
        // If clipping left nothing, because every point lay inside the source box, the edge keeps
        // its current geometry.
        if(!pts.isEmpty())
        {
            graph.setEdgeStart(edge, (Point)pts.get(0));
            graph.setEdgeEnd(edge, (Point)pts.get(pts.size() - 1));
            pts.remove(pts.size() - 1);
            pts.remove(0);
            graph.setEdgePath(edge, new Path(pts));
        }
    }

    public static String describeEdge(LayoutGraph lg, Edge edge)
    {
        // One line per point of getEdgePoints, in the form "X: x Y: y".
        StringBuffer sb = new StringBuffer();
        Cursor c = lg.getEdgePoints(edge).cursor();
        do
        {
            if(!c.valid())
                break;
            Point p = (Point)c.current();
            sb.append("X: " + p.getX() + " Y: " + p.getY() + "\n");
            c.next();
        } while(true);
        return sb.toString();
    }

    /**
     * Rounds the size and the location of the given node to integer values.
     */

    public static void updateNodeShape(LayoutGraph layout, Node node)
    {
        // Width and height, then location, are rounded half up through roundRect and roundPoint.
        layout.setNodeSize(node, roundRect(layout.getNodeSize(node)));
        layout.setNodeLocation(node, roundPoint(layout.getNodeLocation(node)));
    }

    /**
     * Rounds the points and the ports of the given edge to integer values.
     */

    public static void updateEdgeGeometry(LayoutGraph layout, Edge edge)
    {
        // Each point of the edge's point list is rounded into a new list, which replaces the edge
        // path. The end points are then rounded as well.
        List pl = layout.getEdgePoints(edge).getPoints();
        ArrayList plcl = new ArrayList(pl.size());
        int i = 0;
        do
        {
            if(i >= pl.size())
                break;
            Point p = (Point)pl.get(i);
            plcl.add(roundPoint(p));
            i++;
        } while(true);
        layout.setEdgePath(edge, new Path(plcl));
        layout.setEdgeSourcePoint(edge, roundPoint(layout.getEdgeSourcePoint(edge)));
        layout.setEdgeTargetPoint(edge, roundPoint(layout.getEdgeTargetPoint(edge)));
    }

    /**
     * Rounds the geometry of all edges and nodes of the given graph.
     */

    public static void updateAllEdges(LayoutGraph graph)
    {
        // Edges are rounded first and nodes second; neither step reads the other's values.
        for(EdgeCursor ec = graph.edges(); ec.valid(); ec.next())
            updateEdgeGeometry(graph, ec.edge());

        for(NodeCursor nc = graph.nodes(); nc.valid(); nc.next())
            updateNodeShape(graph, nc.node());

    }

    /**
     * Routes an edge parallel to a reference edge.
     *
     * @param reference the graph edge determining the path.
     * @param edge the graph edge to route.
     * @param distance the distance from 'reference' in pixels.
     */

    public static void connectEdges(LayoutGraph graphLayout, Edge reference, Edge edge, double distance)
    {
        // Non-relative form: the new edge's end points are shifted by distance as well, with no
        // extra end bends.
        connectEdges(graphLayout, reference, edge, distance, false, 0.0D, 0.0D);
    }

    /**
     * Routes an edge parallel to a reference edge.
     * <p>
     * If <code>relative==true</code> the end points stay at the end points
     * of the reference path and the first and last bends are placed at an
     * offset depending on the length of the first and last segment.
     *</p>
     * @param graphLayout the graph containing the edges.
     * @param reference the graph edge determining the path.
     * @param edge the graph edge to route.
     * @param distance the distance to 'reference' in pixels.
     * @param relative keep the end points and offset the first and last bends
     * @param absOffset absolute offset of the first and last bends
     * @param relOffset offset of the first and last bends relative to the segment length
     */

    public static void connectEdges(LayoutGraph graphLayout, Edge reference, Edge edge, double distance, boolean relative, double absOffset, double relOffset)
    {
        // The array is sized for every reference point. Duplicates and dropped points leave its
        // tail unused, and off counts the filled entries.
        int n = graphLayout.getPath(reference).pointCount();
        Point pts[] = new Point[n];
        int off = 0;
        // collect the points of the reference path, skipping duplicates
        Cursor c0 = graphLayout.getPath(reference).cursor();
        // Collects the reference points. A point equal to the last collected one is skipped. When
        // Geometry.isConvexTurn holds for the last two collected points and the new one, the new
        // point overwrites the last collected entry instead of being appended.
        do
        {
            if(!c0.valid())
                break;
            Point p = (Point)c0.current();
            if(off > 0 && p.equals(pts[off - 1]))
                ;
            else
            if(off > 1 && Geometry.isConvexTurn(pts[off - 2], pts[off - 1], p))
                pts[off - 1] = new Point(p.getX(), p.getY());
            else
                pts[off++] = new Point(p.getX(), p.getY());
            c0.next();
        } while(true);
        // With fewer than two distinct points there is no segment to offset, and the edge is left
        // unchanged.
        if(off < 2)
            return;
        LinkedItemList path = new LinkedItemList();
        // z is the perpendicular of the first segment scaled by distance. Translating by z moves a
        // point sideways off the reference path, and the sign of distance picks the side.
        Vector2D v = new Vector2D(pts[1], pts[0]);
        Vector2D z = Vector2D.perpendicular(v);
        z.scale(distance);
        // tmpPoint0 is the second reference point shifted sideways; with secondPoint it defines
        // the first line of the new route.
        Point tmpPoint0 = Vector2D.translate(pts[1], z);
        Point secondPoint;
        // Relative mode keeps the reference end points as the new end points and adds an extra
        // bend near each end.
        if(relative)
        {
            Vector2D offset = new Vector2D(v);
            boolean corr = true;
            double edgeLength = offset.length();
            // dist is the offset as a fraction of the first segment length. Example: length 100,
            // relOffset 0.1, absOffset 5 gives (10 + 5) / 100 = 0.15. With a single segment it is
            // capped at 0.5, and the start bend is still added.
            double dist = (relOffset * edgeLength + absOffset) / edgeLength;
            if(off == 2 && dist > 0.5D)
                dist = 0.5D;
            offset.scale(dist);
            offset.add(z);
            // With a corner ahead, the first corner of the shifted route is computed. If the end
            // bend offset reaches farther than the distance from pts[0] to that corner, the extra
            // bend is dropped and the corner becomes tmpPoint0.
            if(off > 2)
            {
                Line tmpLine = new Line(Vector2D.translate(pts[1], z), Vector2D.translate(pts[0], z));
                Vector2D nextZ = Vector2D.perpendicular(new Vector2D(pts[2], pts[1]));
                nextZ.scale(distance);
                Point connect = Line.intersect(tmpLine, new Line(Vector2D.translate(pts[2], nextZ), Vector2D.translate(pts[1], nextZ)));
                if(connect != null)
                {
                    Vector2D nextV = new Vector2D(connect, pts[0]);
                    if(offset.length() > nextV.length())
                    {
                        corr = false;
                        tmpPoint0 = connect;
                    }
                }
            }
            if(corr)
                path.add(Vector2D.translate(pts[0], offset));
            // In relative mode the route starts at the unshifted pts[0], so tmpLine runs from
            // pts[0] to tmpPoint0 rather than along the shifted first segment.
            secondPoint = pts[0];
        } else
        {
            // In the non-relative case the start point is the first reference point shifted by z.
            secondPoint = Vector2D.translate(pts[0], z);
        }
        // tmpLine is the current line of the new route; each pass intersects it with the next
        // shifted segment to get a corner bend.
        Line tmpLine = new Line(secondPoint, tmpPoint0);
        // Visits every inner reference point in order. Where the two lines do not meet,
        // Line.intersect returns null and no bend is added.
        for(int i = 1; i < off - 1; i++)
        {
            Line connectLine = tmpLine;
            Vector2D nextZ = Vector2D.perpendicular(new Vector2D(pts[i + 1], pts[i]));
            nextZ.scale(distance);
            Point from0 = Vector2D.translate(pts[i], nextZ);
            Point to0 = Vector2D.translate(pts[i + 1], nextZ);
            tmpLine = new Line(from0, to0);
            Point intersection = Line.intersect(connectLine, tmpLine);
            if(intersection != null)
                path.add(intersection);
        }

        // lastZ is the sideways shift for the final reference segment, scaled by distance like z.
        Vector2D lastV = new Vector2D(pts[off - 1], pts[off - 2]);
        Vector2D lastZ = Vector2D.perpendicular(lastV);
        lastZ.scale(distance);
        Point lastPoint;
        // The end bend mirrors the start bend. The factor is -dist because lastV has the same
        // orientation as v, so the bend moves the opposite way along the last segment.
        if(relative)
        {
            Vector2D offset = new Vector2D(lastV);
            boolean corr = true;
            double edgeLength = offset.length();
            double dist = (relOffset * edgeLength + absOffset) / edgeLength;
            // Unlike the start, a single segment whose dist had to be capped gets no end bend.
            if(off == 2 && dist > 0.5D)
            {
                dist = 0.5D;
                corr = false;
            }
            offset.scale(-dist);
            offset.add(lastZ);
            // The end bend is dropped when its offset reaches past the last corner of the shifted
            // route. Unlike at the start, the corner itself is not used as a bend.
            if(off > 2)
            {
                Vector2D prevZ = Vector2D.perpendicular(new Vector2D(pts[off - 2], pts[off - 3]));
                prevZ.scale(distance);
                Point connect = Line.intersect(new Line(Vector2D.translate(pts[off - 2], prevZ), Vector2D.translate(pts[off - 3], prevZ)),
                        new Line(Vector2D.translate(pts[off - 1], lastZ), Vector2D.translate(pts[off - 2], lastZ)));
                if(connect != null)
                {
                    Vector2D nextV = new Vector2D(connect, pts[off - 1]);
                    if(offset.length() > nextV.length())
                        corr = false;
                }
            }
            // Bends were collected from the reference start, with the start bend first and the end
            // bend last.
            if(corr)
                path.add(Vector2D.translate(pts[off - 1], offset));
            lastPoint = pts[off - 1];
        } else
        {
            lastPoint = Vector2D.translate(pts[off - 1], lastZ);
        }
        // Only the source nodes are compared. Any edge whose source differs from the reference's
        // gets the bend order reversed and its end points swapped.
        if(reference.source().equals(edge.source()))
        {
            graphLayout.setBends(edge, path);
            graphLayout.setEdgeEndpoints(edge, secondPoint, lastPoint);
        } else
        {
            path.reverse();
            graphLayout.setBends(edge, path);
            graphLayout.setEdgeEndpoints(edge, lastPoint, secondPoint);
        }
    }

    /**
     * Distributes the edges specified by <code>edges</code> on both sides of the edge <code>from</code>.
     * @param graphLayout the graph containing the edges.
     * @param from the graph edge that is the reference
     * @param edges the graph edges to distribute.
     * @param distance the distance to 'from'.
     */

    public static void distributeBends(LayoutGraph graphLayout, Edge from, EdgeList edges, double distance)
    {
        distributeBends(graphLayout, from, edges, distance, false, false, 0.0D, 0.0D);
    }

    /**
     * Distributes the edges specified by <code>edges</code> alternately on both sides
     * of the edge <code>from</code> with growing distance.
     *
     * @param graphLayout the layout of the graph
     * @param from the graph edge that is the reference
     * @param edges the graph edges to distribute.
     * @param distance the distance to 'from'.
     * @param dynamic for an odd number of edges, shift all edges by half the distance and also reroute 'from'
     * @param relative passed on to {@link #connectEdges(LayoutGraph, Edge, Edge, double, boolean, double, double)}
     * @param absOffset absolute offset of the first and last bends
     * @param relOffset offset of the first and last bends relative to the segment length
     */

    public static void distributeBends(LayoutGraph graphLayout, Edge from, EdgeList edges, double distance, boolean dynamic, boolean relative, double absOffset, double relOffset)
    {
        // off shifts the whole sequence of distances when dynamic applies. dir produces the
        // alternating sequence d, -d, 2d, -2d, …
        double off = 0.0D;
        double dir = distance;
        // Only an odd number of edges triggers the half-distance shift.
        if(dynamic && edges.size() % 2 == 1)
            off = -0.5D * distance;
        for(EdgeCursor ec = edges.cursor(); ec.valid(); ec.next())
        {
            // Example: 3 edges, distance 10, dynamic: offsets 5, -15 and 15. The reference then
            // moves to -5, leaving four routes 10 apart.
            connectEdges(graphLayout, from, ec.edge(), dir + off, relative, absOffset, relOffset);
            // distance sequence: d, -d, 2d, -2d, ...
            if(dir < 0D)
                dir -= distance;
            dir = -dir;
        }

        // The reference edge is rerouted last, so every other edge above was routed against its
        // unchanged geometry. Passing from as both arguments keeps its direction because the
        // sources match.
        if(dynamic && edges.size() % 2 == 1)
            connectEdges(graphLayout, from, from, -0.5D * distance, relative, absOffset, relOffset);
    }

    /**
     * Routes the edge <code>e</code> as a loop around the upper left corner of its source.
     *
     * @param graphLayout the graph containing the edge
     * @param e the edge to route
     */

    public static void createLabelPath(LayoutGraph graphLayout, Edge e)
    {
        // Example: node at (100,100) of size 40×40. Both end points are (110,110) and the bends
        // are (110,80), (80,80) and (80,110). The route leaves upward, passes 20 units outside the
        // corner and comes back from the left.
        ArrayList p = new ArrayList();
        Point pos = graphLayout.getNodeLocation(e.source());
        Rect size = graphLayout.getNodeSize(e.source());
        Point to = new Point(pos.getX() + size.getWidth() / 4D, pos.getY() + size.getHeight() / 4D);
        p.add(new Point(pos.getX() + size.getWidth() / 4D, pos.getY() - 20D));
        p.add(new Point(pos.getX() - 20D, pos.getY() - 20D));
        p.add(new Point(pos.getX() - 20D, pos.getY() + size.getHeight() / 4D));
        graphLayout.setEdgePath(e, new Path(p));
        graphLayout.setEdgeStart(e, to);
        graphLayout.setEdgeEnd(e, to);
    }

    /**
     * Takes over the geometry of the edge 'template' for the edge 'e' in reverse direction.
     */

    public static void copyGeometry(LayoutGraph graph, Edge e, Edge template)
    {
        // e takes the template's target as its start, its source as its end and the reversed point
        // list as its path.
        graph.setEdgeStart(e, graph.getEdgeTarget(template));
        graph.setEdgeEnd(e, graph.getEdgeSource(template));
        graph.setEdgePath(e, graph.getEdgePoints(template).reversed());
    }

    /* Returns a description of the positions of all nodes. */

    public static String describeNodePositions(LayoutGraph g)
    {
        // One line per node: the node's string form followed by its location.
        StringBuffer sb = new StringBuffer("Node Positions:\n");
        for(NodeCursor nc = g.nodes(); nc.valid(); nc.next())
            sb.append(nc.node() + " " + g.getNodeLocation(nc.node()) + "\n");

        return sb.toString();
    }

    /**
     * Sets the position of all nodes of the given graph to 0/0.
     */

    public static void resetPositions(LayoutGraph g)
    {
        // All nodes are placed at (0,0) first. rerouteAll then also resets every edge end point
        // and empties every path.
        for(NodeCursor nc = g.nodes(); nc.valid(); nc.next())
            g.setNodeLocation(nc.node(), new Point(0.0D, 0.0D));

        rerouteAll(g);
    }

    private static boolean isInsideBox(Point boxPos, Rect boxSize, Point pos)
    {
        // The box is closed: a point lying on the border counts as inside, which is why createPath
        // also trims points that touch a box edge.
        return pos.x >= boxPos.x && pos.y >= boxPos.y && pos.x <= boxPos.x + boxSize.getWidth() && pos.y <= boxPos.y + boxSize.getHeight();
    }

    private static Point intersectBox(Point boxPos, Rect boxSize, Point start, Point end)
    {
        // Converts between Point and Point2D.Double around clipSegment; the result is the place
        // where start→end leaves the box.
        Point2D.Double res = clipSegment(boxPos.x, boxPos.y, boxSize.getWidth(), boxSize.getHeight(), start.x, start.y, end.x, end.y, null);
        return new Point(res.x, res.y);
    }

    /**
     * Computes the point where the segment from (x2,y2) towards (x3,y3)
     * leaves the rectangular box <code>(x1,y1)-(x1 + w,y1 + h)</code>.
     *
     * @param x1 the x coordinate of the upper left corder
     * @param y1 the y coordinate of the upper left corder
     * @param w the width of the box
     * @param h the height of the box
     * @param x2 the x coordinate of the segment's starting point
     * @param y2 the y coordinate of the segment's starting point
     * @param x3 the x coordinate of the segment's end point
     * @param y3 the y coordinate of the segment's end point
     * @param result the point to store the result in, or <code>null</code>
     * @return the exit point, or (x2,y2) if it lies outside the box
     */

    private static Point2D.Double clipSegment(double x1, double y1, double w, double h, double x2, double y2, double x3, double y3,
                                              Point2D.Double result)
    {
        // A null result makes the method allocate its own point; otherwise the caller's object is
        // filled and returned.
        if(result == null)
            result = new Point2D.Double();
        // A start point outside the box is returned unchanged.
        if(!(x2 >= x1 && y2 >= y1 && x2 <= x1 + w && y2 <= y1 + h))
        {
            result.x = x2;
            result.y = y2;
            return result;
        }
        double dx = x3 - x2;
        double dy = y3 - y2;
        // A vertical segment exits through the top edge (y1) when y decreases, otherwise through
        // the bottom edge (y1 + h). A zero-length segment therefore gives the bottom edge.
        if(dx == 0.0D)
        {
            if(dy < 0.0D)
            {
                result.x = x2;
                result.y = y1;
            } else
            {
                result.x = x2;
                result.y = y1 + h;
            }
            return result;
        }
        // A horizontal segment exits through the left edge when x decreases, otherwise through the
        // right edge.
        if(dy == 0.0D)
        {
            if(dx < 0.0D)
            {
                result.x = x1;
                result.y = y2;
            } else
            {
                result.x = x1 + w;
                result.y = y2;
            }
            return result;
        }
        // For a sloped segment the y at the side edge it heads towards is computed first. If that
        // y lies outside [y1, y1 + h], the exit is on the top or bottom edge instead, found by
        // solving for x.
        double k = dy / dx;
        double y;
        // Example: box (0,0,10,10), start (5,5), end (20,8): k = 0.2, y = 5 + 0.2 * 5 = 6, within
        // range, so the exit is (10,6). With end (6,30), k = 25 and y = 130, beyond the bottom, so
        // the exit is (5.2, 10).
        if(dx > 0.0D)
        {
            y = y2 + k * (x1 + w - x2);
            if(y < y1)
            {
                result.x = x2 + (y1 - y2) / k;
                result.y = y1;
            } else
            if(y <= y1 + h)
            {
                result.x = x1 + w;
                result.y = y;
            } else
            {
                result.x = x2 + (y1 + h - y2) / k;
                result.y = y1 + h;
            }
        } else
        {
            // Mirror case for segments heading towards the left edge x1.
            y = y2 + k * (x1 - x2);
            if(y < y1)
            {
                result.x = x2 + (y1 - y2) / k;
                result.y = y1;
            } else
            if(y <= y1 + h)
            {
                result.x = x1;
                result.y = y;
            } else
            {
                result.x = x2 + (y1 + h - y2) / k;
                result.y = y1 + h;
            }
        }
        return result;
    }

    private static Point roundPoint(Point p)
    {
        // Both coordinates are rounded half up through round.
        return new Point(round(p.getX()), round(p.getY()));
    }

    private static Rect roundRect(Rect r)
    {
        // Only width and height are rounded; a Rect carries no position.
        return new Rect(round(r.getWidth()), round(r.getHeight()));
    }

    private static double round(double v)
    {
        // Rounds halves up: 2.5 becomes 3, -2.5 becomes -2 and -2.6 becomes -3.
        return Math.floor(v + 0.5D);
    }

    /**
     * Packs the given rectangles with a target aspect ratio of
     * <code>aspectRatio</code> (width / height). The input rectangles
     * all specify their size, but the position is updated with the
     * calculated location.
     *
     * @param rects the rectangles to pack.
     * @param bbox the combination of all rectangeles (filled by this method).
     * @param aspectRatio the target aspect ratio.
     * @return the number of rows in the resulting packing.
     */

    public static int packRectangles(Rectangle2D rects[], Rectangle2D bbox, double aspectRatio)
    {
        // ALIGN_LEFT leaves every row starting at x = 0, so the alignment step changes nothing.
        return packRectanglesMode(rects, bbox, aspectRatio, ALIGN_LEFT);
    }

    /**
     * Places rectangles on a uniform grid whose cell is the largest width by the largest height.
     * It fills result[0] with the row count and result[1] with the column count.
     */
    static void packGrid(Rectangle2D rects[], Rectangle2D bbox, double aspectRatio, int result[])
    {
        // No rectangles: the bounding box becomes empty at the origin and both counts are 0.
        if(rects == null || rects.length < 1)
        {
            if(bbox != null)
                bbox.setFrame(0.0D, 0.0D, 0.0D, 0.0D);
            result[1] = 0;
            result[0] = 0;
            return;
        }
        double maxw = 0.0D;
        double maxh = 0.0D;
        for(int i = 0; i < rects.length; i++)
        {
            Rectangle2D r = rects[i];
            maxw = Math.max(maxw, r.getWidth());
            maxh = Math.max(maxh, r.getHeight());
        }

        // area is the space the grid cells cover, and width = area / sqrt(area / aspectRatio) =
        // sqrt(area * aspectRatio) is the grid width that meets the aspect ratio.
        double area = maxw * maxh * (double)rects.length;
        double width = area / Math.sqrt(area / aspectRatio);
        // Both the rounded-down column count (at least 1) and the rounded-up one are tried.
        // Example: 10 rectangles of 20×10 at ratio 1: area 2000, width 44.7, 2.24 cells, so 2 or 3
        // columns with 5 or 4 rows.
        int c1 = Math.max(1, (int)Math.floor(width / maxw));
        int c2 = (int)Math.ceil(width / maxw);
        int r1 = (int)Math.ceil((double)rects.length / (double)c1);
        int r2 = (int)Math.ceil((double)rects.length / (double)c2);
        int columns;
        int rows;
        // The choice with fewer total cells wins, and ties go to the rounded-up count. In the
        // example 2×5 = 10 beats 3×4 = 12, giving 2 columns and 5 rows.
        if(c1 * r1 < c2 * r2)
        {
            columns = c1;
            rows = r1;
        } else
        {
            columns = c2;
            rows = r2;
        }
        int nr = 0;
        int nc = 0;
        double maxxpos = 0.0D;
        double maxypos = 0.0D;
        // Cells wider than tall are filled row by row. In the example the rectangles land at
        // (0,0), (20,0), (0,10), … and the box becomes (0,0,40,50).
        if(maxw > maxh)
        {
            for(int i = 0; i < rects.length; i++)
            {
                rects[i].setFrame((double)nc * maxw, (double)nr * maxh, rects[i].getWidth(), rects[i].getHeight());
                maxxpos = Math.max(maxxpos, rects[i].getMaxX());
                maxypos = Math.max(maxypos, rects[i].getMaxY());
                nc++;
                if(nc >= columns)
                {
                    nr++;
                    nc = 0;
                }
            }

        } else
        {
            // Otherwise, including square cells, the grid is filled column by column, moving to
            // the next column after rows cells.
            for(int i = 0; i < rects.length; i++)
            {
                rects[i].setFrame((double)nc * maxw, (double)nr * maxh, rects[i].getWidth(), rects[i].getHeight());
                maxxpos = Math.max(maxxpos, rects[i].getMaxX());
                maxypos = Math.max(maxypos, rects[i].getMaxY());
                nr++;
                if(nr >= rows)
                {
                    nc++;
                    nr = 0;
                }
            }

        }
        // The bounding box spans from the origin to the largest right and bottom edges actually
        // placed, which can be smaller than the full grid.
        if(bbox != null)
            bbox.setFrame(0.0D, 0.0D, maxxpos, maxypos);
        result[0] = rows;
        result[1] = columns;
    }

    public static Dimension packGridSize(Rectangle2D rects[], Rectangle2D bbox, double aspectRatio)
    {
        int result[] = new int[2];
        packGrid(rects, bbox, aspectRatio, result);
        // The Dimension's width holds the row count and its height the column count, as packGrid
        // stores them.
        return new Dimension(result[0], result[1]);
    }

    /**
     * Row alignments for packRectanglesMode: ALIGN_LEFT leaves rows as placed, and the other three
     * shift or spread each row within the widest row.
     */
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int ALIGN_JUSTIFIED = 3;
    public static final int ALIGN_CENTER = 4;

    /**
     * Packs rectangles with variable width and variable height in rows,
     * so no overlapping occurs.
     *
     * @param rects Array of rectangles.
     * @param bbox Bounding box of <code>rects</code>. If <code>bbox</code> is <code>null</code>
     * it will be ignored.
     * @param aspectRatio the target aspect ratio.
     * @param mode the row alignment, one of the <code>ALIGN_</code> constants.
     * @return The number of packed rows.
     */

    public static int packRectanglesMode(Rectangle2D rects[], Rectangle2D bbox, double aspectRatio, int mode)
    {
        // No rectangles: the bounding box becomes empty at the origin and 0 rows are reported.
        if(rects == null || rects.length < 1)
        {
            if(bbox != null)
                bbox.setFrame(0.0D, 0.0D, 0.0D, 0.0D);
            return 0;
        }
        // Minimum and maximum width and height decide whether the grid path applies.
        double minw = rects[0].getWidth();
        double maxw = minw;
        double minh = rects[0].getHeight();
        double maxh = minh;
        for(int i = 1; i < rects.length; i++)
        {
            double cw = rects[i].getWidth();
            minw = Math.min(minw, cw);
            maxw = Math.max(maxw, cw);
            double ch = rects[i].getHeight();
            minh = Math.min(minh, ch);
            maxh = Math.max(maxh, ch);
        }

        // rectangles of nearly equal size are packed as a grid
        if(minh / maxh > 0.95D && minw / maxw > 0.95D)
        {
            // The grid path is taken only when both ratios exceed 0.95. If every height or width
            // is 0, the ratio is NaN, the test fails and row packing runs.
            int result[] = new int[2];
            packGrid(rects, bbox, aspectRatio, result);
            return result[0];
        }
        LinkedItemList rectList = new LinkedItemList();
        double totalArea = 0.0D;
        for(int i = 0; i < rects.length; i++)
        {
            Rectangle2D r = rects[i];
            rectList.add(rects[i]);
            totalArea += r.getWidth() * r.getHeight();
        }

        // Sorts tallest first, with ties broken by widest first. Sizes are truncated to int before
        // comparing, so heights 10.7 and 10.2 count as equal.
        rectList.sort(new Comparator() {

            public int compare(Object o1, Object o2)
            {
                Rectangle2D itemA = (Rectangle2D)o1;
                Rectangle2D itemB = (Rectangle2D)o2;
                int i_tmp = (int)itemB.getHeight() - (int)itemA.getHeight();
                if(i_tmp == 0)
                    return (int)itemB.getWidth() - (int)itemA.getWidth();
                else
                    return i_tmp;
            }

        });
        double packedWidth = 0.0D;
        double packedHeight = 0.0D;
        // The first target row width is 90% of sqrt(totalArea * aspectRatio), but no less than the
        // narrowest rectangle. Example: total area 10000 at ratio 1 gives 90.
        double tstWidth = Math.max(minw, 0.9D * (aspectRatio * Math.sqrt(totalArea / aspectRatio)));
        double minAspectRatioDiff = Double.MAX_VALUE;
        // bestRowList keeps the trial whose aspect ratio came closest to the target; rowList is
        // the trial being built.
        LinkedItemList bestRowList = null;
        LinkedItemList rowList = new LinkedItemList();
        int trial = 0;
        boolean ready;
        // Each trial fills rows greedily in sorted order with the current tstWidth, then decides
        // whether to widen and retry.
        do
        {
            trial++;
            double nextTestWidth = Double.MAX_VALUE;
            LinkedItemList currentRow = new LinkedItemList();
            rowList.add(currentRow);
            double maxRowWidth = 0.0D;
            double totalHeight = 0.0D;
            double currWidth = 0.0D;
            for(ListCell currentListCell = rectList.firstNode(); currentListCell != null; currentListCell = currentListCell.next())
            {
                Rectangle2D r = (Rectangle2D)currentListCell.value();
                // A rectangle that would overflow the row starts a new one, unless the row is
                // still empty, so a rectangle wider than tstWidth gets a row of its own.
                if(currWidth + r.getWidth() > tstWidth && currentRow.size() > 0)
                {
                    // nextTestWidth remembers the smallest overflowing width. Using it as the next
                    // target makes at least one more rectangle fit in some row.
                    nextTestWidth = Math.min(currWidth + r.getWidth(), nextTestWidth);
                    maxRowWidth = Math.max(maxRowWidth, currWidth);
                    currentRow = new LinkedItemList();
                    currentRow.add(r);
                    rowList.add(currentRow);
                    currWidth = r.getWidth();
                } else
                {
                    currentRow.add(r);
                    currWidth += r.getWidth();
                }
                // When a row has just received its first rectangle, the height of
                // currentRow.newValue() is added. Because of the sort, that is the row's tallest
                // entry up to int truncation.
                if(currentRow.size() == 1)
                    totalHeight += ((Rectangle2D)currentRow.newValue()).getHeight();
                maxRowWidth = Math.max(maxRowWidth, currWidth);
            }
            int allocs = rowList.size();
            // The trial's ratio is the widest row divided by the summed row heights.
            double tstAspectRatio = maxRowWidth / totalHeight;
            if(tstAspectRatio > 0.0D)
            {
                // lr is the ratio of the larger to the smaller of the two ratios, so it is at
                // least 1 and 1 means an exact match.
                double lr = Math.max(tstAspectRatio, aspectRatio) / Math.min(tstAspectRatio, aspectRatio);
                if(lr < minAspectRatioDiff)
                {
                    minAspectRatioDiff = lr;
                    bestRowList = rowList;
                    // A fresh list replaces rowList once it is kept, so the clear below cannot
                    // wipe the best trial.
                    rowList = new LinkedItemList();
                }
            }
            ready = true;
            // Rows that are too tall for the target ratio, with more than one row, trigger a
            // retry. Example: widest row 90, height 150, ratio 1: 150 > 90. The next width is at
            // least 10% larger.
            if(aspectRatio * totalHeight > maxRowWidth && allocs > 1)
            {
                // too high: discard the rows and retry with wider rows
                ready = false;
                rowList.clear();
                if(nextTestWidth < Double.MAX_VALUE)
                    tstWidth = Math.max(1.1D * tstWidth, nextTestWidth);
                else
                    tstWidth *= 1.1D;
            }
            // At most 51 trials run, even if the layout never gets wide enough.
            if(trial > 50)
                ready = true;
        } while(!ready);
        // If no trial produced a positive ratio, the last trial's rows are used.
        if(bestRowList != null)
            rowList = bestRowList;
        // Each row is laid out left to right from x = 0. The next row starts below the tallest
        // rectangle of the current one.
        double rowTop = 0.0D;
        for(Cursor currentCursor = rowList.cursor(); currentCursor.valid(); currentCursor.next())
        {
            double rowleft = 0.0D;
            LinkedItemList llist = (LinkedItemList)currentCursor.current();
            for(Cursor cit = llist.cursor(); cit.valid(); cit.next())
            {
                Rectangle2D r = (Rectangle2D)cit.current();
                r.setFrame(rowleft, rowTop, r.getWidth(), r.getHeight());
                rowleft += r.getWidth();
            }

            packedWidth = Math.max(packedWidth, rowleft);
            rowTop += rowHeight(llist);
            packedHeight = Math.max(packedHeight, rowTop);
        }
        // Alignment needs packedWidth, the widest row, so it runs only after all rows are placed.
        switch(mode)
        {
        case ALIGN_RIGHT:
            for(Cursor cfirst = rowList.cursor(); cfirst.valid(); cfirst.next())
            {
                LinkedItemList rowlist = (LinkedItemList)cfirst.current();
                // Right alignment shifts each row by the width it lacks compared to the widest
                // row.
                double l = packedWidth - rowWidth(rowlist);
                for(ListCell le = rowlist.firstNode(); le != null; le = le.next())
                {
                    Rectangle2D r = (Rectangle2D)le.value();
                    r.setFrame(r.getX() + l, r.getY(), r.getWidth(), r.getHeight());
                }
            }
            break;

        case ALIGN_JUSTIFIED:
            for(Cursor crow = rowList.cursor(); crow.valid(); crow.next())
            {
                LinkedItemList rowlist = (LinkedItemList)crow.current();
                if(rowlist.size() > 1)
                {
                    double rowleft = 0.0D;
                    // Justified rows spread their gaps so the last rectangle ends at packedWidth.
                    // Example: packedWidth 100 and two rectangles of width 30 give a gap of 40 and
                    // x positions 0 and 70. Rows with one rectangle stay left-aligned.
                    double distance = (packedWidth - rowWidth(rowlist)) / (double)(rowlist.size() - 1);
                    for(ListCell le = rowlist.firstNode(); le != null; le = le.next())
                    {
                        Rectangle2D r = (Rectangle2D)le.value();
                        r.setFrame(rowleft, r.getY(), r.getWidth(), r.getHeight());
                        rowleft += r.getWidth() + distance;
                    }

                }
            }
            break;

        case ALIGN_CENTER:
            for(Cursor cok = rowList.cursor(); cok.valid(); cok.next())
            {
                LinkedItemList rowlist = (LinkedItemList)cok.current();
                // Centring shifts each row by half of the width it lacks.
                double l = (packedWidth - rowWidth(rowlist)) / 2D;
                for(ListCell le = rowlist.firstNode(); le != null; le = le.next())
                {
                    Rectangle2D r = (Rectangle2D)le.value();
                    r.setFrame(r.getX() + l, r.getY(), r.getWidth(), r.getHeight());
                }
            }
            break;

        default:
            break;
        }
        // The bounding box runs from the origin to the widest row and the bottom of the last row.
        if(bbox != null)
            bbox.setFrame(0.0D, 0.0D, packedWidth, packedHeight);
        // With the grid path skipped, this is the number of rows in the chosen trial.
        return rowList.size();
    }

    /**
     * Height of the tallest rectangle in the row; 0 for an empty row.
     */
    private static double rowHeight(LinkedItemList list)
    {
        double h = 0.0D;
        ListCell le = list.firstNode();
        do
        {
            if(le == null)
                break;
            h = Math.max(((Rectangle2D)le.value()).getHeight(), h);
            le = le.next();
        } while(true);
        return h;
    }

    /**
     * Sum of the widths in the row, without gaps.
     */
    private static double rowWidth(LinkedItemList list)
    {
        double w = 0.0D;
        ListCell le = list.firstNode();
        do
        {
            if(le == null)
                break;
            w += ((Rectangle2D)le.value()).getWidth();
            le = le.next();
        } while(true);
        return w;
    }

    /**
     * Decides if a segment of the path of the given edge crosses the given rectangle.
     */

    public static boolean crossesRect(LayoutGraph lg, Edge e, Rectangle2D r)
    {
        // Takes points off the front of the list from getPathPoints and tests each consecutive
        // pair as one segment.
        LinkedItemList l = lg.getPathPoints(e);
        Point source = (Point)l.pollFirst();
        do
        {
            if(l.isEmpty())
                break;
            Point target = (Point)l.pollFirst();
            // Rectangle2D.intersectsLine tests the segment against the rectangle's interior, so a
            // segment lying wholly inside r also counts. The first hit ends the search.
            if(r.intersectsLine(source.x, source.y, target.x, target.y))
                return true;
            source = target;
        } while(true);
        return false;
    }

    /**
     * Applies the information from the given layout snapshot to the given graph,
     * i.e., it takes all node bounds, node labels, edge paths and edge labels from the
     * snapshot and sets that geometry on the graph. Edge paths are updated in place.
     */

    public static void applySnapshot(LayoutGraph graph, LayoutGraph snapshot)
    {

        // Only nodes and edges of graph are visited; the snapshot is asked for each of them.
        for(NodeCursor ncs = graph.nodes(); ncs.valid(); ncs.next())
        {
            Node node = ncs.node();
            NodeLayout nl = snapshot.getNodeLayout(node);
            if(nl != null)
            {
                graph.getNodeLayout(node);
                // Size is set before location, and both come from the snapshot's node layout.
                graph.setNodeSize(node, nl.getWidth(), nl.getHeight());
                graph.setNodeLocation(node, nl.getX(), nl.getY());
            }
            LayoutGraphProvider labels[] = snapshot.getNodeLabels(node);
            LayoutGraphProvider dstLabels[] = graph.getNodeLabels(node);
            if(labels != null && dstLabels != null)
            {
                // Label parameters are copied pairwise by index up to the shorter of the two label
                // arrays. Surplus labels on either side are left unchanged.
                for(int i = 0; i < labels.length && i < dstLabels.length; i++)
                    dstLabels[i].setModelParameter(labels[i].getModelParameter());

            }
        }

        for(EdgeCursor ecs = graph.edges(); ecs.valid(); ecs.next())
        {
            Edge ec = ecs.edge();
            EdgePath bendList = snapshot.getEdgePath(ec);
            if(bendList != null)
            {
                EdgePath edgePath = graph.getEdgePath(ec);
                // End points are copied first, independent of the bend count.
                edgePath.setFirstPoint(bendList.getFirstPoint());
                edgePath.setLastPoint(bendList.getLastPoint());
                // With a different bend count the path is cleared and refilled. With the same
                // count each bend is overwritten in place, so the graph keeps its EdgePath object.
                if(edgePath.size() != bendList.size())
                {
                    edgePath.clear();
                    for(int i = 0; i < bendList.size(); i++)
                    {
                        Point p = bendList.pointAt(i);
                        edgePath.addPoint(p.getX(), p.getY());
                    }

                } else
                {
                    for(int i = 0; i < bendList.size(); i++)
                    {
                        Point p = bendList.pointAt(i);
                        edgePath.setPoint(i, p.getX(), p.getY());
                    }

                }
            }
            PortPlacement placements[] = snapshot.getPortPlacements(ec);
            PortPlacement dstPlacements[] = graph.getPortPlacements(ec);
            if(placements != null && dstPlacements != null)
            {
                // Port placement parameters are copied pairwise by index up to the shorter array.
                for(int i = 0; i < placements.length && i < dstPlacements.length; i++)
                    dstPlacements[i].setModelParameter(placements[i].getModelParameter());

            }
        }

    }

    /**
     * Aligns the given nodes at their leading sides (-1), centers (0) or
     * trailing sides (1), relative to <code>vSpine</code> if given, or
     * distributes them evenly (2).
     */

    public static void alignNodes(LayoutGraph graph, NodeList nl, Node vSpine, boolean vertical, byte align)
    {
        // Aligning fewer than two nodes has no effect.
        if(nl.size() <= 1)
            return;
        // Along the chosen axis (y when vertical, x otherwise), start and end span all nodes and
        // nodeSize sums their extents. Distribution uses these values.
        double start = Double.MAX_VALUE;
        double end = -Double.MAX_VALUE;
        double nodeSize = 0.0D;
        for(NodeCursor nc = nl.nodes(); nc.valid(); nc.next())
        {
            NodeLayout v = graph.getNodeLayout(nc.node());
            if(vertical)
            {
                nodeSize += v.getHeight();
                start = Math.min(start, v.getY());
                end = Math.max(end, v.getY() + v.getHeight());
            } else
            {
                nodeSize += v.getWidth();
                start = Math.min(start, v.getX());
                end = Math.max(end, v.getX() + v.getWidth());
            }
        }

        // A spine node, when given, replaces the computed span as the reference for the three
        // alignment cases; distribution ignores it.
        NodeLayout spine = null;
        if(vSpine != null)
            spine = graph.getNodeLayout(vSpine);
        // -1 aligns leading sides, 0 centres, 1 trailing sides and 2 distributes. Any other value
        // returns without change.
        switch(align)
        {
        case -1:
        {
            if(vertical)
            {
                double pos = spine == null ? start : spine.getY();
                for(NodeCursor nc = nl.nodes(); nc.valid(); nc.next())
                {
                    NodeLayout v = graph.getNodeLayout(nc.node());
                    v.setLocation(v.getX(), pos);
                }

            } else
            {
                double pos = spine == null ? start : spine.getX();
                for(NodeCursor nc = nl.nodes(); nc.valid(); nc.next())
                {
                    NodeLayout v = graph.getNodeLayout(nc.node());
                    v.setLocation(pos, v.getY());
                }

            }
            return;
        }

        case 0:
        {
            if(vertical)
            {
                // Centres go to the middle of the span, or to the spine's centre. Each node is
                // placed half its extent before that position.
                double pos = spine == null ? (start + end) * 0.5D : spine.getY() + spine.getHeight() * 0.5D;
                for(NodeCursor nc = nl.nodes(); nc.valid(); nc.next())
                {
                    NodeLayout v = graph.getNodeLayout(nc.node());
                    v.setLocation(v.getX(), pos - v.getHeight() * 0.5D);
                }

            } else
            {
                double pos = spine == null ? (start + end) * 0.5D : spine.getX() + spine.getWidth() * 0.5D;
                for(NodeCursor nc = nl.nodes(); nc.valid(); nc.next())
                {
                    NodeLayout v = graph.getNodeLayout(nc.node());
                    v.setLocation(pos - v.getWidth() * 0.5D, v.getY());
                }

            }
            return;
        }

        case 1:
        {
            if(vertical)
            {
                // Trailing sides go to the end of the span, or to the spine's trailing side, so
                // each node starts one full extent before that position.
                double pos = spine == null ? end : spine.getY() + spine.getHeight();
                for(NodeCursor nc = nl.nodes(); nc.valid(); nc.next())
                {
                    NodeLayout v = graph.getNodeLayout(nc.node());
                    v.setLocation(v.getX(), pos - v.getHeight());
                }

            } else
            {
                double pos = spine == null ? end : spine.getX() + spine.getWidth();
                for(NodeCursor nc = nl.nodes(); nc.valid(); nc.next())
                {
                    NodeLayout v = graph.getNodeLayout(nc.node());
                    v.setLocation(pos - v.getWidth(), v.getY());
                }

            }
            return;
        }

        case 2:
        {
            break;
        }

        default:
            return;
        }
        // Distribution reorders nl by node centre along the axis, so the list order changes for
        // the caller too.
        nl.sort(new Comparator() {

            public int compare(Object o0, Object o1)
            {
                NodeLayout l0 = graph.getNodeLayout(o0);
                NodeLayout l1 = graph.getNodeLayout(o1);
                if(vertical)
                {
                    double diff = l0.getY() + l0.getHeight() * 0.5D - (l1.getY() + l1.getHeight() * 0.5D);
                    return diff > 0.0D ? 1 : diff < 0.0D ? -1 : 0;
                } else
                {
                    double diff = l0.getX() + l0.getWidth() * 0.5D - (l1.getX() + l1.getWidth() * 0.5D);
                    return diff > 0.0D ? 1 : diff < 0.0D ? -1 : 0;
                }
            }

        });
        // The free space is split into equal gaps between neighbours. If the nodes together are
        // longer than the span, the gap is 0 and they are packed edge to edge.
        double force = end - start - nodeSize;
        double distance;
        if(force <= 0.0D)
            distance = 0.0D;
        else
            distance = force / (double)(nl.size() - 1);
        if(vertical)
        {
            // Placement starts at the leading coordinate of the node with the smallest centre.
            // Example: widths 10 at x 0, 20 and 100 (span 110, sizes 30) give gaps of 40 and x 0,
            // 50, 100.
            double pos = graph.getNodeLayout(nl.firstNode()).getY();
            for(NodeCursor nc = nl.nodes(); nc.valid(); nc.next())
            {
                NodeLayout v = graph.getNodeLayout(nc.node());
                v.setLocation(v.getX(), pos);
                pos += v.getHeight() + distance;
            }

        } else
        {
            double pos = graph.getNodeLayout(nl.firstNode()).getX();
            for(NodeCursor nc = nl.nodes(); nc.valid(); nc.next())
            {
                NodeLayout v = graph.getNodeLayout(nc.node());
                v.setLocation(pos, v.getY());
                pos += v.getWidth() + distance;
            }

        }
    }

    /* Returns whether any coordinate or extent of the given box is NaN. */

    static boolean isInvalid(BoundsBox bb)
    {
        return Double.isNaN(bb.getMinX()) || Double.isNaN(bb.getMinY()) || Double.isNaN(bb.getMaxX()) || Double.isNaN(bb.getMaxY()) || Double.isNaN(bb.getWidth()) || Double.isNaN(bb.getHeight());
    }

    /**
     * The following one-line methods forward to the methods above and behave exactly like them,
     * including advancing any cursor passed in.
     */
    public static void prepare(LayoutGraph graph) { rerouteAll(graph); }

    public static void clearPath(EdgePath path) { path.clear(); }

    public static void initialize(LayoutGraph graph) { rerouteAll(graph); }

    public static void clearLayoutState(LayoutGraph graph) { rerouteAll(graph); }

    public static void clearEdgePath(EdgePath path) { clearPath(path); }

    public static void processEdge(EdgePath path) { clearPath(path); }

    public static void removeEdge(LayoutGraph graph, Edge edge) { resetEdge(graph, edge); }

    /**
     * The byte mode is widened to int and must be one of the ALIGN_ values to change row
     * alignment.
     */
    public static int arrange(Rectangle2D[] rects, Rectangle2D bbox, double aspectRatio, byte mode) { return packRectanglesMode(rects, bbox, aspectRatio, mode); }

    /**
     * Same as crossesRect: true as soon as any segment of the path meets the rectangle's interior,
     * including one lying fully inside it.
     */
    public static boolean isEdgeInBounds(LayoutGraph graph, Edge edge, Rectangle2D r) { return crossesRect(graph, edge, r); }

    public static Rectangle2D groupBounds(LayoutGraph graph, NodeCursor nodes) { return getNodesBounds(graph, nodes); }

    public static Rectangle2D computeNodeBounds(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges, boolean includeLabels) { return getBoundsWithLabels(graph, nodes, edges, includeLabels); }

    public static void resetPath(LayoutGraph graph, Edge edge) { resetEdge(graph, edge); }

    public static void markEdge(LayoutGraph graph, Edge edge) { resetEdge(graph, edge); }

    /**
     * Moves only the nodes, through shiftNodes; bends stay where they are.
     */
    public static void updateBounds(LayoutGraph graph, NodeCursor nodes, double dx, double dy) { shiftNodes(graph, nodes, dx, dy); }

    public static Rectangle2D getBounds(LayoutGraph graph, NodeCursor nodes) { return getNodesBounds(graph, nodes); }

    /**
     * Wraps the array in a NodeList and measures it like getNodesBounds, so an empty array gives
     * the (0,0,-1,-1) marker.
     */
    public static Rectangle2D computeBounds(LayoutGraph graph, Object[] nodes) { return getNodesBounds(graph, new NodeList(java.util.Arrays.asList(nodes)).nodes()); }

    public static Path clipPath(EdgePath bends, NodeLayout src, NodeLayout tgt, double border) { return createPath(bends, src, tgt, border); }

    public static void rerouteEdge(LayoutGraph graph, Edge edge) { resetEdge(graph, edge); }

    public static void resetEdgeRoute(LayoutGraph graph, Edge edge) { resetEdge(graph, edge); }

    public static void prepareEdge(LayoutGraph graph, Edge edge) { resetEdge(graph, edge); }

    /**
     * Moves the nodes and also the bends of edges with both ends among them, through
     * shiftSubgraph.
     */
    public static void moveNodes(LayoutGraph graph, NodeCursor nodes, double dx, double dy) { shiftSubgraph(graph, nodes, dx, dy); }

    public static void SIDE_SOUTH(LayoutGraph graph) { rerouteAll(graph); }

    /**
     * Throws an IllegalArgumentException when a node box or an edge path of the graph holds a
     * coordinate that is not finite.
     */
    public static void checkGraph(LayoutGraph graph)
    {
        // Throws when LayerCell.check rejects the graph and returns normally otherwise.
        if(!app.layout.validation.LayerCell.check(graph))
            throw new IllegalArgumentException("Graph holds coordinates that are not finite");
    }

    public static void translateNodes(LayoutGraph graph, NodeCursor nodes, double dx, double dy) { shiftSubgraph(graph, nodes, dx, dy); }

    public static Path computePath(EdgePath bends, NodeLayout src, NodeLayout tgt, double border) { return createPath(bends, src, tgt, border); }

    public static Path buildPath(EdgePath bends, NodeLayout src, NodeLayout tgt, double border) { return createPath(bends, src, tgt, border); }

    public static Path getPath(LayoutGraph graph, Edge edge) { return createEdgePath(graph, edge); }

    public static boolean isInvalidBounds(BoundsBox bb) { return isInvalid(bb); }

    public static Rectangle2D calcBoundingBox(LayoutGraph graph, NodeCursor nodes, EdgeCursor edges) { return getBounds(graph, nodes, edges); }

    public static Rectangle2D boundsOf(LayoutGraph graph, NodeCursor nodes) { return getNodesBounds(graph, nodes); }

    public static Rectangle2D getBoundingBox(LayoutGraph graph, NodeCursor nodes) { return getNodesBounds(graph, nodes); }

    public static double getEdgeLength(LayoutGraph graph, Edge edge) { return edgeLength(graph, edge); }

    public static double getDistance(LayoutGraph graph, Node v, Node w) { return nodeDistance(graph, v, w); }

    private static final double HALF = 0.5D;
    /**
     * dominantOrientation returns 0 to 3 or -1, which equal these byte values.
     */
    public static final byte UP = 0;
    public static final byte LEFT = 1;
    public static final byte DOWN = 2;
    public static final byte RIGHT = 3;
    public static final byte NONE = -1;
    /**
     * Shared instances passed to every edge by the reset methods above.
     */
    private static final Path EMPTY_PATH = new Path();
    private static final Point DEFAULT_POINT = Point.ORIGIN;

}
