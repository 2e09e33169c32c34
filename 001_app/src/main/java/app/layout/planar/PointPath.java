package app.layout.planar;

import layout.planar.Layerer;

/**
 * Base of the splitters that cut the graph of an embedding into components, each of them to be
 * embedded by the layerer of the given context.
 */
public abstract class PointPath {

  protected Layerer context;

  public PointPath(Layerer context) {
    this.context = context;
  }
}
