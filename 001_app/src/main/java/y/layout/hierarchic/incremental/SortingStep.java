/*
 * Runs an inner layout stage once per connected component and merges the results. Components are
 * labelled into a node map. A single component goes straight to the inner stage; with several, the
 * nodes are grouped into lists, optionally reordered by the comparator, and laid out one at a time
 * with the rest of the graph hidden, each on its own copy of the layer list, before the merger
 * folds the result back in.
 */
package y.layout.hierarchic.incremental;

import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import app.tree.GraphComponents;
import app.util.GraphHider;
import java.util.Arrays;
import java.util.Comparator;

public class SortingStep implements LayoutStage
{
  private LayoutStage inner;
  private LayeredComponentsMerger sorter;
  private Comparator comparator;
  
  public SortingStep(LayoutStage inner)
  {
    this(inner,new PortStyle(), null);
  }
  
  public SortingStep(LayoutStage inner, LayeredComponentsMerger sorter, Comparator comparator)
  {
    if (inner == null || sorter == null) throw new NullPointerException();
    this.comparator = comparator;
    this.sorter = sorter;
    this.inner = inner;
  }

  public void applyWithRouting(LayoutGraph graph, LayerList layers, LayoutContext data)
  {
    LayoutStage inner = getInner();
    LayeredComponentsMerger sorter = getSorter();
    NodeMap nodeMap = graph.createNodeMap();
    
    try
    {
      // Indexing componentNodes by the map's int value requires labels running from 0 to
      // components - 1; a count of 0 takes the other branch, where the loops do nothing.
      int components = GraphComponents.labelComponents(graph,nodeMap);

      if (components == 1)
      {
        inner.run(graph,layers,data);
      } else
      {
        NodeList[] componentNodes = new NodeList[components];
        for (int i = 0; i < componentNodes.length; i++)
        {
          componentNodes[i] = new NodeList();
        }

        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
        {
          Node node = nc.node();
          componentNodes[nodeMap.getInt(node)].add(node);
        }

        // The order left in the array after sorting is the order in which components are laid out
        // and merged.
        sortEdges(componentNodes,nodeMap);
        
        GraphHider graphHider = new GraphHider(graph,nodeMap);
        for (int i = 0; i < components; i++)
        {
          graphHider.showOnly(nodeMap.get(componentNodes[i].first()));
          LayerList localLayers = layers.copy();
          inner.run(graph,localLayers,data);
          sorter.merge(graph,data,localLayers,layers);
        }
        graphHider.pruneAll();
      }
    } finally
    {
      // The node map is released even when the inner stage or the merger throws.
      graph.disposeNodeMap(nodeMap);
    }
  }
  
  /**
   * Sorts the node lists of the components. By default this uses the comparator
   * set by <tt>setComparator</tt>.
   * @see #setComparator(Comparator)
   */
  protected void sortEdges(NodeList[] components, DataProvider map)
  {
    Comparator cmp = getComparator();
    if (cmp != null)
      Arrays.sort(components,cmp);
  }
  
  public LayoutStage getInner()
  {
    return inner;
  }
  
  public void setInner(LayoutStage inner)
  {
    if (inner == null) throw new NullPointerException();
    this.inner = inner;
  }
  
  public LayeredComponentsMerger getSorter()
  {
    return sorter;
  }
  
  public void setSorter(LayeredComponentsMerger sorter)
  {
    if (sorter == null) throw new NullPointerException();
    this.sorter = sorter;
  }
  
  public Comparator getComparator()
  {
    return comparator;
  }
  
  public void setComparator(Comparator comparator)
  {
    this.comparator = comparator;
  }
}
