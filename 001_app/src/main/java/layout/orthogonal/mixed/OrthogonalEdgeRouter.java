/*
 * Assigns a shape string to each edge of an orthogonal representation, gives each edge a weight,
 * solves the route problem with these values and finally routes all edges. routeEdges is the entry
 * point. It registers a PortSideAdjuster on the planar graph and lets assignShapes fill a boolean
 * source map and assignWeights an int sink map. It runs EdgeRouter to fill a node map, feeds all
 * three maps to a RouteSolver, and hands the solved distance map and a start edge to routeAll. The
 * setters for the labeling, edge type map, three edge sets, node orientation and special node
 * tester must all be called first, because routeEdges reads every one of them.
 */
package layout.orthogonal.mixed;

import java.util.ArrayList;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.LayoutGraph;
import layout.grid.PathRouter;
import layout.grid.RouteSolver;
import layout.grid.RoutingStrategy;
import y.layout.orthogonal.mixed.types.EdgeTypeMap;
import layout.orthogonal.split.EdgeDirection;
import y.layout.orthogonal.split.EdgeRoutingStage;
import y.layout.orthogonal.split.OrthogonalRepresentation;
import layout.planar.Graph;

/**
 * Edge router of the mixed model layout style.
 * <P>
 * Assigns a shape and a weight to every edge of the orthogonal representation,
 * runs the route solver and then routes all edges.
 * Shapes are strings of the direction characters ^ &gt; _ &lt; and +.
 */
public class OrthogonalEdgeRouter implements EdgeRoutingStage {

    /**
     * assignWeights picks only among HIGH_WEIGHT, MEDIUM_WEIGHT, LOW_WEIGHT and UNIT_WEIGHT, in
     * that order of priority.
     */
    public static final int MIN_WEIGHT=1;
    public static final int HIGH_WEIGHT = 700;  // weight for edges of the first edge set
    public static final int MEDIUM_WEIGHT=500;
    public static final int LOW_WEIGHT=5;
    public static final int BEND_WEIGHT=500;
    public static final int MAX_WEIGHT=5000;
    public static final int NO_WEIGHT = 0;
    public static final int UNIT_WEIGHT =1;

    protected LayoutGraph graph;
    protected OrthogonalRepresentation labeling;
    protected DataProvider specialNodeTester;
    /**
     * Passed unchanged to RouteSolver.setReverse.
     */
    protected boolean reverse;
    
    // level of each edge and the first outgoing and incoming edge of each node
    private EdgeTypeMap edgeTypeMap;
    // preferred edges, they get the highest weight
    private EdgeMap firstEdgeSet;
	// edges that are not used as start edge of the routing
	private EdgeMap secondEdgeSet;
	// candidate edges for the middle position when no preferred edge exists
	private EdgeMap thirdEdgeSet;
	// orientation flag of each node, changes the shapes around it
	private NodeMap nodeOrientation;
	// passed on to the routing of all edges
	private EdgeDirection mode = EdgeDirection.DEFAULT;
	/**
	 * Copied from the solver after solve inside routeEdges, so it stays 0 until routeEdges has
	 * run.
	 */
	private int index=0;

	EdgeMap extraEdgeSet=null;

	/**
	 * Defaults to a PathRouter and is handed to the RouteSolver on each routeEdges call.
	 */
	protected RoutingStrategy settings=new PathRouter();

	public void setMode(
		EdgeDirection mode) {
		// Stored and passed as the last argument of routeAll.
		this.mode=mode;
	}
    
    public void setLabeling(OrthogonalRepresentation labeling) {
        this.labeling = labeling;
        // Also derives graph by casting the representation's layout graph, so this must be called
        // before any other method that touches graph.
        graph= (LayoutGraph)labeling.getLayoutGraph();
        
    }
    
    public void setEdgeTypeMap(EdgeTypeMap etm) {
        this.edgeTypeMap = etm;
    }
    
    public void setFirstEdgeSet(
		EdgeMap firstEdgeSet) {
		this.firstEdgeSet = firstEdgeSet;
	}
	
