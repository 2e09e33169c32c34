package app.geometry;

/**
 * Contains various utility angle methods.
 */
public class AngleUtil
{
	/**
	 * The number of radians in 2PI.
	 */
	public static final double TWOPI = 2 * Math.PI;

	/**
	 * Adds two angles together.
	 * 
	 * @param angle1 the first angle
	 * @param angle2 the second angle
	 * @ensure returnedValue == [angle1 + angle2 modulo 2PI]
	 * @ensure returnedValue < 2PI
	 * @ensure returnedValue >= 0
	 * @require 0 <= angle1 < 2PI
	 * @require 0 <= angle2 < 2PI
	 * @returns the two angles added together
	 */
	public static double addAngles(double angle1, double angle2)
	{
		double toReturn = angle1 + angle2;
		// With both inputs in [0, 2PI) the sum is below 4PI, so one subtraction is enough to wrap
		// it; for example 1.5PI + PI = 2.5PI becomes 0.5PI.
		if (toReturn>= TWOPI)
			toReturn -= TWOPI;
		// This branch is reached only when an input is negative, which breaks the precondition;
		// adding one full turn then brings the result back up.
		if (toReturn < 0)
			toReturn += TWOPI;
		return toReturn;

	}
}
