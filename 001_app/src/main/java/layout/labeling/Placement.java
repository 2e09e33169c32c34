/*
 * Two-phase contract: placeNodes works on the three stores, then finish ends it.
 */
package layout.labeling;

import app.graph.ValueStore;

public interface Placement {
  void placeNodes(ValueStore arrangers, ValueStore levels, ValueStore cells);

  void finish();
}
