/*
 * Computes memoized vertex depths and uses them while merging edge chains between an inserted
 * vertex and a stationary one. prepare resets the depth cache. computeDepth sums edge costs and
 * nested depths around each pending cell. propagate adds these depths to bundles, and mergeChains
 * adds them to per-side totals. The mergeChains rounds walk both sides of the current node's
 * chain, choose a side by comparing their totals, then move to the owner of the cell reached,
 * until that cell is the stationary one or two blocked hits occur.
 */
package graph.routing;

import java.util.Iterator;

public class DepthRouter extends BaseRouter
{
	/**
	 * Depth cache indexed by Vertex.index(); -1 means not yet computed, so prepare must allocate
	 * it before computeDepth runs.
	 */
	int[] depths;

	public DepthRouter ()
	{
	}

	DepthRouter (Traversal traversal)
	{
		super (traversal);
	}

	boolean prepare ()
	{
		boolean result = super.prepare();
		depths = new int [cells.length];
		for (int i = 0; i < depths.length; ++i)
		{
			depths [i] = -1;
			if (BaseRouter.singlePass)
				break;
		}
		return result;
	}

	/**
	 * For each pending cell, walks from the cell along its left edge, vertex by vertex via
	 * swapEdge, until it returns to the cell, adding every edge cost and each passed vertex's own
	 * depth; e.g. edges of cost 1 and 2 around one vertex of depth 3 give 1 + 3 + 2 = 6. The
	 * result is cached, so each vertex is computed once.
	 */
	int computeDepth (Vertex v)
	{
		if (depths [v.index ()] == -1)
		{
			int result = 0;
			if (v.getPending () != null)
				nextCell:
				for (Iterator i = v.getPending ().iterator (); i.hasNext ();)
				{
					LayerCell current = (LayerCell) i.next ();
					Route last = current.leftEdge ();
					Endpoint after = last.findLink (current);
					result += last.cost ();
					do
					{
						if (after == current)
							continue nextCell;
						// Every endpoint met before returning to the cell is cast to Vertex, so
						// the loop must contain no other cell.
						result += computeDepth ((Vertex) after);
						last = after.swapEdge (last);
						result += last.cost ();
						after = last.findLink (after);
						if (BaseRouter.singlePass)
							break;
					}
					while (!BaseRouter.singlePass);
					break;
				}
			depths [v.index ()] = result;
		}
		return depths [v.index ()];
	}


	/**
	 * Each pass merges the node's last ring cell across into its chain and adds 2 plus the node's
	 * cached depth to the resulting Bundle; it repeats while isReached still holds for depnum.
	 */
	protected void propagate (Vertex node, int side, int depnum)
	{
		while (node.isReached (depnum))
		{
			Bundle bundle = (Bundle) node.mergeAcross (node.ringList ().lastValue (), side ^ 1, side);
			int here = computeDepth (node);
			bundle.add (+2 + here);
			if (BaseRouter.singlePass)
				break;
		}
		return;
	}

