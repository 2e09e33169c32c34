package y.layout.hierarchic.incremental;

import app.geometry.PiecewiseLinear;
import app.geometry.Point;
import app.geometry.Rect;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.layout.PortConstraint;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SameLayerEdgeSupport {
  private EdgeList edges;
  private LayoutContext layoutData;
  private DummyNodeFactory portAssigner;
  private double defaultDistance;
  private double thickness;
  
  private final static double largeOffset = 15.0;
  private final static double smallOffset = 10.0;

  public SameLayerEdgeSupport(LayoutContext layoutData, DummyNodeFactory portAssigner)
  {
    defaultDistance = 10.0;
    thickness = 0.0;
    edges = new EdgeList();
    this.layoutData = layoutData;
    this.portAssigner = portAssigner;
  }
  
  void configure(Map context) 
  {
    Object d = context.get("SameLayerEdgeSupport.minimumEdgeDistance");
    if (d instanceof Number) {
      setDefaultDistance(((Number)d).doubleValue());
    }

    Object t = context.get("SameLayerEdgeSupport.defaultThickness");
    if (t instanceof Number) {
      thickness = ((Number)t).doubleValue();
    }
  }

  /**
   * collect all edges whose end points lie in the same layer.
   */
  public void collectSameLayerEdges(LayoutGraph graph)
  {
    for (EdgeCursor ec = graph.getEdgeCursor(); ec.valid(); ec.next())
    {
      Edge edge = ec.current();
      // Edges whose ends share a layer index are collected; existing bends are dropped and dummies
      // assigned before the edge joins the list.
      if (layoutData.getInfo(edge.getSource()).getLayerIndex() == layoutData.getInfo(edge.getTarget()).getLayerIndex())
      {
        addEdge(graph, edge);
      }
    }
  }

  public void addEdge(LayoutGraph graph, Edge edge)
  {
    if (graph.hasBends(edge))
    {
      graph.clearBends(edge);
    }

    portAssigner.assignDummies(edge);

    // add the edge to the list
    edges.add(edge);
  }

  public void ensureEdgeFlagged(LayoutGraph graph, Edge edge)
  {
    if (!graph.hasBends(edge))
    {
      graph.createBends(edge);
    }
  }

  public void processCollectedEdges(LayoutGraph graph)
  {
    // Cells are unlinked during the walk; lc.next() is read afterwards, so the loop depends on a
    // removed cell keeping its successor link.
    for (ListCell lc = edges.firstCell(); lc != null; lc = lc.next())
    {
      edges.removeCell(lc);
      Edge edge = (Edge)lc.getValue();

      ensureEdgeFlagged(graph, edge);
    }
  }

  public void placeEdge(LayoutGraph graph, LayoutContext layout,
                        PiecewiseLinear polyline, Node node,
                        NodeLayout layout2, ConstraintInfo info,
                        double sourceOffset, boolean isGroupNode)
  {
    if (info.getEdgeCount() > 0)
    {

    }
  }

  public void adjustSameLayerEdges(LayoutGraph graph, LayerList layers, LayoutContext dupInfo, DummyNodeFactory portAssigner)
  {
    /**
     * List cells of the nodes already seen in the current layer,
     * indexed by their position in the layer.
     */
    List nodeLocations = new ArrayList(2 * 60);

    for (int layerIndex = 0; layerIndex < layers.size(); layerIndex++)
    {
      // get current layer
      LayoutGraphContext _lgc = layers.getLayer(layerIndex);

      // layers of kind 1 are skipped
      if (_lgc.getKind() == 1)
      {
        continue;
      }

      // clear cached node locations
      nodeLocations.clear();

      // Check all nodes in a layer for their adjacent same layer edges
      for (ListCell nc = _lgc.getEdges().firstNode(); nc != null; nc = nc.next())
      {
        // get node id
        Node node = (Node)nc.getValue();

        // get node info
        ConstraintInfo ninfo = dupInfo.getInfo(node);

        // remember index in layer
        int nodeIndex = nodeLocations.size();

        int edgeCount = ninfo.getEdgeCount();
        if (edgeCount > 0)
        {
          for (ListCell ec = ninfo.getEdgeCells(); ec != null; ec = ec.next())
          {
            // get edge id
            Edge edge = (Edge)ec.getValue();
            EdgeInfo einfo = dupInfo.getInfo(edge);

            // get edge's type
            int edgeType = einfo.getType();

            // edges of type 4 are skipped
            if (edgeType != 4)
            {
              // get edge's adjacent node id
              Node opposite = edge.opposite(node);

              // get edge's adjacent node info
              ConstraintInfo oinfo = dupInfo.getInfo(opposite);

              // check adjacent nodes type
              byte nodeType = oinfo.getKind();

              if (nodeType == 0 ||
                  nodeType == 12 ||
                  nodeType == 13 ||
                  nodeType == 15)
              {
                // get location of opposite node in layer
                int oindex = dupInfo.getInfo(opposite).getListIndex();

                /**
                 * Make sure that we only process those edges for which
                 * the opposite has already been seen in this layer
                 */
                if (oindex < nodeLocations.size())
                {
                  // check port constraints of edge
                  boolean hasPortConstraint =
                    (((einfo.getSourceConstraint() != null) &&
                    !einfo.getSourceConstraint().isAnySide() &&
                    !einfo.getSourceConstraint().isEast() &&
                    !einfo.getSourceConstraint().isWest())
                    ||
                    ((einfo.getTargetConstraint() != null) &&
                    !einfo.getTargetConstraint().isAnySide() &&
                    !einfo.getTargetConstraint().isEast() &&
                    !einfo.getTargetConstraint().isWest()));

                  // do only process this edge if no relevant port constraint is set
                  if (!hasPortConstraint)
                  {
                    // get location of adjacent node
                    ListCell oc = (ListCell)nodeLocations.get(oindex);

                    /**
                     * Check all nodes in the area between the opposite
                     * node of the edge and <code>node</code>.
                     */
                    ListCell _start = oc;
                    // The walk runs from the cell after the opposite node up to but excluding the
                    // current node's cell; an east constraint on the current node's end moves the
                    // end one cell further so the current node itself is counted.
                    ListCell _end = nc;
                    if (edge.getSource() == opposite)
                    {
                      if ((einfo.getSourceConstraint() == null) ||
                          !einfo.getSourceConstraint().isWest())
                      {
                        _start = oc.next();
                      }
                      if ((einfo.getTargetConstraint() != null) &&
                          einfo.getTargetConstraint().isEast())
                      {
                        _end = _end.next();
                      }
                    }
                    else
                    {
                      if ((einfo.getTargetConstraint() == null) ||
                          !einfo.getTargetConstraint().isWest())
                      {
                        _start = oc.next();
                      }
                      if ((einfo.getSourceConstraint() != null) &&
                          einfo.getSourceConstraint().isEast())
                      {
                        _end = _end.next();
                      }
                    }

                    // Now we can traverse this area and count all incoming and outgoing edges.
                    int incoming = 0;
                    int outgoing = 0;

                    // Degree sums count every edge of each node between the two ends, including
                    // edges that are also visited below; the per-edge pass adds one more to
                    // incoming for routed edges and to outgoing for others, so a routed edge
                    // leaving the span weighs on the incoming side.
                    for (ListCell _cur = _start; _cur != _end; _cur = _cur.next())
                    {
                      // get current node id
                      Node currentNode = (Node)_cur.getValue();

                      incoming += currentNode.getInDegree();
                      outgoing += currentNode.getOutDegree();

                      // get node information for the current node
                      ConstraintInfo cinfo = dupInfo.getInfo(currentNode);

                      if (cinfo.getEdgeCount() > 0)
                      {
                        // traverse edges of the current node
                        for (ListCell ce = cinfo.getEdgeCells(); ce != null; ce = ce.next())
                        {
                          Edge _edge = (Edge)ce.getValue();
                          Node _adjacent = _edge.opposite(currentNode);

                          // get location of adjacent
                          int adjacentLocation = dupInfo.getInfo(_adjacent).getListIndex();

                          // edges whose other end lies within the area are not counted
                          if ((adjacentLocation >= oindex) &&
                              (adjacentLocation <= nodeIndex))
                          {
                            continue;
                          }

                          // check type of edge
                          boolean isRouted = dupInfo.getInfo(_edge).isRouted();

                          if (isRouted)
                          {
                            incoming += 1;
                          }
                          else
                          {
                            outgoing += 1;
                          }
                        }
                      }
                    }

                    // reverse the edge when the counts differ, depending on which one is smaller
                    if (incoming != outgoing)
                    {
                      einfo.setReversed(incoming < outgoing);
                    }
                  }
                }
              }
            }
          }
        }

        // remember the location of <code>node</code> in this layer.
        nodeLocations.add(nc);
      }
    }
  }

  public void computeEdgeBounds(LayoutGraph graph, SlotLayout slotLayout,
                                LayoutGraphContext rguResults,
                                LayoutContext resultsData, boolean fixedParities,
                                double preferredDistance)
  {
    PortOffsetCalculator portOffsetCalculator = PortOffsetCalculator.of(graph);

    // check all nodes within this layer
    for (ListCell nc = rguResults.getEdges().firstNode(); nc != null; nc = nc.next())
    {
      Node node = (Node)nc.getValue();

      // check edges of <code>node</code> which was assigned to this layer.
      ConstraintInfo nodeData = resultsData.getInfo(node);
      if (nodeData.getEdgeCount() > 0)
      {
        for (ListCell ec = nodeData.getEdgeCells(); ec != null; ec = ec.next())
        {
          Edge edge = (Edge)ec.getValue();
          Node source = edge.getSource();

          // only handle edges starting at current node.
          if (source == node)
          {
            // check whether we can handle current edge
            if (fixedParities == shouldRoute(graph, resultsData, edge))
            {
              // initialize bounds
              double minBound = Double.MAX_VALUE;
              double maxBound = -Double.MAX_VALUE;

              // get edge data
              EdgeInfo edgeData = resultsData.getInfo(edge);

              // check edge type
              if (edgeData.getType() != 4)
              {
                // source side: sides 4 and 8 use the first point of the edge path
                PortConstraint sc = edgeData.getSourceConstraint();
                Point p;
                if ((sc != null) &&
                    ((sc.getSide() == 4) ||
                    (sc.getSide() == 8)))
                {
                  p = graph.getEdgePath(edge).getPoint(0);
                }
                else
                {
                  p = graph.getSourcePoint(edge);
                  if (fixedParities)
                  {
                    // Only straight source kinds give a bound: with fixedParities the slot must
                    // lie at least preferredDistance below the port minus the edge offset,
                    // otherwise at most the port plus the offset above it.
                    if (isStraightEdgeType(resultsData.getInfo(edge.getSource())))
                      minBound = p.y + preferredDistance - getEdgeOffset(resultsData, edge, true);
                  }
                  else if (isStraightEdgeType(resultsData.getInfo(edge.getSource())))
                  {
                    maxBound = p.y + getEdgeOffset(resultsData, edge, true);
                  }
                }

                // target side: sides 4 and 8 use the last point of the edge path
                PortConstraint tc = edgeData.getTargetConstraint();
                Point tp;
                if ((tc != null) &&
                    ((tc.getSide() == 4) ||
                    (tc.getSide() == 8)))
                {
                  EdgePath edgePath = graph.getEdgePath(edge);
                  tp = edgePath.getPoint(edgePath.size() - 1);
                }
                else
                {
                  tp = graph.getTargetPoint(edge);
                  if (fixedParities)
                  {
                    if (isStraightEdgeType(resultsData.getInfo(edge.getTarget())))
                      minBound = Math.min(minBound, tp.y + preferredDistance - getEdgeOffset(resultsData, edge, false));
                  }
                  else if (isStraightEdgeType(resultsData.getInfo(edge.getTarget())))
                  {
                    maxBound = Math.max(maxBound, tp.y + getEdgeOffset(resultsData, edge, false));
                  }
                }

                double minSpace = getMinimumDistance(graph, resultsData, edge);

                // compute space requirements for this edge
                double[] d = new double[2];
                // The last argument tells the calculator whether the edge runs left to right; d[0]
                // and d[1] receive source and target space needs, each raised to at least
                // minSpace.
                portOffsetCalculator.calculate(graph, edge, (byte) 0, d, true, (p.x < tp.x));
                double minSpaceSource = Math.max(minSpace, d[0]);
                double minSpaceTarget = Math.max(minSpace, d[1]);

                SlotLayout.Slot slot =
                  slotLayout.addSlot(edge, thickness, minSpaceSource,
                                     minSpaceTarget, p.x, !fixedParities,
                                     tp.x, !fixedParities);

                if (fixedParities)
                {
                  slot.minBound = minBound;
                }
                else
                {
                  slot.maxBound = maxBound;
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Node kinds 0 and 5 count as straight edge types.
   */
  private final static boolean isStraightEdgeType(ConstraintInfo info)
  {
    // A null info is not checked; callers pass node info from the layout context.
    return (info.getKind() == 0) || (info.getKind() == 5);
  }

  /**
   * Left and right extents swap with the flipped flag; without spacing data the source side uses
   * 10 and the target 15, or 15 and 10 when flipped.
   */
  private final double getEdgeOffset(LayoutContext layoutData, Edge edge, boolean sourceSide)
  {
    EdgeInfo ei = layoutData.getInfo(edge);

    PortConstraintData bounds = ei.getBounds();
    if (bounds != null)
    {
      if (sourceSide)
      {
        return ei.isFlipped() ? bounds.getLeftExtent() : bounds.getRightExtent();
      }
      else
      {
        return ei.isFlipped() ? bounds.getRightExtent() : bounds.getLeftExtent();
      }
    }
    else
    {
      if (sourceSide)
      {
        return ei.isFlipped() ? largeOffset : smallOffset;
      }
      else
      {
        return ei.isFlipped() ? smallOffset : largeOffset;
      }
    }
  }

  /**
   * Returns the minimum distance stored for the edge, or the default
   * distance if the edge has none.
   */
  protected double getMinimumDistance(LayoutGraph graph,
                                      LayoutContext layoutData, Edge edge)
  {
    PortConstraintData bounds = layoutData.getInfo(edge).getBounds();
    // defaultDistance starts at 10 and can be replaced through configure with any Number.
    return bounds != null ? bounds.getOffset() : defaultDistance;
  }

  public Rectangle2D.Double computeBoundingBox(LayoutGraph graph,
                                               LayoutContext layoutData,
                                               Node top, Node bottom, List edges)
  {
    if (edges.size() > 0)
    {
      NodeLayout topLayout = graph.getNodeLayout(top);
      NodeLayout bottomLayout = graph.getNodeLayout(bottom);

      SlotLayout layout = new SlotLayout();
      double minSpace = 0.0;
      layout.setBase(0.0);
      layout.setFixed(true);
      layout.setLimit(Double.NaN);

      double minTopAll = Double.MAX_VALUE;
      double maxBottomAll = -Double.MAX_VALUE;

      // first add a slot for every edge to the layout
      PortOffsetCalculator portOffsetCalculator = PortOffsetCalculator.of(graph);
      for (int i = 0; i < edges.size(); i++)
      {
        // get current edge and corresponding path
        Edge edge = (Edge)edges.get(i);
        EdgePath path = graph.getEdgePath(edge);

        // reset edge path
        path.reset();

        // check minimum distance for current edge
        double distance = getMinimumDistance(graph, layoutData, edge);
        double thickness = this.thickness;

        // compute label bounds
        double[] d = new double[2];
        Rect top_ = new Rect(0.0, 0.0);
        double[] d2 = new double[2];
        Rect bottom_ = new Rect(0.0, 0.0);

        // check source side of edge
        if (edge.getSource() == top)
        {
          if (portOffsetCalculator != null)
          {
            top_ = portOffsetCalculator.calculate(graph, edge, (byte) 0, d, true, true,
                                                  (byte) 2);
            bottom_ = portOffsetCalculator.calculate(graph, edge, (byte) 0, d2, true, true,
                                                    (byte) 1);
          }
          // compute absolute position of source and target port
          double p1 = topLayout.getY() + 0.5 * topLayout.getHeight() + path.getSourcePoint().y;
          double p2 = bottomLayout.getY() + 0.5 * bottomLayout.getHeight() + path.getTargetPoint().y;

          double upper, lower;
          // Upper and lower extend past the ports by the label space d and d2, shifted by the port
          // gap p1 minus p2 so both ports are covered whichever lies lower.
          if (p1 >= p2)
          {
            upper = Math.max(d[1], d2[1] - p1 + p2);
            lower = -Math.max(d2[0], d[0] - p1 + p2);
          }
          else
          {
            upper = -Math.max(d[0], d2[0] - p2 + p1);
            lower = Math.max(d2[1], d[1] - p2 + p1);
          }

          minTopAll = Math.min(minTopAll, Math.min(p1 + upper, p2 + lower));

          // same for maximum bounds
          maxBottomAll = Math.max(maxBottomAll, Math.max(p1 + upper, p2 + lower));

          layout.addSlot(edge, thickness, Math.max(distance, top_.width),
                         Math.max(distance, bottom_.width), p1 + upper,
                         true, p2 + lower, false);

          // widen the box by the preferred distance beyond the port offset
          PortConstraintData bc = layoutData.getInfo(edge).getBounds();
          if (bc != null)
          {
            // The box must be at least preferredDistance wide beyond the vertical gap between the
            // ports; with distance 30 and a gap of 12 this asks for 18.
            minSpace = Math.max(minSpace, bc.getPreferredDistance() - Math.abs(p1 - p2));
          }
        }
        else
        {
          if (portOffsetCalculator != null)
          {
            bottom_ = portOffsetCalculator.calculate(graph, edge, (byte) 0, d, true, false,
                                                     (byte) 2);
            top_ = portOffsetCalculator.calculate(graph, edge, (byte) 0, d2, true, false,
                                                  (byte) 1);
          }
          // compute absolute position of source and target port
          double p1 = topLayout.getY() + 0.5 * topLayout.getHeight() + path.getTargetPoint().y;
          double p2 = bottomLayout.getY() + 0.5 * bottomLayout.getHeight() + path.getSourcePoint().y;

          double upper, lower;
          if (p2 < p1)
          {
            lower = -Math.max(d[0], d2[0] - p1 + p2);
            upper = Math.max(d2[1], d[1] - p1 + p2);
          }
          else
          {
            lower = Math.max(d[1], d2[1] - p2 + p1);
            upper = -Math.max(d2[0], d[0] - p2 + p1);
          }

          minTopAll = Math.min(minTopAll, Math.min(p2 + lower, p1 + upper));

          // same for maximum bounds
          maxBottomAll = Math.max(maxBottomAll, Math.max(p2 + lower, p1 + upper));

          layout.addSlot(edge, thickness, Math.max(distance, top_.width),
                         Math.max(distance, bottom_.width), p1 + upper, true,
                         p2 + lower, false);

          // widen the box by the preferred distance beyond the port offset
          PortConstraintData bc = layoutData.getInfo(edge).getBounds();
          if (bc != null)
          {
            minSpace = Math.max(minSpace, bc.getPreferredDistance() - Math.abs(p2 - p1));
          }
        }
      }

      // Slot positions are valid only after finish; edges without a slot or with a NaN position
      // get no points and do not widen the box.
      layout.finish();

      // add the bend points for all edges at their slot positions
      double minLeftAll = Double.MAX_VALUE;
      double maxRightAll = -Double.MAX_VALUE;
      for (int i = 0; i < edges.size(); i++)
      {
        // get current edge and corresponding path
        Edge edge = (Edge)edges.get(i);
        EdgePath path = graph.getEdgePath(edge);

        SlotLayout.Slot slot = layout.findSlot(edge);
        if (slot != null && !Double.isNaN(slot.position))
        {
          minLeftAll = Math.min(minLeftAll, slot.position - slot.lowerExtent);
          maxRightAll = Math.max(maxRightAll, slot.position + slot.upperExtent);
          double position = slot.position;

          // check source side of edge
          if (edge.getSource() == top)
          {
            path.setPoint(position, topLayout.getY() + 0.5 * topLayout.getHeight() + path.getSourcePoint().y);
            path.setPoint(position, bottomLayout.getY() + 0.5 * bottomLayout.getHeight() + path.getTargetPoint().y);
          }
          else
          {
            path.setPoint(position, bottomLayout.getY() + 0.5 * bottomLayout.getHeight() + path.getSourcePoint().y);
            path.setPoint(position, topLayout.getY() + 0.5 * topLayout.getHeight() + path.getTargetPoint().y);
          }
        }
      }

      // When no slot was placed the minimums stay above the maximums, so the box starts at x 0 and
      // is minSpace wide.
      if (minLeftAll > maxRightAll)
      {
        // no slot was placed
        return new Rectangle2D.Double(0, minTopAll, minSpace, maxBottomAll - minTopAll);
      }
      else
      {
        return new Rectangle2D.Double(minLeftAll, minTopAll, Math.max(minSpace, maxRightAll - minLeftAll),
                                      maxBottomAll - minTopAll);
      }
    }
    else
    {
      // An empty edge list yields null, not an empty box.
      return null;
    }
  }

  public void assignPortSides(LayoutGraph graph,  LayerList layerList,
                              LayoutContext layoutData,
                              DummyNodeFactory portAssigner)
  {
    // process all layers and their incident same layer edges
    for (int layerIndex = 0; layerIndex < layerList.size(); ++layerIndex)
    {
      // get current layer to be processed
      LayoutGraphContext _lgc = layerList.getLayer(layerIndex);

      // layers of kind 1 are skipped
      if (_lgc.getKind() == 1)
      {
        continue;
      }

      // index of the last node of kind 0 seen in this layer
      int lastFixedIndex = -1;

      LinkedItemList edges = _lgc.getEdges();

      // process current layer's nodes in the order that they appear
      ListCell nc = edges.firstNode();
      // nodesProcessed counts nodes in list order and is compared with list indices, so both must
      // number the same sequence.
      for (int nodesProcessed = 0; nc != null; nc = nc.next(), ++nodesProcessed)
      {
        // get current node...
        Node node = (Node)nc.getValue();

        // ...and associated info object (layouter related).
        ConstraintInfo ninfo = layoutData.getInfo(node);

        byte nodeKind = ninfo.getKind();
        if ((nodeKind == 0) ||
            (nodeKind == 12) ||
            (nodeKind == 13) ||
            (nodeKind == 15))
        {
          // process all edges that belong to current node
          for (ListCell ec = ninfo.getEdgeCells(); ec != null; ec = ec.next())
          {
            // get current edge...
            Edge edge = (Edge)ec.getValue();

            // ...and adjacent node...
            Node adjacent = edge.opposite(node);

            // ...as well as layouter related information objects for both.
            ConstraintInfo ainfo = layoutData.getInfo(adjacent);

            /**
             * Only handle edges whose adjacent node lies before the current
             * node and not before the last node of kind 0.
             */
            if ((ainfo.getListIndex() < nodesProcessed) &&
                (lastFixedIndex <= ainfo.getListIndex()))
            {
              // get additional edge information and determine on which side current node is located
              EdgeInfo edgeInfo = layoutData.getInfo(edge);
              boolean left = edge.getSource() == node;

              PortConstraint sc, tc;

              if (left)
              {
                sc = edgeInfo.getSourceConstraint();
                tc = edgeInfo.getTargetConstraint();
              }
              else
              {
                sc = edgeInfo.getTargetConstraint();
                tc = edgeInfo.getSourceConstraint();
              }

              // check for special port constraints on both ends on the edge
              if (((sc == null) || sc.isAnySide() || sc.isWest()) && ((tc == null) || tc.isAnySide() || tc.isEast()))
              {
                portAssigner.clearPorts(edge);

                // For a source node the source port gets side 8 and the target side 4; otherwise
                // the roles swap so side 8 always goes to the current, later node.
                if (left)
                {
                  portAssigner.setConstraint(edge, true, PortConstraint.forSideAndStrength((byte) 8,
                      (sc != null) && sc.isStrong()));
                  portAssigner.setConstraint(edge, false, PortConstraint.forSideAndStrength((byte) 4,
                      (tc != null) && tc.isStrong()));
                }
                else
                {
                  portAssigner.setConstraint(edge, false, PortConstraint.forSideAndStrength((byte) 8,
                      (sc != null) && sc.isStrong()));
                  portAssigner.setConstraint(edge, true, PortConstraint.forSideAndStrength((byte) 4,
                      (tc != null) && tc.isStrong()));
                }
              }
            }
          }
        }

        if (nodeKind == 0)
        {
          lastFixedIndex = nodesProcessed;
        }
      }
    }
  }

  public void applyComputedBends(LayoutGraph graph, SlotLayout slotLayout,
                                 LayoutGraphContext rguResults,
                                 LayoutContext resultsData, boolean fixedParities,
                                 double preferredDistance)
  {
    // check all nodes within this layer
    for (ListCell nc = rguResults.getEdges().firstNode(); nc != null; nc = nc.next())
    {
      Node node = (Node)nc.getValue();

      // check edges of <code>node</code> which was assigned to this layer.
      ConstraintInfo nodeData = resultsData.getInfo(node);
      if (nodeData.getEdgeCount() > 0)
      {
        for (ListCell ec = nodeData.getEdgeCells(); ec != null; ec = ec.next())
        {
          Edge edge = (Edge)ec.getValue();
          Node source = edge.getSource();

          // only handle edges starting at current node.
          if (source == node)
          {
            // check whether we can handle current edge
            if (fixedParities == shouldRoute(graph, resultsData, edge))
            {
              // createBends and unmark bracket the path edits; the same flag is set by
              // ensureEdgeFlagged.
              graph.createBends(edge);

              // get edge path
              EdgePath edgePath = graph.getEdgePath(edge);

              // check edge type
              EdgeInfo edgeData = resultsData.getInfo(edge);
              // Type 4 edges get no bends; bends are created and cleared again at once so the flag
              // state matches the other path.
              if (edgeData.getType() == 4)
              {
                graph.unmark(edge);
                continue;
              }

              // source side: sides 4 and 8 move the first point of the path
              PortConstraint sc = edgeData.getSourceConstraint();
              Point p;

              if ((sc != null) &&
                  ((sc.getSide() == 4) ||
                  (sc.getSide() == 8)))
              {
                p = edgePath.getPoint(0);
                // The first point keeps its x and is moved preferredDistance below the source
                // point's y; p then holds the original point, whose x is reused on the target
                // side.
                edgePath.setPoint(0, p.x, graph.getSourcePoint(edge).y + preferredDistance);
              }
              else
              {
                p = graph.getSourcePoint(edge);
              }

              // target side: sides 4 and 8 move the last point of the path
              PortConstraint tc = edgeData.getTargetConstraint();
              Point tp;

              if ((tc != null) &&
                  ((tc.getSide() == 4) ||
                  (tc.getSide() == 8)))
              {
                // The last path point is moved to the slot height at the source x, then two bends
                // are appended, one at the slot height and one preferredDistance below the target,
                // both at the original last x.
                Point lastBend = edgePath.getPoint(edgePath.size() - 1);
                edgePath.setPoint(edgePath.size() - 1, p.x, slotLayout.getPosition(edge));
                edgePath.setPoint(lastBend.x, slotLayout.getPosition(edge));
                edgePath.setPoint(lastBend.x, graph.getTargetPoint(edge).y + preferredDistance);
              }
              else
              {
                tp = graph.getTargetPoint(edge);
                // place both bends at the position provided by <code>slotLayout</code>
                edgePath.setPoint(p.x, slotLayout.getPosition(edge));
                edgePath.setPoint(tp.x, slotLayout.getPosition(edge));
              }

              graph.unmark(edge);
            }
          }
        }
      }
    }
  }

  public boolean shouldRoute(LayoutGraph graph, LayoutContext layoutData, Edge edge)
  {
    EdgeInfo ei = layoutData.getInfo(edge);
    return ei.isRouted();
  }

  /**
   * Forgets the collected edges.
   */
  public void reset()
  {
    edges.clear();
  }

  public EdgeList getCollectedEdges()
  {
    return edges;
  }

  public double getDefaultDistance()
  {
    return defaultDistance;
  }

  public void setDefaultDistance(double defaultDistance)
  {
    this.defaultDistance = defaultDistance;
  }
}
