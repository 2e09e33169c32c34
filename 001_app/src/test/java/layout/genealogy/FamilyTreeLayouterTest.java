package layout.genealogy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.graph.Node;
import app.graph.NodeMap;
import app.layout.DirectedGraph;

/**
 * The family tree layout: generations in layers, partners side by side with their family node
 * between them.
 */
public class FamilyTreeLayouterTest {

    DirectedGraph g = new DirectedGraph();
    NodeMap types = g.createNodeMap();

    Node node(String type) {
        Node n = g.createNode();
        boolean family = FamilyTreeLayouter.FAMILY_TYPE.equals(type);
        g.setSizeXY(n, family ? 10 : 60, family ? 10 : 40);
        types.put(n, type);
        return n;
    }

    static final String M = FamilyTreeLayouter.MALE_TYPE, F = FamilyTreeLayouter.FEMALE_TYPE;

    void assertBetween(Node family, Node left, Node right) {
        assertEquals(g.getCenterY(left), g.getCenterY(right), 1e-6);
        double a = Math.min(g.getCenterX(left), g.getCenterX(right));
        double b = Math.max(g.getCenterX(left), g.getCenterX(right));
        assertTrue(g.getCenterX(family) > a && g.getCenterX(family) < b);
        assertTrue(g.getY(family) >= g.getY(left) && g.getY(family) < g.getY(left) + g.getHeight(left));
    }

    @Test
    public void generationsAreLayeredAndPartnersStandSideBySide() {
        Node grandpa = node(M), grandma = node(F), f1 = node(FamilyTreeLayouter.FAMILY_TYPE);
        Node dad = node(M), aunt = node(F), mum = node(F), f2 = node(FamilyTreeLayouter.FAMILY_TYPE);
        Node son = node(M), daughter = node(F);
        g.createEdge(grandpa, f1);
        g.createEdge(grandma, f1);
        g.createEdge(f1, dad);
        g.createEdge(f1, aunt);
        g.createEdge(dad, f2);
        g.createEdge(mum, f2);
        g.createEdge(f2, son);
        g.createEdge(f2, daughter);
        g.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);

        FamilyTreeLayouter layouter = new FamilyTreeLayouter();
        assertTrue(layouter.canLayout(g));
        layouter.doLayout(g);

        assertEquals(9, g.nodeCount());
        assertEquals(8, g.edgeCount());
        assertBetween(f1, grandpa, grandma);
        assertBetween(f2, dad, mum);
        assertEquals(g.getCenterY(dad), g.getCenterY(aunt), 1e-6);
        assertEquals(g.getCenterY(son), g.getCenterY(daughter), 1e-6);
        // each generation lies below its parents
        assertTrue(g.getY(dad) > g.getY(grandpa) + g.getHeight(grandpa));
        assertTrue(g.getY(son) > g.getY(mum) + g.getHeight(mum));
        assertTrue(g.getX(son) + g.getWidth(son) <= g.getX(daughter) || g.getX(daughter) + g.getWidth(daughter) <= g.getX(son));
    }

    @Test
    public void aCoupleWithTwoFamiliesInAJoinedFamilyIsLaidOut() {
        String FAM = FamilyTreeLayouter.FAMILY_TYPE;
        Node a = node(M), b = node(F), f1 = node(FAM), c = node(M), d = node(F), e = node(M);
        Node f3 = node(FAM), f4 = node(FAM), f2 = node(FAM), f6 = node(FAM);
        g.createEdge(a, f1);
        g.createEdge(b, f1);
        g.createEdge(f1, c);
        // d and e have two families, and e has another one with b
        g.createEdge(d, f3);
        g.createEdge(e, f3);
        g.createEdge(d, f4);
        g.createEdge(e, f4);
        g.createEdge(c, f2);
        g.createEdge(d, f2);
        g.createEdge(e, f6);
        g.createEdge(b, f6);
        g.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);

        new FamilyTreeLayouter().doLayout(g);

        assertEquals(10, g.nodeCount());
        assertTrue(g.getY(c) > g.getY(a) + g.getHeight(a));
    }

    @Test
    public void aFamilyRowBelowTheCoupleKeepsTheCoupleInLineWithTheirGeneration() {
        String FAM = FamilyTreeLayouter.FAMILY_TYPE;
        Node a = node(M), b = node(F), f1 = node(FAM), c = node(M), s = node(F);
        Node d = node(F), f2 = node(FAM), e = node(M);
        g.createEdge(a, f1);
        g.createEdge(b, f1);
        g.createEdge(f1, c);
        g.createEdge(f1, s);
        g.createEdge(c, f2);
        g.createEdge(d, f2);
        g.createEdge(f2, e);
        g.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);

        FamilyTreeLayouter layouter = new FamilyTreeLayouter();
        layouter.setCompactRows(true);
        layouter.doLayout(g);

        // f2 lies in a row below c and d; the sister s stands alone in their layer
        assertTrue(g.getY(f2) > g.getY(c) + g.getHeight(c));
        assertEquals(g.getCenterY(s), g.getCenterY(c), 1e-6);
    }

    @Test
    public void aSingleParentStandsInLineWithHisSisterAboveHisFamilyNode() {
        String FAM = FamilyTreeLayouter.FAMILY_TYPE;
        Node gp = node(M), gm = node(F), f0 = node(FAM), a = node(M), s = node(F), f1 = node(FAM), c = node(M);
        g.createEdge(gp, f0);
        g.createEdge(gm, f0);
        g.createEdge(f0, a);
        g.createEdge(f0, s);
        g.createEdge(a, f1);
        g.createEdge(f1, c);
        g.addDataProvider(FamilyTreeLayouter.FAMILY_TYPE_KEY, types);

        new FamilyTreeLayouter().doLayout(g);

        assertTrue(g.getY(f1) > g.getY(a) + g.getHeight(a));
        assertEquals(g.getCenterY(s), g.getCenterY(a), 1e-6);
    }
}
