/*
 * Mutable two-coordinate point with factories that copy coordinates from arrays, model points and
 * Point2D objects. It also has adapters that expose a Point2D or model point as Bounds, reporting
 * x as width and y as height.
 */
package app.util;

import app.geometry.Point;
import java.awt.geom.Point2D;

public class MutablePoint implements WritablePoint {
  private double x;
  private double y;
  
  protected MutablePoint(final double _x, final double _y) {
    x = _x;
    y = _y;
  }

  public double getX() {
    return x;
  }

  public void setX(final double _x) {
    x = _x;
  }

  public double getY() {
    return y;
  }

  public void setY(final double _y) {
    y = _y;
  }

  public static MutablePoint of(final double _x, final double _y) {
    return new MutablePoint(_x, _y);
  }

  /**
   * Reads only the first two entries; a shorter array throws ArrayIndexOutOfBoundsException.
   */
  public static MutablePoint ofArray(final double[] fields) {
    return new MutablePoint(fields[0], fields[1]);
  }
  
  /**
   * Copies the coordinates once; adaptModel gives a live view instead.
   */
  public static MutablePoint fromModelPoint(final Point model) {
    return new MutablePoint(model.x, model.y);
  }

  public static MutablePoint of(final Point2D p2) {
    return new MutablePoint(p2.getX(), p2.getY());
  }

  public static MutablePoint zero() {
    return new MutablePoint(0.0d, 0.0d);
  }

  /**
   * The returned view keeps the Point2D and reads it on every call, so later changes show through.
   */
  public static Bounds adapt(final Point2D p2) {
    return new Point2DView(p2);
  }

  public static Bounds adaptModel(final Point model) {
    return new ModelPointView(model);
  }
  
  private static final class Point2DView implements Bounds {
    private final Point2D p;
  
    public Point2DView(final Point2D p2) {
  	  p = p2;
    }
    
    public double getWidth() {
      return p.getX();
    }
  
    public double getHeight() {
      return p.getY();
    }
  }

  private static final class ModelPointView implements Bounds {
    private final Point m;
  
    ModelPointView(final Point model) {
    	m = model;
    }
    
    public double getWidth() {
      return m.x;
    }
    
    public double getHeight() {
      return m.y;
    }
  }
}
