package y.layout.hierarchic.incremental;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.util.GraphFactory;

// Makes the distance between neighbouring chain nodes of a layer equal the
// distance between the ports at the node where both chains start or end.
class MinDistanceCalculator implements SequenceStage {
  double offset;
  private NodeMap distances;

  public MinDistanceCalculator() {
  }

  public void setOffset(double offset) {
    this.offset = offset;
  }

  public void init(LayoutGraph graph, LayerList orders, LayoutContext context) {
    // Backed by a plain array sized by the node count, so graph nodes must not be added until
    // dispose.
    distances = GraphFactory.createDoubleNodeMap(new double[graph.nodeCount()]);
    computeDistances(graph, orders, context, distances);
  }

  public void dispose(LayoutGraph graph, LayerList orders, LayoutContext context) {
    distances = null;
  }

  private void computeDistances(LayoutGraph graph, LayerList orders, LayoutContext context, NodeMap result) {
    int flag = LayoutFlags.FLAG;

    // For every edge of a chain of kind 1 nodes, remember the edge of the
    // chain that is attached to the node of another kind.
    Edge[] firsts = new Edge[graph.edgeCount()];
    // Both arrays start with each edge mapping to itself, so edges outside chains resolve to
    // themselves.
    Edge[] lasts = new Edge[graph.edgeCount()];

    EdgeCursor ec = graph.edges();
    while (ec.ok()) {
      firsts[ec.edge().index()] = ec.edge();
      lasts[ec.edge().index()] = ec.edge();
      ec.next();
      if (flag != 0) break;
    }

    for (int i = 0; i < orders.size(); ++i) {
      ListCell nc = orders.getLayer(i).getNodes().firstNode();
      while (nc != null) {
        Node nd = (Node)nc.getValue();
        // -1 marks nodes that get no chain distance.
        result.setDouble(nd, -1.0d);
        // the chains consist of nodes of kind 1
        if (context.getInfo(nd).getKind() != 1) {
          Edge in, outNl;
          in = nd.firstInEdge();

          // map the edges of every chain above the node to its in-edge
          while (in != null) {
            // walk up the chain
            Node n0 = in.source();
            if (flag != 0) break;
            // Assumes every kind 1 node has an in-edge and an out-edge; the first of each is
            // followed up the chain.
            while (context.getInfo(n0).getKind() == 1) {
              Edge up = n0.firstInEdge();
              lasts[up.index()] = in;
              n0 = up.source();
              if (flag != 0) break;
            }
            in = in.nextInEdge();
            if (flag != 0) break;
          }
          // map the edges of every chain below the node to its out-edge
          outNl = nd.firstOutEdge();
          while (outNl != null) {
            // walk down the chain
            Node n1 = outNl.target();
            if (flag != 0) break;
            while (context.getInfo(n1).getKind() == 1) {
              Edge down = n1.firstOutEdge();
              firsts[down.index()] = outNl;
              n1 = down.target();
              if (flag != 0) break;
            }
            outNl = outNl.nextOutEdge();
            if (flag != 0) break;
          }
        }
        nc = nc.getNext();
        if (flag != 0) break;
      }

      if (flag != 0) break;
    }

    for (int i = 0; i < orders.size(); ++i) {
      // Now process every pair of neighbouring nodes in this layer
      ListCell nc = orders.getLayer(i).getNodes().firstNode();
      if (nc == null) {
        continue;
      }

      Node predecessor = (Node)nc.getValue();
      ConstraintInfo infoB = context.getInfo(predecessor);
      // infoB and predecessor always belong to the node left of nd.
      while ((nc = nc.getNext()) != null) {
        Node nd = (Node)nc.getValue();
        ConstraintInfo infoA = context.getInfo(nd);
        boolean compatible = isCompatible(infoA, infoB);
        if (flag != 0) break;
        if (compatible) {
          boolean self = false;
          if (nd.inDegree() == 1 && predecessor.inDegree() == 1) {
            // both chains must start at the same node
            Edge i0, i1;
            i0 = predecessor.firstInEdge();
            i1 = nd.firstInEdge();
            Edge st0, st1;
            st0 = firsts[i0.index()];
            st1 = firsts[i1.index()];
            if (st0.source() == st1.source()) {
              // The distance comes from the edge offsets at the shared source, so the neighbours
              // keep the spacing of their ports.
              double pd = graph.getSourcePort(st0).x - graph.getSourcePort(st1).x;

              result.setDouble(predecessor, Math.abs(pd));
              self = true;
            }
          }

          if (nd.outDegree() == 1 && predecessor.outDegree() == 1) {
            // both chains must end at the same node
            Edge o0, o1;
            o0 = predecessor.firstOutEdge();
            o1 = nd.firstOutEdge();
            Edge e0, e1;
            e0 = lasts[o0.index()];
            e1 = lasts[o1.index()];
            if (e0.target() == e1.target()) {
              double pd = Math.abs(graph.getTargetPort(e0).x - graph.getTargetPort(e1).x);
              if (self) {
                double lp = result.getDouble(predecessor);
                // Takes the larger of the two chain distances and stores it when it exceeds
                // the stored value.
                pd = Math.max(pd, lp);
                if (pd > lp) {
                  result.setDouble(predecessor, pd);
                  if (flag != 0) result.setDouble(predecessor, pd);
                }
              } else {
                result.setDouble(predecessor, pd);
              }
            }
          }
        }
        predecessor = nd;
        infoB = infoA;
      }
      if (flag != 0) break;
    }

  }

  /**
   * Only nodes whose kind is one of 1, 2, 3, 8 or 9 on both sides get a chain distance.
   */
  private boolean isCompatible(ConstraintInfo infoA, ConstraintInfo infoB) {
    switch (infoA.getKind()) {
      case 1:
      case 2:
      case 3:
      case 8:
      case 9:
        switch (infoB.getKind()) {
          case 1:
          case 2:
          case 3:
          case 8:
          case 9:
            return true;
        }
    }
    return false;
  }

  public double getDistance(LayoutGraph graph, LayoutGraphContext layer, LayoutContext context, Node nd0, Node predecessor) {
    if (nd0 == null || predecessor == null) {
      return 0;
    }
    // Returns the value stored for nd0, which may be -1.
    return distances.getDouble(nd0);
  }
}
