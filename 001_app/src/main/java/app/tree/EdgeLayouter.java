package app.tree;

/**
 * Disjoint sets of values. Every value gets a PointPath, and the paths of one set lead up to the
 * same root; union by rank and path compression keep the paths short.
 */
class EdgeLayouter {

    static class PointPath {
	PointPath parent;
	int rank;
	Object value;

	PointPath(Object value) {
	    this.value = value;
	    this.parent = this;
	}
    }

    /**
     * Creates a set that holds only the given value.
     */
    PointPath createPoint(Object value) {
	return new PointPath(value);
    }

    PointPath findRoot(PointPath path) {
	PointPath root = path;
	while (root.parent != root) {
	    root = root.parent;
	}
	// path compression: every path on the way now points at the root directly
	while (path.parent != root) {
	    PointPath next = path.parent;
	    path.parent = root;
	    path = next;
	}
	return root;
    }

    /**
     * Joins the sets of the two paths; the root of lower rank goes below the other.
     */
    void union(PointPath a, PointPath b) {
	PointPath rootA = findRoot(a);
	PointPath rootB = findRoot(b);
	if (rootA == rootB) {
	    return;
	}
	if (rootA.rank < rootB.rank) {
	    rootA.parent = rootB;
	} else {
	    rootB.parent = rootA;
	    if (rootA.rank == rootB.rank) {
		rootA.rank++;
	    }
	}
    }

    Object valueOf(PointPath path) {
	return path.value;
    }
}
