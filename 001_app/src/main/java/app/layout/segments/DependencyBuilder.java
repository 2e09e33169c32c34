package app.layout.segments;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.planar.Layer;
import app.layout.planar.LayerCursor;
import app.layout.routing.graph.EdgeDirection;
import app.layout.routing.graph.LayoutGraph;
import app.util.Bootstrap;

/**
 * Builds a dependency graph between the segments of a left
 * and a right cost model and removes conflicting dependencies
 * by ordering the conflicting segments.
 */
public class DependencyBuilder {

  protected LayoutGraph graph;
  protected RouteCostModel leftCluster;
  protected RouteCostModel rightCluster;

  protected Graph dependencyGraph;
  protected NodeMap nodeToSegment;

	public DependencyBuilder(RouteCostModel left, RouteCostModel right) {
		leftCluster = left;
		rightCluster = right;
		initCrossPaths();
	}

	public void setGraph(LayoutGraph g) {
		this.graph = g;
	}

  /**
   * Collects all dependencies of the dependency graph and returns
   * this as a list of existing dependencies.
   */
  public LinkedItemList collectEdges() {
    int result = RouteSegment.FLAG;
    LinkedItemList list = new LinkedItemList();
    RouteSegment from;
    // Each pair is {source segment, target segment}, i.e. a left segment followed by a right one
    // as created in buildMatrix.
    for (EdgeCursor cursor = dependencyGraph.edgeCursor(); cursor.valid(); cursor.next()) {
      Edge element = cursor.current();
      from = findSegment(element.source());
      // Nonzero FLAG returns an empty list before any pair is added.
      if (result != 0) return list;
      list.add(new RouteSegment[] {
        from,
        findSegment(element.target())
      });
      if (result != 0) break;
    }
    return list;
  }

/**
 * Creates the dependency graph and the corresponding node index.<br>
 * This creates a node for each segment of both clusters and
 * then computes the dependencies between them.
 */
  public void computeDependencies() {
    // A fresh graph replaces any earlier one, so setNode on each segment is redone by createNodes.
    dependencyGraph = new Graph();
      // init index for segments
    nodeToSegment = dependencyGraph.createNodeMap();
    createNodes(leftCluster);
    createNodes(rightCluster);
      // find all longest paths to init cluster depends
    Bootstrap.log(this, 3, "-->> All Pair longest path");
    // Models are initialized before buildMatrix because hasConflict and possibilities rely on
    // precedes.
    leftCluster.initialize();
    rightCluster.initialize();
      // compute all dependencies
    Bootstrap.log(this, 3, "-->> Init Dependency Graph");
    buildMatrix();
    Bootstrap.log(this, 5, describeDependencies());
  }

