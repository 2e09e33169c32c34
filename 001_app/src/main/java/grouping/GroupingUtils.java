/*
 * Reads, copies and rebuilds the port constraint collections that the graph's source and target
 * data providers hold for edges. addConstraint turns an edge's PortConstraint into a
 * PortConstraints entry and appends it to a collection, creating the collection when needed.
 * resolveConflict takes one constraint per end of a self-loop and moves sides so the two ends
 * share none, then writes one entry back into each collection. Side masks are turned into
 * four-element boolean arrays for this work and packed back into masks afterwards.
 */
package grouping;

import java.util.ArrayList;
import java.util.Collection;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Graph;
import app.layout.LayoutGraph;
import app.layout.PortConstraint;
import app.layout.PortConstraints;
import app.layout.grouping.LayoutContext;

/**
 * Helper methods for handling the port constraints of edges.
 */
final class GroupingUtils {

    private GroupingUtils() {
    }


    /**
     * Returns the collection of all edge constraints at the specified end point
     * of the specified edge.
     */
    public static Collection getGroupCollection( final Graph graph, final Edge edge, final boolean source )
    {
        // The end flag picks which provider is read: SOURCE_KEY for the source end, TARGET_KEY for
        // the target end.
        final DataProvider dp = graph.getDataProvider( source ? PortConstraints.SOURCE_KEY : PortConstraints.TARGET_KEY );
        Collection constraints = null;
        if(dp != null)
        {
            // The stored object is handed back as is; a null result means the provider has nothing
            // for this edge.
            constraints=(Collection) dp.get(edge);
        }
        return constraints;
    }
    
    /**
     * Returns a copy of the collection of all edge constraints at 
     * the specified end point of the specified edge.
     */
    public static Collection copyGroupCollection( final Graph graph, final Edge edge, final boolean source )
    {
        final DataProvider dp = graph.getDataProvider( source ? PortConstraints.SOURCE_KEY : PortConstraints.TARGET_KEY );
        Collection constraints = null;
        if(dp != null)
        {
            constraints=(Collection) dp.get(edge);
            if(constraints!=null)
            {
                // Copying into a fresh ArrayList lets the caller add or clear entries without
                // touching the collection the provider holds.
                constraints=new ArrayList(constraints);
            }
        }
        return constraints;
    }
      
    /**
     * Resolves conflicting port constraints situations for loops and ensures
     * that source and target of a loop do not share a side.
     */
    public static void resolveConflict( final LayoutGraph graph, final Edge edge, 
            final Collection from, final Collection to )
    {
        final boolean aborted = LayoutContext.abort;
        // Only self-loops are handled; for any other edge both collections are left as they are.
        if(!edge.isLoop())
        {
            return;
        }
        Collection sourceColl = from;
        if(sourceColl==null)sourceColl=new ArrayList(1);

        PortConstraints grouping;
        // With no source constraint, a side mask of 255 stands in; it sets each of the bits 1, 2,
        // 4 and 8 tested below.
        if(sourceColl.isEmpty())
        {
            grouping = PortConstraints.ofSides(255);
            if(aborted)
            {
                grouping=(PortConstraints) sourceColl.iterator().next();
            }
        } else  {
            grouping=(PortConstraints) sourceColl.iterator().next();
        }
        
        Collection targetColl = to;
        if(targetColl ==null)targetColl=new ArrayList(1);
        
        PortConstraints constraint;
        if(targetColl.isEmpty())
        {
            constraint=PortConstraints.ofSides(255);
            if(aborted)
            {
                constraint=(PortConstraints) targetColl.iterator().next();
            }
        }else{
            constraint = (PortConstraints)targetColl.iterator().next();
        }
            
        // Sides are only moved when the two ends have at least one side in common. Otherwise both
        // constraints are kept and just written back.
        if( sharesSide( grouping, constraint ) ){
            final boolean[] b1 = decodeSides( grouping.getSides() );
            final boolean[] b2 = decodeSides( constraint.getSides() );
            
            
            lbl:
            if(countSides(b1) > countSides(b2))
            {
                int i = 0; 
                for(;i<b2.length;i++)
                {
                    final boolean b = b1[i];
                    if(aborted)
                    {
                        break;
                    }
                    if(b&&b2[i]){
                        b1[i]=false;
                    }
                    if(aborted)
                    {
                        break;
                    }
                }
                // If the source lost every side, it takes the array slot just before the target's
                // first side. The target gives up that slot.
                if(countSides(b1)==0)
                {
                    for(i = 0;i<b2.length;i++)
                    {
                        final boolean b = b2[i];
                        if(aborted)
                        {
                            break lbl;
                        }
                        if(b){
                            // Adding b2.length before subtracting keeps the index from going
                            // negative: i = 0 gives p = 3, so the slot wraps to bit 8.
                            final int p = (b2.length + i - 1) % b2.length;
                            b1[p] = true;
                            b2[p] = false;
                            break lbl;
                        }
                        if(aborted)
                        {
                            break;
                        }
                    }
                }
            }
            else
            {
                // On a tie or when the target has more sides, the target gives up the shared ones.
                // Example: both ends bit 1 only, so b2 is cleared and left empty.
                int i = 0;
                for(;i<b1.length;i++)
                {
                    final boolean b = b1[i];
                    if(aborted)
                    {
                        break;
                    }
                    if(b&&b2[i])
                    {
                        b2[i]=false;
                    }
                    if(aborted)
                    {
                        break;
                    }
                }
                if(countSides(b2)==0)
                {
                    // An emptied target takes the slot after the source's first side. In the tie
                    // example, i = 0 gives p = 1, so the target gets bit 4 and the source keeps
                    // bit 1.
                    for(i = 0; i < b1.length; i++)
                    {
                        final boolean b = b1[i];
                        if(aborted)
                        {
                            break;
                        }
                        if(b)
                        {
                            final int p = (i + 1) % b1.length;
                            b2[p] = true;
                            b1[p] = false;
                            break;
                        }
                        if(aborted)
                        {
                            break;
                        }
                    }
                }
            }
            // withSides rebuilds each constraint from the new mask.
            grouping = withSides( grouping, encodeSides( b1 ) );
            constraint = withSides( constraint, encodeSides( b2 ) );
        }

        // Each collection ends with exactly one constraint, the one chosen for that end.
        sourceColl.clear();
        sourceColl.add( grouping );
        targetColl.clear();
        targetColl.add( constraint );
    }

