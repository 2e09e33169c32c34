package app.tree;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.GraphException;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.util.Timer;

/**
 * This class implements a highest-label algorithm 
 * for computing maximum flows in the given network.
 *
 * <p>
 * The algorithm used is a highest-label push-relabel algorithm with
 * two phases and global relabeling strategy and gap relabeling.
 */
class MaxFlow 
{
    /**
     * Integer.MAX_VALUE serves both as "no admissible neighbour seen yet" for min_labels and as
     * the marker for an infinite capacity entry.
     */
    private static final int INFINITY = Integer.MAX_VALUE;

  // Per-node and per-edge arrays
    private Node[] nodes;
    private Edge[] edges;
    private int[] labels;
    private int[] excess;
    private int[] flow;
    private int[] capacity;
    // Number of nodes per label, used for gap relabeling
    private int[] gap_counter;

    // Graph data
    private int nodeCount;
    private int edgeCount;
    private Node source;
    private Node sink;
    private Graph graph;

    // Algorithm variables
    private int phase;
    private int maxLabel;

  // Limits for infinity scaling
    private int maxCapacity;

    // Structure managing the active nodes
    private LevelQueue listener;
    private boolean ownsListener;

  // Nodes of minimum cost cut
    private NodeList minCutNodes;

    // Queue used by the breadth-first searches
    private NodeList activeQueue;

    // Profiling class
    private Statistics stats;

    // Whether some edge has infinite capacity
    private boolean hasInfiniteCapacity;

    // Work allowed between global relabels: scale * edgeCount
    private int workLimit;
    // Scale factor for workLimit
    private int scale = 5;

    // Inspection count that triggers the next global relabel
    private int workCounter;
    /**
     * Constructor.
     */
    public MaxFlow()  {
        stats = new Statistics(); 
        ownsListener = true;
    }

    /**
     * Returns statistical informations about the last maximum flow 
     * computation.
     * Requires a previous call of {@link #computeMaxFlow 
     * computeMaxFlow}.
     */
    public String describeStatistics() {
        return stats.toString();
    }

    /**
     * Returns the current scale-factor for workLimit.
     */
    public int getScale() {
        return scale;
    }

    /**
     * Updates the scale-factor for workLimit.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }

    /**
     * An injected listener is kept across calls; without this, initialize would replace it with a
     * fresh BucketQueue sized for maxLabel.
     */
    void setListener(LevelQueue listener) {
        ownsListener = false;
        this.listener = listener;
    }

