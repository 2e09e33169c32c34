package layout.organic;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.DelegatingLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.LayouterKeys;
import app.util.AbstractPredicate;

/**
 * A decorator for other layouters that splits long edges into chains of
 * shorter edges before the decorated layouter runs. The inserted nodes are
 * placed at regular distances along the original edge paths. After the
 * layout is computed, the positions of the inserted nodes are collected into
 * the paths of the original edges and the inserted nodes are removed again.
 */
public class EdgeBendSpacer implements DelegatingLayouter {

  /** Stores the value for the Path Dataprovider key*/
  Object pathKey;
  /** Stores the value for the Source Dataprovider key*/
  Object sourceKey;
  /** The layouter that is decorated by this class. */
  LayouterKeys layouter;

  /**
   * The distance between inserted nodes.
   */
  double spacing;
  
  /**
   * Applied to both coordinates of each inserted node through setLocation just before setCenterXY
   * positions it; default 0.
   */
  double bendOffset;

  /**
   * Creates an EdgeBendSpacer that places the inserted nodes uniformly
   * along the edge paths.
   */
  public EdgeBendSpacer() {
    // Defaults: inserted nodes about every 100 units, both keys point at the selection keys of
    // LayouterKeys.
    spacing = 100;
    bendOffset = 0;
    pathKey = LayouterKeys.SELECTED_NODES_KEY;
    sourceKey = LayouterKeys.SELECTED_EDGES_KEY;
  }

  /**
   * Gets the data provider key that defines a dp of type bool specifying the edges
   * whose paths should be considered fixed or variable.
   *
   * @see #setSourceKey(Object)
   * @return Value for the Source Dataprovider key
   * @see app.graph.EdgeMap
   */
  public Object getSourceKey() {
    return sourceKey;
  }

  /**
   * Sets the data provider key that defines a dp of type bool specifying the
   * edges whose paths should be considered fixed or variable.
   *
   * @param sourceKey Value of the source DataProvider key
   * @see #getSourceKey()
   * @see app.graph.EdgeMap
   */
  public void setSourceKey(final Object sourceKey) {
    // Null is rejected because doLayout looks up and replaces the data provider under this key.
    if (sourceKey == null) {
      throw new IllegalArgumentException("null");
    }
    this.sourceKey = sourceKey;
  }

  /**
   * Gets the data provider key that defines a dp of type bool specifying the nodes
   * to be moved arbitrarily during layout.
   *
   * @see #setPathKey(Object)
   * @return Value for the Path Dataprovider key
   * @see app.graph.NodeMap
   */
  public Object getPathKey() {
    return pathKey;
  }

  /**
   * Sets the data provider key that defines a dp of type bool specifying the nodes
   * to be moved arbitrarily during layout.
   *
   * @param pathKey Value of the Path Dataprovider key
   * @see #getPathKey()
   * @see app.graph.NodeMap
   */
  public void setPathKey(final Object pathKey) {
    // Null is rejected because doLayout installs and later restores a data provider under this
    // key.
    if (pathKey == null) {
      throw new IllegalArgumentException("null");
    }
    this.pathKey = pathKey;
  }

  /**
   * Sets the default spacing used for this layouter.
   * @param spacing the new spacing
   * @see #getSpacing()
   */
  public void setSpacing(final double spacing) {
    this.spacing = spacing;
  }

  /**
   * Returns the default spacing used for this layouter.
   * @return the current spacing
   * @see #setSpacing(double)
   */
  public double getSpacing() {
    return spacing;
  }

  /**
   * Returns the value that is applied to both coordinates of each inserted node
   * before it is centered on the edge path. The default is 0.
   * @return the value applied to each inserted node
   * @see #setBendOffset(double)
   */
  public double getBendOffset() {
    return bendOffset;
  }

  /**
   * Sets the value that is applied to both coordinates of each inserted node
   * before it is centered on the edge path. The default is 0.
   * @param bendOffset the value applied to each inserted node
   * @see #getBendOffset()
   */
  public void setBendOffset(double bendOffset) {
    this.bendOffset = bendOffset;
  }

