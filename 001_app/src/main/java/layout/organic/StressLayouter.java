package layout.organic;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;

/**
 * Places nodes by the two dominant non-trivial eigenvectors of a shifted, degree-normalized graph
 * Laplacian, then scales the result so the mean edge length equals the scale value.
 */
class StressLayouter extends AbstractLayouter
{
  static final class Point2
  {
    double x, y;
  }

  private LayoutGraph graph;
  private int nodeCount;
  private double scale;

  /**
   * Gets the desired average edge length of the resulting layout.
   * @return the desired average edge length
   */
  public double getScale()
  {
    return scale;
  }

  /**
   * Sets the desired average edge length of the resulting layout.
   * @param scale the desired average edge length
   */
  public void setScale(double scale)
  {
    this.scale = scale;
  }

  /**
   * Creates a new instance of a StressLayouter.
   */
  public StressLayouter()
  {
    scale = 80.0;
  }

  /**
   * Checks the prerequisites of the layouter.
   * @return <code>true</code> if and only if the layouter can work on the given graph
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }

  // fills in the graph Laplacian L (packed lower triangle) and the node weights.
  private void fillStressMatrix(float[] L, float[] degree)
  {
    NodeCursor nodes = graph.nodes();
    for (; nodes.ok(); nodes.next())
    {
      Node n1 = nodes.node();
      int i = n1.index();
      float deg = 0;
      for (Edge e = n1.firstOutEdge(); e != null; e = e.nextOutEdge())
      {
        int j = e.target().index();
        // Self-loops (i == j) fail both tests, so they add neither an off-diagonal entry nor
        // degree.
        if (i < j)
        {
          deg++;
          // Packed lower-triangle index: entry (row j, column i) with i <= j lives at i +
          // j*(j+1)/2, e.g. (row 3, col 1) -> 1 + 6 = 7.
          L[i + j * (j + 1) / 2] -= 0.5f;
        }
        if (i > j)
        {
          deg++;
          L[j + i * (i + 1) / 2] -= 0.5f;
        }
      }
      // Each edge is met twice, once from each end, so this pass fills the same slot a second time
      // for an edge seen as outgoing from the other node; the diagonal counts both visits.
      for (Edge e = n1.firstInEdge(); e != null; e = e.nextInEdge())
      {
        int j = e.source().index();
        if (i < j)
        {
          deg++;
          L[i + j * (j + 1) / 2] -= 0.5f;
        }
        if (i > j)
        {
          deg++;
          L[j + i * (i + 1) / 2] -= 0.5f;
        }
      }
      // Set, not added: this row's diagonal is written only once, after all its off-diagonal
      // entries for this node are summed.
      L[i + i * (i + 1) / 2] = deg;

      // Integer division: degree 0..2 gives weight 1, degree 3..5 gives 2, so every weight is at
      // least 1 and the square roots below never divide by zero.
      degree[i] = 1 + n1.degree() / 3;
    }
  }

  /**
   * Returns two vectors of length n, one per coordinate axis; both are computed by power iteration
   * and each run is randomised, so results differ between calls.
   */
  private double[][] computeEigenvectors(float[] L, float[] degree)
  {
    int n = degree.length;
    float[] sdegree = new float[n];
    float[] lNorm = new float[L.length];

    for (int i = n - 1; i >= 0; --i)
      sdegree[i] = (float)Math.sqrt(degree[i]);

    // normalize L.
    for (int r = 0, idx = 0; r < n; ++r)
      for (int c = 0; c <= r; ++c, ++idx)
        lNorm[idx] = L[idx] / (sdegree[r] * sdegree[c]);

    float laplMax = 0;

    // compute the maximum absolute row sum.
    for (int r = 0; r < n; ++r)
    {
      float rowSum = 0;
      int rowStart = r * (r + 1) / 2;

      // triangle.
      for (int c = 0; c < r; ++c)
        rowSum += Math.abs(lNorm[c + rowStart]);
      // The diagonal is added signed, unlike the off-diagonal entries, since it is non-negative
      // here.
      rowSum += lNorm[r + rowStart];

      // rectangle.
      for (int c = r + 1; c < n; ++c)
        rowSum += Math.abs(lNorm[r + c * (c + 1) / 2]);

      if (rowSum > laplMax)
        laplMax = rowSum;
    }

    // negate L and shift the diagonal by the maximum row sum.
    for (int r = 0, idx = 0; r < n; ++r)
    {
      for (int c = 0; c < r; ++c, ++idx)
        lNorm[idx] = -lNorm[idx];

      lNorm[idx] = laplMax - lNorm[idx];
      ++idx;
    }

    // sqrt(degree) is the eigenvector of the trivial eigenvalue of the normalized Laplacian; it is
    // removed each step so iteration does not collapse onto it.
    double[] dom = new double[n];
    double sqrNorm = 0;

    for (int i = n - 1; i >= 0; --i)
      dom[i] = sdegree[i];

    // normalize to unit length.
    for (int i = n - 1; i >= 0; --i)
      sqrNorm += dom[i] * dom[i];
    double oneOverNorm = 1d / Math.sqrt(sqrNorm);
    for (int i = n - 1; i >= 0; --i)
      dom[i] *= oneOverNorm;

    double[] domEigen = new double[n];
    double[] domEigen2 = new double[n];

    // random start vector.
    sqrNorm = 0;
    for (int i = n - 1; i >= 0; --i)
    {
      // Non-negative random start; it keeps a component off the trivial vector only by chance,
      // which the projection below then isolates.
      double value = domEigen[i] = sdegree[i] * Math.abs(Math.random());
      sqrNorm += value * value;
    }
    sqrNorm = 1d / Math.sqrt(sqrNorm);
    for (int i = n - 1; i >= 0; --i)
      domEigen[i] *= sqrNorm;

    double[] Lproduct = new double[n];
    // Stops when successive unit vectors have dot product within 1e-7 of 1, or after about 1000
    // extra rounds.
    nextVec: for (int bailout = 1000; ;)
    {
      System.arraycopy(domEigen, 0, domEigen2, 0, n);

      // project first eigen vector out.
      double coeff = 0;
      for (int i = n - 1; i >= 0; --i)
        coeff += dom[i] * domEigen[i];
      for (int i = n - 1; i >= 0; --i)
        domEigen[i] -= dom[i] * coeff;
      System.arraycopy(domEigen, 0, Lproduct, 0, n);

      // multiply L(norm) * vec.
      float dotProduct = 0;
      float lengthSqr = 0;
      for (int rowStart = 0, r = 0; r < n; ++r)
      {
        rowStart += r;
        int idx = rowStart;
        dotProduct = 0;
        // triangle:
        for (int c = 0; c <= r; ++c, ++idx)
          dotProduct += Lproduct[c] * lNorm[idx];
        // Past the diagonal, moving down column r: the next packed entry is r further on, and each
        // later row grows by one more, hence idx += c.
        idx += r; // first entry of column r below the diagonal.
        // rectangle:
        for (int c = r + 1; c < n; ++c, idx += c)
          dotProduct += Lproduct[c] * lNorm[idx];
        domEigen[r] = dotProduct;
        lengthSqr += dotProduct * dotProduct;
      }

      // normalize in length.
      double oneOverLength = lengthSqr > 0 ? 1d / Math.sqrt(lengthSqr) : 0d;
      coeff = 0;
      for (int i = n - 1; i >= 0; --i)
      {
        domEigen[i] *= oneOverLength;
        coeff += domEigen[i] * domEigen2[i];
      }

      // if different, continue iterating.
      if (1d - coeff > 1e-7)
      {
        if (bailout-- > 0)
          continue nextVec;
        break;
      }
      break;
    }

    double[] domEigen2b = new double[n];
    // random start vector.
    sqrNorm = 0;
    for (int i = n - 1; i >= 0; --i)
    {
      double value = domEigen2b[i] = sdegree[i] * Math.abs(Math.random());
      sqrNorm += value * value;
    }
    sqrNorm = 1d / Math.sqrt(sqrNorm);
    for (int i = n - 1; i >= 0; --i)
      domEigen2b[i] *= sqrNorm;

    nextVec2: for (int bailout = 1000; ;)
    {
      System.arraycopy(domEigen2b, 0, domEigen2, 0, n);

      // project first two eigen vectors out.
      double coeff = 0;
      for (int i = n - 1; i >= 0; --i)
        coeff += dom[i] * domEigen2b[i];
      double coeff2 = 0;
      for (int i = n - 1; i >= 0; --i)
        coeff2 += domEigen[i] * domEigen2b[i];
      // Subtracts both the trivial vector and the first result, so the second converges to the
      // next eigenvector and the axes stay orthogonal.
      for (int i = n - 1; i >= 0; --i)
        domEigen2b[i] -= dom[i] * coeff + domEigen[i] * coeff2;
      System.arraycopy(domEigen2b, 0, Lproduct, 0, n);

      // multiply L(norm) * vec.
      float dotProduct = 0;
      float lengthSqr = 0;
      for (int rowStart = 0, r = 0; r < n; ++r)
      {
        rowStart += r;
        int idx = rowStart;
        dotProduct = 0;
        // triangle:
        for (int c = 0; c <= r; ++c, ++idx)
          dotProduct += Lproduct[c] * lNorm[idx];
        idx += r; // first entry of column r below the diagonal.
        // rectangle:
        for (int c = r + 1; c < n; ++c, idx += c)
          dotProduct += Lproduct[c] * lNorm[idx];
        domEigen2b[r] = dotProduct;
        lengthSqr += dotProduct * dotProduct;
      }

      // normalize in length.
      double oneOverLength = lengthSqr > 0 ? 1d / Math.sqrt(lengthSqr) : 0d;
      coeff = 0;
      for (int i = n - 1; i >= 0; --i)
      {
        domEigen2b[i] *= oneOverLength;
        coeff += domEigen2b[i] * domEigen2[i];
      }

      // if different, continue iterating.
      if (1d - coeff > 1e-7)
      {
        if (bailout-- > 0)
          continue nextVec2;
        break;
      }
      break;
    }

    // rescale the matrix.
    for (int i = n - 1; i >= 0; --i)
    {
      domEigen[i] /= sdegree[i];
      domEigen2b[i] /= sdegree[i];
    }
    return new double[][]{domEigen, domEigen2b};
  }