    /**
     * Computes the maximum flow value for the given graph <code>g</code> and
     * the given <code>source</code> and <code>sink</code> nodes.
     * The resulting flow values are set in the given edge map <code>flow</code>,
     * the flow value is returned.
     *
     * @param g         the given graph.
     * @param source    the source node.
     * @param sink      the sink node.
     * @param capacity  the edge capacities.
     * @param flow      the edge flow values.
     * @return          flow value.
     * @exception GraphException if source equals sink or a capacity is negative
     */
    public int computeMaxFlow(Graph g, Node source, Node sink, DataProvider capacity, EdgeMap flow) {

        stats.reset();

        // Checks the validity of the parameters:
        if (sink == source) {
            throw new GraphException("source == sink");
        }

        // Returns before initialize, so the arrays still hold the previous run's state; the
        // EdgeMap flow is not written on this path.
        if (source.outDegree() == 0 || sink.inDegree() == 0) {
            // No flow if the source has no outgoing or the sink no incoming edges.
            stats.recordTime();
            return 0;
        }

        // Initialize the algorithm
        initialize(g, source, sink, capacity);
      
    // Select next node for active nodes consideration
        mainLoop:
        while (true) {
            // A null node means no active node is left in the current phase. In phase 1 that
            // starts phase 2, in phase 2 the loop ends.
            Node v = listener.nextNode();
      
            if (v == null) {
                if (phase == 2) {
                    break mainLoop; //algorithm terminates
                } else {
                    // initialize phase two
                    for (int j = 0; j<nodeCount; j++) {
                        // Every label is reset to nodeCount so that globalRelabel can recognise
                        // unvisited nodes by a label of at least nodeCount.
                        labels[j] = nodeCount;
                    }
                    globalRelabel();
                    for (int j = 0; j<nodeCount; j++) {
                        if (labels[j] == nodeCount) {
                            // Nodes the reverse BFS could not reach cannot send flow to the sink;
                            // they form the source side of the minimum cut and get maxLabel, which
                            // pushExcessBack looks for.
                            minCutNodes.add(nodes[j]);
                            labels[j] = maxLabel;
                        }
                    }

                    phase = 2;

                    // push back excess
                    pushExcessBack();
                }
                continue mainLoop; 
            }

            int v_id = v.index();

            // The sink collects excess but is never processed as an active node.
            if (v == sink) continue mainLoop;
            // In phase 1 a node labelled nodeCount is cut off from the sink, so its excess is left
            // for phase 2 to return to the source.
            if (labels[v_id] == nodeCount && phase == 1) continue mainLoop;

            // Loop for pushes and relabels on active node v
            int ex_v = excess[v_id];
            int label = labels[v_id];
            int min_labels = INFINITY;

            if (labels[v_id] < nodeCount) {
                EdgeCursor ec = v.outEdges();
                while (ec.ok()) {
                    Edge e = ec.edge();
                    stats.inspections++;
                    int e_id = e.id();
                    // Forward residual capacity; a saturated edge cannot carry a push.
                    int resid_forw = this.capacity[e_id] - this.flow[e_id];
                    if (resid_forw != 0){
                        Node w = e.target();
                        int w_id = w.index();
                        // Push only downhill; other residual neighbours only feed min_labels, the
                        // basis of the relabel.
                        if (labels[w_id] < label) {
                            stats.pushes++;

                            // w is registered once, when it first gets excess, so it is not
                            // enqueued twice.
                            if (excess[w_id] == 0)
                                listener.addToActive(w, labels[w_id]);
                            if (ex_v <= resid_forw)
                            {
                                excess[w_id] += ex_v;
                                this.flow[e_id] += ex_v;
                                ex_v = 0;
                                // v is drained, so the remaining edges need no scan and v is not
                                // relabeled.
                                break;
                            }
                            else
                            {
                                excess[w_id] += resid_forw;
                                this.flow[e_id] += resid_forw;
                                ex_v -= resid_forw;
                            }
                        }
                        else
                            if (labels[w_id] < min_labels) min_labels = labels[w_id];
                    }
                    ec.next();
                }
            }
            // Leftover excess is pushed backwards along incoming edges, cancelling flow they
            // carry.
            if (ex_v > 0)
            {
                EdgeCursor ic = v.inEdges();
                while (ic.ok())
                {
                    Edge e = ic.edge();
                    stats.inspections++;
                    int e_id = e.id();
                    int e_free = this.flow[e_id];
                    if (e_free != 0)
                    {
                        Node w = e.source();
                        int w_id = w.index();
                        if (labels[w_id] < label) 
                        {
                            stats.pushes++;
                            if (excess[w_id] == 0)
                                listener.addToActive(w, labels[w_id]);
                            if (ex_v <= this.flow[e_id])
                            {
                                this.flow[e_id] -= ex_v;
                                excess[w_id] += ex_v;
                                ex_v = 0;
                                break;
                            }
                            else
                            {
                                excess[w_id] += this.flow[e_id];
                                ex_v -= this.flow[e_id];
                                this.flow[e_id] = 0;
                            }
                        }
                        else
                            if (labels[w_id] < min_labels) min_labels = labels[w_id];
                    }
                    ic.next();
                }

            }
            // Written back because pushes worked on the local copy ex_v.
            excess[v_id] = ex_v;

            if (ex_v <= 0) continue mainLoop;

            // Relabel locally until the inspection count passes workCounter; after that a global
            // relabel is forced.
            if (stats.inspections <= workCounter) {
                // relabel
                stats.relabels++;

                if (phase == 1) {
                    gap_counter[label]--;

                    // If v was the last node on its label, or min_labels + 1 would reach
                    // nodeCount, no node above that level can reach the sink, so a gap relabel is
                    // done.
                    if ((gap_counter[label] != 0) && (min_labels < nodeCount-1)) {
                        labels[v_id] = min_labels + 1;
                        gap_counter[labels[v_id]]++;
                    }
                    else
                    {
                        // perform gap relabeling
                        labels[v_id] = nodeCount;

                        // do gap
                        if (min_labels < nodeCount)
                        {
                            // BFS over residual edges from v: every node still below nodeCount
                            // that it reaches is set to nodeCount and removed from gap_counter,
                            // because it lost its path to the sink through the gap.
                            activeQueue.add(v);
                            while (!activeQueue.isEmpty())
                            {
                                Node u = activeQueue.popNode();
                                u.index();
                                stats.gaps++;

                                EdgeCursor ei = u.outEdges();
                                while (ei.ok())
                                {
                                    Edge e = ei.edge();
                                    int e_id = e.id();
                                    Node w = e.target();
                                    int w_id = w.index();
                                    if (this.flow[e_id] < this.capacity[e_id] && labels[w_id] < nodeCount)
                                    {
                                        activeQueue.add(w);
                                        gap_counter[labels[w_id]]--;
                                        labels[w_id] = nodeCount;
                                    }
                                    ei.next();
                                }

                                EdgeCursor oi = u.inEdges();
                                while (oi.ok())
                                {
                                    Edge e = oi.edge();
                                    int e_id = e.id();
                                    Node w = e.source();
                                    int w_id = w.index();
                                    if (this.flow[e_id] > 0 && labels[w_id] < nodeCount)
                                    {
                                        activeQueue.add(w);
                                        gap_counter[labels[w_id]]--;
                                        labels[w_id] = nodeCount;
                                    }
                                    oi.next();
                                }
                            }
                        }
                        // The gap nodes are not handed to the listener, so phase 1 will skip them
                        // at line 175.
                        continue mainLoop;
                    }
                } else
                    labels[v_id] = min_labels + 1;

                listener.relabelNode(v, labels[v_id]);

                continue mainLoop;
            }

            // Forced global relabel using workcounter
      
            // Update number of global updates
            workCounter += workLimit;
            stats.globalRelabelCount++;
            listener.resetQueue();

            if (phase == 1) {
                // unreachable nodes are assumed to be relabeled to label n
                for (int j = 0; j < nodeCount; j++) {
                    labels[j] = nodeCount;
                }

                globalRelabel();

                // If no active node is left after the global relabel, phase 1 ends here, the same
                // way as at line 149.
                if (listener.isEmpty()) {
                    // adapt for minimum cost cut
                    for (int l = 0; l<nodeCount; l++) {
                        if (labels[l] == nodeCount) {
                            this.minCutNodes.add(nodes[l]);
                            labels[l] = this.maxLabel;
                        }
                    }

                    phase = 2;

                    // push back excess
                    pushExcessBack();
                }
            }      
            else {
                // In phase 2 the cut nodes go back to maxLabel so pushExcessBack can label them
                // again by their BFS distance from the source.
                NodeCursor nodeIt = minCutNodes.nodeCursor();
                while (nodeIt.valid())
                {
                    labels[nodeIt.node().index()] = this.maxLabel;
                    nodeIt.advance();
                }

                pushExcessBack();
            }
        } 
    
        if (!isMaxFlowValid()) {
            System.err.println("checkMaxFlow failed !");
        }

        for (int i = 0; i < edgeCount; i++) {
            if (hasInfiniteCapacity && this.flow[i] == maxCapacity)
                flow.setInt(edges[i], Integer.MAX_VALUE);
            else
                flow.setInt(edges[i], this.flow[i]);
        }
 
        stats.recordTime();
        int t = sink.index();

        // Check if flow is denoted as infinity:
        // All edges connected to nodes (s,t) would be saturated
        if (hasInfiniteCapacity && excess[t] >= maxCapacity)
            return Integer.MAX_VALUE;
        else
            return excess[t];
    }
    
