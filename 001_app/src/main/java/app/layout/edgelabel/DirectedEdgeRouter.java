package app.layout.edgelabel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.NodeMap;
import app.layout.BendNode;
import app.layout.CollinearBendRemover;
import app.layout.DataKeys;
import app.layout.EdgeLabelLayouter;
import app.layout.LayoutGraph;
import app.layout.DelegatingLayouter;
import app.layout.LayouterKeys;
import app.layout.BaseLayouter;
import app.layout.PartitionLayouter;
import app.layout.PortConstraintKeys;
import app.layout.SpacingLayouter;
import layout.orthogonal.mixed.EdgeSpec;
import layout.orthogonal.mixed.OrthogonalLayouter;
import grouping.GroupingLayerStage;
import app.tree.GraphSorter;
import app.util.GraphFactory;
import app.util.GraphSearch;
import app.util.Pair;

public class DirectedEdgeRouter extends BaseLayouter {

  /**
   * Data provider key used to mark directed edges.
   */
  public static final Object DIRECTED_EDGE_KEY = "#DIRECTED_EDGE_DPKEY";

  private int spacing = 20;

  private boolean inverted;

  private boolean split = true;

  private boolean labelsVisible = false;

  private boolean labelsPending = false;

  /**
   * Re-applies the current visibility so the label layouter reflects both flags.
   */
  public void setLabelsPending(boolean b) {
    labelsPending = b;
    setLabelsVisible(labelsVisible);
  }

  public boolean isLabelPlacementActive() {
    LayouterKeys result = getLabelLayouter();
    if(result instanceof EdgeLabelLayouter)
      return ((EdgeLabelLayouter)result).isNodeLabelsEnabled();
    else if (labelsPending)
      throw new IllegalStateException("No LabelLayoutTranslator registered");

    return false;
  }

  /**
   * Labels and edge bends follow labelsVisible, and node labels follow labelsPending. Clearing
   * both only disables the label stage.
   */
  public void setLabelsVisible(boolean b) {
    labelsVisible = b;
    if (labelsVisible || labelsPending) {
      // install the label translator
      setLabelLayouter(labelTranslator);
      LayouterKeys result = getLabelLayouter();
      if(result instanceof EdgeLabelLayouter) {
        ((EdgeLabelLayouter)result).setLabelsEnabled(labelsVisible);
        ((EdgeLabelLayouter)result).setEdgeBendsEnabled(labelsVisible);
        ((EdgeLabelLayouter)result).setNodeLabelsEnabled(labelsPending);
      }
      setLabelLayouterEnabled(true);
    }else{
      setLabelLayouterEnabled(false);
    }
  }

  public boolean isLabelLayoutReady() {
    LayouterKeys result = getLabelLayouter();
    if(result instanceof EdgeLabelLayouter) {
      EdgeLabelLayouter l = ((EdgeLabelLayouter)result);
        return l.isLabelsEnabled() && l.isEdgeBendsEnabled();
    }else if (labelsVisible)
      throw new IllegalStateException("No LabelLayoutTranslator registered");

    return false;
  }


  private DelegatingLayouter labelTranslator = new EdgeLabelLayouter();

  public DirectedEdgeRouter() {
    // Orientation, self-loop handling and a grouping stage are switched off for this router.
    setOrientationLayouterEnabled(false);
    setSelfLoopLayouterEnabled(false);

    LayouterKeys cl = getGroupingLayouter();
    if (cl instanceof GroupingLayerStage)
      ((GroupingLayerStage)cl).setEnabled(false);
  }

  /**
   * @return Returns the spacing.
   */
  public int getSpacing() {
    return spacing;
  }

  /**
   * @param spacing The spacing to set.
   */
  public void setSpacing(int spacing) {
    this.spacing = spacing;
  }

  /**
   * @return Returns the inverted.
   */
  public boolean isInverted() {
    return inverted;
  }

  /**
   * @param inverted The inverted to set.
   */
  public void setInverted(boolean inverted) {
    this.inverted = inverted;
  }

  public boolean isSplit() {
    return split;
  }

  public void setSplit(boolean b) {
    split = b;
  }

  public void doLayout(LayoutGraph graph) {
    // Only the horizontal spacing of a core that is a SpacingLayouter is set here; the routing
    // itself is done by doLayoutCore.
    if (getCoreLayouter() instanceof SpacingLayouter) {
      SpacingLayouter single = (SpacingLayouter)getCoreLayouter();
      single.setHorizontalSpacing(getSpacing());
    }
    super.doLayout(graph);
  }