	// Walks both sides of the chains from 'inserted' and merges them until the stationary node is reached.
	protected boolean mergeChains (Vertex stationary, Vertex inserted, Route incomingEdge)
	{
		final int stationaryNum = stationary.index ();
		boolean swing = false;
		// Counts blocked vertices met in the current round; rounds end at two hits, or once swing
		// records that the stationary cell was reached.
		int hits = 0;
		int		traversed[] = new int[2];
		boolean sideMerged[] = new boolean[2];
		Vertex currentNode = inserted;
		LayerCell previousCell = null;
		int previousSide = 0;
		sides[0].clear ();
		sides[1].clear ();
		joined.clear ();
		joined.link (incomingEdge);
		int direction = 0;
		boolean blockedMode = false;
		boolean hitBlocked = false;
		rounds:
		while (!swing && hits < 2)
		{
			blockedMode = blockedMode || hitBlocked || currentNode.isBlocked (stationaryNum);
			// A node whose chain is not closed has side 0 treated as already merged, so only side
			// 1 is walked.
			sideMerged [0] = !currentNode.isClosed ();
			sideMerged [1] = false;
			traversed [0] = 0;
			traversed [1] = 0;
			LayerCell lastCell = null;
			int lastSide = 0;
			if (!blockedMode && currentNode.isReached (stationaryNum))
				propagate (currentNode, 1, stationaryNum);
			int side = 0;
			sideLoop:
			while (true)
			{
				int probe = side;
				step:
				while (true)
				{
					int state;
					if (probe < 2)
					{
						state = sideMerged [side] ? 1 : 0;
						if (!BaseRouter.singlePass)
						{
							if (state == 0)
							{
								Vertex anchor = currentNode;
								int anchorSide = side;
								Endpoint endpoint;
								Route edge;
								start:
								{
									// After a previous cell, side 1 starts at the current node
									// itself with its side 0 edge, adding neither cost nor depth.
									if (side == 1 && !blockedMode && previousCell != null)
									{
										endpoint = currentNode;
										direction = side;
										edge = currentNode.edgeAt (side ^ 1);
										if (!BaseRouter.singlePass)
											break start;
									}
									edge = currentNode.edgeAt (side);
									endpoint = edge.findLink (currentNode);
									traversed [side] += edge.cost ();
									traversed [side] += computeDepth (currentNode);
								}
								boolean stop = false;
								while (!stop && !sideMerged [side])
								{
									if (endpoint instanceof LayerCell)
									{
										LayerCell cell = (LayerCell) endpoint;
										stop = true;
										merged:
										{
											if (blockedMode)
											{
												// In blocked mode only side 1 acts, and only while
												// side 0 is unmerged: side 0 is merged from the
												// current node when its total is at least side 1's;
												// otherwise side 1 is merged from the anchor.
												if (side != 1 || sideMerged [0])
													break merged;
												if (traversed [0] >= traversed [1])
												{
													mergeSide (currentNode, lastCell, 0, lastSide, traversed [0]);
													sideMerged [0] = true;
													if (!BaseRouter.singlePass)
														break merged;
												}
												edge = lastCell.swapEdge (mergeSide (anchor, lastCell, anchorSide, lastSide ^ 1, traversed [1]));
												sideMerged [1] = true;
												if (!BaseRouter.singlePass)
													break merged;
											}
											// On side 1, if side 0 is already merged or its total
											// is at least side 1's (5 against 3), side 0 is only
											// marked merged; otherwise (2 against 3) side 1 is
											// merged from the anchor to lastCell and the edge is
											// swapped there.
											if (side == 1)
											{
												if (sideMerged [0] || traversed [0] >= traversed [1])
												{
													sideMerged [0] = true;
													if (!BaseRouter.singlePass)
														break merged;
												}
												sideMerged [1] = true;
												edge = lastCell.swapEdge (mergeSide (anchor, lastCell, anchorSide, lastSide ^ 1, traversed [1]));
												if (BaseRouter.singlePass)
													edge = mergeSide (anchor, cell, anchorSide, cell.sideOf (edge, side ^ 1), traversed [0]);
											}
											else
												edge = mergeSide (anchor, cell, anchorSide, cell.sideOf (edge, side ^ 1), traversed [0]);
										}
										lastCell = cell;
										lastSide = cell.sideOf (edge, side ^ 1);
										if (!BaseRouter.singlePass)
											continue;
									}

									if (endpoint instanceof Vertex)
									{
										Vertex vertex = (Vertex) endpoint;
										traversed [side] += computeDepth (vertex);
										probe = vertex.isBlocked (stationaryNum) ? 1 : 0;
										if (BaseRouter.singlePass)
											continue step;
										// A blocked vertex ends this side: the path from the
										// anchor to it is merged, the side is marked merged and
										// the hit is counted.
										if (probe != 0)
										{   //Stop here if the obstacle is matched.
											hits++;
											sideMerged [side] = true;
											mergeSide (anchor, endpoint, anchorSide, vertex.sideOf (edge, 1 ^ direction), traversed [side]);
											traversed [side] = 0;
											hitBlocked = true;
											stop = !sideMerged [0];
											if (!BaseRouter.singlePass)
												continue;
										}
										if (vertex.isActive (stationaryNum))
										{
											direction = vertex.sideOf (edge, direction ^ 1) ^ 1;
											if (vertex.isReached (stationaryNum))
												propagate (vertex, direction, stationaryNum);
											// A pending exit becomes the new anchor and edge, cost
											// counting restarts, and the exit is recorded in
											// sides[side]; in blocked mode the other side then
											// counts as merged.
											if (!vertex.getExits ().isEmpty ())
											{
												Route exit = vertex.popExit ();
												anchorSide = direction;
												anchor = vertex;
												traversed [side] = 0;
												if (anchorSide == 1)
												{
													vertex.linkTo (exit);
													if (BaseRouter.singlePass)
														vertex.findLink (exit);
												}
												else
													vertex.findLink (exit);
												edge = exit;
												sides [side].link (exit);
												if (blockedMode)
												{
													if (side == 1 && !sideMerged [0])
														mergeSide (currentNode, lastCell, 0, lastSide, traversed [0]);
													if (!sideMerged [side ^ 1])
														hits++;
													sideMerged [side ^ 1] = true;
												}
											}
										}
										// Steps past the endpoint: swapEdge gives its other edge,
										// and that edge's far end becomes the next endpoint.
										edge = endpoint.swapEdge (edge);
										endpoint = edge.findLink (endpoint);
										traversed [side] += edge.cost ();
										if (BaseRouter.singlePass)
											break;
									}
								}
							}
							side++;
							if (!BaseRouter.singlePass)
								break;
							state = hits;
						}
					}
					else
						state = hits;
					// Reached after both sides (probe 2) with fewer than two hits; changed is 1
					// when side 0 merged and picks where the previous cell's chain or the incoming
					// edge goes.
					if (state < 2)
					{
						boolean result = sideMerged [0];
						if (BaseRouter.singlePass)
							return result;
						int changed = !result ? 0 : 1;
						chainDone:
						{
							if (previousCell != null)
							{
								if (previousSide == changed)
									previousCell.unlinkCell ();
								if (changed == 0)
								{
									currentNode.getChain ().spliceFront (previousCell.getChain ());
									if (!BaseRouter.singlePass)
										break chainDone;
								}
								currentNode.getChain ().spliceBack (previousCell.getChain ());
								if (!BaseRouter.singlePass)
									break chainDone;
							}
							if (changed == 0)
							{
								currentNode.linkTo (incomingEdge);
								if (BaseRouter.singlePass)
									currentNode.findLink (incomingEdge);
							}
							else
								currentNode.findLink (incomingEdge);
							currentNode.popExit ();
						}
						// joined collects the edges of the chosen side, plus those of the other
						// side outside blocked mode.
						joined.spliceBack (sides [changed]);
						if (!blockedMode)
							joined.addAll (sides [changed ^ 1]);
						linked:
						{
							// Reaching the stationary cell ends the rounds: each joined edge is
							// attached to it, and the edges go on its chain front or back by
							// lastSide. Otherwise the cell's owner becomes the next current node
							// and hits restart at 0.
							if (lastCell.index () == stationaryNum)
							{
								swing = true;
								Iterator i = joined.iterator ();
								while (true)
								{
									attachDone:
									{
										if (i.hasNext ())
										{
											Route edge = (Route) i.next ();
											edge.attach (lastCell);
											edge.owner ();
											if (BaseRouter.singlePass)
											{
												lastCell.getChain ().appendAll (joined);
												break attachDone;
											}
											continue;
										}
										if (lastSide == 0)
										{
											lastCell.getChain ().spliceFront (joined);
											if (BaseRouter.singlePass)
												lastCell.getChain ().appendAll (joined);
										}
										else
											lastCell.getChain ().appendAll (joined);
									}
									joined.clear ();
									if (BaseRouter.singlePass)
										break;
									break linked;
								}
							}
							lastCell.removeRoute ();
							previousCell = lastCell;
							previousSide = lastSide;
							currentNode = lastCell.owner ();
							hits = 0;
						}
						sides [0].clear ();
						sides [1].clear ();
						if (BaseRouter.singlePass)
							break sideLoop;
					}
					continue rounds;
				}
			}
			break;
		}
		return swing;
	}


	/**
	 * The graph must pass with a NullStrategy before it is checked again with a
	 * ConstrainedStrategy.
	 */
	public boolean accept (layout.planar.Graph g)
	{
		planner = new NullStrategy ();
		if (super.accept (g))
		{
			planner = new ConstrainedStrategy (g);
			return super.accept (g);
		}
		else
			return false;
	}

	void process (app.graph.Graph g)
	{
		graph = g;
		planner = new NullStrategy ();
		// This local graph shadows the field set above and is unlinked in either outcome. On
		// rejection super.process runs; on acceptance prepare runs, and super.process runs only
		// when singlePass is set.
		layout.planar.Graph graph = new layout.planar.Graph (g);

		if (super.accept (graph))
		{
			planner = new ConstrainedStrategy (graph);
			prepare ();

			if (BaseRouter.singlePass)
				super.process (g);
		}
		else
			super.process (g);

		graph.unlinkAll ();
	}
}
