package app.layout;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;

public class EdgeEndRouter extends AbstractLayouter
							   implements DelegatingLayouter {

	/**
	 * Maximum per-axis distance at which a computed port counts as equal to the old end; such ends
	 * are left untouched.
	 */
	protected double tolerance = 0.2;
	
	public EdgeEndRouter() {
		super(null);
	}

	public EdgeEndRouter(LayouterKeys onlyLayout) {
		super(onlyLayout);
	}

	public boolean canLayout(LayoutGraph graph) { return canRoute(graph); }

	public void doLayout(LayoutGraph graph) { route(graph); }

	public boolean canRoute(LayoutGraph graph){
		// A null graph cannot be routed; without a core layouter any other graph can.
		return (graph!=null) && (getLayouterKeys()==null || getLayouterKeys().canLayout(graph));
	}

	/**
	 * Runs the core layouter, if any, and then routes the edge ends of the given graph.
	 * @param graph the graph to route.
	 */
	public void route(LayoutGraph graph){
		LayouterKeys oL = getLayouterKeys();
		if(oL!=null){
			oL.doLayout(graph);
		}

		routeEdges(graph);
	}

	protected void routeEdges(LayoutGraph graph) {
		// When nonzero, the next point is always the opposite edge end, the bend shift stops after
		// one copy, and only the first edge is processed.
		int SKIP_MIDDLE_POINTS = LayoutGraph.skipFlag;

		DataProvider srcPF = graph.getDataProvider(IntersectionCalculator.SOURCE_INTERSECTION_KEY);
		DataProvider tgtPF = graph.getDataProvider(IntersectionCalculator.TARGET_INTERSECTION_KEY);

		DataProvider srcPCP = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
		DataProvider tgtPCP = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);

		EdgeCursor ec = graph.getEdges();
		for (; ec.valid(); ec.next()) { // for every edge
			Edge current = ec.current();

			EdgePath bridge      = graph.getEdgePathBridge(current);

			if (srcPF==null || isFixed(srcPCP, current)) { // source port fixed
				// nothing to do
			}
			else { // source port dynamic
				IntersectionCalculator ic = (IntersectionCalculator)srcPF.get(current);
				if (ic!=null) { // node realizer has intersection calculators

					Node sn = current.getSource();

					Point npc;
					// The next point is the bend adjacent to this end, or the opposite end when
					// there are no bends.
					if (bridge.pointCount() > 0) { // bends defined
						npc = bridge.pointAt(0); // use first bend
						if (SKIP_MIDDLE_POINTS != 0) {
							npc = graph.getTargetPoint(current);// use target point
						}
					} else { // no bends defined
						npc = graph.getTargetPoint(current); // use target point
					}

					Point tnp = graph.getSourcePoint(current); // source end of edge
					double tnpX = tnp.x;
					double tnpY = tnp.y;

					double npcX = tnpX - npc.x; // vector from next point
					double npcY = tnpY - npc.y; //   to the edge end

					double npcL = Math.sqrt(npcX*npcX + npcY*npcY); // length of that vector

					// An end within 0.001 of its next point gives no direction, so the edge is
					// left as is.
					if (npcL > 0.001) {
						npcX /= npcL;
						npcY /= npcL; // normalize vector

						// vector from source node center to edge endpoint
						Point tNC = graph.getCenter(sn);
						Point tP = ic.calculate(graph.getNodeRealizerBridge(sn),
								                        tnpX - tNC.x, tnpY - tNC.y, npcX, npcY);
						// nc + tp is the intersection point (or null)
						if (tP!=null && !isNear(tNC.x + tP.x, tNC.y + tP.y, tnpX, tnpY)) {

							// if the new port is not in line with the next point,
							//   the old end point is kept as an additional bend
							double fnX = tNC.x + tP.x - npc.x; // vector from next point
							double fnY = tNC.y + tP.y - npc.y; //   to new port

							// With a unit direction this equals the signed distance of the new
							// port from the old line, e.g. direction (1,0) and fn (3,2) give -2.
							double angle = npcY*fnX - npcX*fnY; // cross product: zero if in line

							if (Math.abs(angle) > 0.001) { // not in line
								// insert the old end point as the first bend
								shift: {
									// Bends [A,B] become [A,B,T], then [A,A,B], then [T,A,B]; with
									// the skip flag the block exits at [A,B,B].
									bridge.addPoint(tnp.x, tnp.y);
									for (int i = bridge.pointCount()-1; i > 0; --i) {
										Point pIm1 = bridge.pointAt(i-1);
										bridge.setPoint(i,pIm1.x,pIm1.y);
										if (SKIP_MIDDLE_POINTS != 0) {
											break shift;
										}
									}
									// place change bend at tnpX, tnpY
									bridge.setPoint(0, tnp.x, tnp.y);
								}
							}
							graph.setSourcePort(current,tP); // tP is relative to source node center
						}
					}
				}
			}

			// same for target port
			if (tgtPF==null || isFixed(tgtPCP, current)) { // target port fixed
				// nothing to do
			}
			else { // target port dynamic
				IntersectionCalculator ic = (IntersectionCalculator)tgtPF.get(current);
				if (ic!=null) { // node realizer has intersection calculators
					Point npc;
					if (bridge.pointCount() > 0) { // bends defined
						npc = bridge.pointAt(bridge.pointCount()-1); // use last bend
						if (SKIP_MIDDLE_POINTS != 0) {
							npc = graph.getSourcePoint(current);// use source point
						}
					} else { // no bends defined
						npc = graph.getSourcePoint(current); // use source point
					}

					Point tnp = graph.getTargetPoint(current); // target end of edge
					double tnpX = tnp.x;
					double tnpY = tnp.y;

					double tnpcX = tnpX - npc.x; // vector from next point
					double tnpcY = tnpY - npc.y; //   to the edge end

					double tnpcL = Math.sqrt(tnpcX*tnpcX + tnpcY*tnpcY); // length of that vector

					if (tnpcL > 0.001) {
						tnpcX /= tnpcL;
						tnpcY /= tnpcL; // normalize vector

						// vector from target node center to edge endpoint
						Node tn = current.getTarget();
						Point tNC = graph.getCenter(tn);
						Point tP = ic.calculate(graph.getNodeRealizerBridge(tn),
								                        tnpX - tNC.x, tnpY - tNC.y, tnpcX, tnpcY);
						// nc + tp is the intersection point (or null)
						if (tP!=null && !isNear(tNC.x + tP.x, tNC.y + tP.y, tnpX, tnpY)) {

							// if the new port is not in line with the next point,
							//   the old end point is kept as an additional bend
							double fnX = tNC.x + tP.x - npc.x; // vector from next point
							double fnY = tNC.y + tP.y - npc.y; //   to new port

							double angle = tnpcY*fnX - tnpcX*fnY; // cross product: zero if in line

							// On the target side the old end belongs after the last bend, so
							// appending needs no shift.
							if (Math.abs(angle) > 0.001) { // not in line
								// append the old end point as the last bend
								bridge.addPoint(tnpX, tnpY);
							}

							graph.setTargetPort(current,tP);
						}
					}
				}
			}

			if(SKIP_MIDDLE_POINTS != 0){
				return;
			}
		}
	}


	protected boolean isNear(double tpX, double tpY, double tnpX, double tnpY)  {
		return (Math.abs(tpX - tnpX) < tolerance)
				&& (Math.abs(tpY - tnpY) < tolerance);
	}

	/**
	 * Only a strong PortConstraint fixes an end; a missing provider, other values or weak
	 * constraints leave it movable.
	 */
	boolean isFixed(DataProvider srcPCP, Edge current) {
		return srcPCP!=null &&
				(srcPCP.get(current) instanceof PortConstraint) &&
				((PortConstraint)srcPCP.get(current)).isStrong();
	}
}
