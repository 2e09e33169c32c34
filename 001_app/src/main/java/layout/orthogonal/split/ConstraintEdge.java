package layout.orthogonal.split;

import app.graph.Node;

/**
 * A distance constraint between two nodes of an orthogonal representation: the target lies at
 * least the distance away from the source in the given direction. A kind 1 constraint is a
 * minimum distance; a kind 2 constraint is recorded as the distance entry of the two segments.
 */
public class ConstraintEdge {

  private final int kind;
  private final EdgeDirection direction;
  private final Node source;
  private final Node target;
  private final int distance;

  public ConstraintEdge(int kind, EdgeDirection direction, Node source, Node target, int distance) {
    this.kind = kind;
    this.direction = direction;
    this.source = source;
    this.target = target;
    this.distance = distance;
  }

  public int getKind() {
    return kind;
  }

  public EdgeDirection getDirection() {
    return direction;
  }

  public Node getSource() {
    return source;
  }

  public Node getTarget() {
    return target;
  }

  public int getDistance() {
    return distance;
  }
}