  /**
   * Lays out the specified graph.
   * @param graph the input graph and the storage where the layout information shall be stored
   */
  public void doLayout(LayoutGraph graph)
  {
    if (!initGraph(graph))
      return;

    float[] L = new float[nodeCount * (nodeCount + 1) / 2];
    float[] degree = new float[nodeCount];

    fillStressMatrix(L, degree);
    double[][] xy = computeEigenvectors(L, degree);
    double[] eigen2 = xy[0];
    double[] eigen2b = xy[1];

    // Runs before node centers are written below.
    LayoutUtils.SIDE_SOUTH(graph);

    double avgLength = 600; // just a starting value.
    {
      double ls = 0;
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
      {
        Edge e = ec.edge();
        int i = e.target().index();
        int j = e.source().index();
        double dx = eigen2[i] - eigen2[j];
        double dy = eigen2b[i] - eigen2b[j];
        ls += Math.sqrt(dx * dx + dy * dy);
      }
      // With no edges the fallback of 600 is kept, so coordinates are multiplied by scale/600.
      if (graph.edgeCount() > 0)
      {
        avgLength = ls / graph.edgeCount();
      }
    }

    // Factor that maps the current mean edge length to scale, e.g. mean 0.02 and scale 80 gives
    // factor 4000.
    double oneOverAvgLength = avgLength > 0 ? scale / avgLength : 1d;

    NodeCursor nc = graph.nodes();
    for (; nc.ok(); nc.next())
    {
      int i = nc.node().index();
      graph.setCenter(nc.node(), eigen2[i] * oneOverAvgLength, eigen2b[i] * oneOverAvgLength);
    }

    // Drops the graph reference so the instance holds no state between calls.
    clearGraph();
  }

  private boolean initGraph(LayoutGraph graph)
  {
    // Empty graphs are left untouched.
    if (graph == null || graph.order() < 1) return false;
    this.graph = graph;
    this.nodeCount = graph.nodeCount();
    return true;
  }

  private void clearGraph()
  {
    graph = null;
    nodeCount = 0;
  }

}
