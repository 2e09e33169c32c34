package app.layout;

import app.geometry.i;
import app.geometry.l;
import app.geometry.m;
import y.layout.e.d;
import y.layout.e.j;
import app.graph.h;
import app.graph.k;

/**
 * The core layouter runs first. Then only edge labels whose flags have bit 1 or 2 are placed on a
 * copy of the graph by xM, and each new location is written back into its n entry.
 */
public class a7 extends a2 {
   private d xM = new j();

   public a7() {
      this.xM.aU(true);
      this.xM.aX(true);
   }

   public void a(d labeler) {
      this.xM = labeler;
   }

   public d jx() {
      return this.xM;
   }

   /**
    * Always true, whatever the graph.
    */
   public boolean a(bf graph) {
      return true;
   }

   public void if_(bf graph) {
      am core = this.fF();
      if (core != null) {
         core.if_(graph);
      }

      this.a0(graph);
   }

   private void a0(bf graph) {
      int bypass = bf.else__2;
      w copy = new w(graph);
      y.d.ab labels = new y.d.ab();
      k labelData = graph.if__2(x.f);
      // Label data under x.f is required; without it the method throws instead of placing nothing.
      if (labelData == null) {
         throw new IllegalStateException("No LabelLayoutData registered with graph!");
      } else {
         y.d.z edges = copy.int__3();

         while(edges.do_()) {
            h edge = edges.d();
            h original = (h)copy.i(edge);
            h_2[] edgeLabels = copy.long__2(edge);
            n[] labelInfos = (n[])labelData.for_(original);

            // labelInfos is indexed alongside edgeLabels and needs at least as many entries.
            for(int index = 0; index < edgeLabels.length; ++index) {
               n info = labelInfos[index];
               byte flags = info.char_();
               if (bypass != 0) {
                  break;
               }

               if ((flags & 1) != 0 || (flags & 2) != 0) {
                  bk label = (bk)edgeLabels[index];
                  label.a(new a7.b(info, edge));
                  label.if__2(info.char_());
                  labels.add(label);
               }
            }

            edges.if_();
            if (bypass != 0) {
               break;
            }
         }

         // The labeler runs only when at least one label qualified, and scores its candidates with
         // a7.a.
         if (!labels.isEmpty()) {
            this.xM.a(new a7.a());
            this.xM.a(copy, new y.d.ab(), labels);
            y.d.z placed = copy.int__3();

            while(placed.do_()) {
               h edge = placed.d();
               h original = (h)copy.i(edge);
               h_2[] edgeLabels = graph.long__2(edge);
               n[] labelInfos = (n[])labelData.for_(original);

               for(int index = 0; index < edgeLabels.length; ++index) {
                  n info = labelInfos[index];
                  byte flags = info.char_();
                  if (bypass != 0) {
                     break;
                  }

                  if ((flags & 1) != 0 || (flags & 2) != 0) {
                     h_2 label = edgeLabels[index];
                     // The location is derived from the stored size and the laid-out path and end
                     // nodes, then saved in info.
                     m location = label.long_().a(new i(info.new_(), info.case_()), copy.char_(edge), copy.try_(edge.j()), copy.try_(edge.h()), label.if_()).a().b();
                     info.a(location.a, location.for_);
                  }
               }

               placed.if_();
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
   static class a implements t {
      public double a(r candidate) {
         if (!(candidate.V() instanceof h_2)) {
            return 1.0D;
         } else {
            byte flags = ((h_2)candidate.V()).void_();
            Object data = candidate.Y();
            if (data instanceof ab.a) {
               ab.a sample = (ab.a)data;
               if ((flags & 1) != 0) {
                  return 1.0D - sample.a();
               } else if ((flags & 2) != 0) {
                  return sample.a();
               } else {
                  return Math.abs(0.5D - sample.a()) + 0.5D;
               }
            } else {
               return 0.9D;
            }
         }
      }
   }

   private static class b implements v {
      ab A;
      n B;
      h z;

      b(n info, h edge) {
         this.z = edge;
         this.B = info;
         // With flag bit 16 or 32 set, the model is built with 1, otherwise with 0.
         if (this.byte_()) {
            this.A = new ab((byte)1);
            if (bf.else__2 == 0) {
               return;
            }
         }

         this.A = new ab((byte)0);
      }

      boolean byte_() {
         byte flags = this.B.char_();
         return (flags & 16) != 0 || (flags & 32) != 0;
      }

      public Object a(l bounds, o path, ar source, ar target) {
         throw new UnsupportedOperationException();
      }

      public Object a() {
         bf graph = (bf)this.z.n();
         o path = graph.d(this.z);
         ar source = graph.j(this.z.j());
         ar target = graph.j(this.z.h());
         return this.A.a(new l(this.B.byte_(), this.B.goto_() + this.B.case_(), this.B.new_(), this.B.case_()), path, source, target);
      }

      public y.d.ab a(h_2 label, o path, ar source, ar target) {
         int bypass = bf.else__2;
         ab.a reference = (ab.a)this.A.a(new l(this.B.byte_(), this.B.goto_() + this.B.case_(), this.B.new_(), this.B.case_()), path, source, target);
         // Bits 0-2 hold the placement. Bits 16 and 32 allow candidates with if_() 3 and 4; bit 8
         // of the mask is never tested.
         int placement = this.B.char_() & 7;
         int sides = this.B.char_() & 56;
         y.d.ab candidates = this.A.a(label, path, source, target);
         y.d.l cell = candidates.else_();

         au candidate;
         while(true) {
            if (cell != null) {
               candidate = (au)cell.a();
               if (bypass != 0) {
                  break;
               }

               ab.a sample = (ab.a)candidate.Y();
               removed: {
                  ordered: {
                     // Placement 1 drops candidates whose sample.a() is at or above the reference,
                     // and placement 2 drops those at or below it.
                     if (placement == 1) {
                        if (!(sample.a() >= reference.a())) {
                           break ordered;
                        }

                        candidates.a(cell);
                        if (bypass == 0) {
                           break removed;
                        }
                     }

                     if (placement == 2 && sample.a() <= reference.a()) {
                        candidates.a(cell);
                        if (bypass == 0) {
                           break removed;
                        }
                     }
                  }

                  if ((sides & 16) == 0 && sample.if_() == 3) {
                     candidates.a(cell);
                     if (bypass == 0) {
                        break removed;
                     }
                  }

                  if ((sides & 32) == 0 && sample.if_() == 4) {
                     candidates.a(cell);
                  }
               }

               cell = cell.do_();
               if (bypass == 0) {
                  continue;
               }
            }

            // After filtering, a candidate at the stored position is always appended, so the
            // returned list is never empty.
            candidate = new au(new m(this.B.byte_(), this.B.goto_()), new i(this.B.new_(), this.B.case_()), reference, label, !this.byte_());
            break;
         }

         candidates.add(candidate);
         return candidates;
      }

      public l a(i size, o path, ar source, ar target, Object data) {
         return this.A.a(size, path, source, target, data);
      }
   }
}
