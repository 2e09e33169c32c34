/*
 * Places the nodes of a layout graph at pseudo-random centers inside a rectangle. layoutRandomly
 * first finds the largest node width and height. It then shrinks the bounds by half of each on
 * every side and draws center coordinates from a Random built from the stored seed. The same seed,
 * bounds and node order therefore reproduce the same layout.
 */
package app.layout.random;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import app.geometry.Point;
import app.graph.LinkedItemList;
import app.graph.NodeCursor;
import app.layout.BaseLayouter;
import app.layout.DelegatingLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import grouping.GroupingLayerStage;

/**
 * A layouter which provides an initial layout by random placements.
 */

public class RandomLayouter extends BaseLayouter {

    /**
     * Default placement area is a 500 by 500 square at the origin.
     */
    private Rectangle bounds = new Rectangle(0, 0, 500, 500);
    private long seed;


    public RandomLayouter() {
        super();

        this.setDelegateEnabled(false);
        // Seeding from the clock makes instances differ unless setSeed is called before layout.
        this.seed = System.currentTimeMillis();
        DelegatingLayouter dl = this.getDelegate();
        if (dl instanceof GroupingLayerStage) {
            ((GroupingLayerStage) dl).setEnabled(false);
        }

        if (LinkedItemList.debugMode) {
            RandomLayouter.debugMode = !debugMode;
        }
    }


    /**
     * Provides the bounds for the random placements.
     *
     * @param bounds The layout area.
     */
    public void setBounds(Rectangle bounds) {
        // The reference is stored as given, so later changes to that rectangle affect subsequent
        // layouts.
        this.bounds = bounds;
    }

    /**
     * Returns the bounding rectangle for the random placements.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    protected boolean canLayoutCore(LayoutGraph graph) { return canLayout(graph); }

    protected void doLayoutCore(LayoutGraph graph) { layoutRandomly(graph); }

    public void layoutRandomly(LayoutGraph graph) {
        LayoutUtils.prepare(graph);

        double maxWidth = 0d, maxHeight = 0d;
        NodeCursor nc = graph.nodes();
        while (nc.hasNext()) {
            maxWidth = Math.max(maxWidth, graph.getWidth(nc.current()));
            maxHeight = Math.max(maxHeight, graph.getHeight(nc.current()));
            nc.next();
            if (debugMode) {
                LinkedItemList.debugMode = !LinkedItemList.debugMode;
                break;

            }
        }
        Rectangle2D r = new Rectangle2D.Double();
        // Example: bounds 0,0,500,500 and largest node 40 by 20 give frame x 20, y 10, width 460,
        // height 480, so centers stay where the largest node still fits.
        r.setFrame(bounds.x + maxWidth / 2, bounds.y + maxHeight / 2, bounds.width - maxWidth, bounds.height - maxHeight);

        // A fresh Random per call means repeated calls with one seed yield identical positions.
        Random random = new Random(seed);
        nc = graph.nodes();
        while (nc.hasNext()) {
            Point p = new Point(random.nextDouble() * r.getWidth() + r.getX(), random.nextDouble() * r.getHeight() + r.getY());
            graph.setCenter(nc.current(), p);

            nc.next();
            if (debugMode) {
                break;

            }
        }
    }

    public long getSeed() {
        return this.seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }


    public static boolean debugMode = false;
}
