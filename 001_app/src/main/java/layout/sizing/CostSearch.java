/*
 * Chooses at most one node per placement step, where groupIndex gives each node's step, by a
 * greedy search over per-node costs. selectEdges makes a single sorted pass for strategy 4 and
 * calls searchWeighted for any other strategy. The costs map is shared by both methods, by
 * CostQueue and by the comparators, so it has to be filled before the queue or a comparator reads
 * it.
 */
package layout.sizing;

import java.util.Comparator;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.layout.Label;
import graph.layout.queue.GraphPathQueue;

public class CostSearch extends AbstractConflictLayouter {

  /**
   * Cutoff below which a lowered neighbour cost drops that node from the search; queue keys are
   * this value minus the cost.
   */
  private static final double PENALTY_OFFSET = (-100.0D);
  private NodeMap costs;

  /**
   * Queues every node with its Label cost and pops the node with the highest current cost first. A
   * popped node is taken only if its step is still free. Its unvisited neighbours in free steps
   * then lose the edge cost times getCostFactor, and because updateCost stores the result, a node
   * with several chosen neighbours is lowered by each of them in turn.
   */
  private NodeList searchWeighted(PlacementStep[] steps) {
    boolean skip = Const.skipLoopBreaks;
    costs = workGraph.createNodeMap();
    NodeCursor nodeCursor = workGraph.nodes();

    while(nodeCursor.ok()) {
      Label info = (Label) nodeInfos.get(nodeCursor.node());
      costs.setDouble(nodeCursor.node(), this.getCost(info));
      nodeCursor.next();
      if(skip) {
        break;
      }
    }

    NodeList result = new NodeList();
    boolean[] placed = new boolean[steps.length];
    SearchQueue queue = this.new CostQueue();
    queue.addAll(new NodeList(workGraph.nodes()));
    boolean[] visited = new boolean[workGraph.nodeCount()];

    while(true) {
      boolean done = queue.isEmpty();
      search:
      while(true) {
        if(!done) {
          Node node = queue.pop();
          if(skip) {
            return result;
          }

          if(!placed[groupIndex.getInt(node)]) {
            result.add(node);
            placed[groupIndex.getInt(node)] = true;
            EdgeCursor edgeCursor = node.edges();

            do {
              if(!edgeCursor.ok()) {
                break;
              }

              Edge edge = edgeCursor.edge();
              Node neighbor = edge.opposite(node);
              done = visited[neighbor.index()];
              if(skip) {
                continue search;
              }

              if(!done && !placed[groupIndex.getInt(neighbor)]) {
                // Example: cost 20, edge cost 50 and factor 3 give -130, below -100, so the
                // neighbour leaves the queue. Edge cost 20 gives -40 instead, which moves its key
                // from -120 to -60, so it pops later.
                double cost = costs.getDouble(neighbor) - edgeCostMap.getDouble(edge) * getCostFactor();
                // a neighbour whose cost falls below the offset leaves the search
                if(cost < PENALTY_OFFSET) {
                  queue.remove(neighbor);
                  visited[neighbor.index()] = true;
                  if(skip) {
                    queue.updateCost(neighbor, cost);
                  }
                } else {
                  queue.updateCost(neighbor, cost);
                }
              }

              edgeCursor.next();
            } while(!skip);
          }

          // Visited nodes are no longer lowered. The break returns to the outer loop, which
          // disposes the map and returns once the queue is empty.
          visited[node.index()] = true;
          if(!skip) {
            break;
          }
        }

        workGraph.disposeNodeMap(costs);
        return result;
      }
    }
  }

