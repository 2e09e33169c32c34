/*
 * Runs the core layouter and then re-places selected edge labels on a GraphMapper copy of the
 * graph, in two passes over the copy's edges that must test label flags identically. The first
 * pass gives each qualifying label an EndLabelModel and stores its flag byte in the label's index,
 * then hands all of them to the labeler together. The second pass asks each label's model for
 * final bounds and writes the location into the original edge's BendNode. EndLabelModel wraps a
 * SplineEdgeRouter and filters its candidates against a reference sample built from the stored
 * BendNode position, and EndScorer reads the stored flags back to score candidates by arc ratio.
 */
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
 * copy of the graph by labeler, and each new location is written back into its BendNode entry.
 */
public class EdgeEndLabelStage extends AbstractLayouter {
   /**
    * The constructor sets two options on this default CostSearch; setLabeler assigns a replacement
    * as given and does not apply those settings.
    */
   private NodeSizeAwareLayouter labeler = new CostSearch();

   public EdgeEndLabelStage() {
      this.labeler.setMinimizeBends(true);
      this.labeler.setPlaceAfterSizing(true);
   }

   public void setLabeler(NodeSizeAwareLayouter labeler) {
      this.labeler = labeler;
   }

   public NodeSizeAwareLayouter getLabeler() {
      return this.labeler;
   }

   /**
    * Returns true for every graph, so the core layouter's own canLayout is never asked.
    */
   public boolean canLayout(LayoutGraph graph) {
      return true;
   }

   public void doLayout(LayoutGraph graph) {
      LayouterKeys core = this.getCoreLayouter();
      // With no core layouter, labels are placed against the graph's existing geometry.
      if (core != null) {
         core.doLayout(graph);
      }

      this.placeEndLabels(graph);
   }

