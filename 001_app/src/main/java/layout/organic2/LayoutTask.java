/*
 * Base for passes that copy positions computed by a Layouter back onto a graph's node layouts.
 * Both subclasses pick nodes the same way: for a GraphMapper they use the EdgeIndex's incoming
 * iterator with the mapper's layout, and otherwise the graph's own node iterator with the graph as
 * data provider. PositionApplier writes each node's final location at once. OverlapSeparator moves
 * each node part of the way there and returns the largest step taken.
 */
package layout.organic2;

import java.util.Iterator;

import app.layout.NodeDataProvider;
import app.layout.GraphMapper;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.graph.EdgeIndex;

public abstract class LayoutTask
{

    protected Layouter layouter;
    protected LayoutGraph graph;

    protected LayoutTask(Layouter layouter, LayoutGraph layoutgraph)
    {
        // The graph is checked before the layouter, so when both are null the message names
        // LayoutGraph.
        if(layoutgraph == null) {
            throw new IllegalArgumentException("LayoutGraph must not be null");
        }
        if(layouter == null) {
            throw new IllegalArgumentException("Layouter must not be null");
        } else
        {
            this.layouter = layouter;
            graph = layoutgraph;
            return;
        }
    }

    public static class PositionApplier extends LayoutTask
    {
        public void apply()
        {
            int debug = layout.organic2.LayoutGraph.DEBUG;
            NodeDataProvider layout;
            Iterator iterator;
            if(graph instanceof GraphMapper)
            {
                EdgeIndex index = ((GraphMapper) graph).getIndex();
                layout = ((GraphMapper) graph).getLayout();
                iterator = index.incomingIterator();
                if(debug != 0)
                {
                    iterator = graph.nodeIterator();
                    layout = graph;
                }
            } else
            {
                iterator = graph.nodeIterator();
                layout = graph;
            }
            while(iterator.hasNext()) {
                Object obj = iterator.next();
                NodeInfo nodeinfo = layouter.nodeInfo(obj);
                // Objects for which the layouter has no info keep their current location.
                if(nodeinfo == null) {
                    continue;
                }
                NodeLayout nodelayout = layout.getNodeLayout(obj);
                double height = nodelayout.getHeight();
                double width = nodelayout.getWidth();
                // NodeInfo holds the center while setLocation takes the top-left corner: center
                // (100,50) with size 40x20 gives (80,40).
                nodelayout.setLocation(nodeinfo.x() - width / 2D, nodeinfo.y() - height / 2D);
                if(debug != 0) {
                    break;
                }
            }
        }

        public PositionApplier(Layouter layouter, LayoutGraph layoutgraph)
        {
            super(layouter, layoutgraph);
        }
    }

    public static class OverlapSeparator extends LayoutTask
    {
        /**
         * maxStep caps each move and stepFactor is the fraction of the remaining distance moved;
         * the result is 0 when no node moved.
         */
        public double separate(double maxStep, double stepFactor)
        {
            int debug = layout.organic2.LayoutGraph.DEBUG;
            NodeDataProvider layout;
            Iterator iterator;
            if(graph instanceof GraphMapper)
            {
                EdgeIndex index = ((GraphMapper) graph).getIndex();
                layout = ((GraphMapper) graph).getLayout();
                iterator = index.incomingIterator();
                if(debug != 0)
                {
                    iterator = graph.nodeIterator();
                    layout = graph;
                }
            } else
            {
                iterator = graph.nodeIterator();
                layout = graph;
            }
            double largestStep = 0.0D;
            double newY;
            while(iterator.hasNext()) {
                Object obj = iterator.next();
                NodeInfo nodeinfo = layouter.nodeInfo(obj);
                if(nodeinfo == null) {
                    continue;
                }
                NodeLayout nodelayout = layout.getNodeLayout(obj);
                // The current center is rebuilt from the top-left corner and size so it can be
                // compared with the center-based NodeInfo.
                double currentX = nodelayout.getX() + nodelayout.getWidth() / 2D;
                double currentY = nodelayout.getY() + nodelayout.getHeight() / 2D;
                double targetX = nodeinfo.x();
                double targetY = nodeinfo.y();
                double deltaX = targetX - currentX;
                double deltaY = targetY - currentY;
                double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                // Nodes within 1.5 of their target stay put and do not count toward the returned
                // step; the negated test also skips a NaN distance.
                if(!(distance > 1.5D)) {
                    continue;
                }
                // Example: center (0,0), target (30,40), distance 50 and stepFactor 0.2 give 10,
                // which maxStep 8 caps at 8; the new center is (4.8, 6.4).
                double step = Math.min(maxStep, distance * stepFactor);
                largestStep = Math.max(largestStep, step);
                double newX = currentX + step * deltaX / distance - nodelayout.getWidth() / 2D;
                newY = currentY + step * deltaY / distance - nodelayout.getHeight() / 2D;
                if(debug != 0) {
                    return newY;
                }
                nodelayout.setLocation(newX, newY);
                if(debug != 0) {
                    break;
                }
            }

            return largestStep;
        }

        public OverlapSeparator(Layouter layouter, LayoutGraph layoutgraph)
        {
            super(layouter, layoutgraph);
        }
    }
}
