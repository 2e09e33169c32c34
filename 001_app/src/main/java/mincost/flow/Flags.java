/*
 * Splits each node of an orthogonal representation into work nodes of a separate work graph, and
 * later maps that graph's layout back onto the original nodes and edges. split() builds workGraph
 * as follows. A node with at most degreeLimit out-edges becomes one shared work node. A larger
 * node becomes a ring of work nodes, one per out-edge, and the ring edges bound a face marked in
 * faceInfo. Each original edge becomes a work edge between the work nodes at its two ends.
 * nodeMap, mirrorMap, reverseMap and splitNodeMap carry these links from split() to reset(), so
 * the calls must run as setLayoutGraph, split, then reset, with setSplitMode set before reset.
 * reset() places each original node over the centers of its work nodes and, depending on the split
 * mode, rebuilds the edge ports and paths from the work graph.
 */
package mincost.flow;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;

import app.geometry.Point;
import app.geometry.Rect;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.DirectedGraph;
import app.layout.LayoutGraph;
import layout.orthogonal.split.NodeSplitter;
import layout.planar.Face;
import layout.planar.Graph;
import layout.planar.KeyedCursor;
import layout.planar.NodeValueSetter;
import app.util.AbstractPredicate;
import app.util.GraphFactory;

/**
 * One instance holds the state of one split/reset round, because split() replaces workGraph,
 * faceInfo and every map.
 */
public class Flags implements NodeSplitter {
	
	/**
	 * Data key on workGraph. split() first stores sizeMapper under it and then overwrites it with
	 * a NodeEdgeMapper. Readers of the key therefore get face sizes for Face keys and node sizes
	 * for Node keys.
	 */
	public static final String NODE_SIZE_KEY = "y.layout.orthogonal.ring.FixedSizeNodeSplitter#NODE_SIZE";
	
	/**
	 * reset() reads these modes. MODE_LEFT keeps the work edge paths and adds ports at work node
	 * centers. MODE_RIGHT copies the work paths and spreads the edges along the node sides. Both
	 * also recenter the nodes; any other value leaves node positions and edge paths untouched.
	 */
	public static final short MODE_LEFT = 2;
	public static final short MODE_RIGHT = 3;
	
	/**
	 * Both are set together by setLayoutGraph, and split() and reset() read them without null
	 * checks.
	 */
	private LayoutGraph graph;
	private Graph orthogonalRep;
	
	/**
	 * Rebuilt on each call to split(); faceInfo wraps workGraph and holds its faces, edge marks
	 * and mirror links.
	 */
	private LayoutGraph workGraph;
	private Graph faceInfo;

	private short splitMode;
	private int nodeSize;

	/**
	 * Per original node, this holds the shared work Node if outDegree <= degreeLimit. For a larger
	 * node it first holds an Edge of its ring and then the Face that ring bounds, so readers must
	 * cast by degree.
	 */
	private NodeMap nodeMap;
	/**
	 * Maps each original edge to the work edge joining the work nodes at its two ends.
	 */
	private EdgeMap splitNodeMap;
	/**
	 * Maps each original edge to the work node at its source end.
	 */
	private EdgeMap mirrorMap;
	/**
	 * Maps each original edge to the work node at its target end, taken as the source-end work
	 * node of its mirror edge.
	 */
	private EdgeMap reverseMap;

	/**
	 * A node with more out-edges than this is split into a ring. For example, 5 out-edges give 5
	 * ring nodes, while 4 give one shared node.
	 */
	private int degreeLimit = 4;
	
	private static final int DIRECTION_NORTH = 0;
	private static final int DIRECTION_EAST  = 1;
	private static final int DIRECTION_SOUTH = 2;
	private static final int DIRECTION_WEST  = 3;
	
	/**
	 * Maps a shared work node to its original node's size, and only for sizes with a nonzero width
	 * or height. reset() hands it over once and then clears it.
	 */
	private NodeMap bendMap;

	/**
	 * The layout graph is the one behind orthogonalRep, so original nodes and edges come from
	 * graph and mirror and dummy data from orthogonalRep.
	 */
	public void setLayoutGraph(Graph orthogonalRep)
	{
		graph = (LayoutGraph)orthogonalRep.getLayoutGraph();
		this.orthogonalRep = orthogonalRep;
	}
	
	public void setSplitMode(short mode)
	{
		splitMode = mode;
	}
	
	public void setFaces(int faces)
	{
		nodeSize = faces;
	}
	
	public Graph getGraph()
	{
		return faceInfo;
	}

    /**
     * Each method copies this into a local at entry, except connectNodes, sourceSplitNode and
     * clampCoordinate, which read it directly. The loops run their full course at 0, and a nonzero
     * value makes them leave early.
     */
    public static int interruptFlag = 0;
    
