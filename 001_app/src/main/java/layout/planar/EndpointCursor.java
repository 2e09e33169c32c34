package layout.planar;

import app.graph.Cursor;
import app.graph.Edge;

/**
   Cursor to a sequence of edge endpoints.
*/
public interface EndpointCursor extends Cursor
{
      /**
      Gets the edges where this cursor is positioned at.
      @param edges 2 element edge array where the endpoint edges are to be returned
      @throws RuntimeException if there are no more endpoint tuples in sequence
      @throws IllegalArgumentException if edges is null or its size is < 2
      */
      public void fetchEndpoints(Edge[] edges);
}
