/*
 * Lays out a tree node's children in two groups: children whose ASSISTANT_KEY value tests true
 * keep their edges from the node, while the others are moved below a temporary 1x1 dummy node that
 * is laid out by a replaceable assistant layouter (a reversed, centered TreeLayerPlacer by
 * default). createPlacement hands out an AssistantPlacement, whose placeNodes builds the dummy and
 * whose later finish folds it back, rerouting the dummy's edges to the original node along the
 * anchor edge's path. Node layout and label placement are delegated to an internal
 * BasicTreePlacer, which also receives the spacing set here.
 */
package layout.labeling;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.ValueStore;
import app.layout.LayoutGraph;
import app.layout.NodeLayout;
import java.util.ArrayList;
import java.util.Comparator;

public class AssistantPlacer extends AbstractLabelPlacer {
    // Data provider key whose boolean values mark assistant nodes.
    public static final Object ASSISTANT_KEY = "y.layout.tree.AssistantPlacer.ASSISTANT_DPKEY";
    /**
     * Layouter registered for each dummy node that placeNodes creates; replaceable through
     * setAssistantPlacer.
     */
    private LabelLayouter assistant;
    /**
     * Does the actual node layout and label computation for this placer.
     */
    private BasicTreePlacer basicPlacer;

    public AssistantPlacer() {
        this(Matrix2D.IDENTITY);
    }

    public AssistantPlacer(Matrix2D matrix2d) {
        super(matrix2d);
        this.basicPlacer = new BasicTreePlacer(matrix2d);
        // The LEADING alignment given here is replaced by CENTER two lines below, and the placer
        // is switched to reversed order.
        this.assistant = new TreeLayerPlacer(matrix2d, Alignment.LEADING);
        ((TreeLayerPlacer) this.assistant).setReversed(true);
        ((TreeLayerPlacer) this.assistant).setAlignment(Alignment.CENTER);
    }

    protected byte computeDirection(Node node) {
        // Not supported by this placer; any call fails with IllegalStateException.
        throw new IllegalStateException("Should not be called");
    }

    public void layoutNodes(Node node, ValueStore placementPositions) {
        this.basicPlacer.layoutNodes(node, placementPositions);
    }

    protected LabelModel.LabelModelParams getLayoutData(Node node) {
        // Reads the node's params from nodeProvider, the provider stored by the last
        // computeLabelPlacement call with a non-leaf root.
        return (LabelModel.LabelModelParams) this.nodeProvider.get(node);
    }

    public Placement createPlacement(LabelModel model, LayoutGraph graph, Node rootNode) {
        // A root without children gets no placement (null), since there is nothing to split into
        // groups.
        return rootNode.outDegree() == 0 ? null : new AssistantPlacement(graph, rootNode);
    }

    public void setSpacing(double spacing) {
        super.setSpacing(spacing);
        // Spacing reaches this placer and basicPlacer, but not the assistant layouter.
        this.basicPlacer.setSpacing(spacing);
    }

    public LabelModel.LabelModelParams computeLabelPlacement(DataProvider provider, DataProvider positions, LayoutGraph graph, Node rootNode, byte alignment) {
        if (rootNode.outDegree() == 0) {
            // A leaf root returns its stored params as they are, without touching the graph or
            // this placer's fields.
            return (LabelModel.LabelModelParams) provider.get(rootNode);
        } else {
            // These fields are shared state read later by getLayoutData and the superclass, and
            // the cell list starts empty for this root.
            this.nodeProvider = provider;
            this.edgeProvider = positions;
            this.graph = graph;
            this.cells = new ArrayList();
            // Throws IllegalStateException when every child is an assistant.
            Edge edge = findNonAssistantEdge(graph, rootNode);
            graph.setEdgeEndsWithPorts(edge, edge.getSource(), edge.getSource().getCenter(), 0, edge.getTarget(), null, 1);
            return this.basicPlacer.computeLabelPlacement(provider, positions, graph, rootNode, alignment);
        }
    }

    // Returns the first outgoing edge whose target is not marked as an assistant.
    private static Edge findNonAssistantEdge(LayoutGraph graph, Node rootNode) {
        boolean d = enabled;
        DataProvider nodeData = graph.getDataProvider(ASSISTANT_KEY);
        Edge outEdge = rootNode.firstOutEdge();

        // Out-edges are scanned in getNextOut order; without an ASSISTANT_KEY provider no child
        // counts as an assistant, so the first out-edge is returned.
        while (outEdge != null) {
            if (nodeData == null || !nodeData.test(outEdge.getTarget())) {
                return outEdge;
            }

            outEdge = outEdge.getNextOut();

            if (d) {
                break;
            }
        }

        // Reached when the node has no out-edges or every target is marked as an assistant.
        throw new IllegalStateException("No edge found that is *not* an assistant");
    }

    protected LabelCell createCell(Node node, byte direction) {
        throw new IllegalStateException("Should not be called");
    }

    public void setAssistantPlacer(LabelLayouter assistantPlacer) {
        // Takes effect for dummy nodes created after this call, since placeNodes reads the field
        // when it runs.
        this.assistant = assistantPlacer;
    }

    public LabelLayouter getAssistantPlacer() {
        return this.assistant;
    }

    public Comparator createComparator() {
        // No comparator is supplied; callers get null.
        return null;
    }

