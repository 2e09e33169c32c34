package layout.planar;

import app.graph.Cursor;
import app.graph.LinkedItemList;

/**
 Implements 
 @see layout.planar.KeyedCursor
*/
class KeyedCursorImpl implements KeyedCursor
{
    KeyedCursorImpl(LinkedItemList list)
    {
	cursor = list.cursor();
    }
    
    /**
       @see layout.planar.KeyedCursor#currentKey
    */
    public Face currentKey()
    {
	// This throws ClassCastException if the list holds an element that is not a Face.
	return (Face)cursor.element();
    }

    /**
       Moves the cursor with moveFirst and rewinds it if it is no longer valid.
    */
    public void nextValid()
    {
	moveFirst();
	// When moveFirst leaves no element, the cursor goes back to the start, so it wraps around.
	if(!hasNext())
	    rewind();
    }
    
    /**
       Moves the cursor with remove and clears it if it is no longer valid.
    */
    public void prevValid()
    {
	remove();
	// When remove leaves no element, the cursor is cleared instead of wrapped.
	if(!hasNext())
	    clear();
    }
    
    /** 
        @see app.graph.Cursor#hasNext
    */
    public boolean hasNext()
    {
	return cursor.hasNext();
    }
    
    /** 
        @see app.graph.Cursor#remove
    */
    public void remove()
    {
	cursor.remove();
    }
    
    /** 
        @see app.graph.Cursor#moveFirst
    */
    public void moveFirst()
    {
	cursor.moveFirst();
    }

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
	return cursor.element();
    }
    
    /** 
        @see app.graph.Cursor#size
    */
    public int size()
    {
	return cursor.size();
    }
    
    Cursor cursor;
}
