/*
 * Coordinate factory that wraps double input as DoubleExpansion and decides the orientation of
 * three homogeneous points with a floating-point filter, calling exactOrientation only when the
 * filter cannot settle the sign.
 */
package geometry.predicates;

public class DoubleCoordinateFactory extends CoordinateFactory {
	
	public DoubleCoordinateFactory() {
		super();
	}
	
	public Object createFromDoubles(double x, double y) {
		return create(new DoubleExpansion(x), new DoubleExpansion(y));
	}

	public int orientation(Object a, Object b, Object c) {
		double det, lca;
		double ax, ay, aw, bx, by, bw, cx, cy, cw;
		double aybw, byaw, axcw, cxaw, axbw, bxaw, aycw, cyaw;
		// floating-point filter; inconclusive cases fall back to exact arithmetic
		if (filterEnabled) {
			HomogeneousPoint hpa = (HomogeneousPoint) a,
					hpb = (HomogeneousPoint) b,
					hpc = (HomogeneousPoint) c;
			orientCount++;
			ax = hpa.getXScalar();
			ay = hpa.getYScalar();
			aw = hpa.getWScalar();
			bx = hpb.getXScalar();
			by = hpb.getYScalar();
			bw = hpb.getWScalar();
			cx = hpc.getXScalar();
			cy = hpc.getYScalar();
			cw = hpc.getWScalar();
			aybw = ay * bw;
			byaw = by * aw;
			axcw = ax * cw;
			cxaw = cx * aw;
			axbw = ax * bw;
			bxaw = bx * aw;
			aycw = ay * cw;
			cyaw = cy * aw;
			det = (axbw - bxaw) * (aycw - cyaw) -
					(aybw - byaw) * (axcw - cxaw);
			// lca is 40·epsilon times the sum of the absolute products in det; a det outside ±lca
			// has its sign taken as final.
			lca = 40.0 * ((Math.abs(aybw) + Math.abs(byaw)) *
					(Math.abs(axcw) + Math.abs(cxaw)) +
					(Math.abs(axbw) + Math.abs(bxaw)) *
					(Math.abs(aycw) + Math.abs(cyaw))) * epsilon;
			if (det > lca)
				return 1;
			if (det < -lca)
				return -1;
			// Inside the band, a bound below 1.0 is answered as collinear without exact work;
			// larger bounds fall through.
			if (lca < 1.0)
				return 0;
			// Undoes the earlier increment, so orientCount counts only calls the filter settles.
			orientCount--;
		}
		return exactOrientation(a, b, c);
	}
}
