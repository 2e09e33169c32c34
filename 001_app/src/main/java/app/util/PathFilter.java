package app.util;

import app.graph.EdgeList;

/**
 * Decides which of the paths that a path search finds are reported.
 */
public interface PathFilter {

    /**
     * Returns true if the given path, a list of edges, is to be reported.
     */
    boolean accept(EdgeList path);
}
