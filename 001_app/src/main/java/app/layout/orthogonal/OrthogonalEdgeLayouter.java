package app.layout.orthogonal;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.geometry.Point;
import app.graph.Cursor;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.AbstractLayouter;
import app.layout.DelegatingLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.LayouterKeys;
import app.layout.NodeLayout;
import app.util.DataFactory;
import app.util.GraphFactory;
import app.util.GraphHider;
import app.util.GraphSearch;

/**
 * Provides functionality that supports routing of edges between nodes using the OrthogonalEdgeRouter.
 */
public class OrthogonalEdgeLayouter extends AbstractLayouter
{
    private static final boolean debug = false;
    
    private int maxGridSize = 1000;   

    /**
     * Creates an OrthogonalEdgeLayouter instance.
     * @param delegate The LayouterKeys delegate.
     */
    public OrthogonalEdgeLayouter(LayouterKeys delegate)
    {
        setDelegate(delegate);
    }


    public boolean canLayout(LayoutGraph graph)
    {
        return getDelegate().canLayout(graph);
    }

    
    /**
     * Sets the maximum grid size.
     * @param maxGridSize The max grid size.
     */
    public void setMaxGridSize(int maxGridSize)
    {
        this.maxGridSize = maxGridSize;
    }


    /**
     * Gets the maximum grid size.
     * @return The max grid size.
     */
    public int getMaxGridSize()
    {
        return maxGridSize;
    }


