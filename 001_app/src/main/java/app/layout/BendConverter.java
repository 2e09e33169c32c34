package app.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.DataProvider;
import app.geometry.Point;
import app.util.AbstractPredicate;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.Node;

/**
 * Wraps another layout algorithm by converting bends into dummy nodes before
 * applying the other layout algorithm. After the layout has been applied, the
 * dummy nodes are converted back into bends. The bend size is used to determine
 * the size of the dummy nodes.
 */
public class BendConverter implements DelegatingLayouter
{
    public static final Object BEND_CONVERTER_SCOPE_KEY =
        "y.layout.BendConverter#SCOPE_DPKEY";

    private LayouterKeys coreLayouter;
    private double bendSize;
    private DataProvider sourcePortConstraint;
    private DataProvider targetPortConstraint;
    private DataProvider targetGroup;
    private DataProvider sourceGroup;
    private DataProvider bendKeyData;

    private Map bendOwners;
    private Map bendPaths;

    private boolean convertBendKeys;
    private boolean convertPortConstraints;
    private boolean convertGroupIds;

    Object bendKey;

    /**
     * Creates an instance with bend size 1.0.
     */
    public BendConverter()
    {
        this(1.0d);
    }

    /**
     * Creates an instance with a given bend size.
     * @param bendSize the size for the generated dummy nodes
     */
    public BendConverter(double bendSize)
    {
        // Zero is allowed and gives dummy nodes with no size.
        if (bendSize < 0.0d)
        {
            throw new IllegalArgumentException(
                "Size must be non-negative");
        }
        this.bendSize = bendSize;
        convertBendKeys = true;
        convertPortConstraints = true;
        convertGroupIds = true;
        bendKey = LayouterKeys.SELECTED_EDGES_KEY;
    }

    public boolean canLayout(final LayoutGraph graph)
    {
        return coreLayouter == null || coreLayouter.canLayout(graph);
    }

    public void doLayout(final LayoutGraph graph)
    {
        // Without a core layouter the graph is left unchanged.
        if (coreLayouter != null)
        {
            convertBendsToNodes(graph);
            coreLayouter.doLayout(graph);
            restoreBends(graph);
        }
    }

    /**
     * Called after the bends of the specified edge have been converted into dummy nodes.
     * @param graph the graph to be layouted
     * @param edge the edge of which the bends have been converted
     * @param bends the dummy nodes replacing the bends; they may be initialized
     * by overriding this method
     */
    protected void onBendsConverted(
        LayoutGraph graph,
        Edge edge,
        NodeList bends)
    {
    }