	public void split()
	{
	    final int myInterrupt = interruptFlag;
	    
		// Its work edge later seeds the outer face of faceInfo, so the edge list must not be
		// empty.
		Edge rootEdge = orthogonalRep.getEdgeList().edgeCursor().current();
	
		workGraph = new DirectedGraph();
		faceInfo = new Graph(workGraph);
		// Both maps are sized by the current node and edge counts of graph.
		nodeMap = GraphFactory.createNodeMap(new Object[graph.nodeCount()]);
		splitNodeMap = GraphFactory.createEdgeMap(new Object[graph.edgeCount()]);
		
		// every node of small degree gets a single split node
		NodeCursor nc = graph.nodeCursor();
		while (true) {
			if (nc.valid()) {
				Node v = nc.current();
				if (myInterrupt != 0) {
					break;
				}
				// Only small nodes get their shared work node now, because sourceSplitNode looks
				// these up while the mirror maps are filled.
				if (v.outDegree() <= degreeLimit) {
					Node splitNode = workGraph.createNode();
					nodeMap.put(v, splitNode);
				}
				nc.next();
				if (myInterrupt == 0) {
					continue;
				}
			}
			// Runs after every small node has its shared node, so the mirror maps can reference
			// it.
			mirrorMap = GraphFactory.createEdgeMap(new Object[graph.edgeCount()]);
			reverseMap = GraphFactory.createEdgeMap(new Object[graph.edgeCount()]);
			computeMirrorMaps(mirrorMap, reverseMap);
			break;
		}
		
		// connect the split nodes around each node and create the split edges
		NodeCursor nodes = graph.nodeCursor();
		// Each pass of this outer loop handles one original node: remaining is 1 while nodes is
		// valid, and the break after nodes.next() returns here.
		while (true) {
			int remaining = nodes.valid() ? 1 : 0;
			nodeLoop:
			while (true) {
				if (remaining != 0) {
					Node v = nodes.current();
					if (v.outDegree() != 0) {
						EdgeCursor ec = v.outEdges();
						Edge firstEdge = ec.current();
						// The work node of the first out-edge starts the ring. cyclicNext wraps
						// around, so the first edge is handled last and closes the ring back to
						// it.
						Node currentSrc = (Node)mirrorMap.getObject(firstEdge);
						ec.cyclicNext();
						do {
							if (!ec.valid()) {
								break;
							}
							Edge currentEdge = ec.current();
							Node currentTrg = (Node)mirrorMap.getObject(currentEdge);
							Node oppositeTrg = (Node)reverseMap.getObject(currentEdge);
							// For a small node both ends are the same shared node, so connectNodes
							// returns null and no ring edge is made.
							Edge splitEdge = connectNodes(currentSrc, currentTrg);
							remaining = v.outDegree();
							if (myInterrupt != 0) {
								continue nodeLoop;
							}
							// Each pass overwrites this entry, so nodeMap ends with the reverse
							// ring edge made last; the face of the node is built from it later.
							if (remaining > degreeLimit) {
								nodeMap.put(v, splitEdge);
							}
							currentSrc = (Node)mirrorMap.getObject(currentEdge);
							// This work edge stands for currentEdge and joins its source-end work
							// node to the work node at the other end.
							Edge e = workGraph.createEdge(currentTrg, oppositeTrg);
							splitNodeMap.put(currentEdge, e);
							
							// The walk goes round the node's out-edges and ends back at the first
							// edge, which closes the ring.
							if (currentEdge == firstEdge) {
								break;
							}
							ec.cyclicNext();
						} while (myInterrupt == 0);
					}
					nodes.next();
					if (myInterrupt == 0) {
						break;
					}
				}

				// carry dummy marks and mirror links over to the split edges
				for(EdgeCursor ec = graph.edgeCursor(); ec.valid(); ec.next()) {
				    Edge edge = ec.current();
		            if(myInterrupt != 0) {
		                break;
		            }
					// Dummy edges have their work edge added through faceInfo.addEdge, and the
					// other edges have it removed. The mirror link is then copied for every edge.
					if (orthogonalRep.isDummy(edge)) {
						faceInfo.addEdge((Edge)splitNodeMap.getObject(edge));
						if(myInterrupt != 0) {
						    faceInfo.removeEdge((Edge)splitNodeMap.getObject(edge));
						}
					} else {
						faceInfo.removeEdge((Edge)splitNodeMap.getObject(edge));
					}
					Edge mirrorEdge = orthogonalRep.mirrorEdge(edge);
					faceInfo.connectEdges((Edge)splitNodeMap.getObject(edge), (Edge)splitNodeMap.getObject(mirrorEdge));
				}
				
				// Each face gets a boolean here: false for the outer face and for faces found
				// before the node faces, and true for each ring face.
				final NodeValueSetter isFace = faceInfo.getFaceSetter();
				workGraph.setData("y.layout.orthogonal.general.NodeSplitter.NODE_FACES", isFace);

				NodeValueSetter sizeMapper = faceInfo.getFaceSetter();
				workGraph.setData(NODE_SIZE_KEY,sizeMapper);

				bendMap = faceInfo.getLayoutGraph().createNodeMap();

				workGraph.setData(NODE_SIZE_KEY,new NodeEdgeMapper(sizeMapper,bendMap));
				
				try {
					faceInfo.clearFaces();
					Edge e = (Edge)splitNodeMap.getObject(rootEdge);
					// The outer face is created from the work edge of rootEdge before any node
					// face exists.
					faceInfo.setOuterFace(faceInfo.createFace(e));
					
					KeyedCursor fc = faceInfo.faces();
					while (true) {
						if (fc.valid()) {
							isFace.setBool(fc.currentKey(), false);
							fc.next();
							if (myInterrupt != 0) {
								break;
							}
							continue;
						}
						NodeCursor vc = graph.nodeCursor();
						do {
							if (!vc.valid()) {
								break;
							}
							Node v = vc.current();
							if (myInterrupt != 0) {
								break;
							}
							sizing:
							{
								if (v.outDegree() > degreeLimit) {
									// the edges around a high degree node form its own face
									Edge face = (Edge)nodeMap.getObject(v);
									// The ring edge stored in nodeMap yields the face of the node,
									// and from here nodeMap holds that Face. Width and height are
									// cut to int, so 30.7 by 12.2 becomes 30 by 12.
									Face f = faceInfo.createFace(face);
									nodeMap.put(v, f);
									isFace.setBool(f, true);
								    double w = graph.getWidth(v);
								    double h = graph.getHeight(v);
									sizeMapper.setValue(f, new Dimension((int)w, (int)h));
									if (myInterrupt == 0) {
										break sizing;
									}
								}
								// For a small node, the size goes into bendMap under its shared
								// work node, but only when the size is not zero in both
								// dimensions.
								Rect size = graph.getSize(v);
					            if (size.width > 0 || size.height > 0) {
					                Node n = (Node) nodeMap.getObject(v);
					                bendMap.put(n, graph.getSize(v));
					            }
							}
							vc.next();
						} while (myInterrupt == 0);
						break;
					}
				} catch (Exception ex) {
					// Any exception in face building is printed, and the method still goes on to
					// the mirror replacement below.
					System.err.println("Internal Error in Face calculation !");
					ex.printStackTrace(System.err);
				}
				
				// replace the edges of node faces by their mirror edges
				Cursor fc = faceInfo.faces();
				while (fc.valid()) {
					Face f = (Face)fc.element();
					reversal:
					{
						// Only the faces marked true, meaning the ring faces of large nodes, are
						// processed.
						if (isFace.isSet(f)) {
							EdgeCursor e = f.edges();
							do {
								if (!e.valid()) {
									break;
								}
								Edge ec = e.current();
								faceInfo.addEdge(faceInfo.mirrorEdge(ec));
								faceInfo.removeEdge(ec);
								e.next();
								if (myInterrupt != 0) {
									break reversal;
								}
							} while (myInterrupt == 0);
						}
						fc.next();
					}
					if (myInterrupt != 0) {
					    break;
					}
				}
				return;
			}
		}
	}

