package layout.planar;

/**
 Listens to state changes of an algorithm.
*/
public interface ReversalListener 
  { 
    /**
       Indicates that an algorithm has started working.
       @param compactGraph the graph worked on
    */
    public void begin(Graph compactGraph);
    
    /**
       Indicates that an algoritm has terminated.
    */
    public void end();

    /**
       Resets the listener.
    */
    public void reset();
  }
