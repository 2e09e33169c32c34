/*
 * Linked item list that carries one double weight.
 */
package y.layout.hierarchic.incremental;

import app.graph.LinkedItemList;

class NodeWeight extends LinkedItemList {
  double weight;
}
