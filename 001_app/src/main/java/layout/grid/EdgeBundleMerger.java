/*
 * Layout step that, before the inherited run, folds the listStore list of each edge flagged by
 * edgeHelper into the entry of the representative of its reverse edge, so each pair of opposite
 * edges ends up with one list. After the inherited run the dirty marker is cleared.
 */
package layout.grid;

import java.util.ArrayList;

import app.graph.Edge;
import app.graph.EdgeCursor;
import y.layout.routing.core.LayoutAlgorithm;

public class EdgeBundleMerger extends LayoutAlgorithm {
    public void run() {
        /**
         * Merge edge lists
         */
        mergeEdgeLists();
        super.run();
        dirty = false;
    }

    protected void mergeEdgeLists() {
        boolean[] flags = edgeHelper.edgeFlags();

        /**
         * Iterate over list of all edges in graph
         */
        for (EdgeCursor ec = graph.edges(); ec.hasNext(); ) {
            Edge e = ec.current();
            if (flags[e.getIndex()]) {
                // The representative is looked up for the reversed edge, and then both it and e
                // are turned into their non-reversed forms so lists are keyed the same way.
                Edge r = lookup.findRepresentative(edgeHelper.reverse(e));

                /**
                 * Use the non-reversed edges
                 */
                if (edgeHelper.isReversed(r)) {
                    r = edgeHelper.reverse(r);
                }
                if (edgeHelper.isReversed(e)) {
                    e = edgeHelper.reverse(e);
                }

                /**
                 * Merge listStore entries for two lists
                 */
                ArrayList tmp1 = (ArrayList) listStore.get(e);
                ArrayList tmp2 = (ArrayList) listStore.get(r);
                // e's entry is cleared before r's is set, so when e and r are the same edge the
                // merged list is still what remains stored.
                listStore.set(e, null);
                if (tmp2 != null && tmp1 != null) {
                    // Concatenation order follows whether the cursor's own edge was reversed: if
                    // so, e's list is appended after r's, otherwise r's after e's.
                    if (edgeHelper.isReversed(ec.current())) {
                        tmp2.addAll(tmp1);
                        listStore.set(r, tmp2);
                    } else {
                        tmp1.addAll(tmp2);
                        listStore.set(r, tmp1);
                    }
                } else if (tmp2 != null) {
                    listStore.set(r, tmp2);
                } else if (tmp1 != null) {
                    listStore.set(r, tmp1);
                }
            }
            ec.next();
            if (EdgeLabelModel.FLAG != 0) {
                break;
            }
        }
    }


}
