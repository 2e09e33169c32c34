/*
 * Lays out a graph with some nodes on a circle and the rest inside it, running a force-directed
 * layouter whose ring annealers pull nodes toward a target radius. doLayout and layoutNodes create
 * the fixedNodes map, which marks the circle nodes, and dispose it at the end, so the helpers that
 * read it only work between those points. Circle nodes are chosen by ranking (assignRanks), by
 * outlier analysis of an existing layout (recenterOutliers) or by CircularPlacer after an organic
 * run. They are kept in currentNodes in ring order and laid out on the circle by the base class.
 * During the radial pass, RecordingStep writes per-node weights into nodeWeights, and StepAdjuster
 * reads them to grow the ring threshold held in radiusMover.
 */
package graph.layout.augment;

import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import app.tree.EdgeProvider;
import app.tree.GraphComponents;
import app.tree.GraphProperties;
import app.tree.GraphUtils;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.geometry.Bounds;
import app.geometry.BoundsProvider;
import app.geometry.IntervalSweep;
import app.geometry.Point;
import app.geometry.Rect;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import layout.organic.ForceDirectedLayouter;
import layout.organic.OrganicConfig;
import layout.organic2.AbstractLayouter;
import layout.organic2.Annealer;
import layout.organic2.ForceCalculator;
import layout.organic2.Initializer;
import layout.organic2.LayoutState;
import layout.organic2.MutablePoint3D;
import layout.organic2.NodeInfo;
import layout.organic2.OrganicLayouter2;
import layout.organic2.PressureCalculator;
import layout.organic2.Position;
import layout.organic2.Ring;
import layout.orientation.OrientationStage;
import app.util.GraphSearch;
import app.util.Random2;
import app.util.Ordering;

/**
 * Circular layouter that places a set of nodes on a ring and arranges the
 * remaining nodes with a force-directed pass.
 */
class CircularLayouter extends BaseCircularLayouter {

  /** Nodes placed on the circle. */
  private NodeList currentNodes = new NodeList();

  /** Cached value of the number of nodes. */
  private int nodeCount;

  /** Flag for incremental layout. */
  private boolean incremental = false;
  /**
   * Effective minimum radius from doLayout, at least circumference / (2π); runRefinementPass
   * shrinks compact layouts toward it.
   */
  private double minRadius;
  /**
   * True for nodes that belong on the circle; only valid while a layout call is running.
   */
  private NodeMap fixedNodes;
  /**
   * Per-node value written by RecordingStep and read by StepAdjuster; it exists only inside
   * runRadialPass.
   */
  private NodeMap nodeWeights;
  /**
   * Nodes forced onto the circle by assignRanks and recenterOutliers; their count is also a lower
   * bound for the number of central nodes.
   */
  private NodeList seedNodes;
  /**
   * Ring force currently attached to the layouter; StepAdjuster raises its threshold as the ring
   * grows.
   */
  private Ring radiusMover;
  /**
   * Nodes in the order given to the layout; a node's index here is its circle position in
   * assignRanks.
   */
  private NodeList initialNodes;
  /**
   * Caps the number of growth rounds in the compact conflict loop and is also the smallest growth
   * step.
   */
  private static final int MAX_ADJUST_ROUNDS = 5;

  public boolean isIncremental() {
    return incremental;
  }

  /**
   * When true, doLayout and layoutNodes begin with an organic layout plus CircularPlacer instead
   * of ranking nodes.
   */
  public void setIncremental(boolean value) {
    incremental = value;
  }

  /**
   * Returns the field itself, which each layout call replaces with a new list, so read it after
   * the layout finishes.
   */
  public NodeList getCurrentNodes() {
    return currentNodes;
  }

  /**
   * Stored as given; doLayout turns a null list into an empty one.
   */
  public void setSeedNodes(NodeList nodes) {
    seedNodes = nodes;
  }

  /**
   * The layouter's stop criterion must be a PressureCalculator or the cast fails; msec is handed
   * to its setMaxBytes.
   */
  public void setTimeLimit(OrganicLayouter2 layouter, long msec) {
    PressureCalculator calc = (PressureCalculator) layouter.getStopCriterion();
    calc.setMaxBytes(msec);
  }

