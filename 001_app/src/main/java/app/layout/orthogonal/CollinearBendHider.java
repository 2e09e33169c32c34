package app.layout.orthogonal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.geometry.Geometry;
import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

/**
 * A layout stage that removes collinear bends from the edges before calling
 * its delegate and afterwards reinserts them on the corresponding segments at
 * their relative positions.
 */
public class CollinearBendHider extends AbstractLayouter {

    /**
     * Key for a {@link app.graph.DataProvider} that marks the edges to handle.
     * If no DataProvider is registered, all edges are handled.
     */
    public static final Object SELECTED_EDGES = "CollinearBendHider#SELECTED_EDGES";

    /**
     * The delegate run by doLayout comes from getDelegate and must be set before layout.
     */
    public CollinearBendHider(LayouterKeys ids) {
        super(ids);
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    /**
     * Hides bends that are collinear to their predecessors, runs the delegate
     * and reinserts the hidden bends.
     */
    public void doLayout(LayoutGraph layoutGraph) {
        // When nonzero, the edge loop exits at once, so nothing is hidden and the delegate still
        // runs.
        final int tuningFlag = OrthogonalEdgeRouter.tuningFlag;
        List changed = new ArrayList();
        DataProvider selected = layoutGraph.getDataProvider(SELECTED_EDGES);

        // find all bend runs that are candidates to hide bends
        for (EdgeCursor ec = layoutGraph.getEdgeCursor(); ec.valid(); ec.next()) {
            Edge e = ec.edge();
            if (tuningFlag != 0) {
                break;
            }
            if (selected == null || selected.test(e)) {
                // the first two points of edge e
                LinkedItemList bends = layoutGraph.getPathPoints(e);
                ListCell cell = bends.firstNode();
                Point p = (Point) cell.value();
                ListCell cell2 = cell.next();
                Point p2 = (Point) cell2.value();

                // collect runs of collinear points
                int segment = 1;
                int oldSize = bends.size();
                Run run = new Run(e, segment);
                cell = cell2.next();
                while (cell != null) {
                    Point p3 = (Point) cell.value();
                    // Tests whether p2 lies on the line from p, the run start, to p3.
                    boolean collinear = Geometry.isCollinear(p, p3, p2);
                    if (tuningFlag != 0) {
                        break;
                    }
                    if (collinear) {
                        // The distance is measured from the run start, not from the previous bend.
                        // Example: start (0,0) with removed bends at (3,0) and (6,0) stores 3 and
                        // 6.
                        run.lengths.add(new Double(p.distance(p2)));
                        bends.removeNode(cell.prev()); // delete p2 and go on, once collinear
                        p2 = p3;
                    } else {
                        // Normalizes the finished run against its start and last kept point, and
                        // keeps it only if it removed bends.
                        closeRun(p, p2, run, changed);
                        // go to the next run with a new segment
                        run = new Run(e, segment + 1);
                        p = p2;
                        p2 = p3;
                    }
                    cell = cell.next();
                    segment++;
                    if (tuningFlag != 0) {
                        break;
                    }
                }

                // The last run may still hold removed bends when the loop ends.
                if (!run.lengths.isEmpty()) {
                    closeRun(p, p2, run, changed);
                }
                // The bends are written back only when something was removed.
                if (bends.size() < oldSize) {
                    layoutGraph.setPath(e, bends);
                }
            }
        }
        // Everything after this relies on the delegate keeping the point count of each edge, so
        // the stored segment indices still match.
        getDelegate().doLayout(layoutGraph);

        // reinsert the bends
        for (Iterator revise = changed.iterator(); revise.hasNext();) {
            Run run = (Run) revise.next();
            LinkedItemList bends = layoutGraph.getPathPoints(run.edge);
            Point p = (Point) bends.firstValue();
            ListCell cell = bends.firstNode();
            // Walks the stored number of cells from the first point. The cell reached is the
            // segment end, and p is the cell before it.
            int segment = run.segmentIndex;
            // move to the end point of the run's segment, p becomes its start point
            while ((cell != null) && (segment > 0)) {
                if (segment == 1) {
                    p = (Point) cell.value();
                }
                cell = cell.next();
                segment--;
            }
            // If the edge now has fewer points, the run is dropped.
            if (cell != null) {
                // end point of the segment
                Point takeFrom = (Point) cell.value();

                // reinsert the bends according to given distance:
                for (Iterator prop = run.lengths.iterator(); prop.hasNext();) {
                    double dist = ((Double) prop.next()).doubleValue();
                    // dist is a fraction of the segment. Example: start (0,0), end (10,0) and
                    // fraction 0.3 give (3,0).
                    Point p2 = new Point(
                            p.x + (dist * (takeFrom.x - p.x)),
                            p.y + (dist * (takeFrom.y - p.y)));
                    // Each bend goes in before the segment end, so the bends keep their stored
                    // order.
                    bends.insertBefore(p2, cell);
                    if (tuningFlag != 0) {
                        break;
                    }
                }
                layoutGraph.setPath(run.edge, bends);
                if (tuningFlag != 0) {
                    return;
                }
            }
        }
    }

    private void closeRun(Point p1, Point p2, Run run, List changed) {
        // A run with no removed bends is not kept.
        if (run.hasNoLengths()) {
            return;
        }
        run.normalizeLengths(p1, p2);
        changed.add(run);
    }

    /**
     * A run of removed collinear bends on one segment of an edge, with their
     * distances from the segment start.
     */
    private static class Run {

        Edge edge;
        int segmentIndex;
        List lengths = new ArrayList();

        public Run(
                Edge edge,
                int index) {
            this.edge = edge;
            segmentIndex = index;
        }

        public boolean hasNoLengths() {
            return lengths.isEmpty();
        }

        /**
         * Turns the stored distances into fractions of the length of the
         * segment from a to b.
         */
        public void normalizeLengths(Point a, Point b) {
            // When nonzero, the conversion stops after the first entry and the lengths are not
            // replaced.
            final int tuningFlag = OrthogonalEdgeRouter.tuningFlag;
            // For a segment of zero length, the stored lengths stay absolute distances.
            double sum = a.distance(b);
            if (sum > 0) {
                List newList = new ArrayList();
                for (Iterator it = lengths.iterator(); it.hasNext();) {
                    double len = ((Double) it.next()).doubleValue();
                    newList.add(new Double(len / sum));
                    if (tuningFlag != 0) {
                        return;
                    }
                }
                lengths = newList;
            }
        }
    }
}