    /**
     * Routes the edges partition by partition if the graph is large enough,
     * otherwise simply calls the delegate.
     * @param graph The graph.
     */
    public void doLayout(LayoutGraph graph) 
    {
        OrthogonalEdgeRouter orthogonalEdgeRouter = findOrthogonalRouter();
        if(orthogonalEdgeRouter == null)
        {
            throw new IllegalStateException("No OrthogonalEdgeRouter in coreLayouter");
        }
        
        if(!canUseOrthogonalRouter(graph, orthogonalEdgeRouter))
        {
            // cannot use the subdivision, just call the original edge router
            getDelegate().doLayout(graph);
            return;
        }

        // Place nodes on a grid using subdivision. 
        NodeMap subdivisionMarker = graph.newNodeMap();
        // The starting tile limit is a quarter of the grid size but at most 200; with the default
        // maxGridSize of 1000 it is 200, and the search below doubles it to 400, 800 and 1600.
        final int PARTITION_LIMIT = Math.min(getMaxGridSize() / 4, 200);
        
        // Find the best grid to use when using orthogonal edge router
        Set mainRectangles = null;        
        int bestRectangleCount = Integer.MAX_VALUE;
        int bestPartitionLimit = PARTITION_LIMIT;
        int partitionLimit;
        // Each candidate limit is scored by how few merged grid rectangles it yields; a limit only
        // wins if the average nodes per tile is also below the best rectangle count so far, which
        // keeps tiles from growing too full.
        for(partitionLimit = PARTITION_LIMIT; partitionLimit <= Math.max(PARTITION_LIMIT, 2000); partitionLimit *= 2)
        {
            int partitionCount = assignTracks(graph, subdivisionMarker, partitionLimit);
            // Integer division; assignTracks always returns at least one tile, so this cannot
            // divide by zero.
            int averagePartitionLoad = graph.nodeCount() / partitionCount;
            Set rectangles = findBestGrid(graph, subdivisionMarker);
            if(OrthogonalEdgeRouter.guard != 0)
            {
                mainRectangles = rectangles;
                break;
            }
            
            // don't allow lots of items in a partition
            if(rectangles != null && 
               rectangles.size() < bestRectangleCount &&
               averagePartitionLoad < bestRectangleCount)
            {
                bestRectangleCount = rectangles.size();
                bestPartitionLimit = partitionLimit;
            }
        }
        
        // When the search runs to the end, partitionLimit has doubled past its bound, so this
        // value is replaced by the real tile count below before it is used.
        int tileCount = partitionLimit;
        if(OrthogonalEdgeRouter.guard == 0)
        {
            // Place nodes on a grid using subdivision. 
            tileCount = assignTracks(graph, subdivisionMarker, bestPartitionLimit);
            mainRectangles = findBestGrid(graph, subdivisionMarker);        
        }

        // All edges that cross "partition" boundaries belong to the fixed framework 
        NodeMap layoutMarker = graph.newNodeMap();
        
        EdgeMap isFixedEdge = graph.newEdgeMap();
        EdgeList fixedEdges = new EdgeList(); // list of fixed edges in graph
        NodeList fixedNodes = new NodeList();
        
        // check if marker of source and target are different.
        // if so, mark the edge. add to fixed edges edge list. and mark the node.
        // marked nodes and edges form a fixed structure.
        for(EdgeCursor edgeCursor = graph.edgeCursor(); edgeCursor.ok(); edgeCursor.next())
        {
            Edge edge = edgeCursor.edge();
            // An edge whose ends lie in different tiles cannot be routed inside one tile, so it is
            // routed first as part of the global framework and then held fixed.
            if(!subdivisionMarker.getValue(edge.source()).equals(subdivisionMarker.getValue(edge.target())))
            {
                isFixedEdge.setValue(edge, true);
                fixedEdges.add(edge);
                layoutMarker.setValue(edge.source(), true);
                layoutMarker.setValue(edge.target(), true);
            }
            
            if(OrthogonalEdgeRouter.guard != 0)
            {
                break;
            }
            
        }
        
        // hide all other edges
        GraphSearch graphSearch = new GraphSearch(graph);        
        for(EdgeCursor edgeCursor = graph.edgeCursor(); edgeCursor.ok(); edgeCursor.next())
        {
            Edge edge = edgeCursor.edge();
            if(!isFixedEdge.isMarked(edge))
            {
                graphSearch.hideEdge(edge);
            }            
            
            if(OrthogonalEdgeRouter.guard != 0)
            {
                break;
            }
        }

        // hide all other nodes
        GraphSearch nodeGraphSearch = new GraphSearch(graph);
        for(NodeCursor nodeCursor = graph.nodeCursor(); nodeCursor.ok(); nodeCursor.next())
        {
            Node node = nodeCursor.node();
            if(!layoutMarker.isMarked(node))
            {
                nodeGraphSearch.hideEdgesAt(node);
            }
            
            if(OrthogonalEdgeRouter.guard != 0)
            {
                break;
            }
        }
    
        // place a virtual representation of each rectangle in the graph
        List rectangleNodes = null;
        // Each grid rectangle becomes a temporary node so that the framework routing steers around
        // the areas the tiles occupy.
        createRectangleNodes:
        {
            if(mainRectangles != null)
            {
                rectangleNodes = new ArrayList(mainRectangles.size());
                for(Iterator i=mainRectangles.iterator(); i.hasNext();)
                { 
                    Rectangle2D rectangle = (Rectangle2D) i.next();
                    Node node = graph.createNode();
                    rectangleNodes.add(node);
                    graph.setNodeSize(node, rectangle.getWidth(), rectangle.getHeight());
                    graph.setNodeLocation(node, rectangle.getX(), rectangle.getY());
            
                    if(OrthogonalEdgeRouter.guard != 0)
                    {
                        break createRectangleNodes;
                    }                
                }        
            }
            
            // do the main layout of the "dummy" framework
            getDelegate().doLayout(graph);
        }
    
        // The temporary rectangle nodes must be disposed and the hidden parts restored before the
        // per-tile pass, or they would stay in the graph as obstacles.
        removeRectangleNodes:
        {
            // now remove all the rectangle nodes
            if(rectangleNodes != null)
            {
                for(Iterator i=rectangleNodes.iterator(); i.hasNext();)
                { 
                    Node rectangleNode = (Node) i.next();
                    graph.disposeNode(rectangleNode);
                    
                    if(OrthogonalEdgeRouter.guard != 0)
                    {
                        break removeRectangleNodes;
                    }                
                }
            }
            
            nodeGraphSearch.removePending();
            graphSearch.removePending();
        }
        
        // save the orthogonal edge router mode, and restore it at the end
        byte oldMode = orthogonalEdgeRouter.getMode();
        Object orthogonalEdgeRouterKey = orthogonalEdgeRouter.getCurrentKey();
        DataProvider oldDataProvider = graph.getDataProvider(orthogonalEdgeRouterKey);        
        
        // let the router work with the fixed edge map as its data provider
        orthogonalEdgeRouter.setMode((byte) 2);
        graph.setDataProvider(orthogonalEdgeRouterKey, DataFactory.wrapEdgeMap(isFixedEdge));
    
        GraphHider subdivisionHider = new GraphHider(graph, subdivisionMarker);
        subdivisionHider.hideAllEdges();

        NodeList intersectingNodes = new NodeList();
        EdgeList intersectingEdges = new EdgeList();
        
        // route each tile on its own
        routeTiles:
        {
            // Tile IDs are dense from 0 to tileCount-1 because assignTrackRange hands them out in
            // order.
            for(int i=0; i<tileCount; i++) 
            {
                Integer rectangleID = new Integer(i);
                
                // Only the current tile is shown; collectIntersecting then brings back the
                // framework edges and nodes that reach into its bounds so routing avoids them, and
                // restoreRoutes takes them out again before the tile is hidden.
                subdivisionHider.pruneGroup(rectangleID);

                collectIntersecting(intersectingEdges, intersectingNodes, fixedEdges, graph);
                
                // the framework edges whose bends were cleared are routed with this tile
                for(EdgeCursor ec = intersectingEdges.edges(); ec.ok(); ec.next())
                {
                    isFixedEdge.setBool(ec.edge(), false);
                }
                getDelegate().doLayout(graph);
                for(EdgeCursor ec = intersectingEdges.edges(); ec.ok(); ec.next())
                {
                    isFixedEdge.setBool(ec.edge(), true);
                }

                restoreRoutes(intersectingEdges, intersectingNodes, graph);
                
                subdivisionHider.hideGroup(rectangleID);
           
                if(OrthogonalEdgeRouter.guard != 0)
                {
                    break routeTiles;
                }            
            }
            
            // All tiles are shown again so the graph leaves this method complete.
            subdivisionHider.pruneAll();
        }

        // restore the original data provider
        if(oldDataProvider != null)
        {
            graph.setDataProvider(orthogonalEdgeRouterKey, oldDataProvider);
            if(OrthogonalEdgeRouter.guard != 0)
            {
                graph.removeDataProvider(orthogonalEdgeRouterKey);
            }
        }
        else
        {
            graph.removeDataProvider(orthogonalEdgeRouterKey);
        }
        orthogonalEdgeRouter.setMode(oldMode);
        
        graph.dispose(isFixedEdge);      
        graph.dispose(layoutMarker);
        graph.dispose(subdivisionMarker);
    }


