package app.layout;

/**
 * A plain node label: its layout together with the label model that places it.
 */
public class LayoutDataHolder extends GraphContext implements LayoutGraphProvider {

    private EdgeLayoutModel model;

    public EdgeLayoutModel getLayoutGraph() {
        return model;
    }

    public void setLayoutData(EdgeLayoutModel model) {
        this.model = model;
    }
}
