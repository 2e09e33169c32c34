/*
 * Declares a node splitter's steps: set a planar graph and a face type, split, fetch the graph,
 * reset.
 */
package layout.orthogonal.split;

import layout.planar.Graph;

public interface NodeSplitter {
    public static final String NODE_FACES = "y.layout.orthogonal.general.NodeSplitter.NODE_FACES";
    
    public void setLayoutGraph(Graph graph);

    public void setFaces(int faceType);

    public void split();

    public Graph getGraph();

    public void reset();
    
}
