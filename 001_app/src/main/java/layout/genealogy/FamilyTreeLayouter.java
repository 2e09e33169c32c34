package layout.genealogy;

import java.util.ArrayList;
import java.util.Iterator;

import app.util.ae;
import app.layout.a2;
import app.layout.aj;
import app.layout.am;
import app.layout.ar;
import app.layout.as;
import app.layout.at;
import app.layout.bd;
import app.layout.bf;
import y.c.c.b;
import y.c.c.c;
import y.c.c.l;
import y.layout.hierarchic.incremental.a1;
import y.layout.hierarchic.incremental.a7;
import y.layout.hierarchic.incremental.k;
import app.layout.ports.ao;
import app.layout.k_2;
import app.layout.orthogonal.d;
import app.layout.o;
import app.graph.ab;
import app.graph.e;
import app.graph.h;
import app.graph.i;
import app.graph.j;
import app.graph.m;
import app.graph.r;
import app.graph.x;
import app.graph.y_2;
import app.graph.z;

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
public class FamilyTreeLayouter extends bd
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
  private j familyEdgeLabels;

  /**
   * Cluster group name of the first edge of a family node to each parent
   * family group.
   */
  private j parentEdgeLabels;

  /**
   * Port constraints for the edge sources.
   */
  private j sourcePortStyles;

  /**
   * Port constraints for the edge targets.
   */
  private j targetPortStyles;

  /**
   * Stores which layouter places the members of a family group.
   */
  private i nodeLayouters;

  /**
   * Node id of every node in the graph.
   */
  private i nodeIdLabels;

  /**
   * Identifies the family group name of every group member.
   */
  private i nodeFamilyMap;

  /**
   * Identifies which nodes are in fact family group nodes.
   */
  private i groupNodeFlags;

  /**
   * Insets of the family groups, shared by all members of a group.
   */
  private i nodeBounds;

  /**
   * The core layouter that arranges the family groups.
   */
  private am coreLayouter;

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
  private a1 spouseEdgeRouter = null;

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
    q(false);
    ((at) a1()).N(12);
    coreLayouter = null;
    if (ab.do_) {
      debugFlag = !debugFlag;
    }
  }

  public am getCoreLayouter()
  {
    if (coreLayouter == null) {
      // create the default core layouter
      final ao sweepHelper = new ao();
      final a7 portConstraint;

      portConstraint = sweepHelper.fl();
      portConstraint.do__3(true);
      portConstraint.int_(60.0d);
      portConstraint.if_(20.0d);

      final k penaltyWeights = sweepHelper.fe();
      // An alignment that is not one of the constants leaves the default weight as it is, but
      // setAlignment already rejects such values.
      switch (alignment) {
        case ALIGN_LEFT:
          penaltyWeights.a(0.0d);
          break;
        case ALIGN_CENTER:
          penaltyWeights.a(0.5d);
          break;
        case ALIGN_RIGHT:
          penaltyWeights.a(1.0d);
          break;
        default:
          break;
      }
      coreLayouter = sweepHelper;
    }
    return coreLayouter;
  }

  public void setCoreLayouter(final am coreLayouter)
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
        (coreLayouter instanceof ao))
    {
      ((ao)coreLayouter).fe().a(alignmentFactor);
    }
    this.alignment = alignment;
  }

  /**
   * Checks whether the family type data provider is registered and whether
   * family nodes and individuals alternate along the edges.
   */
  public boolean c(final bf graph)
  {
    final y.d.k familyTypeDP = graph.if__2(FAMILY_TYPE_KEY);
    if (familyTypeDP == null) {
      return false;
    }

    for (e individuals = graph.b(); individuals.do_(); individuals.if_())
    {
      final y_2 individual = individuals.b();
      final e incidentNodes = individual.new_();
      if (FAMILY_TYPE.equals(familyTypeDP.for_(individual))) {
        // a family node has at most two parents, none of them a family node
        if (incidentNodes.new_() > 2) {
          return false;
        }
        for (; incidentNodes.do_(); incidentNodes.if_()) {
          if (FAMILY_TYPE.equals(familyTypeDP.for_(incidentNodes.b()))) {
            return false;
          }
        }
      } else {
        // an individual may only have family nodes as predecessors
        for (; incidentNodes.do_(); incidentNodes.if_()) {
          if (!FAMILY_TYPE.equals(familyTypeDP.for_(incidentNodes.b()))) {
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
  protected void b(final bf graph)
  {
    //check whether a family type provider is registered
    if (graph.if__2(FAMILY_TYPE_KEY) == null) {
      throw new IllegalStateException("DataProvider " + FAMILY_TYPE_KEY +
                                      " is not registered to the graph.");
    }

    // handle existing node groups
    final y.a.x groupHider = new y.a.x(graph);
    final y.d.k originalGroupDP = graph.if__2(c.a);
    final y.d.k originalParentIdDP = graph.if__2(c.if_);
    final y.d.k originalNodeIdDP = graph.if__2(c.int_);
    final y.a.x pendingGroupHider = new y.a.x(graph);
    j restoreEdgeRoutes = null;

    final i intermediateGroupMap = ae.do_();
    final i intermediateParentIDMap = ae.do_();
    final i intermediateNodeIDMap = ae.do_();
    final m groupMemberMap = ae.a();
    x intermediateGroupNodes = null;

    if (originalGroupDP != null) {
      // mark and hide the edges between group and non-group nodes; they are rerouted afterwards
      restoreEdgeRoutes = graph.t();
      boolean hasInterGroupEdges = false;
      for (z ec = graph.int__3(); ec.do_(); ec.if_()) {
        final h edge = ec.d();
        // An edge counts as inter-group when exactly one of its ends is a group node by the
        // original group flags. Such edges are hidden during layout, and only these are marked for
        // rerouting at the end.
        if (originalGroupDP.if_(edge.j()) != originalGroupDP.if_(edge.h())) {
          hasInterGroupEdges = true;
          restoreEdgeRoutes.a(edge, true);
          pendingGroupHider.do_(edge);
          if (debugFlag) {
            ab.do_ = !ab.do_;
            restoreEdgeRoutes.a(edge, false);
          }
        } else {
          restoreEdgeRoutes.a(edge, false);
        }
      }
      // Without any marked edges, the edge map is disposed right away, and the final rerouting
      // step is skipped because restoreEdgeRoutes is null.
      if (!hasInterGroupEdges) {
        graph.a(restoreEdgeRoutes);
        restoreEdgeRoutes = null;
      }

      // process group nodes
      for (e nc = graph.b(); nc.do_(); nc.if_()) {
        final y_2 node = nc.b();
        if (originalGroupDP.if_(node)) {
          // map the node id to the group node
          groupMemberMap.a(originalNodeIdDP.for_(node), node);

          // hide the group node
          groupHider.if__2(node);

          // add node to group map
          intermediateGroupMap.a(node, true);
          intermediateParentIDMap.a(node, originalParentIdDP.for_(node));
          intermediateNodeIDMap.a(node, originalNodeIdDP.for_(node));
        }
      }

      // The original group providers are removed while the layout runs, so they do not clash with
      // the family groups registered under the same keys. The finally block puts them back.
      if (originalGroupDP != null) graph.int__4(originalGroupDP);
      if (originalParentIdDP != null) graph.int__4(originalParentIdDP);
      if (originalNodeIdDP != null) graph.int__4(originalNodeIdDP);
    }

    //create necessary data providers etc so that layouters also take over this task
    final FamilyPlacer familyPlacer = new FamilyPlacer();
    assignEdgeStyles(graph, familyPlacer);

    if (originalGroupDP != null) {
      // find groups to create
      final l groupCreator = new l(graph);

      for (e nodeC = graph.b(); nodeC.do_(); nodeC.if_()) {
        final y_2 currentNode = nodeC.b();
        if (groupCreator.a(currentNode)) {
          ArrayList newGroupFamilyParentNodes = new ArrayList();

          // remove group tagging for this node
          intermediateGroupMap.a(currentNode, false);

          // iterate over all children and collect those with distinct parent ids
          for (Iterator it = groupCreator.new_(currentNode).iterator();
               it.hasNext(); )
          {
            final y_2 child = (y_2)it.next();
            final Object parentID = originalParentIdDP.for_(child);
            // Children without a parent id are skipped. The duplicate test compares ids by
            // reference, not with equals.
            if (parentID == null) continue;

            // check parent id against parent ids already assigned
            boolean isAlreadyIn = false;
            for (int i = 0, n = newGroupFamilyParentNodes.size(); i < n; ++i) {
              if (parentID == originalParentIdDP.for_(newGroupFamilyParentNodes.get(i))) {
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
            final y_2 child = groupCreator.new_(currentNode).e();
            intermediateParentIDMap.a(currentNode, originalParentIdDP.for_(child));
            intermediateNodeIDMap.a(currentNode, originalNodeIdDP.for_(child));
            continue;
          }

          // at least one child found, use as representant
          intermediateParentIDMap.a(currentNode, originalParentIdDP.for_(newGroupFamilyParentNodes.get(0)));
          intermediateNodeIDMap.a(currentNode, originalNodeIdDP.for_(newGroupFamilyParentNodes.get(0)));
          if (newGroupFamilyParentNodes.size() > 1) {
            // 1st: clean up nodes whose parent is already represented by another node
            for (int i = 0; i < newGroupFamilyParentNodes.size(); ++i) {
              final y_2 individual = (y_2)groupMemberMap.for_(originalParentIdDP.for_(newGroupFamilyParentNodes.get(i)));
              for (int j = 0; j < newGroupFamilyParentNodes.size(); ++j) {
                if (originalNodeIdDP.for_(
                    groupMemberMap.for_(originalParentIdDP.for_(newGroupFamilyParentNodes.get(j)))).equals(originalParentIdDP.for_(individual)))
                {
                  newGroupFamilyParentNodes.remove(j);
                }
              }
            }
            intermediateParentIDMap.a(currentNode, originalParentIdDP.for_(newGroupFamilyParentNodes.get(0)));
            intermediateNodeIDMap.a(currentNode, originalNodeIdDP.for_(newGroupFamilyParentNodes.get(0)));

            // 2nd: split group node if more nodes are left
            if (newGroupFamilyParentNodes.size() == 1) {
              continue;
            }

            // create group node
            if (intermediateGroupNodes == null) {
              intermediateGroupNodes = new x();
            }
            final y_2 intermediateTopGroupNode = graph.try__2();
            // The new group's id is built from the node index, so it is unique among the nodes
            // present.
            final Object intermediateTopGroupNodeId = "ngi" + intermediateTopGroupNode.e();
            intermediateGroupNodes.add(intermediateTopGroupNode);
            intermediateGroupMap.a(intermediateTopGroupNode, true);
            intermediateNodeIDMap.a(intermediateTopGroupNode, intermediateTopGroupNodeId);

            // replace the nodes by the ancestors below the closest common ancestor group
            for (int i = 1; i < newGroupFamilyParentNodes.size(); ++i) {
              y_2 highestNode = (y_2)newGroupFamilyParentNodes.get(0);
              for (; highestNode != null;) {
                final y_2 currentHighestParent = (y_2)groupMemberMap.for_(originalParentIdDP.for_(highestNode));

                boolean foundNewSmaller = false;
                y_2 iteratedNode = (y_2)newGroupFamilyParentNodes.get(i);
                for (; iteratedNode != null;) {
                  y_2 iteratedNodeParent = (y_2)groupMemberMap.for_(originalParentIdDP.for_(iteratedNode));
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
              intermediateParentIDMap.a(newGroupFamilyParentNodes.get(i), intermediateTopGroupNodeId);
            }

            // link new group node and hide it
            intermediateParentIDMap.a(intermediateTopGroupNode, originalParentIdDP.for_(newGroupFamilyParentNodes.get(0)));
            groupHider.if__2(intermediateTopGroupNode);
          }
        } else {
          // remove group tagging for this node
          intermediateGroupMap.a(currentNode, false);

          intermediateParentIDMap.a(currentNode, originalParentIdDP.for_(currentNode));
          intermediateNodeIDMap.a(currentNode, originalNodeIdDP.for_(currentNode));
        }
      }
      groupCreator.if__4();
    }

    // runs the core layouter while the hidden group nodes are visible
    final a2 actualFamilyLayouter = new a2(getCoreLayouter()) {
      public boolean a(final bf graph1) {
        return true;
      }

      // The group nodes stay hidden for the rest of the layout. They are shown and the
      // intermediate group providers registered only while the core layouter runs, then hidden and
      // unregistered again.
      public void if_(final bf graph) {
        // unhide the hidden group nodes
        final x dummyNodes = new x(groupHider.do__2());
        groupHider.char_();

        // set the intermediate groups
        if (originalGroupDP != null) {
          graph.a(c.a, intermediateGroupMap);
          graph.a(c.if_, intermediateParentIDMap);
          graph.a(c.int_, intermediateNodeIDMap);
        }

        // calls the core layouter
        P(graph);

        // hide the group nodes again
        groupHider.a(dummyNodes);

        // restore
        graph.int__4(c.a);
        graph.int__4(c.if_);
        graph.int__4(c.int_);
      }
    };

    final as familyPlacerGroups = new as();
    familyPlacerGroups.do_(actualFamilyLayouter);
    final b groupLayouter = new b(familyPlacerGroups);
    // The finally block undoes every temporary change, even when the layout throws: hidden nodes,
    // intermediate providers and group nodes, family maps, the original providers, and hidden
    // inter-group edges.
    try {
      groupLayouter.if_(graph);
    } finally {
      // unhide the group nodes again
      groupHider.char_();

      // remove intermediate group data providers again
      graph.int__4(c.a);
      graph.int__4(c.if_);
      graph.int__4(c.int_);
      if (intermediateGroupNodes != null) {
        for (int i = 0; i < intermediateGroupNodes.size(); ++i) {
          graph.if__3((y_2)intermediateGroupNodes.get(i));
        }
      }

      //remove data providers used
      cleanupMaps(graph);

      // reset group nodes
      if (originalGroupDP != null) {
        graph.a(c.a, originalGroupDP);
      }
      if (originalParentIdDP != null) {
        graph.a(c.if_, originalParentIdDP);
      }
      if (originalNodeIdDP != null) {
        graph.a(c.int_, originalNodeIdDP);
      }

      // The inter-group edges become visible again only after the group nodes are back, so that
      // both of their ends exist.
      pendingGroupHider.char_();
    }
    
    // reroute the marked edges
    if (restoreEdgeRoutes != null) {
      // Only the marked inter-group edges are rerouted, now with all nodes in their final
      // positions.
      graph.a(y.c.l.j.uD, restoreEdgeRoutes);
      final d edgeRouter = new d();
      edgeRouter.f(y.c.l.j.uD);
      try {
        edgeRouter.if_(graph);
      } finally {
        // remove used data providers again
        graph.int__4(y.c.l.j.uD);
        graph.a(restoreEdgeRoutes);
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
  private void assignEdgeStyles(final bf graph,
                                final am familyPlacer)
  {
    // create data providers for different edge styles
    final y.d.k familyTypeDP = graph.if__2(FAMILY_TYPE_KEY);
    familyEdgeLabels = graph.t();
    parentEdgeLabels = graph.t();
    sourcePortStyles = graph.t();
    targetPortStyles = graph.t();

    if ((coreLayouter instanceof ao) &&
        (familyLayoutMode != MODE_NONE))
    {
      spouseEdgeRouter = ((ao)coreLayouter).E(graph);
    }

    // create node groups to layout each family
    collectFamilyGroups(graph, familyPlacer);

    for (e nodes = graph.b(); nodes.do_(); nodes.if_()) {
      final y_2 currentNode = nodes.b();

      if (FAMILY_TYPE.equals(familyTypeDP.for_(currentNode))) {
        y_2 previousParent = null;

        // previousParent is fixed to the first parent, so at most one ordering constraint is
        // created per family, between its first and second parent.
        for (z family = currentNode.byte_(); family.do_();
             family.if_())
        {
          final y_2 currentParent = family.d().h();
          if (previousParent == null) previousParent = currentParent;

          // place the edge ends at the node borders
          graph.a(family.d(),
                  new y.b.m(0.0, graph.try_(family.d().j()).for_() / 2.0d));
          graph.do__6(family.d(),
                      new y.b.m(0.0, -graph.try_(family.d().h()).for_() / 2.0d));

          sourcePortStyles.a(family.d(), aj.if__2((byte) 2, true));
          targetPortStyles.a(family.d(), aj.if__2((byte) 1, true));

          // order the parents of the family according to the family layout mode
          if ((spouseEdgeRouter != null) &&
              (previousParent != currentParent))
          {
            // In MODE_THIRD and MODE_FOURTH, a male second parent is ordered after the first
            // parent. In the other modes a male second parent is ordered before it, and the
            // reverse holds for a parent that is not male.
            if (((familyLayoutMode == MODE_FOURTH) ||
                 (familyLayoutMode == MODE_THIRD)) !=
                MALE_TYPE.equals(familyTypeDP.for_(currentParent)))
            {
              spouseEdgeRouter.a(previousParent, currentParent);
              if (debugFlag)
                spouseEdgeRouter.if__2(previousParent, currentParent);
            } else
              spouseEdgeRouter.if__2(previousParent, currentParent);
          }
        }

        // define name for current node's cluster group to achieve alignment of
        // family nodes
        final String clusterGroupName = "CG" + currentNode.e();

        final ArrayList previousFamilyNodes = new ArrayList();
        for (z clusterEdges = currentNode.byte_();
             clusterEdges.do_(); clusterEdges.if_())
        {
          final h currentClusterEdge = clusterEdges.d();
          familyEdgeLabels.a(currentClusterEdge, clusterGroupName);

          // only the first edge to each family group of the parents gets the
          // second label
          final Object parentFamily = nodeFamilyMap.for_(currentClusterEdge.h());
          if ((parentFamily == null) ||
              (previousFamilyNodes.indexOf(parentFamily) == -1))
          {
            parentEdgeLabels.a(currentClusterEdge, clusterGroupName);
            if (parentFamily != null)
              previousFamilyNodes.add(parentFamily);
          }
        }
      }
    }

    // associate data providers with graph
    graph.a(k_2.kw, familyEdgeLabels);
    graph.a(k_2.kx, parentEdgeLabels);
    graph.a(k_2.ky, sourcePortStyles);
    graph.a(k_2.kz, targetPortStyles);
  }

  /**
   * Collects nodes into family groups and creates additional data providers
   * that are used for internal tasks.
   *
   * @param graph the graph
   * @param layouter the layouter that places the members of each group
   */
  private void collectFamilyGroups(final bf graph,
                                   final am layouter)
  {
    final y.d.k familyTypeDP = graph.if__2(FAMILY_TYPE_KEY);

    // initially, all nodes are unvisited
    visitedNodes = new boolean[graph.new__3()];
    nodeBounds = graph.f();
    familyGroups = new ArrayList();
    final ArrayList familyGroupNames = new ArrayList();
    groupRoots = new x();
    nodeLayouters = graph.f();
    nodeIdLabels = graph.f();
    groupNodeFlags = graph.f();
    nodeFamilyMap = graph.f();

    // to make sure every node is counted exactly once, all found nodes are
    // marked as visited
    for (e nc = graph.b(); nc.do_(); nc.if_()) {
      // A node already visited gives an empty list, which the size check below skips. This way
      // each node joins exactly one group.
      final x familyNodeList = new x();
      final y_2 currentNode = nc.b();
      nodeIdLabels.a(currentNode, "n" + currentNode.e());

      // detect whether current node is a family node
      final boolean treatAsFamily =
          FAMILY_TYPE.equals(familyTypeDP.for_(currentNode));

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
        final x current = (x)ordered.get(i);

        // skip groups with a single node
        if (current.size() <= 1) continue;

        // build the group name out of the node indices
        final StringBuffer familyName = new StringBuffer("GN");
        for (int j = 0, m = current.size(); j < m; ++j) {
          familyName.append(String.valueOf(((y_2)current.get(j)).e()));
          familyName.append('/');
        }
        familyGroupNames.add(familyName.toString());
        familyGroups.add(current);
      }
    }

    // create a group node for every family group
    for (int i = 0; i < familyGroups.size(); ++i) {
      // A single bounds object is handed to every member and to the group node, so later changes
      // to one entry are seen by all of them.
      final y.b.x bounds = new y.b.x(0.0, 0.0, 0.0, 0.0);
      final y_2 rootNode = graph.try__2();
      final x nodes = (x)familyGroups.get(i);
      groupRoots.add(rootNode);

      if (debugFlag) return;

      // assign the group name, the layouter and the shared insets to every member
      for (int j = 0; j < nodes.size(); ++j) {
        final y_2 currentNode = (y_2)nodes.get(j);
        nodeFamilyMap.a(currentNode, familyGroupNames.get(i));
        nodeLayouters.a(currentNode, layouter);
        nodeBounds.a(currentNode, bounds);
      }
      nodeBounds.a(rootNode, bounds);

      groupNodeFlags.a(rootNode, true);
      nodeIdLabels.a(rootNode, familyGroupNames.get(i));
    }

    //storing a DataProvider that assigns every individual to an id for placing
    //them in a group later
    graph.a(c.int_, nodeIdLabels);
    graph.a(c.if_, nodeFamilyMap);
    graph.a(c.a, groupNodeFlags);
    graph.a(c.do_, nodeBounds);
    graph.a(as.xg, nodeLayouters);
  }

  /**
   * Collects a family node and, recursively, its parents into one result
   * set.
   * This method is a mutually recursive call with
   * {@link #collectIndividualNodes(y_2, x)}.
   *
   * @param family the node to be added into the result list
   * @param result the result set that contains all nodes found in every
   * recursive step
   */
  private void collectFamilyNodes(final y_2 family, final x result)
  {
    final y.d.k familyTypeDP = family.case_().if__2(FAMILY_TYPE_KEY);
    if (!FAMILY_TYPE.equals(familyTypeDP.for_(family))) {
      // Reaching an individual's child that is not a family node means two individuals are linked
      // directly, which the model does not allow.
      throw new r("Direct link between two individuals");
    }

    // Visited nodes end the recursion, so cycles and shared relatives do not loop or get added
    // twice.
    if (visitedNodes[family.e()]) return;

    // add current node into result
    result.add(family);
    visitedNodes[family.e()] = true;

    //go through all parent nodes
    int parentCount = 0;
    for (e parents = family.new_(); parents.do_(); parents.if_())
    {
      // collect all parent nodes into one result set
      collectIndividualNodes(parents.b(), result);

      ++parentCount;
      // The check runs after the third parent has already been visited and added to the result.
      if (parentCount > 2) {
        throw new r("Family node has more than two parent nodes");
      }
    }
  }

  /**
   * Collects an individual and, recursively, its family nodes into one
   * result set.
   * This method is a mutually recursive call with
   * {@link #collectFamilyNodes(y_2, x)}.
   *
   * @param individual the node to be added into the result list
   * @param result the result set that contains all nodes found in every
   * recursive step
   */
  private void collectIndividualNodes(final y_2 individual, final x result)
  {
    final y.d.k familyTypeDP = individual.case_().if__2(FAMILY_TYPE_KEY);
    if (FAMILY_TYPE.equals(familyTypeDP.for_(individual))) {
      throw new r("Direct link between two family nodes");
    }

    if (visitedNodes[individual.e()]) return;

    //add current node into result
    result.add(individual);
    visitedNodes[individual.e()] = true;

    //go through all child nodes
    for (e children = individual.for_(); children.do_(); children.if_()) {
      collectFamilyNodes(children.b(), result);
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
  private void buildGroupOrder(final x current, final ArrayList result)
  {
    // find the first family node with a child in this group
    int firstFamily = -1, firstChild = -1;
    for (int i = 0; i < current.size(); ++i) {
      final y_2 node = (y_2)current.get(i);
      final boolean nodeIsFamily =
          FAMILY_TYPE.equals(node.case_().if__2(FAMILY_TYPE_KEY).for_(node));

      // check whether a family node has children in this group
      if (nodeIsFamily) {
        for (e childC = node.for_(); childC.do_(); childC.if_()) {
          // firstChild ends up as the list index of the first child of this family node that is in
          // the group, or -1 if none is.
          firstChild = current.indexOf(childC.b());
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
    final x subGroup = new x();

    final y_2 firstFamilyNode = (y_2)current.get(firstFamily);
    final y_2 firstChildNode = (y_2)current.get(firstChild);
    y_2 lastChild = null;

    current.remove(firstChildNode);
    subGroup.add(firstChildNode);
    for (e childC = firstChildNode.for_(); childC.do_(); childC.if_()) {
      final y_2 qChildNode = childC.b();
      current.remove(qChildNode);
      subGroup.add(qChildNode);
      for (e parentC = qChildNode.new_(); parentC.do_(); parentC.if_()) {
        final y_2 qParentNode = parentC.b();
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
    final z lastOutEdges = lastChild.long_();
    for (; lastOutEdges.do_(); lastOutEdges.if_()) {
      final h outEdge = lastOutEdges.d();
      if (outEdge.j() != firstChildNode) {
        final bf graph = (bf)firstChildNode.case_();
        graph.a(outEdge, new y.b.m(0.0, 0.0));
        graph.do__6(outEdge, new y.b.m(0.0, 0.0));
        sourcePortStyles.a(outEdge, aj.if__2((byte) 0, true));
        targetPortStyles.a(outEdge, aj.if__2((byte) 0, true));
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
  private boolean isReachableAvoiding(final y_2 sourceNode, final y_2 target,
                                      final y_2 family, final y_2 child)
  {
    for (e cc = target.for_(); cc.do_(); cc.if_()) {
      final y_2 childNode = cc.b();
      // The walk does not go back through the family node it came from. Reaching the forbidden
      // family node fails the whole search, and meeting the target child ends it with success.
      if (childNode == sourceNode) continue;
      if (childNode == family) return false;
      for (e pc = childNode.new_(); pc.do_(); pc.if_()) {
        final y_2 parentNode = pc.b();
        if (parentNode == target) continue;
        if (parentNode == child) return true;
        if (!isReachableAvoiding(childNode, parentNode, family, child)) {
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
  private void collectConnected(final y_2 current, final x largeGroup,
                                final x subGroup)
  {
    for (e pc = current.new_(); pc.do_(); pc.if_()) {
      final y_2 parent = pc.b();
      // Only nodes still in the large group move, which also stops the recursion on cycles.
      if (largeGroup.indexOf(parent) >= 0) {
        largeGroup.remove(parent);
        subGroup.add(parent);
        for (e childC = parent.for_(); childC.do_(); childC.if_()) {
          final y_2 child = childC.b();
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
  private void cleanupMaps(final bf graph)
  {
    if (familyEdgeLabels != null) {
      graph.int__4(k_2.kw);
      graph.a(familyEdgeLabels);
      familyEdgeLabels = null;
    }
    if (parentEdgeLabels != null) {
      graph.int__4(k_2.kx);
      graph.a(parentEdgeLabels);
      parentEdgeLabels = null;
    }

    if (sourcePortStyles != null) {
      graph.int__4(k_2.ky);
      graph.a(sourcePortStyles);
      sourcePortStyles = null;
    }
    if (targetPortStyles != null) {
      graph.int__4(k_2.kz);
      graph.a(targetPortStyles);
      targetPortStyles = null;
    }

    if (nodeBounds != null) {
      graph.int__4(c.do_);
      graph.a(nodeBounds);
      nodeBounds = null;
    }
    if (nodeLayouters != null) {
      graph.int__4(as.xg);
      graph.a(nodeLayouters);
      nodeLayouters = null;
    }
    if (nodeIdLabels != null) {
      graph.int__4(c.int_);
      graph.a(nodeIdLabels);
      nodeIdLabels = null;
    }
    if (nodeFamilyMap != null) {
      graph.int__4(c.if_);
      graph.a(nodeFamilyMap);
      nodeFamilyMap = null;
    }
    if (groupNodeFlags != null) {
      graph.int__4(c.a);
      graph.a(groupNodeFlags);
      groupNodeFlags = null;
    }

    // groupRoots is filled in step with familyGroups, so the same index finds the temporary group
    // node to remove.
    if (familyGroups != null) {
      for (int i = 0; i < familyGroups.size(); ++i) {
        graph.if__3((y_2)groupRoots.get(i));
        if (debugFlag) return;
      }
    }
    // Spouse ordering constraints exist only when a family layout mode was set with the default
    // core layouter type. They are released here and not reused across calls.
    if (spouseEdgeRouter != null) {
      spouseEdgeRouter.a();
      spouseEdgeRouter = null;
    }
  }

  /**
   * A layouter that places the individuals and family nodes of one family
   * group and routes the edges between them.
   */
  private class FamilyPlacer implements am
  {
    public boolean a(final bf graph)
    {
      return true;
    }

    /**
     * Places the members of a single family group.
     *
     * @param graph the graph that contains one family group.
     */
    public void if_(final bf graph)
    {
      // A group with a single node needs no placement. Such groups are not created by
      // collectFamilyGroups, but this early return handles any that come through.
      if (graph.new__3() == 1) return;
      if (alignSpouses && graph.new__3() == 2) {
        // one individual and one family node: place the family node below
        y_2 firstNode = null, secondNode = null;
        for (e nc = graph.b(); nc.do_(); nc.if_()) {
          final y_2 node = nc.b();
          if (!FAMILY_TYPE.equals(graph.if__2(FAMILY_TYPE_KEY).for_(node))) {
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
          final ar firstIndividual = graph.try_(firstNode);
          final ar secondIndividual = graph.try_(secondNode);
          // The individual is centred on x = 0 with its top at y = 0. The family node is centred
          // below it, one levelSpacing below the individual's bottom.
          firstIndividual.a(-firstIndividual.if_() / 2.0d, 0.0);
          secondIndividual.a(-secondIndividual.if_() / 2.0d,
                             firstIndividual.for_() + levelSpacing);

          // reset the edges of the family node
          for (z ec = secondNode.long_(); ec.do_(); ec.if_()) {
            final o edgePath = graph.char_(ec.d());
            edgePath.a();
            edgePath.a(new y.b.m(0.0, 0.0));
            edgePath.if_(new y.b.m(0.0, 0.0));
          }
          final y.b.x bounds = (y.b.x)nodeBounds.for_(firstNode);
          // The bottom inset grows by the family node's height plus levelSpacing. A negative value
          // is written here, so this relies on how the group layouter treats the sign of the
          // insets.
          final y.b.x newRectangle = new y.b.x(bounds.int_, bounds.for_,
                                               -levelSpacing - graph.try_(secondNode).for_(),
                                               bounds.do_);
          nodeBounds.a(firstNode, newRectangle);
          return;
        }
      }

      // list of ordering --> influences edge crossings
      final x parents = new x();
      final x orderedList = new x();
      final x groupNodes = new x();
      y_2 mostChildrenNode = null;
      int mostChildren = 0;
      for (e nc = graph.b(); nc.do_(); nc.if_()) {
        final y_2 node = nc.b();
        if (!FAMILY_TYPE.equals(graph.if__2(FAMILY_TYPE_KEY).for_(node))) {
          parents.add(node);
          if (debugFlag) groupNodes.add(node);
        } else
          groupNodes.add(node);
      }

      // select the individual with the most family nodes
      for (int i = 0; i < parents.size(); ++i) {
        final y_2 node = (y_2)parents.get(i);
        // Only an individual with strictly more family nodes replaces the current choice, so on a
        // tie the first one found is kept. If no individual has a family node, mostChildrenNode
        // stays null and is added to the order as null.
        final int currentChildren = node.for_().new_();
        if (currentChildren > mostChildren) {
          mostChildren = node.for_().new_();
          mostChildrenNode = node;
        }
      }

      // start the order with this individual
      parents.remove(mostChildrenNode);
      orderedList.add(mostChildrenNode);
      orderSubtree(parents, groupNodes, orderedList, mostChildrenNode);

      // arrange absolute node positions by iterating on ordered nodes
      final x placedGroups = new x();
      final x unplacedNodes = new x();
      final ArrayList rowIDs = new ArrayList();
      int currentXPos = 0;
      double minRowHeight = Double.MAX_VALUE, maxRowHeight = 0;

      for (int i = 0; i < orderedList.size(); ++i) {
        final y_2 currentNode = (y_2)orderedList.get(i);
        final ar currentLayout = graph.try_(currentNode);

        final boolean isFamily =
            FAMILY_TYPE.equals(graph.if__2(FAMILY_TYPE_KEY).for_(currentNode));
        if (isFamily) {
          placedGroups.add(currentNode);
          rowIDs.add(new Integer(i));

          // A family node is shifted right by half the spare spacing, or by at least a quarter of
          // its own width. It then reserves 1.5 times its width, or nodeSpacing if that is larger.
          // This is the room the directly routed edges bend through.
          currentLayout.a(currentXPos +
                          Math.max(0.5 * (nodeSpacing - currentLayout.if_()),
                                   0.25 * currentLayout.if_()),
                          -0.5 * currentLayout.for_());
          // Positions are truncated to int after every step, so fractional widths add up with
          // rounding loss.
          currentXPos =
              (int) (currentXPos + Math.max(1.5 * currentLayout.if_(), nodeSpacing));
        } else {
          unplacedNodes.add(currentNode);
          minRowHeight =
              Math.min(currentLayout.for_(), minRowHeight);
          maxRowHeight =
              Math.max(currentLayout.for_(), maxRowHeight);
          // Individuals are centred vertically on y = 0 and packed side by side with no gap.
          // Family nodes in between provide the horizontal spacing.
          currentLayout.a(currentXPos, -0.5 * currentLayout.for_());
          currentXPos = (int) (currentXPos + currentLayout.if_());
        }
      }

      // align the individuals vertically
      if (alignment != ALIGN_CENTER) {
        for (int i = 0; i < unplacedNodes.size(); ++i) {
          final ar currentLayout =
              graph.try_((y_2)unplacedNodes.get(i));
          if (alignment == ALIGN_RIGHT) {
            // In ALIGN_RIGHT mode the bottom edges of all individuals line up. In ALIGN_LEFT mode
            // the top edges line up at the level of the shortest individual's top.
            currentLayout.a(currentLayout.do_(),
                            -(currentLayout.for_() - 0.5d * minRowHeight));
            if (debugFlag) {
              currentLayout.a(currentLayout.do_(), -(0.5d * minRowHeight));
            }
          } else currentLayout.a(currentLayout.do_(), -(0.5d * minRowHeight));
        }
      }

      // decide which family nodes need an own row; route the others directly
      int compactRowOffset = -2;
      final int[] rowDemand = new int[orderedList.size()];
      for (int i = 0; i < placedGroups.size(); ++i) {
        final y_2 currentNode = (y_2)placedGroups.get(i);
        final int currentRowID = ((Integer)rowIDs.get(i)).intValue();
        boolean needsNewRow =
            (compactRows || (currentRowID == compactRowOffset + 1 && rowDemand[compactRowOffset] == 0));
        if (!needsNewRow) {
          for (e parentC = currentNode.new_(); parentC.do_(); parentC.if_()) {
            // A family node whose parent sits more than two positions away in the order cannot be
            // reached by a short direct route, so it is moved to a row of its own; neighbours at
            // distance one or two keep the direct routing below.
            final int row = Math.abs(orderedList.indexOf(parentC.b()) - currentRowID);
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
          final y.b.m intersection = new y.b.m(0.0, 0.0);
          for (z ec = currentNode.long_(); ec.do_(); ec.if_()) {
            final h currentEdge = ec.d();
            final o edgePath = graph.char_(currentEdge);
            edgePath.a();

            if (alignment != ALIGN_CENTER) {
              final ar sourceLayout = graph.try_(currentEdge.j());
              graph.if__13(currentEdge, new y.b.m(
                  sourceLayout.do_() + sourceLayout.if_() / 2.0, 0.0));
            } else
              edgePath.a(intersection);
            edgePath.if_(intersection);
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
        final y_2 currentNode = (y_2)placedGroups.get(i);
        final int currentRowID = ((Integer)rowIDs.get(i)).intValue();

        int pathLength = 0;

        // the number of rows needed between the family node and its parents
        for (e parentC = currentNode.new_(); parentC.do_(); parentC.if_()) {
          final int currentParentID = orderedList.indexOf(parentC.b());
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

        final ar currentLayout = graph.try_(currentNode);
        // With pathLength 1 the family node sits levelSpacing below lowestFamilyY. Each further
        // own row on its way down adds one node height plus levelSpacing: with height 20, spacing
        // 10 and pathLength 3, it sits 10 + 30 * 2 = 70 below lowestFamilyY.
        final double descendingFamilyY =
            lowestFamilyY + levelSpacing +
            (currentLayout.for_() + levelSpacing) * (pathLength - 1);
        currentLayout.a(currentLayout.do_(), descendingFamilyY);

        lowestPlacedY =
            Math.max(lowestPlacedY, descendingFamilyY + currentLayout.for_());
      }

      // route the edges from the individuals to the family nodes in own rows
      for (int i = 0; i < unplacedNodes.size(); ++i) {
        final y_2 currentNode = (y_2)unplacedNodes.get(i);
        final int currentRowID = orderedList.indexOf(currentNode);

        int edgeCount = 0;

        final y.d.a familyEdges = new y.d.a();
        for (z fc = currentNode.byte_();
             fc.do_(); fc.if_())
        {
          final h currentEdge = fc.d();
          final int parentRowID = orderedList.indexOf(currentEdge.h());
          if (rowDemand[parentRowID] > 0) {
            familyEdges.add(currentEdge);
            ++edgeCount;
          }
        }
        if (edgeCount > 0) {
          // The individual's width is divided into edgeCount + 1 equal gaps, so the ports never
          // sit on its left or right border.
          final double distance = graph.try_(currentNode).if_() / (edgeCount + 1);

          final int[] shortestFamilies = new int[familyEdges.size()];
          final double[] positions = new double[familyEdges.size()];

          // compute the horizontal position of every edge at the individual
          for (int j = 0; j < familyEdges.size(); ++j) {
            shortestFamilies[j] = orderedList.indexOf(
                ((h)familyEdges.get(j)).h()) - currentRowID;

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
            final h targetEdge = (h)familyEdges.get(j);
            final o edgePath = graph.char_(targetEdge);
            edgePath.a();
            edgePath.if_(new y.b.m(0.0, 0.0));

            final double edgePlace = positions[j];
            final ar familyLayout = graph.try_(targetEdge.h());
            final double familyY = familyLayout.a() + familyLayout.for_() / 2.0d;

            final ar parentLayout = graph.try_(currentNode);
            // The first bend drops straight down from the port on the individual's bottom side,
            // and the second bend is at the family node's centre height. This makes the edge enter
            // the family node horizontally.
            edgePath.a(new y.b.m(edgePlace - parentLayout.if_() / 2.0,
                                 0.0));
            edgePath.a(parentLayout.do_() + edgePlace, familyY);
          }
        }
      }

      // extend the group insets by the rows below the individuals
      y.b.x currentBounds = (y.b.x)nodeBounds.for_(unplacedNodes.get(0));
      // These values are read before the null test below, so a member without stored insets fails
      // here. The insets object is shared by every member of the group, so changing one member's
      // entry widens the whole group.
      double familyCenterX = currentBounds.int_;
      double familyCenterY = currentBounds.if_;
      if (currentBounds != null) {
        if (alignment == ALIGN_CENTER)
          familyCenterX = (lowestPlacedY - lowestFamilyY);
        else if (alignment == ALIGN_RIGHT)
          familyCenterY = (lowestFamilyY - lowestPlacedY);
      }
      // The group insets are enlarged by the height of the rows below the individuals, so that the
      // enclosing group node covers the family nodes placed there.
      nodeBounds.a(unplacedNodes.get(0), new y.b.x(familyCenterX, currentBounds.for_, familyCenterY, currentBounds.do_));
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
    private void orderSubtree(final x src, final x nodes, final x root, final y_2 currentRoot)
    {
      // family nodes of currentRoot, sorted by the number of reachable nodes
      final x nextRoots = new x();
      final ArrayList nextRootOrders = new ArrayList();

      for (e nc = currentRoot.for_(); nc.do_(); nc.if_()) {
        final y_2 essentialChild = nc.b();
        if (!nodes.remove(essentialChild)) continue;

        // The fresh list holds currentRoot, so the count never walks back through it. Family nodes
        // that reach fewer nodes come first in the sorted order.
        int spannedNodes = countReachable(essentialChild, currentRoot, new x(currentRoot));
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
      final y.d.k familyTypeDP =
          currentRoot.case_().if__2(FAMILY_TYPE_KEY);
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
              MALE_TYPE.equals(familyTypeDP.for_(currentRoot)))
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
            MALE_TYPE.equals(familyTypeDP.for_(currentRoot)))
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
      final x spouseRoot = new x();
      for (int i = 0; i < nextRoots.size(); ++i) {
        boolean hasSpouse = false;
        final y_2 parent = (y_2)nextRoots.get(i);
        y_2 spouse = null;
        for (e pc = parent.new_(); pc.do_(); pc.if_()) {
          spouse = pc.b();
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
          for (e spouseC = parent.new_(); spouseC.do_(); spouseC.if_()) {
            lastIndex =
                Math.max(root.indexOf(spouseC.b()), lastIndex);
          }
          root.add(lastIndex, parent);
        }
      }

      // order subgroups
      for (int i = 0; i < spouseRoot.size(); ++i) {
        orderSubtree(src, nodes, root, (y_2)spouseRoot.get(i));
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
    private int countReachable(final y_2 currentRoot, final y_2 priorRoot,
                               final x search)
    {
      // count current
      int result = 1;

      // The search list is shared across the whole recursion, so each individual is counted
      // through at most one path, even when branches meet again.
      for (e pc = currentRoot.new_(); pc.do_(); pc.if_()) {
        final y_2 parent = pc.b();
        if (parent == priorRoot) continue;
        if (search.indexOf(parent) != -1) continue;
        search.add(parent);

        for (e famC = parent.for_(); famC.do_(); famC.if_()) {
          final y_2 childFamily = famC.b();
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
  private x groupRoots;

  /**
   * Visited state of the nodes while collecting family groups.
   */
  private boolean[] visitedNodes;

  /**
   * Static switch for alternative code paths; toggled on construction while
   * {@link ab#do_} is set.
   */
  public static boolean debugFlag = false;
}
