package app.layout;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Rect;

/**
 * Subclass of {@link Label} that only forwards its constructors.
 */
public class OrientedLayouter extends Label
{
	/**
	 * Creates an instance with the given position, size, identifier and edge port.
	 */
	public OrientedLayouter(Point position, Rect size, Object id, PortPlacement edgePort)
	{
		// Every constructor only delegates to the matching Label constructor and adds no
		// state of its own.
		super(position,size,id,edgePort);
	}
	
  /**
   * Creates an instance with the given position, size, identifier, edge port
   * and flag.
   */
  public OrientedLayouter(Point position, Rect size, Object id, PortPlacement edgePort, boolean incremental)
  {
    // The boolean is passed through unchanged as the incremental argument of the superclass
    // constructor.
    super(position,size,id,edgePort,incremental);
  }

  /**
   * Creates an instance with the given bounds, identifier, edge port and flag.
   */
  public OrientedLayouter(BoundsBox bounds, Object id, PortPlacement edgePort, boolean incremental)
  {
    super(bounds,id,edgePort,incremental);
  }

  /**
   * Creates an instance with the given bounds, identifier and edge port.
   */
	public OrientedLayouter(BoundsBox bounds, Object id, PortPlacement edgePort)
	{
		super(bounds,id,edgePort);
	}

}
