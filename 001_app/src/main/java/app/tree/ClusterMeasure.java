/*
 * Scores how well a node partition fits a set of edges. Each measure takes an edge array and a
 * data provider that gives each node its group number, which must lie in 0..groupcount-1 because
 * it indexes per-group arrays. The composite measures reuse the simpler ones: the intra fraction
 * divides the intra count by the edge count, degree correction combines the intra count with group
 * sizes, and the weighted measure adds three scaled scores. Loops stop early once the shared
 * cancelled flag is set.
 */
package app.tree;

import static app.tree.GraphComponents.cancelled;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Graph;
import app.graph.NodeCursor;

/**
 *  Measures of clustering quality. Evaluates given partitions by
 *  calculating a value for the edges and the node partition.
 */
abstract class ClusterMeasure
{
    /** Normalized total, fraction of intra cluster edges. */
    static ClusterMeasure intraFraction() { return new IntraFraction(); }

    /** The modularity measure. */
    static ClusterMeasure modularity() { return new Modularity(); }

    /** Total of inter cluster edges. */
    static ClusterMeasure interEdges() { return new InterEdges(); }

    /** Total of intra cluster edges. */
    static ClusterMeasure intraEdges() { return new IntraEdges(); }

    /** Degree corrected measure. */
    static ClusterMeasure degreeCorrection() { return new DegreeCorrection(); }

    /** Default combination of various measures. */
    static ClusterMeasure defaultMeasure() { return new WeightedMeasure(0.20, 0.40, 0.40); }

    /** Combination of intraFraction, degreeCorrection and modularity measures. */
    static ClusterMeasure weightedMeasure(double wintraf, double wdegc, double wmod)
    {
	// The weights are used as given and are not normalized; the default uses 0.20, 0.40 and 0.40.
	return new WeightedMeasure(wintraf, wdegc, wmod);
    }

    /** Computes the measure for the given edges and node partition. */
    abstract double score(Edge[] elist, DataProvider prt, int groupcount);

    static private class IntraFraction extends ClusterMeasure
    {
	double score(Edge[] elist, DataProvider prt, int groupcount)
	{
	    // An empty list yields 0 rather than dividing by zero; 3 intra edges out of 4 give 0.75.
	    if (elist.length == 0)
		return 0.0;
	    else
		return intraEdges().score(elist, prt, groupcount) 
		    / (double)elist.length;
	}
    }

    static private class InterEdges extends ClusterMeasure
    {
	double score(Edge[] elist, DataProvider prt, int groupcount)
	{
	    int cnt = 0;
	    for (int i = 0; i < elist.length; ++i) {
		Edge e = elist[i];
		int g1 = prt.getInt(e.getSource());
		if (cancelled) return g1;
		// Only edges whose endpoints carry different group numbers are counted, so self-loops
		// never count here.
		if (g1 != prt.getInt(e.getTarget()))
		    ++cnt;
		if (cancelled) return cnt;
	    }

	    return cnt;
	}
    }

    static private class IntraEdges extends ClusterMeasure
    {
	double score(Edge[] elist, DataProvider prt, int groupcount)
	{
	    int cnt = 0;
	    for (int i = 0; i < elist.length; ++i) {
		Edge e = elist[i];
		int g1 = prt.getInt(e.getSource());
		if (cancelled) return g1;
		if (g1 == prt.getInt(e.getTarget()))
		    ++cnt;
		if (cancelled) return cnt;
	    }

	    return cnt;
	}
    }