	public void setNodeOrientation(
		NodeMap nodeOrientation) {
		this.nodeOrientation = nodeOrientation;
	}
	
	public int getIndex() {
		return index;
	}
    public void setSpecialNodeTester(DataProvider tester) {
        specialNodeTester = tester;
    }
    
    public void setSecondEdgeSet(EdgeMap es) {
		  secondEdgeSet = es;
    }

	public void setThirdEdgeSet(EdgeMap thirdEdgeSet) {
		this.thirdEdgeSet = thirdEdgeSet;
	}
	public void setReverse(boolean reverse)
	{
		this.reverse=reverse;
	}
	public RoutingStrategy getSettings() {
		return settings;
	}

	public void setSettings(RoutingStrategy settings) {
		this.settings = settings;
	}
	public void routeEdges() {
		
		// sourceSet receives a boolean per edge from assignShapes (true for edges bent away from
		// the middle position), and sinkSet receives an int weight per edge from assignWeights.
		EdgeMap sourceSet = graph.createEdgeMap();
		EdgeMap sinkSet = graph.createEdgeMap();
		Graph planarGraph = (Graph)labeling.getGraph();
		PortSideAdjuster adjuster = new PortSideAdjuster(planarGraph,firstEdgeSet,secondEdgeSet,sourceSet,sinkSet);
		// The adjuster stays registered for the whole routing and is removed again after
		// endRouting.
		planarGraph.addAdjuster(adjuster);
		
		assignShapes(sourceSet);
		assignWeights(sinkSet);
		
		EdgeRouter eRouter = new EdgeRouter();
        eRouter.setLayout(labeling);
        eRouter.setPorts(edgeTypeMap);
        // tmap is filled by EdgeRouter.route and then given to the solver as its node map.
        NodeMap tmap = graph.createNodeMap();
        eRouter.route(tmap);
        
        RouteSolver solver=new RouteSolver();
        solver.setLayout(labeling);
        solver.setSinkMap(sinkSet);
        solver.setNodeMap(tmap);
        solver.setSourceMap(sourceSet);
        solver.setReverse(reverse);
        solver.setSettings(settings);

		// The solver writes its result into edgeMap, which routeAll then uses.
		EdgeMap edgeMap = graph.createEdgeMap();
		solver.setDistanceMap(edgeMap);
		solver.solve();
        
        // the first routable edge with shape "^" is the start edge, otherwise any edge
        
		Edge w = graph.anyEdge();
		for (EdgeCursor ec=graph.edgeCursor();ec.valid();ec.next()) {
			Edge e = ec.current();
			String type = labeling.getShape(e);
			if (isRoutable(e) && type!=null && type.equals("^"))
			{
				w = e;
				break;
			}
		}
		labeling.routeAll(edgeMap,w,mode);
        labeling.beginRouting();
		// The solver index is read between beginRouting and endRouting.
		index=solver.getIndex();
        labeling.endRouting();

		// Every map created in this method is disposed here. The adjuster is removed first so the
		// planar graph no longer refers to the maps.
		planarGraph.removeAdjuster(adjuster);
		graph.disposeEdgeMap(edgeMap);
		graph.disposeEdgeMap(sinkSet);
		graph.disposeEdgeMap(sourceSet);

		graph.disposeNodeMap(tmap);
	}
    /**
     * a quick check on routable edges
     */
    private boolean isRoutable(Edge e) {
        // An edge is routable when it is not flagged in the second edge set and its level is not
        // 0.
        return !secondEdgeSet.getBoolean(e) && edgeTypeMap.getLevel(e)!=0;
    }
    
    private boolean isTypeOne(Edge e) {
        return edgeTypeMap.getLevel(e) == 1;
    }
    
    private boolean isTypeTwo(Edge e) {
        return edgeTypeMap.getLevel(e) == 2;
    }
    
    private boolean isCrossingEdge(Edge e) {
        // Both level 1 and level 2 count as crossing edges for weighting.
        return (edgeTypeMap.getLevel(e) == 1) || (edgeTypeMap.getLevel(e) == 2);
    }
    