  protected boolean canLayoutCore(LayoutGraph graph) {
    return true;
  }

  /**
   * Order matters. Directions are flipped before the specs are built so that the swapped group
   * providers are read. Both spec passes run after initEdgeStates because they rely on every edge
   * having a spec. The second flip restores paths, label flags and group providers.
   */
  protected void doLayoutCore(LayoutGraph graph) {
    EdgeMap sourceSpecs = graph.createEdgeMap();
    EdgeMap targetSpecs = graph.createEdgeMap();
    // flip edge directions when source groups dominate
    boolean inversion = !isMajorityForward(graph);
    if (inversion) normalizeEdgeDirections(graph);
    initEdgeStates(graph, sourceSpecs, targetSpecs);
    mergeOppositeEdges(graph, sourceSpecs, targetSpecs);
    resolveSegmentPairs(graph, sourceSpecs, targetSpecs);
    // now layout..
    graph.addDataProvider(EdgeSpec.SOURCE_GROUP_KEY,sourceSpecs);
    graph.addDataProvider(EdgeSpec.TARGET_GROUP_KEY,targetSpecs);

    // do the orthogonal layout
    OrthogonalLayouter orthogo = new OrthogonalLayouter();
    // Empty parts are pruned when node label data is present. Labels are ignored when edge label
    // data is present.
    orthogo.setPruneEmpty(graph.getDataProvider(DataKeys.nodeLabelLayoutKey) != null);
    orthogo.setIgnoreLabels(graph.getDataProvider(DataKeys.edgeLabelLayoutKey) != null);
    orthogo.setGridMode((short) 0);
    if (split) {
      orthogo.setRoutingMode((short) 2);
    } else {
      orthogo.setRoutingMode((short) 3);
    }
    orthogo.setKeepBends(true);
    // Groups are preserved only when the router is inverted.
    orthogo.setPreserveGroups(isInverted());
    orthogo.setSpacing(getSpacing());

    // The partition mode depends on whether edge directions were flipped above.
    PartitionLayouter pl = new PartitionLayouter(inversion ? (byte) 0 : (byte) 2);
    pl.setDelegate(orthogo);
    pl.doLayout(graph);

    // clean up

    graph.removeDataProvider(EdgeSpec.SOURCE_GROUP_KEY);
    graph.disposeEdgeMap(sourceSpecs);
    graph.removeDataProvider(EdgeSpec.TARGET_GROUP_KEY);
    graph.disposeEdgeMap(targetSpecs);

    // restore the directions, this also swaps the groups back
    if (inversion) normalizeEdgeDirections(graph);
    // and fixup possible collinearities of bend nodes ..
    new CollinearBendRemover().doLayout(graph);
  }



