package layout.orthogonal.mixed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.Node;
import org.junit.Test;

public class PortSideAdjusterTest {

    @Test
    public void thePartsOfASplitEdgeKeepItsMarksAndItsEndFlags() {
        Graph g = new Graph();
        Edge e = g.createEdge(g.createNode(), g.createNode());
        layout.planar.Graph embedding = new layout.planar.Graph(g);
        Edge mirror = embedding.reverseEdge(e);
        EdgeMap selected = g.createEdgeMap();
        EdgeMap highlighted = g.createEdgeMap();
        EdgeMap flagged = g.createEdgeMap();
        EdgeMap groups = g.createEdgeMap();
        selected.setBool(e, true);
        highlighted.setBool(mirror, true);
        flagged.setBool(e, true);
        flagged.setBool(mirror, true);
        groups.setInt(e, 7);
        embedding.addHandler(new PortSideAdjuster(embedding, selected, highlighted, flagged, groups));

        Node middle = embedding.splitEdge(e);
        Edge first = embedding.getReverseEdge(middle.lastOutEdge());
        Edge second = middle.firstOutEdge();
        Edge[] parts = {first, second};
        for (int i = 0; i < 2; i++) {
            Edge down = embedding.getReverseEdge(parts[i]);
            assertTrue(selected.getBool(parts[i]));
            assertFalse(selected.getBool(down));
            assertTrue(highlighted.getBool(down));
            assertEquals(7, groups.getInt(parts[i]));
            assertEquals(7, groups.getInt(down));
        }
        // the flag of the edge stays at its source end, the flag of its mirror at its target end
        assertTrue(flagged.getBool(first));
        assertFalse(flagged.getBool(second));
        assertTrue(flagged.getBool(embedding.getReverseEdge(second)));
        assertFalse(flagged.getBool(embedding.getReverseEdge(first)));
    }
}
