package app.layout;

import app.geometry.Point;
import app.geometry.Rect;

/**
 * Simple implementation of the {@link NodeLayout} interface.
 */
public class MutableRectangle implements NodeLayout
{
	
	protected double x, y, width, height;
	
	public MutableRectangle(){}
	
	/**
	 * The position and size are copied from the given layout at construction time.
	 */
	public MutableRectangle(NodeLayout ll){
		this(ll.getX(), ll.getY(), ll.getWidth(), ll.getHeight());
	}
	
	public MutableRectangle(double x, double y, double w, double h){
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	/**
	 * Creates a MutableRectangle with bounds created from the given location and size.
	 * @param location the point for location
	 * @param size the rectangle providing the size.
	 */
	public MutableRectangle(Point location, Rect size){
		this(location.x ,location.y, size.width, size.height);
	}

	public void setLocation(double x, double y){
		this.x = x;
		this.y = y;
	}
	
	/**
	 * The current size is used, so setSize must come first. A 10 x 4 rectangle centered at (0, 0)
	 * sits at (-5, -2).
	 */
	public void setCenter(double centerX, double centerY){
		this.x = centerX - width/2.0;
		this.y = centerY - height/2.0;
	}
	
	public void setSize(double w, double h){
		width = w;
		height = h;
	}

	public double getHeight() {
		return height;
	}

	public double getWidth() {
		return width;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