	/**
	 * Creates the ring edge src->trg and a reverse edge trg->src, then links them as mirrors in
	 * faceInfo. It returns the reverse edge, or null when both ends are one node.
	 */
	private Edge connectNodes(Node src, Node trg)
	{
		Edge e;
		// Returns null for the shared node of a small node, because a single node needs no ring
		// edge.
		if (src.equals(trg)) return null;
		
		Edge splitEdge = workGraph.createEdge(src, trg);
		EdgeCursor ec = trg.outEdges();
		if (!ec.valid()) {
			e = workGraph.createEdge(trg, src);
			if(interruptFlag != 0) {
			    ec.next();
			    e = workGraph.createEdge(trg, ec.current(), src, null, 1, 0);
			}
		} else {
			// When trg already has out-edges, the reverse edge is placed relative to trg's second
			// out-edge.
			ec.next();
			e = workGraph.createEdge(trg, ec.current(), src, null, 1, 0);
		}
		// Links the two new edges as a mirror pair, which the later mirror replacement on node
		// faces depends on.
		faceInfo.connectEdges(splitEdge, e);
		return e;
	}


	/**
	 * Fills both maps in two passes. The first pass covers every edge as an out-edge of its
	 * source. The second pass, over all edges, needs the first to be complete because it reads the
	 * map entries of mirror edges.
	 */
	private void computeMirrorMaps(EdgeMap mirrorMap, EdgeMap reverseMap) {
        final int myInterrupt = interruptFlag;

        // map each edge to the split node at its source
		NodeCursor nc = graph.nodeCursor();
		EdgeCursor ec;
		while (true) {
			if (nc.valid()) {
				ec = nc.current().outEdges();
				if (myInterrupt != 0) {
					break;
				}
				EdgeCursor current = ec;
				while (true) {
					if (current.valid()) {
						Edge e = current.current();
						// A large source gets a fresh work node for each out-edge, which forms the
						// ring.
						mirrorMap.put(e, sourceSplitNode(e));
						current.next();
						if (myInterrupt != 0) {
							break;
						}
						continue;
					}
					nc.next();
					break;
				}
				if (myInterrupt == 0) {
					continue;
				}
			}
			ec = graph.edgeCursor();
			break;
		}
		
		// map each edge to the split node at the source of its mirror edge
		while (ec.valid()) {
			Edge e = ec.current();
			Edge mirrorEdge = orthogonalRep.mirrorEdge(e);
			// Each mirror pair is written twice, once from each edge, with the same values, so the
			// order of edges does not matter.
			reverseMap.put(e, mirrorMap.getObject(mirrorEdge));
			reverseMap.put(mirrorEdge, mirrorMap.getObject(e));
			ec.next();
			if(myInterrupt != 0) {
			    break;
			}
		}
	}

	// split node for the source of e: the shared one for small degree, else a new one
	private Node sourceSplitNode(Edge e)
	{
		Node result;
		// Needs nodeMap to already hold the shared node of every small node; otherwise the lookup
		// finds no entry.
		if (e.getSource().outDegree() <= degreeLimit) {
			result = (Node) nodeMap.getObject(e.getSource());
			if(interruptFlag != 0) {
			    return workGraph.createNode();
			}
		} else
			return workGraph.createNode();
		return result;
	}