    /**
     * Placement for one node: placeNodes must run before finish, because finish reads anchorEdge,
     * the node-to-dummy edge that only placeNodes creates.
     */
    private class AssistantPlacement implements Placement {
        final DefaultLabelPlacer labelPlacer = new DefaultLabelPlacer();
        private final LayoutGraph context;
        private final Node node;
        private Edge anchorEdge;

        AssistantPlacement(LayoutGraph context, Node node) {
            this.context = context;
            this.node = node;
        }

        // Moves the non-assistant children below a dummy node that is handled by the assistant placer.
        public void placeNodes(ValueStore assistantsValueStore, ValueStore labelPlacerValueStore, ValueStore comparatorValueStore) {
            boolean d = AbstractLabelPlacer.enabled;
            Node assistant = this.context.createNode();
            NodeLayout layout = this.context.getNodeRealizer(assistant);
            // The dummy is 1x1 at the origin and gets a default-mode DefaultLabelPlacer for its
            // labels.
            layout.setSize(1.0D, 1.0D);
            layout.setLocation(0.0D, 0.0D);
            labelPlacerValueStore.set(assistant, this.labelPlacer);
            DataProvider assistantProp = this.context.getDataProvider(AssistantPlacer.ASSISTANT_KEY);
            Edge inEdge;
            Edge outEdge;
            Edge cursor;
            if (this.node.outDegree() > 0) {
                // When the node has a comparator, it decides the order in which children are moved
                // to the dummy.
                Comparator comparator = (Comparator) comparatorValueStore.get(this.node);
                if (comparator != null) {
                    EdgeList outEdges = new EdgeList();

                    // Edges are collected first and moved later, because moving them here would
                    // alter the out-edge list being walked.
                    for (inEdge = this.node.firstOutEdge(); inEdge != null; inEdge = inEdge.getNextOut()) {
                        if (assistantProp == null || !assistantProp.test(inEdge.getTarget())) {
                            outEdges.add(inEdge);
                        }

                        if (d) {
                            break;
                        }
                    }

                    // Moving edges in sorted order gives the dummy its out-edges in comparator
                    // order, e.g. if the edge to C sorts before the edge to B, the dummy's first
                    // out-edge leads to C.
                    outEdges.sort(comparator);
                    EdgeCursor outEdgeCursor = outEdges.cursor();

                    sortedRouting:
                    do {
                        while (outEdgeCursor.valid()) {
                            this.context.routeEdge(outEdgeCursor.current(), assistant, outEdgeCursor.current().getTarget());
                            outEdgeCursor.next();

                            if (d) {
                                break sortedRouting;
                            }
                        }

                        // The anchor is added after the moves, so apart from assistant edges it is
                        // the node's only out-edge.
                        this.anchorEdge = this.context.createEdge(this.node, assistant);
                        // Registers the assistant layouter as the one to lay out the dummy.
                        assistantsValueStore.set(assistant, AssistantPlacer.this.assistant);
                        return;
                    } while (!d);

                    return;
                }

                // Without a comparator children keep their original edge order; the next edge is
                // read before routeEdge gives the current edge a new source.
                for (outEdge = this.node.firstOutEdge(); outEdge != null; outEdge = cursor) {
                    cursor = outEdge.getNextOut();

                    if (d) {
                        return;
                    }

                    if (assistantProp == null || !assistantProp.test(outEdge.getTarget())) {
                        this.context.routeEdge(outEdge, assistant, outEdge.getTarget());
                    }

                    if (d) {
                        break;
                    }
                }
            }

            // Same anchor and layouter registration as in the sorted case.
            this.anchorEdge = this.context.createEdge(this.node, assistant);
            assistantsValueStore.set(assistant, AssistantPlacer.this.assistant);
        }

        // Reconnects the dummy node's children to the original node and removes the dummy.
        public void finish() {
            boolean d = AbstractLabelPlacer.enabled;
            // The dummy is the anchor's target.
            Node tmpNode = this.anchorEdge.getTarget();
            Point sourcePort = this.context.getSourcePort(this.anchorEdge);
            LinkedItemList bends = this.context.getEdgePathPointList(this.anchorEdge);
            // The dummy's center is appended as the last point of the shared path that every
            // rerouted edge will start with.
            bends.add(this.context.getCenter(tmpNode));
            Edge edge;
            Edge nextOutEdge;

            // Each dummy out-edge gets the node as source, a path of the anchor's points, the
            // dummy center and its own points, and the anchor's source port; e.g. anchor points
            // [p1], center c and edge points [q1] give [p1, c, q1].
            for (edge = tmpNode.firstOutEdge(); edge != null; edge = nextOutEdge) {
                nextOutEdge = edge.getNextOut();
                this.context.routeEdge(edge, this.node, edge.getTarget());
                LinkedItemList edgePath = new LinkedItemList(bends);
                edgePath.addAll(this.context.getEdgePathPointList(edge));
                this.context.setEdgePathPointListAll(edge, edgePath);
                this.context.setSourcePort(edge, sourcePort);

                if (d) {
                    return;
                }

                if (d) {
                    break;
                }
            }

            // The dummy is removed only after all its edges have been moved to the original node.
            this.context.removeNode(tmpNode);
        }
    }
}
