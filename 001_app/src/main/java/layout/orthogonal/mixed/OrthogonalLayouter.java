package layout.orthogonal.mixed;

import app.graph.DataProvider;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.DataKeys;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.orthogonal.graph.LayoutStage;
import app.layout.orthogonal.graph.OrthogonalPipeline;
import app.layout.orthogonal.grid.GridTweaker;
import layout.grid.Keys;
import layout.grid.PathRouter;
import app.layout.orthogonal.grid.PointPath;
import layout.grid.RoutingStrategy;
import app.layout.orthogonal.mixed.split.Constants;
import app.layout.orthogonal.mixed.split.SplitStage;
import app.layout.planar.GraphLayoutData;
import app.layout.planar.Ranker;
import app.util.Bootstrap;
import app.util.Profiler;

/**
 * An orthogonal edge router. Its settings are the grid spacing, group
 * preservation, bend style, port side, label placement, grid mode and
 * routing mode. Bend style, label placement and ignore labels are only
 * stored, as nothing reads them.
 */
public class OrthogonalLayouter implements LayouterKeys, LayoutConstants {

    private DataProvider sourceGroup;

    private DataProvider targetGroup;

    private int spacing = 25;

    private boolean preserveGroups = false;

    private boolean keepBends = true;

    private int minLength = 50;

    protected short bendStyle = BEND_SINGLE;

    protected short portSide = 0;

    protected short labelPlacement = LABEL_CENTER;

    protected short gridMode = GRID_OFF;

    private short routingMode = ROUTE_SPLINE;

    protected RoutingStrategy strategy = new PathRouter();

    private boolean labelsOnTop = false;

    private boolean cleanupEdges = true;

    private boolean flipBends = false;

    private boolean pruneEmptyFlag = false;

    private boolean ignoreLabels = false;

    /**
     * @return Returns the ignoreLabels.
     */
    public boolean isIgnoreLabels() {
        return ignoreLabels;
    }

    /**
     * @param ignoreLabels
     *            The ignoreLabels to set.
     */
    public void setIgnoreLabels(boolean ignoreLabels) {
        this.ignoreLabels = ignoreLabels;
    }

    /**
     * @return Returns the pruneEmpty.
     */
    public boolean isPruneEmpty() {
        return pruneEmptyFlag;
    }

    /**
     * @param pruneEmpty
     *            The pruneEmpty to set.
     */
    public void setPruneEmpty(boolean pruneEmpty) {
        this.pruneEmptyFlag = pruneEmpty;
    }

    public OrthogonalLayouter() {
    }

    /**
     * Returns the spacing.
     * 
     * @return int
     */
    public int getSpacing() {
        return spacing;
    }

    /**
     * Sets the spacing.
     * 
     * @param spacing
     *            the spacing to set
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Returns whether groups are preserved.
     * 
     * @return boolean
     */
    public boolean isPreserveGroups() {
        return preserveGroups;
    }

    /**
     * Sets whether groups are preserved.
     * 
     * @param keepConnection
     *            the value to set
     */
    public void setPreserveGroups(boolean keepConnection) {
        this.preserveGroups = keepConnection;
    }

    /**
     * Sets the bendStyle.
     * 
     * @param bendStyle
     *            The bendStyle to set
     */
    public void setBendStyle(short bendStyle) {
        this.bendStyle = bendStyle;
    }

    /**
     * Returns the bendStyle.
     * 
     * @return short
     */
    public short getBendStyle() {
        return bendStyle;
    }

    /**
     * Returns the portSide.
     * 
     * @return short
     */
    public short getPortSide() {
        return portSide;
    }

    /**
     * Sets the portSide.
     * 
     * @param portSide
     *            The portSide to set
     */
    public void setPortSide(short portSide) {
        this.portSide = portSide;
    }

    /**
     * Returns the labelPlacement.
     * 
     * @return short
     */
    public short getLabelPlacement() {
        return labelPlacement;
    }

    /**
     * Sets the labelPlacement.
     * 
     * @param labelPlacement
     *            The labelPlacement to set
     */
    public void setLabelPlacement(short labelPlacement) {
        this.labelPlacement = labelPlacement;
    }

    /**
     * Sets the gridMode.
     * 
     * @param gridMode
     *            The gridMode to set
     */
    public void setGridMode(short gridMode) {
        this.gridMode = gridMode;
    }

    /**
     * Returns the gridMode.
     * 
     * @return short
     */
    public short getGridMode() {
        return gridMode;
    }

    /**
     * @param i
     *            The routingMode to set.
     */
    public void setRoutingMode(short i) {
        routingMode = i;
    }

    /**
     * @return Returns the routingMode.
     */
    public short getRoutingMode() {
        return routingMode;
    }

    /**
     * @return Returns the keepBends.
     */
    public boolean isKeepBends() {
        return keepBends;
    }

    /**
     * @param keepBends
     *            The keepBends to set.
     */
    public void setKeepBends(boolean keepBends) {
        this.keepBends = keepBends;
    }

    /**
     * @return Returns the minLength.
     */
    public int getMinLength() {
        return minLength;
    }

    /**
     * @param minLength
     *            The minLength to set.
     */
    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    /**
     * @return Returns the strategy.
     */
    public RoutingStrategy getStrategy() {
        return strategy;
    }

    /**
     * @param strategy
     *            The strategy to set.
     */
    public void setStrategy(RoutingStrategy strategy) {
        this.strategy = strategy;
    }

    public void setLabelsOnTop(boolean labelsOnTop) {
        this.labelsOnTop = labelsOnTop;
    }