    /**
     * Finds the orthogonal edge router, searching the delegating layouter hierarchy.
     * @return The orthogonal edge router or null.
     */
    OrthogonalEdgeRouter findOrthogonalRouter()
    {
        // Walks the chain of delegating layouters down to the first OrthogonalEdgeRouter; a
        // non-delegating layouter ends the search with null.
        LayouterKeys layouter = getDelegate();
        while(layouter instanceof DelegatingLayouter)
        {
            if(layouter instanceof OrthogonalEdgeRouter)
            {                
                return (OrthogonalEdgeRouter) layouter;
            }
            else
            {
                layouter = ((DelegatingLayouter)layouter).getDelegate();
            }

            if(OrthogonalEdgeRouter.guard != 0)
            {
                break;
            }
        }
        
        return null;
    }
    
    
    /**
     * Takes the edges and nodes collected for a partial reroute out of the graph again.
     * 
     * @param intersectingEdges
     * @param intersectingNodes
     * @param graph
     */
    void restoreRoutes(EdgeList intersectingEdges, NodeList intersectingNodes, LayoutGraph graph)
    {        
        // Edges are taken out before nodes, so no edge stays whose end node is hidden.
        while(!intersectingEdges.isEmpty())
        {
            graph.hideEdge(intersectingEdges.takeFirst());

            if(OrthogonalEdgeRouter.guard != 0)
            {
                return;
            }            
        }

        while(!intersectingNodes.isEmpty())
        {
            graph.hideNode(intersectingNodes.popNode());
       
            if(OrthogonalEdgeRouter.guard != 0)
            {
                break;
            }            
        }
    }
    
    
    /**
     * Finds the fixed edges and nodes that intersect the bounds of the current nodes.
     * 
     * @param intersectingEdges
     * @param intersectingNodes
     * @param fixedEdges
     * @param graph
     */
    void collectIntersecting(EdgeList intersectingEdges, 
            NodeList intersectingNodes, 
            EdgeList fixedEdges, 
            LayoutGraph graph)
    {
        Rectangle2D.Double nodeBounds = new Rectangle2D.Double();
        
        // clear the containers.
        intersectingEdges.clear();
        intersectingNodes.clear();

        // get nodes bounds.
        Rectangle2D bounds = LayoutUtils.getNodesBounds(graph, graph.nodeCursor());
        // The bounds grow by 10 on every side, so a framework bend up to 10 units outside the tile
        // counts as inside.
        bounds.setFrame(bounds.getX()-10, bounds.getY()-10, bounds.getWidth()+20, bounds.getHeight()+20);
        
        for(EdgeCursor edgeCursor = fixedEdges.cursor(); edgeCursor.ok(); edgeCursor.next())
        {
            Edge edge = edgeCursor.edge();
            
            // loop through bends.
            for(Cursor cursor = graph.getBends(edge).cursor(); cursor.ok(); cursor.next())
            {
                Point bend = (Point) cursor.current();
                // The first bend found inside is enough: the edge's bends are cleared and the loop
                // ends, so the edge is routed again with this tile.
                boolean inside = bounds.contains(bend.x, bend.y);

                if(OrthogonalEdgeRouter.guard != 0)
                {
                    break;
                }                
                
                // if the bend lies within the enlarged bounds.
                if(inside)
                {
                    // add edge to the list.
                    intersectingEdges.add(edge);

                    // collect the end nodes that have no mark yet.
                    if(edge.source().getMark() == null)
                    {                    
                        graph.setMark(edge.source());
                        intersectingNodes.add(edge.source());
                    }
                    if(edge.target().getMark() == null)
                    {
                        graph.setMark(edge.target());
                        intersectingNodes.add(edge.target());
                    }
                    if(!graph.containsEdge(edge))
                    {
                        graph.restoreEdge(edge);
                    }
                    
                    // get rid of this edges' list of bends.
                    graph.clearEdgeBends(edge);
                    break;
                }
            }

            // also collect the end nodes whose bounds intersect the enlarged bounds
            NodeLayout sourceLayout = graph.getNodeLayout(edge.source());
            nodeBounds.setFrame(sourceLayout.getX(), sourceLayout.getY(), 
                                sourceLayout.getWidth(), sourceLayout.getHeight());
            if(edge.source().getMark() == null && bounds.intersects(nodeBounds))
            {
                graph.setMark(edge.source());
                intersectingNodes.add(edge.source());
            }            
            NodeLayout targetLayout = graph.getNodeLayout(edge.target());
            nodeBounds.setFrame(targetLayout.getX(), targetLayout.getY(), 
                                targetLayout.getWidth(), targetLayout.getHeight());
            if(edge.target().getMark() == null && bounds.intersects(nodeBounds))
            {
                graph.setMark(edge.target());
                intersectingNodes.add(edge.target());
            }
            
            if(OrthogonalEdgeRouter.guard != 0)
            {
                return;
            }            
        }
    }