    /**
     * Initialize the fields for the algorithm.
     */
    private void initialize(Graph g, Node source, Node sink, DataProvider capacity)  {
    
        this.graph = g;
        this.source = source;
        this.sink = sink;

        // Initialize field variables
        nodeCount = graph.nodeCount();
        edgeCount = graph.edgeCount();

        // Labels range from 0 to 2n-1; nodes on the source side stay above nodeCount while their
        // excess is returned.
        maxLabel = 2*nodeCount - 1;
        phase = 1;

        nodes = this.graph.getNodeArray();

        edges = new Edge[edgeCount];

        labels = new int[nodeCount]; 
        excess = new int[nodeCount];  
        flow = new int[edgeCount];  
        this.capacity = new int[edgeCount];

        if (ownsListener) this.listener = new BucketQueue(maxLabel);

        activeQueue = new NodeList() ;
        this.minCutNodes = new NodeList() ;

        // Initialize work limit
        workLimit = scale*edgeCount;
        workCounter = workLimit;

        maxCapacity = 0;
        hasInfiniteCapacity = false;

        // Read capacities from the data provider and store them
        EdgeCursor ie = this.graph.edges();
        while (ie.ok()) {
            Edge e = ie.edge();
            int e_id = e.id();
            int entry = capacity.getInt(e);
            if (entry < 0) 
                throw new GraphException("found negative capacity");
            // Check for an infinity entry
            if (entry == Integer.MAX_VALUE) {
                hasInfiniteCapacity = true;
            }
            else if (entry > maxCapacity) maxCapacity = entry;
            edges[e_id] = e;
            this.capacity[e_id] = entry;

            ie.next();
        }

        // Scaling of maximum capacity when needed  
        if (hasInfiniteCapacity)   {
            // Infinite capacities become one more than every finite capacity together; for example
            // a largest finite capacity of 10 over 4 edges gives 41. This product can overflow,
            // so it is computed in long and checked against the int range below.
            long scaledCapacity = (long) maxCapacity*edgeCount + 1;
            if (scaledCapacity > Integer.MAX_VALUE)
                throw new RuntimeException 
                    ("MaxFlow Error:  Integer-Overflow "+
                     "by infinity scaling!");
            maxCapacity = (int) scaledCapacity;

            for (int k=0; k < edgeCount; k++) {
                if (this.capacity[k] == Integer.MAX_VALUE)
                this.capacity[k] = maxCapacity;
            }
        }

        // Saturating all source edges can give a node excess of up to outDegree times maxCapacity;
        // the source has at least one edge, since the early return at line 134 covers the zero
        // case.
        if (Integer.MAX_VALUE/this.source.outDegree() < maxCapacity)
            System.err.println("Warning: Integer-Overflow possible!");

        // Saturate source edges & compute labels of nodes
        EdgeCursor ite = this.source.outEdges();
        while (ite.ok()) {
            Edge f = ite.edge();
            int f_id = f.id(); 
            int val = this.capacity[f_id];
            if (val != 0) {
            // All source edges start saturated (preflow); the source's negative excess keeps the
            // flow totals balanced.
            flow[f_id] = val;

            excess[f.target().index()] += val;
            excess[this.source.index()] -=val;
            }
            ite.next();
        }

        for (int j = 0; j < nodeCount; j++) {
            labels[j] = nodeCount;
        }

        // Initialize labels via reverse BFS
        globalRelabel();
    }

