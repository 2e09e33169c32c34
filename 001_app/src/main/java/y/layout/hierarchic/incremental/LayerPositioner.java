/*
 * Gives every node its final y coordinate by layer and, for the non-regular node types, an x
 * coordinate taken from the edge paths they sit on. applyTo first measures each layer's top and
 * bottom from its type 0 nodes and fills in layers that have none. It then derives one y per layer
 * and walks each layer's nodes, choosing an x by node type from bend lists, port constraints or
 * stored layout entries. interpolateValue supplies the x along a polyline at a given y. A Tuning
 * pass ordered by the new x values runs last, and the layer list is stored back into the layout
 * data.
 */
package y.layout.hierarchic.incremental;

import app.geometry.Point;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A positioner that assigns the final <b>y</b> coordinate of each layer to
 * its nodes and places special nodes along the edges they belong to.
 */
public class LayerPositioner implements ContextualStage
{
  /**
   * Layout data read at the start of applyTo; cases 12 and 13 read entry bounds from it and it
   * receives the final layer list, so it is valid only during and after a call.
   */
  private LayoutData layoutData;
  /**
   * Applies this stage to the specified graph.
   * @param graph The graph to be laid out.
   * @param layers The current layer list.
   * @param context The current layout context.
   * @param dummyNodeFactory The dummy node factory.
   */
  public void applyTo(final LayoutGraph graph,
                      final LayerList layers,
                      final LayoutContext context,
                      final DummyNodeFactory dummyNodeFactory)
  {
    this.layoutData = (LayoutData)graph.getDataProvider(LayoutKeys.LAYOUT_DATA_KEY).
        get(graph);

    final int layerCount = layers.size();
    // layerUBP holds each layer's smallest top y and layerLBP its largest bottom y, so for a
    // filled layer layerUBP[i] <= layerLBP[i].
    double[] layerUBP = new double[layerCount];
    double[] layerLBP = new double[layerCount];

    // The sentinels mark a layer that has no type 0 node; the fill passes below test for these
    // exact values.
    Arrays.fill(layerUBP, Double.MAX_VALUE);
    Arrays.fill(layerLBP, -Double.MAX_VALUE);

    // check bounds of nodes
    for (int i = 0; i < layerCount; ++i)
    {
      for (ListCell cell = layers.getLayer(i).getNodes().firstNode();
          cell != null; cell = cell.next())
      {
        Node current = (Node)cell.getValue();
        // Only type 0 nodes define the measured bounds; every other node type is placed from these
        // bounds later.
        if (context.getNodeInfo(current).getType() == 0)
        {
          // The bottom is y + height, so a node at y 20 with height 30 pushes the layer's bottom
          // to at least 50.
          double currentBound = graph.getHeight(current) + graph.getY(current);
          if (layerLBP[i] < currentBound)
          {
            layerLBP[i] = currentBound;
          }
          if (layerUBP[i] > graph.getY(current))
          {
            layerUBP[i] = graph.getY(current);
          }
        }
      }
    }

    // ensure distances
    for (int i = 0; i < layerCount; ++i)
    {
      // Layers with no measured top get one: layer 0 sits one unit above its own bottom, and later
      // layers sit one unit below the previous layer's bottom, or below its top when that bottom
      // is unknown too.
      if (layerUBP[i] == Double.MAX_VALUE)
      {
        if (i < 1)
        {
          layerUBP[i] = layerLBP[i] - 1.0;
        }
        else
        {
          if (layerLBP[i - 1] != -Double.MAX_VALUE)
          {
            layerUBP[i] = layerLBP[i - 1] + 1.0;
          }
          else
          {
            layerUBP[i] = layerUBP[i - 1] + 1.0;
          }
        }
      }
    }
    // The backward pass runs after the forward one so that the next layer's top is already filled.
    // Example: layers 0 and 2 span 0 to 40 and 100 to 140 and layer 1 is empty; layer 1 gets top
    // 41 and bottom 100.
    for (int i = layerCount - 1; i >= 0; --i)
    {
      if (layerLBP[i] == -Double.MAX_VALUE)
      {
        if (i < layerCount - 1)
        {
          // A missing bottom borrows the next layer's top, and the last layer's bottom is set one
          // unit below its top.
          layerLBP[i] = layerUBP[i + 1];
        }
        else
        {
          layerLBP[i] = layerUBP[i] + 1.0;
        }
      }
    }

    // One y per layer, shared by every node of that layer in the loop below.
    double[] layerY = new double[layerCount];

    // compute the y location of each layer

    int i = 0;
    while (i < layerCount)
    {
      final EdgeLayer layer = layers.getLayer(i);
      // Type 2 and type 3 layers use the bounds of their neighbours, so a layer must exist on each
      // side of them.
      if (layer.getType() == 2)
      {
        // check whether the next layer is of type 3
        if (layers.getLayer(i + 1).getType() == 3)
        {
          // A type 2 layer directly followed by a type 3 layer takes the quarter point of the gap
          // between the layer before and the layer after the pair. With bottom 100 and top 200
          // this gives 125, and the type 3 layer gets 175.
          layerY[i] = (3 * layerLBP[i - 1] + layerUBP[i + 2]) / 4d;
        }
        else
        {
          // Without such a pair, the layer sits midway between the previous layer's bottom and the
          // next layer's top.
          layerY[i] = (layerLBP[i - 1] + layerUBP[i + 1]) / 2d;
        }
      }
      else
      if (layer.getType() == 3)
      {
        // check whether the previous layer is of type 2
        if (layers.getLayer(i - 1).getType() == 2)
        {
          // Three-quarter point of the same gap as the type 2 partner, which keeps the two layers
          // apart.
          layerY[i] = (layerLBP[i - 2] + 3 * layerUBP[i + 1]) / 4d;
        }
        else
        {
          layerY[i] = (layerLBP[i - 1] + layerUBP[i + 1]) / 2d;
        }
      }
      else
      {
        // A regular layer is centred on its own bounds, for example (41 + 100) / 2 = 70.5 for the
        // filled empty layer above.
        layerY[i] = (layerLBP[i] + layerUBP[i]) / 2.0;
      }
      ++i;
    }


    i = 0;
    // assign final values for Y to nodes
    while (i < layerCount)
    {
      // These pick the same neighbouring layers as the y computation above, so that cases 6 and 7
      // bound the bend search by the layers next to the pair.
      int currentNeighb;
      int nextNeighb;
      EdgeLayer layer = layers.getLayer(i);
      // indices of the neighbouring layers whose bounds limit the interpolation
      if (layer.getType() == 2)
      {
        currentNeighb = i - 1;
        if (layers.getLayer(i + 1).getType() == 3)
        {
          nextNeighb = i + 2;
        }
        else
        {
          nextNeighb = i + 1;
        }
      }
      else
      if (layer.getType() == 3)
      {
        nextNeighb = i + 1;
        if (layers.getLayer(i - 1).getType() == 2)
        {
          currentNeighb = i - 2;
        }
        else
        {
          currentNeighb = i - 1;
        }
      }
      else
      {
        currentNeighb = i - 1;
        nextNeighb = i + 1;
      }
      final double newY = layerY[i];
      for (ListCell cell = layer.getNodes().firstNode();
            cell != null; cell = cell.next())
      {
        final Node current = (Node)cell.getValue();
        final ConstraintInfo ci = context.getNodeInfo(current);
        graph.getX(current);
        int currentType = ci.getType();
        switch (currentType)
        {
          // Type 0 nodes keep their position entirely, their y included.
          case 0:
          break;
          // The x is the mean of the x values the incoming segments reach at newY. Each segment is
          // found through the edge's dummy, and through that dummy's own dummy when there is one.
          case 6:
          {
            // mean x of the incoming segments
            double xSum = 0;
            for (Edge e = current.firstInEdge(); e != null;
                e = e.nextInEdge())
            {
              Edge segmentRepresentant =
                 context.getEdgeInfo(e).getDummy();
              EdgeInfo ei = context.getEdgeInfo(segmentRepresentant);
              if (ei != null && ei.getDummy() != null)
              {
                segmentRepresentant = ei.getDummy();
              }
              LinkedItemList ll = graph.getBends(segmentRepresentant);
              // The search window runs from the first bend's y down to the top of the next
              // bounding layer.
              xSum += interpolateValue(ll,
                                       ((Point)ll.firstValue()).y,
                                       layerUBP[nextNeighb],
                                       newY);
            }
            // The sum covers one value per in-edge, so dividing by inDegree yields the mean.
            xSum /= current.inDegree();
            graph.setPosition(current, xSum, newY);
          }
          break;
          // Mirror of case 6 for outgoing segments, bounded by the previous layer's bottom and the
          // last bend's y.
          case 7:
          {
            // mean x of the outgoing segments
            double xSum = 0;
            for (Edge e = current.firstOutEdge(); e != null;
                e = e.nextOutEdge())
            {
              Edge segmentRepresentant =
                 context.getEdgeInfo(e).getDummy();
              EdgeInfo ei = context.getEdgeInfo(segmentRepresentant);
              if (ei != null && ei.getDummy() != null)
              {
                segmentRepresentant = ei.getDummy();
              }
              LinkedItemList ll = graph.getBends(segmentRepresentant);
              xSum += interpolateValue(ll,
                                       layerLBP[currentNeighb],
                                       ((Point)ll.lastValue()).y,
                                       newY);
            }
            xSum /= current.outDegree();
            graph.setPosition(current, xSum, newY);
          }
          break;
          // The bend list of the edge, or of its dummy, gains the source point of the edge held in
          // the edge cell at its front and the segment's target point at its end.
          case 8:
          final Edge currentEdge = ci.getEdge();
          final EdgeInfo ei = context.getEdgeInfo(currentEdge);
          Edge se = currentEdge;
          if (ei.getDummy() != null)
          {
            se = ei.getDummy();
          }
          final LinkedItemList ll = graph.getOrCreateBends(se);
          ll.prependNode(graph.getSourcePoint(
              (Edge)ci.getEdgeCell().getValue()));
          ll.appendNode(graph.getTargetPoint(se));
          Point lastPoint = (Point)ll.lastValue();
          Point firstPoint = (Point)ll.firstValue();

          // find out relevant bend
          for (ListCell lc = ll.lastNode().prev(); lc != null; lc = lc.prev())
          {
            Point currentPoint = (Point)lc.getValue();
            // Scanning backwards from the second-to-last point, the first point lying above both
            // the first point and newY starts the segment. It is paired with its successor and the
            // node is placed linearly on that segment at newY; with no such point, the whole span
            // from first to last point is used.
            if (currentPoint.y < firstPoint.y &&
                currentPoint.y < newY)
            {
              firstPoint = currentPoint;
              lastPoint = (Point)lc.next().getValue();
              break;
            }
          }

          // set new x location
          graph.setPosition(current,
                            firstPoint.x +
                            (lastPoint.x - firstPoint.x) *
                            ((newY - firstPoint.y) /
                             (lastPoint.y - firstPoint.y)), newY);
          break;
          // Mirror of case 8: the target point goes at the end and the source point at the front.
          // The scan runs forwards for the first point lying below both the last point and newY,
          // paired with its predecessor.
          case 9:
          final Edge currentEdge2 = ci.getEdge();
          final EdgeInfo ei2 = context.getEdgeInfo(currentEdge2);
          Edge se2 = currentEdge2;
          if (ei2.getDummy() != null)
          {
            se2 = ei2.getDummy();
          }
          final LinkedItemList ll2 = graph.getOrCreateBends(se2);
          ll2.appendNode(graph.getTargetPoint(
              (Edge)ci.getEdgeCell().getValue()));
          ll2.prependNode(graph.getSourcePoint(se2));

          lastPoint = (Point)ll2.lastValue();
          firstPoint = (Point)ll2.firstValue();

          // find out relevant bend
          for (ListCell lc = ll2.firstNode().next(); lc != null;
                lc = lc.next())
          {
            Point currentPoint = (Point)lc.getValue();
            if (currentPoint.y > lastPoint.y &&
                currentPoint.y > newY)
            {
              firstPoint = (Point)lc.prev().getValue();
              lastPoint = currentPoint;
              break;
            }
          }

          // set new x location
          graph.setPosition(current,
                            firstPoint.x +
                            (lastPoint.x - firstPoint.x) *
                            ((newY - firstPoint.y) /
                             (lastPoint.y - firstPoint.y)), newY);
          break;
          // Places a node that sits on a single edge. The x is interpolated along that edge's path
          // within the current layer's own bounds.
          case 1:
          Edge comprise = ci.getEdge();
          EdgeInfo edgeInfo = context.getEdgeInfo(comprise);
          ConstraintInfo sourceInfo =
              context.getNodeInfo(comprise.source());
          ConstraintInfo targetInfo =
              context.getNodeInfo(comprise.target());
          Point sp = null;
          Point tp = null;
          Node spn = comprise.source();
          Node tpn = comprise.target();
          // For kind 3, the edge is replaced by a segment edge whose end sides match the sides of
          // both end nodes. The code takes the edge's dummy, otherwise searches the source's
          // in-edges and then the target's out-edges.
          if (edgeInfo.getKind() == 3)
          {
            Edge representant = edgeInfo.getDummy();
            if (representant == null)
            {
              // look for a segment whose sides match the end nodes' sides
              Edge f = comprise.source().firstInEdge();
              representant = context.getEdgeInfo(f).getDummy();
              EdgeInfo fInfo = context.getEdgeInfo(representant);
              // After advancing, the loop body looks f up only while f is not null.
              while (f != null && !(sourceInfo.getSide().equals(
                  fInfo.getSourceSide()) &&
                  targetInfo.getSide().equals(
                  fInfo.getTargetSide())))
              {
                f = f.nextInEdge();
                if (f != null)
                {
                  representant = context.getEdgeInfo(f).getDummy();
                  fInfo = context.getEdgeInfo(representant);
                }
              }

              // Only when no in-edge of the source matches are the target's out-edges searched.
              if (f == null)
              {
                f = comprise.target().firstOutEdge();
                representant = context.getEdgeInfo(f).getDummy();
                fInfo = context.getEdgeInfo(representant);
                while (f != null && !(sourceInfo.getSide().equals(
                    fInfo.getSourceSide()) &&
                    targetInfo.getSide().equals(
                    fInfo.getTargetSide())))
                {
                  f = f.nextOutEdge();
                  if (f != null)
                  {
                    representant = context.getEdgeInfo(f).getDummy();
                    fInfo = context.getEdgeInfo(representant);
                  }
                }
              }
            }
            spn = comprise.source();
            tpn = comprise.target();
            comprise = representant;
            sp = graph.getSourcePoint(comprise);
            tp = graph.getTargetPoint(comprise);
          }
          else
          {
            // An end node of type 6 or 7 hands the edge over to its dummy, and the end point comes
            // from that dummy. When both ends qualify, the second switch starts from the already
            // replaced edge.
            if (sourceInfo.getType() == 6 ||
                  sourceInfo.getType() == 7)
            {
              spn = comprise.source();
              comprise = context.getEdgeInfo(comprise).getDummy();
              tpn = comprise.target();
              sp = graph.getSourcePoint(comprise);
            }
            if (targetInfo.getType() == 6 ||
                  targetInfo.getType() == 7)
            {
              tpn = comprise.target();
              comprise = context.getEdgeInfo(comprise).getDummy();
              spn = comprise.source();
              tp = graph.getTargetPoint(comprise);
            }
          }
          final LinkedItemList spll = graph.getOrCreateBends(comprise);
          // A known end point is added directly. Otherwise the chain of first in-edges is walked
          // back from this node until it reaches the expected source, and that edge's source point
          // is used.
          if (sp != null)
          {
            // add source point
            spll.prependNode(sp);
          }
          else
          {
            // follow the incoming edges back to the source node
            Edge currentInEdge = current.firstInEdge();
            while (currentInEdge != null && currentInEdge.source() != spn)
            {
              currentInEdge = currentInEdge.source().firstInEdge();
            }
            if (currentInEdge != null)
            {
              spll.prependNode(graph.getSourcePoint(currentInEdge));
            }
          }

          // Same as the source side, walking first out-edges forward to the expected target.
          if (tp != null)
          {
            spll.appendNode(tp);
          }
          else
          {
            // follow the outgoing edges forward to the target node
            Edge currentOutEdge = current.firstOutEdge();
            while (currentOutEdge != null && currentOutEdge.target() != tpn)
            {
              currentOutEdge = currentOutEdge.target().firstOutEdge();
            }
            if (currentOutEdge != null)
            {
              spll.appendNode(graph.getTargetPoint(currentOutEdge));
            }
          }

          // spll now runs from the source end to the target end, so interpolateValue can find the
          // bend around newY.
          graph.setPosition(current,
                            interpolateValue(spll, layerUBP[i], layerLBP[i],
                                             newY), newY);

          break;
          // Places a node between two consecutive edges of the edge cell. The path is oriented by
          // whichever edge touches ed's source.
          case 10:
          Edge ed = ci.getEdge();
          double newX;
          Edge firstEdge = (Edge)ci.getEdgeCell().getValue();
          Edge secondEdge = (Edge)ci.getEdgeCell().next().getValue();
          LinkedItemList lil = graph.getOrCreateBends(ed);
          double ywayPoint = 0;

          PortConstraint pc1 = context.getEdgeInfo(ed).getSourceConstraint();
          PortConstraint pc2 = context.getEdgeInfo(ed).getTargetConstraint();
          // The path counts as ascending when the source port faces north or the target port faces
          // south. Only segments whose y rises in that direction are candidates.
          final boolean ascending = (pc1 != null && pc1.isNorth()) ||
              (pc2 != null && pc2.isSouth());

          if (firstEdge.opposite(current) == ed.source())
          {
            lil.prependNode(graph.getSourcePoint(firstEdge));
            lil.appendNode(graph.getTargetPoint(secondEdge));
          }
          else
          {
            lil.prependNode(graph.getSourcePoint(secondEdge));
            lil.appendNode(graph.getTargetPoint(firstEdge));
          }

          // get lower and upper bend for lil
          firstPoint = (Point)lil.firstValue();
          lastPoint = (Point)lil.lastValue();
          // Midway y between the path ends, used to choose among the candidate segments.
          ywayPoint = (firstPoint.y + lastPoint.y) * 0.5;
          // find out relevant bend
          for (ListCell lc = lil.firstNode().next(); lc != null;
              lc = lc.next())
          {
            Point pBegin = (Point)lc.prev().getValue();
            Point pEnd = (Point)lc.getValue();
            // firstPoint and lastPoint become the candidate's lower and higher y ends. The scan
            // stops at the first candidate that spans the midway y. Example: ends at y 0 and 100
            // stop at a segment from 40 to 60, and without any such candidate the last candidate
            // is kept.
            if (ascending == (pEnd.y > pBegin.y))
            {
              firstPoint = (pEnd.y < pBegin.y) ? pEnd : pBegin;
              lastPoint = (pEnd.y > pBegin.y) ? pEnd : pBegin;
              if (firstPoint.y < ywayPoint && lastPoint.y >= ywayPoint)
              {
                break;
              }
            }
          }

          // A horizontal segment would divide by zero, so the node goes to the mean x of the path
          // ends instead.
          if (lastPoint.y - firstPoint.y != 0)
          {
            newX = firstPoint.x +
                        (lastPoint.x - firstPoint.x) *
                        ((newY - firstPoint.y) /
                         (lastPoint.y - firstPoint.y));
          }
          else
          {
            newX = ((Point)lil.firstValue()).x + ((Point)lil.lastValue()).x;
            newX /= 2d;
          }
          graph.setPosition(current,
                            newX , newY);
          break;
          // Type 12 goes to the left edge of its stored entry's bounds, and type 13 to the right
          // edge, x + width.
          case 12:
            graph.setPosition(current, layoutData.getEntry(ci.getLayoutIndex()).bounds.x, newY);
          break;
          case 13:
            LayoutEntry vpc = layoutData.getEntry(ci.getLayoutIndex());
            graph.setPosition(current, vpc.bounds.x + vpc.bounds.width, newY);
        }
      }
      ++i;
    }

    // The tuning stage receives a comparator that orders nodes by the x values just assigned.
    Tuning tuning = new Tuning();
    tuning.setComparator(new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        // Only the sign of the difference is returned, so fractional differences below 1 are not
        // lost as an int cast would lose them.
        final double diff = graph.getX((Node)o1) - graph.getX((Node)o2);
        return (diff > 0) ? 1 : ((diff < 0) ? -1 : 0);
      }
    });
    tuning.apply(graph, layers, context, dummyNodeFactory);
    // The layer list is written back only after tuning has run.
    layoutData.setLayers(layers);
  }

  /**
   * Interpolates the x coordinate at <code>val</code> along the points of
   * <code>ll</code>, using the part of the path between <code>ubp</code>
   * and <code>lbp</code>.
   */
  private static final double interpolateValue(
      LinkedItemList ll, double ubp, double lbp, double val)
  {
    // With one or two points, interpolation is linear between the first and the last point.
    // Example: (0,0) to (10,100) at val 50 gives 5, and equal y values give the mean x.
    if (ll.size() < 3)
    {
      Point p1 = (Point)ll.firstValue();
      Point p2 = (Point)ll.lastValue();
      if (p2.y != p1.y)
      {
        return p1.x + (p2.x - p1.x) * ((val - p1.y) / (p2.y - p1.y));
      }
      else
      {
        return (p1.x + p2.x) / 2.0;
      }
    }
    else
    {
      // ubpCell moves from the second point to the first point with y >= ubp, or to the last
      // point.
      ListCell ubpCell = ll.firstNode().next();
      while (ubpCell.next() != null &&
             ((Point)ubpCell.getValue()).y < ubp)
      {
        ubpCell = ubpCell.next();
      }
      // lbpCell moves from the second-to-last point backwards to the first point with y <= lbp, or
      // to the first point.
      ListCell lbpCell = ll.lastNode().prev();
      while (lbpCell.prev() != null &&
             ((Point)lbpCell.getValue()).y > lbp)
      {
        lbpCell = lbpCell.prev();
      }
      // When both searches meet on one bend, that bend alone lies in the window and its x is
      // returned.
      if (lbpCell == ubpCell)
      {
        return ((Point)ubpCell.getValue()).x;
      }
      // From the point before ubpCell, this finds the first point with y >= val, so val lies
      // between it and its predecessor. Example: points (0,0),(10,40),(20,80),(30,120) with val 60
      // stop at (20,80) and give 10 + 10 * 20 / 40 = 15.
      lbpCell = ubpCell.prev();
      while (lbpCell.next() != null &&
             ((Point)lbpCell.getValue()).y < val)
      {
        lbpCell = lbpCell.next();
      }
      // A point with no predecessor is the list's first point, which already lies at or below val,
      // so its x is used as is.
      if (lbpCell.prev() != null)
      {
        if (((Point)lbpCell.prev().getValue()).y != ((Point)lbpCell.getValue()).y)
        {
          return ((Point)lbpCell.prev().getValue()).x +
              (((Point)lbpCell.getValue()).x -
               ((Point)lbpCell.prev().getValue()).x) *
              ((val - ((Point)lbpCell.prev().getValue()).y) /
               (((Point)lbpCell.getValue()).y -
               ((Point)lbpCell.prev().getValue()).y));
        }
        else
        {
          // Points with equal y would divide by zero, so their mean x is returned.
          return (((Point)lbpCell.prev().getValue()).x +
                  ((Point)lbpCell.getValue()).x) / 2.0;
        }
      }
      else
      {
        return ((Point)lbpCell.getValue()).x;
      }
    }
  }
}
