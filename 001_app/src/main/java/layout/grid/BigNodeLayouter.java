/*
 * Builds a grid layout by handing a new GridLayoutEngine a placer, a sequencer and a Keys style,
 * all derived from this layouter's settings, then runs it on the graph and keeps its result. The
 * setters only store values, and applyLayout reads them when it runs, so settings must be made
 * before that call. createPlacer chooses by layoutType and createSequencer by kind; both are
 * protected hooks that subclasses can replace. getLayoutResult returns null until applyLayout has
 * finished once, and each later call replaces the result.
 */
package layout.grid;

import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import y.layout.grid.engine.GridLayoutEngine;
import y.layout.grid.engine.GridLayoutResult;
import y.layout.grid.engine.Sequencer;
import y.layout.placement.ConfigurablePlacer;
import layout.planar.ReversalListener;
import y.layout.placement.SimplePlacer;

public class BigNodeLayouter extends AbstractLayouter implements LayoutConstants {

    protected short kind = 0;
    protected short orientation = 0;
    protected short layoutType = 0;
    protected short routing = 0;
    private int depth = 3;
    private int spacing = 25;
    /**
     * Set only at the end of applyLayout; null before the first run.
     */
    private GridLayoutResult layoutResult = null;
    private boolean compact = false;


    public BigNodeLayouter() {
        init();
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setKind(short kind) {
        this.kind = kind;
    }

    public short getKind() {
        return kind;
    }

    public short getOrientation() {
        return orientation;
    }

    public void setOrientation(short orientation) {
        this.orientation = orientation;
    }

    public short getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(short layoutType) {
        this.layoutType = layoutType;
    }

    public void setRouting(short routing) {
        this.routing = routing;
    }

    public short getRouting() {
        return routing;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getDepth() {
        return depth;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public GridLayoutResult getLayoutResult() {
        return this.layoutResult;
    }

    /**
     * Accepts every graph; there is no precondition on its structure.
     */
    public boolean isApplicable(LayoutGraph graph) {
        return true;
    }

    /**
     * A fresh engine is created on every call, so no placer, sequencer or style from an earlier
     * run carries over.
     */
    public void applyLayout(LayoutGraph graph) {
        GridLayoutEngine layer = new GridLayoutEngine();
        layer.setSpacing(spacing);

        ReversalListener placer = createPlacer();
        Sequencer sequence = createSequencer();

        Keys style = createStyle();
        style.setCompact(compact);
        // The same spacing value goes both to the engine above and to the style.
        style.setSpacing(getSpacing());
        style.setOrientation(orientation);
        style.setRouting(routing);
        style.setDepth(depth);


        layer.setPlacer(placer);
        layer.setSequencer(sequence);
        layer.setStyle(style);

        // Placer, sequencer and style must all be set before layout runs; a null from createPlacer
        // or createSequencer is passed through unchecked.
        layer.layout(graph);

        layoutResult = layer.getResult();
    }

    /**
     * Types 0 to 3 all optimize and differ only in balancing and bounding: 0 is balanced and
     * bounded, 1 balanced and unbounded, 2 bounded without balancing, 3 neither. The bounded cases
     * use a bound of -1. For example, layoutType 2 gives optimizing on, balancing off, bounded on,
     * bound -1. Type 4 uses a SimplePlacer, and any other value yields null.
     */
    protected ReversalListener createPlacer() {
        switch (getLayoutType()) {
            case 0: {
                ConfigurablePlacer pfd = new ConfigurablePlacer();
                pfd.setOptimizing(true);
                pfd.setBalancing(true);
                pfd.setBounded(true);
                pfd.setBound(-1);
                return pfd;
            }
            case 1: {
                ConfigurablePlacer pfd = new ConfigurablePlacer();
                pfd.setOptimizing(true);
                pfd.setBalancing(true);
                pfd.setBounded(false);
                return pfd;
            }
            case 2: {
                ConfigurablePlacer pfd = new ConfigurablePlacer();
                pfd.setOptimizing(true);
                pfd.setBalancing(false);
                pfd.setBounded(true);
                pfd.setBound(-1);
                return pfd;
            }
            case 3: {
                ConfigurablePlacer pfd = new ConfigurablePlacer();
                pfd.setOptimizing(true);
                pfd.setBalancing(false);
                pfd.setBounded(false);
                return pfd;
            }
            case 4: {
                return new SimplePlacer();
            }
        }
        return null;
    }

    /**
     * Both known kinds use an EdgeLabelModel and differ only in their router: kind 0 uses
     * FallbackRouter and kind 1 uses PathRouter. Any other kind yields null.
     */
    protected Sequencer createSequencer() {
        switch (getKind()) {
            case 0: {
                EdgeLabelModel sequencer = new EdgeLabelModel();
                sequencer.setRouter(new FallbackRouter());
                return sequencer;
            }
            case 1: {
                EdgeLabelModel sequencer = new EdgeLabelModel();
                sequencer.setRouter(new PathRouter());
                return sequencer;
            }
            default:
                return null;
        }
    }

    /**
     * Overriding this can supply another Keys, but applyLayout still overwrites its compact,
     * spacing, orientation, routing and depth.
     */
    protected Keys createStyle() {
        return new Keys();
    }

}
