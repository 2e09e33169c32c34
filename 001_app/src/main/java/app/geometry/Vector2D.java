package app.geometry;

/**
 * This class represents a 2D vector.
 */
public class Vector2D 
{  
    /**
	 * x coordinate of this vector
	 */
	private double x;  
    
    /**
	 * y coordinate of this vector
	 */
	private double y;
    
    /**
     * Constructor
     * @param x x coordinate of the vector
     * @param y y coordinate of the vector
     */ 
    public Vector2D(double x, double y)
    {
        /* initialize the vector */
        this.x = x;
        this.y = y;
    }

	/**
	 * Copy constructor
	 * @param v vector to copy from
	 */
	public Vector2D(Vector2D v)
	{
		/* copy the elments */
		x = v.getX();
		y = v.getY();
	}
    
    /**
     * Construct a vector from the second given point 
     * to the first given point, that is: first - second 
     * @param first first point of the vector
     * @param second second point of the vector 
     */	
    public Vector2D(Point first, Point second)
    {
        /* get the coordinates of the first point as start */
        x = first.getX();
        // The result is first minus second; for example, (3,4) minus (1,1) gives (2,3).
        y = first.getY(); 
        
        /* subtract the second point */
        x -= second.getX();
        y -= second.getY();
    }    

    /**
     * Construct a vector from the origin to the given point
     * @param dest destination point   
     */     
    public Vector2D(Point dest)
    {
        /* initialize the vector */
        x = dest.getX();
        y = dest.getY();        
    }	

    /**
     * Construct a vector from the second coordinate to the 
     * first coordinate, that is: first - second.
     * @param x1 x coordinate of first point
     * @param y1 y coordinate of first point
     * @param x2 x coordinate of second point
     * @param y2 y coordinate of second point
     */
    public Vector2D(double x1, double y1, double x2, double y2)
    {
        // As a worked example, (5,2) minus (1,1) gives the vector (4,1).
        x = x1 - x2;
        y = y1 - y2;
    }
    
	/**
	 * Returns the x value of the vector
	 * @return the x value of the vector
	 */
    public double getX()
    {
        return x;
    }
	
	/**
	 * Returns the y value of the vector
	 * @return the y value of the vector
	 */
    public double getY()
    {
        return y;
    }    
    
	/**
	 * Normalizes the vector (turns the calling instance
	 * to a unit vector. However, if the vector's length
	 * is zero, it cannot be normalized (it would result
	 * a division by zero) and thus is unchanged.
	 */
    public void normalize()
    {
		/* calculate the length of the vector */
        final double val = length();
		
		/* check for a valid value */
		if ((x != 0.0) || (y != 0)) {
        
			/* get the new x coordinate (x / length) */
			x /= val;
			
			/* get the new y coordinate (y / length) */	
			y /= val;
		}
    }
        
    /**
     * Rotates this vector with the given rotation angle around the origin
     * and negates the y coordinate of the result. This vector is not affected.
     * @param alpha the rotation angle
     * @ensure this vector must still be the same as before rotation was applied
     * @return returns a rotated instance of a vector, rotated by the given angle
     *         with its y coordinate negated
     */
    public Vector2D rotate(double alpha)
    { 
        // This is the standard rotation; the y result is negated in the return below, so (1,0)
        // rotated by PI/2 gives (0,1) and is returned as (0,-1).
        double x2 = Math.cos(alpha) * x - Math.sin(alpha) * y;
        double y2 = Math.sin(alpha) * x + Math.cos(alpha) * y;

		return new Vector2D(x2, -y2);
    }    
    
    
    /**
     * Adds a vector to this vector
     * @param v vector to add
     */
    public void add(Vector2D v)
    {
        // This changes the vector in place, and sum relies on applying it to a copy so that v1 is
        // left untouched.
        x += v.getX();
        y += v.getY();
    }
    
    /**
     * Adds two vectors v1 and v2 and returns the result of that addition
     * @param v1 first operand of addition
     * @param v2 second operand of addition
     * @return result of addition
     */    
    public static Vector2D sum(Vector2D v1, Vector2D v2)
    {
        /* initialize return value with a copy of v1 */
        Vector2D toReturn = new Vector2D(v1);
        
        /* add v2 to v1 */
        toReturn.add(v2);
        
        /* return it */
        return toReturn;
    }
    
    /**
     * Translate the given point with the given value.
     * @param p point instance to translate
     * @param v vector value to translate with
     * @ensure p must still be point as before translation was applied
     * @return the given point translated by the given vector.
     */
    public static Point translate(Point p, Vector2D v)
    {
        // A new point is returned and p is not changed.
        return new Point(p.getX() + v.getX(), p.getY() + v.getY());
    }
    
    
    /**
     * Scales the vector by the given factor
     * @param factor the factor for scaling;
     */
    public void scale(double factor)
    {
        /* scale x */
        x *= factor;

        /* scale y */
        y *= factor;
    }
    
