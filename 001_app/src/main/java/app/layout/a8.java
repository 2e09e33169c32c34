package app.layout;

/**
 * Holds one aa value, null until set.
 */
public class a8 extends GraphContext implements LayoutGraphProvider {
   private EdgeLayoutModel case_;

   public EdgeLayoutModel getLayoutGraph() {
      return this.case_;
   }

   public void setLayoutData(EdgeLayoutModel value) {
      this.case_ = value;
   }
}
