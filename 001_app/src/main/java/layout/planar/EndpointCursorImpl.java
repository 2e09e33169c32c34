package layout.planar;

import app.graph.Edge;
import app.graph.EdgeCursor;

/**
   Cursor over a sequence of edge endpoints of a graph.
*/
class EndpointCursorImpl implements EndpointCursor
{
    public EndpointCursorImpl(EdgeCursor edgeCursor)
    {
	cursor = edgeCursor;
	// The cursor is cleared before valid is read, so valid reflects the cleared position.
	cursor.clear();
	valid = cursor.hasNext();
    }
    
    /**
       @see EndpointCursor#fetchEndpoints
    */
    public void fetchEndpoints(Edge[] result)
    {
	if(result == null)
	    throw new IllegalArgumentException("Parameter == null");
	if(result.length < 2)
	    throw new IllegalArgumentException("Parameter Array Size < 2");
	if(!valid)
	    throw new RuntimeException("Cursor is not valid");
	
	// The cursor moves one step between the two reads, so result[0] and result[1] are adjacent
	// edges.
	result[0] = cursor.edge();
	cursor.next();
	result[1] = cursor.edge();
	
	// next from last cursor position
	cursor.next();
	valid = cursor.hasNext();
    }
    
    /**
       @see app.graph.Cursor#hasNext
    */
     public boolean hasNext()
     {
	 // This returns the cached flag and does not query the cursor. Only the constructor, remove,
	 // moveFirst and fetchEndpoints update it.
	 return valid;
     } 
    
    /**
       @see app.graph.Cursor#remove
    */
    public void remove()
    {
	cursor.remove();
	valid =  cursor.hasNext();
    }
    
    /**
       @see app.graph.Cursor#moveFirst
    */
    public void moveFirst()
    {
	 cursor.moveFirst();
	 valid = cursor.hasNext();
    }

    /**
       @see app.graph.Cursor#clear
    */
    public void clear()
    {
        cursor.clear();
    }
    
    /**
       @see app.graph.Cursor#rewind
    */
    public void rewind()
    {
	cursor.rewind();
    }
    
    /**
       @see app.graph.Cursor#element
    */
    public Object element()
    {
	// A new two-element array is made on every call, and the call advances the cursor just as
	// fetchEndpoints does.
	Edge[] result = new Edge[2];
	fetchEndpoints(result);
	return result;
    }
    
    /**
       @see app.graph.Cursor#size
    */
    public int size()
    {
	return cursor.size();
    }
    
    private EdgeCursor cursor;
    private boolean valid;
}
