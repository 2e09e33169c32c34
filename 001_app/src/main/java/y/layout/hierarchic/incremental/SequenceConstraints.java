/*
 * Declares the steps of a sequence constraint handler: a pairwise separation test, bound
 * computation into caller-supplied layer and size arrays, a comparator over linked lists and
 * depths, prepare and release around a layout context, a routing pass over layers, and reset.
 */
package y.layout.hierarchic.incremental;

import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import java.util.Comparator;

interface SequenceConstraints {

    boolean separates(Graph graph, Node x, Node y);

    void computeBounds(Graph graph, int[] layers, int[] sizes);

    Comparator createComparator(
            Graph graph,
            final LinkedItemList[] linkedLists,
            final int[] depth
    );

    void prepare(Graph graph, LayoutContext context, boolean enabled);

    void release(Graph flip, LayoutContext context, boolean spacing);

    void applyRouting(Graph graph, LayerList layers, LayoutContext parent);

    void reset();

}
