/*
 * Most methods take an int location and return offsets, spacings, widths or counts; the last three
 * handle edges without any location.
 */
package y.layout.hierarchic.incremental;

import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.ListCell;

// Gives access to side dependent offsets, spacings and edges.
interface SideAccessor {

  Offsets createBorder(int location);

  Offsets getBorder(int location);

  Offsets getBorderAt(int location);

  double getLeftSpacing(int location);

  double getRightSpacing(int location);

  double getWidthAt(int location);

  int getCount(int location);

  EdgeList getEdges();

  void addEdge(Edge edge);

  ListCell getFirstEdge();
}
