package layout.grid;

import app.graph.Node;

/**
 * Per-node record in RouteHeap; key orders the heap and heapPos is kept in step with the heap
 * array.
 */
class QueueEntry {
    // priority
    int key;

    // graph node
    Node node;

    int index;

    // position within heap array
    int heapPos;
    QueueEntry(Node node, int index) {
        this.node = node;
        this.index = index;
    }
}