    /**
     * Assigns tracks to nodes.
     * @param graph The graph.
     * @param nodeMarker The node marker to hold partitions.
     * @param maxSize The maximum track size.
     * @return The number of tracks.
     */
    int assignTracks(LayoutGraph graph, NodeMap nodeMarker, int maxSize) 
    {
        Node[] nodeArray = graph.nodeArray();
        Comparator xy = new CoordinateComparator(graph, true);
        Comparator yx = new CoordinateComparator(graph, false);
        return assignTrackRange(nodeMarker, maxSize, nodeArray, 0, nodeArray.length, xy, yx, true, 0);
    }


    /**
     * Sub-divides a range of nodes into tiles of the given maximum size.
     * This method is called recursively.
     * @param nodeMarker The node marker used to store tile id's as values.
     * @param maxTileSize The maximum number of nodes in a tile.
     * @param nodeArray The array of nodes to sub-divide.
     * @param rangeBegin The beginning node range.
     * @param rangeEnd The end of the node range (exclusive).
     * @param xy The node ordering comparator.
     * @param yx The complimentary node ordering comparator.
     * @param createVerical If true, sorts by xy, otherwise sorts by yx.
     * @param firstTile The first tile ID to use.
     * @return The next unused tile ID.
     */
    int assignTrackRange(NodeMap nodeMarker, int maxTileSize, 
                           Node[] nodeArray, 
                           int rangeBegin, int rangeEnd, 
                           Comparator xy, Comparator yx,
                           boolean createVerical,
                           int firstTile)
    {
        // rangeSize is one less than the node count, so a range of maxTileSize nodes still fits
        // one tile; e.g. maxTileSize 200 keeps 200 nodes together and splits 201.
        int rangeSize = (rangeEnd - rangeBegin - 1);
        if(rangeSize < maxTileSize)
        {
            for(int i=rangeBegin; i < rangeEnd; i++)
            {
                Node node = nodeArray[i];
                nodeMarker.setValue(node, firstTile);

                if(OrthogonalEdgeRouter.guard != 0)
                {
                    break;
                }                
            }

            firstTile++;                
        }
        else
        {
            // Ranges are sorted alternately by x-then-y and y-then-x, giving a k-d-style split
            // that cuts the plane into compact tiles.
            Arrays.sort(nodeArray, rangeBegin, rangeEnd, createVerical ? xy : yx);
        
            firstTile = assignTrackRange(nodeMarker, maxTileSize, nodeArray, 
                                           rangeBegin, rangeBegin + rangeSize/2, 
                                           xy, yx, !createVerical, firstTile);
            firstTile = assignTrackRange(nodeMarker, maxTileSize, nodeArray, 
                                           rangeBegin + rangeSize/2, rangeEnd, 
                                           xy, yx, !createVerical, firstTile);
        }
        return firstTile;
    }


