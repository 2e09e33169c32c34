/*
 * Reroutes graph edges as chains of points that a force simulation pulls toward their neighbours
 * and pushes away from circular obstacles, one circle per node. doLayout first checks node sizes
 * and runs the optional delegate. It then merges nodes that share a center into dummy nodes and
 * builds a uniform grid of obstacles. Next it routes the selected edges, copies dummy-edge paths
 * back to the original edges and finally lays out self loops. routeEdge relies on the state that
 * initializeGrid builds and clearState drops: the grid, chain, node pool, visit stamp, energy and
 * parameters from updateParameters. NodeExpander is a separate stage that enlarges nodes by a
 * margin while its delegate runs.
 */
package app.layout.orthogonal;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import app.geometry.Path;
import app.geometry.Point;
import app.geometry.Vector2D;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeIndex;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.LayoutUtils;
import app.layout.DelegatingLayouter;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.NodeDataProvider;
import app.layout.NodeLayout;
import app.layout.SelfLoopLayouter;
import app.util.DataFactory;
import app.util.GraphSearch;
import app.util.Random2;
import grouping.DpKeys;

/**
 * Router based on a spring embedder algorithm that draws the edges close to the original positions
 * as long as the edges are not involved in a conflict.
 *
 * 根据spring embedder 算法进行边的绘制，边参考原始位置，除非相关边有冲突.
 */
public class OrganicEdgeRouter implements DelegatingLayouter
{
    /**
     * Marker key on the graph recording that the zero-size check already passed; doLayout sets it
     * only when absent and removes only the copy it set, and canLayout skips the check when it is
     * present.
     */
    private static final String nodeSizeCheckedKey =
            "y.layout.router.ORGANIC_EDGE_ROUTER_NODE_SIZE_CHECKED_DPKEY";

    /**
     * Optional core layouter: doLayout runs it before routing, so routing sees the node positions
     * it produces, and canLayout requires it to accept the graph too.
     */
    private LayouterKeys delegate;
    private LayoutGraph graph;
    /**
     * Copy of the graph bounds taken in initializeGrid; its origin and size map coordinates to
     * grid cells in insertIntoGrid, crossesObstacle and accumulateRepulsion.
     */
    private Rectangle2D.Double bounds;
    /**
     * Sum of squared speeds of the chain's interior nodes: initializeSprings seeds it, moveNode
     * swaps a node's old squared speed for its new one, and routeEdge stops a round once energy
     * per chain node falls below a threshold.
     */
    private double energy;
    /**
     * Row-major grid of obstacle lists; an obstacle sits in every cell that its bounding square
     * overlapped at insertion, so one obstacle can appear in several cells.
     */
    private ArrayList[][] grid;
    /**
     * Spring nodes of the edge being routed; the first and last entries are the fixed endpoints
     * and only the nodes between them move.
     */
    private LinkedItemList chain;
    /**
     * Spring nodes returned by recycleNode and recycleChain, reused by allocateNode so repeated
     * routing creates fewer objects.
     */
    private LinkedItemList nodePool;
    private double minDistSq;
    private double repulsionSq;
    private double cellWidth;
    private double cellHeight;
    private int gridColumns;
    private int gridRows;
    /**
     * Query counter: crossesObstacle and accumulateRepulsion increment it once per segment and tag
     * visited obstacles, so an obstacle stored in several cells is handled once per segment.
     */
    private int stamp;
    /**
     * Re-seeded with the same value in initializeGrid, so the jitter added in computeForce repeats
     * from run to run on the same input.
     */
    private Random2 random;
    /**
     * Set to 1.5 + 0.05 * distance by updateParameters and used as the starting speed of interior
     * nodes in initializeSprings.
     */
    private double idealLength;
    /**
     * Upper and lower clamps for a node's speed in moveNode; maxSpeed scales with the current
     * distance, so coarse rounds take longer steps.
     */
    private double maxSpeed;
    private double minSpeed;
    /**
     * Margin added around a segment's bounding box when choosing grid cells, and the distance
     * cutoff in accumulateRepulsion; equals 2 * distance + 100.
     */
    private double searchRange;

    /**
     * source 和 target 节点的index
     */
    private int sourceIndex;
    /**
     * Node indexes of the edge being routed; obstacles with these indexes are skipped, so an edge
     * is neither blocked nor pushed by its own end nodes.
     */
    private int targetIndex;

    /**
     * Multiplied by (scale + 2) to give the per-node energy below which a simulation round in
     * routeEdge ends.
     */
    private static final double MAX_LENGTH_FACTOR = 1.2D;

    /**
     * Optional edge provider: when present, only edges whose getBool is true are routed, and a
     * provider built from it is set under the self-loop keep key for the SelfLoopLayouter call.
     */
    public static final Object ROUTE_EDGE_KEY =
            "y.layout.router.OrganicEdgeRouter.ROUTE_EDGE_DPKEY";

    /**
     * Base clearance: it becomes the margin added to obstacle radii, and routeEdge scales it by
     * powers of two while routing and restores it before returning.
     */
    private double edgeDistance;
    /**
     * When false, doLayout passes an edge to LayoutUtils.markEdge before routing it.
     */
    private boolean preserveBends;
    /**
     * When true, routeEdge runs the simulation without first testing whether the current path
     * crosses an obstacle.
     */
    private boolean forceRoute;
    /**
     * Gates the merging of coincident nodes, the shrinking of overlapping obstacles and the
     * dropping of closely spaced bends in routeEdge; when false, every existing bend is kept as a
     * chain node.
     */
    private boolean routeEdges = true;

    /**
     * 每个节点对应的圆形障碍物
     */
    private ArrayList edgeObstacles;

    /**
     * Extra gap added to the two base radii when separateNodeOverlaps decides whether two
     * obstacles overlap.
     */
    private static final double EDGE_CLEARANCE = 3.0D;

    /**
     *  边和node节点之间的间隙，每个node都设置此间隙，重叠时会调整，避免重叠
     */
    public OrganicEdgeRouter()
    {
        // Default clearance of 10 between edges and nodes.
        this(10.0D);
    }

    /**
     * @param edgeDistance 边和node节点之间的间隙，每个node都设置此间隙，重叠时会调整，避免重叠
     */
    public OrganicEdgeRouter(double edgeDistance)
    {
        // Only the clearance is stored; the derived simulation parameters are computed by
        // updateParameters during routing.
        this.edgeDistance = edgeDistance;
    }

    /**
     * The size check throws on a zero-width or zero-height node; here that exception becomes a
     * false result instead of escaping.
     */
    public boolean canLayout(LayoutGraph layoutGraph)
    {
        if (layoutGraph.getDataProvider(nodeSizeCheckedKey) == null) {
            try {
                /**
                 * 预检查
                 */
                checkAllNodeSizes(layoutGraph);
            }
            catch (IllegalArgumentException exception) {
                return false;
            }
        }
        // With no delegate the router accepts any graph that passed the size check.
        return (this.delegate == null) || (this.delegate.canLayout(layoutGraph));
    }

    public boolean getRouteEdges()
    {
        return this.routeEdges;
    }

    public void setRouteEdges(boolean routeEdges)
    {
        this.routeEdges = routeEdges;
    }