    /**
     * This method does a global relabeling of the nodes.
     */
    private void globalRelabel() {
    
        // Start from sink and do reverse BFS
        activeQueue.add(sink);
        // gap_counter is rebuilt for each global relabel; labels are exact residual distances to
        // the sink.
        labels[sink.index()] = 0;
        gap_counter = new int[nodeCount];
        gap_counter[0] = 1;

        while (!activeQueue.isEmpty()) 
        {
            Node curr = activeQueue.popNode(); 
            int curr_id = curr.index();
      
            int dist = labels[curr_id]+1;

            EdgeCursor ie = curr.outEdges();
            while (ie.ok()) 
            {
                Edge f = ie.edge();
                int f_id = f.id();
                int flow_inf = flow[f_id];
                // A reverse residual edge exists when the edge carries flow, so its target can
                // reach curr.
                if (flow_inf != 0) 
                {
                    Node s = f.target();
                    int s_id = s.index();
                    if (labels[s_id] >= nodeCount) 
                    {
                        labels[s_id] = dist;
                        activeQueue.add(s);
                        gap_counter[dist]++;
            
                        if (excess[s_id] > 0) listener.relabelNode(s, dist);
                    }            
                }
                ie.next();
            }
            EdgeCursor oe = curr.inEdges();
            while (oe.ok())
            {
                Edge f = oe.edge();
                int f_id = f.id();
                // A forward residual edge exists when capacity is not used up, so its source can
                // reach curr.
                if (capacity[f_id] != flow[f_id])
                {
                    Node s = f.source();
                    int s_id = s.index();

                    if (labels[s_id] >= nodeCount)
                    {
                        labels[s_id] = dist;
                        activeQueue.add(s);
                        gap_counter[dist]++;

                        if (excess[s_id] > 0) listener.relabelNode(s,dist);
                    }
                }
                oe.next();
            }
        }
    }

