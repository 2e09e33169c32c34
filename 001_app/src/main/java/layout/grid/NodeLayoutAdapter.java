/*
 * A directional size model that reports zero width and height for every node. It marks no node as
 * fixed and puts all nodes in one group with priority 0. Only isAffected reaches the grid graph
 * given to setGraph.
 */
package layout.grid;

import app.graph.Node;
import y.layout.grid.engine.GridGraph;

class NodeLayoutAdapter implements SizeModel {

    private GridGraph layout;

    public boolean isDirectional() {
        return true;
    }

    public void setGraph(GridGraph g) {
        this.layout = g;
    }

    /**
     * setGraph must have been called first, or the field is still null.
     */
    public boolean isAffected(Node node) {
        return layout.isAffected(node);
    }

    public int getWidth(Node n) {
        return 0;
    }

    public int getHeight(Node n) {
        return 0;
    }

    public boolean isFixed(Node n) {
        return false;
    }

    public double getSpacingFactor() {
        return 1.0;
    }

    public int getGroupCount() {
        return 1;
    }


    public boolean isCompactLayout() {
        return false;
    }

    /**
     * Does nothing, since no per-node state is kept.
     */
    public void doLayout() {
    }

    public int getPriority(Node node) {
        return 0;
    }

    public int getGroup(Node node) {
        return 0;
    }

}