  public boolean canLayout(final LayoutGraph graph) {
    return true;
  }

  /**
   * Splits long edges of the given graph, applies the decorated layouter,
   * and converts the inserted nodes back into edge path points.
   * Does nothing if no layouter is set.
   *
   * @param graph the graph to be laid out.
   */
  public void doLayout(final LayoutGraph graph) {
    // Without a layouter the graph is left untouched: no nodes are inserted and no maps are taken.
    if (layouter != null) {
      // Both maps map inserted items to the original edge; they are disposed only after
      // restoreSplitNodes has read them.
      final NodeMap splitNodes = graph.getSplitNodes();
      final EdgeMap splitEdges = graph.getSplitEdges();

      // Splitting happens before the predicate is installed, so the predicate already sees every
      // inserted node.
      spaceAllEdges(graph, splitNodes, splitEdges, getSpacing());

      final Object key = getPathKey();

      // Both providers are captured before the key is replaced, so the wrapper can delegate and
      // the original can be restored.
      final DataProvider sourceProvider = graph.getDataProvider(getSourceKey());
      final DataProvider pathProvider = graph.getDataProvider(key);

      // inserted nodes take the value of their original edge
      graph.setDataProvider(key, new AbstractPredicate() {
        public boolean getBoolean(final Object item) {
          final Object source = splitNodes.getObject(item);

          // An inserted node answers with the source provider's value for its original edge, or
          // false if there is no source provider; every other node answers as before.
          return (source != null) ? (sourceProvider != null ? sourceProvider.getBoolean(source) :
              false) : (pathProvider != null && pathProvider.getBoolean(item));
        }
      });

      layouter.doLayout(graph);

      // The original path provider goes back before the inserted nodes are removed.
      graph.setDataProvider(key, pathProvider);

      // Runs before the maps are disposed because it reads splitNodes.
      restoreSplitNodes(graph, splitNodes);
      graph.disposeNodeMap(splitNodes);
      graph.disposeEdgeMap(splitEdges);
    }
  }

  /**
   * Splits all edges into segments of roughly the given spacing.
   */
  private void spaceAllEdges(final LayoutGraph graph, final NodeMap splitNodes,
                             final EdgeMap splitEdges, final double spacing) {
    for (final Edge edge : graph.getEdgeArray()) {
      spaceEdge(graph, edge, splitNodes, splitEdges, spacing);
    }
  }