    /**
     * Must follow split(), since it reads workGraph, faceInfo and all the maps. The first pass
     * collects, per original node, the centers of its work nodes. The second pass recenters nodes
     * in MODE_LEFT and MODE_RIGHT, and the paths block then rewrites edge paths for those two
     * modes.
     */
    public void reset()
	{
	    final int myInterrupt = interruptFlag;
	    
		NodeCursor nc = workGraph.nodeCursor();
		LayoutGraph mapOwner;
		while (true) {
			if (nc.valid()) {
				Point center = workGraph.getCenter(nc.current());
				// Each work node is moved to (10, 10) and then given back its saved center.
				workGraph.setLocation(nc.current(), 10.0, 10.0);
				mapOwner = workGraph;
				if (myInterrupt != 0) {
					break;
				}
				mapOwner.setCenter(nc.current(), center);
				nc.next();
				if (myInterrupt == 0) {
					continue;
				}
			}
			mapOwner = graph;
			break;
		}
		// After the loop mapOwner is graph, so degCorrection is keyed by original nodes.
		NodeMap degCorrection = mapOwner.createNodeMap();
		
		int lhs;
		int rhs;
		NodeCursor vc = graph.nodeCursor();
		while (true) {
			if (vc.valid()) {
				Node v = vc.current();
				LinkedItemList currentList = new LinkedItemList();
				lhs = v.outDegree();
				rhs = degreeLimit;
				if (myInterrupt != 0) {
					break;
				}
				// collect the centers of the split nodes belonging to v
				collect:
				{
					gather:
					{
						// A large node collects the source centers of its face edges and leaves
						// gather. A small node skips to the single center of its shared work node.
						if (lhs > rhs) {
							EdgeCursor ec = ((Face)nodeMap.getObject(v)).edges();
							do {
								if (!ec.valid()) {
									break gather;
								}
								Edge e = ec.current();
								currentList.add(workGraph.getCenter(e.getSource()));
								ec.next();
								if (myInterrupt != 0) {
									break collect;
								}
							} while (myInterrupt == 0);
						}
						Node n = (Node)nodeMap.getObject(v);
						currentList.add(workGraph.getCenter(n));
					}
					// Every original node gets a list, with one point for a small node and one per
					// face edge for a large one.
					degCorrection.put(v, currentList);
					vc.next();
				}
				if (myInterrupt == 0) {
					continue;
				}
			}
			
			// place the original nodes within the bounds of their split nodes
			NodeCursor cc = graph.nodeCursor();
			while (true) {
				if (cc.valid()) {
					Node v = cc.current();
					// Computes the integer bounding box of the collected centers. For example,
					// centers (10,5), (30,5) and (30,25) give x from 10 to 30 and y from 5 to 25.
					int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
					int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
					LinkedItemList pointList = (LinkedItemList)degCorrection.getObject(v);
					if (myInterrupt != 0) {
						break;
					}
					Cursor pc = pointList.cursor();
					int test;
					while (true) {
						if (pc.valid()) {
							Point node = (Point)pc.element();
							double px = node.getX();
							double bound = minX;
							test = px < bound ? -1 : px == bound ? 0 : 1;
							if (myInterrupt != 0) {
								break;
							}
							if (test < 0) {
								minX = (int)node.getX();
							}
							if (node.getY() < minY) {
								minY = (int)node.getY();
							}
							if (node.getX() > maxX) {
								maxX = (int)node.getX();
							}
							if (node.getY() > maxY) {
								maxY = (int)node.getY();
							}
							pc.next();
							if (myInterrupt == 0) {
								continue;
							}
						}
						test = splitMode;
						break;
					}
					placement:
					{
						// test was set to splitMode just above, so this holds only for MODE_RIGHT
						// or MODE_LEFT.
						if (test == MODE_RIGHT || splitMode == MODE_LEFT) {
							graph.getWidth(v);
							graph.getHeight(v);
						    Rect size = graph.getSize(v);
							LinkedItemList northEdges = new LinkedItemList();
							LinkedItemList southEdges = new LinkedItemList();
							LinkedItemList westEdges = new LinkedItemList();
							LinkedItemList eastEdges = new LinkedItemList();
							
							if ( v.outDegree() > degreeLimit ) {
								EdgeCursor ec = ((Face)nodeMap.getObject(v)).edges();
								while (true) {
									int cmp;
									if (ec.valid()) {
										Edge e = ec.current();
										Point p = workGraph.getCenter(e.getSource());
										double px = p.getX();
										double bound = minX;
										cmp = px > bound ? 1 : px == bound ? 0 : -1;
										if (myInterrupt == 0) {
											// A center counts for the north or south list only if
											// its y exactly equals minY or maxY. It counts for
											// west or east only if its x exactly equals minX or
											// maxX.
											if (cmp >= 0 && p.getX() <= maxX) {
												if (p.getY() == minY) {
												    northEdges.add(new Integer((int)p.getX()));
												}
												if (p.getY() == maxY) {
													southEdges.add(new Integer((int)p.getX()));
												}
											}
											if (p.getY() >= minY && p.getY() <= maxY) {
												if (p.getX() == minX) {
												    westEdges.add(new Integer((int)p.getY()));
												}			
												if (p.getX() == maxX) {
												    eastEdges.add(new Integer((int)p.getY()));
												}
											}
											ec.next();
											if (myInterrupt == 0) {
												continue;
											}
											// Reached only when the loop leaves early; the normal
											// path computes the same value in the else branch
											// below.
											cmp = clampCoordinate(northEdges, southEdges, minX, maxX, (int)size.width);
										}
									} else {
										cmp = clampCoordinate(northEdges, southEdges, minX, maxX, (int)size.width);
									}
									int tempX = cmp;
									// x is chosen from the north and south port positions and y
									// from the west and east ones, each clamped so the node fits
									// its box.
									int tempY = clampCoordinate(westEdges, eastEdges, minY, maxY, (int)size.height);
									graph.setCenterXY(v, tempX, tempY);
									if (myInterrupt != 0) {
										break;
									}
									break placement;
								}
							}
							// A small node has one collected point, so its center lands on its
							// shared work node's center, cut to int.
							graph.setCenterXY(v, (minX+maxX)/2, (minY+maxY)/2);
						}
					}
					cc.next();
					if (myInterrupt == 0) {
						continue;
					}
				}
				faceInfo.updateFaces();
				break;
			}
			// lhs equals rhs exactly when splitMode is MODE_LEFT, which selects the first branch
			// of the paths block.
			lhs = splitMode;
			rhs = 2;
			break;
		}

		// set edgePaths
		paths:
		{
			if (lhs == rhs) {
				Rectangle2D.Double frame = new Rectangle2D.Double();
				EdgeCursor ec = graph.edgeCursor();
				while (ec.valid()) {
					Edge e = ec.current();
					LinkedItemList linkedItemList = workGraph.getEdgePathPointList((Edge)splitNodeMap.getObject(e));
					Node source = e.getSource();
					if(myInterrupt != 0) {
					    break paths;
					}
					if (source.outDegree() > degreeLimit) {
						// Centers of large nodes serve as ports. The frame is the node box grown
						// by 1 on each side, so a node at x=100 with width 40 spans 99 to 141.
						Point p = workGraph.getCenter((Node)mirrorMap.getObject(e));
						frame.setFrame(graph.getX(source)-1, graph.getY(source)-1, graph.getWidth(source)+2, graph.getHeight(source)+2);
						if (!frame.contains(p.x, p.y)) {
						    Point sP = graph.getSourcePoint(e);
							// Adds the center as an extra first bend only when it differs from the
							// current source point in both x and y.
							if (sP.getX() != p.getX() && sP.getY() != p.getY()) {
								linkedItemList.prependNode(p);
								if(myInterrupt != 0) {
								    graph.setSourcePoint(e, p);
								}
							}
						} else {
							// A center inside the grown frame becomes the source port itself.
							graph.setSourcePoint(e, p);
						}
					}
					Node target = e.getTarget();
					if (target.outDegree() > degreeLimit) {
						// The target side mirrors the source side, using reverseMap to find the
						// work node at the target end.
						Point p = workGraph.getCenter((Node)reverseMap.getObject(e));
						frame.setFrame(graph.getX(target)-1, graph.getY(target)-1, graph.getWidth(target)+2, graph.getHeight(target)+2);
						if (!frame.contains(p.x, p.y)) {
						    Point tP = graph.getTargetPoint(e);
							if (tP.getX() != p.getX() && tP.getY() != p.getY()) {
								linkedItemList.appendNode(p);
								if(myInterrupt != 0) {
								    graph.setTargetPoint(e, p);
								}
							}
						} else {
							graph.setTargetPoint(e, p);
						}
					}
					graph.setEdgePathPointListAll(e, linkedItemList);
					ec.next();
				}
			} else if (splitMode == MODE_RIGHT) {
				new Rectangle2D.Double();
				EdgeCursor ec = graph.edgeCursor();
				while (ec.valid()) {
				    Edge e = ec.current();
					LinkedItemList linkedItemList = workGraph.getEdgePathPointsWithEnds((Edge)splitNodeMap.getObject(e));
					if(myInterrupt != 0) {
					    break paths;
					}
					// Dummy edges are not written here, but a non-dummy mirror still writes them
					// through setEdgePath.
					if (!orthogonalRep.isDummy(e)) {
						setEdgePath(e, linkedItemList);
					}
					ec.next();
					if(myInterrupt != 0) {
					    break;
					}
				}

				DirectionComparator dc = new DirectionComparator();
				dc.graph = graph;
		
				NodeCursor nodes = graph.nodeCursor();
				nodeLoop:
				do {
					if (!nodes.valid()) {
						break;
					}
				    Node v = nodes.current();
					// The node box, in which topY is smaller than bottomY because bottomY = topY +
					// height.
					double leftX = graph.getX(v);
					double topY = graph.getY(v);
					double rightX = leftX + graph.getWidth(v);
					double bottomY = topY + graph.getHeight(v);
					if(myInterrupt != 0) {
						break paths;
					}
					if (v.outDegree() > degreeLimit) {
						// edges grouped by side of the node (first index) and by
						// position before, along or after that side (second index)
						EdgeList hStrips[][] = new EdgeList[4][3];
						// The first passes of stripLoop create the three lists of each row; once
						// row reaches 4 the else branch starts the classification.
						int row = 0;
						stripLoop:
						while (true) {
							int sortedRow = 0;
							EdgeCursor edges = null;
							int phase;
							if (row < hStrips.length) {
								sortedRow = 0;
								if (myInterrupt == 0) {
									int col = sortedRow;
									while (true) {
										if (col < hStrips[row].length) {
											hStrips[row][col] = new EdgeList();
											col++;
											if (myInterrupt != 0) {
												break;
											}
											continue;
										}
										row++;
										break;
									}
									if (myInterrupt == 0) {
										continue stripLoop;
									}
									edges = v.outEdges();
									phase = 0;
								} else {
									phase = 1;
								}
							} else {
								edges = v.outEdges();
								phase = 0;
							}
							// Phase 0 puts every out-edge into a strip. Phase 1 sorts one row per
							// pass and then projects edges onto the sides and spreads the corner
							// edges.
							phaseLoop:
							while (true) {
								classify:
								{
									if (phase != 0) {
										// sort each strip along its side
										int start;
										// sortedRow counts the rows already sorted; after the
										// fourth, the side projection starts.
										if (sortedRow < hStrips.length) {
											start = 0;
											if (myInterrupt == 0) {
												int col = start;
												while (true) {
													if (col < hStrips[row].length) {
														// Each row is sorted in the order of its own side:
														// top by ascending x, left by descending y, bottom
														// by descending x, right by ascending y.
														dc.direction = row;
														hStrips[row][col].sort(dc);
														col++;
														if (myInterrupt != 0) {
															break;
														}
														continue;
													}
													row++;
													break;
												}
												if (myInterrupt == 0) {
													break classify;
												}
												start = 0;
											}
										} else {
											start = 0;
										}
										int side = start;
										sideLoop:
										while (true) {
											int check = side;
											middleLoop:
											while (check < hStrips.length) {
												// Only the middle strip of each side is handled
												// here, meaning edges that start within the span of
												// that side.
												edges = hStrips[side][1].edges();
												if (myInterrupt == 0) {
													// edges along a side end on the node border
													EdgeCursor sc = edges;
													while (sc.valid()) {
														Edge e = sc.current();
														LinkedItemList points = graph.getEdgePathPointsWithEnds(e);
														// The old first point is dropped and replaced by its
														// projection on the border. For example, on the top
														// side with topY 50, a start at (120, 60) becomes
														// (120, 50).
														Point ps = (Point)points.pollFirst();
														check = side;
														if (myInterrupt != 0) {
															continue middleLoop;
														}
														project:
														{
															if (check == 0) {
																points.offerFirst(new Point(ps.x, topY));
																if (myInterrupt == 0) {
																	break project;
																}
															}
															if (side == 1) {
																points.offerFirst(new Point(leftX, ps.y));
																if (myInterrupt == 0) {
																	break project;
																}
															}
															if (side == 2) {
																points.offerFirst(new Point(ps.x, bottomY));
																if (myInterrupt == 0) {
																	break project;
																}
															}
															if (side == 3) {
																points.offerFirst(new Point(rightX, ps.y));
															}
														}
														setEdgePath(e, points);
														sc.next();
														if (myInterrupt != 0) {
															break;
														}
													}
													side++;
													if (myInterrupt != 0) {
														break;
													}
													continue sideLoop;
												}
												phase = 0;
												continue phaseLoop;
											}
											
											// edges outside a side are spread over the free part of the neighbouring side
											EdgeList cornerList = hStrips[0][0];
											strip00:
											{
												if (!cornerList.isEmpty()) {
													EdgeList sideList = hStrips[1][1];
													// Corner edges that leave upward left of the node
													// move to the left side, into the part above the
													// first left-side edge if there is one. For example,
													// topY 0, span 40 and 2 edges give step 20 and ports
													// at y 30 then 10.
													double span = bottomY - topY;
													if (!sideList.isEmpty()) {
														span = graph.getSourcePoint(sideList.firstEdge()).y - topY;
													}
													double step = span / cornerList.size();
													double pos = topY + span - 0.5 * step;
													do {
														if (cornerList.isEmpty()) {
															break;
														}
														Edge e = cornerList.popEdge();
														LinkedItemList points = graph.getEdgePathPointsWithEnds(e);
														Point ps = (Point)points.pollFirst();
														// The bend at (ps.x, pos) stays on the vertical line
														// of the old first segment, so the path remains
														// orthogonal.
														points.offerFirst(new Point(ps.x, pos));
														points.offerFirst(new Point(leftX, pos));
														setEdgePath(e, points);
														sideList.appendNode(e);
														pos -= step;
														if (myInterrupt != 0) {
															break strip00;
														}
													} while (myInterrupt == 0);
												}
												cornerList = hStrips[0][2];
											}
											strip02:
											{
												if (!cornerList.isEmpty()) {
													// The other seven corner blocks follow the same
													// pattern. Each takes a different corner strip,
													// places ports on a neighbouring side, and starts
													// from the free end of that side's list.
													EdgeList sideList = hStrips[3][1];
													double span = bottomY - topY;
													if (!sideList.isEmpty()) {
														span = graph.getSourcePoint(sideList.lastEdge()).y - topY;
													}
													double step = span / cornerList.size();
													double pos = topY + span - 0.5 * step;
													do {
														if (cornerList.isEmpty()) {
															break;
														}
														Edge e = (Edge)cornerList.pollLast();
														LinkedItemList points = graph.getEdgePathPointsWithEnds(e);
														Point ps = (Point)points.pollFirst();
														points.offerFirst(new Point(ps.x, pos));
														points.offerFirst(new Point(rightX, pos));
														setEdgePath(e, points);
														sideList.prependNode(e);
														pos -= step;
														if (myInterrupt != 0) {
															break strip02;
														}
													} while (myInterrupt == 0);
												}
												cornerList = hStrips[1][0];
											}
											strip10:
											{
												if (!cornerList.isEmpty()) {
													EdgeList sideList = hStrips[0][1];
													double span = rightX - leftX;
													if (!sideList.isEmpty()) {
														span = graph.getSourcePoint(sideList.lastEdge()).x - leftX;
													}
													double step = span / cornerList.size();
													// For example, leftX 0, span 60 and 3 edges give
													// step 20 and ports at x 50, 30 and 10 on the top
													// side.
													double pos = leftX + span - 0.5 * step;
													do {
														if (cornerList.isEmpty()) {
															break;
														}
														Edge e = (Edge)cornerList.pollLast();
														LinkedItemList points = graph.getEdgePathPointsWithEnds(e);
														Point ps = (Point)points.pollFirst();
														points.offerFirst(new Point(pos, ps.y));
														points.offerFirst(new Point(pos, topY));
														setEdgePath(e, points);
														sideList.prependNode(e);
														pos -= step;
														if (myInterrupt != 0) {
															break strip10;
														}
													} while (myInterrupt == 0);
												}
												cornerList = hStrips[1][2];
											}
											strip12:
											{
												if (!cornerList.isEmpty()) {
													EdgeList sideList = hStrips[2][1];
													double span = rightX - leftX;
													if (!sideList.isEmpty()) {
														span = graph.getSourcePoint(sideList.firstEdge()).x - leftX;
													}
													double step = span / cornerList.size();
													double pos = leftX + span - 0.5 * step;
													do {
														if (cornerList.isEmpty()) {
															break;
														}
														Edge e = (Edge)cornerList.pollFirst();
														LinkedItemList points = graph.getEdgePathPointsWithEnds(e);
														Point ps = (Point)points.pollFirst();
														points.offerFirst(new Point(pos, ps.y));
														points.offerFirst(new Point(pos, bottomY));
														setEdgePath(e, points);
														sideList.appendNode(e);
														pos -= step;
														if (myInterrupt != 0) {
															break strip12;
														}
													} while (myInterrupt == 0);
												}
												cornerList = hStrips[3][0];
											}
											strip30:
											{
												if (!cornerList.isEmpty()) {
													EdgeList sideList = hStrips[0][1];
													double span = rightX - leftX;
													if (!sideList.isEmpty()) {
														span = rightX - graph.getSourcePoint(sideList.firstEdge()).x;
													}
													double step = span / cornerList.size();
													// Strips of right-going edges fill from the right
													// end, so pos grows by step instead of shrinking.
													double pos = rightX - span + 0.5 * step;
													do {
														if (cornerList.isEmpty()) {
															break;
														}
														Edge e = (Edge)cornerList.pollFirst();
														LinkedItemList points = graph.getEdgePathPointsWithEnds(e);
														Point ps = (Point)points.pollFirst();
														points.offerFirst(new Point(pos, ps.y));
														points.offerFirst(new Point(pos, topY));
														setEdgePath(e, points);
														sideList.appendNode(e);
														pos += step;
														if (myInterrupt != 0) {
															break strip30;
														}
													} while (myInterrupt == 0);
												}
												cornerList = hStrips[3][2];
											}
											strip32:
											{
												if (!cornerList.isEmpty()) {
													EdgeList sideList = hStrips[2][1];
													double span = rightX - leftX;
													if (!sideList.isEmpty()) {
														span = rightX - graph.getSourcePoint(sideList.lastEdge()).x;
													}
													double step = span / cornerList.size();
													double pos = rightX - span + 0.5 * step;
													do {
														if (cornerList.isEmpty()) {
															break;
														}
														Edge e = (Edge)cornerList.pollLast();
														LinkedItemList points = graph.getEdgePathPointsWithEnds(e);
														Point ps = (Point)points.pollFirst();
														points.offerFirst(new Point(pos, ps.y));
														points.offerFirst(new Point(pos, bottomY));
														setEdgePath(e, points);
														sideList.appendNode(e);
														pos += step;
														if (myInterrupt != 0) {
															break strip32;
														}
													} while (myInterrupt == 0);
												}
												cornerList = hStrips[2][0];
											}
											strip20:
											{
												if (!cornerList.isEmpty()) {
													EdgeList sideList = hStrips[1][1];
													double span = bottomY - topY;
													if (!sideList.isEmpty()) {
														span = bottomY - graph.getSourcePoint(sideList.lastEdge()).y;
													}
													double step = span / cornerList.size();
													double pos = bottomY - span + 0.5 * step;
													do {
														if (cornerList.isEmpty()) {
															break;
														}
														Edge e = (Edge)cornerList.pollLast();
														LinkedItemList points = graph.getEdgePathPointsWithEnds(e);
														Point ps = (Point)points.pollFirst();
														points.offerFirst(new Point(ps.x, pos));
														points.offerFirst(new Point(leftX, pos));
														setEdgePath(e, points);
														sideList.appendNode(e);
														pos += step;
														if (myInterrupt != 0) {
															break strip20;
														}
													} while (myInterrupt == 0);
												}
												cornerList = hStrips[2][2];
											}
											if (!cornerList.isEmpty()) {
												EdgeList sideList = hStrips[3][1];
												double span = bottomY - topY;
												if (!sideList.isEmpty()) {
													span = bottomY - graph.getSourcePoint(sideList.firstEdge()).y;
												}
												double step = span / cornerList.size();
												double pos = bottomY - span + 0.5 * step;
												do {
													if (cornerList.isEmpty()) {
														break;
													}
													Edge e = (Edge)cornerList.pollFirst();
													LinkedItemList points = graph.getEdgePathPointsWithEnds(e);
													Point ps = (Point)points.pollFirst();
													points.offerFirst(new Point(ps.x, pos));
													points.offerFirst(new Point(rightX, pos));
													setEdgePath(e, points);
													sideList.appendNode(e);
													pos += step;
													if (myInterrupt != 0) {
														continue nodeLoop;
													}
												} while (myInterrupt == 0);
											}
											// After the last corner strip the node is done, and
											// the node loop moves on.
											break stripLoop;
										}
									}
									
									// assign each edge to a strip by the direction of its first segment
									EdgeCursor sc = edges;
									int next;
									while (true) {
										if (sc.valid()) {
											Edge e = sc.current();
											LinkedItemList points = graph.getEdgePathPointsWithEnds(e);
											Point ps = (Point)points.pollFirst();
											Point pt = (Point)points.pollFirst();
											double compX = Math.abs(ps.x - pt.x);
											// A first segment counts as vertical when its x values
											// differ by less than 0.1.
											next = ((compX < .1) ? -1 : ((compX == .1) ? 0 : 1));
											if (myInterrupt != 0) {
												break;
											}
											sorted:
											{
												if (next < 0) {
													// Column 0 or 2 marks a start left or right of the
													// node, and column 1 a start within its x span.
													int xStrip = ps.x < leftX ? 0 : ps.x > rightX ? 2 : 1;
													// A falling y means the edge leaves upward, toward
													// topY, so it goes into row 0; otherwise into row 2.
													if (ps.y > pt.y) {
														hStrips[0][xStrip].add(e);
														if (myInterrupt == 0) {
															break sorted;
														}
													}
													hStrips[2][xStrip].add(e);
													if (myInterrupt == 0) {
														break sorted;
													}
												}
												int yStrip = ps.y < topY ? 0 : ps.y > bottomY ? 2 : 1;
												// An edge leaving leftward goes into row 1, matching
												// the projection onto leftX; a rightward one goes
												// into row 3.
												if (ps.x > pt.x) {
													hStrips[1][yStrip].add(e);
													if (myInterrupt != 0) {
														hStrips[3][yStrip].add(e);
													}
												} else {
													hStrips[3][yStrip].add(e);
												}
											}
											sc.next();
											if (myInterrupt == 0) {
												continue;
											}
										}
										next = 0;
										break;
									}
									// Restarting row at 0 makes the sorting passes go through all
									// four rows.
									row = next;
								}
								sortedRow = row;
								phase = 1;
							}
						}
					}
					nodes.next();
				} while (myInterrupt == 0);
			}
			// Runs for every split mode, including modes that change no positions or paths.
			graph.setNodePaths(degCorrection);
		}
		// bendMap goes to the work graph once and is then cleared, so a second reset without a new
		// split skips this step.
		if ( bendMap != null ) {
			faceInfo.getLayoutGraph().setNodePaths(bendMap);
			bendMap = null;
		}
	}