    private boolean hasFirstEdge(Edge e) {
        // The flag may sit on either direction of the edge, so both e and its reverse are checked.
        Edge e1 = labeling.getReverse(e);
        return (firstEdgeSet.getBoolean(e) || firstEdgeSet.getBoolean(e1));
    }
	
	private boolean hasThirdEdge(Edge e) {
		Edge e1 = labeling.getReverse(e);
		return (thirdEdgeSet.getBoolean(e) ||
			thirdEdgeSet.getBoolean(e1));
	}
    /*
     * Assign weight to an edge
     *
     * - edges of the first edge set get the highest weight
     */
    private void assignWeights(EdgeMap edgeWeight) {
      
        // The checks run in priority order. For example, a level 2 edge that is not in the first
        // set gets 500 even when the special tester is true for it.
        for (EdgeCursor ec=graph.edgeCursor();ec.valid();ec.next()) {
            Edge e = ec.current();
            if (hasFirstEdge(e)) {
                edgeWeight.putInt(e, HIGH_WEIGHT);
                continue;
            }
            // weight for crossing edges
            if (isCrossingEdge(e)) {
                edgeWeight.putInt(e, MEDIUM_WEIGHT);
                continue;
            }
            // the weight for other edges
      
            if (specialNodeTester.getBoolean(e) || specialNodeTester.getBoolean(labeling.getReverse(e))) {
                edgeWeight.putInt(e,LOW_WEIGHT);
			}
            else {
                edgeWeight.putInt(e,UNIT_WEIGHT);
            }
        }
    }
    /*
     * Assign shape to an edge.
     */
    private void assignShapes(EdgeMap edgeShape) {
        // shapes from the side of an edge and from the side of its reverse edge
        String out[] = new String[graph.edgeCount()];
        // Both arrays are indexed by edge index, so indices are assumed to lie in 0..edgeCount-1.
        // out holds the shape seen from the node the edge leaves, and in holds the reversed shape
        // written while processing the other end.
        String in[] = new String[graph.edgeCount()];
        // run through all non-crossing nodes and set the shape for each incident edge
        for (NodeCursor nc = graph.nodeCursor(); nc.valid(); nc.next()) {
            Node n = nc.current();
			boolean isCrossing=labeling.isCrossing(n);
            // check on first out incident edges to the node
            if ( !isCrossing )
			{
				// Only non-crossing nodes with a first outgoing edge get shapes here. The cursor
				// walks the edges around n starting at that edge.
				Edge firstOutEdge = edgeTypeMap.getFirstOutgoing(n);
                if ( firstOutEdge != null ) {
                    int firstType1Edge=-1;
					ArrayList debugHasThird= new ArrayList();
					int numN=0;
                    int firstIndex = 0;
                    // check for positioning for the first type one edge in the loop
                    EdgeCursor ec = n.cursorAt(firstOutEdge);
                    // After this scan, numN is the position of the last type one edge and
                    // firstType1Edge is the last type one position in the first set. debugHasThird
                    // lists the type one positions in the third set.
                    for (int j = 0; j < ec.size();j++,ec.advance()) {
                        Edge e = ec.current();
                        if (isTypeOne(e)) {
                            numN=j;
							if (hasFirstEdge(e)) {
                                firstType1Edge = j;
                            }
							if (hasThirdEdge(e))
							{
								debugHasThird.add(new Integer(j));
							}
                        }
                    }
                    firstIndex = firstType1Edge;
					// If no type one edge was found, numN becomes 1, so only the first outgoing
					// edge gets a shape, with firstIndex 0.
					numN++;
					if (firstIndex<0)
					{
						if (debugHasThird.size()>0)
						{
							// Takes the middle entry of the third set positions. For positions
							// [1,3,4], index (3-1)/2 = 1 selects position 3.
							firstIndex=((Integer)debugHasThird.get((debugHasThird.size()-1)/2)).intValue();
						}
						else
						{
							// Falls back to the centre. For example, if the last type one edge is
							// at position 4, numN is 5 and firstIndex is 2.
							firstIndex=numN/2;
						}
					}
					ec=n.cursorAt(firstOutEdge);
                    // Every position from 0 to numN-1 is shaped, including edges between that are
                    // not type one; those get shapes ending in "+".
                    for (int j = 0; j < numN; ++j) {
                        Edge e = ec.current();
                        String shape=null;
                        // Edges before the middle turn left ("^<") and edges after it turn right
                        // ("^>"). With the orientation flag set, they become "<^" and ">^". Every
                        // edge that is not in the middle is flagged true in the source map.
                        if (j < firstIndex) {
							if (!nodeOrientation.getBoolean(n)){
								if (isTypeOne(e)) {
									shape= "^<^";
								}
								else {
									shape= "^<+"; 
								}
							}else
								shape= "<^";

							edgeShape.putBoolean(e, true);
						}
                        if(j==firstIndex) {
							// The middle edge stays straight unless the orientation flag is set
							// and numN is even. For example, with numN 4 it becomes "<^" and is
							// flagged true.
							if (!nodeOrientation.getBoolean(n)||numN%2==1) {
								if (isTypeOne(e)) {
									shape = "^"; }
								else {
									shape = "^+";
								}
								edgeShape.putBoolean(e, false);
							}
							else{
								shape = "<^";
								edgeShape.putBoolean(e, true);
							}
						}
						
                        if (j > firstIndex) {
							if (!nodeOrientation.getBoolean(n)){
								if (isTypeOne(e)) {
									shape = "^>^";
								}
								else {
									shape = "^>+"; 
								}
							}else
								shape = ">^";

							edgeShape.putBoolean(e, true);
						}
                        out[e.getIndex()] = shape;
						// Writing the reversed shape onto the reverse edge lets the far end's
						// contribution be appended later.
						in[labeling.getReverse(e).getIndex()] = labeling.reverseShape(shape);
                        ec.advance();
                    }
                }
                Edge firstInEdge = edgeTypeMap.getFirstIncoming(n);
                if ( firstInEdge != null) {
                    int firstType2Edge=-1;
					ArrayList debugHasThird= new ArrayList();
					int N=0;
					boolean secondType2Edge=false;
                    int firstIndex = 0;
                    // check for positioning for the first type two edge in the loop
                    EdgeCursor ec = n.cursorAt(firstInEdge);
                    for (int j = 0; j < ec.size();j++,ec.advance()) {
                        Edge e = ec.current();
                        if (isTypeTwo(e)) {
							N=j;
							if (hasFirstEdge(e)) {
								// secondType2Edge records that more than one first set type two
								// edge exists. In that case the middle falls back to the centre at
								// (N-1)/2.
								if (firstType2Edge!=-1) secondType2Edge=true;
								firstType2Edge = j;
							}
							if (hasThirdEdge(e))
							{
								debugHasThird.add(new Integer(j));
							}
						}
                    }
					N++;
					if (firstType2Edge<0)
					{
						// The centre here is (N-1)/2, not N/2 as on the outgoing side. For N = 4,
						// this gives 1 instead of 2. A middle third set position still overrides
						// it.
						firstType2Edge=(N-1)/2;
						if (debugHasThird.size()>0)
						{
							firstType2Edge=((Integer)debugHasThird.get((debugHasThird.size()-1)/2)).intValue();
						}
					}
					else if (secondType2Edge)
					{
						firstType2Edge=(N-1)/2;
					}
                    firstIndex=firstType2Edge;
					ec=n.cursorAt(firstInEdge);
                    for (int j=0; j < N; ++j) {

                        Edge e = ec.current();
                        String shape=null;
                        if(j < firstIndex) {
							if (!nodeOrientation.getBoolean(n)){
								if (isTypeTwo(e)) { 
									shape= "_>_";
								}
								else {
									shape= "_>+";
								}
							}else
								shape= ">_";

							edgeShape.putBoolean(e, true);
						}
                        else if(j==firstIndex) {
							// This mirrors the outgoing case: with the orientation flag set and an
							// even N, the middle edge becomes ">_" instead of straight.
							if (nodeOrientation.getBoolean(n)&&N%2 != 1) {
								shape = ">_";
								edgeShape.putBoolean(e, true);}
							else {
								if (isTypeTwo(e))
									shape = "_"; 
								else
									shape = "_+";
								edgeShape.putBoolean(e, false);
							}
						}
                        else if(j>firstIndex) {
							if (!nodeOrientation.getBoolean(n)){
								if (isTypeTwo(e)) 
									shape = "_<_";
								else
									shape = "_<+"; 
							}else
								shape = "<_";

							edgeShape.putBoolean(e, true);
						}
                        
                        
                        
                        out[e.getIndex()] = shape;
						in[(labeling.getReverse(e)).getIndex()] = labeling.reverseShape(shape);
                        ec.advance();
                    }
                }
            }
        }
        for (NodeCursor nc=graph.nodeCursor();nc.valid();nc.next()) {
            Node n = nc.current();
            // the four edges of a crossing get fixed shapes
			Edge firstOutEdge = edgeTypeMap.getFirstOutgoing(n);
			boolean v=labeling.isCrossing(n);
                // Crossing nodes with a first outgoing edge must have exactly four edges around
                // them, otherwise a RuntimeException is thrown. All four are flagged false in the
                // source map.
                if (v && firstOutEdge != null) {
                    EdgeCursor ec = n.cursorAt(firstOutEdge);
                    if (ec.size() != 4) {
                        // wrong with the crossing
                        throw new RuntimeException("Node "+n+" is not a crossing!!");
					}
                    Edge e1 = ec.current();
					edgeShape.putBoolean(e1, false);
					ec.advance();
                    Edge e2 = ec.current();
					edgeShape.putBoolean(e2, false);
					ec.advance();
                    Edge e3 = ec.current();
					edgeShape.putBoolean(e3, false);
					ec.advance();
                    Edge e4 = ec.current();
					edgeShape.putBoolean(e4, false);
                    
                    // If e2 is type one, all four edges get fixed shapes, and whether e2 is in the
                    // first set decides which side bends. Otherwise only e1 and e3 get straight
                    // shapes here.
                    if (isTypeOne(e2)) {
						if (hasFirstEdge(e2)) {
							out[e1.getIndex()] = "<^"; out[e2.getIndex()] = "^";
							out[e3.getIndex()] = ">_"; out[e4.getIndex()] = "_"; 
						}
						else {
							out[e1.getIndex()] = "^"; out[e2.getIndex()] = ">^";
							out[e3.getIndex()] = "_"; out[e4.getIndex()] = "<_"; 
						}
						in[(labeling.getReverse(e1)).getIndex()] =
							labeling.reverseShape(out[e1.getIndex()]);
						in[(labeling.getReverse(e2)).getIndex()] =
							labeling.reverseShape(out[e2.getIndex()]);
						in[(labeling.getReverse(e3)).getIndex()] =
							labeling.reverseShape(out[e3.getIndex()]);
						in[(labeling.getReverse(e4)).getIndex()] =
							labeling.reverseShape(out[e4.getIndex()]);
                    }
					else {
						out[e1.getIndex()] = "^"; out[e3.getIndex()] = "_"; 
						in[(labeling.getReverse(e1)).getIndex()] =
							labeling.reverseShape(out[e1.getIndex()]);
						in[(labeling.getReverse(e3)).getIndex()] =
							labeling.reverseShape(out[e3.getIndex()]);
                    }
                }
        }
        // now update the shape of edges
        for (EdgeCursor ec = graph.edgeCursor(); ec.valid();ec.next()) {
            Edge e = ec.current();
            int index = e.getIndex();
			String shape=out[e.getIndex()];
            // create shape for an edge from shapeArray
            if (shape != null && in[index]!= null) {
                 // When both ends contributed, the final shape is the outgoing part followed by
                 // the incoming part. A shape from only one end is used as it is.
                 shape = new StringBuffer().append(out[index]).append(in[index]).toString();
                labeling.setShape(e,shape);
            }
			else {
				if (out[index]!= null) labeling.setShape(e,out[index]);
				else if (in[index]!= null) labeling.setShape(e,in[index]);
			}
        }

        // every shape must be the reverse of the shape of its reverse edge
         for (EdgeCursor ec = graph.edgeCursor(); ec.valid();ec.next()) {
             Edge e= ec.current();
             String shape=labeling.getShape(e);
             if (shape!=null) {
                 if (labeling.getShape(labeling.getReverse(e))==null) {
                     throw new RuntimeException("Reverse shape of "+e+" is null !");
                }
                 // Each stored shape must equal reverseShape of its reverse edge's shape,
                 // otherwise a RuntimeException names the edge.
                 if (!labeling.getShape(e).equals(labeling.reverseShape(labeling.getShape(labeling.getReverse(e))) )) {
                    throw new RuntimeException("Reverse shape of "+e+" shape: "+labeling.getShape(e)+" = "+labeling.getShape(labeling.getReverse(e)));
                }
            }
		}
            
        // remove repeated neighbouring characters from the shapes
        for (EdgeCursor ec=graph.edgeCursor(); ec.valid();ec.next()) {
            Edge e = ec.current();
            String shape = labeling.getShape(e);
            if (shape != null) {
                shape = stripRepeats(shape);
                labeling.setShape(e,shape);
				// Marking the edge fixed follows every shape change in this method.
				labeling.markFixed(e);
            }
        }
        // at crossings whose four shapes match a pattern, drop the first character of each shape
        for (NodeCursor nc=graph.nodeCursor();nc.valid();nc.next()) {
            Node n = nc.current();
            boolean v = labeling.isCrossing(n);
            if (v) {
                // The first four outgoing edges are read one after another, which assumes every
                // crossing has at least four of them.
                EdgeCursor ec = n.outEdges();
                Edge e1 = ec.current();
                String shape1= labeling.getShape(e1);
                ec.advance();
                Edge e2 = ec.current();
                String shape2 = labeling.getShape(e2);
                ec.advance();
                Edge e3 = ec.current();
                String shape3 = labeling.getShape(e3);
                ec.advance();
                Edge e4 = ec.current();
                String shape4 = labeling.getShape(e4);
                
                // If all four shapes start with a one-step turn, or all four start with a
                // three-step turn, the leading character of each is dropped. The edges are then
                // marked fixed and flagged false in the source map.
                if (matchesPattern4(1,shape1,shape2,shape3,shape4) ||
                    matchesPattern4(0,shape1,shape2,shape3,shape4)  ) {
                    labeling.setShape(e1,shape1.substring(1));
					labeling.markFixed(e1);
					edgeShape.putBoolean(e1,false);
                    labeling.setShape(e2,shape2.substring(1));
					labeling.markFixed(e2);
					edgeShape.putBoolean(e2,false);
                    labeling.setShape(e3,shape3.substring(1));
					labeling.markFixed(e3);
					edgeShape.putBoolean(e3,false);
                    labeling.setShape(e4,shape4.substring(1));
					labeling.markFixed(e4);
					edgeShape.putBoolean(e4,false);
					}
            }
        }

        // shorten repeated turns, depending on which end nodes are crossings
        for (EdgeCursor ec=graph.edgeCursor();ec.valid();ec.next()) {
            Edge e = ec.current();
			String tmp = labeling.getShape(e);
			if (tmp != null) {
                // Each replacement compares the whole shape with the pattern. Both calls compare
                // the original tmp, so at most one applies. For example, with crossings at both
                // ends, "<_<" becomes "<".
                if (labeling.isCrossing(e.getSource())&&labeling.isCrossing(e.getTarget()))
                    {
					replaceShape(e,tmp,"<_<","<");
					replaceShape(e,tmp,">_>",">");
				}
				else if (labeling.isCrossing(e.getSource()))
					{
					replaceShape(e,tmp,"<_<_","<_");
					replaceShape(e,tmp,">_>_",">_");
				}
				else if (labeling.isCrossing(e.getTarget()))
                    {
					replaceShape(e,tmp,"_<_<","_<");
					replaceShape(e,tmp,"_>_>","_>");
                    }
				else {
					replaceShape(e,tmp,"_<_<_","_<_");
					replaceShape(e,tmp,"_>_>_","_>_");
				}
			}
        }
    }

