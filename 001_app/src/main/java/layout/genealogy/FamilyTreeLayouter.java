package layout.genealogy;

import java.util.ArrayList;
import java.util.Iterator;

import app.util.GraphFactory;
import app.layout.AbstractLayouter;
import app.layout.PortConstraint;
import app.layout.LayouterKeys;
import app.layout.NodeLayout;
import app.layout.LayouterMultiplexer;
import app.layout.PartitionLayouter;
import app.layout.BaseLayouter;
import app.layout.LayoutGraph;
import grouping.PolicyState;
import grouping.DpKeys;
import app.layout.grouping.LayoutContext;
import y.layout.hierarchic.incremental.OrderingConstraints;
import y.layout.hierarchic.incremental.PortConstraintData;
import y.layout.hierarchic.incremental.PenaltyWeights;
import app.layout.ports.IncrementalHierarchicLayouter;
import app.layout.PortConstraintKeys;
import app.layout.orthogonal.OrthogonalEdgeRouter;
import app.layout.EdgePath;
import app.graph.LinkedItemList;
import app.graph.NodeCursor;
import app.graph.Edge;
import app.graph.NodeMap;
import app.graph.EdgeMap;
import app.graph.ValueStore;
import app.graph.GraphStructureException;
import app.graph.NodeList;
import app.graph.Node;
import app.graph.EdgeCursor;
import app.geometry.Margins;
import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.EdgeList;
import app.util.GraphHider;
import app.layout.orthogonal.OrthogonalSegmentDistributor;

/**
 * A layout algorithm that arranges genealogical graphs (family trees).
 * <p>
 * The graph consists of individuals and family nodes. A family node connects
 * at most two parents with their children.
 * </p>
 * <p>
 * Whether a node is an individual or a family node is stored in a data
 * provider registered under {@link #FAMILY_TYPE_KEY}. Family nodes are marked
 * with {@link #FAMILY_TYPE}, individuals may be marked with
 * {@link #MALE_TYPE} or {@link #FEMALE_TYPE}.
 * </p>
 * <p>
 * Note that this class sets the source and target points of edges in order to
 * influence routing.
 * </p>
 */
public class FamilyTreeLayouter extends BaseLayouter
{
  public static final String FAMILY_TYPE_KEY =
      "y.layout.genealogy.FamilyTreeLayouter.DP_KEY_FAMILY_TYPE";
  public static final String FAMILY_TYPE = "FAMILY";
  public static final String MALE_TYPE = "MALE";
  public static final String FEMALE_TYPE = "FEMALE";

  /**
   * Alignment constants, see {@link #setAlignment(int)}.
   */
  public static final int ALIGN_LEFT = -1;
  public static final int ALIGN_CENTER = 0;
  public static final int ALIGN_RIGHT = 1;

  /**
   * Cluster group name of every edge at a family node.
   */
  private EdgeMap familyEdgeLabels;

  /**
   * Cluster group name of the first edge of a family node to each parent
   * family group.
   */
  private EdgeMap parentEdgeLabels;

  /**
   * Port constraints for the edge sources.
   */
  private EdgeMap sourcePortStyles;

  /**
   * Port constraints for the edge targets.
   */
  private EdgeMap targetPortStyles;

  /**
   * Stores which layouter places the members of a family group.
   */
  private NodeMap nodeLayouters;

  /**
   * Node id of every node in the graph.
   */
  private NodeMap nodeIdLabels;

  /**
   * Identifies the family group name of every group member.
   */
  private NodeMap nodeFamilyMap;

  /**
   * Identifies which nodes are in fact family group nodes.
   */
  private NodeMap groupNodeFlags;

  /**
   * Insets of the family groups, shared by all members of a group.
   */
  private NodeMap nodeBounds;

  /**
   * The core layouter that arranges the family groups.
   */
  private LayouterKeys coreLayouter;

  /**
   * Minimum distance in x direction.
   */
  private double nodeSpacing = 30.0d;

  /**
   * Minimum distance in y direction.
   */
  private double levelSpacing = 10.0d;

  /**
   * Flag for the simplified placement of groups with one individual and one
   * family node.
   */
  private boolean alignSpouses = true;

  /**
   * Flag whether every family node gets its own row.
   */
  private boolean compactRows = false;

  /**
   * The alignment, one of the <code>ALIGN_*</code> constants.
   */
  private int alignment = ALIGN_CENTER;

  /**
   * Family layout modes, see {@link #setFamilyLayoutMode(int)}.
   */
  public static final int MODE_NONE = 0;
  public static final int MODE_FIRST = 1;
  public static final int MODE_SECOND = 2;
  public static final int MODE_THIRD = 3;
  public static final int MODE_FOURTH = 4;
  private int familyLayoutMode = MODE_NONE;

  /**
   * Ordering constraints between the parents of a family, only created
   * when a family layout mode is set.
   */
  private OrderingConstraints spouseEdgeRouter = null;

  /**
   * Creates a new FamilyTreeLayouter instance. The default settings are:
   * <ul>
   *   <li>{@link #getLevelSpacing() levelSpacing} is <code>10</code>;
   *   <li>{@link #getNodeSpacing() nodeSpacing} is <code>30</code>;
   *   <li>{@link #getAlignment() alignment} is {@link #ALIGN_CENTER};
   *   <li>{@link #getFamilyLayoutMode() familyLayoutMode} is {@link #MODE_NONE};
   *   <li>{@link #isAlignSpouses() alignSpouses} is set to <code>true</code>;
   *   <li>{@link #isCompactRows() compactRows} is set to <code>false</code>;
   *   <li>{@link #getCoreLayouter() coreLayouter} is null; a default core
   *    layouter is created on demand.
   * </ul>
   */
  public FamilyTreeLayouter()
  {
    super();
    setGroupingLayouterEnabled(false);
    ((PartitionLayouter) getOrientationLayouter()).setFlags(12);
    coreLayouter = null;
    if (LinkedItemList.debugMode) {
      debugFlag = !debugFlag;
    }
  }

  public LayouterKeys getCoreLayouter()
  {
    if (coreLayouter == null) {
      // create the default core layouter
      final IncrementalHierarchicLayouter sweepHelper = new IncrementalHierarchicLayouter();
      final PortConstraintData portConstraint;

      portConstraint = sweepHelper.getEdgeSettings();
      portConstraint.setOrthogonal(true);
      portConstraint.setSourceLength(60.0d);
      portConstraint.setTargetLength(20.0d);

      final PenaltyWeights penaltyWeights = sweepHelper.getNodeSettings();
      // An alignment that is not one of the constants leaves the default weight as it is, but
      // setAlignment already rejects such values.
      switch (alignment) {
        case ALIGN_LEFT:
          penaltyWeights.setFirst(0.0d);
          break;
        case ALIGN_CENTER:
          penaltyWeights.setFirst(0.5d);
          break;
        case ALIGN_RIGHT:
          penaltyWeights.setFirst(1.0d);
          break;
        default:
          break;
      }
      coreLayouter = sweepHelper;
    }
    return coreLayouter;
  }

