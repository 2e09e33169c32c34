package app.layout;

import app.geometry.Rect;
import app.geometry.BoundsBox;
import app.geometry.Point;
import layout.sizing.NodeSizeAwareLayouter;
import layout.sizing.CostSearch;
import app.graph.Edge;
import app.graph.DataProvider;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.ListCell;

/**
 * The core layouter runs first. Then only edge labels whose flags have bit 1 or 2 are placed on a
 * copy of the graph by xM, and each new location is written back into its n entry.
 */
public class EdgeEndLabelStage extends AbstractLayouter {
   private NodeSizeAwareLayouter xM = new CostSearch();

   public EdgeEndLabelStage() {
      this.xM.setMinimizeBends(true);
      this.xM.setPlaceAfterSizing(true);
   }

   public void a(NodeSizeAwareLayouter labeler) {
      this.xM = labeler;
   }

   public NodeSizeAwareLayouter jx() {
      return this.xM;
   }

   /**
    * Always true, whatever the graph.
    */
   public boolean canLayout(LayoutGraph graph) {
      return true;
   }

   public void doLayout(LayoutGraph graph) {
      LayouterKeys core = this.getCoreLayouter();
      if (core != null) {
         core.doLayout(graph);
      }

      this.a0(graph);
   }

   private void a0(LayoutGraph graph) {
      int bypass = LayoutGraph.skipFlag;
      GraphMapper copy = new GraphMapper(graph);
      LinkedItemList labels = new LinkedItemList();
      DataProvider labelData = graph.getDataProvider(DataKeys.edgeLabelLayoutKey);
      // Label data under x.f is required; without it the method throws instead of placing nothing.
      if (labelData == null) {
         throw new IllegalStateException("No LabelLayoutData registered with graph!");
      } else {
         EdgeCursor edges = copy.edges();

         while(edges.ok()) {
            Edge edge = edges.edge();
            Edge original = (Edge)copy.getOriginalEdge(edge);
            PortPlacement[] edgeLabels = copy.getEdgeLabels(edge);
            BendNode[] labelInfos = (BendNode[])labelData.getObject(original);

            // labelInfos is indexed alongside edgeLabels and needs at least as many entries.
            for(int index = 0; index < edgeLabels.length; ++index) {
               BendNode info = labelInfos[index];
               byte flags = info.getFlags();
               if (bypass != 0) {
                  break;
               }

               if ((flags & 1) != 0 || (flags & 2) != 0) {
                  BendPoint label = (BendPoint)edgeLabels[index];
                  label.setPlacement(new EndLabelModel(info, edge));
                  label.setIndex(info.getFlags());
                  labels.add(label);
               }
            }

            edges.next();
            if (bypass != 0) {
               break;
            }
         }

         // The labeler runs only when at least one label qualified, and scores its candidates with
         // EndScorer.
         if (!labels.isEmpty()) {
            this.xM.setLayouter(new EndScorer());
            this.xM.place(copy, new LinkedItemList(), labels);
            EdgeCursor placed = copy.edges();

            while(placed.ok()) {
               Edge edge = placed.edge();
               Edge original = (Edge)copy.getOriginalEdge(edge);
               PortPlacement[] edgeLabels = copy.getEdgeLabels(edge);
               BendNode[] labelInfos = (BendNode[])labelData.getObject(original);

               for(int index = 0; index < edgeLabels.length; ++index) {
                  BendNode info = labelInfos[index];
                  byte flags = info.getFlags();
                  if (bypass != 0) {
                     break;
                  }

                  if ((flags & 1) != 0 || (flags & 2) != 0) {
                     PortPlacement label = edgeLabels[index];
                     // The location is derived from the stored size and the laid-out path and end
                     // nodes, then saved in info.
                     Point location = label.getPlacement().placeLabel(new Rect(info.getWidth(), info.getHeight()), copy.getEdgePath(edge), copy.getNodeRealizer(edge.getSource()), copy.getNodeRealizer(edge.getTarget()), label.getModelParameter()).getBounds().getLocation();
                     info.setLocation(location.x, location.y);
                  }
               }

               placed.next();
               if (bypass != 0) {
                  return;
               }
            }

         }
      }
   }

