package app.layout;

/**
 * Gives access to a label model through getLayoutGraph.
 */
public interface LayoutGraphProvider extends NodeLayoutInfo {
    LabelModel getLayoutGraph();
}