  public void setCoreLayouter(final LayouterKeys coreLayouter)
  {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Sets the minimum horizontal distance of the <em>node borders</em>.
   * @param nodeSpacing the minimum free space in x direction.
   */
  public void setNodeSpacing(final double nodeSpacing)
  {
    this.nodeSpacing = nodeSpacing;
  }

  public double getNodeSpacing()
  {
    return nodeSpacing;
  }

  /**
   * Sets the minimum vertical distance of the <em>node borders</em>.
   * @param levelSpacing the minimum free space in y direction.
   */
  public void setLevelSpacing(final double levelSpacing)
  {
    this.levelSpacing = levelSpacing;
  }

  public double getLevelSpacing()
  {
    return levelSpacing;
  }

  /**
   * Sets whether a group that consists of one individual and one family node
   * is placed by stacking the family node below the individual.
   *
   * @param alignSpouses whether to use the simplified placement
   */
  public void setAlignSpouses(final boolean alignSpouses)
  {
    this.alignSpouses = alignSpouses;
  }

  /**
   * Determines whether the simplified placement of two-node groups is used.
   */
  public boolean isAlignSpouses()
  {
    return alignSpouses;
  }

  /**
   * Sets whether every family node is placed in a separate row below the
   * individuals of its group.
   *
   * @param compactRows if true, every family node gets its own row
   */
  public void setCompactRows(final boolean compactRows)
  {
    this.compactRows = compactRows;
  }

  /**
   * Inquires whether every family node is placed in a separate row.
   */
  public boolean isCompactRows()
  {
    return compactRows;
  }

  /**
   * Returns the alignment.
   *
   * @return See the different <code>ALIGN_*</code> constants in this class.
   */
  public int getAlignment()
  {
    return alignment;
  }

  /**
   * Sets the alignment used by the default core layouter and for placing the
   * individuals of a family group.
   * @param alignment
   * One of (i) {@link #ALIGN_CENTER}, (ii) {@link #ALIGN_LEFT} and (iii) {@link #ALIGN_RIGHT}.
   */
  public void setAlignment(final int alignment)
  {
    final double alignmentFactor;

    switch (alignment) {
      case ALIGN_LEFT:
        alignmentFactor = 0.0d;
        break;
      case ALIGN_CENTER:
        alignmentFactor = 0.5d;
        break;
      case ALIGN_RIGHT:
        alignmentFactor = 1.0d;
        break;
      default:
        throw new IllegalArgumentException("Unknown alignment.");
    }
    // The alignment is passed on only to a core layouter of the default type. A custom core
    // layouter never receives it.
    if ((coreLayouter != null) &&
        (coreLayouter instanceof IncrementalHierarchicLayouter))
    {
      ((IncrementalHierarchicLayouter)coreLayouter).getNodeSettings().setFirst(alignmentFactor);
    }
    this.alignment = alignment;
  }

  /**
   * Checks whether the family type data provider is registered and whether
   * family nodes and individuals alternate along the edges.
   */
  public boolean canLayoutCore(final LayoutGraph graph)
  {
    final DataProvider familyTypeDP = graph.getDataProvider(FAMILY_TYPE_KEY);
    if (familyTypeDP == null) {
      return false;
    }

    for (NodeCursor individuals = graph.nodes(); individuals.ok(); individuals.next())
    {
      final Node individual = individuals.node();
      final NodeCursor incidentNodes = individual.predecessors();
      if (FAMILY_TYPE.equals(familyTypeDP.getObject(individual))) {
        // a family node has at most two parents, none of them a family node
        if (incidentNodes.size() > 2) {
          return false;
        }
        for (; incidentNodes.ok(); incidentNodes.next()) {
          if (FAMILY_TYPE.equals(familyTypeDP.getObject(incidentNodes.node()))) {
            return false;
          }
        }
      } else {
        // an individual may only have family nodes as predecessors
        for (; incidentNodes.ok(); incidentNodes.next()) {
          if (!FAMILY_TYPE.equals(familyTypeDP.getObject(incidentNodes.node()))) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Returns the mode that orders individuals by gender around their family
   * nodes.
   *
   * @return One of {@link #MODE_NONE}, {@link #MODE_FIRST},
   * {@link #MODE_SECOND}, {@link #MODE_THIRD} or {@link #MODE_FOURTH}
   */
  public int getFamilyLayoutMode()
  {
    return familyLayoutMode;
  }

  /**
   * Changes the mode that orders individuals by gender around their family
   * nodes.
   *
   * @param familyLayoutMode One of {@link #MODE_NONE}, {@link #MODE_FIRST},
   * {@link #MODE_SECOND}, {@link #MODE_THIRD} or {@link #MODE_FOURTH}
   */
  public void setFamilyLayoutMode(final int familyLayoutMode)
  {
    this.familyLayoutMode = familyLayoutMode;
  }

  /**
   * The core method to layout a graph as a family tree.
   * @param graph the graph to layout.
   */
  @SuppressWarnings("unchecked")
  protected void doLayoutCore(final LayoutGraph graph)
  {
    //check whether a family type provider is registered
    if (graph.getDataProvider(FAMILY_TYPE_KEY) == null) {
      throw new IllegalStateException("DataProvider " + FAMILY_TYPE_KEY +
                                      " is not registered to the graph.");
    }

    // handle existing node groups
    final GraphHider groupHider = new GraphHider(graph);
    final DataProvider originalGroupDP = graph.getDataProvider(DpKeys.GROUP_DPKEY);
    final DataProvider originalParentIdDP = graph.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
    final DataProvider originalNodeIdDP = graph.getDataProvider(DpKeys.NODE_ID_DPKEY);
    final GraphHider pendingGroupHider = new GraphHider(graph);
    EdgeMap restoreEdgeRoutes = null;

    final NodeMap intermediateGroupMap = GraphFactory.createNodeMap();
    final NodeMap intermediateParentIDMap = GraphFactory.createNodeMap();
    final NodeMap intermediateNodeIDMap = GraphFactory.createNodeMap();
    final ValueStore groupMemberMap = GraphFactory.createValueStore();
    NodeList intermediateGroupNodes = null;

    if (originalGroupDP != null) {
      // mark and hide the edges between group and non-group nodes; they are rerouted afterwards
      restoreEdgeRoutes = graph.createEdgeMap();
      boolean hasInterGroupEdges = false;
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        final Edge edge = ec.edge();
        // An edge counts as inter-group when exactly one of its ends is a group node by the
        // original group flags. Such edges are hidden during layout, and only these are marked for
        // rerouting at the end.
        if (originalGroupDP.getBoolean(edge.getSource()) != originalGroupDP.getBoolean(edge.getTarget())) {
          hasInterGroupEdges = true;
          restoreEdgeRoutes.putBoolean(edge, true);
          pendingGroupHider.hideEdge(edge);
          if (debugFlag) {
            LinkedItemList.debugMode = !LinkedItemList.debugMode;
            restoreEdgeRoutes.putBoolean(edge, false);
          }
        } else {
          restoreEdgeRoutes.putBoolean(edge, false);
        }
      }
      // Without any marked edges, the edge map is disposed right away, and the final rerouting
      // step is skipped because restoreEdgeRoutes is null.
      if (!hasInterGroupEdges) {
        graph.disposeEdgeMap(restoreEdgeRoutes);
        restoreEdgeRoutes = null;
      }

      // process group nodes
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        if (originalGroupDP.getBoolean(node)) {
          // map the node id to the group node
          groupMemberMap.put(originalNodeIdDP.getObject(node), node);

          // hide the group node
          groupHider.hideNode(node);

          // add node to group map
          intermediateGroupMap.putBoolean(node, true);
          intermediateParentIDMap.put(node, originalParentIdDP.getObject(node));
          intermediateNodeIDMap.put(node, originalNodeIdDP.getObject(node));
        }
      }

      // The original group providers are removed while the layout runs, so they do not clash with
      // the family groups registered under the same keys. The finally block puts them back.
      if (originalGroupDP != null) graph.removeDataProvider(originalGroupDP);
      if (originalParentIdDP != null) graph.removeDataProvider(originalParentIdDP);
      if (originalNodeIdDP != null) graph.removeDataProvider(originalNodeIdDP);
    }

    //create necessary data providers etc so that layouters also take over this task
    final FamilyPlacer familyPlacer = new FamilyPlacer();
    assignEdgeStyles(graph, familyPlacer);

    if (originalGroupDP != null) {
      // find groups to create
      final LayoutContext groupCreator = new LayoutContext(graph);

      for (NodeCursor nodeC = graph.nodes(); nodeC.ok(); nodeC.next()) {
        final Node currentNode = nodeC.node();
        if (groupCreator.isGroupNode(currentNode)) {
          ArrayList newGroupFamilyParentNodes = new ArrayList();

          // remove group tagging for this node
          intermediateGroupMap.putBoolean(currentNode, false);

          // iterate over all children and collect those with distinct parent ids
          for (Iterator it = groupCreator.getChildren(currentNode).iterator();
               it.hasNext(); )
          {
            final Node child = (Node)it.next();
            final Object parentID = originalParentIdDP.getObject(child);
            // Children without a parent id are skipped. The duplicate test compares ids with
            // equals.
            if (parentID == null) continue;

            // check parent id against parent ids already assigned
            boolean isAlreadyIn = false;
            for (int i = 0, n = newGroupFamilyParentNodes.size(); i < n; ++i) {
              if (parentID.equals(originalParentIdDP.getObject(newGroupFamilyParentNodes.get(i)))) {
                isAlreadyIn = true;
                break;
              }
            }
            if (isAlreadyIn) continue;

            // parent id not found, remember
            newGroupFamilyParentNodes.add(child);
          }

          // No child names a parent group, so the group takes its parent and node id from the
          // first child.
          if (newGroupFamilyParentNodes.size() == 0) {
            // no parent id found, use the first child
            final Node child = groupCreator.getChildren(currentNode).first();
            intermediateParentIDMap.put(currentNode, originalParentIdDP.getObject(child));
            intermediateNodeIDMap.put(currentNode, originalNodeIdDP.getObject(child));
            continue;
          }

          // at least one child found, use as representant
          intermediateParentIDMap.put(currentNode, originalParentIdDP.getObject(newGroupFamilyParentNodes.get(0)));
          intermediateNodeIDMap.put(currentNode, originalNodeIdDP.getObject(newGroupFamilyParentNodes.get(0)));
          if (newGroupFamilyParentNodes.size() > 1) {
            // 1st: clean up nodes whose parent is already represented by another node
            for (int i = 0; i < newGroupFamilyParentNodes.size(); ++i) {
              final Node individual = (Node)groupMemberMap.getObject(originalParentIdDP.getObject(newGroupFamilyParentNodes.get(i)));
              for (int j = 0; j < newGroupFamilyParentNodes.size(); ++j) {
                if (originalNodeIdDP.getObject(
                    groupMemberMap.getObject(originalParentIdDP.getObject(newGroupFamilyParentNodes.get(j)))).equals(originalParentIdDP.getObject(individual)))
                {
                  newGroupFamilyParentNodes.remove(j);
                  --j;
                }
              }
            }
            intermediateParentIDMap.put(currentNode, originalParentIdDP.getObject(newGroupFamilyParentNodes.get(0)));
            intermediateNodeIDMap.put(currentNode, originalNodeIdDP.getObject(newGroupFamilyParentNodes.get(0)));

            // 2nd: split group node if more nodes are left
            if (newGroupFamilyParentNodes.size() == 1) {
              continue;
            }

            // create group node
            if (intermediateGroupNodes == null) {
              intermediateGroupNodes = new NodeList();
            }
            final Node intermediateTopGroupNode = graph.createNode();
            // The new group's id is built from the node index, so it is unique among the nodes
            // present.
            final Object intermediateTopGroupNodeId = "ngi" + intermediateTopGroupNode.index();
            intermediateGroupNodes.add(intermediateTopGroupNode);
            intermediateGroupMap.putBoolean(intermediateTopGroupNode, true);
            intermediateNodeIDMap.put(intermediateTopGroupNode, intermediateTopGroupNodeId);

            // replace the nodes by the ancestors below the closest common ancestor group
            for (int i = 1; i < newGroupFamilyParentNodes.size(); ++i) {
              Node highestNode = (Node)newGroupFamilyParentNodes.get(0);
              for (; highestNode != null;) {
                final Node currentHighestParent = (Node)groupMemberMap.getObject(originalParentIdDP.getObject(highestNode));

                boolean foundNewSmaller = false;
                Node iteratedNode = (Node)newGroupFamilyParentNodes.get(i);
                for (; iteratedNode != null;) {
                  Node iteratedNodeParent = (Node)groupMemberMap.getObject(originalParentIdDP.getObject(iteratedNode));
                  if (iteratedNodeParent == currentHighestParent) {
                    if (newGroupFamilyParentNodes.get(0) != highestNode) {
                      for (int j = 0; j < i; ++j) {
                        newGroupFamilyParentNodes.set(j, highestNode);
                      }
                    }
                    newGroupFamilyParentNodes.set(i, iteratedNode);
                    foundNewSmaller = true;
                    break;
                  }

                  iteratedNode = iteratedNodeParent;
                }

                if (!foundNewSmaller) {
                  for (int j = 0; j < i; ++j) {
                    newGroupFamilyParentNodes.set(j, highestNode);
                  }
                  highestNode = currentHighestParent;
                } else break;
              }
            }

            // create sub groups
            for (int i = 0; i < newGroupFamilyParentNodes.size(); ++i) {
              // Every chosen ancestor is re-parented under the new top group, and the top group
              // itself takes the old common parent. This inserts one extra nesting level.
              intermediateParentIDMap.put(newGroupFamilyParentNodes.get(i), intermediateTopGroupNodeId);
            }

            // link new group node and hide it
            intermediateParentIDMap.put(intermediateTopGroupNode, originalParentIdDP.getObject(newGroupFamilyParentNodes.get(0)));
            groupHider.hideNode(intermediateTopGroupNode);
          }
        } else {
          // remove group tagging for this node
          intermediateGroupMap.putBoolean(currentNode, false);

          intermediateParentIDMap.put(currentNode, originalParentIdDP.getObject(currentNode));
          intermediateNodeIDMap.put(currentNode, originalNodeIdDP.getObject(currentNode));
        }
      }
      groupCreator.finish();
    }

    // runs the core layouter while the hidden group nodes are visible
    final AbstractLayouter actualFamilyLayouter = new AbstractLayouter(getCoreLayouter()) {
      public boolean canLayout(final LayoutGraph graph1) {
        return true;
      }

      // The group nodes stay hidden for the rest of the layout. They are shown and the
      // intermediate group providers registered only while the core layouter runs, then hidden and
      // unregistered again.
      public void doLayout(final LayoutGraph graph) {
        // unhide the hidden group nodes
        final NodeList dummyNodes = new NodeList(groupHider.hiddenNodes());
        groupHider.unhideAll();

        // set the intermediate groups
        if (originalGroupDP != null) {
          graph.addDataProvider(DpKeys.GROUP_DPKEY, intermediateGroupMap);
          graph.addDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, intermediateParentIDMap);
          graph.addDataProvider(DpKeys.NODE_ID_DPKEY, intermediateNodeIDMap);
        }

        // calls the core layouter
        doLayoutCore(graph);

        // hide the group nodes again
        groupHider.hideNodeList(dummyNodes);

        // restore
        graph.removeDataProvider(DpKeys.GROUP_DPKEY);
        graph.removeDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
        graph.removeDataProvider(DpKeys.NODE_ID_DPKEY);
      }
    };

    final LayouterMultiplexer familyPlacerGroups = new LayouterMultiplexer();
    familyPlacerGroups.setCoreLayouter(actualFamilyLayouter);
    final PolicyState groupLayouter = new PolicyState(familyPlacerGroups);
    // The finally block undoes every temporary change, even when the layout throws: hidden nodes,
    // intermediate providers and group nodes, family maps, the original providers, and hidden
    // inter-group edges.
    try {
      groupLayouter.doLayout(graph);
    } finally {
      // unhide the group nodes again
      groupHider.unhideAll();

      // remove intermediate group data providers again
      graph.removeDataProvider(DpKeys.GROUP_DPKEY);
      graph.removeDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
      graph.removeDataProvider(DpKeys.NODE_ID_DPKEY);
      if (intermediateGroupNodes != null) {
        for (int i = 0; i < intermediateGroupNodes.size(); ++i) {
          graph.removeNode((Node)intermediateGroupNodes.get(i));
        }
      }

      //remove data providers used
      cleanupMaps(graph);

      // reset group nodes
      if (originalGroupDP != null) {
        graph.addDataProvider(DpKeys.GROUP_DPKEY, originalGroupDP);
      }
      if (originalParentIdDP != null) {
        graph.addDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, originalParentIdDP);
      }
      if (originalNodeIdDP != null) {
        graph.addDataProvider(DpKeys.NODE_ID_DPKEY, originalNodeIdDP);
      }

      // The inter-group edges become visible again only after the group nodes are back, so that
      // both of their ends exist.
      pendingGroupHider.unhideAll();
    }
    
    // reroute the marked edges
    if (restoreEdgeRoutes != null) {
      // Only the marked inter-group edges are rerouted, now with all nodes in their final
      // positions.
      graph.addDataProvider(OrthogonalSegmentDistributor.AFFECTED_EDGES_KEY, restoreEdgeRoutes);
      final OrthogonalEdgeRouter edgeRouter = new OrthogonalEdgeRouter();
      edgeRouter.setSelectedEdgesKey(OrthogonalSegmentDistributor.AFFECTED_EDGES_KEY);
      try {
        edgeRouter.doLayout(graph);
      } finally {
        // remove used data providers again
        graph.removeDataProvider(OrthogonalSegmentDistributor.AFFECTED_EDGES_KEY);
        graph.disposeEdgeMap(restoreEdgeRoutes);
      }
    }
  }

  /**
   * Initializes edge ports and port constraints and registers the data
   * providers used by the core layouter.
   *
   * @param graph the graph to initialize.
   * @param familyPlacer the layouter that is responsible for placing the
   * members of each family group.
   */
  private void assignEdgeStyles(final LayoutGraph graph,
                                final LayouterKeys familyPlacer)
  {
    // create data providers for different edge styles
    final DataProvider familyTypeDP = graph.getDataProvider(FAMILY_TYPE_KEY);
    familyEdgeLabels = graph.createEdgeMap();
    parentEdgeLabels = graph.createEdgeMap();
    sourcePortStyles = graph.createEdgeMap();
    targetPortStyles = graph.createEdgeMap();

    if ((getCoreLayouter() instanceof IncrementalHierarchicLayouter) &&
        (familyLayoutMode != MODE_NONE))
    {
      spouseEdgeRouter = ((IncrementalHierarchicLayouter)getCoreLayouter()).createSequenceConstraints(graph);
    }

    // create node groups to layout each family
    collectFamilyGroups(graph, familyPlacer);

    for (NodeCursor nodes = graph.nodes(); nodes.ok(); nodes.next()) {
      final Node currentNode = nodes.node();

      if (FAMILY_TYPE.equals(familyTypeDP.getObject(currentNode))) {
        Node previousParent = null;

        // previousParent is fixed to the first parent, so at most one ordering constraint is
        // created per family, between its first and second parent.
        for (EdgeCursor family = currentNode.outEdges(); family.ok();
             family.next())
        {
          final Node currentParent = family.edge().getTarget();
          if (previousParent == null) previousParent = currentParent;

          // place the edge ends at the node borders
          graph.setSourcePort(family.edge(),
                  new Point(0.0, graph.getNodeRealizer(family.edge().getSource()).getHeight() / 2.0d));
          graph.setTargetPort(family.edge(),
                      new Point(0.0, -graph.getNodeRealizer(family.edge().getTarget()).getHeight() / 2.0d));

          sourcePortStyles.put(family.edge(), PortConstraint.forSideAndStrength((byte) 2, true));
          targetPortStyles.put(family.edge(), PortConstraint.forSideAndStrength((byte) 1, true));

          // order the parents of the family according to the family layout mode
          if ((spouseEdgeRouter != null) &&
              (previousParent != currentParent))
          {
            // In MODE_THIRD and MODE_FOURTH, a male second parent is ordered after the first
            // parent. In the other modes a male second parent is ordered before it, and the
            // reverse holds for a parent that is not male.
            if (((familyLayoutMode == MODE_FOURTH) ||
                 (familyLayoutMode == MODE_THIRD)) !=
                MALE_TYPE.equals(familyTypeDP.getObject(currentParent)))
            {
              spouseEdgeRouter.placeBefore(previousParent, currentParent);
              if (debugFlag)
                spouseEdgeRouter.placeAfter(previousParent, currentParent);
            } else
              spouseEdgeRouter.placeAfter(previousParent, currentParent);
          }
        }

        // define name for current node's cluster group to achieve alignment of
        // family nodes
        final String clusterGroupName = "CG" + currentNode.index();

        final ArrayList previousFamilyNodes = new ArrayList();
        for (EdgeCursor clusterEdges = currentNode.outEdges();
             clusterEdges.ok(); clusterEdges.next())
        {
          final Edge currentClusterEdge = clusterEdges.edge();
          familyEdgeLabels.put(currentClusterEdge, clusterGroupName);

          // only the first edge to each family group of the parents gets the
          // second label
          final Object parentFamily = nodeFamilyMap.getObject(currentClusterEdge.getTarget());
          if ((parentFamily == null) ||
              (previousFamilyNodes.indexOf(parentFamily) == -1))
          {
            parentEdgeLabels.put(currentClusterEdge, clusterGroupName);
            if (parentFamily != null)
              previousFamilyNodes.add(parentFamily);
          }
        }
      }
    }

    // associate data providers with graph
    graph.addDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY, familyEdgeLabels);
    graph.addDataProvider(PortConstraintKeys.TARGET_GROUP_KEY, parentEdgeLabels);
    graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourcePortStyles);
    graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetPortStyles);
  }

