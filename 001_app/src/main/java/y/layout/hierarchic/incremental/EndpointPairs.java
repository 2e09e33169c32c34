/*
 * Holds one or more (row, port) pairs, made from a single pair or from every combination of two
 * collections. The first pair stands for the whole set: getSource, getTarget, equals and hashCode
 * read only it, and the alias getters such as getCells and getRow just forward.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class EndpointPairs
{
  private ArrayList pairs;
  
  EndpointPairs(PartitionRow source, PortInfo target)
  {
    pairs = new ArrayList();
    pairs.add(new Pair(source,target));
  }
  
  EndpointPairs(Collection sources, Collection targets)
  {
    pairs = new ArrayList();
    // Targets form the outer loop, so sources {a, b} and targets {x, y} give (a,x), (b,x), (a,y),
    // (b,y), and the first pair always joins the first source with the first target. An empty
    // collection leaves no pairs, and getSource and getTarget then throw
    // IndexOutOfBoundsException.
    for (Iterator iter = targets.iterator(); iter.hasNext();)
    {
      PortInfo target = (PortInfo) iter.next();
      for (Iterator iter2 = sources.iterator(); iter2.hasNext();)
      {
        PartitionRow source = (PartitionRow) iter2.next();
        pairs.add(new Pair(source,target));
      }
    }
  }
  
  public Collection getPairs()
  {
    // The view is read-only, so callers cannot add or remove pairs.
    return Collections.unmodifiableCollection(pairs);
  }
  
  public boolean hasMultiple()
  {
    return pairs.size() > 1;
  }

  public Collection getCells() { return getPairs(); }

  public boolean isSpanning() { return hasMultiple(); }

  public PartitionRow getRow() { return getSource(); }

  public PortInfo getColumn() { return getTarget(); }
  
  public PartitionRow getSource()
  {
    return ((Pair) pairs.get(0)).row;
  }
  
  public PortInfo getTarget()
  {
    return ((Pair) pairs.get(0)).column;
  }
  
  public boolean equals(Object obj)
  {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;
    
    final EndpointPairs endpointPairs = (EndpointPairs) obj;
    
    if (!getTarget().equals(endpointPairs.getTarget())) return false;
    if (!getSource().equals(endpointPairs.getSource())) return false;
    
    return true;
  }

  public int hashCode()
  {
    // Uses only the first pair, matching equals.
    return 31 * getSource().hashCode() + getTarget().hashCode();
  }
  
  public static final class Pair
  {
    final PartitionRow row;
    final PortInfo column;
    
    private Pair(PartitionRow source, PortInfo target)
    {
      this.row = source;
      this.column = target;
    }
    
    public PartitionRow getSource()
    {
      return row;
    }
    
    public PortInfo getTarget()
    {
      return column;
    }
  }
}
