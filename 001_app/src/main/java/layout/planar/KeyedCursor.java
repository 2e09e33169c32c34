package layout.planar;

import app.graph.Cursor;

/**
  Cursor with key scheme. 
  Operates like a cursor into a list of keys.
*/
public interface KeyedCursor extends Cursor
{
  /**
     Fetches the key at the current position of this cursor.
     Cursor location remains unchanged.  
     @return the current key
  */
  public Face currentKey();
}
