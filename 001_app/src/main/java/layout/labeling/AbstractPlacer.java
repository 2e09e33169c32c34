/*
 * Base for label layouters that works in two separate modes. layoutNodes walks the direct out-edge
 * targets of a start node and stores the byte from computeLevel for each one in the given store.
 * computeLabelPlacement keeps the two result providers and the graph in fields, then hands off to
 * layoutNode, whose subclasses can read those providers through getPrimaryResult and
 * getSecondaryResult.
 */
package layout.labeling;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Node;
import app.graph.ValueStore;
import app.layout.LayoutGraph;
import layout.labeling.LabelModel.LabelModelParams;

public abstract class AbstractPlacer implements LabelLayouter, Cloneable {
  private DataProvider primaryResults;
  private DataProvider secondaryResults;
  protected LayoutGraph context;

  public Placement createPlacement(LabelModel labelModel, LayoutGraph g, Node startup) {
    return null;
  }

  protected LabelModelParams getSecondaryResult(Node node) {
    return (LabelModelParams) secondaryResults.get(node);
  }

  protected LabelModelParams getPrimaryResult(Node node) {
    return (LabelModelParams) primaryResults.get(node);
  }

  public void layoutNodes(Node startup, ValueStore levels) {
    context = (LayoutGraph) startup.getGraphInfo();
    try {
      for (Edge e = startup.firstOutEdge(); e != null; e = e.getNextOut()) {
        Node n = e.getTarget();
        levels.set(n, computeLevel(n));
      }
    } finally {
      // Cleared even if the walk throws, so no graph stays referenced after it.
      context = null;
    }
  }

  protected abstract byte computeLevel(Node n);

  protected abstract LabelModelParams layoutNode(Node n, byte lvl);

  public LabelModelParams computeLabelPlacement(DataProvider primaryResults, DataProvider secondaryResults,
                                                LayoutGraph g, Node startup, byte level) {
    this.primaryResults = primaryResults;
    this.secondaryResults = secondaryResults;

    // Unlike in layoutNodes, this context stays set after the call returns.
    this.context = g;

    return layoutNode(startup, level);
  }

  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e.toString());
    }
  }
}