  /**
   * Returns the radius of the final circle, either from the base layout of all nodes or from the
   * refinement pass.
   */
  double doLayout(NodeCursor nodes, double minRadius) {
    // Circumference / (2π) is the radius of a circle with that circumference, for example 628
    // gives about 100.
    this.minRadius = Math.max(circumference / (2 * Math.PI), minRadius);
    if (seedNodes == null) {
      seedNodes = new NodeList();
    }
    // Central-node cap: 100 nodes gives 4 × (10 − 1) + 1 = 37, unless seedNodes is larger. With
    // 120 seeds on a 100-node graph the cap is 120, and the plain circular path below is taken.
    int maxLayouterNodes = Math.max(seedNodes.size(),
        (int) (4.0 * (Math.sqrt(graph.getNodeCount()) - 1.0) + 1.0));
    this.nodeCount = graph.getNodeCount();
    initialNodes = new NodeList(nodes);
    if ((graph.getNodeCount() > 8) && (graph.getNodeCount() > (maxLayouterNodes - 1))) {
      fixedNodes = graph.createNodeMap();
      double realNodeSize;
      OrganicLayouter2 layouter = new OrganicLayouter2(false);
      AbstractLayouter radLayouter = new AbstractLayouter();
      layouter.setLayouter(radLayouter);
      layouter.setUseFixedSeed(true);
      // Time budget in ms grows with the nodes not on the circle: 20 nodes with 4 on the circle
      // gives 1000 × 16^0.75 = 8000, and never less than 500.
      long timeLimit = Math.max((long) (1000 * Math.pow((graph.getNodeCount() - currentNodes.size()), 0.75)), 500);
      PressureCalculator pressure = new PressureCalculator();
      pressure.setMaxBytes(timeLimit);
      pressure.setSmoothing(0.05);
      pressure.setDecay(0.03);
      layouter.setPressureCalculator(pressure);
      // Both handlers are added once here, so the radial and refinement passes that reuse this
      // layouter share them.
      layouter.addPreStepHandler(new NodeSizeAdjuster());
      layouter.addPreStepHandler(new NodeNormalizer());
      double radius;
      if (this.incremental) {
        // The incremental path starts from an organic layout; when haltFlag is set after it, the
        // radial pass recomputes the radius.
        radius = runInitialLayout(layouter, radLayouter);
        if (haltFlag) {
          radius = runRadialPass(layouter, minRadius, maxLayouterNodes, radLayouter);
        }
      } else {
        radius = runRadialPass(layouter, minRadius, maxLayouterNodes, radLayouter);
      }
      // The refinement pass uses the radius from the earlier pass as its ring radius, and its
      // return value becomes this method's result.
      realNodeSize = runRefinementPass(layouter, radius, radLayouter, minNodeDistance);
      // Disposed here, so no helper that reads fixedNodes may run after this point.
      graph.disposeNodeMap(fixedNodes);
      return realNodeSize;
    } else {
      // Small graphs skip the force passes: every initial node goes on the circle, with start
      // angle π/n (π/8 for 8 nodes).
      setStartAngle(Math.PI / graph.getNodeCount());
      currentNodes = initialNodes;
      return super.doLayout(initialNodes.nodeCursor(), minRadius);
    }
  }

  private double runInitialLayout(OrganicLayouter2 layouter, AbstractLayouter radLayouter) {
    // The label lets the halt check below leave the organic block early, which skips the scaling
    // step.
    organic:
    if (!useExistingLayout) {
      currentNodes = new NodeList();
      EdgeList tc = new EdgeList();
      // Temporary edges join the components for the organic run; they are removed right after, so
      // the graph keeps its own edge set.
      if (!GraphProperties.isConnected(graph)) {
        tc = GraphComponents.connectComponents(graph);
      }
      OrganicConfig oc = new OrganicConfig();
      oc.setDamping(0.3);
      oc.setSmoothed(true);
      oc.setRecursive(true);
      oc.setCooling(0.5);
      oc.setMinDistance(minNodeDistance);
      oc.setMaxDistance(minNodeDistance);
      oc.apply();
      oc.applyTo(graph);
      if (tc.size() > 0) {
        // remove the edges that were added to connect the components
        for (EdgeCursor edges = tc.cursor(); edges.valid(); edges.next()) {
          Edge e = edges.current();
          graph.removeEdge(e);
        }
        if (haltFlag) {
          break organic;
        }
      }
      if (!compactMode) {
        double maxRadius = computeMaxRadius();
        OrientationStage orientation = new OrientationStage();
        // Scale factor baseRadius / maxRadius; for example, a farthest center distance of 400 with
        // baseRadius 200 halves the layout.
        orientation.setUniformScale(baseRadius / maxRadius);
        orientation.applyLayout(graph);
      }
    }
    CircularPlacer circPlacer = new CircularPlacer();
    circPlacer.setFixedNodes(fixedNodes);
    circPlacer.setKeepOrder(compactMode);
    // Bounds are taken before the translation; they supply both the shift and, for existing
    // layouts, the placer radius.
    Rectangle2D bounds = LayoutUtils.boundsOf(graph, graph.getNodeCursor());
    Point center = new Point(bounds.getCenterX(), bounds.getCenterY());
    //move the layout to (0,0)
    double translateX = center.getX();
    double translateY = center.getY();
    NodeCursor layoutNodes = graph.getNodeCursor();
    // Shifts every node by the bounding-box center so the layout sits at the origin, because radii
    // and angles below are measured from (0,0).
    do {
      if (!layoutNodes.valid()) {
        break;
      }
      Node n = layoutNodes.current();
      graph.translateNode(n, -translateX, -translateY);
      layoutNodes.next();
      if (haltFlag) {
        break;
      }
    }
    while (true);

    if (!useExistingLayout) {
      circPlacer.setMaxRadius(computeMaxRadius());
      circPlacer.setRecenter(false);
    } else {
      // Half the bounding-box diagonal encloses the layout: a 600×800 box gives h = 400, w = 300,
      // r = 500.
      double h = bounds.getHeight() / 2.0;
      double w = bounds.getWidth() / 2.0;
      double r = Math.sqrt(h * h + w * w);
      circPlacer.setMaxRadius(r);
      circPlacer.setRecenter(false);
    }
    if (!compactMode) {
      // A minimum placer radius is only imposed outside compact mode; compact layouts keep their
      // organic size.
      circPlacer.setMinRadius(baseRadius);
    }
    circPlacer.place(graph);
    // The placer's chosen nodes become the circle, and its radius is returned to doLayout.
    currentNodes = circPlacer.getPlacedNodes();
    return circPlacer.getRadius();
  }