  protected RouteSegment findSegment(Node node) {
    return (RouteSegment) nodeToSegment.get(node);
  }

/**
 * Decides if there exists a conflict that must be solved
 * before placing in order to place the segments next to each
 * other in one of the clusters.<br>
 * This method just provides a boolean value if there is a
 * problem.
 */
  protected boolean hasConflict(RouteSegment s, RouteSegment t) {
    // A conflict exists if either cluster already orders the pair against their end segments in
    // the other cluster.
    if (leftCluster.precedes(s, t.getLeftSegment())
    ||  leftCluster.precedes(t.getRightSegment(), s)
    ||  rightCluster.precedes(t, s.getLeftSegment())
    ||  rightCluster.precedes(s.getRightSegment(), t))
      return true;
    return false;
  }

/**
 * Decides all possible orders to remove the detected conflict.
 * A possible order is to add an dependency to the dependency
 * graph satisfying the necessary constraints.
 */
  public List possibilities(RouteSegment conflict, RouteSegment conflict2) {
    RouteDependency order;
    List finds = new ArrayList(4);
    // generate possibilities
      // left cluster
    if (!leftCluster.precedes(conflict2.getLeftSegment(),conflict)) {
      order = new RouteDependency(
        conflict,
        conflict2.getLeftSegment(),
        leftCluster
      );
      finds.add(order);
    }
    if (!leftCluster.precedes(conflict,conflict2.getRightSegment())) {
      order = new RouteDependency(
        conflict2.getRightSegment(),
        conflict,
        leftCluster
      );
      finds.add(order);
    }
      // right cluster
    if (!rightCluster.precedes(conflict.getLeftSegment(),conflict2)) {
      order = new RouteDependency(
        conflict2,
        conflict.getLeftSegment(),
        rightCluster
      );
      finds.add(order);
    }
    if (!rightCluster.precedes(conflict2,conflict.getRightSegment())) {
      order = new RouteDependency(
        conflict.getRightSegment(),
        conflict2,
        rightCluster
      );
      finds.add(order);
    }
    return finds;
  }

/**
 * Separates the two segments if exactly one order removes
 * their conflict.
 * @return True if that order was applied, false otherwise.
 */
  protected boolean separateSegments(RouteSegment k1, RouteSegment k2) {
    List resolve = possibilities(
      k1,
      k2
    );
      // first try to solve the conflict
    switch (resolve.size()) {
      case 0 :
        // With no possibility the conflict stays unresolved; the caller keeps the edge.
        System.err.println("ERROR: No Possibilities to separate Segments: "+k1+" "+k2);
        return false;
      case 1 :
          // process found dependency
        ((RouteDependency) resolve.get(0)).apply();
        return true;
      default :
        return false;
    }
  }

/**
 * Marks in a matrix each pair of left and right segments that
 * meet in a layer, creates a dependency for each marked pair,
 * drops conflicting dependencies and then separates segments
 * until nothing changes any more.
 */
	private void buildMatrix() {
		DependencyMatrix dependencies = new DependencyMatrix(
			leftCluster.size(),
			rightCluster.size()
		);
	    Bootstrap.log(this, 3, "Init Dependency Matrix");
		// collect the segments of each layer
		final LinkedItemList leftSegs = new LinkedItemList();
		final LinkedItemList rightSegs = new LinkedItemList();
		// Flags are indexed by segment index, so indices must lie in 0..size-1 of their cluster.
		final boolean[] rightFlags = new boolean[rightCluster.size()];
		final boolean[] leftFlags = new boolean[leftCluster.size()];
		for (
			LayerCursor layers = graph.layers();
			layers.valid();
			layers.next()
		) {
				// For each Layer
			Layer layer = layers.nextLayer();
			leftSegs.clear();
			rightSegs.clear();
			// Flags are cleared per layer so each segment is listed at most once per layer but may
			// reappear in later layers.
			for (int i = 0; i < rightFlags.length; i++) {
				rightFlags[i] = false;
			}
			for (int i = 0; i < leftFlags.length; i++) {
				leftFlags[i] = false;
			}
				// create lists for left and right graph!
			for (
				EdgeCursor outEdges = layer.outEdges();
				outEdges.valid();
				outEdges.next()
			) {
					// for each node within the layer where outArcs exist 
				Node sourceNode = outEdges.current().source();
					// right
				RouteSegment sinkSegment = rightCluster.segmentOf(sourceNode);
				if (!rightFlags[sinkSegment.getIndex()]) {
					rightSegs.add(sinkSegment);
					rightFlags[sinkSegment.getIndex()] = true;
				}
					// left
				sinkSegment = leftCluster.segmentOf(sourceNode);
				if (!leftFlags[sinkSegment.getIndex()]) {
					leftSegs.add(sinkSegment);
					leftFlags[sinkSegment.getIndex()] = true;
				}
			}
			Iterator supplyIter,sinkIter;
			RouteSegment supplyHome, sinkHome;
			supplyIter = leftSegs.iterator();
			while (supplyIter.hasNext()) {
				supplyHome = (RouteSegment) supplyIter.next();
				sinkIter = rightSegs.iterator();
				while (sinkIter.hasNext()) {
					sinkHome = (RouteSegment) sinkIter.next();
					// Every left segment of a layer is marked against every right segment of that
					// layer; e.g. 2 left and 3 right give 6 marks.
					dependencies.set(
						supplyHome.getIndex(),
						sinkHome.getIndex(),
						1
					);
				}
			}
		}
			// segments of the same node get no dependency
		for (NodeCursor nodes = graph.getGraph().nodes(); nodes.valid(); nodes.next()) {
			Node node = nodes.node();
			dependencies.set(
				leftCluster.segmentOf(node).getIndex(),
				rightCluster.segmentOf(node).getIndex(),
				0
			);
		}
			// remove all existing dependencies, last first
		EdgeCursor oldEdges = dependencyGraph.edgeCursor();
		// Removal walks from last to prev so that deleting the current edge does not skip the next
		// one.
		oldEdges.toLast();
		while (oldEdges.valid()) {
			Edge edge = oldEdges.current();
			dependencyGraph.removeEdge(edge);
			oldEdges.prev();
		}
			// one dependency for each marked pair
		for (Iterator leftIter = leftCluster.segments(); leftIter.hasNext();) {
			RouteSegment leftSeg = (RouteSegment) leftIter.next();
			for (Iterator rightIter = rightCluster.segments(); rightIter.hasNext();) {
				RouteSegment rightSeg = (RouteSegment) rightIter.next();
				if (dependencies.get(leftSeg.getIndex(), rightSeg.getIndex()) == 1) {
					// Edges always point from the left-cluster node to the right-cluster node.
					dependencyGraph.createEdge(leftSeg.getNode(), rightSeg.getNode());
				}
			}
		}
			// drop conflicting dependencies, last first
		EdgeCursor conflictEdges = dependencyGraph.edgeCursor();
		conflictEdges.toLast();
		for (EdgeCursor edges = conflictEdges; edges.valid(); edges.prev()) {
			Edge edge = edges.current();
			// Dependencies that conflict before any separation are dropped without trying to
			// resolve them.
			if (hasConflict(findSegment(edge.source()), findSegment(edge.target()))) {
				dependencyGraph.removeEdge(edge);
			}
		}
		Bootstrap.log(this, 3, "Check for simple Extensions");
		boolean changed = true;
		// Applying one order can leave other edges with a unique possibility, so passes repeat
		// until a pass applies none.
		while (changed) {
			changed = false;
			for (EdgeCursor edges = dependencyGraph.edgeCursor(); edges.valid(); edges.next()) {
				Edge edge = edges.current();
				// An edge is removed only when its order was applied; edges with zero or several
				// possibilities stay.
				if (separateSegments(findSegment(edge.source()), findSegment(edge.target()))) {
					changed = true;
					dependencyGraph.removeEdge(edge);
				}
			}
		}
	}

/**
 * Creates a node in the dependency graph for each segment
 * of the given model and indexes the segment by it.<br>
 */
  private void createNodes(RouteCostModel model) {
    final int doTrace = RouteSegment.FLAG;
    RouteSegment segment;
    Node standIn;
    for (Iterator iter = model.segments(); iter.hasNext();) {
      segment = (RouteSegment) iter.next();
      // Each segment gets its own node, so the map links nodes back to segments one to one.
      standIn = dependencyGraph.createNode();
      segment.setNode(standIn);
      nodeToSegment.set(standIn,segment);
      // Nonzero FLAG stops after the first segment, leaving the rest without a node.
      if (doTrace != 0) break;
    }
  }

