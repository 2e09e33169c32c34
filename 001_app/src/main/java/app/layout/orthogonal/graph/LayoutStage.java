package app.layout.orthogonal.graph;

import layout.orthogonal.split.LayoutGraph;

/**
 * A stage of the orthogonal layout pipeline that works on the orthogonal representation.
 */
public interface LayoutStage {

  void doLayout(LayoutGraph graph);
}
