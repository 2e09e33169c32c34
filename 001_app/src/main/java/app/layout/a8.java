package app.layout;

/**
 * Holds one aa value, null until set.
 */
public class a8 extends af implements al {
   private aa case_;

   public aa for_() {
      return this.case_;
   }

   public void a(aa value) {
      this.case_ = value;
   }
}
