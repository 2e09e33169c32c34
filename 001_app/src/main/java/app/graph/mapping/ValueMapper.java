/*
 * Converts values between a MappingFunction's representation and the one a NumericFactoryContract
 * ring works with, either one value or a whole collection at a time. applyToGraph converts the
 * input positions and hands them, with the ring, to a GraphAdapter that fills node and edge maps.
 * It then rewrites every map entry back through the mapper. mapAll runs a collection through the
 * mapper, then the ring, then back again. Without a mapper every conversion returns its input
 * unchanged, so only the ring has any effect.
 */
package app.graph.mapping;

import java.util.Collection;
import java.util.Iterator;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import geometry.predicates.DefaultNumericOps;
import geometry.predicates.NumericFactoryContract;
import layout.planar.PlanarGraphHolder;

public class ValueMapper
{

    /**
     * With no mapper, every conversion is the identity, and the ring defaults to
     * DefaultNumericOps.
     */
    public ValueMapper()
    {
        mapper = null;
        ring =  new geometry.predicates.DefaultNumericOps();
    }

    public ValueMapper(MappingFunction mapper)
    {
        setMapper(mapper);
    }

    public ValueMapper(NumericFactoryContract ring)
    {
        setRing(ring);
    }

    /**
     * The ring is taken from the mapper, so passing a null mapper throws NullPointerException
     * here.
     */
    public void setMapper(MappingFunction mapper)
    {
        this.mapper = mapper;
        ring = mapper.getRing();
    }

    /**
     * Clears any mapper, so afterwards values pass through unconverted and only this ring is used.
     */
    public void setRing(NumericFactoryContract ring)
    {
        mapper = null;
        this.ring = ring;
    }

    /**
     * Uses fromRing; mapCollectionBack applies the same function to each element of a collection.
     */
    protected  Object mapValue(Object obj)
    {
        return mapper != null ? mapper.fromRing(obj) : obj;
    }

    protected Object unmapValue(Object value)
    {
        return mapper != null ? mapper.toRing(value) : value;
    }

    /**
     * Applies toRing to each element and collects the results into a new LinkedItemList in
     * iteration order. With no mapper, the same collection instance comes back, not a copy.
     */
    protected Collection mapCollection(Collection collection)
    {
        boolean debug = GraphAdapter.debugEnabled;
         if(mapper == null)
        {
            return collection;
        }
        LinkedItemList new_objs = new LinkedItemList();
        for(Iterator it =  collection.iterator(); it.hasNext();)
        {
            if(debug)
            {
                return new_objs;
            }
            new_objs.add(mapper.toRing(it.next()));
            if(debug) {
                break;
            }
        }
        return new_objs;
    }

   /**
    * Works like mapCollection but applies fromRing to each element.
    */
   protected Collection mapCollectionBack(Collection collection)
    {
       boolean debug = GraphAdapter.debugEnabled;
       if(mapper == null)
       {
           return collection;
       }
       LinkedItemList new_objs = new LinkedItemList();
       for (Iterator it =  collection.iterator(); it.hasNext();)
       {
           if(debug)
           {
               return  new_objs;
           }
           new_objs.add(mapper.fromRing(it.next()));
           if(debug)
           {
               break;
           }
       }
       return new_objs;
    }


     protected Object mapValueBack( Object value)
      {
          return mapper != null ? mapper.valueFromRing(value) : value;
      }

    protected Object unmapValueBack(Object value)
    {
        return mapper != null ? mapper.valueToRing(value) : value;
    }

    /**
     * Applies valueToRing to each element; applyToGraph uses it on the incoming positions.
     */
    protected Collection mapCollectionReverse(Collection collection)
    {
        boolean debug = GraphAdapter.debugEnabled;
        if(mapper == null)
        {
            return collection;
        }
        LinkedItemList new_objs = new LinkedItemList();
        for(Iterator it =  collection.iterator(); it.hasNext();)
        {
            if(debug)
            {
                return new_objs;
            }
            new_objs.add(mapper.valueToRing(it.next()));
            if(debug)
            {
                break;
            }
        }
        return new_objs;
    }


