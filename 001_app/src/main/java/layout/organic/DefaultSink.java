package layout.organic;

import java.util.Arrays;
import java.util.Comparator;

import app.graph.Node;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;

/**
 * Removes node overlaps: every pair of nodes whose boxes, grown by half the
 * spacing on each side, overlap is pushed apart until no such pair is left.
 */
public class DefaultSink implements LayouterKeys
{
  private static final int MAX_ROUNDS = 100;

  private double spacing;
  private boolean fixed;
  private boolean adaptive;
  private byte mode = 2;

  /**
   * Sets the smallest gap that is left between two nodes.
   */
  public void setSpacing(double spacing)
  {
    this.spacing = spacing;
  }

  /**
   * When set, of two overlapping nodes only the one that comes later in the
   * node order moves; otherwise both move half the way.
   */
  public void setFixed(boolean fixed)
  {
    this.fixed = fixed;
  }

  /**
   * When set and both directions are allowed, a pair is pushed along the axis
   * that needs the shorter move; otherwise along the axis on which the centers
   * lie farther apart.
   */
  public void setAdaptive(boolean adaptive)
  {
    this.adaptive = adaptive;
  }

  /**
   * Sets the directions in which nodes move: 0 horizontally, 1 vertically,
   * 2 both.
   */
  public void setMode(byte mode)
  {
    this.mode = mode;
  }

  public boolean canLayout(LayoutGraph graph)
  {
    return true;
  }

  public void doLayout(LayoutGraph graph)
  {
    final Node[] nodes = graph.getNodes();
    final int n = nodes.length;
    final double[] xs = new double[n];
    final double[] ys = new double[n];
    final double[] ws = new double[n];
    final double[] hs = new double[n];
    for (int i = 0; i < n; i++)
    {
      xs[i] = graph.getCenterX(nodes[i]);
      ys[i] = graph.getCenterY(nodes[i]);
      ws[i] = graph.getWidth(nodes[i]) + Math.max(spacing, 0);
      hs[i] = graph.getHeight(nodes[i]) + Math.max(spacing, 0);
    }
    boolean moved = true;
    for (int round = 0; moved && round < MAX_ROUNDS; round++)
    {
      moved = false;
      for (int i = 0; i < n; i++)
      {
        for (int j = i + 1; j < n; j++)
        {
          double dx = xs[j] - xs[i];
          double dy = ys[j] - ys[i];
          double ox = (ws[i] + ws[j]) / 2 - Math.abs(dx);
          double oy = (hs[i] + hs[j]) / 2 - Math.abs(dy);
          if (ox <= 1e-9 || oy <= 1e-9)
          {
            continue;
          }
          boolean horizontal;
          if (mode == 0 || mode == 1)
          {
            horizontal = mode == 0;
          }
          else if (adaptive)
          {
            horizontal = ox <= oy;
          }
          else
          {
            horizontal = Math.abs(dx) >= Math.abs(dy);
          }
          double[] cs = horizontal ? xs : ys;
          double move = horizontal ? ox : oy;
          // coincident centers are pushed apart in the positive direction
          double sign = (horizontal ? dx : dy) < 0 ? -1 : 1;
          if (fixed)
          {
            cs[j] += sign * move;
          }
          else
          {
            cs[i] -= sign * move / 2;
            cs[j] += sign * move / 2;
          }
          moved = true;
        }
      }
    }
    if (moved)
    {
      sweep(xs, ys, ws, hs);
    }
    for (int i = 0; i < n; i++)
    {
      graph.setCenterXY(nodes[i], xs[i], ys[i]);
    }
  }

  /**
   * Separates what the rounds left overlapping: in the order of their left
   * borders, each node moves right (or down in vertical mode) past every
   * earlier node it still overlaps.
   */
  private void sweep(final double[] xs, final double[] ys, final double[] ws, final double[] hs)
  {
    final boolean vertical = mode == 1;
    final double[] cs = vertical ? ys : xs;
    final double[] ss = vertical ? hs : ws;
    Integer[] order = new Integer[xs.length];
    for (int i = 0; i < order.length; i++)
    {
      order[i] = Integer.valueOf(i);
    }
    Arrays.sort(order, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        int a = ((Integer) o1).intValue();
        int b = ((Integer) o2).intValue();
        return Double.compare(cs[a] - ss[a] / 2, cs[b] - ss[b] / 2);
      }
    });
    for (int k = 1; k < order.length; k++)
    {
      int j = order[k].intValue();
      for (int l = 0; l < k; l++)
      {
        int i = order[l].intValue();
        if ((ws[i] + ws[j]) / 2 - Math.abs(xs[j] - xs[i]) > 1e-9
            && (hs[i] + hs[j]) / 2 - Math.abs(ys[j] - ys[i]) > 1e-9)
        {
          cs[j] = cs[i] + (ss[i] + ss[j]) / 2;
          // this node only moved forward, so the earlier nodes are checked again
          l = -1;
        }
      }
    }
  }

  /**
   * Runs one overlap removal pass on the given graph.
   */
  public void apply(LayoutGraph graph) { doLayout(graph); }
}
