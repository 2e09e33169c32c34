package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.graph.Edge;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class HelpersTest {

    /** A settings object whose width a PropertyHandler loads and stores. */
    static class Settings {
        int width;
    }

    static class SettingsHandler implements PropertyHandler {
        public void load(Object selector, Map props, PropertyConverter converter) {
            ((Settings) selector).width =
                ((Integer) converter.parseValue((String) props.get("test.width"), Integer.TYPE)).intValue();
        }

        public void store(Object selector, Map props, PropertyConverter converter) {
            props.put("test.width", converter.formatValue(Integer.valueOf(((Settings) selector).width), Integer.TYPE));
        }
    }

    @Test
    public void theHelpersServeAProgramRun() throws Exception {
        ArgumentParser args = new ArgumentParser();
        args.set("o", "");
        args.parse(new String[] {"-v", "-o", "out.txt", "in.txt"});
        assertTrue(args.getBoolean("v"));
        assertEquals("out.txt", args.getString("o"));
        assertEquals("in.txt", args.getPositional());
        args.parse(new String[] {"-o", "", "in.txt"});
        assertEquals("", args.getString("o"));

        GlobalProperties props = GlobalProperties.getInstance();
        Settings settings = new Settings();
        props.addHandler(settings, new SettingsHandler());
        settings.width = 42;
        props.store(settings);
        settings.width = 0;
        props.load(settings);
        assertEquals(42, settings.width);
        File file = File.createTempFile("props", ".properties");
        props.saveFile(file);
        assertEquals(file.toURI().toURL(), UrlResolver.fromFile(file.getPath()));
        assertNull(UrlResolver.fromFile(new File(file.getParentFile(), "missing-" + file.getName()).getPath()));
        file.delete();

        assertEquals(Pair.of("a", "b", "c"), new Pair("a", new Pair("b", "c")));

        NodeQueue queue = new NodeQueue(new Object[] {"x", "y"}, 3);
        queue.push("z");
        assertEquals("x", queue.pop());
        assertEquals(2, queue.size());

        SkipList skip = new SkipList();
        for (int i = 9; i >= 0; i -= 3) {
            skip.insert(Integer.valueOf(i));
        }
        assertEquals("SkipList{ size: 4; 0, 3, 6, 9, }", skip.toString());
        assertEquals(Integer.valueOf(3), skip.floor(Integer.valueOf(5)).getKey());

        Graph g = new Graph();
        Node v = g.createNode();
        Node w = g.createNode();
        Edge e = g.createEdge(v, w);
        GraphHider hider = new GraphHider(g);
        hider.hideNode(w);
        assertEquals(0, g.edgeCount());
        hider.unhideAll();
        assertTrue(g.containsEdge(e));

        GraphSearch search = new GraphSearch(g);
        search.removeEdge(e);
        assertFalse(g.containsEdge(e));
        search.removePending();
        assertTrue(g.containsEdge(e));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Evaluation.printStatus(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().indexOf("Evaluation time expired") >= 0);
    }

    @Test
    public void hidingAnEdgeOfTheGraphHidesItAndPruningBringsItBack() {
        Graph g = new Graph();
        Node v = g.createNode();
        Node w = g.createNode();
        Edge e = g.createEdge(v, w);
        GraphHider hider = new GraphHider(g);
        hider.hideEdge(e);
        assertFalse(g.containsEdge(e));
        hider.hideEdge(e);
        hider.pruneEdges();
        assertTrue(g.containsEdge(e));
        assertEquals(1, g.edgeCount());
    }

    @Test
    public void markedAndParallelEdgesAreHiddenDownToOneEdgePerPair() {
        Graph g = new Graph();
        Node v = g.createNode();
        Node w = g.createNode();
        Edge kept = g.createEdge(v, w);
        g.createEdge(w, v);
        g.createEdge(v, w);
        g.createEdge(w, w);
        GraphHider hider = new GraphHider(g);
        hider.setSilent(true);
        hider.hideMarked();
        assertEquals(1, g.edgeCount());
        assertSame(kept, g.firstEdge());
        hider.pruneAll();
        assertEquals(4, g.edgeCount());
    }

    @Test
    public void groupsAreHiddenAndShownByTheirKeys() {
        Graph g = new Graph();
        final Node a = g.createNode();
        Node b = g.createNode();
        Node c = g.createNode();
        g.createEdge(a, b);
        Edge bc = g.createEdge(b, c);
        GraphHider hider = new GraphHider(g, new AbstractPredicate() {
            public Object getObject(Object node) {
                return node == a ? "left" : null;
            }
        });
        hider.showOnly(null);
        assertFalse(g.containsNode(a));
        assertEquals(1, g.edgeCount());
        hider.hideGroup(null);
        assertEquals(0, g.nodeCount());
        hider.pruneGroup(null);
        assertTrue(g.containsEdge(bc));
        assertFalse(g.containsNode(a));
    }

    @Test
    public void aSearchRestoresTheWholeSubgraphOfACursor() {
        Graph g = new Graph();
        Node a = g.createNode();
        Node b = g.createNode();
        Node c = g.createNode();
        g.createEdge(a, b);
        g.createEdge(b, c);
        app.graph.EdgeList edges = new app.graph.EdgeList(g.edges());
        GraphSearch.removeSubgraph(g, edges.edges());
        assertEquals(0, g.nodeCount());
        GraphSearch.restoreSubgraph(g, edges.edges());
        assertEquals(3, g.nodeCount());
        assertEquals(2, g.edgeCount());
    }

    @Test
    public void floorAndCeilingFindAnEqualItemAndLinkNodesDropsARun() {
        SkipList skip = new SkipList();
        for (int i = 1; i <= 5; i++) {
            skip.insert(Integer.valueOf(i));
        }
        assertEquals(Integer.valueOf(3), skip.floor(Integer.valueOf(3)).getKey());
        assertNull(skip.floor(Integer.valueOf(0)));
        assertEquals(Integer.valueOf(3), skip.ceiling(Integer.valueOf(3)).getKey());
        skip.linkNodes(skip.find(Integer.valueOf(2)), skip.find(Integer.valueOf(4)));
        assertEquals("SkipList{ size: 2; 1, 5, }", skip.toString());
        // a run that ends at the last item
        skip.linkNodes(skip.find(Integer.valueOf(1)), skip.find(Integer.valueOf(5)));
        assertEquals("SkipList{ size: 0; }", skip.toString());
    }

    @Test
    public void typedPropertiesAreFormattedParsedAndAnnounced() {
        GlobalProperties props = GlobalProperties.getInstance();
        final List changes = new ArrayList();
        PropertyChangeListener listener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                changes.add(evt.getOldValue() + ">" + evt.getNewValue());
            }
        };
        props.addNamedChangeListener("test.ratio", listener);
        props.put("test.ratio", Double.valueOf(0.5));
        props.setDoubleProperty("test.ratio", 1.5);
        props.put("test.ratio", null);
        props.removeNamedChangeListener("test.ratio", listener);
        assertEquals("[null>0.5, 0.5>1.5, 1.5>null]", changes.toString());

        props.setBooleanProperty("test.flag", true);
        assertEquals(Boolean.TRUE, props.getTypedProperty("test.flag", Boolean.class));
        assertNull(props.getTypedProperty("test.none", Integer.class));
        props.setProperty("test.flag", "yes");
        try {
            props.getTypedProperty("test.flag", Boolean.TYPE);
            throw new AssertionError("no IllegalArgumentException");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aQueueWrapsRoundItsArray() {
        NodeQueue queue = new NodeQueue(new LinkedItemList(new Object[] {"a", "b"}), 2);
        assertEquals("a", queue.take());
        queue.add("c");
        assertEquals("size=[2] b c", queue.toString());
        assertEquals("b", queue.remove());
        assertEquals("c", queue.poll());
        assertTrue(queue.isEmpty());
    }
}