  NodeList selectEdges(PlacementStep[] steps) {
    boolean skip = Const.skipLoopBreaks;
    if(getStrategy() != 4) {
      return this.searchWeighted(steps);
    }

    costs = this.getCostMap();
    NodeList candidates = new NodeList(workGraph.nodes());
    // Nodes of enabled steps come first, then higher cost first. Each taken node blocks its
    // neighbours, so a node sorted later can lose its place to a neighbour sorted earlier.
    candidates.sort(this.new PlacedFirstComparator(steps));
    NodeList result = new NodeList();
    boolean[] placed = new boolean[steps.length];
    boolean[] blocked = new boolean[workGraph.nodeCount()];
    NodeCursor cursor = candidates.nodes();

    while(cursor.ok()) {
      Node node = cursor.node();
      visit: {
        if(!blocked[node.index()] && !placed[groupIndex.getInt(node)]) {
          result.add(node);
          placed[groupIndex.getInt(node)] = true;
          // a chosen node blocks all of its neighbours
          NodeCursor neighbors = node.neighbors();

          do {
            if(!neighbors.ok()) {
              break;
            }

            blocked[neighbors.node().index()] = true;
            neighbors.next();
            if(skip) {
              break visit;
            }
          } while(!skip);
        }

        cursor.next();
      }

      if(skip) {
        break;
      }
    }

    return result;
  }

  /**
   * Equality and hash depend only on the identity of the step array.
   */
  class PlacedFirstComparator implements Comparator {

    PlacementStep[] models;

    PlacedFirstComparator(PlacementStep[] modelSequence) {
      this.models = modelSequence;
    }

    public int compare(Object object1, Object object2) {
      Node node1 = (Node) object1;
      Node node2 = (Node) object2;
      boolean enabled1 = models[groupIndex.getInt(node1)].isEnabled();
      boolean enabled2 = models[groupIndex.getInt(node2)].isEnabled();
      if(enabled1 && !enabled2) {
        return -1;
      } else if(enabled2 && !enabled1) {
        return 1;
      } else if(costs.getDouble(node1) < costs.getDouble(node2)) {
        return 1;
      } else {
        return costs.getDouble(node2) < costs.getDouble(node1) ? -1 : 0;
      }
    }

    public boolean equals(Object object) {
      return this == object || object instanceof PlacedFirstComparator &&
          models == ((PlacedFirstComparator) object).models;
    }

    public int hashCode() {
      return models != null ? models.hashCode() : 0;
    }
  }

  /**
   * The key PENALTY_OFFSET minus cost gives the highest cost the smallest key: cost 20 gives -120
   * and cost 5 gives -105.
   */
  class CostQueue implements SearchQueue {

    GraphPathQueue queue;

    public CostQueue() {
      this.queue = new GraphPathQueue(CostSearch.this.workGraph);
    }

    public void addAll(NodeList nodeList) {
      boolean skip = Const.skipLoopBreaks;
      NodeCursor cursor = nodeList.nodes();

      do {
        if(!cursor.ok()) {
          return;
        }

        Node node = cursor.node();
        this.enqueue(node);
        cursor.next();
      } while(!skip);

    }

    public void enqueue(Node node) {
      queue.add(node, CostSearch.PENALTY_OFFSET - costs.getDouble(node));
    }

    public void remove(Node node) {
      queue.remove(node);
    }

    public boolean isEmpty() {
      return queue.isEmpty();
    }

    public Node pop() {
      return queue.removeMin();
    }

    /**
     * Stores the cost in the shared map before rekeying, so the next reduction starts from this
     * value.
     */
    public void updateCost(Node node, double cost) {
      costs.setDouble(node, cost);
      queue.updatePriority(node, CostSearch.PENALTY_OFFSET - cost);
    }
  }

  /**
   * Sorts by descending cost; equal costs compare as 0.
   */
  class ValueComparator implements Comparator {

    public int compare(Object object1, Object object2) {
      Node node1 = (Node) object1;
      Node node2 = (Node) object2;
      double cost1 = costs.getDouble(node1);
      double cost2 = costs.getDouble(node2);
      if(cost1 > cost2) {
        return -1;
      } else {
        return cost1 < cost2 ? 1 : 0;
      }
    }
  }
}
