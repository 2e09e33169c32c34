package app.layout.planar;

import layout.orthogonal.split.LayoutGraph;

/**
 * The planarization stage of an orthogonal layout: it embeds the graph of the given orthogonal
 * representation, with dummy nodes where edges have to cross.
 */
public interface GraphLayoutData {

  void doLayout(LayoutGraph graph);
}
