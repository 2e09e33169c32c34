/*
 * Runs a replacement-and-reconnection pass over a graph through a ReplacementMapper built from
 * that graph and a NodeTree. The pass either collects edges that join components or only tests
 * connectivity. Each static entry builds a fresh router and drives the mapper through
 * replaceEdges, rebuildEdges, flushAll, a breadth-first visit of its nodes, collectAll and
 * finalizeEdges, then calls finish. During the visit each non-empty EdgeBucket has its edges put
 * back into the shared graph, is examined or extended, and emits its edges again.
 */
package routing.subgraph;

import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.tree.GraphComponents;
import routing.subgraph.tree.GraphNode;
import routing.subgraph.tree.NodeTree;
import routing.subgraph.tree.NodeVisitor;
import routing.subgraph.tree.NodeVisitors;

public class FlowRouter {
    private Graph graph;
    private NodeTree settings;
    /**
     * Created once in the constructor over the same graph and tree; every pipeline step and the
     * breadth-first visit go through it.
     */
    private ReplacementMapper worker;
    private EdgeList result;
    /**
     * Read only by EdgeCollector; it stays 0 (MODE_DEFAULT) until prepareDefault or
     * prepareAlternate sets it, and any other value makes the visit throw.
     */
    private int mode;
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_ALTERNATE = 1;
    
    public FlowRouter(Graph g, NodeTree s) {
        this.graph = g;
        this.settings = s;
        this.worker = new ReplacementMapper(this.graph, this.settings);
        this.result = new EdgeList();
    }
    
    /**
     * Restores the mapper; each static entry calls it after its pass, the feasibility check
     * included.
     */
    public void finish() {
        this.worker.restore();
    }
    
    public EdgeList getResult() {
        return this.result;
    }
    
    public static EdgeList routeDefault(Graph g, NodeTree s) {
        FlowRouter fr = new FlowRouter(g, s);
        fr.prepareDefault();
        fr.finish();
        return fr.getResult();
    }
    
    public static EdgeList routeAlternate(Graph g, NodeTree s) {
        FlowRouter fr = new FlowRouter(g, s);
        fr.prepareAlternate();
        fr.finish();
        return fr.getResult();
    }
    
    public static boolean hasFeasibleRoute(Graph g, NodeTree s) {
        FlowRouter fr = new FlowRouter(g, s);
        boolean flag = fr.checkFeasibility();
        fr.finish();
        return flag;
    }
    
    private void prepareAlternate() {
        this.mode = MODE_ALTERNATE;
        this.execute();
    }
    
    private void prepareDefault() {
        this.mode = MODE_DEFAULT;
        this.execute();
    }
    
    private void execute() {
        // Cleared first so a second execute does not append to the edges of an earlier pass.
        this.result.clear();
        this.worker.replaceEdges();
        this.worker.rebuildEdges();
        // Collecting sits between rebuildEdges and finalizeEdges; checkFeasibility repeats this
        // order with a different visitor.
        this.collectEdges();
        this.worker.finalizeEdges();
    }
    
    private void collectEdges() {
        this.worker.flushAll();
        NodeVisitors.visitBreadthFirst(new EdgeCollector(), this.worker);
        this.worker.collectAll();
    }
    
    private boolean checkFeasibility() {
        this.worker.replaceEdges();
        this.worker.rebuildEdges();
        this.worker.flushAll();
        FlowRouter.FeasibilityChecker fc = this.new FeasibilityChecker();
        NodeVisitors.visitBreadthFirst(fc, this.worker);
        this.worker.collectAll();
        this.worker.finalizeEdges();
        // The result list is left untouched here; only the flag set during the visit is returned.
        return fc.feasible;
    }
    
    private class FeasibilityChecker implements NodeVisitor {
        EdgeBucket current;
        /**
         * Starts true and can only turn false, so a tree with no non-empty bucket counts as
         * feasible, while one disconnected bucket makes the answer false.
         */
        boolean feasible;
        
        public FeasibilityChecker() {
            this.feasible = true;
        }
        
        public void visit(GraphNode n) {
            this.current = (EdgeBucket) n;
            if (this.current.isEmpty()) {
                return;
            }
            // The bucket's edges go back into the graph before the connectivity test and are
            // emitted again after it.
            this.current.restoreEdges(FlowRouter.this.graph);
            if (!GraphComponents.isConnected(FlowRouter.this.graph)) {
                this.feasible = false;
            }
            this.current.emitEdges(FlowRouter.this.graph);
        }
    }
    
    private class EdgeCollector implements NodeVisitor {
        EdgeBucket current;
        EdgeList edges;

        public void visit(GraphNode n) {
            boolean trace = RoutingContext.debugMode;
            this.current = (EdgeBucket) n;
            if (this.current.isEmpty()) {
                return;
            }
            this.current.restoreEdges(FlowRouter.this.graph);
            collect: {
                // Default mode takes its edges from connectComponents, alternate mode from
                // computeComponentLinks.
                if (FlowRouter.this.mode == FlowRouter.MODE_DEFAULT) {
                    this.edges = GraphComponents.connectComponents(FlowRouter.this.graph);
                    if (!trace) {
                        break collect;
                    }
                }
                if (FlowRouter.this.mode == FlowRouter.MODE_ALTERNATE) {
                    this.edges = GraphComponents.computeComponentLinks(FlowRouter.this.graph);
                    if (!trace) {
                        break collect;
                    }
                }
                throw new RuntimeException("Bad connection mode!");
            }
            EdgeCursor ec = this.edges.cursor();
            while (ec.valid()) {
                // Each returned edge goes into both the shared result and the current bucket, so
                // emitEdges below handles it together with the restored edges.
                FlowRouter.this.result.add(ec.edge());
                this.current.addEdge(ec.edge());
                ec.next();
                if (trace) {
                    return;
                }
                if (trace) {
                    break;
                }
            }
            this.current.emitEdges(FlowRouter.this.graph);
        }
    }
}
