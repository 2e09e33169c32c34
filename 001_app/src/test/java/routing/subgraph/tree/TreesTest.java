package routing.subgraph.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.graph.Cursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import grouping.DpKeys;
import org.junit.Test;

public class TreesTest {

    static class Recorder implements NodeVisitor {
        StringBuffer keys = new StringBuffer();

        public void visit(GraphNode target) {
            Node key = ((ValueNode) target).getKey();
            keys.append(key == null ? "r" : String.valueOf(key.index()));
        }
    }

    @Test
    public void nodeTreeQueriesAndTraversals() {
        Graph g = new Graph();
        Node[] n = new Node[4];
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
        }
        // root -> 0 -> (2, 3), root -> 1
        NodeTree tree = new NodeTree(g);
        tree.setRoot(null);
        ValueNode root = (ValueNode) tree.getRoot();
        ValueNode[] v = new ValueNode[4];
        v[0] = tree.createChild(root, n[0]);
        v[1] = tree.createChild(root, n[1]);
        v[2] = tree.createChild(v[0], n[2]);
        v[3] = tree.createChild(v[0], n[3]);
        root.addChild(v[0]);
        root.addChild(v[1]);
        v[0].addChild(v[2]);
        v[0].addChild(v[3]);

        assertSame(v[2], tree.getNode(n[2]));
        assertEquals(2, v[3].getDepth());
        assertSame(root, NodeUtils.findRoot(v[3]));
        assertSame(v[0], NodeUtils.lowestCommonAncestor(v[2], v[3]));
        assertSame(root, NodeUtils.lowestCommonAncestor(v[3], v[1]));
        assertSame(v[0], NodeUtils.findCommonNode(v[3], v[0]));
        assertNull(NodeUtils.findCommonNode(v[2], v[1]));
        assertSame(v[1], NodeUtils.findFirstLeaf(root));
        assertTrue(NodeUtils.haveSameParent(v[2], v[3]));
        GraphNode[] split = NodeUtils.splitToCommonAncestor(v[2], v[1]);
        assertSame(v[0], split[0]);
        assertSame(v[1], split[1]);

        Recorder breadth = new Recorder();
        NodeVisitors.visitBreadthFirst(breadth, root);
        assertEquals("r0123", breadth.keys.toString());
        Recorder queue = new Recorder();
        NodeVisitors.visitQueue(queue, root);
        assertEquals("r1032", queue.keys.toString());
        Recorder post = new Recorder();
        NodeVisitors.visitPostOrder(post, tree);
        assertEquals("2301r", post.keys.toString());
        assertTrue(tree.toString().endsWith("Node: #3\nDepth: 2"));

        // wrappers mirror the tree and navigate through their map
        TreeNodeWrapperMap wrappers = tree.createWrapperMap();
        DataNode wrapper = wrappers.getWrapper(v[3]);
        assertSame(wrappers.getWrapper(v[0]), wrapper.getParent());
        wrappers.setWrappedValue(v[2], "x");
        Cursor children = wrappers.getWrapper(v[0]).getChildren();
        assertEquals("x", ((DataNode) children.current()).getData());
        children.next();
        assertSame(wrapper, children.current());

        tree.removeNode(v[0]);
        assertSame(v[1], NodeUtils.findFirstLeaf(root));
        Recorder rest = new Recorder();
        NodeVisitors.visitBreadthFirst(rest, root);
        assertEquals("r1", rest.keys.toString());
        g.removeNode(n[3]);
        tree.pruneUnmapped();
        assertNull(tree.getNode(n[3]));
        assertSame(v[2], tree.getNode(n[2]));
    }

    @Test
    public void treeOfTheGroupHierarchy() {
        DirectedGraph g = new DirectedGraph();
        Node[] n = new Node[5];
        NodeMap id = g.createNodeMap();
        NodeMap parent = g.createNodeMap();
        NodeMap group = g.createNodeMap();
        for (int i = 0; i < n.length; i++) {
            n[i] = g.createNode();
            id.set(n[i], "n" + i);
        }
        // group 0 holds 1 and group 2, which holds 3; 4 is at the top
        group.setBool(n[0], true);
        group.setBool(n[2], true);
        parent.set(n[1], "n0");
        parent.set(n[2], "n0");
        parent.set(n[3], "n2");
        g.addDataProvider(DpKeys.NODE_ID_DPKEY, id);
        g.addDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, parent);
        g.addDataProvider(DpKeys.GROUP_DPKEY, group);

        NodeTree tree = TreeBuilder.build(g);
        assertNull(((ValueNode) tree.getRoot()).getKey());
        assertEquals(3, tree.getNode(n[3]).getDepth());
        assertSame(tree.getNode(n[2]), tree.getNode(n[3]).getParent());
        assertSame(tree.getRoot(), tree.getNode(n[4]).getParent());
        Recorder breadth = new Recorder();
        NodeVisitors.visitBreadthFirst(breadth, tree.getRoot());
        assertEquals("r04123", breadth.keys.toString());
    }
}
