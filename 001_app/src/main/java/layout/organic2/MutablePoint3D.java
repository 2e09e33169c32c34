package layout.organic2;

/**
 * An interface for mutable 3D point objects.
 */
public interface MutablePoint3D extends Position {
   /**
    * Set the coordinates of the current point to
    * (0, 0, 0).
    */
   void reset();


   /** Adds (treats as a vector) the specified point. */
   void addPoint(Position point);

   /** Adds (treats as a vector) the specified coordinates. */
   void addCoordinates(double x, double y, double z);

   /** Adds (treats as a vector) the scaled specified point. */
   void addScaledPoint(Position point, double scalar);

   /** Normalizes the current point (vector). */
   void normalize();

   /** Scales this point (vector) to the specified length. */
   void scale(double scalar);


   /** Sets the x coordinate of this point. */
   void setX(double x);

   /** Sets the y coordinate of this point. */
   void setY(double y);

   /** Sets the z coordinate of this point. */
   void setZ(double z);

   /** Sets all three coordinates at once. */
   void setCoordinates(double x, double y, double z);


   /** Treats the current point as vector and scales it. */
   void scaleBy(double scale);

   default void setWeight(double scale) { scaleBy(scale); }
}