	/**
	 * Writes the path to e, then reverses points in place and writes it to the mirror, so the
	 * caller's list ends in mirror order.
	 */
	void setEdgePath(Edge e, LinkedItemList points)
	{
		graph.setEdgePathPointList(e, points);
		Edge mirrored = orthogonalRep.mirrorEdge(e);
		points.reverse();
		graph.setEdgePathPointList(mirrored, points);
	}
	
	/**
	 * Returns the median of both port lists together. For example, [10,30] and [20] give 20. If
	 * both are empty it returns the midpoint, so 0 and 9 give 4 by integer division.
	 */
	private int medianCoordinate(LinkedItemList iStripA, LinkedItemList iStripB,
			int leftival, int rightval)
	{
		LinkedItemList sum = new LinkedItemList();
		sum.addAll(iStripA);
		sum.addAll(iStripB);
		int median;
		if (sum.size() == 0) {
			median = (rightval + leftival)/2;
		}
		else {
			sum.sortNatural();
			median = medianOf(sum);
		}
		return median;
	}
	
	/**
	 * Picks a center coordinate for a node of the given size between leftVal and rightVal.
	 */
	private int clampCoordinate(
			LinkedItemList iStripA, LinkedItemList iStripB,
			int leftVal, int rightVal, int size)
	{
		int clamping = leftVal + size/2;

		// If the node is at least as wide as the box, its low edge is placed at leftVal. For
		// example, leftVal 0, rightVal 30 and size 40 give 20.
		if (size >= rightVal - leftVal) {
			return clamping;
		}
		clamping = medianCoordinate(iStripA, iStripB, leftVal, rightVal);
		// Pushes the node back inside the box. With 0 to 100 and size 40, a median of 90 becomes
		// 80, and a median of 10 becomes 20.
		if ( clamping - size/2 < leftVal ) {
			clamping = leftVal + size/2;
			if(interruptFlag == 0) {
			    return clamping;
			}
		}
		if ( clamping + size/2 > rightVal ) {
			clamping = rightVal - size/2;
		}
		return clamping;
	}

