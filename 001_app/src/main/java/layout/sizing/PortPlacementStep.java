/*
 * Placement step for an edge label described by a PortPlacement. When enabled, apply computes one
 * oriented box from the label size, the edge path and the layouts of both end nodes, and stores it
 * as the only result; when disabled, it stores the label model's candidates for that edge.
 */
package layout.sizing;

import app.geometry.BoundsBox;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.layout.EdgeLabelModel;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import app.layout.OrientedLayouter;
import app.layout.PortPlacement;

class PortPlacementStep extends PlacementStep {

  PortPlacement port;

  public PortPlacementStep(int order, PortPlacement port) {
    super(order);
    mode = PlacementStep.MODE_PORT;
    this.port = port;
  }

  public void apply(LayoutGraph graph) {
    EdgeLabelModel labelModel = port.getPlacement();
    Object context = port.getModelParameter();
    Edge handle = graph.getEdge(port);

    if(isEnabled()) {
      // An enabled step without a label model returns at once and leaves the results unchanged.
      if(labelModel == null) return;
      // A missing parameter falls back to the model default, the same value that restore writes
      // back.
      if(context == null) context = labelModel.getDefaultParameter();
      EdgePath label = graph.getEdgeLayout(handle);
      NodeLayout srcLayout = graph.getNodeLayout(handle.source());
      NodeLayout tgtLayout = graph.getNodeLayout(handle.target());
      BoundsBox nodeBounds = labelModel.getLabelPlacement(port.getSize(), label, srcLayout, tgtLayout,
          context);
      OrientedLayouter layout = new OrientedLayouter(nodeBounds, context, port, false);
      results = new LinkedItemList();
      results.add(layout);

      if(!Const.skipLoopBreaks) return;
    }

    results = labelModel.getLabelCandidates(port, graph.getEdgeLayout(handle),
        graph.getLayout(handle.source()), graph.getLayout(handle.target()));
  }

  public void restore() {
    port.setModelParameter(port.getPlacement().getDefaultParameter());
  }

  public String toString() {
    return port.toString();
  }
}