  /**
   * Splits the given edge into segments of equal length of roughly the given spacing.
   * The additional nodes are mapped to the original edge in the split nodes map.
   * This map is needed to revert the operation.
   * Note that the edge will be removed at the end of this method.
   * @param graph the graph that contains the edge
   * @param edge the edge to be spaced
   * @param splitNodes the registry for the inserted nodes
   * @param splitEdges the registry for the inserted edges
   * @param spacing the desired space between inserted nodes
   */
  private void spaceEdge(final LayoutGraph graph, final Edge edge, final NodeMap splitNodes,
                         final EdgeMap splitEdges, final double spacing) {
    // find out the length of the whole edge
    double edgeLength = LayoutUtils.getEdgeLength(graph, edge);
    // divide this length by the spacing to obtain the number of segments, subtract 1 to get the number of inserted bends
    int bendCount = (int) (edgeLength / spacing) - 1;
    // Only edges at least twice the spacing are split, e.g. length 199 with spacing 100 gives 1 -
    // 1 = 0 bends and stays as is; length 350 gives 3 - 1 = 2 bends.
    if (bendCount <= 0) {
      // the edge is short enough, return
      return;
    }
    // compute the average segment length from edge length / number of segments
    double averageLength = edgeLength / (bendCount + 1);

    // create a list with the source point, all bend points and the target point of the edge
    final LinkedItemList pointList = graph.getEdgePathPointsWithEnds(edge);
    // the next point in the list
    Point nextPoint = (Point) pointList.pollFirst();
    // the preceding point in the list
    Point lastPoint;
    // the source of all inserted bends
    Node source = edge.getSource();
    // vector from last point to next point normalized
    double vx, vy;
    // the original edge that all new parts belong to
    Edge newBoss = (splitEdges.getObject(edge) == null) ? edge :
        (Edge) splitEdges.getObject(edge);
    // length from current point to newly inserted bend point
    double nextLength;
    // additional length which was left from the last edge
    double additionalLength = 0;
    // Walks the path one segment at a time; nextPoint starts as the source end.
    while (!pointList.isEmpty()) {
      // create the inserted bends
      lastPoint = nextPoint;
      nextPoint = (Point) pointList.pollFirst();
      // compute vx with normalization
      edgeLength = Point.distance(lastPoint, nextPoint);
      vx = (nextPoint.x - lastPoint.x) / edgeLength;
      // compute vy with normalization
      vy = (nextPoint.y - lastPoint.y) / edgeLength;
      // subtract additionalLength from averageLength
      nextLength = averageLength - additionalLength;
      // Strict comparison keeps a node from landing exactly on a segment end, so none sits on the
      // target.
      while (nextLength < edgeLength) {
        // create a bend
        final Node target = graph.createNode();
        graph.setLocation(target, bendOffset, bendOffset);
        graph.setCenterXY(target, lastPoint.x + nextLength * vx, lastPoint.y + nextLength * vy);
        // and map it to the original edge
        splitNodes.put(target, newBoss);
        // then create a new edge and map it to the original edge
        splitEdges.put(graph.createEdge(source, target), newBoss);
        // let the source point to the last created bend
        source = target;
        // add averageLength to nextLength
        nextLength += averageLength;
      }
      // Distance from the last inserted bend to the segment end; 200 - 116.67 = 83.33 in the
      // example above.
      additionalLength = edgeLength - (nextLength - averageLength);
    }
    // finally connect the last bend with the target of the original edge
    final Edge e = graph.createEdge(source, edge.getTarget());
    splitEdges.put(e, newBoss);
    // and remove the original edge
    graph.removeEdge(edge);
  }

  /**
   * Smoothes all edges of the given graph by moving the segments of each path.
   * @param graph the graph that is to be smoothed
   * @param radius the number of smoothing passes per edge
   */
  private void smoothEdges(final LayoutGraph graph, final int radius) {
    // process all edges
    for (final EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
      final Edge e = ec.current();
      for (int i = 0; i < radius; i++) {
        // let each edge 'pull' together its segments
        computeEdgePath(graph, e);
      }
    }
  }

  /**
   * Let the neighbor points of an edge path 'pull' together.
   * Each pair of consecutive path points, including the end points, is
   * replaced by one point computed from both.
   * @param graph the graph that contains the edge
   * @param e the edge whose segments have to be smoothed
   */
  private void computeEdgePath(final LayoutGraph graph, final Edge e) {
    // edit the bends only if they exist
    if (graph.getEdgePath(e).pointCount() == 0) {
      return;
    }
    // points from first segment of edge path
    final LinkedItemList pointList = graph.getEdgePathPointsWithEnds(e);
    final LinkedItemList newPointList = new LinkedItemList();
    Point lastPoint;
    // the next point of the edge path
    Point nextPoint = (Point) pointList.pollFirst();
    // process all segments of this edge
    while (!pointList.isEmpty()) {
      // init last point with next point
      lastPoint = nextPoint;
      // get next point
      nextPoint = (Point) pointList.pollFirst();
      // add the difference of last and next point into the new list
      newPointList.add(Point.difference(lastPoint, nextPoint));
    }
    // write the new point list into the edge path
    graph.setEdgePathPointListAll(e, newPointList);
  }