  /**
   * Chooses the circle nodes, lays them on a circle and moves the others to the origin. It then
   * runs the force layouter with a growing ring, fixes nodes near the outer edge, sorts them by
   * angle and lays them on the circle again. It returns the base layout's radius.
   */
  private double runRadialPass(OrganicLayouter2 layouter, double minRadius, 
                               int maxLayouterNodes, AbstractLayouter radLayouter) {
    double realNodeSize;
    nodeWeights = graph.createNodeMap();
    EdgeProvider config = getNodeSequencer();
    double radius;
    // With an existing layout and a center-providing sequencer, outliers are analysed first;
    // otherwise the nodes are ranked.
    if ((useExistingLayout) && (config instanceof BaseCircularLayouter.CenterProvider)) {
      recenterOutliers();
      Node n = currentNodes.first();
      // Start angle is the first circle node's current angle around the provider's center, so the
      // circle keeps its existing orientation.
      double nodeAngle = Math.atan2(graph.getCenterY(n) - ((BaseCircularLayouter.CenterProvider) config).getCenter().getY(),
          graph.getCenterX(n) - ((BaseCircularLayouter.CenterProvider) config).getCenter().getX());
      setStartAngle(nodeAngle);
      radius = super.doLayout(currentNodes.nodeCursor(), minRadius);
      if (haltFlag) {
        // When haltFlag is set, the nodes are re-chosen by rank and the circle is laid out again
        // from angle π/size.
        assignRanks(maxLayouterNodes, graph.getNodeCount());
        setStartAngle(Math.PI / currentNodes.nodeCursor().size());
        radius = super.doLayout(currentNodes.nodeCursor(), minRadius);
      }
    } else {
      assignRanks(maxLayouterNodes, graph.getNodeCount());
      setStartAngle(Math.PI / currentNodes.nodeCursor().size());
      radius = super.doLayout(currentNodes.nodeCursor(), minRadius);
    }
    // Non-circle nodes start at the origin, and the force layout spreads them out from there.
    clearUnfixedPositions();
    // RecordingStep is a Ring that also logs weights; its threshold starts at the circle radius,
    // with stiffness 0.2 × radius (60 for a radius of 300).
    radiusMover = new RecordingStep();
    radiusMover.setThreshold(radius);
    radiusMover.setStiffness(0.2 * radius);
    Annealer rings = new Annealer(radiusMover, Annealer.quad, 0, 1);
    rings.setFactor(1.0);
    rings.setTimeModel(Annealer.constant);
    layouter.addAnnealer(rings);
    StepAdjuster stepAdjuster = new StepAdjuster();
    layouter.addPostStepHandler(stepAdjuster);
    // StepAdjuster grows the ring from the current radius; 0.2 × radius is both its base step and
    // the smallest growth it accepts.
    stepAdjuster.setCurrentStep(radius);
    stepAdjuster.setInitialStep(0.2 * radius);
    layouter.setEdgeLength(minNodeDistance);
    layouter.setNodeDistance(minNodeDistance);
    radLayouter.setSecondValue(2);
    layouter.doLayout(graph);
    // Removed so the refinement pass, which reuses this layouter, does not keep growing the ring
    // or read the disposed nodeWeights.
    layouter.removePostStepHandler(stepAdjuster);
    layouter.removeAnnealer(rings);
    graph.disposeNodeMap(nodeWeights);
    //apply the remaining placement process:
    double maxRadius = computeMaxRadius();
    realNodeSize = maxRadius;
    // Nodes within max(maxNodeSize/2, minNodeDistance) of the outermost distance join the circle;
    // with maxRadius 500, maxNodeSize 40 and minNodeDistance 30, that is every node at r ≥ 470.
    fixAndSortByAngle(maxRadius, Math.max(maxNodeSize / 2.0, minNodeDistance));
    //place the nodes that are still unfixed where possible:
    relocateUnplaced();
    Node n = currentNodes.first();
    double nodeAngle = Math.atan2(graph.getCenterY(n), graph.getCenterX(n));
    setStartAngle(nodeAngle);
    // The outermost distance becomes the minimum radius of the final circle.
    radius = super.doLayout(currentNodes.nodeCursor(), realNodeSize);
    return radius;
  }