    /**
     * Computes the average size of the nodes in the graph, taken over
     * their widths and heights.
     * 
     * @param graph The graph.
     * @return The average node size, or 0 for an empty graph.
     */
    double computeAverageLength(LayoutGraph graph)
    {
        double averageLength = 0;
        
        if(graph.isEmpty())
        {
            return averageLength;
        }
        
        for(NodeCursor nodeCursor = 
            graph.nodeCursor(); nodeCursor.ok(); nodeCursor.next())
        {
            Node node = nodeCursor.node();
            averageLength = averageLength + 
                            graph.nodeWidth(node) + 
                            graph.nodeHeight(node);
            
            if(OrthogonalEdgeRouter.guard != 0)
            {
                return averageLength;
            }            
        }

        // Each node adds width plus height, so the sum is divided by twice the count; nodes 10x30
        // and 20x40 give 100/4 = 25.
        return averageLength/(2*graph.nodeCount());
    }
    
    /**
     * Find the best grid for placing objects on.
     * @param graph The graph.
     * @param subdivisionMarker The node marker for the subdivided areas
     * @return The grid rectangles for the best grid size, or null.
     */
    Set findBestGrid(LayoutGraph graph, DataProvider subdivisionMarker)
    {                
        // compute average length
        double averageLength = computeAverageLength(graph);
        
        // create a node marker for marking the source and destination node
        NodeMap isSourceOrTargetMarker = GraphFactory.createNodeMap(new boolean[graph.nodeCount()]);

        // mark the end nodes of edges that cross partitions
        for(EdgeCursor edgeCursor=graph.edgeCursor(); edgeCursor.ok(); edgeCursor.next())
        {
            Edge edge = edgeCursor.edge();
            if(!subdivisionMarker.getValue(edge.source()).equals(subdivisionMarker.getValue(edge.target())))
            {
                isSourceOrTargetMarker.setValue(edge.source(), true);
                isSourceOrTargetMarker.setValue(edge.target(), true);
            }
            
            if(OrthogonalEdgeRouter.guard != 0)
            {
                break;
            }            
        }

        // start with the average node size as grid size
        Set testRectangle = collectGridCells(graph, isSourceOrTargetMarker, averageLength);  
        
        // no grid cells found
        if(testRectangle == null)
        {
            return null;
        }
        
        double bestSize = averageLength;
        int bestCrossingCount = testRectangle.size();
        
        double gridSize;
        // Grid sizes are halved down to just over 10 and doubled up to under 1000; the size giving
        // the fewest rectangles wins, ties keeping the earlier size.
        for(gridSize = averageLength/2.0; gridSize > 10; gridSize /= 2.0)
        {
            testRectangle = collectGridCells(graph, isSourceOrTargetMarker, gridSize);
            if(OrthogonalEdgeRouter.guard != 0)
            {
                return testRectangle;
            }            
            
            if(testRectangle != null && testRectangle.size() < bestCrossingCount)
            {
                bestCrossingCount = testRectangle.size();
                bestSize = gridSize;
            }
        }
        for(gridSize = averageLength * 2.0; gridSize < 1000; gridSize *= 2.0)
        {
            testRectangle = collectGridCells(graph, isSourceOrTargetMarker, gridSize);
            if(OrthogonalEdgeRouter.guard != 0)
            {
                return testRectangle;
            }
            
            if(testRectangle != null && testRectangle.size() < bestCrossingCount)
            {
                bestCrossingCount = testRectangle.size();
                bestSize = gridSize;
            }
        }
        
        return collectGridCells(graph, isSourceOrTargetMarker, bestSize);
    }

