/*
 * Keeps items in comparator order in a multi-level linked list, where each level is a doubly
 * linked chain between a left and a right sentinel node. The level holding every item hangs off
 * head and tail; up links lead toward that full level and down links lead to sparser index levels,
 * whose sentinels current and last begin each search. insert, find, floor and ceiling navigate by
 * comparator, while insertAfter, insertBefore, replaceNode and removeNode work by position on
 * nodes already handed out, so callers keep the order themselves there.
 */
package app.util;

import java.util.Comparator;
import java.util.Iterator;

public class SkipList {
    /**
     * Left sentinel of the full level; its backward stays null, which compare reads as below any
     * item.
     */
    private final Node head;
    /**
     * Right sentinel of the full level; its null forward makes compare treat it as above any item
     * and lets successor detect the end.
     */
    private final Node tail;
    /**
     * Left sentinel of the sparsest level, where find, floor and insert start; it equals head when
     * height is 1.
     */
    private Node current;
    /**
     * Right sentinel of the sparsest level, where ceiling starts.
     */
    private Node last;
    /**
     * Number of levels, counting the full level; it never drops below 1.
     */
    private int height;
    private Comparator comparator;
    private int size;
    /**
     * Source of the coin flips in randomLevel, created with seed 42.
     */
    private Random2 random = new Random2(42L);
    private final static boolean DEBUG = false;

    public SkipList(Comparator comparator) {
        this.current = this.head = new Node();
        this.tail = this.last = new Node();
        this.head.forward = this.tail;
        this.tail.backward = this.head;
        this.comparator = comparator;
        this.size = 0;
        this.height = 1;
    }

    public SkipList() {
        // Orders items with the comparator from Ranker.defaultComparator().
        this(Ranker.defaultComparator());
    }

    /**
     * Places item by comparator and returns its node on the full level; because every walk stops
     * before an equal item, a new item lands ahead of existing equal ones.
     */
    public Node insert(Object item) {
        int level = randomLevel();
        Node node = current;

        // Finds the last node on the sparsest level that sorts below item.
        while (compare(item, node.forward) > 0) {
            node = node.forward;
        }

        // Levels that existed before any growth; the walk toward the full level counts down from
        // it.
        int currentHeight = this.height;

        Node newNode = null;
        Node nodeA = null;
        Node nodeB = null;

        // Grow the list, placing a node for the item on every new level.
        while (height < level) {
            newNode = new Node();
            newNode.data = item;
            Node left = new Node();
            Node right = new Node();
            // Each new sentinel pair hangs below the old sparsest pair and becomes the new current
            // and last, so the list grows sparser levels downward.
            left.up = current;
            current.down = left;
            current = left;
            right.up = last;
            last.down = right;
            last = right;
            right.backward = newNode;
            left.forward = newNode;
            newNode.backward = left;
            newNode.forward = right;

            // nodeA keeps the first, densest new node so the older levels can later link down to
            // it, while nodeB chains each newer, sparser node beneath the one before.
            if (nodeB != null) {
                newNode.up = nodeB;
                nodeB.down = newNode;
            } else {
                nodeA = newNode;
            }

            nodeB = newNode;
            height++;
        }

        // Walk to the level where the item's own nodes start.
        while (currentHeight > level) {
            // Example: height 4 and level 2 move up twice, leaving exactly level levels from here
            // through the full level for the loop below.
            node = node.up;
            currentHeight--;

            while (compare(item, node.forward) > 0) {
                node = node.forward;
            }
        }

        // Link a node for the item on each remaining level.
        while (true) {
            // Splices a copy between node and its successor and links it down to the copy on the
            // sparser level; the loop ends after the full level, where up is null.
            newNode = new Node();
            newNode.data = item;
            newNode.backward = node;
            newNode.forward = node.forward;
            node.forward.backward = newNode;
            node.forward = newNode;

            if (nodeA != null) {
                newNode.down = nodeA;
                nodeA.up = newNode;
            }

            nodeA = newNode;
            node = node.up;

            if (node == null)
                break;

            while (compare(item, node.forward) > 0) {
                node = node.forward;
            }
        }

        size++;

        // newNode is the copy on the full level, the one lookups return.
        return newNode;
    }