    public void setCleanupEdges(boolean cleanupEdges) {
        this.cleanupEdges = cleanupEdges;
    }

    public void setFlipBends(boolean flipBends) {
        this.flipBends = flipBends;
    }

    protected void printMapCounts(Graph g) {

        Bootstrap.print("Node Map Count: " + g.getRegisteredNodeMaps().length);

        Bootstrap.print("Edge Map Count: " + g.getRegisteredEdgeMaps().length);

    }

    public void setGraph(layout.orthogonal.split.LayoutGraph g) {
    }

    public boolean canLayout(LayoutGraph graph) {
        return true;
    }

    public void reset() {
    }

    public int getMode() {
        return 0;
    }

    /**
     * The abort flag is read once on entry. Every node starts at layer 5 before groups are
     * assigned.
     */
    public void doLayout(LayoutGraph graph) {
      boolean aborted = GroupPlanner.aborted;

        Profiler p = new Profiler();

        NodeMap layers = graph.createNodeMap();
        graph.addDataProvider(Keys.LAYER_KEY, layers);

        NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
            layers.setInt(nodes.node(), 5);
            nodes.next();
            if(aborted) {
                // On abort this flips a global static toggle of LinkedItemList, which affects
                // every other user of that class.
                LinkedItemList.toggled = !LinkedItemList.toggled;
                break;
            }
        }

        GroupPlanner groupPlanner = new GroupPlanner();

        groupPlanner.setPreserveGroups(preserveGroups);

        // can be null
        sourceGroup = graph.getDataProvider(EdgeSpec.SOURCE_GROUP_KEY);
        targetGroup = graph.getDataProvider(EdgeSpec.TARGET_GROUP_KEY);

        NodeMap allDummies = graph.createNodeMap();
        groupPlanner.assignGroups(graph, allDummies, sourceGroup, targetGroup, layers);

        OrthogonalPipeline pipeline = new OrthogonalPipeline();
        pipeline.setGridSpacing(spacing);

        EdgeMap edgeData = graph.createEdgeMap();


        // layerer
        GraphLayoutData layerer =null;
        // router
        LayoutStage router = null;
        Constants ports = null;

        EdgeMap root = null, minDists = null, rest = null;
        // With preserveGroups, groups are ranked and routed as rooted stages. Otherwise they are
        // split through ports into areas. Each branch creates a different set of maps, and the
        // matching dispose block below must stay in step with it.
        if (preserveGroups) {

             root = graph.createEdgeMap();

            Ranker layerLayouter = new Ranker();
            
            layerLayouter.setRooted(true);
            layerLayouter.setRoots(root);
            layerer = layerLayouter;
            
           
            PointPath strategy = new PointPath();
            
            strategy.setRoots(root);
            strategy.setMaxLength(100);
            strategy.setMaxSteps(20);
            router = strategy;

        } else {

            ports = new Constants(graph);
            minDists = graph.createEdgeMap();
            // rest map collects connecting edge between area
            rest = graph.createEdgeMap();
            groupPlanner.splitGroups(graph, ports, minDists, allDummies, rest);
            SplitStage splitter = new SplitStage();
            splitter.setPorts(ports);
            splitter.setMinDistances(minDists);
            splitter.setEnabled(true);
            splitter.setDummies(allDummies);
            splitter.setEdgeData(edgeData);
            splitter.setRest(rest);
            splitter.setKeepBends(keepBends);
            splitter.setGroupInfo(groupPlanner.getGroupInfo());
            splitter.setMinLength(minLength);
            layerer = splitter;

            FlowStage flow = new FlowStage();
            flow.setFlipBends(flipBends);
            flow.setPorts(ports);
            flow.setMinDistances(minDists);
            flow.setEdgeData((DataProvider) edgeData);
            flow.setDummies(allDummies);
            flow.setRest(rest);
            flow.setGroupInfo(groupPlanner.getGroupInfo());
            // This is the field strategy, not the PointPath local of the other branch.
            flow.setStrategy(strategy);
            router = flow;
        }

        Keys keys = new Keys();
        keys.setLabelsOnTop(labelsOnTop);
        keys.setSpacing(getSpacing());
        keys.setPortSide(portSide);
        keys.setGridMode(gridMode);
        keys.setRoutingMode(routingMode);
        keys.setActive(true);
        pipeline.setLayerer(layerer);
        pipeline.setRouter(router);
        pipeline.setKeys(keys);
        pipeline.setTweaker(new GridTweaker());
        // Extra data is used only when the graph provides EXTRA_KEY.
        pipeline.setUseExtraData(graph.getDataProvider(DataKeys.EXTRA_KEY) != null);
        pipeline.setPruneEmpty(pruneEmptyFlag);

        pipeline.prepare();
        pipeline.doLayout(graph);

        if (cleanupEdges) {
            // Runs before the maps are disposed and before restoreGraph, because it needs
            // allDummies.
            groupPlanner.cleanup(graph, allDummies);
        }

        if (preserveGroups) {
            
            graph.disposeEdgeMap(root);
            graph.disposeEdgeMap(edgeData);

        } else {
            // ports is non-null only in this branch, because the split path created it.
            ports.dispose();
            graph.disposeEdgeMap(edgeData);
            graph.disposeEdgeMap(minDists);
            graph.disposeEdgeMap(rest);
        }

        graph.disposeNodeMap(allDummies);

        // Restores the graph only after all temporary maps are gone. The LAYER_KEY provider is
        // removed before its map is disposed.
        groupPlanner.restoreGraph(graph);

        graph.removeDataProvider(Keys.LAYER_KEY);

        graph.disposeNodeMap(layers);

    }

}
