/*
 * Initialiser that pulls all nodes toward an ellipse's center by one common factor: the smallest
 * factor that any corner of any node rectangle calls for. It first passes the nodes whose height
 * is exactly 1 to GraphSearch.removeEdgesAtAll, then finds the factor and moves every node, and
 * calls removePending only after the move. overlapFraction does the geometry in coordinates where
 * the ellipse becomes the unit circle.
 */
package layout.organic2;

import app.layout.LayoutGraph;

public class EllipseContainment implements Initializer
{
    /**
     * radiusX and radiusY are divisors in overlapFraction, so both must be nonzero.
     */
    public EllipseContainment(double centerX, double centerY, double radiusX, double radiusY) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radiusX = radiusX;
        this.radiusY = radiusY;
    }

    private double centerX;
    private double centerY;
    private double radiusX;
    private double radiusY;

    public void initialize(LayoutState layoutstate, layout.organic2.LayoutGraph layoutmodel)
    {
        int debug = layout.organic2.LayoutGraph.DEBUG;
        LayoutGraph graph = layoutmodel.getGraph();
        app.util.GraphSearch graphsearch = new app.util.GraphSearch(graph);
        app.graph.NodeList nodelist = new app.graph.NodeList();
        for(app.graph.NodeCursor nodecursor = graph.nodes(); nodecursor.ok(); nodecursor.next())
        {
            app.graph.Node node = nodecursor.current();
            if(debug != 0) {
                return;
            }
            // This is an exact comparison, so only heights of precisely 1.0 are collected.
            if(layoutmodel.mutableNode(node).getHeight() == 1.0D) {
                nodelist.add(node);
            }
            if(debug != 0) {
                break;
            }
        }
        // The shrink runs between removeEdgesAtAll and removePending, on the graph state left by
        // the first call.
        graphsearch.removeEdgesAtAll(nodelist);
        shrinkToEllipse(layoutstate, layoutmodel);
        graphsearch.removePending();
    }

    private void shrinkToEllipse(LayoutState layoutstate, layout.organic2.LayoutGraph layoutmodel)
    {
        int debug = layout.organic2.LayoutGraph.DEBUG;
        // Common scale factor; 1 means no node needs to move, and it stays within [0, 1] because
        // overlapFraction does.
        double t = 1.0D;
        LayoutGraph graph = layoutmodel.getGraph();
        app.graph.NodeCursor nodecursor = graph.nodes();
        int cmp;
        while(true)
        {
            if(nodecursor.ok())
            {
                NodeInfo nodeinfo = layoutmodel.getNodeInfo(nodecursor.current());
                double halfWidth = nodeinfo.width() * 0.5D;
                double x = nodeinfo.x();
                double halfHeight = nodeinfo.height() * 0.5D;
                double y = nodeinfo.y();
                // Each node's four corners are tested by passing signed half extents as offsets
                // from its center.
                t = Math.min(Math.min(Math.min(Math.min(t,
                        overlapFraction(centerX, centerY, radiusX, radiusY, x, y, halfWidth, halfHeight)),
                        overlapFraction(centerX, centerY, radiusX, radiusY, x, y, -halfWidth, halfHeight)),
                        overlapFraction(centerX, centerY, radiusX, radiusY, x, y, halfWidth, -halfHeight)),
                        overlapFraction(centerX, centerY, radiusX, radiusY, x, y, -halfWidth, -halfHeight));
                cmp = t > 0.0D ? 1 : t == 0.0D ? 0 : -1;
                if(debug != 0)
                    break;
                // a factor of zero cannot get any smaller, so the scan stops there
                if(cmp != 0)
                {
                    nodecursor.next();
                    if(debug == 0)
                        continue;
                }
            }
            // Reached when the cursor is exhausted or t has hit zero; only a t below 1 leads to
            // moving nodes.
            cmp = t < 1.0D ? -1 : t == 1.0D ? 0 : 1;
            break;
        }

        if(cmp < 0)
        {
            app.graph.NodeCursor nodecursor1 = graph.nodes();
            do
            {
                if(!nodecursor1.ok())
                    return;
                layout.organic2.LayoutGraph.MutableNode mutablenode = layoutmodel.mutableNode(nodecursor1.current());
                double x = mutablenode.getX();
                double y = mutablenode.getY();
                // Offsets from the ellipse center are scaled by t: with center (100,100), a node
                // at (200,100) and t of 0.8 ends at (180,100); a t of 0 stacks every node on the
                // center.
                double scaledX = centerX + (x - centerX) * t;
                double scaledY = centerY + (y - centerY) * t;
                mutablenode.setX(scaledX);
                mutablenode.setY(scaledY);
                nodecursor1.next();
            } while(debug == 0);
        }
    }

    // 1 when the corner lies inside the ellipse, otherwise a factor for moving the node towards the ellipse center
    static double overlapFraction(double ellipseCenterX, double ellipseCenterY, double ellipseRadiusX, double ellipseRadiusY, double nodeCenterX, double nodeCenterY, double nodeLeft, double nodeTop)
    {
        // Dividing by the radii maps the ellipse onto the unit circle, so a corner is inside when
        // its squared length is at most 1.
        double cornerX = nodeCenterX + nodeLeft;
        double cornerY = nodeCenterY + nodeTop;
        double cornerU = (cornerX - ellipseCenterX) / ellipseRadiusX;
        double cornerV = (cornerY - ellipseCenterY) / ellipseRadiusY;
        if(cornerU * cornerU + cornerV * cornerV <= 1.0D)
            return 1.0D;
        double centerU = (nodeCenterX - ellipseCenterX) / ellipseRadiusX;
        double centerV = (nodeCenterY - ellipseCenterY) / ellipseRadiusY;
        double centerDist = Math.sqrt(centerU * centerU + centerV * centerV);
        double dirU = cornerU - centerU;
        double dirV = cornerV - centerV;
        // base works out to the node center and sum to the corner again, both in unit-circle
        // coordinates.
        double baseU = cornerU - dirU;
        double baseV = cornerV - dirV;
        double sumU = dirU + baseU;
        double sumV = dirV + baseV;
        double unit = 1.0D;
        double baseLengthSq = baseU * baseU + baseV * baseV;
        double cross = dirU * sumV - sumU * dirV;
        double discriminant = unit * unit * baseLengthSq - cross * cross;
        // A negative discriminant means the line through the corner along the center direction
        // misses the unit circle; the result is then 0, the strongest possible shrink.
        if(discriminant < 0.0D)
            return 0.0D;
        double root = Math.sqrt(discriminant);
        // Example in unit-circle coordinates: node center (2, 0) and corner (2.1, 0.1) give cross
        // -0.2, discriminant 3.96, hit point about (0.995, 0.1), gap about 1.105, and a result of
        // (2 - 1.105)/2, about 0.45.
        double hitU = (cross * baseV + baseU * root) / baseLengthSq;
        double hitV = (-cross * baseU + baseV * root) / baseLengthSq;
        double gapU = hitU - cornerU;
        double gapV = hitV - (cornerV + (unit - 1.0D));
        double gapDist = Math.sqrt(gapU * gapU + gapV * gapV);
        // A hit point no closer to the corner than the center distance gives 0, and so does a NaN
        // gap, because the comparison then fails.
        if(gapDist < centerDist)
            return (centerDist - gapDist) / centerDist;
        else
            return 0.0D;
    }
}