    protected void convertBendsToNodes(final LayoutGraph graph)
    {
        // The maps are created fresh for each run, and restoreBends sets them to null, so the two
        // calls must pair up.
        bendPaths = new HashMap();
        bendOwners = new HashMap();
        DataProvider scope =
            graph.getDataProvider(BEND_CONVERTER_SCOPE_KEY);
        for (final EdgeCursor ec = graph.getEdgeCursor(); ec.ok(); ec.next())
        {
            final Edge edge = ec.edge();
            // With no scope provider, every edge is converted.
            if (scope == null || scope.getBool(edge))
            {
                final EdgePath path = graph.getPointPath(edge);
                // Edges without bends are left in place and get no entry in bendPaths.
                if (path.pointCount() > 0)
                {
                    Node sourceNode;
                    final NodeList bends = new NodeList();
                    bendPaths.put(edge, bends);
                    sourceNode = edge.source();
                    for (int i = 0; i < path.pointCount(); ++i)
                    {
                        final Point location = path.pointAt(i);
                        final Node n = graph.createNode();
                        final NodeLayout ln = graph.getNodeLayout(n);
                        bends.add(n);
                        ln.setSize(bendSize, bendSize);
                        // The dummy is centered on the bend. bendSize 1 at (10, 20) gives location
                        // (9.5, 19.5).
                        ln.setLocation(
                            location.x - bendSize * 0.5d,
                            location.y - bendSize * 0.5d);
                        // This builds a chain source, d1, ..., dn, target. Every chain edge maps
                        // back to the original edge in bendOwners.
                        final Edge e = graph.createEdge(sourceNode, n);
                        bendOwners.put(e, edge);
                        sourceNode = n;
                    }
                    final Edge e =
                        graph.createEdge(sourceNode, edge.target());
                    bendOwners.put(e, edge);
                    // The original end points are kept on the first and last chain edges, so
                    // restoreBends can read them back.
                    graph.getPointPath(e).addLast(path.getLastPoint());
                    graph.getPointPath(bends.first().firstEdge()).
                        addFirst(path.getFirstPoint());
                    onBendsConverted(graph, edge, bends);
                    // The original edge is reset only after the hook has seen it.
                    graph.resetEdge(edge);
                }
            }
        }
        // The field is set whenever the provider exists, even with conversion off, so restoreBends
        // always registers the original again.
        if ((sourcePortConstraint = graph
                         .getDataProvider(
                PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY)) != null &&
            isConvertPortConstraints())
        {
            final AbstractPredicate pred = new AbstractPredicate()
            {
                public Object get(final Object key)
                {
                    final Object owner = bendOwners.get(key);
                    if (owner == null)
                    {
                        return sourcePortConstraint.get(key);
                    }
                    else
                    {
                        // Only the first chain edge inherits the source constraint; inner chain
                        // edges answer null.
                        if (isFirstBend((Edge)key, bendOwners))
                        {
                            return sourcePortConstraint.get(owner);
                        }
                        else
                        {
                            return null;
                        }
                    }
                }
            };
            graph.setDataProvider(
                PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
                pred);
        }
        if ((targetPortConstraint = graph.getDataProvider(
            PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY)) != null &&
            isConvertPortConstraints())
        {
            final AbstractPredicate pred = new AbstractPredicate()
            {
                public Object get(final Object o)
                {
                    final Object owner = bendOwners.get(o);
                    if (owner == null)
                    {
                        return targetPortConstraint.get(o);
                    }
                    else
                    {
                        // Only the last chain edge inherits the target constraint.
                        if (isLastBend((Edge)o, bendOwners))
                        {
                            return targetPortConstraint.get(owner);
                        }
                        else
                        {
                            return null;
                        }
                    }
                }
            };
            graph.setDataProvider(
                PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
                pred);

        }
        if ((sourceGroup = graph.getDataProvider(
            PortConstraintKeys.SOURCE_GROUP_KEY)) != null &&
            isConvertGroupIds())
        {
            final AbstractPredicate pred = new AbstractPredicate()
            {
                public Object get(final Object o)
                {
                    final Object owner = bendOwners.get(o);
                    if (owner == null)
                    {
                        return sourceGroup.get(o);
                    }
                    else
                    {
                        if (isFirstBend((Edge)o, bendOwners))
                        {
                            return sourceGroup.get(owner);
                        }
                        else
                        {
                            return null;
                        }
                    }
                }
            };
            graph.setDataProvider(
                PortConstraintKeys.SOURCE_GROUP_KEY,
                pred);
        }
        if ((targetGroup = graph.getDataProvider(
            PortConstraintKeys.TARGET_GROUP_KEY)) != null &&
            isConvertGroupIds())
        {
            final AbstractPredicate pred = new AbstractPredicate()
            {
                public Object get(final Object o)
                {
                    final Object owner = bendOwners.get(o);
                    if (owner == null)
                    {
                        return targetGroup.get(o);
                    }
                    else
                    {
                        if (isLastBend((Edge)o, bendOwners))
                        {
                            return targetGroup.get(owner);
                        }
                        else
                        {
                            return null;
                        }
                    }
                }
            };
            graph.setDataProvider(
                PortConstraintKeys.TARGET_GROUP_KEY,
                pred);
        }
        // Chain edges answer the original edge's value; other edges answer their own.
        if ((bendKeyData = graph.getDataProvider(getBendKey())) != null &&
            isConvertBendKeys())
        {
            final AbstractPredicate pred = new AbstractPredicate()
            {
                public boolean getBool(Object key)
                {
                    final Object owner = bendOwners.get(key);
                    return owner != null ?
                        bendKeyData.getBool(owner) : bendKeyData.getBool(key);
                }
            };
            graph.setDataProvider(getBendKey(), pred);
        }
    }

