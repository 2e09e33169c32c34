/*
 * Keeps a grid in step with graph changes. Events of type 0 or 6 add the event's node to the grid
 * at its current layout, and type 2 removes it.
 */
package layout.organic2.grid;

import app.graph.ChangeEvent;
import app.graph.ItemListener;
import app.graph.Node;
import app.layout.LayoutGraph;

public class GridEventListener implements ItemListener {
  private GridBase grid;

  public GridEventListener(GridBase grid) {
    this.grid = grid;
  }

  public void itemChanged(ChangeEvent e) {
    if ((e.getType() == 0) || (e.getType() == 6)) {
      Node sn = (Node)e.getData();
      // The node's graph is cast to LayoutGraph to read the node's layout.
      LayoutGraph gw = (LayoutGraph)sn.getGraph();
      grid.addNode(sn, gw.getNodeLayout(sn));
    }
    if (e.getType() == 2) {
      Node sn = (Node)e.getData();
      LayoutGraph gw = (LayoutGraph)sn.getGraph();
      grid.removeNode(sn, gw.getNodeLayout(sn));
    }
  }
}