  /**
   * Rebuilds the paths of the split edges from the positions of the inserted nodes
   * and removes the inserted nodes afterwards.
   */
  private void restoreSplitNodes(final LayoutGraph graph, final NodeMap splitNodes) {
    Node node = null;
    Edge edge = null;
    // iterate over all nodes
    for (final NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      node = nc.current();

      // retrieve edge from this node if present
      edge = (Edge) splitNodes.getObject(node);

      // node was inserted for an edge
      if (edge != null) {
        // the edge must be modified
        if (!graph.isFixedBend(edge)) {
          // walk back to the first inserted node of the chain
          Node oldNode = node;
          // Follows predecessors while they are inserted nodes, so oldNode ends as the first
          // inserted node of the chain.
          Node nextNode = node.firstEdge().neighbour().getSource();
          while (splitNodes.getObject(nextNode) != null) {
            // go to the next node
            oldNode = nextNode;
            nextNode = oldNode.firstEdge().neighbour().getSource();
          }
          // This runs once for each inserted node of a chain; every run rebuilds the same path.
          graph.clearEdgePath(edge);
          // rebuild the edge path
          final LinkedItemList sourcePoints = new LinkedItemList();
          // targetPoint starts empty, so there is no previous edge end to compare the first source
          // point with.
          Point actPoint, targetPoint = null;
          // find first edge of the chain
          Edge e = oldNode.firstInEdge();
          // and append all of its data to the temporary list
          while (splitNodes.getObject(e.getTarget()) != null) {
            actPoint = graph.getSourcePoint(e);
            // Consecutive chain edges usually share a point; it is added only once.
            if (!actPoint.equals(targetPoint)) {
              sourcePoints.add(actPoint);
            }
            sourcePoints.addAllFrom(graph.getEdgePathPointList(e));
            targetPoint = graph.getTargetPoint(e);
            // skip the target point if it equals the source point
            if (!targetPoint.equals(actPoint)) {
              sourcePoints.add(targetPoint);
            }
            // Moves along the chain until the edge whose target is not an inserted node.
            e = e.getTarget().nextEdge();
          }
          // append source point
          actPoint = graph.getSourcePoint(e);
          if (!actPoint.equals(targetPoint)) {
            sourcePoints.add(actPoint);
          }
          // append all bends
          sourcePoints.addAllFrom(graph.getEdgePathPointList(e));
          // append target point
          targetPoint = graph.getTargetPoint(e);
          if (!targetPoint.equals(actPoint)) {
            sourcePoints.add(targetPoint);
          }
          // let the original edge carry the updated path points
          graph.setEdgePathPointList(edge, sourcePoints);
        }
      }

    }
    // Removal runs as a separate pass because rebuilding a path walks across neighbouring inserted
    // nodes.
    for (final NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      edge = (Edge) splitNodes.getObject(nc.current());
      if (edge != null) {
        graph.removeNode(nc.current());
        // the original edge comes back in place of its chain
        if (!graph.contains(edge)) {
          graph.reinsertEdge(edge);
        }
      }
    }
  }

  /**
   * Computes the average edge length of the edges of the given graph.
   * @param graph the graph which contains the edges
   */
  double averageEdgeLength(final LayoutGraph graph) {
    double sum = 0;
    for (final EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next()) {
      sum += edgeLength(graph, ec.current());
    }
    // With no edges this is 0 / 0 and returns NaN.
    sum /= graph.getEdgeCount();
    return sum;
  }

  /**
   * Computes the distance between the end nodes of an edge without taking the bends into account.
   * @param graph the graph which contains the edge
   * @param e the edge for which the length will be calculated
   */
  double edgeLength(final LayoutGraph graph, final Edge e) {
    // Straight distance between the end nodes; bends are ignored.
    return LayoutUtils.getDistance(graph, e.getSource(), e.getTarget());
  }

  /**
   * Returns the actual layouter to operate on the spaced graph.
   * @return the actual layouter
   * @see #setCoreLayouter(app.layout.LayouterKeys)
   */
  public LayouterKeys getCoreLayouter() {
    return layouter;
  }

  /**
   * Sets the layouter to be used by this spacer.
   * @param layouter the actual layouter to be used with the spaced graph
   * @see #getCoreLayouter()
   */
  public void setCoreLayouter(final LayouterKeys layouter) {
    // Null is allowed; doLayout then does nothing.
    this.layouter = layouter;
  }
  
}
