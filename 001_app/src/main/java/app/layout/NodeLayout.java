/*
 * Read and write access to a node box's position and size.
 */
package app.layout;

public interface NodeLayout {

   double getX();

   double getY();

   double getWidth();

   double getHeight();

   void setLocation(double x, double y);

   void setSize(double w, double h);
}
