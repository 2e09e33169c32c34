package app.tree;

import app.graph.DataProvider;
import app.graph.Graph;
import app.graph.NodeMap;

/// Divides the nodes of a graph into groups by edge betweenness: `RatioPartitioner`
/// removes the most central edge again and again and keeps the best scoring
/// partition (`ClusterMeasure.defaultMeasure()`).
public class LayerAssigner
{
  /// Stores in `groupIds` an int group id for every node, from 0 on, and returns
  /// the number of groups. Every connected component is at least one group; a
  /// split that reaches exactly `minGroupCount` groups is taken regardless of its
  /// score, and no more than `maxGroupCount` groups are made (Integer.MAX_VALUE
  /// for no limit). Shortest paths are counted by edges and in both directions,
  /// as the partitioner's centrality counts them; `directed` and `edgeCosts` are
  /// not read.
  public static int assignLayers(Graph graph,
                                 NodeMap groupIds,
                                 boolean directed,
                                 int minGroupCount,
                                 int maxGroupCount,
                                 DataProvider edgeCosts)
  {
    RatioPartitioner partitioner = new RatioPartitioner();
    partitioner.setMinLimit(minGroupCount);
    partitioner.setMaxLimit(maxGroupCount);
    return partitioner.partition(graph, groupIds);
  }
}