	// median of an integer collection
	private int medianOf(LinkedItemList list)
    {
	    final int myInterrupt = interruptFlag;
	    
	    class IntComparator implements Comparator {
	        public int compare(Object a, Object b)
	        {
	            Integer ia = (Integer) a;
	            Integer ib = (Integer) b;
	            return ia.intValue() - ib.intValue();
	        }
	    }
	    
	    // Callers pass a non-empty list, which medianCoordinate ensures, so the element reached
	    // below exists.
	    list.sort(new IntComparator());
	    
        Cursor cursor = list.cursor();
        int counter = 0;
        Object result;
        while (true) {
            // Steps size/2 times and takes that element, so 3 items give index 1 and 4 items give
            // index 2, the upper middle.
            if (counter < list.size() / 2) {
                result = cursor;
                if (myInterrupt != 0) {
                    break;
                }
                ((Cursor) result).next();
                counter++;
                if (myInterrupt == 0) {
                    continue;
                }
            }
            result = cursor.element();
            break;
        }
        return ((Integer) result).intValue();
    }

	// orders edges by their source points along the side given by direction
	class DirectionComparator implements Comparator {
		LayoutGraph graph;
		/**
		 * Set to the row index before each sort: 0 top, 1 left, 2 bottom, 3 right.
		 */
		int direction;
		
