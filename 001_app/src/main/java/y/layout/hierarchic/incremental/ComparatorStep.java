/*
 * Reorders the nodes inside each layer with one comparator; which nodes a layer holds and the
 * order of the layers stay unchanged.
 */
package y.layout.hierarchic.incremental;

import app.graph.LinkedItemList;
import app.layout.LayoutGraph;
import java.util.Comparator;

public class ComparatorStep implements LayerProcessor
{
  private Comparator comparator;

  public ComparatorStep()
  {
    this(null);
  }
  
  public ComparatorStep(Comparator comp)
  {
    setComparator(comp);
  }
  
  public Comparator getComparator()
  {
    return comparator;
  }
  
  public void setComparator(Comparator comp)
  {
    this.comparator = comp;
  }
  
  public void apply(LayoutGraph graph, LayerList layers, LayoutContext data, DummyNodeFactory factory)
  {
    int layerCount = layers.size();
    
    for (int i = 0; i < layerCount; i++)
    {
      // Copies the layer's nodes into a fresh list, sorts that copy and installs it in the layer's
      // place.
      LinkedItemList nodes = new LinkedItemList(layers.getLayer(i).getList().cursor());
      nodes.sort(comparator);
      layers.getLayer(i).setList(nodes);
    }
  }
}