  /**
   * Fine-tunes the layout with a node-repulsion annealer and an inner ring, fixes and lays out the
   * outermost nodes on the circle, and pushes the inner nodes outward. In compact mode it then
   * grows the whole layout while node conflicts remain. It returns the circle radius.
   */
  private double runRefinementPass(OrganicLayouter2 layouter, double minRadius,
                                   AbstractLayouter radLayouter, double minDistance) {
    //the additional pass for fine-tuning the layout:
    if (this.compactMode && this.useExistingLayout) {
      minRadius = Math.max(minRadius, circumference / (2 * Math.PI));
    }
    if (this.compactMode && (minRadius > this.minRadius)) {
      // Shrinks a compact layout toward the minimum radius without scaling node sizes: 300 against
      // 200 gives a factor of about 0.667.
      double f = this.minRadius / minRadius;
      OrientationStage orientation = new OrientationStage();
      orientation.setUniformScale(f);
      orientation.setScaleNodes(false);
      orientation.applyLayout(this.graph);
      minRadius = this.minRadius;
    }
    radLayouter.setThirdValue(3);
    layouter.setNodeDistance(minDistance);
    layouter.setEdgeLength(minDistance);
    Annealer anneal = new Annealer(new ForceCalculator(), Annealer.linear, 0, Math.max(minDistance, maxNodeSize));
    ((ForceCalculator) anneal.getInnerCalculator()).setNodeSize(minDistance);
    anneal.setFactor(0.25);
    anneal.setTimeModel(Annealer.linear05);
    layouter.addAnnealer(anneal);
    radiusMover = new Ring();
    // Ring threshold lies half a node inside the circle: minRadius 300, minDistance 20 and
    // maxNodeSize 40 give thr 20, threshold 280 and stiffness 20.
    double thr = Math.max(minDistance / 2.0, maxNodeSize / 2.0);
    radiusMover.setThreshold(minRadius - thr);
    radiusMover.setStiffness(thr);
    Annealer rings = new Annealer(radiusMover, Annealer.quad, 0, 1);
    layouter.addAnnealer(rings);
    rings.setFactor(1.0);
    long optimum;
    // Compact non-incremental runs reuse the elapsed time of the previous layouter run as the
    // budget; other runs use the node-count formula, and either is raised to at least 200 ms.
    if (this.compactMode && !this.incremental) {
      optimum = layouter.getLayoutState().getElapsedTime();
      if (haltFlag) {
        optimum = (long) (1000 * Math.pow((graph.getNodeCount() - currentNodes.size()), 0.75));
      }
    } else {
      optimum = (long) (1000 * Math.pow((graph.getNodeCount() - currentNodes.size()), 0.75));
    }
    setTimeLimit(layouter, Math.max(200, optimum));
    layouter.doLayout(graph);
    if (this.compactMode) {
      // Fixed seed, so compact layouts get the same extra force pass on every run.
      Random2 rand = new Random2(42);
      new ForceDirectedLayouter(rand, minDistance).layoutGraph(this.graph);
    }
    double maxRadius = computeMaxRadius();
    // The band here is only half the largest node size, narrower than in the radial pass.
    fixAndSortByAngle(maxRadius, this.maxNodeSize / 2.0);
    {
      Node n = currentNodes.first();
      double angle = Math.atan2(graph.getCenterY(n), graph.getCenterX(n));
      // Outside compact mode the circle is laid out without changing maxRadius; in compact mode
      // the base layout's returned radius replaces it.
      if (!this.compactMode) {
        setStartAngle(angle);
        super.layoutNodes(currentNodes.nodeCursor(), 0);
      } else {
        setStartAngle(angle);
        maxRadius = super.doLayout(currentNodes.nodeCursor(), maxRadius);
        if (haltFlag) {
          setStartAngle(angle);
          super.layoutNodes(currentNodes.nodeCursor(), 0);
        }
      }
    }

    // Largest width or height among circle nodes; the inner-node scale and the growth step both
    // use it.
    double nodeSize = 0;
    NodeCursor nc = currentNodes.nodeCursor();
    for (; nc.valid(); nc.next()) {
      Node ni = nc.current();
      Bounds r = graph.getBounds(ni);
      nodeSize = Math.max(nodeSize, r.getHeight());
      nodeSize = Math.max(nodeSize, r.getWidth());
      if (haltFlag) {
        break;
      }
    }

    // Pushes inner nodes outward when the circle leaves room: maxRadius 500, nodeSize 40 and
    // minRadius 400 give a factor of 1.15.
    double f = (maxRadius - nodeSize) / minRadius;
    if (f > 1.0) {
      scaleUnfixedNodes(f);
    }

    // see if there are collisions:
    if (this.compactMode) {
      // Growth per round is nodeSize / 5, but at least 5: nodeSize 40 gives 8, and nodeSize 10
      // gives 5.
      double threads = java.lang.Math.max(nodeSize / MAX_ADJUST_ROUNDS, MAX_ADJUST_ROUNDS);
      // Candidate pairs come from boxes grown by half minDistance, then pruning keeps only pairs
      // that are still too close.
      LinkedItemList conflicts = buildConflicts(graph.getNodeCursor(), minDistance);
      pruneConflicts(conflicts, minDistance);
      // grow the layout step by step while conflicts remain
      double currentRadius = maxRadius;
      int iterations = 0;
      do {
        // The post-increment allows at most five growth rounds before stopping, and an empty
        // conflict list stops at once.
        if (conflicts.isEmpty() || (iterations++) >= MAX_ADJUST_ROUNDS) {
          break; //giving up
        }
        // Scales all centers about the origin so the outer radius grows by one step: 500 with step
        // 8 gives a factor of 1.016.
        double f2 = (currentRadius + threads) / currentRadius;
        scaleNodes(f2);
        currentRadius = currentRadius + threads;
        pruneConflicts(conflicts, minDistance);
        if (haltFlag) {
          break;
        }
      } while (true);
    }
    return maxRadius;
  }

