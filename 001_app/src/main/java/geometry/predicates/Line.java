package geometry.predicates;

/**
 * Line a*x + b*y + c*w = 0 in homogeneous form.
 */
public class Line {
	private Expansion a, b, c;

	public Line(Expansion a, Expansion b, Expansion c) {
		this.a = a;
		this.b = b;
		this.c = c;
	}

	/**
	 * The determinant a1*b2 - a2*b1 of the x and y coefficients, as a double; it is 0 for
	 * parallel lines.
	 */
	public double determinantWith(Line l) {
		return a.multiply(l.b).subtract(l.a.multiply(b)).approximate();
	}
}
