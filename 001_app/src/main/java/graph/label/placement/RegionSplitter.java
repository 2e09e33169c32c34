/*
 * Computes where a label's centre may go on a grid inside one rectangular region. placeRect must
 * run first. It turns the region's bounds into a shrunken grid area of centres at which the label
 * fits. It also turns each child rectangle, grown by half the label size on every side, into an
 * enlarged blocked grid area. canPlace then tests grid points against those areas, and isUnplaced
 * and getDiagonal report whether a fitting area exists and how large it is.
 */
package graph.label.placement;

import app.geometry.Bounds;
import app.geometry.Point;
import app.graph.Cursor;
import app.graph.LinkedItemList;

/**
 * A region in which a label may be placed, together with the grid areas
 * that are blocked by the rectangles it contains.
 */
class RegionSplitter {
	public Bounds bounds = null;		// the area of the region
	public LinkedItemList children;		// rectangles that occupy the region
	public boolean selected;
	
	private LinkedItemList blocked;		// grid areas blocked by the children
	private Bounds fitted;				// grid area in which the label fits
	private boolean free;
	
	RegionSplitter () {
		super ();
		this.children = new LinkedItemList ();
		this.selected = false;
		this.blocked = new LinkedItemList ();
		this.fitted = null;
		this.free = true;
	}
	public boolean isFree() {
		return free;
	}
	public void setFree(boolean free) {
		this.free = free;
	}
	
	/**
	 * Fitted centres span the bounds minus the label size, offset by half of it. For example, with
	 * RESOLUTION 10, bounds (0,0,100,50) and a 20x10 label, the area is (10,5,80,40), which
	 * becomes grid (1,1,7,3).
	 */
	void placeRect (Bounds b, double RESOLUTION) {
		double lw = b.getWidth () / 2.0;
		double lh = b.getHeight () / 2.0;

		// area constraint
		if (this.bounds != null) {
			// When the label fits only one way, the area collapses to a line: at the bottom edge
			// when it fits only in width, or at the horizontal middle when it fits only in height.
			if ((b.getWidth () <= (this.bounds.getWidth ())) &&
				(b.getHeight () <= (this.bounds.getHeight ()))) {
				// can fit here
				this.fitted = scaleToGrid (
					new Bounds (
						this.bounds.getX () + lw,
						this.bounds.getY () + lh,
						this.bounds.getWidth() - b.getWidth(),
						this.bounds.getHeight() - b.getHeight()
					),
					RESOLUTION,
					false
				);

			}
			else if (b.getWidth () <= (this.bounds.getWidth ())) {
				// fits in width only
				this.fitted = scaleToGrid (
					new Bounds (
						this.bounds.getX () + lw,
						this.bounds.getY () + this.bounds.getHeight(),
						this.bounds.getWidth() - b.getWidth(),
						0.0
					),
					RESOLUTION,
					false
				);
			}
			else if (b.getHeight() <= this.bounds.getHeight()) {
				// fits in height only
				this.fitted = scaleToGrid (
					new Bounds (
						this.bounds.getX () + this.bounds.getWidth()/2.0,
						this.bounds.getY () + lh,
						0.0,
						this.bounds.getHeight() - b.getHeight()
					),
					RESOLUTION,
					false
				);
			} else {
				// cannot fit here
				this.fitted = null;
			}
		}

		// label constraint
		if (this.children != null) {
			for (Cursor c = this.children.cursor(); c.hasNext(); ) {
				Bounds r = (Bounds) c.element();
				Bounds r2 = 
					new Bounds (
						r.getX () - lw,
						r.getY () - lh,
						r.getWidth() + b.getWidth(),
						r.getHeight() + b.getHeight()
					);
				// Children grown by the label's half-size mark every centre that would make the
				// label overlap them.
				this.blocked.add (scaleToGrid (r2, RESOLUTION, true));
				c.remove();
			}
		}
	}
	
	
	/**
	 * Enlarging rounds outward and adds one cell, so (5,5,22,13) at 10 becomes (0,0,4,3).
	 * Shrinking rounds inward and subtracts one cell, but keeps each size at least 1.
	 */
	static Bounds scaleToGrid (Bounds r, double RESOLUTION, boolean larger) {
		if (r == null) {
			return null;
		}
		Bounds r2;
		if (larger) {
			r2 =
				new Bounds (
					(int) Math.floor (r.x / RESOLUTION),
					(int) Math.floor (r.y / RESOLUTION),
					(int) Math.ceil (r.width / RESOLUTION) + 1,
					(int) Math.ceil (r.height / RESOLUTION) + 1
				);
		} else {
			r2 =
				new Bounds (
					(int) Math.ceil (r.x / RESOLUTION),
					(int) Math.ceil (r.y / RESOLUTION),
					Math.max (1, (int) Math.floor (r.width / RESOLUTION) - 1),
					Math.max (1, (int) Math.floor (r.height / RESOLUTION) - 1)
				);
		}
		return r2;
	}
	
	boolean isUnplaced () {
		if ((this.bounds != null) && (this.fitted == null)) 
			return true;
		return false;
	}
	
	
	int getDiagonal () {
		if (this.fitted != null) {
			return (int) Math.ceil (Math.sqrt (this.fitted.getWidth() * this.fitted.getWidth() + this.fitted.getHeight() * this.fitted.getHeight()));
		} else {
			// No fitting area returns the largest int as its diagonal.
			return Integer.MAX_VALUE;
		}		
	}
	
	
	boolean canPlace (Point p) {
		// avoid other labels
		if (this.blocked != null) {
			for (Cursor c = this.blocked.cursor(); c.hasNext(); ) {
				Bounds b = (Bounds) c.element();
				if (contains (b, p))
					return false;
				c.remove();
			}
		}
		// The fitted-area check applies only while the region is free; blocked areas are checked
		// either way.
		if (isFree() && (this.fitted != null)) {
			if (!contains (this.fitted, p))
				return false;
		}
		return true;
	}

	/**
	 * Edges count as inside, so a point on the far border at x + width is accepted.
	 */
	private static boolean contains (Bounds b, Point p) {
		return (
			(p.x >= b.x)  && 
			(p.x-b.x <= b.width) &&
			(p.y >= b.y) &&
			(p.y-b.y <= b.height)
		);
	}
	
}