   private void placeEndLabels(LayoutGraph graph) {
      int bypass = LayoutGraph.skipFlag;
      // The copy's edges are mapped back with getOriginalEdge because labelData holds BendNode
      // arrays keyed by the original edges.
      GraphMapper copy = new GraphMapper(graph);
      LinkedItemList labels = new LinkedItemList();
      DataProvider labelData = graph.getDataProvider(DataKeys.edgeLabelLayoutKey);
      // Label data under DataKeys.edgeLabelLayoutKey is required; without it the method throws instead of placing nothing.
      if (labelData == null) {
         throw new IllegalStateException("No LabelLayoutData registered with graph!");
      } else {
         EdgeCursor edges = copy.edges();

         while(edges.ok()) {
            Edge edge = edges.edge();
            Edge original = (Edge)copy.getOriginalEdge(edge);
            PortPlacement[] edgeLabels = copy.getEdgeLabels(edge);
            // labelInfos must line up index by index with edgeLabels; a shorter array makes
            // labelInfos[index] throw, and a null entry throws once the edge has labels.
            BendNode[] labelInfos = (BendNode[])labelData.getObject(original);

            for(int index = 0; index < edgeLabels.length; ++index) {
               BendNode info = labelInfos[index];
               byte flags = info.getFlags();
               if (bypass != 0) {
                  break;
               }

               // Example: flags 5 qualifies because bit 1 is set, while flags 4 or 16 alone do
               // not.
               if ((flags & 1) != 0 || (flags & 2) != 0) {
                  BendPoint label = (BendPoint)edgeLabels[index];
                  label.setPlacement(new EndLabelModel(info, edge));
                  // EndScorer has no access to BendNode, so the flag byte travels to it in the
                  // label's index and is read back with getIndex().
                  label.setIndex(info.getFlags());
                  // Only the labels collected here are given to the labeler to move.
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
            this.labeler.setLayouter(new EndScorer());
            // The first list argument is empty, so the collected edge labels are the only items
            // passed in.
            this.labeler.place(copy, new LinkedItemList(), labels);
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

                  // The second pass needs the same test as the first so that it reads back exactly
                  // the labels that received an EndLabelModel.
                  if ((flags & 1) != 0 || (flags & 2) != 0) {
                     PortPlacement label = edgeLabels[index];
                     // The label's placement is the EndLabelModel set in the first pass, which
                     // delegates to SplineEdgeRouter.placeLabel with the copy's path and end-node
                     // realizers. Only the top-left corner of the result is kept.
                     Point location = label.getPlacement().placeLabel(new Rect(info.getWidth(), info.getHeight()), copy.getEdgePath(edge), copy.getNodeRealizer(edge.getSource()), copy.getNodeRealizer(edge.getTarget()), label.getModelParameter()).getBounds().getLocation();
                     // info comes from the original edge's array, so the new position lands in the
                     // data the caller registered.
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
    * Example scores for sample.getArcRatio() at 0 and 0.5: flag 1 gives 1.0 and 0.5, flag 2 gives 0.0 and
    * 0.5. With neither flag the score is abs(0.5 - ratio) + 0.5, so 1.0 and 0.5. Candidates whose data
    * is not a SplineSample get 0.9.
    */
   static class EndScorer implements Scorer {
      public double score(Label candidate) {
         if (!(candidate.getOwner() instanceof PortPlacement)) {
            return 1.0D;
         } else {
            // These are the flags stored with setIndex in placeEndLabels.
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
      SplineEdgeRouter model;
      BendNode info;
      Edge edge;

      EndLabelModel(BendNode info, Edge edge) {
         this.edge = edge;
         this.info = info;
         // A side bit of 16 or 32, with LayoutGraph.skipFlag at zero, keeps MODE_PAIRED; in every
         // other case the router is replaced with a MODE_SIMPLE one.
         if (this.allowsSides()) {
            this.model = new SplineEdgeRouter(SplineEdgeRouter.MODE_PAIRED);
            if (LayoutGraph.skipFlag == 0) {
               return;
            }
         }

         this.model = new SplineEdgeRouter(SplineEdgeRouter.MODE_SIMPLE);
      }

      boolean allowsSides() {
         byte flags = this.info.getFlags();
         // Example: flags 17 returns true and flags 9 returns false.
         return (flags & 16) != 0 || (flags & 32) != 0;
      }

      public Object computeLabelPlacement(BoundsBox bounds, EdgePath path, NodeLayout source, NodeLayout target) {
         // This always throws, so placement goes through createParameters and
         // createLabelPlacements instead.
         throw new UnsupportedOperationException();
      }

      public Object createParameters() {
         // The cast requires the edge's graph to be a LayoutGraph; here the edge belongs to the
         // copy.
         LayoutGraph graph = (LayoutGraph)this.edge.getGraph();
         EdgePath path = graph.getEdgeLayout(this.edge);
         NodeLayout source = graph.getNodeLayout(this.edge.getSource());
         NodeLayout target = graph.getNodeLayout(this.edge.getTarget());
         // The box starts at the stored x and at y plus height. Example: y 20 with height 5 passes
         // 25.
         return this.model.computeLabelPlacement(new BoundsBox(this.info.getX(), this.info.getY() + this.info.getHeight(), this.info.getWidth(), this.info.getHeight()), path, source, target);
      }

      public LinkedItemList createLabelPlacements(PortPlacement label, EdgePath path, NodeLayout source, NodeLayout target) {
         int bypass = LayoutGraph.skipFlag;
         // The reference sample describes the label's currently stored position and is built from
         // the same box as in createParameters.
         SplineEdgeRouter.SplineSample reference = (SplineEdgeRouter.SplineSample)this.model.computeLabelPlacement(new BoundsBox(this.info.getX(), this.info.getY() + this.info.getHeight(), this.info.getWidth(), this.info.getHeight()), path, source, target);
         // Bits 0-2 hold the placement. Bits 16 and 32 allow candidates with getSide() 3 and 4; bit 8
         // of the mask is never tested.
         int placement = this.info.getFlags() & 7;
         int sides = this.info.getFlags() & 56;
         // The router's candidates are filtered in place while the walk moves from cell to cell.
         LinkedItemList candidates = this.model.createLabelPlacements(label, path, source, target);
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
                     // Placement 1 drops candidates whose sample.getArcRatio() is at or above the reference,
                     // and placement 2 drops those at or below it.
                     if (placement == 1) {
                        if (!(sample.getArcRatio() >= reference.getArcRatio())) {
                           break ordered;
                        }

                        candidates.removeCell(cell);
                        if (bypass == 0) {
                           // Leaving the block after a removal keeps the side tests from removing
                           // the same cell a second time.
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

                  // Example: flags 17 gives placement 1 and sides 16, so positive-side candidates
                  // below the reference ratio survive and negative-side ones are dropped.
                  if ((sides & 16) == 0 && sample.getSide() == SplineEdgeRouter.DIR_POSITIVE) {
                     candidates.removeCell(cell);
                     if (bypass == 0) {
                        break removed;
                     }
                  }

                  if ((sides & 32) == 0 && sample.getSide() == SplineEdgeRouter.DIR_NEGATIVE) {
                     candidates.removeCell(cell);
                  }
               }

               cell = cell.next();
               if (bypass == 0) {
                  continue;
               }
            }

            // When the walk ends normally, a candidate at the stored BendNode position carrying
            // the reference sample is appended. The current position therefore remains a choice
            // even if every router candidate was filtered out.
            candidate = new Label(new Point(this.info.getX(), this.info.getY()), new Rect(this.info.getWidth(), this.info.getHeight()), reference, label, !this.allowsSides());
            break;
         }

         candidates.add(candidate);
         return candidates;
      }

      public BoundsBox placeLabel(Rect size, EdgePath path, NodeLayout source, NodeLayout target, Object data) {
         // The final bounds come straight from the wrapped router, so the mode chosen in the
         // constructor decides how a parameter becomes a box.
         return this.model.placeLabel(size, path, source, target, data);
      }
   }
}