  public String describeDependencies() {
    final int doTrace = RouteSegment.FLAG;
    final StringBuffer result = new StringBuffer();
    result.append("Dependencies: ");
    RouteSegment[] dependency;
    Cursor iter = collectEdges().cursor();
    while (iter.valid()) {
      dependency = (RouteSegment[]) iter.current();
      result.append(dependency[0]+" -> "+dependency[1]+"\n");
      if (doTrace != 0) break;
      iter.next();
    }
    return result.toString();
  }

/**
 * Sets for each segment the segments of the other cluster
 * that contain its first and its last node.
 */
	private void initCrossPaths() {
		initPaths(leftCluster,rightCluster);
		initPaths(rightCluster,leftCluster);
	}

	/**
	 * Each segment of "to" records the "from" segments holding its first and last node; a segment
	 * with one node gets the same segment twice.
	 */
	private void initPaths(RouteCostModel to, RouteCostModel from) {
		int doTrace = RouteSegment.FLAG;
		RouteSegment tmp,tmpLeft,tmpRight;
		Node tmpNode;
		Cursor nodes;
		for (Iterator iter = to.segments(); iter.hasNext();) {
			tmp = (RouteSegment) iter.next();
				// first node of the segment
			nodes = tmp.getNodes().cursor();
			// The first node is read without checking valid, so every segment must hold at least
			// one node.
			tmpNode = (Node) nodes.current();
			tmpLeft = from.segmentOf(tmpNode);
				// last node of the segment
			nodes.toLast();
			tmpNode = (Node) nodes.current();
			tmpRight = from.segmentOf(tmpNode);
			tmp.setSegments(tmpLeft,tmpRight);

			if (doTrace != 0) break;
		}
	}

/**
 * This returns the real cost value that is the sum of all
 * edge costs.
 */
	public static int computeCost(LayoutGraph graph, RouteCostModel left, RouteCostModel right) {
		int doTrace = RouteSegment.FLAG;
		int result = 0;
		RouteSegment source, target;
		Edge element;

		// go over all edges
		for (EdgeCursor iter = graph.getGraph().edgeCursor(); iter.valid(); iter.next()) {
			element = iter.current();
			// An edge matching both directions adds to the cost twice, once per model.
			if (graph.getEdgeDirection(element).matches(EdgeDirection.DOWN)) {
				// add cost for left segment
				source = left.segmentOf(element.source());
				target = left.segmentOf(element.target());
				// The difference is signed; e.g. positions 2 then 5 add 3, and 5 then 2 subtract
				// 3.
				result += target.getPosition() - source.getPosition();
			}
			if (graph.getEdgeDirection(element).matches(EdgeDirection.UP)) {
				// add cost for right segment
				source = right.segmentOf(element.source());
				target = right.segmentOf(element.target());
				result += target.getPosition() - source.getPosition();
			}
			if (doTrace != 0) break;
		}
		return result;
	}

}
