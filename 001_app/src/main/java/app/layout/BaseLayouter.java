package app.layout;

import app.graph.NodeList;
import app.tree.GraphComponents;
import app.util.GraphHider;
import graph.label.placement.PlacementLayouter;
import grouping.GroupingLayerStage;

/**
 * Base class of layouters that run their own core layout inside a chain of optional stages.
 * The stages are {@link DelegatingLayouter}s and run only while they are set and enabled:
 * grouping, labels, orientation, self-loops, components and parallel edges, outermost first;
 * the innermost step is {@link #doLayoutCore(LayoutGraph)}, which subclasses implement.
 */
public abstract class BaseLayouter implements LayouterKeys
{
   private LayouterKeys coreLayouter;
   private byte layoutOrientation;

   private DelegatingLayouter groupingLayouter;
   private DelegatingLayouter labelLayouter;
   private final PartitionLayouter orientationLayouter = new PartitionLayouter();
   private final SelfLoopLayouter selfLoopLayouter = new SelfLoopLayouter();
   private final ComponentLayouter componentLayouter = new ComponentLayouter();
   private final ParallelEdgeLayouter parallelEdgeLayouter = new ParallelEdgeLayouter();

   private boolean groupingLayouterEnabled = true;
   private boolean componentLayouterEnabled = true;
   private boolean labelLayouterEnabled = true;
   private boolean parallelEdgeLayouterEnabled = true;
   private boolean selfLoopLayouterEnabled = true;
   private boolean orientationLayouterEnabled = true;

   protected BaseLayouter()
   {
      groupingLayouter = new GroupingLayerStage();
   }

   /**
    * Returns whether the core layout can handle the graph.
    */
   protected abstract boolean canLayoutCore(LayoutGraph graph);

   /**
    * Computes the core layout.
    */
   protected abstract void doLayoutCore(LayoutGraph graph);

   public boolean canLayout(LayoutGraph graph)
   {
      return canLayoutCore(graph);
   }

   /**
    * Runs the enabled stages, outermost first, with the core layout innermost.
    */
   public void doLayout(LayoutGraph graph)
   {
      LayouterKeys core = new LayouterKeys() {
         public boolean canLayout(LayoutGraph g) { return canLayoutCore(g); }
         public void doLayout(LayoutGraph g) { doLayoutCore(g); }
      };
      orientationLayouter.setOrientation(layoutOrientation);
      DelegatingLayouter[] stages = {
         groupingLayouterEnabled ? groupingLayouter : null,
         labelLayouterEnabled ? labelLayouter : null,
         orientationLayouterEnabled ? orientationLayouter : null,
         selfLoopLayouterEnabled ? selfLoopLayouter : null,
         componentLayouterEnabled ? componentLayouter : null,
         parallelEdgeLayouterEnabled ? parallelEdgeLayouter : null,
      };
      BendChain chain = null;
      for(int i = 0; i < stages.length; i++) {
         if(stages[i] == null) {
            continue;
         }
         if(chain == null) {
            chain = new BendChain(stages[i], core);
         } else {
            chain.addBend(stages[i]);
         }
      }
      if(chain == null) {
         core.doLayout(graph);
      } else {
         chain.doLayout(graph);
      }
   }

   public LayouterKeys getCoreLayouter()
   {
      return coreLayouter;
   }

   public void setCoreLayouter(LayouterKeys coreLayouter)
   {
      this.coreLayouter = coreLayouter;
   }

   public byte getLayoutOrientation()
   {
      return layoutOrientation;
   }

   public void setLayoutOrientation(byte layoutOrientation)
   {
      this.layoutOrientation = layoutOrientation;
   }

   public DelegatingLayouter getGroupingLayouter()
   {
      return groupingLayouter;
   }


   public DelegatingLayouter getDelegate() { return getGroupingLayouter(); }

   public DelegatingLayouter getDelegatingLayouter() { return getGroupingLayouter(); }

   public DelegatingLayouter getLayoutStage() { return getGroupingLayouter(); }

   public DelegatingLayouter getLabelLayouter()
   {
      return labelLayouter;
   }

   public void setLabelLayouter(DelegatingLayouter labelLayouter)
   {
      this.labelLayouter = labelLayouter;
   }

   public void setGroupingLayouterEnabled(boolean enabled)
   {
      groupingLayouterEnabled = enabled;
   }

   public void setDelegateEnabled(boolean enabled) { setGroupingLayouterEnabled(enabled); }

   public void setComponentLayouterEnabled(boolean enabled)
   {
      componentLayouterEnabled = enabled;
   }

   public void setLabelLayouterEnabled(boolean enabled)
   {
      labelLayouterEnabled = enabled;
   }

   public void setParallelEdgeLayouterEnabled(boolean enabled)
   {
      parallelEdgeLayouterEnabled = enabled;
   }

   public void setBendCreationEnabled(boolean enabled) { setParallelEdgeLayouterEnabled(enabled); }

   public void setSelfLoopLayouterEnabled(boolean enabled)
   {
      selfLoopLayouterEnabled = enabled;
   }

   /**
    * Returns the stage that turns and mirrors the layout for the layout orientation.
    */
   public LayouterKeys getOrientationLayouter()
   {
      return orientationLayouter;
   }

   public boolean isOrientationLayouterEnabled()
   {
      return orientationLayouterEnabled;
   }

   public void setOrientationLayouterEnabled(boolean enabled)
   {
      orientationLayouterEnabled = enabled;
   }

   /**
    * Lays out each connected component on its own, with the others hidden, and then places the
    * components apart.
    */
   private static class ComponentLayouter extends AbstractLayouter
   {
      public boolean canLayout(LayoutGraph graph)
      {
         return canLayoutCore(graph);
      }

      public void doLayout(LayoutGraph graph)
      {
         NodeList[] components = GraphComponents.connectedComponents(graph);
         if(components.length < 2) {
            doLayoutCore(graph);
            return;
         }
         GraphHider hider = new GraphHider(graph);
         for(int i = 0; i < components.length; i++) {
            for(int j = 0; j < components.length; j++) {
               if(j != i) {
                  hider.hide(components[j]);
               }
            }
            doLayoutCore(graph);
            hider.unhideAll();
         }
         new PlacementLayouter().doLayout(graph);
      }
   }
}