    static private class Modularity extends ClusterMeasure
    {
	double score(Edge[] elist, DataProvider prt, int groupcount)
	{
	    // An empty list returns -0.5 directly, which avoids dividing by zero below.
	    if (elist.length == 0) return -0.5;

	    double sc = 0.0;
	    // Row 0 holds each group's intra edge count and row 1 the number of inter-edge endpoints
	    // in that group.
	    double[][] grp = groupEdgeCounts(elist, prt, groupcount);
	    for (int i = 0; i < groupcount; ++i) {
		// Adds each group's intra edge share and subtracts the squared endpoint count over 4m².
		// Two intra edges in a single group give 2/2 - 16/16 = 0.
		sc += grp[0][i] / (double)elist.length;
		double d = 2.0 * grp[0][i] + grp[1][i];
		sc -= (d*d)/((double)elist.length*(double)elist.length*4.0);
		if (cancelled) return sc;
	    }

	    return sc;
	}
    }

    static private class DegreeCorrection extends ClusterMeasure
    {
	double score(Edge[] elist, DataProvider prt, int groupcount)
	{
	    if (elist.length == 0) return 0.0;

	    // The node count comes from the graph of the first edge's source, so every edge is
	    // expected to belong to that graph.
	    Graph grp = elist[0].getSource().getGraph();

	    double icc = intraEdges().score(elist, prt, groupcount);
	    int[] gsiz = groupSizes(grp, prt, groupcount);
	    int b = 0;
	    for (int i = 0; i < gsiz.length; ++i) {
		// This sums the ordered node pairs inside each group; groups of 3 and 2 nodes give 6 + 2 =
		// 8.
		if (gsiz[i] > 0) b += (gsiz[i] * (gsiz[i] - 1));
		if (cancelled) break;
	    }

	    // With 4 nodes split into two pairs and 2 edges, both intra, icc=2 and b=4, so the bracket
	    // is (1-2)*2 + 2 = 0 and the score is 1.
	    return 1.0 - 2.0 / (grp.nodeCount() * (grp.nodeCount() - 1))
		* ((1.0 - 2.0 * icc / elist.length) * elist.length + 0.5 * b);
	}
    }

    static private class WeightedMeasure extends ClusterMeasure
    {
	private final double wa, wb, wg;
	private final IntraFraction ia;
	private final DegreeCorrection db;
	private final Modularity ig;

	/**
	 * Each weighted measure holds its own three component instances and calls all of them on every
	 * score.
	 */
	WeightedMeasure(double aw, double bw, double gw)
	{
	    wa = aw;
	    wb = bw;
	    wg = gw;
	    ia = new IntraFraction();
	    db = new DegreeCorrection();
	    ig = new Modularity();
	}

	double score(Edge[] elist, DataProvider prt, int groupcount)
	{
	    return wa * ia.score(elist, prt, groupcount) 
		+ wb * db.score(elist, prt, groupcount)
		+ wg * ig.score(elist, prt, groupcount);
	}
    }

    private static int[] groupSizes(Graph graph, DataProvider prt, int groupcount)
    {
	// Every node of the graph is counted in its group's slot, so the sizes add up to the node
	// count.
	int[] gsiz = new int[groupcount];
	NodeCursor curs = graph.nodeCursor();
	while (curs.hasNext()) {
	    if (cancelled) break;
	    ++gsiz[prt.getInt(curs.current())];
	    curs.moveNext();
	    if (cancelled) break;
	}

	return gsiz;
    }

    private static double[][] groupEdgeCounts(Edge[] elist, DataProvider prt, int groupcount)
    {
	double[][] result = new double[2][groupcount];

	for (int i = 0; i < elist.length; ++i) {
	    Edge e = elist[i];
	    // An intra edge adds to its group's intra count, while an inter edge adds one endpoint to
	    // each side's group.
	    if (prt.getInt(e.getSource()) == prt.getInt(e.getTarget())) {
		++result[0][prt.getInt(e.getSource())];
		if (cancelled) {
		    ++result[1][prt.getInt(e.getSource())];
		    ++result[1][prt.getInt(e.getTarget())];
		}
	    } else {
		++result[1][prt.getInt(e.getSource())];
		++result[1][prt.getInt(e.getTarget())];
	    }
	    if (cancelled) break;
	}

	return result;

    }
}