     /**
      * Applies valueFromRing to each element, the same function mapValueBack uses for a single
      * value.
      */
     protected Collection mapCollectionPlain(Collection collection)
      {
          boolean debug = GraphAdapter.debugEnabled;
          if(mapper == null)
          {
              return collection;
          }
          LinkedItemList new_objs = new LinkedItemList();
          for (Iterator it =  collection.iterator(); it.hasNext();)
          {
              if(debug)
              {
                  return new_objs;
              }
              new_objs.add(mapper.valueFromRing(it.next()));
              if(debug)
              {
                  break;
              }
          }
          return new_objs;
      }

/**
 * Passes no adapter options and skips the applyWithFlag pass.
 */
public void applyToGraph(Collection positions, Graph graph,
                          NodeMap positions_map, EdgeMap distance_map)
{
      applyToGraph(positions, graph, positions_map, distance_map, null, false);

}


  public void applyToGraph(Collection positions, PlanarGraphHolder pgh,
                                  NodeMap positions_map, EdgeMap distance_map) {
     applyToGraph(positions, pgh, positions_map, distance_map, null, false);
  }

  /**
   * Dispatches on the runtime type of underlying_graph. A Graph or a PlanarGraphHolder gets apply,
   * and then, if compute_skeleton is set, applyWithFlag with false or true respectively. Anything
   * else, including null, throws a RuntimeException naming the argument.
   */
  public void applyToGraph(Collection positions, Object underlying_graph,
                                  NodeMap positions_map, EdgeMap distance_map,
                                  GraphAdapter.Options options,
                               boolean compute_skeleton) {
     boolean debug = GraphAdapter.debugEnabled;
    // Positions go through valueToRing before the adapter sees them; with no mapper they are
    // passed on as given.
    Collection new_poistions = mapCollectionReverse(positions);
    GraphAdapter adapter = new GraphAdapter();
    adapter.setOptions(options);

    Graph graph;
    applied:
    {
    if(underlying_graph instanceof Graph) {
        graph = (Graph) underlying_graph;
        adapter.apply(ring, new_poistions, graph, positions_map, distance_map);
        if(!compute_skeleton) {
            break applied;
        }
        adapter.applyWithFlag(ring, new_poistions, graph, positions_map, distance_map, false);
        if(!debug)
        {
            break applied;
        }
    }

    if(underlying_graph instanceof PlanarGraphHolder) {
        PlanarGraphHolder pgh = (PlanarGraphHolder) underlying_graph;
        // The holder's graph is kept for the map rewrite below, while apply itself receives the
        // holder.
        graph = pgh.getGraph();
        adapter.apply(ring, new_poistions, pgh, positions_map, distance_map);
        if(!compute_skeleton) {
            break applied;
        }
        adapter.applyWithFlag(ring, new_poistions, graph, positions_map, distance_map, true);
        if(!debug)
        {
            break applied;
        }
    }

        throw new RuntimeException(
                    (new StringBuffer()).append("wrong parameter: ").append(
                            (Object) underlying_graph).toString());
    }


    // Once the adapter has filled the maps, each node's position is replaced by its fromRing
    // conversion and each edge's distance by its valueFromRing conversion.
    NodeCursor nc = graph.nodes();

    while ( nc.ok() )
    {
          Node node = nc.current();

          positions_map.put( (Object) node, (Object) mapValue(positions_map.getObject(node)) );
        nc.next();
        if(debug)
        {
            break;
        }
    }
    EdgeCursor ec = graph.edges();

    while ( ec.ok())
        {
            Edge edge = ec.edge();

            distance_map.put( (Object) edge, (Object) mapValueBack( distance_map.getObject(edge) ));

            ec.next();

            if(debug)
            {
                break;
            }

    }
  }

  /**
   * Runs three steps in order: toRing on each element, RingMappings.mapThroughRing with this
   * object's ring, then fromRing on each result. With no mapper, only the middle step changes
   * anything.
   */
  public Collection mapAll(Collection c) {
     c = mapCollection(c);
     c = RingMappings.mapThroughRing(this.ring, c);
     c = mapCollectionBack( c );
     return c;
  }

   /**
    * Ignores this object's mapper and ring, and maps only through the given ring.
    */
   public Collection mapAll(NumericFactoryContract nf, Collection c) {
      return RingMappings.mapThroughRing(nf, c);
   }

   
   /**
    * Null means every conversion is the identity.
    */
   private MappingFunction mapper = null;
   /**
    * The ring passed to GraphAdapter and RingMappings. Every constructor sets it, taking it from
    * the mapper when one is given.
    */
   private NumericFactoryContract ring;

}
