package graph.layout.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;
import java.util.Random;
import org.junit.Test;

public class QueuesTest {

    private static Node[] nodes(Graph g, int count) {
        Node[] result = new Node[count];
        for (int i = 0; i < count; i++) {
            result[i] = g.createNode();
        }
        return result;
    }

    @Test
    public void queuesTakeTheMinimumAfterKeyChanges() {
        Graph g = new Graph();
        Node[] n = nodes(g, 5);
        int[] start = {5, 3, 8, 1, 7};
        // every queue: n2 drops to 0, n3 rises to 9, n1 leaves; then n2, n0, n4, n3 come out

        NodeQueue heap = new NodeQueue(g);
        BucketQueue buckets = new BucketQueue(g, 10);
        OrderedValueMap tree = new OrderedValueMap(g);
        NodeMap handles = g.createNodeMap();
        PriorityHeap doubles = new PriorityHeap(5, handles, handles);
        NodeMap intHandles = g.createNodeMap();
        IntPriorityHeap ints = new IntPriorityHeap(5, intHandles, intHandles);
        for (int i = 0; i < 5; i++) {
            heap.insert(n[i], start[i]);
            buckets.insert(n[i], start[i]);
            tree.put(n[i], start[i]);
            doubles.insert(n[i], start[i] + 0.5);
            ints.insert(n[i], start[i]);
        }
        assertSame(n[3], heap.peek());
        assertSame(n[3], buckets.peek());
        assertSame(n[3], tree.first());
        assertSame(n[3], doubles.peek());
        assertEquals(1, ints.peekPriority());

        heap.decrease(n[2], 0);
        heap.increase(n[3], 9);
        heap.remove(n[1]);
        buckets.decrease(n[2], 0);
        buckets.increase(n[3], 9);
        buckets.remove(n[1]);
        tree.update(n[2], 0);
        tree.update(n[3], 9);
        tree.remove(n[1]);
        doubles.decrease(n[2], 0.5);
        doubles.increase(n[3], 9.5);
        doubles.remove(n[1]);
        ints.update(n[2], 0);
        ints.update(n[3], 9);
        ints.remove(n[1]);

        assertFalse(heap.contains(n[1]));
        assertFalse(buckets.contains(n[1]));
        assertFalse(tree.contains(n[1]));
        assertFalse(doubles.contains(n[1]));
        assertEquals(9, heap.getPriority(n[3]));
        assertEquals(9, buckets.getPriority(n[3]));
        assertEquals(9.5, doubles.getPriority(n[3]), 0.0);
        Node[] expected = {n[2], n[0], n[4], n[3]};
        for (int i = 0; i < expected.length; i++) {
            assertSame(expected[i], heap.poll());
            assertSame(expected[i], buckets.poll());
            assertSame(expected[i], tree.poll());
            assertSame(expected[i], doubles.poll());
            assertSame(expected[i], ints.poll());
        }
        assertTrue(heap.isEmpty() && buckets.isEmpty() && tree.isEmpty() && doubles.isEmpty() && ints.isEmpty());
        assertFalse(doubles.contains(n[3]));
    }

    @Test
    public void balancedTreeAndHeapsStayOrderedUnderManyUpdates() {
        Graph g = new Graph();
        Node[] n = nodes(g, 200);
        Random random = new Random(7);
        OrderedValueMap tree = new OrderedValueMap(g);
        GraphPathQueue paths = new GraphPathQueue(g);
        NodeQueue heap = new NodeQueue(g);
        for (int i = 0; i < n.length; i++) {
            int value = random.nextInt(50);
            tree.put(n[i], value);
            paths.put(n[i], value);
            heap.insert(n[i], value);
        }
        for (int i = 0; i < 300; i++) {
            Node v = n[random.nextInt(n.length)];
            int value = random.nextInt(50);
            if (!heap.contains(v)) {
                continue;
            }
            tree.update(v, value);
            paths.update(v, value);
            heap.update(v, value);
            if (i % 7 == 0 && heap.contains(n[i % n.length])) {
                tree.remove(n[i % n.length]);
                paths.remove(n[i % n.length]);
                heap.remove(n[i % n.length]);
            }
        }
        int last = -1;
        while (!tree.isEmpty()) {
            Node v = tree.poll();
            int value = tree.get(v);
            assertTrue(value >= last);
            last = value;
            // equal values leave the tree by node index, the heaps in any order
            assertEquals(value, paths.get(paths.first()), 0.0);
            assertEquals(value, heap.peekPriority());
            paths.remove(v);
            heap.remove(v);
        }
        assertTrue(paths.isEmpty());
        assertTrue(heap.isEmpty());
    }
}
