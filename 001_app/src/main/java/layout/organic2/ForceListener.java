/*
 * Defines the callback that LayoutGraph invokes after a node's position changes, together with an
 * immutable event that carries the node and its coordinates before and after the move.
 */
package layout.organic2;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Receives notifications whenever a node is moved during a layout.
 */
public interface ForceListener extends EventListener {
  
  public static class ForceEvent extends EventObject {
    
    /**
     * The layout is both the event source passed to EventObject and the value that getLayout
     * returns.
     */
    public ForceEvent(
        LayoutGraph layout, NodeInfo node, double oldX, double oldY, double oldZ,
          double newX, double newY, double newZ) {
      super(layout);
      this.layout = layout;
      this.node = node;
      this.oldX = oldX;
      this.oldY = oldY;
      this.oldZ = oldZ;
      this.newX = newX;
      this.newY = newY;
      this.newZ = newZ;
    }
    
    public LayoutData getLayout() {
      return layout;
    }
    
    public NodeInfo getNode() {
      return node;
    }
    
    public double getNewX() {
      return newX;
    }
    
    public double getNewY() {
      return newY;
    }
    
    public double getNewZ() {
      return newZ;
    }
    
    public double getOldX() {
      return oldX;
    }
    
    public double getOldY() {
      return oldY;
    }
    
    public double getOldZ() {
      return oldZ;
    }

    /**
     * The radius of the moved node, which is also the weight a node grid files it with.
     */
    public double getRadius() {
      return node.getRatio();
    }

    /**
     * The one-line accessors forward to the getters above: getWidth and getHeight give the old x
     * and y, and getCenterX and getCenterY give the new x and y.
     */
    public double getWeight() { return getRadius(); }

    public NodeInfo getNodeInfo() { return getNode(); }

    public double getWidth() { return getOldX(); }

    public double getHeight() { return getOldY(); }

    public double getCenterX() { return getNewX(); }

    public double getCenterY() { return getNewY(); }
    
    private final LayoutData layout;
    private final NodeInfo node;
    private final double oldX, oldY, oldZ;
    private final double newX, newY, newZ;
  }
  
  void handleForceEvent(ForceEvent event);
}