    protected void restoreBends(final LayoutGraph graph)
    {
        for (Iterator i = bendPaths.entrySet().iterator(); i.hasNext();)
        {
            final Map.Entry entry = (Map.Entry)i.next();
            final Edge edge = ((Edge)entry.getKey());
            graph.clearBends(edge);
            final EdgePath edgePath = graph.getPointPath(entry.getKey());
            final NodeList bends = ((NodeList)entry.getValue());
            final LinkedItemList points = new LinkedItemList();
            final Node node = bends.first();
            final Node lastNode = bends.last();
            final Edge firstEdge = node.firstEdge();
            // The end points are read before the dummy nodes and their edges are removed.
            final Point lastPoint = graph.getPointPath(lastNode.lastEdge()).getLastPoint();
            final Point firstPoint = graph.getPointPath(node.firstEdge()).getFirstPoint();
            points.addAll(graph.getBendPoints(firstEdge));
            for (final NodeCursor nc = bends.cursor(); nc.ok(); nc.next())
            {
                final Node n = nc.node();
                final NodeLayout layout = graph.getNodeLayout(n);
                // Each dummy's center becomes a bend again, between the bend lists of its adjacent
                // chain edges.
                points.add(
                    new Point(
                        layout.getX() + 0.5d * layout.getWidth(),
                        layout.getY() + 0.5d * layout.getHeight()));
                points.addAll(graph.getBendPoints(n.lastEdge()));
                // The dummy is removed only after its center and outgoing bends have been read.
                graph.removeBendNode(n);
            }
            edgePath.addFirst(firstPoint);
            edgePath.addLast(lastPoint);
            graph.setBends(edge, points);
        }
        Object key;
        // The converted provider is removed, and the original is put back only if there was one.
        graph.removeDataProvider(key =getBendKey());
        if (bendKeyData != null)
        {
            graph.setDataProvider(key, bendKeyData);
        }
        bendKeyData = null;
        graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        if (sourcePortConstraint != null)
        {
            graph.setDataProvider(
                PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY,
                sourcePortConstraint);
        }
        sourcePortConstraint = null;
        graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        if (targetPortConstraint != null)
        {
            graph.setDataProvider(
                PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY,
                targetPortConstraint);
        }
        targetPortConstraint = null;
        graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
        if (sourceGroup != null)
        {
            graph.setDataProvider(
                PortConstraintKeys.SOURCE_GROUP_KEY,
                sourceGroup);
        }
        sourceGroup = null;
        graph.removeDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
        if (targetGroup != null)
        {
            graph.setDataProvider(
                PortConstraintKeys.TARGET_GROUP_KEY,
                targetGroup);
        }
        targetGroup = null;
        bendOwners = null;
        bendPaths = null;
    }

    /**
     * An edge counts as first unless its source has degree 2 and that node's first edge belongs to
     * a chain, which holds only for the dummy nodes; likewise for the last edge and its target.
     */
    private boolean isFirstBend(Edge e, Map owners)
    {
        return e.source().degree() != 2 || owners.get(e.source().firstEdge()) == null;
    }

    private boolean isLastBend(Edge e, Map owners)
    {
        return e.target().degree() != 2 || owners.get(e.target().firstEdge()) == null;
    }

    /**
     * Returns the wrapped layouter.
     * @return the wrapped layouter
     */
    public LayouterKeys getCoreLayouter()
    {
        return coreLayouter;
    }

    /**
     * Sets the wrapped layouter.
     * @param kernel the wrapped layouter
     */
    public void setCoreLayouter(final LayouterKeys kernel)
    {
        this.coreLayouter = kernel;
    }

    public boolean isConvertGroupIds()
    {
        return convertGroupIds;
    }

    /**
     * Sets the flag that determines whether group ids of converted edges are
     * also converted. The group ids are mapped to the first and last edges of
     * the path that replaces the bends.
     * @param convertGroupIds if this flag evaluates to <code>true</code>, the group ids
     * are passed on to the replacing edges. The default
     * value of this flag is <code>true</code>
     */
    public void setConvertGroupIds(final boolean convertGroupIds)
    {
        this.convertGroupIds = convertGroupIds;
    }

    public boolean isConvertPortConstraints()
    {
        return convertPortConstraints;
    }

    /**
     * Sets the flag that determines whether port constraints of converted edges are
     * also converted. The port constraints are mapped to the first and last edges
     * of the path that replaces the bends.
     * @param convertPortConstraints if this flag evaluates to <code>true</code>, the port
     * constraints are passed on to the replacing edges
     */
    public void setConvertPortConstraints(final boolean convertPortConstraints)
    {
        this.convertPortConstraints = convertPortConstraints;
    }

    public boolean isConvertBendKeys()
    {
        return convertBendKeys;
    }

    /**
     * This flag determines whether the data provider registered under the
     * bend key (by default {@link LayouterKeys#SELECTED_EDGES_KEY}) is also converted.
     * @param convertBendMarkers if this flag is <code>true</code> then the
     * data provider will be replaced by a data provider that answers the value
     * of the original edge for the edges that replace bends.
     */
    public void setConvertBendKeys(final boolean convertBendMarkers)
    {
        this.convertBendKeys = convertBendMarkers;
    }

    public Object getBendKey()
    {
        return bendKey;
    }

    /**
     * Sets the key of the data provider that is converted for the edges
     * replacing bends.
     */
    public void setBendKey(Object bendKey)
    {
        // A null key is rejected, since it is used to look up and register providers.
        if (bendKey == null) throw new IllegalArgumentException("null");
        this.bendKey = bendKey;
    }
}