    /**
     * Computes the grid cells covered by the marked nodes. Every unmarked node adds
     * the cells it covers, or its own bounds if it touches a cell of a marked node.
     * Adjacent result rectangles are merged afterwards.
     * 
     * @param graph The graph to use.
     * @param isSourceOrTargetMarker The marker used to mark nodes from source to target edges.
     * @param size The grid size.
     * @return Set of rectangles, or null if there are none.
     */
    Set collectGridCells(LayoutGraph graph, DataProvider isSourceOrTargetMarker, double size)
    {                
        Set results = new HashSet();
        Set cellsVisited = new HashSet();
        
        Rectangle2D.Double testRectangle = new Rectangle2D.Double();
        
        // collect the cells covered by the marked nodes
        for(NodeCursor nodeCursor = graph.nodeCursor(); nodeCursor.ok(); nodeCursor.next())
        {
            Node node = nodeCursor.node();
            boolean marked = isSourceOrTargetMarker.isMarked(node);
            if(OrthogonalEdgeRouter.guard != 0)
            {
                break;
            }
            
            if(marked)
            {
                double nodeX = graph.nodeX(node);
                double nodeY = graph.nodeY(node);
                double nodeWidth = graph.nodeWidth(node);
                double nodeHeight = graph.nodeHeight(node);

                // Cells are aligned to multiples of size; the int cast truncates toward zero, so
                // for negative coordinates the first cell can start right of nodeX.
                for(double leftBoundX = (int) (nodeX / size) * size; leftBoundX < nodeX+nodeWidth; leftBoundX += size)
                {
                    for(double topY = (int) (nodeY / size) * size; topY < nodeY+nodeHeight; topY += size)
                    {
                        testRectangle.setFrame(leftBoundX, topY, size, size);
                        // Rectangle2D equality is by value, so the set keeps one copy per cell;
                        // getBounds2D stores a copy because testRectangle is reused.
                        if(!cellsVisited.contains(testRectangle))
                        {
                            cellsVisited.add(testRectangle.getBounds2D());
                        }
                    }
                }
            }
        }
        
        // collect the cells of the other nodes
        for(NodeCursor nodeCursor = graph.nodeCursor(); nodeCursor.ok(); nodeCursor.next())
        {
            Node node = nodeCursor.node();
            boolean marked = isSourceOrTargetMarker.isMarked(node);
            if(OrthogonalEdgeRouter.guard != 0)
            {
                break;
            }
            
            if(!marked)
            {
                double nodeX = graph.nodeX(node);
                double nodeY = graph.nodeY(node);
                double nodeWidth = graph.nodeWidth(node);
                double nodeHeight = graph.nodeHeight(node);

                cells:
                for(double leftBoundX = (int) (nodeX / size) * size; leftBoundX < nodeX+nodeWidth; leftBoundX += size)
                {
                    for(double topY = (int) (nodeY / size) * size; topY < nodeY+nodeHeight; topY += size)
                    {
                        testRectangle.setFrame(leftBoundX, topY, size, size);
                        // An unmarked node that shares a cell with an endpoint of a crossing edge
                        // is added as its own exact bounds rather than as grid cells.
                        if(cellsVisited.contains(testRectangle))
                        {
                            // the node touches a cell of a marked node, use its own bounds
                            testRectangle.setFrame(nodeX, nodeY, nodeWidth, nodeHeight);
                            results.add(testRectangle.getBounds2D());
                            break cells;
                        }
                        if(!results.contains(testRectangle))
                        {
                            results.add(testRectangle.getBounds2D());
                        }
                    }
                }
            }
        }
        
        if(results.isEmpty())
        {
            return null;
        }
        
        Rectangle2D.Double[] rectangles = (Rectangle2D.Double[])
            results.toArray(new Rectangle2D.Double[results.size()]);

        Arrays.sort(rectangles, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                Rectangle2D.Double r1 = (Rectangle2D.Double)o1;
                Rectangle2D.Double r2 = (Rectangle2D.Double)o2;
                double value = r1.y - r2.y;
                if(value < 0)
                {
                    return -1;
                }
                else if(value > 0)
                {
                    return 1;
                }
                value = r1.x - r2.x;
                if(value < 0)
                {
                    return -1;
                }
                else if(value > 0)
                {
                    return 1;
                }
                return 0;
            }
        });

        // swallow rectangles one at a time.
        Rectangle2D.Double first = rectangles[0];
        for(int i = 1; i < rectangles.length; i++)
        {
            Rectangle2D.Double second = rectangles[i];
            if(OrthogonalEdgeRouter.guard != 0)
            {
                break;
            }
            
            if(first.getMaxX() == second.getMinX() && (first.getMinY() == second.getMinY()))
            {
                // first was swallowing second.                
                results.remove(first);
                results.remove(second);
                first.setFrame(first.x, first.y, first.width+second.width, first.height);
                results.add(first);

                if(OrthogonalEdgeRouter.guard != 0)
                {
                    first = second;
                }
            }
            else
            {
                first = second;
            }
        }
        
        rectangles = (Rectangle2D.Double[])results.toArray(
            new Rectangle2D.Double[results.size()]);
        Arrays.sort(rectangles, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                Rectangle2D.Double r1 = (Rectangle2D.Double)o1;
                Rectangle2D.Double r2 = (Rectangle2D.Double)o2;
                double value = r1.x - r2.x;
                if(value < 0)
                {
                    return -1;
                }
                else if(value > 0)
                {
                    return 1;
                }
                value = r1.y - r2.y;
                if(value < 0)
                {
                    return -1;
                }
                else if(value > 0)
                {
                    return 1;
                }
                return 0;
            }
        });
        
        // Second pass, sorted by x then y, stacks rectangles vertically only when their left and
        // right edges both match.
        first = rectangles[0];
        for(int i = 1; i < rectangles.length; i++)
        {
            Rectangle2D.Double second = rectangles[i];
            if(first.getMaxY() == second.getMinY() && 
               (first.getMinX() == second.getMinX()) &&
                first.getMaxX() == second.getMaxX())
            {
                // first swallows second.
                results.remove(first);
                results.remove(second);
                first.setFrame(first.x, first.y, first.width, first.height+second.height);
                results.add(first);

                if(OrthogonalEdgeRouter.guard != 0)
                {
                    first = second;
                }                
            }
            else
            {
                first = second;
            }
            
            if(OrthogonalEdgeRouter.guard != 0)
            {
                break;
            }            
        }
        
        return results;
    }


    /**
     * Determines if the grid subdivision should be used with the given router.
     * @param graph The graph.
     * @param orthogonalEdgeRouter The orthogonal edge router.
     * @return true if the grid subdivision should be used.
     */
    boolean canUseOrthogonalRouter(LayoutGraph graph, OrthogonalEdgeRouter orthogonalEdgeRouter)
    {
        // check router mode.
        if(orthogonalEdgeRouter.getMode() != 0)
        {
            return false;
        }        
        
        // check size of the graph.
        if(graph.nodeCount() + graph.edgeCount() < getMaxGridSize())
        {
            return false;
        }
        
        return true;
    }


    /**
     * A node comparator that uses node coordinates.
     */
    static class CoordinateComparator implements Comparator
    {
        LayoutGraph graph;
        boolean horizontal;
        
        /**
         * Creates a CoordinateComparator instance.
         * @param graph The graph whose nodes will be compared.
         * @param horizontal If true, compare horizontally first.
         */
        CoordinateComparator(LayoutGraph graph, boolean horizontal)
        {
            this.graph = graph;
            this.horizontal = horizontal;
        }

        /**
         * Compare node coordinates to determine node ordering. 
         * @param o1 The first node.
         * @param o2 The second node.
         * @return The comparator value.
         */
        public int compare(Object o1, Object o2)
        {
            double diff;
            
            if(horizontal)
            {
                diff = (graph.nodeX((Node)o1) - graph.nodeX((Node)o2));
            }
            else
            {
                diff = (graph.nodeY((Node)o1) - graph.nodeY((Node)o2));
            }

            if(diff > 0)
            {
                return 1;
            }
            else if(diff < 0)
            {
                return -1;
            }
            
            // Ties on the main axis fall back to the other axis, so the order is total on
            // positions and equal positions compare as 0.
            if(horizontal)
            {
                diff = (graph.nodeY((Node)o1) - graph.nodeY((Node)o2));
            }
            else
            {
                diff = (graph.nodeX((Node)o1) - graph.nodeX((Node)o2));
            }
            
            if(diff > 0)
            {
                return 1;
            }
            else if(diff < 0)
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }
    }
}
