/*
 * Contract for the per-node size data used by the grid layout. setGraph binds the grid graph, and
 * the per-node queries for size, fixing, priority and group follow it. In BigNodeModel, doLayout
 * frees the stored sizes, so it comes last.
 */
package layout.grid;

import app.graph.Node;
import y.layout.grid.engine.GridGraph;

interface SizeModel {

    void setGraph(GridGraph g);

    boolean isAffected(Node node);

    boolean isDirectional();

    int getWidth(Node node);

    int getHeight(Node node);

    boolean isFixed(Node node);

    double getSpacingFactor();

    int getGroupCount();

    int getPriority(Node node);

    int getGroup(Node node);

    boolean isCompactLayout();

    void doLayout();

}