    /**
     * Returns the length of the vector
     * @ensure lengthOfVector >= 0
     * @ensure x and y must still be the same as before calculation
     * @return the length of the vector
     */
    public double length()
    {
        /* calculate length */
        return Math.sqrt(x*x + y*y);
    }    
    
    /**
     * Returns whether the turn from the first to the second vector is
     * counterclockwise, i.e. whether their cross product is positive.
     * If one of the vectors is the null vector, false is returned.
     * @param v1 first vector
     * @param v2 second vector
     * @return counterclockwise or not
     */
    public static boolean isCounterClockwise(Vector2D v1, Vector2D v2)
    {   
        /* if cross product is positive, then turn from v1 to v2 is counterclockwise */
        return ((v1.getX() * v2.getY()) - (v1.getY() * v2.getX())) > 0.0;
    }
    
    /**
     * Takes a vector and returns the vector normalized, i. e. a unit vector
     * @param v vector to normalize
     * @ensure resulting vector must be a unit vector, i.e. its length should be 1
     * @return the unit vector
     */
    public static Vector2D normalized(Vector2D v)
    {
        /* initialize a new vector */
        Vector2D v2 = new Vector2D(v.getX(), v.getY());

        /* normalize it */
        v2.normalize();

		/* return the normalized vector */
		return v2;
    }
    
    /**
     * Calculates the perpendicular unit vector of the given vector
     * @param v vector to calculate the perpendicular vector 
     * @require length of v > 0
     * @ensure v must equals v' (v' is the parameter v after execution of this method)
     * @ensure perpendicular vector must have length 1
     * @return the perpendicular unit vector
     */
    public static Vector2D perpendicular(Vector2D v)
    {
		/* calculate the length of the vector */
    	final double l = v.length();
    	
        /* calculate and return the perpendicular vector */
        /* perpendicular vector: (x, y) -> (-y, x) */
        return new Vector2D((-v.getY() / l), (v.getX() / l));
    }
    
    /**
     * Calculates the dot product of two vectors
     * @param v1 first vector
     * @param v2 second vector
     * @ensure v1' must equals v1 (v1' is the first parameter v1 after execution of the method)
     * @ensure v2' must equals v2 (v2' is the second parameter v2 after execution of the method)
     * @return the dot product of v1 and v2
     */
    public static double dot(Vector2D v1, Vector2D v2)
    {
        /* calculate and return the dot product */
        return (v1.getX() * v2.getX() + v1.getY() * v2.getY());
    }        
    
    /**
     * Calculates and returns the angle between two vectors, where ranges:
     * <tt>
     * <ul>
     * <li>between 0 and Pi if angle is 0 to 180 degree</li>
     * <li>angles of Pi to 2*Pi can been obtained in case of second vector to the right of first vector</li>
     * <ul></tt>  
     * @param first one vector
     * @param second other vector
     * @ensure returned angle lies between 0 and 2*Pi (0 to 360 degree)
     * @ensure parameter vectors must still be the same as before calculation
     * @return angle between given vectors, use isCounterClockwise to differentiate between full range of 360 degree
     * @see #isCounterClockwise(Vector2D, Vector2D)
     */    
    public static double angleBetween(Vector2D first, Vector2D second)
    { 
        // The debug flag is read here but has no effect on the result.
        final boolean debug_byUs = Point.debugFlag;
        
        /* calculate the angle */
    	double angle;
    	
        /* calculate rotation angle */
        double rot = dot(first, second);
		// This gives the cosine of the angle. A zero-length vector divides by zero, and the
		// resulting NaN carries through acos to the returned angle. As an example, (1,0) and (0,1)
		// give cosine 0 and an angle of PI/2; with the vectors swapped the turn is clockwise, so
		// the result becomes 3PI/2.
		rot /= (first.length() * second.length());
        
		/* handle rounding error */
		if (rot > 1)
			angle = Math.acos(1);
		else if (rot < -1)
			angle = Math.acos(-1);
		else
			angle = Math.acos(Math.min(1, rot));
        
        /* get the orientation of the vector */
        boolean ccw = isCounterClockwise(first, second);
        
		/* orientation is not counterclockwise? */
        if (!ccw) {           
            /* calculate the angle */
            angle = (2*Math.PI - angle);         
        }
        
        
        /* return the angle */
        return angle;        
    }
	
	/**
	 * Returns a string representation of this vector
	 * @return a string representation of this vector
	 */
	public String toString()
	{
		// For example, a vector (1.0, 2.0) prints as "X: 1.0 Y: 2.0".
		return "X: " + getX() + " Y: " + getY(); 
	}    
}
