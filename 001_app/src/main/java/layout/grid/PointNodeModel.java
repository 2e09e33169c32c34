/*
 * Size model treating every node as a zero-size point in a single group, with priority 0 and
 * spacing factor 1, and reporting itself as directional. setGraph must be called before isAffected
 * or isFixed, since both ask the attached grid graph.
 */
package layout.grid;

import app.graph.Node;
import y.layout.routing.core.GridGraph;
import app.util.Bootstrap;

class PointNodeModel implements SizeModel {
    private GridGraph graph;


    public boolean isDirectional() {
        return true;
    }

    public void setGraph(GridGraph graph) {
        Bootstrap.verify(this, "Point Node Model !");
        this.graph = graph;
    }

    public boolean isAffected(Node node) {
        return this.graph.isAffected(node);
    }

    public int getWidth(Node v) {
        return 0;
    }

    public int getHeight(Node v) {
        return 0;
    }

    public boolean isFixed(Node v) {
        return this.graph.isAffected(v);
    }

    public double getSpacingFactor() {
        return 1.0D;
    }

    public int getGroupCount() {
        return 1;
    }

    public boolean isCompactLayout() {
        return true;
    }

    public int getPriority(Node v) {
        return 0;
    }

    public int getGroup(Node v) {
        return 0;
    }

    public void doLayout() {
    }
}