  /**
   * Collects nodes into family groups and creates additional data providers
   * that are used for internal tasks.
   *
   * @param graph the graph
   * @param layouter the layouter that places the members of each group
   */
  private void collectFamilyGroups(final LayoutGraph graph,
                                   final LayouterKeys layouter)
  {
    final DataProvider familyTypeDP = graph.getDataProvider(FAMILY_TYPE_KEY);

    // initially, all nodes are unvisited
    visitedNodes = new boolean[graph.nodeCount()];
    nodeBounds = graph.createNodeMap();
    familyGroups = new ArrayList();
    final ArrayList familyGroupNames = new ArrayList();
    groupRoots = new NodeList();
    nodeLayouters = graph.createNodeMap();
    nodeIdLabels = graph.createNodeMap();
    groupNodeFlags = graph.createNodeMap();
    nodeFamilyMap = graph.createNodeMap();

    // to make sure every node is counted exactly once, all found nodes are
    // marked as visited
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      // A node already visited gives an empty list, which the size check below skips. This way
      // each node joins exactly one group.
      final NodeList familyNodeList = new NodeList();
      final Node currentNode = nc.node();
      nodeIdLabels.put(currentNode, "n" + currentNode.index());

      // detect whether current node is a family node
      final boolean treatAsFamily =
          FAMILY_TYPE.equals(familyTypeDP.getObject(currentNode));

      // add node and all nodes related to it into a group
      if (treatAsFamily) {
        collectFamilyNodes(currentNode, familyNodeList);
        if (debugFlag) collectIndividualNodes(currentNode, familyNodeList);
      } else
        collectIndividualNodes(currentNode, familyNodeList);

      // build a list of node groups out of a plain node list
      final ArrayList ordered = new ArrayList();
      // The full list is added first, and buildGroupOrder then splits sub groups off from it in
      // place. The group registered for the outer family therefore holds only the nodes left after
      // splitting.
      ordered.add(familyNodeList);
      buildGroupOrder(familyNodeList, ordered);

      for (int i = 0, n = ordered.size(); i < n; ++i) {
        final NodeList current = (NodeList)ordered.get(i);

        // skip groups with a single node
        if (current.size() <= 1) continue;

        // build the group name out of the node indices
        final StringBuffer familyName = new StringBuffer("GN");
        for (int j = 0, m = current.size(); j < m; ++j) {
          familyName.append(String.valueOf(((Node)current.get(j)).index()));
          familyName.append('/');
        }
        familyGroupNames.add(familyName.toString());
        familyGroups.add(current);
      }
    }

