package app.layout;

import app.geometry.BoundsBox;
import app.geometry.Point;
import app.geometry.Rect;

/**
 * Subclass of {@link PortedLayout} that only forwards its constructors.
 */
public class OrientedLayouter extends PortedLayout
{
	/**
	 * Creates an instance with the given position, size, identifier and edge port.
	 */
	public OrientedLayouter(Point position, Rect size, Object id, EdgePort edgePort)
	{
		// Every constructor only delegates to the matching PortedLayout constructor and adds no
		// state of its own.
		super(position,size,id,edgePort);
	}
	
  /**
   * Creates an instance with the given position, size, identifier, edge port
   * and flag.
   */
  public OrientedLayouter(Point position, Rect size, Object id, EdgePort edgePort, boolean incremental)
  {
    // The boolean is passed through unchanged as the incremental argument of the superclass
    // constructor.
    super(position,size,id,edgePort,incremental);
  }

  /**
   * Creates an instance with the given bounds, identifier, edge port and flag.
   */
  public OrientedLayouter(BoundsBox bounds, Object id, EdgePort edgePort, boolean incremental)
  {
    super(bounds,id,edgePort,incremental);
  }

  /**
   * Creates an instance with the given bounds, identifier and edge port.
   */
	public OrientedLayouter(BoundsBox bounds, Object id, EdgePort edgePort)
	{
		super(bounds,id,edgePort);
	}

}
