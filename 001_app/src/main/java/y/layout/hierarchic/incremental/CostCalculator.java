/*
 * Combines four helper calculators into one distance between a left and a right node. init copies
 * the threshold, limit and spacing settings into the helpers and prepares them, dispose releases
 * them, and getDistance, called in between, takes the largest of the helpers' answers after two
 * early exits.
 */
package y.layout.hierarchic.incremental;

import app.graph.Node;
import app.layout.LayoutGraph;

public class CostCalculator implements SequenceStage
{
  private double limit = 30;
  private double spacing = 15;
  private double threshold = 20;
  private boolean enabled = true;
  
  private SpacingCalculator fixedCost = new SpacingCalculator();
  
  private MinDistanceCalculator lengthCost = new MinDistanceCalculator();
  private SpacingEvaluator bendCost = new SpacingEvaluator();
  private BorderBasedDistanceCalculator portCost = new BorderBasedDistanceCalculator();
  
  private boolean strict;
  
  /**
   * The settings are passed as plain numbers, so a setter called later reaches the helpers only at
   * the next init. With the defaults, the fixed helper gets minimum 20, base 30 and label spacing
   * 15, and the length helper gets an offset of max(20, 15) = 20.
   */
  public void init(LayoutGraph graph, LayerList layers, LayoutContext data)
  {
    fixedCost.setMinSpacing(getThreshold());
    fixedCost.setBaseSpacing(getLimit());
    fixedCost.setLabelSpacing(getSpacing());
    
    fixedCost.init(graph,layers,data);
    
    lengthCost.setOffset(Math.max(getThreshold(), getSpacing()));
    lengthCost.init(graph,layers,data);
    
    bendCost.init(graph,layers,data);
    portCost.init(graph,layers,data);
  }
  
  public void dispose(LayoutGraph graph, LayerList layers, LayoutContext data)
  {
    fixedCost.dispose(graph,layers,data);
    lengthCost.dispose(graph,layers,data);
    bendCost.dispose(graph,layers,data);
    portCost.dispose(graph,layers,data);
  }
  
  public boolean isEnabled()
  {
    return this.enabled;
  }
  
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  /**
   * Calculates the distance between two nodes <tt>leftNode</tt> and <tt>rightNode</tt>.
   * 
   * @return The distance between two nodes.
   */
  public double getDistance(LayoutGraph graph, LayoutGraphContext context, LayoutContext data,Node leftNode, Node rightNode)
  {
    // When one side is missing and the node that is present has info type 15, the threshold alone
    // is returned; otherwise the missing side is passed on to the helpers.
    if (leftNode == null || rightNode == null)
    {
      if (leftNode != null && data.getNodeInfo(leftNode).getType() == 15)
        return getThreshold();
      else if (rightNode != null && data.getNodeInfo(rightNode).getType() == 15)
        return getThreshold();
    }
    
    // In strict mode, two nodes whose sort keys carry different ranks get distance 0 before any
    // helper is asked.
    if (strict && leftNode != null && rightNode != null)
    {
      ConstraintInfo nli1 = data.getNodeInfo(leftNode);
      ConstraintInfo nli2 = data.getNodeInfo(rightNode);
      SortKey sk1 = nli1.getSortKey();
      SortKey sk2 = nli2.getSortKey();
      
        if (sk1 != null && sk2 != null)
          if  (sk1.getRank() != sk2.getRank())
            return 0;
    }
    
    double mpx; 
    
    if (enabled)
      mpx = lengthCost.getDistance(graph,context,data,leftNode,rightNode);
    else mpx = 0;
    
    // A length value above the threshold is dropped in favour of the fixed helper; with threshold
    // 20, a value of 25 is replaced by the fixed distance, while 12 is kept.
    if (mpx > getThreshold())
      mpx = 0;
    
    if (mpx == Double.MAX_VALUE || mpx <= 0)
      mpx = fixedCost.getDistance(graph,context,data,leftNode,rightNode);
    
    // The max keeps a negative bend value from shrinking the result: 12 with bend 3 gives 15, and
    // a port value of 10 then leaves 15.
    mpx = Math.max(mpx,mpx+bendCost.getDistance(graph,context,data,leftNode,rightNode));
    mpx = Math.max(mpx,portCost.getDistance(graph,context,data,leftNode,rightNode));
    
    PortOffsetCalculator poc = PortOffsetCalculator.get(graph);
    
    if (poc != null)
    {
      mpx = Math.max(mpx,poc.getDistance(graph,data,leftNode,rightNode));
    }
    
    return mpx;
  }

  public double getLimit()
  {
    return limit;
  }
  
  public void setLimit(double limit)
  {
    this.limit = limit;
  }
  
  public double getSpacing()
  {
    return spacing;
  }
  
  public void setSpacing(double spacing)
  {
    this.spacing = spacing;
  }
  
  public double getThreshold()
  {
    return this.threshold;
  }
  
  public void setThreshold(double threshold)
  {
    this.threshold = threshold;
  }
  
  public void setStrict(boolean strict)
  {
    this.strict = strict;
  }
  
  public boolean isStrict()
  {
    return strict;
  }
}