   /**
    * Example scores for sample.a() at 0 and 0.5: flag 1 gives 1.0 and 0.5, flag 2 gives 0.0 and
    * 0.5. With neither flag the score is abs(0.5 - a) + 0.5, so 1.0 and 0.5. Candidates whose data
    * is not ab.a get 0.9.
    */
   static class EndScorer implements Scorer {
      public double score(Label candidate) {
         if (!(candidate.getOwner() instanceof PortPlacement)) {
            return 1.0D;
         } else {
            byte flags = ((PortPlacement)candidate.getOwner()).getIndex();
            Object data = candidate.getModelParameter();
            if (data instanceof SplineEdgeRouter.SplineSample) {
               SplineEdgeRouter.SplineSample sample = (SplineEdgeRouter.SplineSample)data;
               if ((flags & 1) != 0) {
                  return 1.0D - sample.getArcRatio();
               } else if ((flags & 2) != 0) {
                  return sample.getArcRatio();
               } else {
                  return Math.abs(0.5D - sample.getArcRatio()) + 0.5D;
               }
            } else {
               return 0.9D;
            }
         }
      }
   }

   private static class EndLabelModel implements EdgeLabelModel {
      SplineEdgeRouter A;
      BendNode B;
      Edge z;

      EndLabelModel(BendNode info, Edge edge) {
         this.z = edge;
         this.B = info;
         // With flag bit 16 or 32 set, the model is built with 1, otherwise with 0.
         if (this.byte_()) {
            this.A = new SplineEdgeRouter((byte)1);
            if (LayoutGraph.skipFlag == 0) {
               return;
            }
         }

         this.A = new SplineEdgeRouter((byte)0);
      }

      boolean byte_() {
         byte flags = this.B.getFlags();
         return (flags & 16) != 0 || (flags & 32) != 0;
      }

      public Object computeLabelPlacement(BoundsBox bounds, EdgePath path, NodeLayout source, NodeLayout target) {
         throw new UnsupportedOperationException();
      }

      public Object createParameters() {
         LayoutGraph graph = (LayoutGraph)this.z.getGraph();
         EdgePath path = graph.getEdgeLayout(this.z);
         NodeLayout source = graph.getNodeLayout(this.z.getSource());
         NodeLayout target = graph.getNodeLayout(this.z.getTarget());
         return this.A.computeLabelPlacement(new BoundsBox(this.B.getX(), this.B.getY() + this.B.getHeight(), this.B.getWidth(), this.B.getHeight()), path, source, target);
      }

      public LinkedItemList createLabelPlacements(PortPlacement label, EdgePath path, NodeLayout source, NodeLayout target) {
         int bypass = LayoutGraph.skipFlag;
         SplineEdgeRouter.SplineSample reference = (SplineEdgeRouter.SplineSample)this.A.computeLabelPlacement(new BoundsBox(this.B.getX(), this.B.getY() + this.B.getHeight(), this.B.getWidth(), this.B.getHeight()), path, source, target);
         // Bits 0-2 hold the placement. Bits 16 and 32 allow candidates with if_() 3 and 4; bit 8
         // of the mask is never tested.
         int placement = this.B.getFlags() & 7;
         int sides = this.B.getFlags() & 56;
         LinkedItemList candidates = this.A.createLabelPlacements(label, path, source, target);
         ListCell cell = candidates.firstCell();

         Label candidate;
         while(true) {
            if (cell != null) {
               candidate = (Label)cell.value();
               if (bypass != 0) {
                  break;
               }

               SplineEdgeRouter.SplineSample sample = (SplineEdgeRouter.SplineSample)candidate.getModelParameter();
               removed: {
                  ordered: {
                     // Placement 1 drops candidates whose sample.a() is at or above the reference,
                     // and placement 2 drops those at or below it.
                     if (placement == 1) {
                        if (!(sample.getArcRatio() >= reference.getArcRatio())) {
                           break ordered;
                        }

                        candidates.removeCell(cell);
                        if (bypass == 0) {
                           break removed;
                        }
                     }

                     if (placement == 2 && sample.getArcRatio() <= reference.getArcRatio()) {
                        candidates.removeCell(cell);
                        if (bypass == 0) {
                           break removed;
                        }
                     }
                  }

                  if ((sides & 16) == 0 && sample.getSide() == 3) {
                     candidates.removeCell(cell);
                     if (bypass == 0) {
                        break removed;
                     }
                  }

                  if ((sides & 32) == 0 && sample.getSide() == 4) {
                     candidates.removeCell(cell);
                  }
               }

               cell = cell.next();
               if (bypass == 0) {
                  continue;
               }
            }

            // After filtering, a candidate at the stored position is always appended, so the
            // returned list is never empty.
            candidate = new Label(new Point(this.B.getX(), this.B.getY()), new Rect(this.B.getWidth(), this.B.getHeight()), reference, label, !this.byte_());
            break;
         }

         candidates.add(candidate);
         return candidates;
      }

      public BoundsBox placeLabel(Rect size, EdgePath path, NodeLayout source, NodeLayout target, Object data) {
         return this.A.placeLabel(size, path, source, target, data);
      }
   }
}
