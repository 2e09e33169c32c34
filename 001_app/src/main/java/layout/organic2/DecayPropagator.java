/*
 * Sums, for one node, a pull or push from every node within depth hops, found by a breadth-first
 * walk over graph neighbours. Each reached node adds the direction that its position's apply
 * fills, divided by the distance. That direction is scaled by the free gap between rims relative
 * to the summed edge lengths along the walk, raised according to mode, and damped by decay for
 * every hop beyond the first.
 */
package layout.organic2;

class DecayPropagator implements LayoutStep {
    private double decay;
    private int mode;
    private int depth;
    public int getDepth() {
        return depth;
    }
    public void setDepth(int depth) {
        this.depth = depth;
    }
    public int getMode() {
        return mode;
    }
    public void setMode(int mode) {
        this.mode = mode;
    }
    public double getDecay() {
        return decay;
    }
    public void setDecay(double decay) {
        this.decay = decay;
    }
    public DecayPropagator() {
        this.decay = 0.5;
        this.mode = 1;
        this.depth = 1;
    }
    public Position evaluate(NodeInfo nodeinfo, LayoutState layoutstate, MutablePoint3D mutablepoint3d)
    {
        int debug = LayoutGraph.DEBUG;
        LayoutData layoutdata = layoutstate.getLayoutData();
        // These arrays are allocated on every call and indexed by node.index(), so each evaluation
        // costs memory in proportion to getNodeCount, and every index must stay below it.
        boolean visited[] = new boolean[layoutdata.getNodeCount()];
        int level[] = new int[layoutdata.getNodeCount()];
        double pathLength[] = new double[layoutdata.getNodeCount()];
        Position position = nodeinfo.position();
        app.graph.Node node = nodeinfo.source();
        app.graph.NodeList queue = new app.graph.NodeList();
        // The result is overwritten, not added to; with depth 0 only the start node is visited, so
        // it stays at this reset value.
        mutablepoint3d.reset();
        // Nodes are marked when they are queued, so each one keeps the level and path length of
        // its first, fewest-hop discovery.
        visited[node.index()] = true;
        level[node.index()] = 0;
        app.graph.Node current = node;
        MutablePoint3D contribution = new Point3D();
        // breadth-first walk over the neighbourhood, up to depth levels
        while(current != null)
        {
            int i = level[current.index()];
            // Level 0 is the start node itself, which exerts nothing on itself.
            if(i != 0)
            {
                Position position1 = layoutdata.getNodeInfo(current).position();
                position1.apply(position, contribution);
                double distance = position.distance(position1);
                // Free gap between the two rims, floored at 0.001: distance 100 with radii 10 and
                // 15 gives 75.
                double gap = Math.max(distance - (nodeinfo.radius() + layoutdata.getNodeInfo(current).radius()), 0.001D);
                double pathlen = pathLength[current.index()];
                // Below 0.001 the direction is left unnormalised to avoid dividing by nearly zero.
                if(distance > 0.001D)
                {
                    contribution.scale(1.0D / distance);
                }
                double strength;
                switch(mode)
                {
                case 1:
                    // Continuing the example: one edge of length 50 gives pathlen 50 and strength
                    // 75/50 = 1.5.
                    strength = gap / pathlen;
                    if(debug == 0)
                        break;

                case 2:
                    strength = (gap * gap) / (pathlen * pathlen);
                    if(debug == 0)
                        break;
                default:
                    // Other modes use mode as the exponent of gap/pathlen, so mode 3 cubes the
                    // ratio.
                    strength = MathUtil.power(gap / pathlen, mode);
                    break;
                }
                // Each hop beyond the first multiplies by decay: with decay 0.5, a level-3 node is
                // weighted by 0.5^2 = 0.25.
                contribution.scale(strength * MathUtil.power(decay, i - 1));
                mutablepoint3d.addPoint(contribution);
            }
            boolean stop;
            neighbors:
            {
                // Nodes at level depth are scored but not expanded, which bounds the walk.
                if(i < depth)
                {
                    app.graph.NodeCursor nodecursor = current.neighbors();
                    do
                    {
                        if(!nodecursor.ok())
                            break;
                        app.graph.Node neighbor = nodecursor.current();
                        stop = visited[neighbor.index()];
                        if(debug != 0)
                            break neighbors;
                        if(!stop)
                        {
                            visited[neighbor.index()] = true;
                            level[neighbor.index()] = i + 1;
                            // Edge lengths are floored at 0.001, so every reached node has pathlen
                            // above zero and the divisions above are defined.
                            pathLength[neighbor.index()] = pathLength[current.index()] + Math.max(layoutdata.getEdgeInfo(current.edgeTo(neighbor)).getLength(), 0.001D);
                            queue.append(neighbor);
                        }
                        nodecursor.next();
                    } while(debug == 0);
                }
                // The walk ends once no queued node remains after expanding the current one.
                stop = queue.isEmpty();
            }
            if(stop)
                break;
            // Taking nodes from the front of the queue in append order keeps the walk
            // breadth-first.
            current = queue.removeFirst();
            if(debug != 0)
                break;
        }
        return mutablepoint3d;
    }

}