		public int compare(Object o1, Object o2) {
		    final int myInterrupt = interruptFlag;
		    
			// Source points come from the outer class's graph.
			Point p1 = Flags.this.graph.getSourcePoint((Edge)o1);
			Point p2 = Flags.this.graph.getSourcePoint((Edge)o2);
			double result = 0;
			order:
			{
				// Case 0 gives ascending x and case 1 descending y. Case 2 jumps to descending x,
				// case 3 falls to ascending y, and any other direction calls all edges equal.
				switch (direction) {
				case 0:
					result = p1.x - p2.x;
					if (myInterrupt != 0) {
						break;
					}
					return ((result < 0) ? -1 : ((result > 0) ? 1 : 0));
				case 1: {
					double diff = p2.y - p1.y;
					return ((diff < 0) ? -1 : ((diff > 0) ? 1 : 0));
				}
				case 2:
					break order;
				case 3:
					break;
				default:
					return ((result < 0) ? -1 : ((result > 0) ? 1 : 0));
				}
				result = p1.y - p2.y;
				if (myInterrupt == 0) {
					return ((result < 0) ? -1 : ((result > 0) ? 1 : 0));
				}
			}
			result = p2.x - p1.x;
			if (myInterrupt == 0) {
				return ((result < 0) ? -1 : ((result > 0) ? 1 : 0));
			}
			result = p2.y - p1.y;
			return ((result < 0) ? -1 : ((result > 0) ? 1 : 0));
		}
	}

	/**
	 * Answers Face keys from the face setter and Node keys from the node map, so one data key can
	 * serve both kinds of element.
	 */
	static class NodeEdgeMapper extends AbstractPredicate
	{
		NodeValueSetter nodeMapper;
		NodeMap edgeMapper;

		NodeEdgeMapper(NodeValueSetter nodeMapper, NodeMap edgeMapper)
		{
			this.nodeMapper = nodeMapper;
			this.edgeMapper = edgeMapper;
		}

		public Object getObject(Object key)
		{
			if ( key instanceof Face )
				return nodeMapper.getValue(key);
			if ( key instanceof Node )
				return edgeMapper.getObject(key);
			// Any key that is neither a Face nor a Node fails here.
			throw new IllegalStateException("Illegal Type "+key);
		}
	}
}