    public void doLayout(LayoutGraph layoutGraph)
    {
        int i = OrthogonalEdgeRouter.limit;

        boolean sizeCheckAdded = false;

        // When an outer caller already set the marker, the check is skipped and the marker is left
        // for that caller to remove.
        if (layoutGraph.getDataProvider(nodeSizeCheckedKey) == null)
        {
            /**
             * 再次检查
             */
            checkAllNodeSizes(layoutGraph);
            // sizeCheckAdded remembers that this call installed the marker, so only this call
            // removes it at the end.
            layoutGraph.setDataProvider(nodeSizeCheckedKey, DataFactory.createProvider(Boolean.TRUE));
            sizeCheckAdded = true;
        }

        if (this.delegate != null)
        {
            // The delegate runs before the obstacle grid is built, so obstacles reflect the node
            // positions it produces.
            this.delegate.doLayout(layoutGraph);
        }

        GraphSearch graphSearch = new GraphSearch(layoutGraph);
        // Maps each dummy edge created by insertDummyNode to the original edge it stands for;
        // applyBendsToEdges reads it back and the map is disposed after that.
        EdgeMap edgeMap = layoutGraph.createEdgeMap();
        NodeList dummyNodes = null;

        if (this.routeEdges) {
            /**
             * 将中心位置相同的节点合并到一个dummy节点上，并把这些节点的边改连到dummy节点
             */
            dummyNodes = collectEdgeGroups(layoutGraph, edgeMap, graphSearch);
        }

        // Created before initializeGrid because addNodeObstacle appends to it while the grid is
        // filled; the capacity is just the node count.
        this.edgeObstacles = new ArrayList(layoutGraph.numberOfNodes());
        DataProvider routeEdgeProvider = null;

        // initializeGrid returns layoutGraph != null, so with a graph this branch is taken.
        if (initializeGrid(layoutGraph)) {

            // The provider is read once; a null provider means all visited edges are routed.
            routeEdgeProvider = layoutGraph.getDataProvider(ROUTE_EDGE_KEY);
            EdgeCursor itr = layoutGraph.edgeCursor();

            while (itr.valid()) {

                Edge edge = itr.edge();

                if (i != 0) {
                    break;
                }
                if ((routeEdgeProvider == null) || (routeEdgeProvider.getBool(edge))) {
                    // When bends are not preserved the edge is marked before routing; routeEdge
                    // still starts from the existing bends, thinned by the spacing rule when
                    // routeEdges is set.
                    if (!this.preserveBends) {
                        /**
                         * 不保留原有的弯折点
                         */
                        LayoutUtils.markEdge(layoutGraph, edge);
                    }
                    routeEdge(edge);
                    Path path = layoutGraph.getPath(edge);

                    // An edge whose result turns back by more than 90 degrees at some bend is
                    // marked after routing, even when preserveBends is true.
                    if (hasSharpBend(path)) {
                        LayoutUtils.markEdge(layoutGraph, edge);
                    }
                }
                itr.next();
                if (i != 0) {
                    break;
                }
            }

            // Drops the graph, chain, grid and pool after routing; edgeObstacles and bounds stay
            // until the next initializeGrid.
            clearState();
        }

        if (this.routeEdges) {

            // Paths on dummy edges are copied to the original edges before the self-loop pass
            // runs.
            applyBendsToEdges(dummyNodes, layoutGraph, edgeMap, graphSearch);
        }

        layoutGraph.disposeEdgeMap(edgeMap);
        SelfLoopLayouter selfLoopLayouter = new SelfLoopLayouter();
        selfLoopLayouter.setLoopStyle((byte)1);
        // The keep provider is only set for this self-loop pass and removed right after it, so it
        // does not stay on the graph.
        if (routeEdgeProvider != null) {
            layoutGraph.setDataProvider(SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_KEY, DataFactory.createProvider(routeEdgeProvider));
        }

        selfLoopLayouter.doLayout(layoutGraph);
        if (routeEdgeProvider != null) {
            layoutGraph.removeDataProvider(SelfLoopLayouter.KEEP_SELF_LOOP_LAYOUT_KEY);
        }

        // Removed only when this call added it, leaving a marker set by a caller in place.
        if (sizeCheckAdded)
            layoutGraph.removeDataProvider(nodeSizeCheckedKey);
    }

    /**
     * 路径中是否存在大于90度且小于270度的弯折角
     */
    private boolean hasSharpBend(Path path)
    {
        int i = OrthogonalEdgeRouter.limit;
        // The result is false for paths of two points or fewer, since there is no bend to measure.
        boolean sharp = false;

        Point[] points = path.points();

        if (points.length > 2)
        {
            for (int j = 0; (j < points.length - 2) && (!sharp); j++)
            {
                Point first = points[j];
                Point middle = points[(j + 1)];
                Point last = points[(j + 2)];

                // angleBetween returns radians and the factor 180 / PI converts to degrees, so the
                // bounds below are in degrees.
                double angle = 180.0D * Vector2D.angleBetween(new Vector2D(first, middle), new Vector2D(middle, last)) / Math.PI;

                // Both bounds are strict, so a turn of exactly 90 or 270 degrees is not sharp; the
                // loop condition stops at the first sharp triple.
                sharp = (angle > 90.0D) && (angle < 270.0D);

                if (i != 0) {
                    break;
                }
            }

        }

        return sharp;
    }

    private void checkAllNodeSizes(LayoutGraph layoutGraph)
    {
        // The graph serves as both the node index and the layout source for the check.
        checkNodeSizes(layoutGraph, layoutGraph);
    }

    private void checkNodeSizes(EdgeIndex graphIndex, NodeDataProvider layoutProvider)
    {
        int i = OrthogonalEdgeRouter.limit;


        DataProvider groupProvider = graphIndex.getCollection(DpKeys.GROUP_DPKEY);
        // Without group data a constant FALSE provider is used, so nodes are checked with the
        // plain node rule.
        if (groupProvider == null) {
            groupProvider = DataFactory.createProvider(Boolean.FALSE);
        }

        // Walks the objects yielded by graphIndex.incomingIterator() and checks them one at a
        // time; the first failing node throws and ends the walk.
        Iterator iterator = graphIndex.incomingIterator();
        while (iterator.hasNext())
        {
            Object node = iterator.next();


            if ((!groupProvider.getBool(node))) {
                checkNodeSize(layoutProvider, node);
            }
            else
            {
                checkGroupNodeSize(layoutProvider, node);
            }
            if (i != 0) {
                break;
            }
        }
    }