  /**
   * Scales every node center about the origin by f2, fixed nodes included.
   */
  private void scaleNodes(double f2) {
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      double x = graph.getCenterX(n);
      double y = graph.getCenterY(n);
      graph.setCenterXY(n, x * f2, y * f2);
      if (haltFlag) {
        break;
      }
    }
  }

  /**
   * Grows the box by outset on every side: a 10×10 box at (0,0) with outset 5 becomes (−5, −5, 20,
   * 20).
   */
  private static Bounds expandRectangle(Bounds r, double outset) {
    return new Bounds(r.getX() - outset, r.getY() - outset,
        r.getWidth() + 2 * outset, r.getHeight() + 2 * outset);
  }

  /**
   * Drops the pairs that isConflicting, using the nodes' current bounds, no longer reports, so the
   * list shrinks as the layout grows.
   */
  private void pruneConflicts(LinkedItemList conflicts, double minDistance) {
    for (Cursor cur = conflicts.cursor(); cur.hasNext(); ) {
      Conflict conflict = (Conflict) cur.element();
      if (!conflict.isConflicting(minDistance)) {
        conflicts.removeAtCursor(cur);
      }
      cur.next();
      if (haltFlag) {
        break;
      }
    }
  }

  /**
   * Each box is grown by half minDistance, so two boxes overlap exactly when their gap is below
   * minDistance: with minDistance 20, boxes 15 apart are reported.
   */
  private LinkedItemList buildConflicts(NodeCursor nc, double minDistance) {
    LinkedItemList items = new LinkedItemList();
    double incr = 0.5 * minDistance;
    for (; nc.valid(); nc.next()) {
      Node n = nc.current();
      Bounds r = graph.getBounds(n);
      items.add(new NodeBox(n, expandRectangle(r, incr)));
      if (haltFlag) {
        break;
      }
    }
    ConflictCollector collector = new ConflictCollector();
    // The sweep reports each overlapping pair to the collector, whose list replaces the list of
    // boxes.
    IntervalSweep.sweepIntersections(items, collector);
    items = collector.getConflicts();
    return items;
  }

  /**
   * Ranks the initial nodes by the circular index distance to their neighbors
   * and fixes the seed nodes, at least {@code centralNodes} nodes and every
   * node whose rank is not positive.
   */
  private void assignRanks(int centralNodes, int totalNodes) {
    NodeMap ranks = graph.createNodeMap();
    int len = graph.getNodeCount();

    //first, transfer the seed to the fixed-nodes map:
    if (seedNodes != null) {
      for (Iterator it = seedNodes.iterator(); it.hasNext(); ) {
        Node n = (Node) it.next();
        if (haltFlag) {
          break;
        }
        // Seeds are marked before ranking, so they get rank −1 and sort to the front.
        fixedNodes.putBoolean(n, true);
      }
    }
    //compute ranks for the nodes:
    Node[] nodes = initialNodes.toNodeArray();
    // Maps each initial node to its index, which serves as its position on the circle for the
    // distance sums.
    NodeMap nodeIndices = graph.createNodeMap();
    int index = 0;
    for (NodeCursor nc = initialNodes.nodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      nodeIndices.putInt(n, index);
      index++;
      if (haltFlag) {
        break;
      }
    }
    boolean isTree = GraphUtils.isTree(graph);
    {
      for (int i = 0, size = nodes.length; i < size; i++) {
        Node n = nodes[i];
        if (fixedNodes.getBoolean(n)) {
          // Nodes that are already fixed get rank −1, so they sort first and stay fixed.
          ranks.putInt(n, -1);
          if (haltFlag) {
            break;
          }
          continue;
        }
        //in a tree, leaf nodes get rank 0:
        if (isTree) {
          // In a tree, leaves get rank 0 and are therefore always fixed by the selection loop
          // below.
          if (n.degree() == 1) {
            ranks.putInt(n, 0);
            if (haltFlag) {
              break;
            }
            continue;
          }
        }
        int rank = 0;
        for (EdgeCursor ec = n.edges(); ec.valid(); ec.next()) {
          Node tgt = ec.current().getOpposite(n);
          int tgtPos = nodeIndices.getInt(tgt);
          int dist = 0;
          if (i > tgtPos) {
            // Circular index distance minus one counts the nodes between the two ends: with len
            // 10, i = 8 and tgt = 1, min(7, 3) − 1 = 2.
            dist = Math.min(i - tgtPos, tgtPos + len - i) - 1;
            if (haltFlag) {
              dist = Math.min(tgtPos - i, len + i - tgtPos) - 1;
            }
          } else {
            dist = Math.min(tgtPos - i, len + i - tgtPos) - 1;
          }
          rank += dist;
          if (haltFlag) {
            break;
          }
        }
        ranks.putInt(n, rank);
        if (haltFlag) {
          break;
        }
      }
    }
    // Ascending rank, so fixed nodes and nodes whose neighbors sit close by on the circle come
    // first.
    Arrays.sort(nodes, Ordering.byValue(ranks));
    int count = 0;
    {
      // Reads totalNodes entries of nodes, so initialNodes must hold at least that many nodes.
      for (int i = 0; i < totalNodes; i++) {
        Node n = nodes[i];
        // Fixes the first centralNodes nodes in rank order, plus any later node with rank ≤ 0.
        if (count < centralNodes || ranks.getInt(n) <= 0) {
          fixedNodes.putBoolean(n, true);
          count++;
        }
        if (haltFlag) {
          break;
        }
      }
    }
    // The circle list keeps the initial order, not the rank order.
    currentNodes = new NodeList();
    {
      for (NodeCursor nc = initialNodes.nodeCursor(); nc.valid(); nc.next()) {
        Node n = nc.current();
        if (fixedNodes.getBoolean(n)) {
          currentNodes.add(n);
        }
        if (haltFlag) {
          break;
        }
      }
    }
    if (currentNodes.size() <= totalNodes) {
      relocateUnplaced();
    }
    graph.disposeNodeMap(ranks);
    graph.disposeNodeMap(nodeIndices);
  }

  /**
   * Inserts unfixed nodes into the circle between two fixed neighbors
   * that are adjacent on the circle.
   */
  private void relocateUnplaced() {
    // Every node is already on the circle.
    if (this.currentNodes.size() >= nodeCount) {
      return; //nothing to do
    }
    NodeList unplaced = new NodeList();
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      if (!this.fixedNodes.getBoolean(n)) {
        unplaced.add(n);
      }
      if (haltFlag) {
        break;
      }
    }
    boolean changed = true;
    // Repeats passes until one adds nothing, because each insertion creates new adjacent pairs
    // that later nodes can fill.
    while (changed) {
      changed = false;
      for (NodeCursor nc = unplaced.nodeCursor(); nc.valid(); nc.next()) {
        Node n = nc.current();
        NodeList l = new NodeList(); //the two neighbors a,b that
        // are on this circle...
        for (NodeCursor neighbors = n.neighbors(); neighbors.valid(); neighbors.next()) {
          Node v = neighbors.current();
          if (this.fixedNodes.getBoolean(v)) {
            l.add(v);
          }
          if (haltFlag) {
            break;
          }
        }
        // Only nodes with exactly two circle neighbors qualify; nodes with one, or with three or
        // more, stay unplaced.
        if (l.size() == 2) {
          Node a = l.first();
          Node b = l.last();
          ListCell ma = this.currentNodes.findNode(a);
          ListCell mb = this.currentNodes.findNode(b);
          // Checks the successor in both directions, with wrap-around: circle [a, b, c] and a node
          // linked to b and c becomes [a, b, n, c].
          if (this.currentNodes.nextOrFirst(ma) == mb) {
            this.currentNodes.insertAfter(n, ma);
            this.fixedNodes.putBoolean(n, true);
            unplaced.remove(n);
            changed = true;
          } else if (this.currentNodes.nextOrFirst(mb) == ma) {
            this.currentNodes.insertAfter(n, mb);
            this.fixedNodes.putBoolean(n, true);
            unplaced.remove(n);
            changed = true;
          }
        }
        if (this.currentNodes.size() >= nodeCount) {
          return;
        }
        if (haltFlag) {
          break;
        }
      }
      if (!changed) {
        return;
      }
    }
  }

  /**
   * Moves only non-circle nodes away from or toward the origin by f.
   */
  private void scaleUnfixedNodes(double f) {
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      if (!this.fixedNodes.getBoolean(n)) {
        double x = graph.getCenterX(n);
        double y = graph.getCenterY(n);
        graph.setCenterXY(n, x * f, y * f);
      }
      if (haltFlag) {
        break;
      }
    }
  }

  /**
   * Returns the maximum distance of any node to the origin.
   */
  private double computeMaxRadius() {
    // Distances are from node centers to (0,0); an empty graph yields 0.
    double radius = 0;
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      double x = graph.getCenterX(n);
      double y = graph.getCenterY(n);
      radius = java.lang.Math.max(radius, java.lang.Math.sqrt(x * x + y * y));
      if (haltFlag) {
        break;
      }
    }
    return radius;
  }

  //put nodes that are on the outside into the
  //fixed grouping and sort the fixed nodes by angle...
  private void fixAndSortByAngle(double maxRadius, double nodeSize) {
    NodeList workList = new NodeList();
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      double x = graph.getCenterX(n);
      double y = graph.getCenterY(n);
      double r = Math.sqrt(x * x + y * y);
      if (haltFlag) {
        // Stops without replacing currentNodes.
        return;
      }
      // A node within nodeSize of the outermost distance joins the circle; nodes fixed earlier
      // stay fixed.
      if (r >= (maxRadius - nodeSize)) {
        fixedNodes.putBoolean(n, true);
      }
      if (fixedNodes.getBoolean(n)) {
        workList.add(n);
      }
      if (haltFlag) {
        break;
      }
    }
    // Ascending atan2 angle, in the range (−π, π], gives the circle order starting just past the
    // negative x-axis.
    Collections.sort(workList, new Comparator() {
      public int compare(Object n1, Object n2) {
        double angle1 = Math.atan2(graph.getCenterY((Node) n1),
            graph.getCenterX((Node) n1));
        double angle2 = Math.atan2(graph.getCenterY((Node) n2),
            graph.getCenterX((Node) n2));
        if (angle1 < angle2) {
          return -1;
        }
        if (angle1 > angle2) {
          return 1;
        }
        return 0;
      }
    });
    currentNodes = workList;
  }

  /**
   * Layout entry point without a return value: it ranks with at most 8 central nodes, or starts
   * from an organic layout when incremental, then refines with a minimum distance of baseRadius /
   * √n (300 and 100 nodes give 30).
   */
  void layoutNodes(NodeCursor nodes, double minRadius) {
    fixedNodes = graph.createNodeMap();

    double radius;
    initialNodes = new NodeList(nodes);
    OrganicLayouter2 layouter = new OrganicLayouter2(false);
    AbstractLayouter radLayouter = new AbstractLayouter();
    layouter.setLayouter(radLayouter);
    layouter.setUseFixedSeed(true);
    layouter.addPreStepHandler(new NodeSizeAdjuster());
    layouter.addPreStepHandler(new NodeNormalizer());
    nodeCount = graph.getNodeCount();
    if (!this.incremental) {
      assignRanks(8, graph.getNodeCount());
      if ((graph.getNodeCount() > 8) && (graph.getNodeCount() > currentNodes.size())) {
        setStartAngle(Math.PI / currentNodes.size());
        super.layoutNodes(currentNodes.nodeCursor(), 0);
        clearUnfixedPositions();
        radius = baseRadius;
        runRefinementPass(layouter, radius, radLayouter, radius / Math.sqrt(graph.getNodeCount()));
        if (haltFlag) {
          runInitialLayout(layouter, radLayouter);
          radius = baseRadius;
          runRefinementPass(layouter, radius, radLayouter, radius / Math.sqrt(graph.getNodeCount()));
        }
      } else {
        // Every node fits on the circle: lay all of them out and return.
        setStartAngle(Math.PI / graph.getNodeCount());
        super.layoutNodes(initialNodes.nodeCursor(), 0);
        currentNodes = initialNodes;
        return;
      }
    } else {
      runInitialLayout(layouter, radLayouter);
      radius = baseRadius;
      runRefinementPass(layouter, radius, radLayouter, radius / Math.sqrt(graph.getNodeCount()));
    }
    graph.disposeNodeMap(fixedNodes);
  }

  /**
   * Moves every non-circle node to the origin.
   */
  void clearUnfixedPositions() {
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      if (!this.fixedNodes.getBoolean(n)) {
        graph.setCenterXY(n, 0, 0);
      }
      if (haltFlag) {
        break;
      }
    }
  }

  /**
   * Finds nodes whose centroid distance lies more than two standard deviations from the mean and
   * hands them to GraphSearch. It then places a circle of the mean radius around the centroid and
   * recomputes the center and mean from the placed nodes. Nodes near or beyond that mean are
   * fixed, together with the seeds, and the circle list is taken in sequencer order.
   */
  private void recenterOutliers() {
    Point m = centroidOf(graph.getNodeCursor());
    //get the std. deviation of the distances to m; outliers are hidden during placement
    double sum = 0;
    double sq = 0;
    double count = graph.getNodeCount();
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      Point p = graph.getCenter(n);
      // The distance measure here is the distance of the node center to the centroid.
      double dist = m.distance(p);
      sum += dist;
      sq += dist * dist;
      if (haltFlag) {
        break;
      }
    }
    double mean = sum / count;
    // Sample variance (n·Σd² − (Σd)²) / (n(n − 1)): distances 1, 2 and 3 give (42 − 36) / 6 = 1;
    // rounding can make it slightly negative, hence the clamp.
    double variance = (count * sq - sum * sum) / (count * (count - 1.0));
    if (variance < 0) {
      variance = 0.0;
    }
    double std = Math.sqrt(variance);
    NodeList remove = new NodeList();
    // With a spread of 0.1 or less, no node counts as an outlier.
    if (std > 0.1) {
      for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
        Node n = nc.current();
        Point p = graph.getCenter(n);
        double dist = m.distance(p);
        // Mean 100 and std 10 flag every node outside [80, 120].
        if ((dist < (mean - 2 * std)) ||
            (dist > (mean + 2 * std))) {
          remove.add(n);
        }
        if (haltFlag) {
          break;
        }
      }
    }
    GraphSearch search = new GraphSearch(graph);
    search.removeEdgesAtAll(remove);
    CircularPlacer placer = new CircularPlacer();
    placer.setRecenter(true);
    placer.setCenter(m);
    placer.setFixedNodes(fixedNodes);
    placer.setKeepOrder(false);
    // Equal minimum and maximum radius make the placer use exactly the mean distance.
    placer.setMinRadius(mean);
    placer.setMaxRadius(mean);
    placer.setRecenter(true);
    placer.place(graph);
    NodeList lst = placer.getPlacedNodes();
    search.removePending();
    // calculate the new "mean" in terms of the new center
    m = centroidOf(lst.nodeCursor());
    double sum2 = 0;
    count = lst.size();
    for (NodeCursor nc = lst.nodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      Point p = graph.getCenter(n);
      double dist = m.distance(p);
      sum2 += dist;
      if (haltFlag) {
        break;
      }
    }
    mean = sum2 / count;
    // fix the nodes that lie near or beyond the mean distance
    for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      Point p = graph.getCenter(n);
      double dist = m.distance(p);
      if (haltFlag) {
        break;
      }
      // Mean 200 and maxNodeSize 30 fix every node at distance 170 or more.
      if (dist >= (mean - maxNodeSize)) {
        fixedNodes.putBoolean(n, true);
      }
      if (haltFlag) {
        break;
      }
    }
    // fix the seed nodes as well
    if (seedNodes != null) {
      for (Iterator it = seedNodes.iterator(); it.hasNext(); ) {
        Node n = (Node) it.next();
        fixedNodes.putBoolean(n, true);
        if (haltFlag) {
          break;
        }
      }
    }
    currentNodes = new NodeList();

    EdgeProvider confMinDistance = this.getNodeSequencer();
    // The sequencer orders nodes around the new centroid, so the circle order follows that center.
    if (confMinDistance instanceof BaseCircularLayouter.CenterProvider) {
      ((BaseCircularLayouter.CenterProvider) confMinDistance).setCenter(new Point(m.getX(), m.getY()));
    }
    initialNodes = new NodeList(confMinDistance.nodeEdges(graph));
    for (NodeCursor nc = initialNodes.nodeCursor(); nc.valid(); nc.next()) {
      Node n = nc.current();
      if (fixedNodes.getBoolean(n)) {
        currentNodes.appendNode(n);
      }
      if (haltFlag) {
        break;
      }
    }
  }

  /**
   * Center of the bounding box of all nodes, unlike centroidOf, which averages centers.
   */
  private Point computeCenter() {
    Rectangle2D b = LayoutUtils.boundsOf(graph, graph.getNodeCursor());
    return new Point(b.getCenterX(), b.getCenterY());
  }

  /**
   * Average of the node centers in the cursor.
   */
  private Point centroidOf(NodeCursor nodes) {
    double x = 0;
    double y = 0;
    // Moves to the first node so an already used cursor still covers every node. An empty cursor
    // yields NaN coordinates.
    for (nodes.toFirst(); nodes.valid(); nodes.next()) {
      Node n = nodes.current();
      x += graph.getCenterX(n);
      y += graph.getCenterY(n);
      if (haltFlag) {
        break;
      }
    }
    x /= nodes.size();
    y /= nodes.size();
    return new Point(x, y);
  }

  /**
   * Gathers one Conflict for each overlapping pair of NodeBoxes reported by the sweep.
   */
  class ConflictCollector implements IntervalSweep.IntervalCallback {

    private LinkedItemList conflicts = new LinkedItemList();

    public LinkedItemList getConflicts() {
      return this.conflicts;
    }

    public void report(Object source, Object interval) { //two overlapping bounds
      NodeBox a = (NodeBox) source;
      NodeBox b = (NodeBox) interval;
      conflicts.add(new Conflict(a.getNode(), b.getNode()));
    }
  }

  class Conflict {
    Node source;
    Node target;

    Conflict(Node source, Node target) {
      this.source = source;
      this.target = target;
    }

    /**
     * With a positive minDistance, a pair conflicts while its gap is below it; otherwise only
     * actual overlap counts.
     */
    boolean isConflicting(double minDistance) {
      if (minDistance > 0) {
        return (RectangleMath.distance(graph.getBounds(source),
            graph.getBounds(target))) < minDistance;
      }
      return Bounds.intersects(graph.getBounds(source),
          graph.getBounds(target));
    }
  }

  /**
   * Pairs a node with the grown bounds it had when the list was built; the bounds do not follow
   * later moves, so pruning re-reads them from the graph.
   */
  static class NodeBox implements BoundsProvider {

    private Node node;
    private Bounds bounds;

    NodeBox(Node n, Bounds bounds) {
      this.node = n;
      this.bounds = bounds;
    }

    public Node getNode() {
      return this.node;
    }

    public Bounds getBounds() {
      return this.bounds;
    }
  }

  class StepAdjuster implements Initializer {
    private double initialStep;
    private double currentStep;

    public double getInitialStep() {
      return this.initialStep;
    }

    public void setInitialStep(double radius) {
      this.initialStep = radius;
    }

    public double getCurrentStep() {
      return this.currentStep;
    }

    public void setCurrentStep(double radius) {
      this.currentStep = radius;
    }

    /**
     * Averages weight × depth / offset over non-circle nodes into p, and computes step =
     * initialStep × p × (1 − sizeFactor). If that step reaches initialStep, it grows the ring and
     * scales the circle nodes to match: initialStep 60, currentStep 300, p 2 and sizeFactor 0.25
     * give step 90, ring 390 and factor 1.3.
     */
    public void initialize(LayoutState state, layout.organic2.LayoutGraph layout) {
      Graph graph = layout.getGraph();
      // With no non-circle nodes there is nothing to average, and the division below would be by
      // zero.
      if ((graph.getNodeCount() - currentNodes.size()) <= 0) {
        return;
      }
      double p = 0;
      double f2 = 1.0 / layout.getOffset();
      for (NodeCursor nc = graph.getNodeCursor(); nc.valid(); nc.next()) {
        Node n = nc.current();
        if (haltFlag) {
          break;
        }
        if (!fixedNodes.getBoolean(n)) {
          NodeInfo ni = layout.getNodeInfo(n);
          double d = ni.getDepth() * f2;
          p += nodeWeights.getDouble(n) * d;
        }
      }
      p = p / (graph.getNodeCount() - currentNodes.size());
      double threshold = this.initialStep;
      double f = 1.0 - state.getSizeFactor();
      double step = initialStep * p * f;
      if (p != 0) {
        // Steps below the base step, including any negative step, leave the ring unchanged.
        if (step < threshold) {
          return; // no change
        }
        double newRadius = this.currentStep;
        this.currentStep += step;
        radiusMover.setThreshold(this.currentStep);
        // Scales the circle nodes by new / old radius so they stay on the grown ring.
        double f3 = currentStep / newRadius;
        for (NodeCursor nc = currentNodes.nodeCursor(); nc.valid(); nc.next()) {
          layout.organic2.LayoutGraph.MutableNode n = layout.getNodeModel(nc.current());
          n.moveTo(n.getX() * f3, n.getY() * f3, 0);
          if (haltFlag) {
            break;
          }
        }
      }
    }
  }

  class RecordingStep extends Ring {

    /**
     * Runs the normal ring evaluation, then records the y of the result as the node's weight for
     * StepAdjuster.
     */
    public Position evaluate(NodeInfo info, LayoutState state, MutablePoint3D pos) {
      super.evaluate(info, state, pos);
      nodeWeights.putDouble(info.getNode(), pos.getY());
      return pos;
    }
  }

  static class NodeSizeAdjuster implements Initializer {
    /**
     * Sets the radius of each node model to the larger of the node's width and height.
     */
    public void initialize(LayoutState state, layout.organic2.LayoutGraph layout) {
      LayoutGraph g2 = layout.getGraph();
      for (NodeCursor nc = g2.getNodeCursor(); nc.valid(); nc.next()) {
        Node n = nc.current();
        layout.organic2.LayoutGraph.MutableNode m = layout.getNodeModel(n);
        double w = g2.getWidth(n);
        double h = g2.getHeight(n);
        m.setRadius(Math.max(w, h));
        if (haltFlag) {
          break;
        }
      }
    }
  }

  class NodeNormalizer implements Initializer {
    /**
     * Sets the layout y value of the current nodes to 1.
     */
    public void initialize(LayoutState state, layout.organic2.LayoutGraph layout) {
      // Added as a pre-step handler, so the circle nodes are reset to layout y 1 each time it
      // runs.
      for (NodeCursor nodes = currentNodes.nodeCursor(); nodes.valid(); nodes.next()) {
        layout.organic2.LayoutGraph.MutableNode m = layout.getNodeModel(nodes.current());
        m.setLayoutY(1);
        if (haltFlag) {
          break;
        }
      }
    }
  }
}
