/*
 * Point in homogeneous coordinates (x, y, w) standing for (x/w, y/w), held as Expansions with
 * double approximations cached for the fast filters in OrderPredicates. Equality is projective,
 * tested by cross-multiplication, and the hash is built to agree with it. crossWith gives the line
 * through two points as a cross product. normalize divides all three coordinates by their combined
 * common divisor and refreshes the cached doubles. Each point keeps a kernel, which the shorter
 * constructors set to the OrderPredicates singleton.
 */
package geometry.predicates;

public class HomogeneousPoint {
	protected GeometryKernel kernel;
	private Expansion xCoord, yCoord, wCoord;
	private double xScalar, yScalar, wScalar;
	private int hashValue;

	public HomogeneousPoint(Expansion x, Expansion y, Expansion w, GeometryKernel pr) {
		// When w compares above its leading term the given expansions are kept, copied only if
		// AbstractPredicates.enabled is set; otherwise all three are copied.
		if (w.compareTo(w.getLeading()) > 0) {
			xCoord = x;
			yCoord = y;
			wCoord = w;
			if (AbstractPredicates.enabled) {
				xCoord = x.copy();
				yCoord = y.copy();
				wCoord = w.copy();
			}
		} else {
			xCoord = x.copy();
			yCoord = y.copy();
			wCoord = w.copy();
		}
		// The doubles are taken once here and reused by every filter; normalize is the only other
		// place that refreshes them.
		xScalar = xCoord.approximate();
		yScalar = yCoord.approximate();
		wScalar = wCoord.approximate();
		// The hash comes from products of coordinate signs, which scaling does not change, so
		// projectively equal points hash alike.
		hashValue = 9 * (xCoord.signum() * wCoord.signum()) + 3 * (yCoord.signum() * wCoord.signum()) + xCoord.signum() * yCoord.signum();
		kernel = pr;
	}

	public HomogeneousPoint(Expansion x, Expansion y, GeometryKernel pr) {
		this(x, y, x.unit(), pr);
	}

	public HomogeneousPoint(Expansion x, Expansion y, Expansion w) {
		this(x, y, w, OrderPredicates.getInstance());
	}

	public HomogeneousPoint(Expansion x, Expansion y) {
		this(x, y, x.unit(), OrderPredicates.getInstance());
	}

	public final Expansion getXCoord() {
		return xCoord;
	}

	public final Expansion getYCoord() {
		return yCoord;
	}

	public final Expansion getWCoord() {
		return wCoord;
	}

	public final double getXScalar() {
		return xScalar;
	}

	public final double getYScalar() {
		return yScalar;
	}

	public final double getWScalar() {
		return wScalar;
	}

	public final double getXNormalized() {
		// Plain double division, so a w of zero gives an infinity or NaN.
		return xScalar / wScalar;
	}

	public final double getYNormalized() {
		return yScalar / wScalar;
	}

	/**
	 * Builds a Line whose coefficients are the cross product of the two points' coordinates.
	 */
	public final Line crossWith(HomogeneousPoint p) {
		Expansion a, b, c;
		// a, b and c are the components of (x, y, w) × (px, py, pw); e.g. (0,0,1) and (1,0,1) give
		// (0, 1, 0), the line y = 0.
		a = yCoord.multiply(p.getWCoord()).subtract(wCoord.multiply(p.getYCoord()));
		b = wCoord.multiply(p.getXCoord()).subtract(xCoord.multiply(p.getWCoord()));
		c = xCoord.multiply(p.getYCoord()).subtract(yCoord.multiply(p.getXCoord()));
		return new Line(a, b, c);
	}

	public final void normalize() {
		// e.g. (4,6,2) with divisor 2 becomes (2,3,1), the same point. hashValue is not
		// recomputed, and dividing all three coordinates by one value leaves every product of two
		// signs unchanged.
		Expansion all = xCoord.combine(yCoord).combine(wCoord);
		xCoord = xCoord.divide(all);
		yCoord = yCoord.divide(all);
		wCoord = wCoord.divide(all);
		xScalar = xCoord.approximate();
		yScalar = yCoord.approximate();
		wScalar = wCoord.approximate();
	}

	public final boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof HomogeneousPoint))
			return false;
		HomogeneousPoint hp = ((HomogeneousPoint) o);
		// Compares x/w and y/w without division, x·w' against x'·w and y·w' against y'·w; e.g.
		// (1,2,1) and (2,4,2) give 2 − 2 and 4 − 4, both zero, so they are equal.
		Expansion x1 = xCoord.multiply(hp.getWCoord());
		Expansion x2 = hp.getXCoord().multiply(wCoord);
		Expansion y1 = yCoord.multiply(hp.getWCoord());
		Expansion y2 = hp.getYCoord().multiply(wCoord);
		Expansion difx = x1.subtract(x2);
		Expansion dify = y1.subtract(y2);
		return difx.signum() == 0 && dify.signum() == 0;
	}

	public int hashCode() {
		return hashValue;
	}

	public String toString() {
		return new StringBuffer().append("X: ").append(xCoord).append(" Y: ").
				append(yCoord).append(" W: ").append(wCoord).toString();
	}
}