    protected void checkNodeSize(NodeDataProvider layoutProvider, Object node)
            throws IllegalArgumentException
    {
        NodeLayout nodeLayout = layoutProvider.getLayout(node);
        // Only an exact zero width or height is rejected here; the thrown exception is what
        // canLayout turns into false and doLayout lets propagate.
        if ((nodeLayout.getWidth() == 0.0D) || (nodeLayout.getHeight() == 0.0D)) {
            throw new IllegalArgumentException("Graph contains nodes with zero width/height. Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
        }
    }

    protected void checkGroupNodeSize(NodeDataProvider layoutProvider, Object node)
            throws IllegalArgumentException
    {
        NodeLayout nodeLayout = layoutProvider.getLayout(node);
        if ((nodeLayout.getWidth() == 0.0D) || (nodeLayout.getHeight() == 0.0D))
            throw new IllegalArgumentException("Graph contains group nodes with zero width/height. Please enlarge those nodes manually or by using LayoutStage y.layout.MinNodeSizeStage.");
    }

    /**
     * 1.将dummy节点上新边的路径设置回对应的原有边
     *
     * 2.去除dummy节点
     */
    private void applyBendsToEdges(NodeList dummyNodes,
                                   LayoutGraph layoutGraph,
                                   EdgeMap edgeMap,
                                   GraphSearch graphSearch)
    {
        int j = OrthogonalEdgeRouter.limit;

        // A null list means node merging was not run, so there is nothing to copy back.
        if (dummyNodes == null) {
            return;
        }
        // graphSearch.removePending() is called before any path is copied.
        graphSearch.removePending();
        NodeCursor nodeCursor = dummyNodes.nodeCursor();
        while (nodeCursor.valid())
        {
            Node dummy = nodeCursor.node();
            EdgeCursor edgeCursor = dummy.edgeCursor();
            while (edgeCursor.valid())
            {
                Edge dummyEdge = edgeCursor.edge();
                Path path = layoutGraph.getPath(dummyEdge);

                // The original edge is the one insertDummyNode recorded for this dummy edge; its
                // path is replaced by the routed dummy path.
                Edge originalEdge = (Edge)edgeMap.get(dummyEdge);
                layoutGraph.setPath(originalEdge, path);
                edgeCursor.next();

                if (j != 0) {
                    break;
                }
            }
            // Once the paths are copied, removePathsAt is called on the dummy node.
            layoutGraph.removePathsAt(dummy);
            nodeCursor.next();

            if (j != 0) {
                break;
            }
        }
    }

    /**
     * 为中心位置重合的一组节点创建一个dummy节点，并将这些节点的边改连到dummy节点上
     *
     * @param nodes     中心位置相同的节点
     * @return dummy节点，节点少于两个时为null
     */
    private Node insertDummyNode(NodeList nodes,
                                 LayoutGraph layoutGraph,
                                 EdgeMap edgeMap,
                                 GraphSearch graphSearch)
    {
        int i = OrthogonalEdgeRouter.limit;

        // A group of one node needs no dummy; the caller only passes groups of two or more.
        if (nodes.size() < 2)
        {
            return null;
        }

        /**
         * dummy节点的大小取这组节点中最大的宽和高，中心与这组节点相同
         */
        Node dummy = layoutGraph.createNode();
        // The dummy takes the largest width and the largest height in the group: nodes of 20x40
        // and 30x10 give a 30x40 dummy.
        double maxWidth = 0.0D;
        double maxHeight = 0.0D;

        NodeCursor sizeCursor = nodes.nodeCursor();

        while (sizeCursor.valid())
        {
            Node node = sizeCursor.node();
            maxWidth = Math.max(maxWidth, layoutGraph.nodeWidth(node));
            maxHeight = Math.max(maxHeight, layoutGraph.nodeHeight(node));
            sizeCursor.next();

            if (i != 0) {
                break;
            }
        }

        layoutGraph.setSize(dummy, maxWidth, maxHeight);
        // All nodes in the group share one center, so the first node's center serves for the
        // dummy.
        layoutGraph.setCenter(dummy, layoutGraph.getCenter(nodes.first()));


        NodeCursor nodeCursor = nodes.nodeCursor();
        while (nodeCursor.valid())
        {
            Node node = nodeCursor.node();

            EdgeCursor edgeCursor = node.edgeCursor();

            while (edgeCursor.valid())
            {
                Edge edge = edgeCursor.edge();
                Path path = layoutGraph.getPath(edge);
                Node edgeSource = edge.source();

                // The dummy replaces the group node at whichever end the node occupies, keeping
                // the edge's direction; the old path goes onto the new edge so routing starts from
                // the same bends.
                Edge dummyEdge = edgeSource == node ? layoutGraph.createEdge(dummy, edge.target()) : layoutGraph.createEdge(edge.source(), dummy);


                layoutGraph.setPath(dummyEdge, path);
                edgeMap.set(dummyEdge, edge);
                // The original edge is taken out through graphSearch so routing sees only the
                // dummy edge; edgeMap keeps the link for the copy back.
                graphSearch.removeEdge(edge);

                edgeCursor.next();

                if (i != 0) {
                    break;
                }

            }

            // Any edges still attached to the group node are removed after its edges have been
            // redirected.
            graphSearch.removeEdgesAt(node);
            nodeCursor.next();
            if (i != 0) {
                break;
            }
        }
        return dummy;
    }

    /**
     * 按中心位置对节点分组，为每组位置重合的节点创建dummy节点并将其边连接到dummy节点
     * @return 创建的dummy节点列表
     */
    private NodeList collectEdgeGroups(LayoutGraph layoutGraph,
                                       EdgeMap edgeMap,
                                       GraphSearch graphSearch)
    {
        int i = OrthogonalEdgeRouter.limit;


        NodeList dummyNodes = new NodeList();

        // Returns an empty list, not null, for graphs with fewer than two nodes, so
        // applyBendsToEdges then finds no dummy nodes.
        if (layoutGraph.numberOfNodes() < 2) {
            return dummyNodes;
        }

        Node[] nodes = layoutGraph.nodeArray();

        // Sorting by center x and then y puts nodes with equal centers next to each other, so one
        // pass finds all runs.
        Arrays.sort(nodes, new PositionComparator(layoutGraph));

        Point groupCenter = layoutGraph.getCenter(nodes[0]);

        NodeList group;
        group = new NodeList(nodes[0]);

        /**
         * 将中心位置相同的节点放到同一组，组内节点多于一个时创建dummy节点
         */
        for (int j = 1; j < nodes.length; j++)
        {
            Node node = nodes[j];

            Point center = layoutGraph.getCenter(node);

            // Example: centers (0,0), (0,0), (5,1) after sorting form one run of two, which gets a
            // dummy, and a run of one, which does not.
            if (groupCenter.equals(center))
            {
                group.add(node);

                // A node with the current center joins the run and skips the closing step below.
                if (i == 0) {
                    continue;
                }
            }

            // A differing center closes the current run; only runs of two or more produce a dummy.
            if (group.size() > 1) {
                dummyNodes.add(insertDummyNode(group, layoutGraph, edgeMap, graphSearch));
            }

            // The node with the new center starts the next run.
            groupCenter = center;
            group.clear();
            group.add(node);

            if (i != 0) {
                break;
            }
        }

        // The group still open after the last node is closed the same way.
        if (group.size() > 1) {
            dummyNodes.add(insertDummyNode(group, layoutGraph, edgeMap, graphSearch));
        }
        return dummyNodes;
    }

    /**
     *
     * 1.按照graph中的节点个数构成网格，并为每个节点在网格中加入一个外扩了边距的圆形障碍物，后续按照网格进行边的疏散排列
     *
     * 2.用这些圆形障碍物代替原有的节点，供力导向布线使用
     */
    private boolean initializeGrid(LayoutGraph layoutGraph)
    {
        int i = OrthogonalEdgeRouter.limit;


        // These fields stay valid until clearState runs after routing.
        this.graph = layoutGraph;

        this.chain = new LinkedItemList();
        this.nodePool = new LinkedItemList();
        this.bounds = new Rectangle2D.Double();
        Rectangle graphBounds = layoutGraph.getBounds();
        this.bounds.setFrame(graphBounds.x, graphBounds.y, graphBounds.width, graphBounds.height);
        // The fixed seed makes the random jitter repeat across layouts of the same graph.
        this.random = new Random2(42L);


        /**
         * 形成一个 gridRows 行 gridColumns 列的网格，格子数约为节点数加一
         */
        int slots = layoutGraph.nodeCount()+1;
        // The grid holds about nodeCount + 1 cells, with columns scaled by the aspect ratio: 8
        // nodes in 300x100 bounds give slots = 9, columns = ceil(3 * 3) = 9 and rows = ceil(9 / 9)
        // = 1.
        this.gridColumns = Math.max(1, (int)Math.ceil(Math.sqrt(slots) * this.bounds.width / this.bounds.height));

        this.gridRows = Math.max(1, (int)Math.ceil((double) slots / this.gridColumns));

        // Cells evenly divide the bounds; in the example above each cell is 33.3 wide and 100
        // high.
        this.cellWidth = (this.bounds.width / this.gridColumns);
        this.cellHeight = (this.bounds.height / this.gridRows);
        this.grid = new ArrayList[this.gridRows][this.gridColumns];
        // Only the initial capacity of each cell list, sized from the average number of nodes per
        // cell; lists grow if more obstacles land in a cell.
        int cellCapacity = 5 + layoutGraph.nodeCount() / (4 * this.gridRows * this.gridColumns);
         /**
         * 初始化网格
         */
        for (int row = this.gridRows - 1; row >= 0; row--) {
            ArrayList[] rowCells = this.grid[row];

            for (int col = this.gridColumns - 1; col >= 0; col--) {

                rowCells[col] = new ArrayList(cellCapacity);
                if (i != 0) {
                    break;
                }
            }

            if (i != 0) {
                break;
            }
        }


        // Node positions are only read here; obstacles are built from the layout as it stands
        // after the delegate ran.
        NodeCursor nodeCursor = layoutGraph.nodeCursor();

        while (nodeCursor.valid())
        {
            Node node = nodeCursor.node();
            NodeLayout nodeLayout = layoutGraph.getLayout(node);
            /**
             * 不改变节点的位置，仅记录节点的空间位置和轮廓界限
             */
            addNodeObstacle(node.index(), nodeLayout.getX(), nodeLayout.getY(), nodeLayout.getWidth(), nodeLayout.getHeight(), this.edgeDistance);
            nodeCursor.next();
            if (i != 0) {
                break;
            }
        }


        // Overlap shrinking runs after all obstacles exist because it compares them in pairs; grid
        // cells keep the membership computed from the unshrunk radius.
        if (this.routeEdges) {
            separateNodeOverlaps();
        }

        // Sets the parameters for the base distance; routeEdge then rescales them per level.
        updateParameters(this.edgeDistance);
        this.stamp = 0;

        // The stamp restarts at 0, and obstacles start with lastStamp -1, so the first query
        // (stamp 1) visits them.
        return layoutGraph != null;
    }

    /**
     * 若两个节点的障碍圆发生重叠，则按比例缩小两者的半径
     */
    private void separateNodeOverlaps()
    {
        int i = OrthogonalEdgeRouter.limit;

        // Compares all pairs once (k > j); a radius can shrink more than once and keeps the
        // smallest value produced by any of its pairs.
        for (int j = 0; j < this.edgeObstacles.size(); j++)
        {
            Obstacle first = (Obstacle)this.edgeObstacles.get(j);
            for (int k = j + 1; k < this.edgeObstacles.size(); k++)
            {
                Obstacle second = (Obstacle)this.edgeObstacles.get(k);


                double distance = Point.distance(first.centerX, first.centerY, second.centerX, second.centerY);


                // Two obstacles overlap when their centers are closer than their base radii plus
                // EDGE_CLEARANCE.
                double minDistance = first.baseRadius + second.baseRadius + EDGE_CLEARANCE;

                if (distance < minDistance) {

                    // Both base radii scale by the same ratio: radii 20 and 30 with centers 40
                    // apart give minDistance 53, ratio about 0.755 and radii 15.1 and 22.6,
                    // leaving a gap of about 2.3.
                    double ratio = distance / minDistance;
                    double firstRadius = first.baseRadius * ratio;

                    double secondRadius = second.baseRadius * ratio;
                    // Taking the minimum keeps an earlier, stronger shrink from being undone by a
                    // milder overlap with another obstacle.
                    first.radius = Math.min(first.radius, firstRadius);
                    second.radius = Math.min(second.radius, secondRadius);
                }
                if (i != 0) {
                    break;
                }
            }
        }
    }

    /**
     *  为节点创建一个外扩了边距的圆形障碍物，并将其加入障碍物列表和网格
     *
     * @param index    节点的index
     * @param x        当前node节点的左边
     * @param y        当前node节点的上边
     * @param width    节点宽度
     * @param height   节点高度
     * @param margin   外扩的边距
     */
    private void addNodeObstacle(int index, double x, double y, double width, double height, double margin)
    {
        // The circle encloses the node box plus margin: a 60x80 node with margin 10 has diagonal
        // 100 and radius 60.
        double radius = Math.sqrt(width * width + height * height) * 0.5D + margin;
        // The obstacle sits at the node center; the fixed extent 2.0 is the strength factor
        // applied in accumulateRepulsion.
        Obstacle obstacle = new Obstacle(index, x + width / 2.0D, y + height / 2.0D, radius, 2.0D);
        this.edgeObstacles.add(obstacle);
        insertIntoGrid(obstacle);
    }

    /**
     * 将障碍圆加入其包围盒覆盖的所有网格中；一个圆可能占有多个相邻的网格，一个网格也可以包含多个圆
     */
    private void insertIntoGrid(Obstacle obstacle)
    {
        int i = OrthogonalEdgeRouter.limit;

        // The circle's bounding square is mapped to cell indexes by truncation and clamped to the
        // grid, so obstacles reaching outside the bounds land in border cells.
        int minCol = Math.max(0, (int) ((obstacle.centerX - obstacle.radius - this.bounds.x) / this.cellWidth));

        int minRow = Math.max(0, (int) ((obstacle.centerY - obstacle.radius - this.bounds.y) / this.cellHeight));

        int maxCol = Math.min(this.gridColumns - 1, (int) ((obstacle.centerX + obstacle.radius - this.bounds.x) / this.cellWidth));

        int maxRow = Math.min(this.gridRows - 1, (int) ((obstacle.centerY + obstacle.radius - this.bounds.y) / this.cellHeight));

        // The obstacle is added to every cell in the clamped range, so one cell can hold several
        // circles and one circle several cells.
        for (int row = minRow; row <= maxRow; row++) {
            ArrayList[] rowCells = this.grid[row];
            for (int col = minCol; col <= maxCol; col++)
            {
                rowCells[col].add(obstacle);

                if (i != 0) {
                    break;
                }
            }
            if (i != 0) {
                return;
            }

        }
    }

    /**
     * 线段(x1,y1)-(x2,y2)是否穿过除源、目标节点以外的障碍物
     * @param sourceNode   不参与检测的节点index
     * @param targetNode   不参与检测的节点index
     */
    private boolean crossesObstacle(double x1,
                                    double y1,
                                    double x2,
                                    double y2,
                                    int sourceNode,
                                    int targetNode)
    {
        int i = OrthogonalEdgeRouter.limit;

        double dx = x2 - x1;
        double dy = y2 - y1;
        double length = Math.sqrt(dx * dx + dy * dy);

        // The cell window covers the segment's box widened by searchRange; the +1 makes the upper
        // bounds exclusive, and they are clamped to the grid size.
        int minCol = (int)Math.floor((Math.min(x1, x2) - this.bounds.x - this.searchRange) / this.cellWidth);
        int minRow = (int)Math.floor((Math.min(y1, y2) - this.bounds.y - this.searchRange) / this.cellHeight);

        int maxCol = (int)Math.floor((Math.max(x1, x2) - this.bounds.x + this.searchRange) / this.cellWidth) + 1;

        int maxRow = (int)Math.floor((Math.max(y1, y2) - this.bounds.y + this.searchRange) / this.cellHeight) + 1;


        minCol = Math.max(0, minCol);
        minRow = Math.max(0, minRow);

        maxCol = Math.min(maxCol, this.grid[0].length);
        maxRow = Math.min(maxRow, this.grid.length);
        // A fresh stamp marks which obstacles this segment has already tested, since one circle
        // can occupy several cells in the window.
        this.stamp += 1;
        boolean crosses = false;

        for (int row = minRow; (row < maxRow) && (!crosses); row++) {
            ArrayList[] rowCells = this.grid[row];
            for (int col = minCol; (col < maxCol) && (!crosses); col++)
            {
                ArrayList cell = rowCells[col];
                for (int k = cell.size() - 1; (k >= 0) && (!crosses); k--)
                {
                    Obstacle obstacle = (Obstacle)cell.get(k);
                    // Obstacles of the edge's own end nodes are ignored, otherwise every edge
                    // would start and end inside an obstacle.
                    if ((obstacle.lastStamp != this.stamp) && (obstacle.nodeIndex != sourceNode) && (obstacle.nodeIndex != targetNode))
                    {
                        obstacle.lastStamp = this.stamp;


                        double offsetX = obstacle.centerX - x1;
                        double offsetY = obstacle.centerY - y1;

                        // Scalar projection of the center onto the segment direction, measured
                        // from (x1, y1).
                        double projection = (offsetX * dx + offsetY * dy) / length;

                        double t = -projection / length;
                        // t * (dx, dy) subtracts the along-segment part, leaving the perpendicular
                        // vector from the infinite line to the center.
                        double perpX = offsetX + t * dx;
                        double perpY = offsetY + t * dy;
                        double perpDistance = Math.sqrt(perpX * perpX + perpY * perpY);

                        if (perpDistance > obstacle.radius)
                        {
                            // 障碍物离所在直线太远
                        }
                        else if (Math.sqrt(offsetX * offsetX + offsetY * offsetY) < obstacle.radius)
                        {
                            // A segment whose start lies inside the circle counts as crossing.
                            crosses = true;
                        }
                        else
                        {
                            offsetX = obstacle.centerX - x2;
                            offsetY = obstacle.centerY - y2;
                            double endDistance = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
                            // The same holds when the end lies inside the circle.
                            if (endDistance < obstacle.radius)
                            {
                                crosses = true;
                            }
                            else if ((projection >= 0.0D) && (projection < length) && (perpDistance < obstacle.radius))
                            {
                                // Otherwise the segment crosses only if the foot of the
                                // perpendicular lies within it: (0,0)-(100,0) against a circle at
                                // (50,5) of radius 10 crosses, while one at (120,5) does not,
                                // since its projection 120 exceeds the length.
                                crosses = true;
                            }
                        }
                    }
                }
            }


        }
        return crosses;
    }

    /**
     * 根据边距离更新弹簧模型的各项参数
     */
    private void updateParameters(double distance)
    {
        // Example for distance 10: idealLength 2.0, maxSpeed 6, repulsionSq 400, minDistSq 25 and
        // searchRange 120.
        this.idealLength = (1.5D + distance * 0.05D);
        // Also stores the distance, which is how routeEdge's scaled values reach edgeDistance.
        this.edgeDistance = distance;
        this.maxSpeed = (distance * 0.6D);
        this.minSpeed = 0.1D;
        this.repulsionSq = (2.0D * distance);
        this.repulsionSq *= this.repulsionSq;
        this.minDistSq = (0.5D * distance);
        this.minDistSq *= this.minDistSq;
        this.searchRange = (2.0D * distance + 100.0D);
    }

    private void clearState()
    {
        // Routing state goes away here; routeEdge cannot run again until initializeGrid rebuilds
        // it.
        this.graph = null;
        this.chain = null;
        this.grid = null;
        this.nodePool = null;
    }

    private void routeEdge(Edge edge)
    {
        int i = OrthogonalEdgeRouter.limit;

        Node source = edge.source();
        Node target = edge.target();

        // Stored in fields so the obstacle queries can skip the edge's own nodes.
        this.sourceIndex = source.index();
        this.targetIndex = target.index();

        // The edge path is edited in place: it is cleared and refilled with the routed bends at
        // the end.
        EdgePath edgePath = this.graph.getEdgePath(edge);
        this.chain.clear();

        Point startOffset = edgePath.target();
        NodeLayout targetLayout = this.graph.getLayout(target);

        // The chain runs from the target end to the source end: the first point is built from the
        // target layout and the target port offset, the last from the source layout and the source
        // port offset, and bends are prepended in reverse.
        Point startPoint = new Point(targetLayout.getX() + targetLayout.getWidth() * 0.5D + startOffset.x, targetLayout.getY() + targetLayout.getHeight() * 0.5D + startOffset.y);


        Point endOffset = edgePath.source();
        NodeLayout sourceLayout = this.graph.getLayout(source);

        Point endPoint = new Point(sourceLayout.getX() + sourceLayout.getWidth() * 0.5D + endOffset.x, sourceLayout.getY() + sourceLayout.getHeight() * 0.5D + endOffset.y);

        // Routing starts six levels coarse: the distance is multiplied by 2^6 = 64, so distance 10
        // becomes 640 and searchRange becomes 1380 for the crossing test.
        int level = 6;
        double originalDistance = this.edgeDistance;
        this.edgeDistance *= (1 << level);
        updateParameters(this.edgeDistance);
        this.energy = 0.0D;


        // The chain is rebuilt from scratch for this edge; its nodes come from the pool when
        // available.
        SpringNode startNode = allocateNode(startPoint.x, startPoint.y);
        startNode.edgeRef = this.chain.appendNode(startNode);
        boolean crossing;
        if (edgePath.pointCount() > 0)
        {
            Point lastAdded = new Point(startPoint.x, startPoint.y);
            // Bends are visited from last to first and prepended, so they end up in their original
            // order in front of the target endpoint.
            for (int k = edgePath.pointCount() - 1; k >= 0; k--)
            {
                Point bend = edgePath.pointAt(k);
                // With routeEdges set, a bend is kept only if it lies at least originalDistance +
                // 20 from the last kept point, starting from the target endpoint: for distance 10,
                // bends closer than 30 are dropped.
                if ((!this.routeEdges) || (Point.distance(lastAdded, bend) >= originalDistance + 20.0D))
                {

                    SpringNode bendNode = allocateNode(bend.x, bend.y);
                    bendNode.edgeRef = this.chain.prependNode(bendNode);
                    lastAdded = bend;
                }
                if (i != 0) {
                    break;
                }
            }
        }

        SpringNode endNode = allocateNode(endPoint.x, endPoint.y);
        // After this prepend the chain reads source endpoint, kept bends in path order, target
        // endpoint.
        endNode.edgeRef = this.chain.prependNode(endNode);

        crossing = false;

        // forceRoute sends every edge it handles into the simulation even when no segment crosses
        // an obstacle.
        if (this.forceRoute) {
            crossing = true;
        }
        else {
            ListCell firstCell = this.chain.firstNode();
            ListCell lastCell = this.chain.lastNode();

            // Tests consecutive pairs and stops at the first crossing segment; an edge with no
            // crossing skips the simulation and keeps its thinned bends.
            for (ListCell cell = firstCell; cell != lastCell; cell = cell.next()) {

                SpringNode from = (SpringNode)cell.value();
                SpringNode to = (SpringNode)cell.next().value();

                crossing = crossesObstacle(from.x, from.y, to.x, to.y, this.sourceIndex, this.targetIndex);

                if (crossing)
                    break;
                if (i != 0) {
                    break;
                }
            }
        }

        if (crossing) {

            // Refines until the chain has at least 8 nodes or the level reaches 0: a straight
            // 500-long edge with distance 10 gets 1 node at level 5 (320), 2 more at level 4 (160)
            // and 4 more at level 3 (80), which gives 9 nodes.
            while (this.chain.size() < 8)
            {
                if (level <= 0)
                {
                    break;
                }
                level--;
                this.edgeDistance = (originalDistance * (1 << level));

                updateParameters(this.edgeDistance);
                subdivideChain(this.edgeDistance);
                if (i != 0)
                {
                    break;
                }
            }


            // Scratch vector that computeForce fills and moveNode reads for each node in turn.
            Offset offset = new Offset();

            // Interior nodes restart with the current ideal length as speed, and energy is reset
            // to match.
            initializeSprings(this.idealLength);

            boolean firstRound = true;
            // The coarsening loop always starts from scale 1 or more, even when refinement went
            // down to level 0.
            int scale = Math.max(level, 1);

            // Rounds stop once the scaled distance is no longer above the larger of 10 and 0.2 *
            // originalDistance: with distance 10, the scale drops until 10 * 2^scale is at most
            // 10.
            double minDistance = Math.max(10.0D, originalDistance * 0.2D);

            while (originalDistance * (1 << scale) > minDistance)
            {
                if (scale < 0) {


                    break;
                }

                // The first round uses the parameters and chain left by refinement; later rounds
                // rescale, subdivide to the finer spacing and reset the springs.
                if (!firstRound) {
                    this.edgeDistance = (originalDistance * (1 << scale));
                    updateParameters(this.edgeDistance);
                    subdivideChain(this.edgeDistance);

                    initializeSprings(this.idealLength);
                }

                firstRound = false;
                scale--;

                // Finer rounds get more steps: 150 at scale 0, 110 at scale 2 and 50 at scale 5.
                int maxSteps = 150 - scale * 20;
                // 前30步不检查能量，之后每步检查能量并消耗步数
                int warmupSteps = 30;
                while (true)
                {
                    // The first 30 steps run without any checks; after that, each step uses up one
                    // of maxSteps and the round also ends early once the energy is low enough.
                    if (warmupSteps-- <= 0)
                    {
                        if (maxSteps-- <= 0)
                        {
                            break;
                        }

                        // The threshold is per chain node: at scale 2, the round ends once the
                        // average squared speed drops below 4.8.
                        if (this.energy / this.chain.size() < MAX_LENGTH_FACTOR * (scale + 2))
                        {
                            break;
                        }
                    }


                    // A chain of only its two endpoints has nothing to move.
                    if (this.chain.size() > 2) {

                        ListCell lastCell = this.chain.lastNode();

                        // accumulateRepulsion only adds to a previous node's force, so the first
                        // node's force must be zeroed before the pass.
                        SpringNode first = (SpringNode)this.chain.firstNode().value();
                        first.forceY = (first.forceX = first.mass = 0.0D);
                        ListCell cell;
                        // Each interior node ends up with the obstacle force of both adjacent
                        // segments: its own segment sets its force, and the next segment adds to
                        // it.
                        for (cell = this.chain.firstNode().next(); cell != null; cell = cell.next())
                        {
                            accumulateRepulsion((SpringNode)cell.value());
                            if (i != 0) {
                                break;
                            }
                        }

                        // All moves are computed before any node is advanced, so each node's force
                        // uses the positions from the start of the step.
                        for (cell = this.chain.firstNode().next(); cell != lastCell; cell = cell.next())
                        {
                            SpringNode springNode = (SpringNode)cell.value();

                            double force = computeForce(springNode, offset);
                            moveNode(springNode, offset, force);
                            if (i != 0) {
                                break;
                            }
                        }

                        // Positions are applied in a separate pass for the same reason; the
                        // endpoints never move.
                        for (cell = this.chain.firstNode().next(); cell != lastCell; cell = cell.next()) {

                            advanceNode((SpringNode) cell.value());
                            if (i != 0) {
                                break;
                            }
                        }
                    }

                    // With fewer than three nodes, maxSteps is set to zero so the round ends right
                    // after warm-up.
                    if (this.chain.size() < 3)
                    {
                        maxSteps = 0;
                    }
                }
            }
        }

        // The path is cleared even when nothing was simulated, so the result is the thinned or
        // simulated chain.
        edgePath.clear();

        if (this.chain.size() > 2)
        {
            smoothPath();

            ListCell lastCell = this.chain.lastNode();

            // Only interior nodes become bends, in source-to-target order; the endpoints are given
            // by the ports, and a two-node chain yields a straight edge.
            for (ListCell cell = this.chain.firstNode().next(); cell != lastCell; cell = cell.next()) {

                SpringNode springNode = (SpringNode)cell.value();
                edgePath.addPoint(springNode.x, springNode.y);

                if (i != 0) {
                    return;
                }
            }
        }

        // All chain nodes go back to the pool, and the distance returns to its value at entry.
        recycleChain();
        this.edgeDistance = originalDistance;
    }

    /**
     * 去除与前后两点几乎共线的中间点
     */
    private void smoothPath()
    {
        int i = OrthogonalEdgeRouter.limit;

        if (this.chain.size() < 3) {
            return;
        }

        // Slides a window of three points along the chain: first, middle and current.
        ListCell cell = this.chain.firstNode();

        SpringNode first = (SpringNode)cell.value();
        double firstX = first.x;
        double firstY = first.y;


        cell = cell.next();
        SpringNode middle = (SpringNode)cell.value();
        double middleX = middle.x;
        double middleY = middle.y;


        for (cell = cell.next(); cell != null; cell = cell.next())
        {
            SpringNode current = (SpringNode)cell.value();

            double dx = middleX - firstX;
            double dy = middleY - firstY;
            double currentX = current.x;
            double currentY = current.y;

            double offsetX = currentX - firstX;
            double offsetY = currentY - firstY;
            // t projects current onto the line through first and middle; if first and middle
            // coincide, the result is NaN, the test below is false and the point is kept.
            double t = -(offsetX * dx + offsetY * dy) / (dx * dx + dy * dy);

            double perpX = offsetX + t * dx;
            double perpY = offsetY + t * dy;

            // A middle point is dropped when current lies within 0.5 of the line through first and
            // middle: first (0,0), middle (10,0) and current (20,0.3) give 0.09 < 0.25, so (10,0)
            // goes.
            if (perpX * perpX + perpY * perpY < 0.25D) {

                // cell.prev() is the middle cell; first stays put, so a straight run collapses to
                // its two ends.
                recycleNode((SpringNode)this.chain.removeNode(cell.prev()));
                middleX = currentX;
                middleY = currentY;

            }
            else
            {

                // After a kept point the window advances by one.
                firstX = middleX;
                firstY = middleY;
                middleX = currentX;
                middleY = currentY;
            }

            if (i != 0) {
                break;
            }

        }

    }

    private SpringNode allocateNode(double x, double y)
    {
        // A pooled node is reset before reuse so no speed or force carries over from an earlier
        // edge.
        if (this.nodePool.size() > 0)
        {
            SpringNode springNode = (SpringNode)this.nodePool.pollFirst();
            springNode.reset();
            springNode.x = x;
            springNode.y = y;
            return springNode;
        }

        return new SpringNode(x, y);
    }

    private void recycleNode(SpringNode springNode)
    {
        // Returned nodes go to the front of the pool and are reused first.
        this.nodePool.offerFirst(springNode);
    }

    private void recycleChain()
    {
        // Moves the whole chain into the pool in one call, which leaves the chain empty for the
        // next edge.
        this.nodePool.transferFrom(this.chain);
    }

    private void initializeSprings(double speed)
    {
        int i = OrthogonalEdgeRouter.limit;


        ListCell lastCell = this.chain.lastNode();

        // Only interior nodes are reset; the fixed endpoints keep their state.
        for (ListCell cell = this.chain.firstNode().next(); cell != lastCell; cell = cell.next()) {

            SpringNode springNode = (SpringNode)cell.value();
            springNode.reset();
            springNode.speed = speed;

            if (i != 0) return;

            if (i != 0) {
                break;
            }
        }

        // Energy starts at 2.4 plus the squared speed of each interior node: 9 nodes at speed 5.5
        // give 2.4 + 7 * 30.25 = 214.15.
        this.energy = (2.4D + (this.chain.size() - 2) * (speed * speed));
    }

    private void subdivideChain(double maxLength)
    {
        int i = OrthogonalEdgeRouter.limit;

        // New nodes go before the current cell, and cell.next() then moves past them, so freshly
        // inserted nodes are not subdivided again in the same pass.
        for (ListCell cell = this.chain.firstNode().next(); cell != null; cell = cell.next()) {

            subdivideSegment((SpringNode)cell.prev().value(), (SpringNode)cell.value(), maxLength);
            if (i != 0) {
                break;
            }

        }
    }

    private void subdivideSegment(SpringNode from, SpringNode to, double maxLength)
    {
        int i = OrthogonalEdgeRouter.limit;

        double dx = to.x - from.x;
        double dy = to.y - from.y;

        double length = Math.sqrt(dx * dx + dy * dy);

        if (length > maxLength)
        {
            // Inserts ceil(length / maxLength) - 1 evenly spaced nodes, capped at 10: length 250
            // with maxLength 80 gets 3 nodes 62.5 apart, and a very long segment can stay longer
            // than maxLength.
            int count = Math.min(10, (int)Math.ceil(length / maxLength) - 1);


            double stepX = dx / (count + 1);
            double stepY = dy / (count + 1);
            double x = from.x + stepX;
            double y = from.y + stepY;

            for (int k = 0; k < count; k++)
            {
                SpringNode springNode = allocateNode(x, y);
                // insertBefore uses the target node's own cell, so the inserted nodes keep order
                // between from and to.
                springNode.edgeRef = this.chain.insertBefore(springNode, to.edgeRef);
                x += stepX;
                y += stepY;
                if (i != 0) {
                    break;
                }

            }
        }
    }

    private void accumulateRepulsion(SpringNode node)
    {
        int i = OrthogonalEdgeRouter.limit;

        // One stamp per segment, so an obstacle stored in several cells adds its force once.
        this.stamp += 1;
        SpringNode prev = (SpringNode)node.edgeRef.prev().value();

        double sumX = 0.0D;
        double sumY = 0.0D;
        double dx = node.x - prev.x;
        double dy = node.y - prev.y;

        double length = Math.sqrt(dx * dx + dy * dy);

        // A segment shorter than 1e-6 gets no obstacle force; its node's force is set to zero and
        // the previous node is left unchanged.
        if (length > 1.0E-06D)
        {
            double inverse = 1.0D / length;
            double ux = dx * inverse;
            double uy = dy * inverse;

            // Same widened and clamped cell window as crossesObstacle.
            int minCol = (int)Math.floor((Math.min(prev.x, node.x) - this.bounds.x - this.searchRange) / this.cellWidth);

            int minRow = (int)Math.floor((Math.min(prev.y, node.y) - this.bounds.y - this.searchRange) / this.cellHeight);

            int maxCol = (int)Math.floor((Math.max(prev.x, node.x) - this.bounds.x + this.searchRange) / this.cellWidth) + 1;

            int maxRow = (int)Math.floor((Math.max(prev.y, node.y) - this.bounds.y + this.searchRange) / this.cellHeight) + 1;

            minCol = Math.max(0, minCol);
            minRow = Math.max(0, minRow);

            maxCol = Math.min(maxCol, this.grid[0].length);

            maxRow = Math.min(maxRow, this.grid.length);

            for (int row = minRow; row < maxRow; row++) {
                ArrayList[] rowCells = this.grid[row];
                for (int col = minCol; col < maxCol; col++) {

                    ArrayList cell = rowCells[col];
                    for (int k = cell.size() - 1; k >= 0; k--) {

                        Obstacle obstacle = (Obstacle)cell.get(k);

                        // The edge's own end nodes exert no force, just as they block nothing in
                        // crossesObstacle.
                        if ((obstacle.lastStamp != this.stamp) && (obstacle.nodeIndex != this.sourceIndex) && (obstacle.nodeIndex != this.targetIndex))
                        {
                            obstacle.lastStamp = this.stamp;
                            double prevOffsetX = obstacle.centerX - prev.x;
                            double prevOffsetY = obstacle.centerY - prev.y;
                            double prevDistance = Math.sqrt(prevOffsetX * prevOffsetX + prevOffsetY * prevOffsetY);
                            double nodeOffsetX = obstacle.centerX - node.x;
                            double nodeOffsetY = obstacle.centerY - node.y;
                            double nodeDistance = Math.sqrt(nodeOffsetX * nodeOffsetX + nodeOffsetY * nodeOffsetY);


                            // Obstacles are skipped only when the segment is shorter than
                            // searchRange and both of its ends lie more than searchRange beyond
                            // the circle.
                            if ((length >= this.searchRange) || (prevDistance <= this.searchRange + obstacle.radius) || (nodeDistance <= this.searchRange + obstacle.radius))
                            {


                                // projection is the position of the center's foot along the
                                // segment, measured from prev; the perpendicular vector below
                                // points from the line to the center.
                                double projection = (prevOffsetX * dx + prevOffsetY * dy) / length;


                                double t = -projection / length;

                                double perpX = prevOffsetX + t * dx;
                                double perpY = prevOffsetY + t * dy;
                                double perpDistance = Math.sqrt(perpX * perpX + perpY * perpY);

                                double normalX;
                                double normalY;
                                // A center on the line gives no direction, so the segment normal
                                // (uy, -ux) is used and the distance set to a small positive
                                // value.
                                if (perpDistance == 0.0D)
                                {
                                    // 障碍物中心在线段所在直线上时，取线段的法向
                                    normalX = uy;
                                    // In the general case the normal is the perpendicular vector
                                    // reversed and normalised, pointing away from the obstacle
                                    // center.
                                    normalY = -ux;
                                    perpDistance = 1.0E-05D;
                                    if (i != 0) {
                                        double normalScale = -1.0D / perpDistance;
                                        normalX = perpX * normalScale;
                                        normalY = perpY * normalScale;
                                    }
                                } else {
                                    double normalScale = -1.0D / perpDistance;
                                    normalX = perpX * normalScale;
                                    normalY = perpY * normalScale;
                                }

                                double startAlong;


                                // startAlong and endAlong become the signed positions of prev and
                                // node relative to the foot of the perpendicular, and perpDistance
                                // is reduced to the clearance from the circle rather than from the
                                // center.
                                if (perpDistance > 0.0D)
                                {
                                    // When the foot falls before prev, distances are measured from
                                    // where the line from the center to prev leaves the circle,
                                    // scaling both terms by (1 - radius / prevDistance).
                                    if (projection < 0.0D) {
                                        if (obstacle.radius < prevDistance) {
                                            startAlong = -projection + projection * obstacle.radius / prevDistance;
                                            perpDistance *= (1.0D - obstacle.radius / prevDistance);
                                        }
                                        else
                                        {
                                            // If prev lies inside the circle, the clearance is
                                            // reduced to near zero, which makes the resulting push
                                            // very large.
                                            startAlong = -projection + projection * 0.999999D;
                                            perpDistance *= 1.0000000000287557E-06D;
                                        }
                                    }
                                    else if (projection > length) {
                                        // The same treatment applies with node when the foot falls
                                        // beyond the segment's end.
                                        if (obstacle.radius < nodeDistance) {
                                            startAlong = -projection + (projection - length) * obstacle.radius / nodeDistance;
                                            perpDistance *= (1.0D - obstacle.radius / nodeDistance);

                                        }
                                        else
                                        {
                                            startAlong = -projection + (projection - length) * 0.999999D;
                                            perpDistance *= 1.0000000000287557E-06D;
                                        }
                                    }
                                    else
                                    {
                                        // With the foot inside the segment, the circle's radius is
                                        // simply subtracted from the perpendicular distance, or
                                        // the distance is reduced to near zero when the line
                                        // passes through the circle.
                                        startAlong = -projection;
                                        if (obstacle.radius < perpDistance)
                                        {
                                            perpDistance -= obstacle.radius;

                                        }
                                        else
                                        {
                                            perpDistance *= 1.0000000000287557E-06D;
                                            if (i != 0) {
                                                perpDistance = 1.0E-07D * (perpDistance + obstacle.radius);
                                                startAlong = -projection;
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    perpDistance = 1.0E-07D * (perpDistance + obstacle.radius);
                                    startAlong = -projection;
                                }

                                // The segment spans from startAlong to startAlong + length along
                                // the line.
                                double endAlong = startAlong + length;

                                double perpSq = perpDistance * perpDistance;
                                double startSq = startAlong * startAlong;
                                double endSq = endAlong * endAlong;

                                double startDistance = Math.sqrt(startSq + perpSq);
                                double endDistance = Math.sqrt(endSq + perpSq);
                                // Closed-form integral of an inverse-square field along the
                                // segment: along the line it is extent * (1/r_start - 1/r_end),
                                // and across it extent * d * (s/(d^2 r)) evaluated between both
                                // ends.
                                double alongForce = obstacle.extent * (1.0D / startDistance - 1.0D / endDistance);
                                double normalForce = obstacle.extent * (perpDistance * (endAlong / (perpSq * endDistance) - startAlong / (perpSq * startDistance)));

                                // Both parts are projected back onto the segment direction and the
                                // outward normal and summed over all nearby obstacles.
                                sumX += ux * alongForce + normalX * normalForce;
                                sumY += uy * alongForce + normalY * normalForce;
                            }
                        }
                        if (i != 0) {
                            break;
                        }
                    }

                    if (i != 0) {
                        break;
                    }
                }
                if (i != 0) {
                    break;
                }

            }

            // The segment's total force is shared by both of its ends: added to prev and assigned
            // to node.
            prev.forceX += sumX;
            prev.forceY += sumY;
        }

        node.forceX = sumX;
        node.forceY = sumY;
    }

    private double computeForce(SpringNode node, Offset offset)
    {
        SpringNode prev = (SpringNode)node.edgeRef.prev().value();

        // Spring pull toward the previous neighbour, weighted by 3.
        double forceX = prev.x - node.x;
        double forceY = prev.y - node.y;


        forceX *= 3.0D;
        forceY *= 3.0D;

        // Interior nodes always have a next neighbour, since the callers stop before the last
        // cell.
        SpringNode next = (SpringNode)node.edgeRef.next().value();

        double nextDx = next.x - node.x;
        double nextDy = next.y - node.y;

        // With node at (0,0), prev at (-10,0) and next at (10,2), the spring pulls give (0, 6)
        // before obstacle force and jitter are added.
        forceX += nextDx * 3.0D;
        forceY += nextDy * 3.0D;


        forceX += node.forceX;
        forceY += node.forceY;


        // Jitter from random.nextDouble(-0.5, 0.5) on both axes helps a node move off a balanced
        // position.
        forceX += this.random.nextDouble(-0.5D, 0.5D);

        forceY += this.random.nextDouble(-0.5D, 0.5D);

        // The raw force vector goes into offset; the returned value is its length, which moveNode
        // uses only to normalise.
        offset.offsetX = forceX;
        offset.offsetY = forceY;

        return Math.sqrt(forceX * forceX + forceY * forceY);
    }

    private void moveNode(SpringNode node, Offset offset, double length)
    {
        int i =  OrthogonalEdgeRouter.limit;

        // A force of 1e-5 or less leaves the node's state unchanged, which also avoids dividing by
        // a near-zero length.
        if (length > 1.0E-05D)
        {
            node.prevLength = node.length;
            node.prevX = node.vx;
            node.prevY = node.vy;
            node.vx = offset.offsetX;
            node.vy = offset.offsetY;
            node.length = length;

            // Cosine between the new and the previous force directions, in [-1, 1].
            double cosine = node.vx * node.prevX + node.vy * node.prevY;


            cosine /= node.length * node.prevLength;

            // The node's old squared speed is removed from the energy here and its new one added
            // after clamping.
            this.energy -= node.speed * node.speed;

            // damping holds the previous cosine: if it has the same sign as the current one the
            // speed grows by 0.45 * cosine, otherwise it changes by 0.15 * cosine, so a node whose
            // direction keeps flipping slows down. Example: speed 2, cosine -1, previous cosine
            // 0.5 gives 1.85.
            if (node.damping * cosine > 0.0D) {

                node.speed += cosine * 0.45D;

                if (i != 0)
                    node.speed += cosine * 0.15D;
            }
            else
            {
                node.speed += cosine * 0.15D;
            }

            // Speed stays within [minSpeed, maxSpeed], which updateParameters sets from the
            // current distance.
            if (node.speed > this.maxSpeed)
            {
                node.speed = this.maxSpeed;
            }
            else if (node.speed < this.minSpeed) {
                node.speed = this.minSpeed;
            }
            this.energy += node.speed * node.speed;
            // The current cosine becomes the reference for the next step.
            node.damping = cosine;
        }
    }

    private void advanceNode(SpringNode node)
    {
        if (node.length > 0.0D) {
            // The step length equals the node's speed, whatever the force magnitude, because the
            // force vector is divided by its own length.
            double factor = node.speed / node.length;
            if (factor > 0.0D) {
                node.x += factor * node.vx;
                node.y += factor * node.vy;
            }
        }
    }

    public LayouterKeys getCoreLayouter()
    {
        return this.delegate;
    }

    public void setCoreLayouter(LayouterKeys layouter)
    {
        this.delegate = layouter;
    }

    public double getEdgeDistance()
    {
        return this.edgeDistance;
    }

    public void setEdgeDistance(double edgeDistance)
    {
        this.edgeDistance = edgeDistance;
    }

    public boolean getPreserveBends()
    {
        return this.preserveBends;
    }

    public void setPreserveBends(boolean preserveBends)
    {
        this.preserveBends = preserveBends;
    }

    public boolean getForceRoute()
    {
        return this.forceRoute;
    }

    public void setForceRoute(boolean forceRoute)
    {
        this.forceRoute = forceRoute;
    }

    public DelegatingLayouter createExpander()
    {
        // Returns a new expander with no delegate set; its layouter is chosen through
        // setCoreLayouter.
        return new NodeExpander();
    }

    /**
     * 按边距临时放大每个节点，调用自身的delegate进行布局，然后恢复节点原有的大小
     */
    private final class NodeExpander
            implements DelegatingLayouter
    {
        /**
         * Layouter reported by getCoreLayouter and checked in canLayout.
         */
        private LayouterKeys delegate;

        private NodeExpander()
        {
        }

        public boolean canLayout(LayoutGraph layoutGraph)
        {
            // With no delegate the expander accepts any graph.
            return (this.delegate == null) || (this.delegate.canLayout(layoutGraph));
        }

        public void doLayout(LayoutGraph layoutGraph)
        {
            int i = OrthogonalEdgeRouter.limit;


            LayouterKeys layouter = getDelegate();
            if (layouter != null)
            {
                // Original sizes are stored at index 2 * node.index() for width and the next slot
                // for height, so node indexes must lie below nodeCount.
                double[] sizes = new double[2 * layoutGraph.nodeCount()];

                NodeCursor nodeCursor = layoutGraph.nodeCursor();

                while (nodeCursor.valid())
                {
                    int j = nodeCursor.node().index() << 1;

                    NodeLayout nodeLayout = layoutGraph.getLayout(nodeCursor.node());

                    sizes[(j++)] = nodeLayout.getWidth();
                    sizes[j] = nodeLayout.getHeight();

                    // Each node becomes a square of side diagonal + 2.5 * edgeDistance: a 30x40
                    // node with edgeDistance 10 becomes 75x75.
                    double size = Math.sqrt(nodeLayout.getWidth() * nodeLayout.getWidth() + nodeLayout.getHeight() * nodeLayout.getHeight()) + OrganicEdgeRouter.this.edgeDistance * 2.5D;


                    double centerX = nodeLayout.getX() + nodeLayout.getWidth() * 0.5D;
                    double centerY = nodeLayout.getY() + nodeLayout.getHeight() * 0.5D;

                    // The square keeps the node's center, so the inflated layout overlaps the
                    // original box.
                    nodeLayout.setSize(size, size);
                    nodeLayout.setLocation(centerX - size * 0.5D, centerY - size * 0.5D);

                    nodeCursor.next();

                    if (i != 0) {
                        break;
                    }
                }

                // The layouter works on the inflated nodes, so it keeps that extra space around
                // each node.
                layouter.doLayout(layoutGraph);
                NodeCursor restoreCursor = layoutGraph.nodeCursor();

                while (restoreCursor.valid())
                {
                    int k = restoreCursor.node().index() << 1;

                    NodeLayout nodeLayout = layoutGraph.getLayout(restoreCursor.node());

                    // The center is read after the layouter ran, so the node keeps any move it
                    // made.
                    double centerX = nodeLayout.getX() + nodeLayout.getWidth() * 0.5D;
                    double centerY = nodeLayout.getY() + nodeLayout.getHeight() * 0.5D;

                    // Original width and height are restored around that center.
                    nodeLayout.setSize(sizes[k], sizes[(k + 1)]);
                    nodeLayout.setLocation(centerX - sizes[k] * 0.5D, centerY - sizes[(k + 1)] * 0.5D);

                    restoreCursor.next();
                    if (i != 0)
                        break;
                }
            }
        }

        public LayouterKeys getCoreLayouter()
        {
            return this.delegate;
        }

        public void setCoreLayouter(LayouterKeys layouter)
        {
            this.delegate = layouter;
        }
    }

    /**
     * Mutable pair that computeForce writes and moveNode reads, reused instead of allocating a
     * vector per node.
     */
    static class Offset
    {
        public double offsetX;
        public double offsetY;
    }

    /**
     * A point of the edge chain carrying its position, its last two force directions and the speed
     * used to step it.
     */
    static class SpringNode
    {
        /**
         * Step length applied by advanceNode; clamped in moveNode.
         */
        public double speed;
        public double x;
        public double y;
        /**
         * Latest force vector from computeForce, not normalised; length holds its magnitude.
         */
        public double vx;
        public double vy;
        public double length;
        public double prevLength;
        /**
         * Cosine from the previous moveNode call, used to decide whether the node accelerates.
         */
        public double damping;
        /**
         * The chain cell that holds this node, used for neighbour lookups and as the anchor for
         * insertBefore.
         */
        public ListCell edgeRef;
        public double prevX;
        public double prevY;
        /**
         * Obstacle force collected by accumulateRepulsion in the current step.
         */
        public double forceX;
        public double forceY;
        public double mass;

        public SpringNode(double x, double y)
        {
            reset();
            this.x = x;
            this.y = y;
        }

        public void reset()
        {
            // mass is only ever zeroed in the shown code.
            this.mass = (this.forceX = this.forceY = 0.0D);
            // Lengths start tiny but nonzero so the first cosine in moveNode does not divide by
            // zero.
            this.prevLength = (this.length = 1.0E-06D);
            this.damping = 0.1D;
            this.vx = (this.prevX = 0.0D);
            // The previous direction (0, 1e-6) makes the first cosine equal vy / length, that is,
            // the new force's vertical direction component.
            this.vy = (this.prevY = 1.0E-06D);
            this.speed = 0.0D;
        }
    }

    static class Obstacle {
        public int lastStamp;
        public double centerX;
        public double centerY;
        public double radius;
        public int nodeIndex;
        public double extent;
        /**
         * Radius from addNodeObstacle before any shrinking; separateNodeOverlaps scales this
         * value, not the shrunk one.
         */
        public double baseRadius;
        public double pad;
        public double spacing;

        public Obstacle(int nodeIndex, double centerX, double centerY, double radius, double extent)
        {
            this.centerX = centerX;
            this.centerY = centerY;
            this.nodeIndex = nodeIndex;
            this.radius = radius;
            this.baseRadius = radius;
            this.extent = extent;
            // -1 never equals a stamp that a query uses, since stamps are incremented from 0
            // before use.
            this.lastStamp = -1;
        }
    }

    /**
     * Orders obstacles by radius, largest first.
     */
    static class RadiusComparator
            implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            Obstacle first = (Obstacle)o1;
            Obstacle second = (Obstacle)o2;

            // Larger radius sorts earlier, and equal radii compare as 0.
            if (first.radius < second.radius)
                return 1;
            if (first.radius > second.radius) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Orders nodes by center x and then y; used by collectEdgeGroups to bring equal centers
     * together.
     */
    static class PositionComparator implements Comparator
    {
        private LayoutGraph graph;

        PositionComparator(LayoutGraph graph)
        {
            this.graph = graph;
        }

        public int compare(Object o1, Object o2) {
            Node first = (Node)o1;
            Node second = (Node)o2;
            Point firstCenter = this.graph.getCenter(first);
            Point secondCenter = this.graph.getCenter(second);

            // Compares by x first; y only separates nodes in the same column.
            if (firstCenter.getX() < secondCenter.getX())
                return -1;
            if (firstCenter.getX() > secondCenter.getX()) {
                return 1;
            }

            if (firstCenter.getY() < secondCenter.getY())
                return -1;
            if (firstCenter.getY() > secondCenter.getY()) {
                return 1;
            }

            // Equal centers compare as 0, which is the condition that puts nodes in one group.
            return 0;
        }
    }
}