  /**
   * Reverses the bend path of every edge, mirrors the label
   * flags stored for the edges and swaps the source and
   * target group providers.
   */
  void normalizeEdgeDirections(LayoutGraph graph) {
    DataProvider eld = graph.getDataProvider(DataKeys.edgeLabelLayoutKey);

    // reverse the bend path of each edge
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // The path is cleared before the reversed list is set back. Running this method twice
      // restores the original bend order.
      LinkedItemList l = graph.getBends(e);
      graph.clearPath(e);
      l.reverse();
      graph.setBends(e,l);
      // mirror the stored label flags
      if (eld != null) {
        BendNode[] nl = (BendNode[])eld.get(e);
        if (nl != null)
          for (int i = 0; i < nl.length; i++) {
            BendNode bn = nl[i];
            int us = bn.getFlags();
            // swap side values 1 and 2
            int div = us & 7;
            div = div == 1 ? 2 : div == 2 ? 1 : div;
            // swap placement values 16 and 32
            int dt = us & 0x38;
            dt = dt == 16 ? 32 : dt == 32 ? 16 : dt;
            bn.setFlags((byte)(div | dt));
          }
      }
    }
    // swap groups
    DataProvider temp = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
    graph.addDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY,graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY));
    graph.addDataProvider(PortConstraintKeys.TARGET_GROUP_KEY, temp);
  }

  /**
   * Temporarily hides all edges without a source-down spec. Of the
   * remaining edges, those pointing to a node with a higher dfs number
   * get their source-down specs replaced by a fixed direction spec.
   */
  void mergeOppositeEdges(LayoutGraph graph, EdgeMap sourceSpecs, EdgeMap targetSpecs) {

    GraphSearch gs = new GraphSearch(graph);
    // hide edges whose specs are both not source-down
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeSpec es = (EdgeSpec)sourceSpecs.get(ec.edge());
      EdgeSpec et = (EdgeSpec)targetSpecs.get(ec.edge());
      if (!es.isSourceDown() && !et.isSourceDown()) {
        gs.removeEdge(ec.edge());
      }
    }

    // count dfs number for each node ..
    int[] dfsNo = new int[graph.nodeCount()];
    GraphSorter.assignDfsNumbers(graph, dfsNo);
    // now check each edge for its direction in the dfs order ..
    Map m = new HashMap();
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge g = ec.edge();
      boolean srcDown = dfsNo[g.getSource().index()] < dfsNo[g.getTarget().index()];
      if (srcDown) {
        EdgeSpec nspec = (EdgeSpec)sourceSpecs.get(ec.edge());
        // Replacements are keyed by spec. A spec shared by a whole group is therefore replaced
        // once, and all its edges receive the same new spec with source direction 1 and their
        // sides kept.
        if (m.get(nspec) == null) {
          // replace each spec only once
          if (nspec.isSourceDown())
            m.put(nspec, new EdgeSpec(nspec.getSourceSide(), nspec.getTargetSide(), (short)1, false, (short)1));
        }
        // and for targetSpecs..
        EdgeSpec tspec = (EdgeSpec)targetSpecs.get(ec.edge());
        if (m.get(tspec) == null) {
          if (tspec.isSourceDown())
            m.put(tspec, new EdgeSpec(tspec.getSourceSide(), tspec.getTargetSide(), (short)1, false, (short)1));
        }
      }
    }
    // now change two spec simultaneously !
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeSpec spec = (EdgeSpec)sourceSpecs.get(ec.edge());
      if (spec != null && m.containsKey(spec)) // else remain unchanged
        sourceSpecs.put(ec.edge(), (EdgeSpec)m.get(spec));
      spec = (EdgeSpec)targetSpecs.get(ec.edge());
      if (spec != null && m.containsKey(spec))
        targetSpecs.put(ec.edge(), (EdgeSpec)m.get(spec));
    }
    // restore hidden edges
    gs.restoreEdges();
  }

  /**
   * Temporarily hides all edges without a reversed spec. Of the
   * remaining edges, all but the first incoming edge of each node
   * get their reversed specs replaced by a non-reversed one.
   */
  void resolveSegmentPairs(LayoutGraph graph, EdgeMap sourceSpecs, EdgeMap targetSpecs) {

    GraphSearch gs = new GraphSearch(graph);
    // hide edges whose specs are both not reversed
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeSpec es = (EdgeSpec)sourceSpecs.get(ec.edge());
      EdgeSpec et = (EdgeSpec)targetSpecs.get(ec.edge());
      if (!es.isReversed() && !et.isReversed()) {
        gs.removeEdge(ec.edge());
      }
    }
    // marks for the first incoming edge of each target ..
    EdgeMap targetTest = GraphFactory.createEdgeMap(
        new boolean[graph.edgeCount()]);
    NodeMap targetCheck = GraphFactory.createNodeMap(
        new boolean[graph.nodeCapacity()]);
    // now check for double incoming edges ..
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge g = ec.edge();
      boolean has = targetCheck.getBoolean(g.getTarget());
      // in any case the first encountered incoming edge
      // will remain
      if (!has) {
        // mark it ..
        targetTest.putBoolean(g, true);
        // flag
        targetCheck.putBoolean(g.getTarget(), true);
      }
    }
    Map m = new HashMap();
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!targetTest.getBoolean(ec.edge())) {
        EdgeSpec nspec = (EdgeSpec)sourceSpecs.get(ec.edge());
        if (m.get(nspec) == null) {
          // replace each spec only once
          if (nspec.isReversed())
            m.put(nspec, new EdgeSpec(nspec.getSourceSide(), nspec.getTargetSide(), nspec.getSourceDirection(), false, (short)1));
        }
        // and for targetSpecs..
        EdgeSpec tspec = (EdgeSpec)targetSpecs.get(ec.edge());
        if (m.get(tspec) == null) {
          if (tspec.isReversed())
            m.put(tspec, new EdgeSpec(tspec.getSourceSide(), tspec.getTargetSide(), tspec.getSourceDirection(), false, (short)1));
        }
      }
    }
    // now change two spec simultaneously !
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeSpec spec = (EdgeSpec)sourceSpecs.get(ec.edge());
      if (spec != null && m.containsKey(spec)) // else remain unchanged
        sourceSpecs.put(ec.edge(), (EdgeSpec)m.get(spec));
      spec = (EdgeSpec)targetSpecs.get(ec.edge());
      if (spec != null && m.containsKey(spec))
        targetSpecs.put(ec.edge(), (EdgeSpec)m.get(spec));
    }
    // restore hidden edges
    gs.restoreEdges();
  }

  private void initEdgeStates(LayoutGraph graph, EdgeMap sourceSpecs, EdgeMap targetSpecs) {
    // group info
    DataProvider esgd = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
    DataProvider etgd = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
    DataProvider ded = graph.getDataProvider(DIRECTED_EDGE_KEY);
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // init: set specs depending on whether the edge is directed
      if (ded != null && ded.getBoolean(e) ) {
        // directed
        EdgeSpec forward = new EdgeSpec((short) 1, (short) 2, (short) 2, false, (short)1);
        sourceSpecs.put(e, forward);
        targetSpecs.put(e, forward);
      } else {
        // all other edges
        EdgeSpec forward = new EdgeSpec((short) 0, (short) 2, (short) 1, false, (short)1);
        sourceSpecs.put(e, forward);
        targetSpecs.put(e, forward);
      }
    }
    // Grouping runs after the defaults and overwrites the specs of grouped edges.
    groupEdgesByKey(graph, esgd, true, ded, sourceSpecs);
    groupEdgesByKey(graph, etgd, false, ded, targetSpecs);
  }

  private boolean isMajorityForward(LayoutGraph graph) {
    DataProvider esgd = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUP_KEY);
    DataProvider etgd = graph.getDataProvider(PortConstraintKeys.TARGET_GROUP_KEY);
    if (esgd == null) return true;
    if (etgd == null) return false;
    int c = 0;
    int x = 0;
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      if (esgd.get(e) != null) x++;
      if (etgd.get(e) != null) c++;
    }
    // Ties count as forward. For example, 3 source-grouped edges against 2 target-grouped edges
    // returns false, which triggers inversion. With no source-group provider the result is always
    // true. With a source-group provider but no target-group provider it is always false.
    return c >= x;
  }

  /**
   * Finds edges with a common key and a common source (or target)
   * node and assigns one shared spec to each such group.
   */
  private void groupEdgesByKey(Graph graph, DataProvider keys,
      boolean sourceGroup, DataProvider directedEdges, EdgeMap specs) {
    if (keys == null) return;
    // for each edge ..
    Map nodeGroups = new HashMap();
    for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // check whether the group is assigned ..
      if (keys != null && keys.get(e) != null) {
        // add to group and node edge lookup
        Pair npair = new Pair(keys.get(e), (sourceGroup ? e.getSource() : e.getTarget()));
        EdgeList l = (EdgeList)nodeGroups.get(npair);
        if (l == null) {
          l = new EdgeList(e);
          nodeGroups.put(npair, l);
        } else
          l.add(e);
      }
    }
    // now specialize each group with more than one edge
    for (Iterator it = nodeGroups.values().iterator(); it.hasNext(); ) {
      EdgeList l = (EdgeList)it.next();

      // Single-edge groups keep their default spec. A single directed edge makes the shared spec
      // of the whole group directed.
      if(l.size() > 1) {
        // exists an edge in group which is directed?
        boolean d = false;
        for(EdgeCursor ec = l.edges(); ec.ok(); ec.next()){
          if (directedEdges != null && directedEdges.getBoolean(ec.edge())) {
            d = true;
            break;
          }
        }
        // specialized edge state
        EdgeSpec espec = new EdgeSpec(d ? (short)1 : (short)0, (short)1,
            d ? (short)2 : (short)1, !sourceGroup, (short)1);
        // assign specialized states for groups ..
        for (EdgeCursor ec = l.edges(); ec.ok(); ec.next()) {
             specs.put(ec.edge(), espec);                    
        }
      }
    }
  }
}
