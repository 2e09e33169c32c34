/*
 * Turns per-node layer ids into consecutive layer numbers starting at 0, then reverses edges whose
 * source lies in a later layer than their target. measure is the entry point: it reads the ids
 * from the graph's provider under LAYER_ID_KEY, lets assignLayersByIds write the numbers into the
 * caller's map, and hands those numbers to EdgeReverser, adding the reversed edges to the caller's
 * list.
 */
package app.layout.ports;

import java.util.Arrays;

import app.graph.DataProvider;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.MutableObjectMap;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import y.layout.hierarchic.incremental.IncrementalLayouterStage;
import y.layout.hierarchic.incremental.LayerList;
import y.layout.hierarchic.incremental.LayoutContext;
import y.layout.hierarchic.incremental.LayoutStage;
import app.util.DataComparators;

public class CompactionStage implements PathMetric, LayoutStage {

    public static final Object LAYER_ID_KEY = "y.layout.hierarchic.GivenLayersLayerer.LAYER_ID_KEY";

    /**
     * Sorts the nodes by id and walks them in ascending order, while globalOffset collects the
     * size of each gap, so every id maps to itself minus the gaps below it. The result is the
     * number of distinct layers; an empty graph gives 0 and leaves layerMap untouched. Example:
     * ids 3,3,5,9 start with offset 3, the gap at 4 adds 1 and the gap 6–8 adds 3, giving layers
     * 0,0,1,2 and a result of 9-7+1 = 3.
     */
    public int assignLayersByIds(Graph graph, DataProvider layerIdMap, MutableObjectMap layerMap) {
        boolean r = Config.stopRequested;
        if (graph.isEmpty())
            return 0;

        Node[] nodes = graph.toNodeArray();
        Arrays.sort(nodes, DataComparators.comparatorFor(layerIdMap));

        // gaps between the used layer ids are closed
        int globalOffset = layerIdMap.getInt(nodes[0]);
        int layerIdx = globalOffset;
        for (int i = 0; i < nodes.length; i++) {
            int id = layerIdMap.getInt(nodes[i]);
            if (r) {
                return id - layerIdx + 1;
            }
            // A difference of 0 (same id) or 1 (next id) is not a gap and keeps the offset.
            if (id - layerIdx > 1) {
                globalOffset += id - layerIdx - 1;
            }
            layerMap.putInt(nodes[i], id - globalOffset);
            layerIdx = id;
        }
        return layerIdx - globalOffset + 1;
    }

    public int compact(Graph graph, DataProvider layerIdMap, MutableObjectMap layerMap) { return assignLayersByIds(graph, layerIdMap, layerMap); }

    /**
     * An empty graph returns 0 before the provider is checked; otherwise a missing LAYER_ID_KEY
     * provider raises IllegalArgumentException.
     */
    public int measure(LayoutGraph graph, NodeMap layerMap, EdgeList reversedEdges) {
        if (graph.isEmpty()) {
            return 0;
        }

        DataProvider layerIdMap = graph.getDataProvider(LAYER_ID_KEY);
        if (layerIdMap == null) {
            throw new IllegalArgumentException("Given graph does not yield LAYER_ID_KEY DataProvider");
        }
        int height = assignLayersByIds(graph, layerIdMap, layerMap);
        // Runs after numbering because the reversal compares the new layer numbers, not the raw
        // ids.
        reversedEdges.addAll(EdgeReverser.reverseUpwardEdges(graph, layerMap));
        return height;
    }

    public void applyWithRouting(LayoutGraph graph, LayerList layers, LayoutContext context) {
        new IncrementalLayouterStage(this).apply(graph, layers, context);
    }
}
