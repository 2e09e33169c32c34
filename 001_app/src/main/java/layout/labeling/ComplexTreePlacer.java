package layout.labeling;

import app.graph.Edge;

/**
 * Places the children of a node in a row below it or, stacked, in a column right of a bus that
 * leaves the parent at the child offset ratio of its width. Edges run straight to the parent unless
 * they are compact or labelled; then they share a segment at the edge ratio of the level distance.
 */
public class ComplexTreePlacer extends Sorting {
  /** Maps the points of the graph into the frame in which the edges are routed. */
  private final Matrix2D fromGlobal;
  private boolean labelling;
  private boolean compactEdges;

  public ComplexTreePlacer(Matrix2D orientation, Matrix2D fromGlobal) {
    super(orientation);
    this.fromGlobal = fromGlobal;
    setPlacementMode((byte) 1);
    setSiblingSpacing(20);
    setLevelSpacing(40);
  }

  public void setLevelDistance(double distance) {
    setLevelSpacing(distance);
  }

  public void setSiblingDistance(double distance) {
    setSiblingSpacing(distance);
  }

  /**
   * {@link TreeLayouter3#MODE_STACKED} stacks the children, any other mode puts them in a row.
   */
  public void setOrientation(int mode) {
    setSortMode(mode == TreeLayouter3.MODE_STACKED ? (byte) 1 : (byte) 0);
  }

  public void setChildOffsetRatio(double ratio) {
    busRatio = ratio;
  }

  public void setEdgeRatio(double ratio) {
    edgeRatio = ratio;
  }

  public void setLabelling(boolean labelling) {
    this.labelling = labelling;
    setPlacementMode(labelling || compactEdges ? (byte) 3 : (byte) 1);
  }

  public void setCompactEdges(boolean compactEdges) {
    this.compactEdges = compactEdges;
    setPlacementMode(labelling || compactEdges ? (byte) 3 : (byte) 1);
  }

  PlacementInfos.NodeInfo createNodeInfo(Edge e, LabelCell ownCell) {
    return new PlacementInfos.NodeInfo(fromGlobal, graph, e, ownCell);
  }
}
