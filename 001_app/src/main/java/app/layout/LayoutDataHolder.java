package app.layout;

/**
 * A plain node label: its layout together with the label model that places it.
 */
public class LayoutDataHolder extends GraphContext implements LayoutGraphProvider {
   private EdgeLayoutModel model;

   public EdgeLayoutModel getLayoutGraph() {
      return this.model;
   }

   public void setLayoutData(EdgeLayoutModel value) {
      this.model = value;
   }
}
