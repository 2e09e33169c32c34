package app.layout;

/**
 * Base class of the layout stages: a layouter that runs an optional core layouter as part of
 * its own work. Subclasses implement <code>canLayout</code> and <code>doLayout</code>.
 */
public abstract class AbstractLayouter implements DelegatingLayouter
{
   private LayouterKeys coreLayouter;

   protected AbstractLayouter()
   {
   }

   protected AbstractLayouter(LayouterKeys coreLayouter)
   {
      this.coreLayouter = coreLayouter;
   }

   public LayouterKeys getCoreLayouter()
   {
      return coreLayouter;
   }

   public void setCoreLayouter(LayouterKeys coreLayouter)
   {
      this.coreLayouter = coreLayouter;
   }

   /**
    * Without a core layouter there is nothing that could fail, so any graph is accepted.
    */
   protected boolean canLayoutCore(LayoutGraph graph)
   {
      return coreLayouter == null || coreLayouter.canLayout(graph);
   }

   /**
    * Runs the core layouter, if one is set.
    */
   protected void doLayoutCore(LayoutGraph graph)
   {
      if(coreLayouter != null) {
         coreLayouter.doLayout(graph);
      }
   }

   protected boolean supportsGraph(LayoutGraph graph) { return canLayoutCore(graph); }

   protected void cleanUp(LayoutGraph graph) { doLayoutCore(graph); }

   protected void layoutCore(LayoutGraph graph) { doLayoutCore(graph); }

   protected void doLayoutDelegate(LayoutGraph graph) { doLayoutCore(graph); }

   protected void doCoreLayout(LayoutGraph graph) { doLayoutCore(graph); }

   protected void prepare(LayoutGraph graph) { doLayoutCore(graph); }

   protected boolean canLayoutDefault(LayoutGraph graph) { return canLayoutCore(graph); }

   public LayouterKeys getLayouterKeys() { return getCoreLayouter(); }

   public LayouterKeys getPostProcessor() { return getCoreLayouter(); }

   protected void postProcess(LayoutGraph graph) { doLayoutCore(graph); }
}