    // array indices 0..3 map to the side bits 1, 4, 2 and 8
    private static int encodeSides( final boolean[] b )
    {
        int result = 0;
        if( b[0] )
            result |= 1;
        if( b[1] )
            result |= 4;
        if( b[2] )
            result |= 2;
        if( b[3] )
            result |= 8;
        return result;
    }

    /**
     * This undoes encodeSides, so a four-element array survives a round trip. Mask bits other than
     * 1, 2, 4 and 8 are dropped.
     */
    private static boolean[] decodeSides( final int sides )
    {
        final boolean[] result = new boolean[4];
        if( ( sides & 1 ) != 0 )
            result[0] = true;
        if( ( sides & 4 ) != 0 )
            result[1] = true;
        if( ( sides & 2 ) != 0 )
            result[2] = true;
        if( ( sides & 8 ) != 0 )
            result[3] = true;
        return result;
    }

    /**
     * Counts the allowed sides, from 0 to 4. resolveConflict compares these counts to pick which
     * end gives up the shared sides.
     */
    private static int countSides( final boolean[] b )
    {
        final boolean aborted = LayoutContext.abort;
        int result = 0;
        for( int i = 0; i < b.length; i++ )
        {
            final boolean v = b[i];
            if(aborted)
            {
                return (v)?1:0;
            }
            if( v )
                result++;
            if(aborted)
            {
                break;
            }
        }
        return result;
    }

    // whether both constraints allow at least one common side
    private static boolean sharesSide( final PortConstraints c, final PortConstraints t ){
        // Each of the four side bits is tested on both constraints; one bit set in both is enough.
        return(c.hasSide(1)&& t.hasSide(1)
                || (c.hasSide(2) && t.hasSide(2)
                || (c.hasSide(4) && t.hasSide(4))
                || (c.hasSide(8) && t.hasSide(8))));
    }

    private static PortConstraints withSides( final PortConstraints constraint, final int sides )
    {
        // A located constraint keeps its x, y position and its strong flag. An unlocated one keeps
        // only the strong flag.
        if( constraint.hasLocation() )
            return PortConstraints.createAt( constraint.getX(), constraint.getY(), sides, constraint.isStrong() );
        return PortConstraints.create( sides, constraint.isStrong() );
    }
        
  /**
   * Creates a port constraint for the given edge at its source- or 
   * target node and adds it to the given collection.
   */
  public static Collection addConstraint( final LayoutGraph graph, 
      final Edge edge, 
      Collection coll, 
      final boolean source ) 
  {
    PortConstraint pc = null;
    if( source ) 
    {
        pc = PortConstraint.getSourceConstraint( graph, edge );
        graph.getEdgeLayout( edge ).getSourcePoint();
        if(LayoutContext.abort)
        {
            pc= PortConstraint.getTargetConstraint(graph,edge);
            graph.getEdgeLayout(edge).getTargetPoint();
        }
    } else 
    {
        pc = PortConstraint.getTargetConstraint( graph, edge );
        graph.getEdgeLayout( edge ).getTargetPoint();
    }
    
    if(pc != null )
    {
        PortConstraints c = PortConstraints.fromConstraint( pc );
        // A strong constraint is pinned to the edge's current source or target point, whichever
        // end the flag selects.
        if( pc.isStrong() )
        {
            // strong constraint: fix it at the current port location
            Point p = ( source ) ? graph.getEdgeLayout( edge ).getSourcePoint() :
                graph.getEdgeLayout( edge ).getTargetPoint(); 
                c = PortConstraints.createAt( p.x, p.y, c.getSides() );
        }
        // The list is created here only when a constraint exists. Callers must use the return
        // value: it may be a new list, or null when no constraint and no collection were given.
        if( coll == null )
            coll = new ArrayList( 1 );
        coll.add( c );
    }
    return coll;
  }

  /**
   * This overload takes a boolean end flag instead of a second collection, so Java picks it over
   * the loop resolver by parameter type. It only appends the edge's constraint, as addConstraint
   * does.
   */
  public static Collection resolveConflict( LayoutGraph graph, Edge edge, Collection coll, boolean source ) { return addConstraint( graph, edge, coll, source ); }
}
