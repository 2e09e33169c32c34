/*
 * Returns a LayerList for a given node through rowOf.
 */
package y.layout.hierarchic.incremental;

import app.graph.Node;

interface RowLookup {
  LayerList rowOf(Node node);
}