    // create a group node for every family group
    for (int i = 0; i < familyGroups.size(); ++i) {
      // A single bounds object is handed to every member and to the group node. The group bounds
      // are computed from the group node's entry.
      final Margins bounds = new Margins(0.0, 0.0, 0.0, 0.0);
      final Node rootNode = graph.createNode();
      final NodeList nodes = (NodeList)familyGroups.get(i);
      groupRoots.add(rootNode);

      if (debugFlag) return;

      // assign the group name, the layouter and the shared insets to every member
      for (int j = 0; j < nodes.size(); ++j) {
        final Node currentNode = (Node)nodes.get(j);
        nodeFamilyMap.put(currentNode, familyGroupNames.get(i));
        nodeLayouters.put(currentNode, layouter);
        nodeBounds.put(currentNode, bounds);
      }
      nodeBounds.put(rootNode, bounds);

      groupNodeFlags.putBoolean(rootNode, true);
      nodeIdLabels.put(rootNode, familyGroupNames.get(i));
    }

    //storing a DataProvider that assigns every individual to an id for placing
    //them in a group later
    graph.addDataProvider(DpKeys.NODE_ID_DPKEY, nodeIdLabels);
    graph.addDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, nodeFamilyMap);
    graph.addDataProvider(DpKeys.GROUP_DPKEY, groupNodeFlags);
    graph.addDataProvider(DpKeys.GROUP_NODE_INSETS_DPKEY, nodeBounds);
    graph.addDataProvider(LayouterMultiplexer.LAYOUTER_DPKEY, nodeLayouters);
  }

  /**
   * Collects a family node and, recursively, its parents into one result
   * set.
   * This method is a mutually recursive call with
   * {@link #collectIndividualNodes(Node, NodeList)}.
   *
   * @param family the node to be added into the result list
   * @param result the result set that contains all nodes found in every
   * recursive step
   */
  private void collectFamilyNodes(final Node family, final NodeList result)
  {
    final DataProvider familyTypeDP = family.getGraph().getDataProvider(FAMILY_TYPE_KEY);
    if (!FAMILY_TYPE.equals(familyTypeDP.getObject(family))) {
      // Reaching an individual's child that is not a family node means two individuals are linked
      // directly, which the model does not allow.
      throw new GraphStructureException("Direct link between two individuals");
    }

    // Visited nodes end the recursion, so cycles and shared relatives do not loop or get added
    // twice.
    if (visitedNodes[family.index()]) return;

    // add current node into result
    result.add(family);
    visitedNodes[family.index()] = true;

    //go through all parent nodes
    int parentCount = 0;
    for (NodeCursor parents = family.predecessors(); parents.ok(); parents.next())
    {
      // collect all parent nodes into one result set
      collectIndividualNodes(parents.node(), result);

      ++parentCount;
      // The check runs after the third parent has already been visited and added to the result.
      if (parentCount > 2) {
        throw new GraphStructureException("Family node has more than two parent nodes");
      }
    }
  }

  /**
   * Collects an individual and, recursively, its family nodes into one
   * result set.
   * This method is a mutually recursive call with
   * {@link #collectFamilyNodes(Node, NodeList)}.
   *
   * @param individual the node to be added into the result list
   * @param result the result set that contains all nodes found in every
   * recursive step
   */
  private void collectIndividualNodes(final Node individual, final NodeList result)
  {
    final DataProvider familyTypeDP = individual.getGraph().getDataProvider(FAMILY_TYPE_KEY);
    if (FAMILY_TYPE.equals(familyTypeDP.getObject(individual))) {
      throw new GraphStructureException("Direct link between two family nodes");
    }

    if (visitedNodes[individual.index()]) return;

    //add current node into result
    result.add(individual);
    visitedNodes[individual.index()] = true;

    //go through all child nodes
    for (NodeCursor children = individual.successors(); children.ok(); children.next()) {
      collectFamilyNodes(children.node(), result);
    }
  }

  /**
   * Recursively splits a group into nested groups: the first child of a
   * family node in the group is moved with its related nodes into a sub
   * group.
   *
   * @param current the current group to be split
   * @param result receives the sub groups that were created
   */
  private void buildGroupOrder(final NodeList current, final ArrayList result)
  {
    // find the first family node with a child in this group
    int firstFamily = -1, firstChild = -1;
    for (int i = 0; i < current.size(); ++i) {
      final Node node = (Node)current.get(i);
      final boolean nodeIsFamily =
          FAMILY_TYPE.equals(node.getGraph().getDataProvider(FAMILY_TYPE_KEY).getObject(node));

      // check whether a family node has children in this group
      if (nodeIsFamily) {
        for (NodeCursor childC = node.successors(); childC.ok(); childC.next()) {
          // firstChild ends up as the list index of the first child of this family node that is in
          // the group, or -1 if none is.
          firstChild = current.indexOf(childC.node());
          if (debugFlag) break;
          if (firstChild > -1) break;
        }

        // check if a child was found for this family node
        if (firstChild > -1) {
          firstFamily = i;
          break;
        }
      }
    }

    // no child found, do not do further actions
    if (firstFamily == -1) return;

    // new subgroup of the child and its related nodes
    final NodeList subGroup = new NodeList();

    final Node firstFamilyNode = (Node)current.get(firstFamily);
    final Node firstChildNode = (Node)current.get(firstChild);
    Node lastChild = null;

    current.remove(firstChildNode);
    subGroup.add(firstChildNode);
    for (NodeCursor childC = firstChildNode.successors(); childC.ok(); childC.next()) {
      final Node qChildNode = childC.node();
      current.remove(qChildNode);
      subGroup.add(qChildNode);
      for (NodeCursor parentC = qChildNode.predecessors(); parentC.ok(); parentC.next()) {
        final Node qParentNode = parentC.node();
        if (qParentNode != firstChildNode) {
          // check whether the other parent is reachable when avoiding
          // firstFamilyNode
          if (isReachableAvoiding(qChildNode, qParentNode, firstFamilyNode, firstChildNode)) {
            collectConnected(qChildNode, current, subGroup);
            if (debugFlag) lastChild = qChildNode;
          } else
            lastChild = qChildNode;
        }
      }
    }

    // reset the ports and port constraints of the edges at the last family
    // node that do not start at the first child
    final EdgeCursor lastOutEdges = (lastChild != null) ? lastChild.inEdges() : null;
    for (; lastOutEdges != null && lastOutEdges.ok(); lastOutEdges.next()) {
      final Edge outEdge = lastOutEdges.edge();
      if (outEdge.getSource() != firstChildNode) {
        final LayoutGraph graph = (LayoutGraph)firstChildNode.getGraph();
        graph.setSourcePort(outEdge, new Point(0.0, 0.0));
        graph.setTargetPort(outEdge, new Point(0.0, 0.0));
        sourcePortStyles.put(outEdge, PortConstraint.forSideAndStrength((byte) 0, true));
        targetPortStyles.put(outEdge, PortConstraint.forSideAndStrength((byte) 0, true));
      }
      if (debugFlag) break;
    }

    // do same processing for both groups and append to result list
    buildGroupOrder(current, result);
    buildGroupOrder(subGroup, result);
    result.add(subGroup);
  }

  /**
   * Walks from <code>target</code> through its family nodes other than
   * <code>sourceNode</code>. Returns <code>false</code> as soon as
   * <code>family</code> is met, <code>true</code> as soon as
   * <code>child</code> is met as a parent of such a family node, and
   * recurses into the other parents otherwise.
   *
   * @param sourceNode the family node we came from
   * @param target the individual to start from
   * @param family the family node that must not be reached
   * @param child the individual that ends the search successfully
   *
   * @return <code>false</code> if <code>family</code> was reached first,
   * <code>true</code> otherwise
   */
  private boolean isReachableAvoiding(final Node sourceNode, final Node target,
                                      final Node family, final Node child)
  {
    return isReachableAvoiding(sourceNode, target, family, child, new NodeList());
  }

  private boolean isReachableAvoiding(final Node sourceNode, final Node target,
                                      final Node family, final Node child,
                                      final NodeList visited)
  {
    if (visited.indexOf(target) != -1) return true;
    visited.add(target);
    for (NodeCursor cc = target.successors(); cc.ok(); cc.next()) {
      final Node childNode = cc.node();
      // The walk does not go back through the family node it came from. Reaching the forbidden
      // family node fails the whole search, and meeting the target child ends it with success.
      if (childNode == sourceNode) continue;
      if (childNode == family) return false;
      for (NodeCursor pc = childNode.predecessors(); pc.ok(); pc.next()) {
        final Node parentNode = pc.node();
        if (parentNode == target) continue;
        if (parentNode == child) return true;
        if (!isReachableAvoiding(childNode, parentNode, family, child, visited)) {
          return false;
        }
        if (debugFlag) break;
      }
      if (debugFlag) break;
    }
    return true;
  }

  /**
   * Moves all nodes connected to the current node from the large group into
   * the sub group.
   *
   * @param current the node at which we are currently iterating
   * @param largeGroup the large group
   * @param subGroup the sub group that receives the nodes
   */
  private void collectConnected(final Node current, final NodeList largeGroup,
                                final NodeList subGroup)
  {
    for (NodeCursor pc = current.predecessors(); pc.ok(); pc.next()) {
      final Node parent = pc.node();
      // Only nodes still in the large group move, which also stops the recursion on cycles.
      if (largeGroup.indexOf(parent) >= 0) {
        largeGroup.remove(parent);
        subGroup.add(parent);
        for (NodeCursor childC = parent.successors(); childC.ok(); childC.next()) {
          final Node child = childC.node();
          if (largeGroup.indexOf(child) > -1) {
            largeGroup.remove(child);
            subGroup.add(child);
            collectConnected(child, largeGroup, subGroup);
          }
        }
      }
    }
  }

  /**
   * Removes all data providers and temporary nodes.
   *
   * @param graph the graph to reset
   */
  private void cleanupMaps(final LayoutGraph graph)
  {
    if (familyEdgeLabels != null) {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
      graph.disposeEdgeMap(familyEdgeLabels);
      familyEdgeLabels = null;
    }
    if (parentEdgeLabels != null) {
      graph.removeDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
      graph.disposeEdgeMap(parentEdgeLabels);
      parentEdgeLabels = null;
    }

    if (sourcePortStyles != null) {
      graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
      graph.disposeEdgeMap(sourcePortStyles);
      sourcePortStyles = null;
    }
    if (targetPortStyles != null) {
      graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
      graph.disposeEdgeMap(targetPortStyles);
      targetPortStyles = null;
    }

    if (nodeBounds != null) {
      graph.removeDataProvider(DpKeys.GROUP_NODE_INSETS_DPKEY);
      graph.disposeNodeMap(nodeBounds);
      nodeBounds = null;
    }
    if (nodeLayouters != null) {
      graph.removeDataProvider(LayouterMultiplexer.LAYOUTER_DPKEY);
      graph.disposeNodeMap(nodeLayouters);
      nodeLayouters = null;
    }
    if (nodeIdLabels != null) {
      graph.removeDataProvider(DpKeys.NODE_ID_DPKEY);
      graph.disposeNodeMap(nodeIdLabels);
      nodeIdLabels = null;
    }
    if (nodeFamilyMap != null) {
      graph.removeDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
      graph.disposeNodeMap(nodeFamilyMap);
      nodeFamilyMap = null;
    }
    if (groupNodeFlags != null) {
      graph.removeDataProvider(DpKeys.GROUP_DPKEY);
      graph.disposeNodeMap(groupNodeFlags);
      groupNodeFlags = null;
    }

    // groupRoots is filled in step with familyGroups, so the same index finds the temporary group
    // node to remove.
    if (familyGroups != null) {
      for (int i = 0; i < familyGroups.size(); ++i) {
        graph.removeNode((Node)groupRoots.get(i));
        if (debugFlag) return;
      }
    }
    // Spouse ordering constraints exist only when a family layout mode was set with the default
    // core layouter type. They are released here and not reused across calls.
    if (spouseEdgeRouter != null) {
      spouseEdgeRouter.dispose();
      spouseEdgeRouter = null;
    }
  }

  /**
   * A layouter that places the individuals and family nodes of one family
   * group and routes the edges between them.
   */
  private class FamilyPlacer implements LayouterKeys
  {
    public boolean canLayout(final LayoutGraph graph)
    {
      return true;
    }

    /**
     * Places the members of a single family group.
     *
     * @param graph the graph that contains one family group.
     */
    public void doLayout(final LayoutGraph graph)
    {
      // A group with a single node needs no placement. Such groups are not created by
      // collectFamilyGroups, but this early return handles any that come through.
      if (graph.nodeCount() == 1) return;
      if (alignSpouses && graph.nodeCount() == 2) {
        // one individual and one family node: place the family node below
        Node firstNode = null, secondNode = null;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
          final Node node = nc.node();
          if (!FAMILY_TYPE.equals(graph.getDataProvider(FAMILY_TYPE_KEY).getObject(node))) {
            firstNode = node;
            if (debugFlag) {
              secondNode = node;
            }
          } else
            secondNode = node;
          if ((firstNode != null) &&
              (secondNode != null))
          {
            break;
          }
        }
        if ((firstNode != null) &&
            (secondNode != null))
        {
          final NodeLayout firstIndividual = graph.getNodeRealizer(firstNode);
          final NodeLayout secondIndividual = graph.getNodeRealizer(secondNode);
          // The individual is centred on x = 0 with its top at y = 0. The family node is centred
          // below it, one levelSpacing below the individual's bottom.
          firstIndividual.setLocation(-firstIndividual.getWidth() / 2.0d, 0.0);
          secondIndividual.setLocation(-secondIndividual.getWidth() / 2.0d,
                             firstIndividual.getHeight() + levelSpacing);

          // reset the edges of the family node
          for (EdgeCursor ec = secondNode.inEdges(); ec.ok(); ec.next()) {
            final EdgePath edgePath = graph.getEdgePath(ec.edge());
            edgePath.clear();
            edgePath.setSourcePoint(new Point(0.0, 0.0));
            edgePath.setTargetPoint(new Point(0.0, 0.0));
          }
          final Margins bounds = (Margins)nodeBounds.getObject(groupNodeOf(firstNode));
          // The bottom inset grows by the family node's height plus levelSpacing. A negative value
          // is written here, so this relies on how the group layouter treats the sign of the
          // insets.
          final Margins newRectangle = new Margins(bounds.top, bounds.left,
                                               -levelSpacing - graph.getNodeRealizer(secondNode).getHeight(),
                                               bounds.right);
          nodeBounds.put(groupNodeOf(firstNode), newRectangle);
          return;
        }
      }

      // list of ordering --> influences edge crossings
      final NodeList parents = new NodeList();
      final NodeList orderedList = new NodeList();
      final NodeList groupNodes = new NodeList();
      Node mostChildrenNode = null;
      int mostChildren = 0;
      for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        final Node node = nc.node();
        if (!FAMILY_TYPE.equals(graph.getDataProvider(FAMILY_TYPE_KEY).getObject(node))) {
          parents.add(node);
          if (debugFlag) groupNodes.add(node);
        } else
          groupNodes.add(node);
      }

      // select the individual with the most family nodes
      for (int i = 0; i < parents.size(); ++i) {
        final Node node = (Node)parents.get(i);
        // Only an individual with strictly more family nodes replaces the current choice, so on a
        // tie the first one found is kept. If no individual has a family node, mostChildrenNode
        // stays null and is added to the order as null.
        final int currentChildren = node.successors().size();
        if (currentChildren > mostChildren) {
          mostChildren = node.successors().size();
          mostChildrenNode = node;
        }
      }

      // start the order with this individual
      parents.remove(mostChildrenNode);
      orderedList.add(mostChildrenNode);
      orderSubtree(parents, groupNodes, orderedList, mostChildrenNode);

      // arrange absolute node positions by iterating on ordered nodes
      final NodeList placedGroups = new NodeList();
      final NodeList unplacedNodes = new NodeList();
      final ArrayList rowIDs = new ArrayList();
      int currentXPos = 0;
      double minRowHeight = Double.MAX_VALUE, maxRowHeight = 0;

      for (int i = 0; i < orderedList.size(); ++i) {
        final Node currentNode = (Node)orderedList.get(i);
        final NodeLayout currentLayout = graph.getNodeRealizer(currentNode);

        final boolean isFamily =
            FAMILY_TYPE.equals(graph.getDataProvider(FAMILY_TYPE_KEY).getObject(currentNode));
        if (isFamily) {
          placedGroups.add(currentNode);
          rowIDs.add(new Integer(i));

          // A family node is shifted right by half the spare spacing, or by at least a quarter of
          // its own width. It then reserves 1.5 times its width, or nodeSpacing if that is larger.
          // This is the room the directly routed edges bend through.
          currentLayout.setLocation(currentXPos +
                          Math.max(0.5 * (nodeSpacing - currentLayout.getWidth()),
                                   0.25 * currentLayout.getWidth()),
                          -0.5 * currentLayout.getHeight());
          // Positions are truncated to int after every step, so fractional widths add up with
          // rounding loss.
          currentXPos =
              (int) (currentXPos + Math.max(1.5 * currentLayout.getWidth(), nodeSpacing));
        } else {
          unplacedNodes.add(currentNode);
          minRowHeight =
              Math.min(currentLayout.getHeight(), minRowHeight);
          maxRowHeight =
              Math.max(currentLayout.getHeight(), maxRowHeight);
          // Individuals are centred vertically on y = 0 and packed side by side with no gap.
          // Family nodes in between provide the horizontal spacing.
          currentLayout.setLocation(currentXPos, -0.5 * currentLayout.getHeight());
          currentXPos = (int) (currentXPos + currentLayout.getWidth());
        }
      }

      // align the individuals vertically
      if (alignment != ALIGN_CENTER) {
        for (int i = 0; i < unplacedNodes.size(); ++i) {
          final NodeLayout currentLayout =
              graph.getNodeRealizer((Node)unplacedNodes.get(i));
          if (alignment == ALIGN_RIGHT) {
            // In ALIGN_RIGHT mode the bottom edges of all individuals line up. In ALIGN_LEFT mode
            // the top edges line up at the level of the shortest individual's top.
            currentLayout.setLocation(currentLayout.getX(),
                            -(currentLayout.getHeight() - 0.5d * minRowHeight));
            if (debugFlag) {
              currentLayout.setLocation(currentLayout.getX(), -(0.5d * minRowHeight));
            }
          } else currentLayout.setLocation(currentLayout.getX(), -(0.5d * minRowHeight));
        }
      }

      // decide which family nodes need an own row; route the others directly
      int compactRowOffset = -2;
      final int[] rowDemand = new int[orderedList.size()];
      for (int i = 0; i < placedGroups.size(); ++i) {
        final Node currentNode = (Node)placedGroups.get(i);
        final int currentRowID = ((Integer)rowIDs.get(i)).intValue();
        boolean needsNewRow =
            (compactRows || (currentRowID == compactRowOffset + 1 && rowDemand[compactRowOffset] == 0));
        if (!needsNewRow) {
          for (NodeCursor parentC = currentNode.predecessors(); parentC.ok(); parentC.next()) {
            // A family node whose parent sits more than two positions away in the order cannot be
            // reached by a short direct route, so it is moved to a row of its own; neighbours at
            // distance one or two keep the direct routing below.
            final int row = Math.abs(orderedList.indexOf(parentC.node()) - currentRowID);
            if (row > 2) {
              needsNewRow = true;
              break;
            }
          }
        }
        if (needsNewRow) {
          rowDemand[currentRowID] = 1;
        } else {
          // route the edges of the family node directly
          final Point intersection = new Point(0.0, 0.0);
          for (EdgeCursor ec = currentNode.inEdges(); ec.ok(); ec.next()) {
            final Edge currentEdge = ec.edge();
            final EdgePath edgePath = graph.getEdgePath(currentEdge);
            edgePath.clear();

            if (alignment != ALIGN_CENTER) {
              final NodeLayout sourceLayout = graph.getNodeRealizer(currentEdge.getSource());
              graph.setSourcePoint(currentEdge, new Point(
                  sourceLayout.getX() + sourceLayout.getWidth() / 2.0, 0.0));
            } else
              edgePath.setSourcePoint(intersection);
            edgePath.setTargetPoint(intersection);
          }
          // The directly routed family node is removed from both parallel lists, and i is
          // decremented so that the next entry is not skipped. After this loop, placedGroups and
          // rowIDs hold only the family nodes that got their own row.
          placedGroups.remove(i);
          rowIDs.remove(i);
          --i;
        }
        // This is the position of the node just examined, whether it got a row or not, and the
        // next iteration reads it back in the adjacent-node test.
        compactRowOffset = currentRowID;
      }

      // lowestFamilyY is the bottom border of the individuals' row under the current alignment.
      // Family nodes in own rows are placed relative to it.
      double lowestFamilyY = 0.5 * maxRowHeight;
      if (alignment == ALIGN_RIGHT) {
        lowestFamilyY = 0.5d * minRowHeight;
      } else if (alignment == ALIGN_LEFT) {
        lowestFamilyY = maxRowHeight - 0.5d * minRowHeight;
      }
      double lowestPlacedY = lowestFamilyY;

      for (int i = 0; i < placedGroups.size(); ++i) {
        final Node currentNode = (Node)placedGroups.get(i);
        final int currentRowID = ((Integer)rowIDs.get(i)).intValue();

        int pathLength = 0;

        // the number of rows needed between the family node and its parents
        for (NodeCursor parentC = currentNode.predecessors(); parentC.ok(); parentC.next()) {
          final int currentParentID = orderedList.indexOf(parentC.node());
          final int parentRowID = currentParentID;
          int rowEdges = 0;
          // The rows counted are those between the family node's position and its parent's
          // position, both included. For example, with its own row at position 4, a parent at
          // position 2 and another own row at position 3, the count is 2, so the family node moves
          // one extra level down.
          for (int j = Math.min(currentRowID, parentRowID);
               j <= Math.max(currentRowID, parentRowID); ++j)
          {
            rowEdges += rowDemand[j];
          }
          pathLength = Math.max(rowEdges, pathLength);
        }

        final NodeLayout currentLayout = graph.getNodeRealizer(currentNode);
        // With pathLength 1 the family node sits levelSpacing below lowestFamilyY. Each further
        // own row on its way down adds one node height plus levelSpacing: with height 20, spacing
        // 10 and pathLength 3, it sits 10 + 30 * 2 = 70 below lowestFamilyY.
        final double descendingFamilyY =
            lowestFamilyY + levelSpacing +
            (currentLayout.getHeight() + levelSpacing) * (pathLength - 1);
        currentLayout.setLocation(currentLayout.getX(), descendingFamilyY);

        lowestPlacedY =
            Math.max(lowestPlacedY, descendingFamilyY + currentLayout.getHeight());
      }

      // route the edges from the individuals to the family nodes in own rows
      for (int i = 0; i < unplacedNodes.size(); ++i) {
        final Node currentNode = (Node)unplacedNodes.get(i);
        final int currentRowID = orderedList.indexOf(currentNode);

        int edgeCount = 0;

        final EdgeList familyEdges = new EdgeList();
        for (EdgeCursor fc = currentNode.outEdges();
             fc.ok(); fc.next())
        {
          final Edge currentEdge = fc.edge();
          final int parentRowID = orderedList.indexOf(currentEdge.getTarget());
          if (rowDemand[parentRowID] > 0) {
            familyEdges.add(currentEdge);
            ++edgeCount;
          }
        }
        if (edgeCount > 0) {
          // The individual's width is divided into edgeCount + 1 equal gaps, so the ports never
          // sit on its left or right border.
          final double distance = graph.getNodeRealizer(currentNode).getWidth() / (edgeCount + 1);

          final int[] shortestFamilies = new int[familyEdges.size()];
          final double[] positions = new double[familyEdges.size()];

          // compute the horizontal position of every edge at the individual
          for (int j = 0; j < familyEdges.size(); ++j) {
            shortestFamilies[j] = orderedList.indexOf(
                ((Edge)familyEdges.get(j)).getTarget()) - currentRowID;

            // Family nodes to the right are shifted by twice the list size. This makes every
            // right-hand target rank below every left-hand one in the position comparison, while
            // keeping the order within each side.
            if (shortestFamilies[j] > 0) {
              shortestFamilies[j] -= orderedList.size() * 2;
            }

            // Each edge starts at one slot and is pushed one slot right for every earlier edge
            // that ranks above it. Earlier edges that rank below it are pushed right instead. With
            // a width of 90 and two edges, the slot is 30, so the ports land at 30 and 60.
            positions[j] = distance;
            for (int k = 0; k < j; ++k) {
              if (shortestFamilies[j] > shortestFamilies[k]) {
                positions[k] += distance;

                if (debugFlag) {
                  positions[j] += distance;
                }
              } else positions[j] += distance;
            }
          }

          // place all edges
          for (int j = 0; j < familyEdges.size(); ++j) {
            final Edge targetEdge = (Edge)familyEdges.get(j);
            final EdgePath edgePath = graph.getEdgePath(targetEdge);
            edgePath.clear();
            edgePath.setTargetPoint(new Point(0.0, 0.0));

            final double edgePlace = positions[j];
            final NodeLayout familyLayout = graph.getNodeRealizer(targetEdge.getTarget());
            final double familyY = familyLayout.getY() + familyLayout.getHeight() / 2.0d;

            final NodeLayout parentLayout = graph.getNodeRealizer(currentNode);
            // The first bend drops straight down from the port on the individual's bottom side,
            // and the second bend is at the family node's centre height. This makes the edge enter
            // the family node horizontally.
            edgePath.setSourcePoint(new Point(edgePlace - parentLayout.getWidth() / 2.0,
                                 0.0));
            edgePath.addPoint(parentLayout.getX() + edgePlace, familyY);
          }
        }
      }

      // extend the group insets by the rows below the individuals
      final Node groupNode = groupNodeOf((Node)unplacedNodes.get(0));
      Margins currentBounds = (Margins)nodeBounds.getObject(groupNode);
      // These values are read before the null test below, so a group without stored insets fails
      // here.
      double familyCenterX = currentBounds.top;
      double familyCenterY = currentBounds.bottom;
      if (currentBounds != null) {
        if (alignment == ALIGN_CENTER)
          familyCenterX = (lowestPlacedY - lowestFamilyY);
        else if (alignment == ALIGN_RIGHT)
          familyCenterY = (lowestFamilyY - lowestPlacedY);
      }
      // The height of the rows below the individuals is added to the top inset with center
      // alignment and taken off the bottom inset with right alignment, so that the group node is
      // aligned in its layer at the individuals' row.
      nodeBounds.put(groupNode, new Margins(familyCenterX, currentBounds.left, familyCenterY, currentBounds.right));
    }

    /**
     * Returns the group node of the member's family group, whose node id is the group name. The
     * group bounds read the insets of this node.
     */
    private Node groupNodeOf(final Node member)
    {
      final Object familyName = nodeFamilyMap.getObject(member);
      for (int i = 0; i < groupRoots.size(); ++i) {
        if (familyName.equals(nodeIdLabels.getObject(groupRoots.get(i)))) return (Node)groupRoots.get(i);
      }
      return null;
    }

    /**
     * Recursively orders the family nodes of an individual and the other
     * parents of these families around the individual.
     *
     * @param src the individuals not ordered yet
     * @param nodes the family nodes not ordered yet
     * @param root the ordered list of nodes
     * @param currentRoot the individual whose family nodes are ordered
     */
    private void orderSubtree(final NodeList src, final NodeList nodes, final NodeList root, final Node currentRoot)
    {
      // family nodes of currentRoot, sorted by the number of reachable nodes
      final NodeList nextRoots = new NodeList();
      final ArrayList nextRootOrders = new ArrayList();

      for (NodeCursor nc = currentRoot.successors(); nc.ok(); nc.next()) {
        final Node essentialChild = nc.node();
        if (!nodes.remove(essentialChild)) continue;

        // The fresh list holds currentRoot, so the count never walks back through it. Family nodes
        // that reach fewer nodes come first in the sorted order.
        int spannedNodes = countReachable(essentialChild, currentRoot, new NodeList(currentRoot));
        boolean isAdded = false;

        for (int j = 0; j < nextRootOrders.size(); ++j) {
          // The insertion goes before the first entry with a larger count, so equal counts keep
          // their discovery order. The sort is stable and ascending.
          if (((Integer)nextRootOrders.get(j)).intValue() <= spannedNodes)
            continue;
          nextRootOrders.add(j, new Integer(spannedNodes));
          nextRoots.add(j, essentialChild);
          isAdded = true;
          break;
        }

        // append at the end
        if (!isAdded) {
          nextRootOrders.add(new Integer(spannedNodes));
          nextRoots.add(essentialChild);
        }
      }

      // place the family nodes around currentRoot
      final DataProvider familyTypeDP =
          currentRoot.getGraph().getDataProvider(FAMILY_TYPE_KEY);
      boolean rootIsLast = false;
      // If currentRoot is the last placed node and has only one family node, that family node is
      // appended after it instead of being put in front.
      if ((nextRoots.size() == 1) &&
          root.indexOf(currentRoot) == root.size() - 1)
      {
        rootIsLast = true;
      }
      if ((familyLayoutMode == MODE_SECOND) ||
          (familyLayoutMode == MODE_FOURTH))
      {
        // order by gender
        for (int i = 0; i < nextRoots.size(); ++i) {
          if ((familyLayoutMode == MODE_FOURTH) ==
              MALE_TYPE.equals(familyTypeDP.getObject(currentRoot)))
          {
            root.add(nextRoots.get(i));
            if (debugFlag) root.add(0, nextRoots.get(i));
          } else
            root.add(0, nextRoots.get(i));
        }
      } else if ((familyLayoutMode != MODE_NONE) &&
                 (root.size() == 1) && nextRoots.size() == 1)
      {
        if ((familyLayoutMode == MODE_THIRD) ==
            MALE_TYPE.equals(familyTypeDP.getObject(currentRoot)))
        {
          root.add(nextRoots.get(0));
        } else
          root.add(0, nextRoots.get(0));
      } else {
        // alternately place the family nodes before and after currentRoot
        for (int i = root.indexOf(currentRoot),
               j = 0, n = root.indexOf(currentRoot) + 1; j < nextRoots.size();
             ++j, ++n)
        {
          // Family nodes with even index go in front of currentRoot and odd ones behind it.
          // Inserting in front shifts currentRoot right, which n tracks by growing each round. i
          // stays fixed, so each new front entry lands directly before the previous ones.
          if (j % 2 == 0 && !rootIsLast) {
            root.add(i, nextRoots.get(j));
            if (debugFlag) root.add(n, nextRoots.get(j));
          } else
            root.add(n, nextRoots.get(j));
          if (debugFlag) break;
        }
      }

      // place the other parents of the family nodes
      final NodeList spouseRoot = new NodeList();
      for (int i = 0; i < nextRoots.size(); ++i) {
        boolean hasSpouse = false;
        final Node parent = (Node)nextRoots.get(i);
        Node spouse = null;
        for (NodeCursor pc = parent.predecessors(); pc.ok(); pc.next()) {
          spouse = pc.node();
          if (spouse != currentRoot) {
            hasSpouse = true;
            break;
          }
        }
        // The spouse is inserted on the far side of the family node, away from currentRoot. This
        // way each family node sits between its two parents.
        if (src.remove(spouse)) {
          spouseRoot.add(spouse);
          final int parentIndex = root.indexOf(parent);
          final int rootIndex = root.indexOf(currentRoot);
          if (rootIndex > parentIndex) {
            root.add(root.indexOf(parent), spouse);
            if (debugFlag) root.add(root.indexOf(parent) + 1, spouse);
          } else
            root.add(root.indexOf(parent) + 1, spouse);
        } else if (hasSpouse) {
          // spouse already placed: move the family node behind its last parent
          int lastIndex = 0;
          // If the other parent is already ordered, the family node is moved to the largest index
          // of its parents, computed after its own removal. This places it just before that
          // parent.
          root.remove(parent);
          for (NodeCursor spouseC = parent.predecessors(); spouseC.ok(); spouseC.next()) {
            lastIndex =
                Math.max(root.indexOf(spouseC.node()), lastIndex);
          }
          root.add(lastIndex, parent);
        }
      }

      // order subgroups
      for (int i = 0; i < spouseRoot.size(); ++i) {
        orderSubtree(src, nodes, root, (Node)spouseRoot.get(i));
        if (debugFlag) return;
      }
    }

    /**
     * Counts the nodes reachable from <code>currentRoot</code> without going
     * back through <code>priorRoot</code>.
     *
     * @param currentRoot the current iteration root node
     * @param priorRoot the node we came from
     * @param search collects the visited individuals
     * @return the number of reachable nodes
     */
    private int countReachable(final Node currentRoot, final Node priorRoot,
                               final NodeList search)
    {
      // count current
      int result = 1;

      // The search list is shared across the whole recursion, so each individual is counted
      // through at most one path, even when branches meet again.
      for (NodeCursor pc = currentRoot.predecessors(); pc.ok(); pc.next()) {
        final Node parent = pc.node();
        if (parent == priorRoot) continue;
        if (search.indexOf(parent) != -1) continue;
        search.add(parent);

        for (NodeCursor famC = parent.successors(); famC.ok(); famC.next()) {
          final Node childFamily = famC.node();
          if (childFamily == currentRoot) continue;
          result += countReachable(childFamily, parent, search);
          if (debugFlag) break;
        }
        if (debugFlag) break;
      }

      return result;
    }
  }

  /**
   * The node lists of all family groups.
   */
  private ArrayList familyGroups;

  /**
   * One temporary group node for every family group in {@link #familyGroups}.
   */
  private NodeList groupRoots;

  /**
   * Visited state of the nodes while collecting family groups.
   */
  private boolean[] visitedNodes;

  /**
   * Static switch for alternative code paths; toggled on construction while
   * {@link LinkedItemList#debugMode} is set.
   */
  public static boolean debugFlag = false;
}