	private void printDebugInfo(OrthogonalRepresentation labeling) {
		for (NodeCursor nc=labeling.getLayoutGraph().nodeCursor();nc.valid();nc.next()) {
			Node n=nc.current();
			System.out.print("node "+n);
			if (labeling.isCrossing(n)) {
				System.out.print("\t"+" (is crossing)"); 
			}
			else if (labeling.isBend(n)) {
				System.out.print("\t"+" (is bend)"); 
			}
			System.out.println();
			System.out.println("\t"+" first in edge: "+
								edgeTypeMap.getFirstIncoming(n));
			System.out.println("\t"+" first out edge: "+
								edgeTypeMap.getFirstOutgoing(n));

			for (EdgeCursor ec = n.outEdges(); ec.valid();ec.next())
				{
					Edge e=ec.current();
					System.out.println("\t"+" shape to "+e.getTarget()+" is "+labeling.getShape(e));
				}
		}
		
    }
	/*
	 * Sets the shape of the edge to value if the shape equals pattern
	 */
	protected void replaceShape(Edge e,String tmp,String pattern,String value) {
		// The shape is changed only on an exact match, and the edge is then marked fixed.
		if(tmp.equals(pattern)) {
			labeling.setShape(e,value);
			labeling.markFixed(e);
		}
	}
    // true if all four shapes match matchesPattern2 for the given type
    private boolean matchesPattern4(int type,String shape1,String shape2,
                                    String shape3,String shape4) {
        // Requires all four shapes to pass matchesPattern2 with the same type.
        return (matchesPattern2(type,shape1) && matchesPattern2(type,shape2)
                && matchesPattern2(type,shape3) && matchesPattern2(type,shape4));
    }

