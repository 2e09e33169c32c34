/*
 * Models one rectangle of a grid: its fixed position and size, plus a list of the nodes currently
 * assigned to it. Grids build cells through their newCell factory and add or remove nodes as
 * layouts change.
 */
package layout.organic2.grid;

import app.graph.Node;
import app.graph.NodeList;

public class Cell {
  protected NodeList nodes = new NodeList();
  protected final double width;
  protected final double height;
  protected final double y;
  protected final double x;

  public Cell(double x, double y, double width, double height) {
    this.width = width;
    this.y = y;
    this.x = x;
    this.height = height;
  }

  public void addNode(Node n) {
    nodes.add(n);
  }

  public void removeNode(Node n) {
    nodes.remove(n);
  }

  public NodeList getNodes() {
    return nodes;
  }

  public double getCenterX() {
    // Adds half the width to x. With x 10 and width 4 this gives 12, while getLeft subtracts the
    // half and gives 8.
    return x + width / 2.0D;
  }

  public double getCenterY() {
    return y + height / 2.0D;
  }

  public double getLeft() {
    return x - width / 2.0D;
  }

  public double getTop() {
    return y - height / 2.0D;
  }

  public double getY() {
    return y;
  }

  public double getX() {
    return x;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public int getNodeCount() {
    return this.nodes.size();
  }
}