    /**
     * Labels the nodes on the source side by a breadth-first search
     * from the source node, so that their excess flows back to it.
     */
    private void pushExcessBack() {
        // Labels start at nodeCount from the source so that excess on cut nodes flows back
        // downhill towards the source.
        activeQueue.add(source);
        labels[source.index()] = nodeCount;

        while (!activeQueue.isEmpty())
        {
            Node node = activeQueue.popNode();
            int node_id = node.index();

            int newLabel = labels[node_id]+ 1;

            EdgeCursor ec = node.outEdges();
            while (ec.ok()) {
                Edge forward = ec.edge();
                int f_id = forward.id();
                int flow_inf = flow[f_id];
                if (flow_inf != 0)
                {
                    Node s = forward.target();
                    int s_id = s.index();
                    // Only cut nodes still at maxLabel are labeled, so each is visited once.
                    if (labels[s_id] == this.maxLabel)
                    {
                        labels[s_id] = newLabel;
                        if (excess[s_id] > 0) 
                            listener.relabelNode(s, newLabel);

                        activeQueue.add(s);
                    }
                }
                ec.next();
            }
        }
    }
    /**
     * This method will check whether the computed max flow
     * represents a valid solution.
     */
    private boolean isMaxFlowValid() {

        // Test capacity constraints
        // and compute node excess
        int exc[] = new int[nodeCount];
        for(int e = 0; e < edgeCount; e++) {
            // Checks that capacity bounds hold and conservation holds at every node except source
            // and sink.
            if (flow[e]<0 || (flow[e]>capacity[e]))
            {
                System.err.println("checkMaxFlow: found wrong flow value!");
                return false;
            }
            int source_id = edges[e].source().index();
            int target_id = edges[e].target().index();

            exc[source_id] -= flow[e];
            exc[target_id] += flow[e];
        }

        // test flow constraints
        for(int j = 0; j < nodeCount; j++) {
            if (nodes[j] != source &&
                    nodes[j] != sink &&
                    exc[j] != 0) {
                System.err.println("checkMaxFlow: found wrong excess!");
                return false;
            }
        }
        // test saturation condition
        boolean[] reachable = new boolean[nodeCount];
        NodeList nQueue = new NodeList();

        // BFS in the residual network from source node
        nQueue.add(source);
        reachable[source.index()] = true;

        while (!nQueue.isEmpty())
        {
            Node node = nQueue.popNode();		//fetch next node
            node.index();

            EdgeCursor ec = node.outEdges();
            while (ec.ok())
            {
                Edge forward = ec.edge();
                int f_id = forward.id();
                Node s = forward.target();
                int s_id = s.index();
                int rest_cap = capacity[f_id] - flow[f_id];
                if ((rest_cap > 0) && ((reachable[s_id] == false)))
                {
                    reachable[s_id] = true;
                    nQueue.add(s);
                }
                ec.next();
            }
            EdgeCursor oic = node.inEdges();
            while (oic.ok())
            {
                Edge backward = oic.edge();
                int b_id = backward.id();
                Node bs = backward.source();
                int bs_id = bs.index();
                int revflow = flow[b_id];
                if ((revflow > 0) && (reachable[bs_id] == false))
                {
                    reachable[bs_id] = true;
                    nQueue.add(bs);
                }
                oic.next();
            }
        }
        if (reachable[sink.index()] )
        {
            System.err.println("checkMaxFlow: t reachable from s!");
            return false;
        }

        return true;
    }

    

    /**
     * Inner class for collecting statistics information
     * about the runtime of the algorithm.
     */
    static class Statistics {
        // time: Timer for telling timings
        private Timer timer = new Timer();
	    private String timeText;
        int relabels, pushes, inspections, globalRelabelCount, gaps;

        public void reset() {
            relabels = pushes = inspections =
            globalRelabelCount = gaps = 0;
            // A string is kept because the timer runs on and only recordTime fixes the shown time.
            timeText = "0";
            timer.clear();
            timer.start();
        }

        public void recordTime() {
            timeText = timer.toString();
        }

        public String toString() {
            StringBuffer statisticsText = new StringBuffer();
            statisticsText.append("\nMaxFlow-Statistics:\n");
            statisticsText.append("   Time: ").append(timeText).append("\n");
            statisticsText.append("   Pushes: ").append(pushes).append("\n");
            statisticsText.append("   Inspections: ").append(inspections).
            append("\n");
            statisticsText.append("   Relabels: ").append(relabels).append("\n");
            statisticsText.append("   GlobalRelabels: ").
            append(globalRelabelCount).append("\n");
            statisticsText.append("   Gaps: ").append(gaps);

            return statisticsText.toString();
        }

    } // class Statistics
}