    /**
     * Returns 1 plus the number of consecutive true flips, capped at 12, so each extra level is
     * half as likely; flips true, true, false give 3.
     */
    private int randomLevel() {
        int levelCounter = 1;

        if (random.nextBoolean()) {
            levelCounter++;
            if (random.nextBoolean()) {
                levelCounter++;
                if (random.nextBoolean()) {
                    levelCounter++;
                    if (random.nextBoolean()) {
                        levelCounter++;
                        if (random.nextBoolean()) {
                            levelCounter++;
                            if (random.nextBoolean()) {
                                levelCounter++;
                                if (random.nextBoolean()) {
                                    levelCounter++;
                                    if (random.nextBoolean()) {
                                        levelCounter++;
                                        if (random.nextBoolean()) {
                                            levelCounter++;
                                            if (random.nextBoolean()) {
                                                levelCounter++;
                                                if (random.nextBoolean()) {
                                                    levelCounter++;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return levelCounter;
    }


    /**
     * Removes the whole run of full-level nodes from oldNode through newNode, which must come at
     * or after oldNode, by joining the nodes on either side at every level; passing the same node
     * removes just that node.
     */
    public void replaceNode(Node oldNode, Node newNode) {
        int i;

        if (oldNode == newNode) {
            removeNode(oldNode);
            return;
        }

        Node left = oldNode.backward;
        // This is the tail sentinel when the run ends at the last item.
        Node right = newNode.forward;

        // Starting at the full level, each pass splices left to right, then steps both sides to
        // the next sparser level by walking outward to a node that has a copy there, which a
        // sentinel has on every level but the sparsest.
        for (i = 0; i < this.height; i++) {
            left.forward = right;
            right.backward = left;

            if (i != this.height - 1) {

                while (left.down == null) {
                    left = left.backward;
                }

                left = left.down;

                while (right.down == null) {
                    right = right.forward;
                }

                right = right.down;
            }
        }

        // The run may have held the only items on the sparsest levels, so empty levels are
        // dropped.
        trimHeight();

        // The removed nodes keep their forward links, so the run is counted by walking it; a run
        // of three takes two steps here plus the final decrement.
        while (oldNode != newNode) {
            oldNode = oldNode.forward;
            size--;
        }

        size--;
    }

    /**
     * Removes the run from oldNode through newNode, exactly as replaceNode does.
     */
    public void linkNodes(Node oldNode, Node newNode) { replaceNode(oldNode, newNode); }

    /**
     * Adds data right after node without consulting the comparator; a null node means the front of
     * the list, and an empty list falls back to the sorted insert.
     */
    public Node insertAfter(Node node, Object data) {
        if (node == null) {
            if (size == 0) {
                return insert(data);
            } else {
                return insertBefore(first(), data);
            }
        } else {
            return insertBetween(data, node, node.forward);
        }
    }

    /**
     * Mirror of insertAfter, where a null node means the end of the list.
     */
    public Node insertBefore(Node node, Object data) {
        if (node == null) {
            if (size == 0) {
                return insert(data);
            } else {
                return insertAfter(last(), data);
            }
        } else {
            return insertBetween(data, node.backward, node);
        }
    }

    /**
     * Splices data between two adjacent full-level nodes, then builds copies on sparser levels
     * with the same outward walk as replaceNode, returning the full-level copy.
     */
    private Node insertBetween(Object data, Node leftCap, Node rightCap) {
        int level = randomLevel();

        // New levels start empty, their sentinels linked straight to each other, so the walks
        // below find a place on them.
        while (height < level) {
            Node left = new Node();
            Node right = new Node();
            left.up = current;
            current.down = left;
            current = left;
            right.up = last;
            last.down = right;
            last = right;
            left.forward = right;
            right.backward = left;
            height++;
        }

        Node oldEntry = null;
        Node previousNode = null;
        int counter = 0;

        while (true) {
            Node node = new Node();
            node.data = data;
            node.backward = leftCap;
            node.forward = rightCap;
            leftCap.forward = node;
            rightCap.backward = node;

            // The first copy goes on the full level; each later one hangs below the previous one.
            if (previousNode == null) {
                oldEntry = node;
            } else {
                node.up = previousNode;
                previousNode.down = node;
            }

            previousNode = node;
            counter++;

            // Stops once level copies exist, the full level included.
            if (counter >= level)
                break;

            while (leftCap.down == null) {
                leftCap = leftCap.backward;
            }

            leftCap = leftCap.down;

            while (rightCap.down == null) {
                rightCap = rightCap.forward;
            }

            rightCap = rightCap.down;
        }

        size++;

        return oldEntry;
    }

    private void clearHook() {}

    public int size() {
        return this.size;
    }

    /**
     * Unlinks nd and then each copy reached through down links, clearing every link of the removed
     * cells; given a full-level node, this removes the item from every level.
     */
    public void removeNode(Node nd) {
        Node node = nd;

        while (true) {
            Node leftOver = node.backward;
            Node rightOver = node.forward;
            Node upOver = node.down;
            node.down = null;
            node.up = null;
            node.forward = null;
            node.backward = null;
            leftOver.forward = rightOver;
            rightOver.backward = leftOver;

            if (upOver == null)
                break;

            node = upOver;
        }
        trimHeight();
        size--;
    }

    /**
     * Drops sparsest levels while they hold no items, moving current and last up toward the full
     * level and cutting their link to the dropped pair; the full level is never dropped.
     */
    private void trimHeight() {
        while (height > 1 && current.forward == last) {
            last = last.up;
            current = current.up;
            last.down = null;
            current.down = null;
            height--;
        }
    }

    /**
     * Resets to one empty level by relinking the sentinels; the random source keeps its position.
     */
    public void clear() {
        this.size = 0;
        this.height = 1;
        this.head.forward = this.tail;
        this.tail.backward = this.head;
        this.head.down = this.tail.down = null;
        this.last = this.tail;
        this.current = this.head;
    }

    /**
     * Finds and returns the successor Node of Node pn.
     */
    public Node successor(Node pn) {
        // A node whose forward is null is a right sentinel, so null marks the end of pn's level.
        Node n = pn.forward;
        if (n.forward == null)
            return null;
        else
            return n;
    }

    /**
     * Null when the previous node is a left sentinel.
     */
    public Node predecessor(Node pn) {
        Node n = pn.backward;
        if (n.backward == null)
            return null;
        else
            return n;
    }

    public Node first() {
        return successor(head);
    }

    public Node last() {
        return predecessor(tail);
    }

    /**
     * Iterates the full level in order, starting after head.
     */
    public Iterator iterator() {
        return new SkipListIterator(head);
    }

    /**
     * Descends from the sparsest level; walking only while data sorts higher leaves n just before
     * the first equal item, so with duplicates the earliest full-level match is returned.
     */
    public Node find(Object data) {
        Node n;
        n = current;
        while (true) {
            while (compare(data, n.forward) > 0)
                n = n.forward;
            if (n.up == null) {
                if (compare(data, n.forward) == 0)
                    return n.forward;
                else
                    return null;
            } else
                n = n.up;
        }
    }

    /**
     * Walks while data sorts at or above the next item, so n ends on the last item not above data,
     * the last of any duplicates; ending on head means every item is greater, giving null.
     */
    public Node floor(Object data) {
        Node n = current;
        while (true) {
            while (compare(data, n.forward) >= 0)
                n = n.forward;
            if (n.up == null) {
                if (n.forward == null || n.backward == null)
                    return null;
                else
                    return n;
            } else
                n = n.up;
        }
    }

    /**
     * Mirror of floor from the right: n ends on the first item not below data, or on tail when
     * none is; with items 2, 4, 4, 7, data 5 gives 7 and data 4 gives the first 4.
     */
    public Node ceiling(Object data) {
        Node n = last;
        while (true) {
            while (compare(data, n.backward) <= 0)
                n = n.backward;
            if (n.up == null) {
                if (n.forward == null || n.backward == null)
                    return null;
                else
                    return n;
            } else
                n = n.up;
        }
    }

    /**
     * Sentinels compare by position, not data: a left sentinel is always below dataA and a right
     * sentinel always above, so walks stop at the ends.
     */
    private int compare(Object dataA, Node n) {
        if (n.backward == null)
            return 1;
        if (n.forward == null)
            return -1;

        return comparator.compare(dataA, n.data);
    }

    /**
     * With items 1 and 2 this gives SkipList{ size: 2; 1, 2, }.
     */
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();

        s.append("SkipList{ size: ");
        s.append(size());
        s.append("; ");

        Iterator it = iterator();

        while (it.hasNext()) {
            s.append(it.next()).append(", ");
        }

        s.append("}");

        return s.toString();
    }

    /**
     * One cell of one level; an item on k levels has k cells joined by up and down, each carrying
     * the same data, while sentinel cells keep null data.
     */
    static public class Node {

        Node forward;
        Node backward;
        Node down;
        Node up;

        Object data;

        /**
         * Null when the next cell is this level's right sentinel.
         */
        public Node nextNode() {
            if (forward.forward == null)
                return null;
            else
                return forward;
        }

        public Node previousNode() {
            if (backward.backward == null)
                return null;
            else
                return backward;
        }

        public Object getKey() {
            return data;
        }

    }

    /**
     * Walks the full level forward; next holds the node whose data the following next() call
     * returns.
     */
    private class SkipListIterator implements Iterator {

        private Node next;

        public SkipListIterator(Node node) {
            next = successor(node);
        }

        public boolean hasNext() {
            return next != null;
        }

        public Object next() {
            Object data = next.data;
            next = successor(next);
            return data;
        }

        /**
         * predecessor(next) is the item last returned. When next is null, that item is last().
         */
        public void remove() {
            removeNode(next == null ? last() : predecessor(next));
        }
    }
}