    // true if the first two characters of the shape are one step (type 1)
    // or three steps (otherwise) apart in the direction cycle "^>_<"
    private boolean matchesPattern2(int type,String shape ) {
        char c1,c2; 
        try{
            // Shapes that are null or shorter than two characters make the method return false.
            c1=(char)shape.charAt(0);
            c2=(char)shape.charAt(1);
        }
        catch(IndexOutOfBoundsException ioobe) {
            return false;
        }
        catch(NullPointerException npe2) {
            return false;
        }
        String stripPattern= "^>_<^>_<";
        
        // i is the first position of c1 in the cycle, and j is the next position of c2 at or after
        // i, so j-i counts steps forward. For example, "^>" gives 0 and 1 (one step, type 1), "<^"
        // gives 3 and 4, and "^<" gives 0 and 3 (three steps).
        int i = stripPattern.indexOf((int)c1);
        int j = stripPattern.indexOf((int)c2,i);
        if (type==1) {
            return (j-i ==1);
        }
        else {
            return (j-i==3);
        }     
    }

   
    /*
     * Removes repeated neighbouring characters of a shape;
     * the characters &gt; and &lt; are always kept.
     */
    private String stripRepeats(String tmp) {
        StringBuffer result = new StringBuffer();
        // last starts as a space, so the first character is always kept.
        char last=' ';
        for (int i=0;i<tmp.length();i++){
            char c=tmp.charAt(i);
            // last is updated even for '>' and '<', which are always kept. For example, "^^>>__"
            // becomes "^>>_", and "^>^" stays unchanged.
            if ( (c=='>'||c=='<')||(c!=last)) {
                result.append(c);
            }
            last=c;
        }
		
        return result.toString();
    }

}
