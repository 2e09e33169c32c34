/*
 * Placement step for a node label held by a LayoutGraphProvider. When enabled, apply stores one
 * PathLayout computed from the current or default model parameter; when disabled, it stores the
 * label model's candidate placements.
 */
package layout.sizing;

import app.geometry.Rect;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.layout.PathLayout;
import app.layout.EdgeLayoutModel;
import app.layout.LayoutGraph;
import app.layout.LayoutGraphProvider;
import app.util.Bootstrap;

class ModelPlacementStep extends PlacementStep {

  LayoutGraphProvider model;

  public ModelPlacementStep(int stepIndex, LayoutGraphProvider model) {
    super(stepIndex);
    mode = MODE_MODEL;
    this.model = model;
  }

  /**
   * An enabled step with no label model only writes a trace and leaves the results as they were.
   */
  public void apply(LayoutGraph graph) {
    EdgeLayoutModel modelManager = model.getLabelModel();
    Object context = model.getModelParameter();
    Node handle = graph.getNode(model);
    if(isEnabled()) {
      if(modelManager != null) {
        if(context == null) {
          context = modelManager.getDefaultParameter();
        }

        Rect nodeBorder = model.getSize();
        results = new LinkedItemList();
        results.add(new PathLayout(modelManager.getLabelPlacement(nodeBorder, graph.getLayout(handle),
            context), context, model, false));
        if(!Const.skipLoopBreaks) {
          return;
        }
      }

      Bootstrap.trace("Label Model null !");
      if(!Const.skipLoopBreaks) {
        return;
      }
    }

    results = modelManager.getLabelCandidates(model, graph.getLayout(handle));
  }

  /**
   * Writes the label model's default parameter back into the provider.
   */
  public void restore() {
    model.setModelParameter(model.getLabelModel().getDefaultParameter());
  }

  public String toString() {
    return model.toString();
  }
}
