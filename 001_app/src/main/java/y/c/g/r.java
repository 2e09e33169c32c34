package y.c.g;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.layout.a3;
import app.layout.ar;
import app.layout.bf;
import app.layout.k_2;

/*
 * Core algorithms of the edge router.
 */
class r {
  private static e z = new e(0.0, 0.0, 0.0, 0.0);
  private bf if_;
  private y.d.i int_;
  private y.d.i e;
  private y.d.j q;
  private y.d.i r;
  private y.d.k for_;
  private y.d.j E;
  private y.d.k m_3;
  private boolean j = true;
  private boolean d;
  private boolean n_2;
  private y.d.ab try_;
  private boolean b = false;
  private double case_ = 20.0;
  private double goto_ = 0.5;
  private ai k;
  private al else_;
  private ac new_;
  private y.d.i h;
  private y.d.i byte_;
  private y.d.i u;
  private y.d.i f;
  private y.d.i l;
  private y.d.k g;
  private y.d.k char_;
  private y.d.j long_;
  private y.d.j w_2;
  private Map B;
  private y.d.k A;
  private y.d.k c_3;
  private y.d.j x;
  private y.d.j do_;
  private y.d.i p;
  private y.d.i i;
  private y.d.j void_;
  private y.d.j C;
  private y.d.ab D;
  private boolean a = false;
  private boolean t = true;
  private static final y.c.aj o = y.c.aj.case_((byte) 2);
  private static final y.c.aj v = y.c.aj.case_((byte) 1);
  private double s;
  private double y_3;

  /**
   * Create a new edge router.
   */
  public r(bf graph, y.d.i layerIndex, y.d.i portIndex, y.d.j edgeFilter, y.d.ab itemList) {
    this.if_ = graph;
    D = itemList;
    this.int_ = layerIndex;
    e = portIndex;
    this.q = edgeFilter;
    p = y.c.g.c.try__2(graph);
    d = graph.if__2(k_2.ky) != null || graph.if__2(k_2.kz) != null;
    n_2 = graph.if__2(k_2.kw) != null || graph.if__2(k_2.kx) != null;
    if (d || n_2) {
      if__3();
    }
    if (n_2) {
      x = graph.t();
      do_ = graph.t();
      new_ = new ac(graph, layerIndex, itemList, portIndex, x, do_, long_, w_2);
    }
    k = new ai(graph, p, layerIndex, itemList, portIndex, edgeFilter, long_, w_2);
    k.a(t);
    else_ = new al(graph, this);
  }

  public void for_(boolean dirty) {
    a = dirty;
  }

  public void a(boolean trunkMode) {
    this.t = trunkMode;
    k.a(trunkMode);
  }

  public void a(y.d.i orderMap, y.d.k xPositions, y.d.j yPositions, y.d.k yCoords) {
    r = orderMap;
    E = yPositions;
    this.for_ = xPositions;
    this.m_3 = yCoords;
    if (new_ != null) {
      new_.a(orderMap, xPositions, yPositions, yCoords);
    }
    if (k != null) {
      k.a(orderMap, xPositions, yPositions, yCoords);
    }
  }

  public void for__2(double spacing) {
    this.goto_ = spacing;
  }

  public void do_(double minDistance) {
    this.case_ = minDistance;
    k.if_(minDistance);
    else_.a(minDistance);
  }

  public double void_() {
    return case_;
  }

  public void do__2(boolean symmetric) {
    b = symmetric;
  }

  public boolean else_() {
    return b;
  }

  public void case_() {
    boolean interrupted = n.a4;
    if (d) {
      y.d.z edges = if_.int__3();
      do {
        if (!edges.do_()) {
          else_.if_();
          return;
        }
        y.d.h edge = edges.d();
        y.c.aj pc = if__6(edge);
        if (interrupted) {
          return;
        }
        if (pc == null || !pc.eK()) {
          if_.a(edge, y.b.m.if_);
        }
        y.c.aj targetPc = for__7(edge);
        if (targetPc == null || !targetPc.eK()) {
          if_.do__6(edge, y.b.m.if_);
        }
        edges.if_();
      } while (!interrupted);
    }
    a3.new_(if_);
    else_.if_();
  }

  public int a(int tracks, y.d.a order) {
    boolean interrupted = n.a4;
    if (d) {
      y.d.l cell = order.else_();
      do {
        if (cell == null) {
          break;
        }
        y.d.h edge = (y.d.h) cell.a();
        y.b.m sourcePoint = if_.void__3(edge);
        if_.a(edge, if_.h(edge));
        if_.do__6(edge, sourcePoint);
        if (interrupted) {
          k.int_();
          return tracks;
        }
        if (long_ != null && w_2 != null) {
          long_.a(edge, char_ != null ? char_.for_(edge) : null);
          w_2.a(edge, g != null ? g.for_(edge) : null);
        }
        cell = cell.do_();
      } while (!interrupted);
    }
    k.int_();
    return tracks;
  }

  public int for__3(int tracks) {
    if (new_ != null) {
      tracks = do__4(tracks);
    }
    return tracks;
  }

  public int if_(int tracks) {
    int_();
    return tracks;
  }

  public int a(int span) {
    return k.a(span);
  }

  public y.d.x[] if__2(y.d.x[] segments) {
    y.d.ab list = new y.d.ab(segments);
    k.a(list);
    else_.do_();
    else_.int_();
    else_.if_();
    return (y.d.x[]) list.toArray(new y.d.x[list.size()]);
  }

  public y.d.x[] a(y.d.x[] segments) {
    y.d.ab list = new y.d.ab(segments);
    int_();
    k.for__3(list);
    if (new_ != null) {
      new_.a(list);
    }
    new_();
    a(list);
    return (y.d.x[]) list.toArray(new y.d.x[list.size()]);
  }

  public y.d.x[] for__4(y.d.x[] segments) {
    return segments;
  }

  public void do__3(y.d.x[] segments) {
    long_();
    for__5();
  }

  public void try_() {
  }

  public void a() {
    if (new_ != null && new_.int_()) {
      new_.if__3();
    }
  }

  public void goto_() {
    if (k != null) {
      k.if__6();
      k = null;
    }
    if (else_ != null) {
      else_.for_();
      else_ = null;
    }
    if (new_ != null) {
      new_.a();
      if_.a(x);
      if_.a(do_);
      do_ = null;
      x = null;
      new_ = null;
    }
    if (l != null) {
      if_.a(l);
      l = null;
    }
    b();
    int_ = null;
    D = null;
    i = null;
    l = null;
    void_ = null;
    C = null;
    try_ = null;
    if_ = null;
    p = null;
    E = null;
    m_3 = null;
    r = null;
    for_ = null;
  }

  private int do__4(int tracks) {
    boolean interrupted = n.a4;
    y.d.k sourceGroupData = this.if_.if__2(k_2.kw);
    y.d.k targetGroupData = this.if_.if__2(k_2.kx);
    y.d.z edges = this.if_.int__3();
    int count;
    while (true) {
      if (edges.do_()) {
        y.d.h edge = edges.d();
        count = q.if_(edge) ? 1 : 0;
        if (interrupted) {
          break;
        }
        copied: {
          if (count != 0) {
            // filtered edges take the group keys swapped
            if (sourceGroupData != null) {
              do_.a(edge, sourceGroupData.for_(edge));
            }
            if (targetGroupData == null) {
              break copied;
            }
            x.a(edge, targetGroupData.for_(edge));
            if (!interrupted) {
              break copied;
            }
          }
          if (sourceGroupData != null) {
            x.a(edge, sourceGroupData.for_(edge));
          }
          if (targetGroupData != null) {
            do_.a(edge, targetGroupData.for_(edge));
          }
        }
        edges.if_();
        if (!interrupted) {
          continue;
        }
      }
      count = tracks;
      break;
    }
    y.d.x[] layers = new y.d.x[count];
    int index = layers.length - 1;
    while (index >= 0) {
      layers[index] = new y.d.x();
      index--;
      if (interrupted) {
        break;
      }
    }
    y.d.e nodes = this.if_.b();
    while (true) {
      if (nodes.do_()) {
        y.d.y_2 node = nodes.b();
        layers[int_.a(node)].add(node);
        nodes.if_();
        if (interrupted) {
          break;
        }
        if (!interrupted) {
          continue;
        }
      }
      if (new_ != null) {
        y.d.ab all = new y.d.ab(layers);
        new_.if__2(all);
        return all.size();
      }
      break;
    }
    return layers.length;
  }

  private void if__3() {
    boolean interrupted = n.a4;
    if (long_ == null) {
      long_ = if_.t();
    }
    if (w_2 == null) {
      w_2 = if_.t();
    }
    g = if_.if__2(k_2.ky);
    char_ = if_.if__2(k_2.kz);
    if_.a(k_2.ky, long_);
    if_.a(k_2.kz, w_2);
    if (g != null || char_ != null) {
      y.d.z edges = if_.int__3();
      do {
        if (!edges.do_()) {
          return;
        }
        y.d.h edge = edges.d();
        if (g != null) {
          long_.a(edge, g.for_(edge));
        }
        if (char_ != null) {
          w_2.a(edge, char_.for_(edge));
        }
        edges.if_();
      } while (!interrupted);
    }
  }

  y.d.j do__5() {
    return long_;
  }

  y.d.j char_() {
    return w_2;
  }

  /**
   * Removes the temporary data providers and restores the original ones.
   */
  private void b() {
    if_.int__4(k_2.ky);
    if (g != null) {
      if_.a(k_2.ky, g);
      g = null;
    }
    if_.int__4(k_2.kz);
    if (char_ != null) {
      if_.a(k_2.kz, char_);
      char_ = null;
    }
    if (long_ != null) {
      if_.a(long_);
      long_ = null;
    }
    if (w_2 != null) {
      if_.a(w_2);
      w_2 = null;
    }
  }

  private void int_() {
    boolean interrupted = n.a4;
    if (!d) {
      return;
    }
    y.d.z edges = if_.int__3();
    while (edges.do_()) {
      y.d.h edge = edges.d();
      int sourceMapped = e.for_(edge.j()) != null ? 1 : 0;
      int targetMapped = e.for_(edge.h()) != null ? 1 : 0;
      copied: {
        if (sourceMapped != 0 && targetMapped == 0) {
          y.d.h original = (y.d.h) e.for_(edge.j());
          if (w_2.for_(edge) != null) {
            break copied;
          }
          w_2.a(edge, w_2.for_(original));
          if (!interrupted) {
            break copied;
          }
        }
        if (sourceMapped == 0 && targetMapped != 0) {
          y.d.h original = (y.d.h) e.for_(edge.h());
          if (long_.for_(edge) == null) {
            long_.a(edge, long_.for_(original));
          }
        }
      }
      edges.if_();
      if (interrupted) {
        break;
      }
    }
  }

  private void a(y.d.ab layers) {
    boolean interrupted = n.a4;
    l = if_.f();
    i = if_.f();
    this.void_ = if_.t();
    C = if_.t();
    y.d.a edgesBefore = new y.d.a();
    y.d.a edgesAfter = new y.d.a();
    try_ = new y.d.ab();
    y.d.i rankMap = if_.f();
    // rank every node by its position within its layer
    y.d.l layerCell = layers.else_();
    rankLoop: while (layerCell != null) {
      y.d.x layer = (y.d.x) layerCell.a();
      int position = 0;
      y.d.l nodeCell = layer.else_();
      while (true) {
        if (nodeCell != null) {
          rankMap.a(nodeCell.a(), (double) position);
          nodeCell = nodeCell.do_();
          position++;
          if (!interrupted) {
            if (!interrupted) {
              continue;
            }
            layerCell = layerCell.do_();
          }
        } else {
          layerCell = layerCell.do_();
        }
        if (interrupted) {
          break;
        }
        continue rankLoop;
      }
      break;
    }
    Comparator sourceComparator = new z(rankMap, (byte) 0);
    Comparator targetComparator = new z(rankMap, (byte) 1);
    b outEdgeOrder = new b(sourceComparator, new z(rankMap, (byte) 3));
    c inEdgeOrder = new c(targetComparator, new z(rankMap, (byte) 4));
    int layerNo = 0;
    y.d.l layerCursor = layers.else_();
    layerLoop: while (layerCursor != null) {
      Object value = layerCursor.a();
      restart: while (true) {
        y.d.x layer = (y.d.x) value;
        a info = new a(layer);
        try_.add(info);
        nodeLoop: while (!interrupted) {
          y.d.l cell = layer.else_();
          while (cell != null) {
            y.d.y_2 node = (y.d.y_2) cell.a();
            value = l.for_(node);
            if (interrupted) {
              continue restart;
            }
            if (value == null) {
              ar layout = if_.try_(node);
              info.do_ = Math.max(info.do_, layout.for_());
              if (e.for_(node) == null) {
                e grid = new e(layout);
                i.a(node, grid);
                node.a(outEdgeOrder);
                node.if__5(inEdgeOrder);
                int lhs = node.b();
                int rhs = 1;
                double rank;
                e fixedGrid;
                int hasFixed;
                double[] sideOffsets;
                gridLoop: while (true) {
                  reorder: {
                    int count;
                    inReorder: {
                      if (lhs > rhs) {
                        y.d.h current = node.int_();
                        y.c.aj currentPc = for__7(current);
                        y.d.h first = node.d();
                        y.c.aj firstPc = for__7(first);
                        if ((currentPc == null || !currentPc.eK()) && firstPc != null && firstPc.eK()) {
                          y.d.h probe = current.l();
                          while (probe != null) {
                            y.c.aj probePc = for__7(probe);
                            value = probePc;
                            if (interrupted) {
                              continue restart;
                            }
                            if (value != null && probePc.eK()) {
                              break;
                            }
                            current = probe;
                            probe = probe.l();
                            if (interrupted) {
                              break;
                            }
                          }
                          // move free in-edges next to the strongly constrained ones
                          while (current != null) {
                            int balance = 0;
                            y.d.h insertAt = first;
                            int minBalance = 0;
                            y.d.h walker = first;
                            while (walker != current) {
                              int compare = targetComparator.compare(walker, current);
                              count = compare;
                              if (interrupted) {
                                break inReorder;
                              }
                              balanceStep: {
                                if (count < 0) {
                                  if (--balance >= minBalance) {
                                    break balanceStep;
                                  }
                                  minBalance = balance;
                                  insertAt = walker.f();
                                  if (!interrupted) {
                                    break balanceStep;
                                  }
                                }
                                if (compare > 0) {
                                  balance++;
                                }
                              }
                              walker = walker.f();
                              if (interrupted) {
                                break;
                              }
                            }
                            y.d.h moved = current;
                            current = current.f();
                            if (insertAt != moved) {
                              if_.a(moved, moved.j(), moved.m(), 0, node, insertAt, 1);
                              if (!interrupted) {
                                if (interrupted) {
                                  break;
                                }
                                continue;
                              }
                              break reorder;
                            }
                          }
                        }
                      }
                      count = node.do_();
                    }
                    if (count > 1) {
                      y.d.h current = node.c();
                      y.c.aj currentPc = if__6(current);
                      y.d.h first = node.goto_();
                      y.c.aj firstPc = if__6(first);
                      if ((currentPc == null || !currentPc.eK()) && firstPc != null && firstPc.eK()) {
                        y.d.h probe = current.m();
                        while (probe != null) {
                          y.c.aj probePc = if__6(probe);
                          value = probePc;
                          if (interrupted) {
                            continue restart;
                          }
                          if (value != null && probePc.eK()) {
                            break;
                          }
                          current = probe;
                          probe = probe.m();
                          if (interrupted) {
                            break;
                          }
                        }
                        // move free out-edges next to the strongly constrained ones
                        while (current != null) {
                          int balance = 0;
                          y.d.h insertAt = first;
                          int minBalance = 0;
                          y.d.h walker = first;
                          while (walker != current) {
                            int compare = sourceComparator.compare(walker, current);
                            if (interrupted) {
                              continue nodeLoop;
                            }
                            balanceStep2: {
                              if (compare < 0) {
                                if (--balance >= minBalance) {
                                  break balanceStep2;
                                }
                                minBalance = balance;
                                insertAt = walker.i();
                                if (!interrupted) {
                                  break balanceStep2;
                                }
                              }
                              if (compare > 0) {
                                balance++;
                              }
                            }
                            walker = walker.i();
                            if (interrupted) {
                              break;
                            }
                          }
                          y.d.h moved = current;
                          current = current.i();
                          if (insertAt != moved) {
                            if_.a(moved, node, insertAt, 1, moved.h(), moved.l(), 0);
                            if (!interrupted) {
                              if (interrupted) {
                                break;
                              }
                              continue;
                            }
                            break reorder;
                          }
                        }
                      }
                    }
                    edgesBefore.clear();
                    edgesAfter.clear();
                  }
                  rank = rankMap.do_(node);
                  // distribute the out-edges over the channels of the node sides
                  y.c.aj previousOut = null;
                  y.d.h outEdge = node.goto_();
                  while (outEdge != null) {
                    y.c.aj pc = if__6(outEdge);
                    boolean dirtyMode = a;
                    if (interrupted) {
                      continue nodeLoop;
                    }
                    if (dirtyMode && (pc == null || pc.eM())) {
                      int prevSide = ((previousOut != null ? a(previousOut.eL(), 2) : 2) + 3) % 4;
                      y.c.aj nextPc = null;
                      y.d.h next = outEdge.i();
                      pickOut: while (true) {
                        y.c.aj found;
                        if (next != null) {
                          found = nextPc;
                          if (!interrupted) {
                            if (found == null) {
                              nextPc = if__6(next);
                              next = next.i();
                              if (!interrupted) {
                                continue;
                              }
                            }
                            found = nextPc;
                          }
                        } else {
                          found = nextPc;
                        }
                        int nextSide = ((found != null ? a(nextPc.eL(), 1) : 1) + 3) % 4;
                        int side;
                        chooseOut: {
                          if (prevSide >= 1 && nextSide <= 1) {
                            side = 1;
                            if (!interrupted) {
                              break chooseOut;
                            }
                          }
                          if (prevSide > 1 && nextSide > 1) {
                            side = Math.min(prevSide, nextSide);
                            if (interrupted) {
                              side = Math.max(prevSide, nextSide);
                            }
                          } else {
                            side = Math.max(prevSide, nextSide);
                          }
                        }
                        caseThree: {
                          caseDefault: {
                            switch (side) {
                            case 0:
                              pc = y.c.aj.case_((byte) 4);
                              if (interrupted) {
                                break;
                              }
                              break pickOut;
                            case 1:
                              break;
                            case 3:
                              break caseThree;
                            default:
                              break caseDefault;
                            }
                            pc = y.c.aj.case_((byte) 2);
                            if (!interrupted) {
                              break;
                            }
                          }
                          pc = y.c.aj.case_((byte) 8);
                          if (!interrupted) {
                            break;
                          }
                        }
                        pc = y.c.aj.case_((byte) 1);
                        break;
                      }
                    }
                    previousOut = pc;
                    classifyOut: {
                      if (pc == null || pc.eM() || pc.eG()) {
                        grid.if_(2).a.do_(outEdge);
                        if (!interrupted) {
                          break classifyOut;
                        }
                      }
                      if (pc.eI()) {
                        grid.do_(1).a.add(outEdge);
                        edgesAfter.do_(outEdge);
                        if (!interrupted) {
                          break classifyOut;
                        }
                      }
                      if (pc.eJ()) {
                        grid.for_(3).a.do_(outEdge);
                        edgesBefore.add(outEdge);
                        if (!interrupted) {
                          break classifyOut;
                        }
                      }
                      if (pc.eH()) {
                        grid.for_(0).a.do_(outEdge);
                        edgesBefore.add(outEdge);
                      }
                    }
                    outEdge = outEdge.i();
                    if (interrupted) {
                      break;
                    }
                  }
                  // distribute the in-edges over the channels of the node sides
                  y.c.aj previousIn = null;
                  y.d.h inEdge = node.d();
                  while (inEdge != null) {
                    y.c.aj pc = for__7(inEdge);
                    boolean dirtyMode = a;
                    if (interrupted) {
                      continue nodeLoop;
                    }
                    if (dirtyMode && (pc == null || pc.eM())) {
                      int prevSide = ((previousIn != null ? a(previousIn.eL(), 2) : 2) + 2) % 4;
                      y.c.aj nextPc = null;
                      y.d.h next = inEdge.f();
                      pickIn: while (true) {
                        y.c.aj found;
                        if (next != null) {
                          found = nextPc;
                          if (!interrupted) {
                            if (found == null) {
                              nextPc = for__7(next);
                              next = next.f();
                              if (!interrupted) {
                                continue;
                              }
                            }
                            found = nextPc;
                          }
                        } else {
                          found = nextPc;
                        }
                        int nextSide = ((found != null ? a(nextPc.eL(), 1) : 1) + 2) % 4;
                        int side;
                        chooseIn: {
                          if (prevSide <= 2 && nextSide >= 2) {
                            side = 2;
                            if (!interrupted) {
                              break chooseIn;
                            }
                          }
                          if (prevSide > 2 && nextSide > 2) {
                            side = Math.min(prevSide, nextSide);
                            if (interrupted) {
                              side = Math.max(prevSide, nextSide);
                            }
                          } else {
                            side = Math.max(prevSide, nextSide);
                          }
                        }
                        caseThreeIn: {
                          caseDefaultIn: {
                            switch (side) {
                            case 0:
                              pc = y.c.aj.case_((byte) 2);
                              if (interrupted) {
                                break;
                              }
                              break pickIn;
                            case 1:
                              break;
                            case 3:
                              break caseThreeIn;
                            default:
                              break caseDefaultIn;
                            }
                            pc = y.c.aj.case_((byte) 8);
                            if (!interrupted) {
                              break;
                            }
                          }
                          pc = y.c.aj.case_((byte) 1);
                          if (!interrupted) {
                            break;
                          }
                        }
                        pc = y.c.aj.case_((byte) 4);
                        break;
                      }
                    }
                    previousIn = pc;
                    classifyIn: {
                      if (pc == null || pc.eH() || pc.eM()) {
                        grid.if_(0).a.add(inEdge);
                        if (!interrupted) {
                          break classifyIn;
                        }
                      }
                      if (pc.eI()) {
                        grid.for_(1).a.add(inEdge);
                        edgesAfter.do_(inEdge);
                        if (!interrupted) {
                          break classifyIn;
                        }
                      }
                      if (pc.eJ()) {
                        grid.do_(3).a.do_(inEdge);
                        edgesBefore.add(inEdge);
                        if (!interrupted) {
                          break classifyIn;
                        }
                      }
                      if (pc.eG()) {
                        grid.do_(2).a.do_(inEdge);
                        edgesBefore.add(inEdge);
                      }
                    }
                    inEdge = inEdge.f();
                    if (interrupted) {
                      break;
                    }
                  }
                  fixedGrid = z;
                  e extraGrid = z;
                  int hasExtra;
                  if (else_.do__2(node)) {
                    extraGrid = else_.if__2(node);
                    hasExtra = 1;
                  } else {
                    hasExtra = 0;
                  }
                  if (k.a(node)) {
                    fixedGrid = k.if__3(node);
                    k.a(node, (ai.b) fixedGrid);
                    hasFixed = 1;
                    if (interrupted) {
                      hasFixed = 0;
                    }
                  } else {
                    hasFixed = 0;
                  }
                  double minDist = void_();
                  int sideIdx = 3;
                  int size;
                  while (true) {
                    if (sideIdx >= 0) {
                      d extraFirst = extraGrid.for_(sideIdx);
                      d extraMiddle = extraGrid.if_(sideIdx);
                      d fixedFirst = fixedGrid.for_(sideIdx);
                      d first = grid.for_(sideIdx);
                      d middle = grid.if_(sideIdx);
                      d fixedMiddle = fixedGrid.if_(sideIdx);
                      d fixedLast = fixedGrid.do_(sideIdx);
                      d last = grid.do_(sideIdx);
                      d extraLast = extraGrid.do_(sideIdx);
                      int total = extraFirst.a.size() + extraMiddle.a.size() + first.a.size() + fixedFirst.a.size()
                          + middle.a.size() + fixedMiddle.a.size() + fixedLast.a.size() + last.a.size()
                          + extraLast.a.size();
                      double sideLength = grid.byte_(sideIdx);
                      double gap = a(sideLength, total);
                      double start = a(sideLength, total, gap);
                      last.else_ = gap;
                      middle.else_ = gap;
                      first.else_ = gap;
                      size = hasExtra;
                      if (interrupted) {
                        break;
                      }
                      if (size != 0) {
                        extraLast.else_ = gap;
                        extraMiddle.else_ = gap;
                        extraFirst.else_ = gap;
                      }
                      if (hasFixed != 0) {
                        fixedLast.else_ = gap;
                        fixedMiddle.else_ = gap;
                        fixedFirst.else_ = gap;
                      }
                      if ((sideIdx & 1) == 1) {
                        first.do__2(Math.max(s - minDist, 0.0), minDist);
                        middle.do__2(0.0, 0.0);
                        last.do__2(Math.max(s - minDist, 0.0), minDist);
                        if (interrupted) {
                          first.do__2(s, minDist);
                          middle.do__2(0.0, 0.0);
                          last.do__2(s, minDist);
                        }
                      } else {
                        first.do__2(s, minDist);
                        middle.do__2(0.0, 0.0);
                        last.do__2(s, minDist);
                      }
                      extraFirst.do__2(s, minDist);
                      extraMiddle.do__2(s, 0.0);
                      extraLast.do__2(s, minDist);
                      fixedFirst.do__2(s, minDist);
                      if ((sideIdx & 1) == 1) {
                        fixedMiddle.do__2(Math.max(s - minDist, 0.0), 0.0);
                        if (interrupted) {
                          fixedMiddle.do__2(s, 0.0);
                        }
                      } else {
                        fixedMiddle.do__2(s, 0.0);
                      }
                      fixedLast.do__2(s, minDist);
                      double pos = start;
                      if (hasExtra != 0) {
                        extraFirst.new__2(pos, 0.0);
                        pos = extraFirst.new__3();
                      }
                      firstSide: {
                        if ((sideIdx & 1) == 1) {
                          if (hasFixed != 0) {
                            fixedFirst.new__2(pos, 0.0);
                            pos = fixedFirst.new__3();
                          }
                          first.do__2(Math.max(s - minDist, 0.0), 0.0);
                          first.new__2(pos, 0.0);
                          pos = first.new__3();
                          if (!interrupted) {
                            break firstSide;
                          }
                        }
                        first.new__2(pos, 0.0);
                        pos = first.new__3();
                        if (hasFixed != 0) {
                          fixedFirst.new__2(pos, 0.0);
                          pos = fixedFirst.new__3();
                        }
                      }
                      if (hasExtra != 0) {
                        extraMiddle.new__2(pos, 0.0);
                        pos = extraMiddle.new__3();
                      }
                      middle.new__2(pos, 0.0);
                      double middleEnd = middle.new__3();
                      if (hasFixed != 0) {
                        fixedMiddle.new__2(middleEnd, 0.0);
                      }
                      double pos2 = start;
                      if (hasExtra != 0) {
                        extraLast.new__2(pos2, 0.0);
                        pos2 = extraLast.new__3();
                      }
                      lastSide: {
                        if ((sideIdx & 1) == 1) {
                          if (hasFixed != 0) {
                            fixedLast.new__2(pos2, 0.0);
                            pos2 = fixedLast.new__3();
                          }
                          last.do__2(Math.max(s - minDist, 0.0), 0.0);
                          last.new__2(pos2, 0.0);
                          pos2 = last.new__3();
                          if (!interrupted) {
                            break lastSide;
                          }
                        }
                        last.new__2(pos2, 0.0);
                        double lastEnd = last.new__3();
                        if (hasFixed != 0) {
                          fixedLast.new__2(lastEnd, 0.0);
                          fixedLast.new__3();
                        }
                      }
                      if (hasFixed != 0) {
                        if__5(fixedFirst, node);
                        if__5(fixedMiddle, node);
                        if__5(fixedLast, node);
                      }
                      a(middle, node);
                      sideIdx--;
                      if (!interrupted) {
                        continue;
                      }
                    }
                    size = 4;
                    break;
                  }
                  sideOffsets = new double[size];
                  if (hasExtra == 0 && hasFixed == 0) {
                    break;
                  }
                  if (hasExtra != 0) {
                    else_.a(node);
                  }
                  int sideIdx2 = 3;
                  do {
                    if (sideIdx2 < 0) {
                      break;
                    }
                    d extraFirst = extraGrid.for_(sideIdx2);
                    d first = grid.for_(sideIdx2);
                    d fixedFirst = fixedGrid.for_(sideIdx2);
                    d middle = grid.if_(sideIdx2);
                    d extraMiddle = extraGrid.if_(sideIdx2);
                    d fixedMiddle = fixedGrid.if_(sideIdx2);
                    d fixedLast = fixedGrid.do_(sideIdx2);
                    d last = grid.do_(sideIdx2);
                    d extraLast = extraGrid.do_(sideIdx2);
                    lhs = sideIdx2 & 1;
                    rhs = 1;
                    if (interrupted) {
                      continue gridLoop;
                    }
                    sideDone: {
                      if (lhs == rhs) {
                        if (hasFixed != 0) {
                          fixedFirst.if_(extraFirst.for_);
                          fixedLast.if_(extraLast.for_);
                          first.if_(fixedFirst.if__2());
                          last.if_(fixedLast.if__2());
                          if (interrupted) {
                            first.if_(extraFirst.for_);
                            last.if_(extraLast.for_);
                          }
                        } else {
                          first.if_(extraFirst.for_);
                          last.if_(extraLast.for_);
                        }
                        sideOffsets[sideIdx2] = Math.max(first.if__2(), last.if__2());
                        if (!interrupted) {
                          break sideDone;
                        }
                      }
                      first.if_(extraFirst.for_);
                      last.if_(extraLast.for_);
                      if (hasFixed != 0) {
                        fixedFirst.if_(first.if__2());
                        fixedLast.if_(last.if__2());
                        ai.b fixedInfo = (ai.b) fixedGrid;
                        if (sideIdx2 == 0) {
                          sideOffsets[sideIdx2] = Math.max(fixedFirst.a(fixedInfo.int_[0]),
                              fixedLast.a(fixedInfo.int_[1]));
                          if (fixedFirst.a.size() <= 0 && fixedLast.a.size() <= 0) {
                            break sideDone;
                          }
                          sideOffsets[sideIdx2] = Math.max(s - void_(), sideOffsets[sideIdx2]);
                          if (!interrupted) {
                            break sideDone;
                          }
                        }
                        sideOffsets[sideIdx2] = Math.max(fixedFirst.a(fixedInfo.int_[2]),
                            fixedLast.a(fixedInfo.int_[3]));
                        if (fixedFirst.a.size() <= 0 && fixedLast.a.size() <= 0) {
                          break sideDone;
                        }
                        sideOffsets[sideIdx2] = Math.max(s - void_(), sideOffsets[sideIdx2]);
                        if (!interrupted) {
                          break sideDone;
                        }
                      }
                      sideOffsets[sideIdx2] = Math.max(first.if__2(), last.if__2());
                      if (hasExtra != 0) {
                        sideOffsets[sideIdx2] = Math.max(sideOffsets[sideIdx2], extraMiddle.for_);
                      }
                    }
                    if (extraMiddle.a.size() > 0) {
                      sideOffsets[sideIdx2] = Math.max(sideOffsets[sideIdx2], extraMiddle.if__2() + void_());
                    }
                    middle.if_(sideOffsets[sideIdx2]);
                    if (hasFixed != 0) {
                      fixedMiddle.if_(sideOffsets[sideIdx2]);
                    }
                    sideIdx2--;
                  } while (!interrupted);
                  break;
                }
                if (hasFixed != 0) {
                  ai.b fixedInfo = (ai.b) fixedGrid;
                  double offsetRight = fixedInfo.new_[1] * void_();
                  double offsetLeft = fixedInfo.new_[0] * void_();
                  a(node, sideOffsets[0], sideOffsets[2], fixedGrid.new_(3) + offsetRight,
                      fixedGrid.new_(1) + offsetLeft);
                  if (interrupted) {
                    a(node, grid.try_(0), grid.try_(2), grid.new_(3), grid.new_(1));
                  }
                } else {
                  a(node, grid.try_(0), grid.try_(2), grid.new_(3), grid.new_(1));
                }
                info.do_ = Math.max(info.do_, layout.for_());
                // insert a dummy node into the layer for each edge leaving sideways
                Object layerValue = int_.for_(node);
                double step = 0.0;
                double dummyRank = 0.0;
                y.d.l pending = null;
                int afterPhase;
                if (!edgesBefore.isEmpty()) {
                  step = 0.1 / edgesBefore.size();
                  dummyRank = rank - 0.4;
                  pending = edgesBefore.else_();
                  afterPhase = 0;
                } else {
                  afterPhase = 1;
                }
                dummyLoop: while (true) {
                  y.d.h edge = null;
                  y.d.y_2 dummy = null;
                  y.d.y_2 edgeSource = null;
                  y.d.y_2 self = null;
                  int afterMode;
                  if (afterPhase != 0) {
                    if (edgesAfter.isEmpty()) {
                      break;
                    }
                    step = 0.1 / edgesAfter.size();
                    dummyRank = rank + 0.1;
                    pending = edgesAfter.try_();
                    afterMode = 1;
                  } else {
                    if (pending == null) {
                      afterPhase = 1;
                      continue;
                    }
                    edge = (y.d.h) pending.a();
                    dummy = if_.try__2();
                    p.a(dummy, y.c.g.c.lf);
                    if_.a(dummy, 1.0, 0.5);
                    int_.a(dummy, layerValue);
                    edgeSource = edge.j();
                    self = node;
                    afterMode = 0;
                  }
                  while (true) {
                    if (afterMode != 0) {
                      if (pending == null) {
                        break dummyLoop;
                      }
                      edge = (y.d.h) pending.a();
                      dummy = if_.try__2();
                      p.a(dummy, y.c.g.c.lf);
                      if_.a(dummy, 1.0, 0.5);
                      int_.a(dummy, layerValue);
                      edgeSource = edge.j();
                      self = node;
                      if (interrupted) {
                        afterMode = 0;
                        continue;
                      }
                    } else if (!interrupted) {
                      reconnectBefore: {
                        if (edgeSource == self) {
                          l.a(dummy, edge.j());
                          this.void_.a(edge, if_.void__3(edge));
                          if_.a(edge, y.b.m.if_);
                          if_.if__4(edge, dummy, edge.h());
                          if (!interrupted) {
                            break reconnectBefore;
                          }
                        }
                        l.a(dummy, edge.h());
                        C.a(edge, if_.h(edge));
                        if_.do__6(edge, y.b.m.if_);
                        if_.if__4(edge, edge.j(), dummy);
                      }
                      rankMap.a(dummy, dummyRank);
                      layer.if_(dummy, cell);
                      dummyRank += step;
                      pending = pending.do_();
                      if (interrupted) {
                        afterPhase = 1;
                        break;
                      }
                      afterPhase = 0;
                      break;
                    }
                    reconnectAfter: {
                      if (edgeSource == self) {
                        l.a(dummy, edge.j());
                        this.void_.a(edge, if_.void__3(edge));
                        if_.a(edge, y.b.m.if_);
                        if_.if__4(edge, dummy, edge.h());
                        if (!interrupted) {
                          break reconnectAfter;
                        }
                      }
                      l.a(dummy, edge.h());
                      C.a(edge, if_.h(edge));
                      if_.do__6(edge, y.b.m.if_);
                      if_.if__4(edge, edge.j(), dummy);
                    }
                    rankMap.a(dummy, dummyRank);
                    cell = layer.a(dummy, cell);
                    dummyRank += step;
                    pending = pending.if_();
                    if (interrupted) {
                      break dummyLoop;
                    }
                    afterMode = 1;
                  }
                }
              }
            }
            cell = cell.do_();
            if (interrupted) {
              break;
            }
          }
          layerCursor = layerCursor.do_();
          layerNo++;
          if (interrupted) {
            break restart;
          }
          continue layerLoop;
        }
        return;
      }
      break;
    }
    if_.a(rankMap);
  }

  private void a(y.d.y_2 node, double leftOffset, double rightOffset, double leftBorder, double rightBorder) {
    if (u != null) {
      u.a(node, leftOffset);
    }
    if (f != null) {
      f.a(node, rightOffset);
    }
    if (h != null) {
      h.a(node, leftBorder);
    }
    if (h != null) {
      h.a(node, leftBorder);
    }
    if (byte_ != null) {
      byte_.a(node, rightBorder);
    }
  }

  private void new_() {
    h = if_.f();
    byte_ = if_.f();
    if_.a(w.aL, h);
    if_.a(w.aK, byte_);
    u = if_.f();
    f = if_.f();
  }

  private void for__5() {
    if (h != null) {
      if_.int__4(w.aL);
      if_.a(h);
      h = null;
    }
    if (byte_ != null) {
      if_.int__4(w.aK);
      if_.a(byte_);
      byte_ = null;
    }
    if (u != null) {
      if_.a(u);
      u = null;
    }
    if (f != null) {
      if_.a(f);
      f = null;
    }
  }

  /**
   * Computes a gap of fixed width
   * 
   * @return uniform gap
   */
  public double a(double distance, int count) {
    if (count <= 1) {
      return 0.0;
    }
    return distance / (count - 1 + 2.0 * goto_);
  }

  /**
   * Computes the offset of the first of count items placed with the given gap.
   */
  public double a(double distance, int count, double width) {
    if (count <= 1) {
      return distance * 0.5;
    }
    return (distance - width * (count - 1)) * 0.5;
  }

  private void long_() {
    boolean interrupted = n.a4;
    B = new HashMap<>();
    k.if__4(try_);
    double shift = 0.0;
    y.c.l.k tracks = new y.c.l.k(-1000.0, 1000.0);
    int layerNo = 0;
    double nextGap = 0.0;
    double minDist = void_();
    y.d.l infoCell = try_.else_();
    Object pending = null;
    int phase;
    infoLoop: while (true) {
      y.d.l next;
      if (infoCell != null) {
        a info = (a) infoCell.a();
        y.d.x nodes = info.for_;
        double minY = Double.MAX_VALUE;
        double maxY = -1.7976931348623157E308;
        double maxBottom = -1.7976931348623157E308;
        next = nodes.else_();
        if (!interrupted) {
          Object item = next;
          while (true) {
            if (item != null) {
              y.d.y_2 node = (y.d.y_2) ((y.d.l) item).a();
              ar layout = if_.try_(node);
              maxBottom = Math.max(maxBottom, layout.a() + layout.for_());
              layout.a(layout.do_(), layout.a() + shift);
              minY = Math.min(minY, layout.a() - u.do_(node));
              maxY = Math.max(maxY, layout.a() + layout.for_() + this.f.do_(node));
              item = ((y.d.l) item).do_();
              if (interrupted) {
                break;
              }
              if (!interrupted) {
                continue;
              }
            }
            item = y.c.g.c.a(nodes, p);
            break;
          }
          double bottomGap = maxY - (maxBottom + shift) + info.int_;
          double required = bottomGap;
          info.if_ = minY;
          info.new_ = maxY;
          adjust: {
            int cmp;
            measure: {
              if (infoCell.do_() != null) {
                a nextInfo = (a) infoCell.do_().a();
                a afterNext;
                if (infoCell.do_().do_() != null) {
                  afterNext = (a) infoCell.do_().do_().a();
                  if (interrupted) {
                    afterNext = null;
                  }
                } else {
                  afterNext = null;
                }
                Integer nextLayer = new Integer(layerNo + 1);
                int groupNext = 0;
                int groupAfter = 0;
                int pendingFirst = 0;
                int pendingSecond = 0;
                int proceed;
                decide: {
                  if (new_ != null && new_.do_().contains(nextLayer)) {
                    groupNext = 1;
                    groupAfter = afterNext != null && new_.for_().contains(new Integer(layerNo + 2)) ? 1 : 0;
                    if (!interrupted) {
                      proceed = 1;
                      break decide;
                    }
                  }
                  if (new_ != null && new_.for_().contains(nextLayer)) {
                    groupNext = 0;
                    groupAfter = 1;
                    if (!interrupted) {
                      proceed = 1;
                    } else {
                      pendingFirst = 0;
                      pendingSecond = pendingFirst;
                      proceed = 0;
                    }
                  } else {
                    pendingFirst = 0;
                    pendingSecond = pendingFirst;
                    proceed = 0;
                  }
                }
                groupLoop: while (true) {
                  if (proceed != 0) {
                    a target;
                    pickTarget: {
                      if (groupNext != 0 && groupAfter != 0) {
                        target = (a) infoCell.do_().do_().do_().a();
                        layerNo += 2;
                        if (!interrupted) {
                          break pickTarget;
                        }
                      }
                      if (groupNext != 0 || groupAfter != 0) {
                        target = (a) infoCell.do_().do_().a();
                        layerNo++;
                        if (interrupted) {
                          target = nextInfo;
                        }
                      } else {
                        target = nextInfo;
                      }
                    }
                    Object targetKind = y.c.g.c.a(target.for_, p);
                    double minGap = 0.0;
                    double targetGap = 0.0;
                    double sourceGap = 0.0;
                    int canRelax = 1;
                    if (item != y.c.g.c.lp && targetKind != y.c.g.c.lp) {
                      if (item == y.c.g.c.kZ) {
                        minGap = Math.max(this.s, 0.5 * y_3);
                      }
                      if (targetKind == y.c.g.c.kZ) {
                        minGap += Math.max(this.s, 0.5 * y_3);
                        if (item == targetKind) {
                          minGap = Math.max(this.s, y_3);
                          canRelax = 0;
                        }
                      }
                    }
                    int sourceIsKind;
                    if (item == y.c.g.c.kZ) {
                      sourceGap = this.s;
                      sourceIsKind = 1;
                      if (interrupted) {
                        sourceIsKind = 0;
                      }
                    } else {
                      sourceIsKind = 0;
                    }
                    int targetIsKind;
                    if (targetKind == y.c.g.c.kZ) {
                      targetGap = this.s;
                      targetIsKind = 1;
                      if (interrupted) {
                        targetIsKind = 0;
                      }
                    } else {
                      targetIsKind = 0;
                    }
                    double minTop = Double.MAX_VALUE;
                    double minTopBorder = Double.MAX_VALUE;
                    y.d.l targetCell = target.for_.else_();
                    while (true) {
                      if (targetCell != null) {
                        y.d.y_2 node = (y.d.y_2) targetCell.a();
                        ar layout = if_.try_(targetCell.a());
                        minTop = Math.min(minTop, layout.a());
                        minTopBorder = Math.min(minTopBorder, layout.a() - u.do_(node));
                        targetCell = targetCell.do_();
                        if (interrupted) {
                          break;
                        }
                        if (!interrupted) {
                          continue;
                        }
                      }
                      nextGap = minTop - minTopBorder + target.a;
                      required += nextGap;
                      break;
                    }
                    double lowerPad = bottomGap < sourceGap ? sourceGap - bottomGap : 0.0;
                    double upperPad = nextGap < targetGap ? targetGap - nextGap : 0.0;
                    double reserve = 0.0;
                    tracks.a(-1000.0, 1000.0, (byte) 1);
                    routed: {
                      placed: {
                        if (groupNext == 0 && groupAfter == 0) {
                          if (b) {
                            y.d.l cell = nodes.else_();
                            int order;
                            collect: while (true) {
                              if (cell != null) {
                                pending = ((y.d.y_2) cell.a()).goto_();
                                if (interrupted) {
                                  phase = 1;
                                  break infoLoop;
                                }
                                Object edgeObj = pending;
                                while (edgeObj != null) {
                                  y.b.m p1 = if_.f((y.d.h) edgeObj);
                                  y.b.m p2 = if_.b((y.d.h) edgeObj);
                                  double xa = p1.a;
                                  double xb = p2.a;
                                  order = xa > xb ? 1 : xa == xb ? 0 : -1;
                                  if (interrupted) {
                                    break collect;
                                  }
                                  if (order != 0) {
                                    tracks.a(edgeObj, new y.b.m(p1.a, -2000.0), new y.b.m(p2.a, 2000.0));
                                  }
                                  edgeObj = ((y.d.h) edgeObj).i();
                                  if (interrupted) {
                                    break;
                                  }
                                }
                                cell = cell.do_();
                                if (!interrupted) {
                                  continue;
                                }
                              }
                              tracks.a();
                              order = tracks.new_();
                              break;
                            }
                            int trackCount = order;
                            padding: {
                              if (trackCount > 0) {
                                lowerPad = Math.max(lowerPad, sourceIsKind != 0 ? Math.max(this.s, minDist) : minDist);
                                upperPad = Math.max(upperPad, targetIsKind != 0 ? Math.max(this.s, minDist) : minDist);
                                required += (trackCount - 1) * minDist + lowerPad + upperPad;
                                if (!interrupted) {
                                  break padding;
                                }
                              }
                              lowerPad = 0.0;
                              upperPad = 0.0;
                              if (nextGap > 0.0 || bottomGap > 0.0) {
                                required += minDist;
                              }
                            }
                            double base;
                            if (required < minGap) {
                              base = minTop + shift + bottomGap + lowerPad + (minGap - required) * 0.5;
                              shift += minGap - required;
                              if (interrupted) {
                                base = minTop + shift + bottomGap + lowerPad;
                              }
                            } else {
                              base = minTop + shift + bottomGap + lowerPad;
                            }
                            Iterator iterator = tracks.do_();
                            do {
                              if (!iterator.hasNext()) {
                                break placed;
                              }
                              y.d.h edge = (y.d.h) iterator.next();
                              y.b.m p1 = if_.f(edge);
                              y.b.m p2 = if_.b(edge);
                              double trackY = base + tracks.if_(edge) * minDist;
                              y.d.ab path = do__7(edge);
                              path.add(new y.b.m(p1.a, trackY));
                              path.add(new y.b.m(p2.a, trackY));
                              if (interrupted) {
                                break routed;
                              }
                            } while (!interrupted);
                          }
                          int straight = 1;
                          relax: {
                            if (canRelax != 0) {
                              y.d.l cell = nodes.else_();
                              scan: while (true) {
                                int state;
                                scanEnd: {
                                  if (cell != null) {
                                    state = straight;
                                    if (!interrupted) {
                                      if (state != 0) {
                                        y.d.h edge = ((y.d.y_2) cell.a()).goto_();
                                        while (true) {
                                          edgeScan: {
                                            if (edge != null) {
                                              y.b.m p1 = if_.f(edge);
                                              y.b.m p2 = if_.b(edge);
                                              double dx = Math.abs(p1.a - p2.a);
                                              state = dx > 2.0 ? 1 : dx == 2.0 ? 0 : -1;
                                              if (interrupted) {
                                                break scanEnd;
                                              }
                                              if (state > 0) {
                                                straight = 0;
                                                if (!interrupted) {
                                                  break edgeScan;
                                                }
                                              }
                                              edge = edge.i();
                                              if (!interrupted) {
                                                continue;
                                              }
                                            }
                                          }
                                          cell = cell.do_();
                                          if (interrupted) {
                                            break;
                                          }
                                          continue scan;
                                        }
                                        state = straight;
                                      } else {
                                        state = straight;
                                      }
                                    }
                                  } else {
                                    state = straight;
                                  }
                                }
                                if (state == 0) {
                                  minGap = y_3;
                                  if (interrupted) {
                                    break;
                                  }
                                }
                                break relax;
                              }
                            }
                            minGap = Math.max(this.s, y_3);
                          }
                          required += minGap;
                          if (!interrupted) {
                            break placed;
                          }
                        }
                        if (groupNext != 0 && groupAfter != 0) {
                          try_.a(infoCell.do_().do_());
                          try_.a(infoCell.do_());
                          y.d.l cell = nextInfo.for_.else_();
                          int order;
                          collectNext: while (true) {
                            if (cell != null) {
                              y.d.y_2 node = (y.d.y_2) cell.a();
                              pendingFirst = node.void_();
                              pendingSecond = 2;
                              if (interrupted) {
                                proceed = 0;
                                continue groupLoop;
                              }
                              Object group = pendingFirst == pendingSecond ? null : new_.a(node);
                              addEdge: {
                                if (group == null) {
                                  y.d.y_2 other = node.goto_().h();
                                  if ((other.void_() == 2 ? null : new_.a(other)) != null) {
                                    break addEdge;
                                  }
                                  y.b.m p1 = if_.f(node.d());
                                  y.b.m p2 = if_.b(other.goto_());
                                  if (p1.a == p2.a) {
                                    break addEdge;
                                  }
                                  y.b.m p3 = new y.b.m(p1.a, -2000.0);
                                  y.b.m p4 = new y.b.m(p2.a, 2000.0);
                                  tracks.a(node.d(), p3, p4);
                                  if (!interrupted) {
                                    break addEdge;
                                  }
                                }
                                double nodeX = if_.f(node);
                                y.b.m p1 = new y.b.m(nodeX, -2000.0);
                                y.d.h edge = node.d();
                                while (edge != null) {
                                  y.b.m p2 = if_.f(edge);
                                  double xa = p2.a;
                                  double xb = p1.a;
                                  order = xa > xb ? 1 : xa == xb ? 0 : -1;
                                  if (interrupted) {
                                    break collectNext;
                                  }
                                  if (order != 0) {
                                    tracks.a(edge, group, new y.b.m(p2.a, -2000.0), p1);
                                  }
                                  edge = edge.f();
                                  if (interrupted) {
                                    break;
                                  }
                                }
                                Object token = null;
                                if (j) {
                                  token = new Object();
                                }
                                y.d.h edge2 = node.goto_();
                                do {
                                  if (edge2 == null) {
                                    break;
                                  }
                                  y.d.y_2 other = edge2.h();
                                  y.b.m p2 = new y.b.m(nodeX, -2000.0);
                                  pendingFirst = other.void_();
                                  pendingSecond = 2;
                                  if (interrupted) {
                                    proceed = 0;
                                    continue groupLoop;
                                  }
                                  Object otherGroup = pendingFirst == pendingSecond ? null : new_.a(other);
                                  addOut: {
                                    if (otherGroup == null) {
                                      y.b.m p3 = if_.b(other.goto_());
                                      if (p3.a == p2.a) {
                                        break addOut;
                                      }
                                      y.b.m p4 = new y.b.m(p3.a, 2000.0);
                                      if (j) {
                                        tracks.a(edge2, token, p2, p4);
                                        if (!interrupted) {
                                          break addOut;
                                        }
                                      }
                                      tracks.a(edge2, p2, p4);
                                      if (!interrupted) {
                                        break addOut;
                                      }
                                    }
                                    if (!otherGroup.equals(group)) {
                                      y.b.m p3 = new y.b.m(if_.f(other), 2000.0);
                                      if (p2.a != p3.a) {
                                        tracks.a(edge2, p2, p3);
                                      }
                                    }
                                  }
                                  edge2 = edge2.i();
                                } while (!interrupted);
                              }
                              cell = cell.do_();
                              if (!interrupted) {
                                continue;
                              }
                            }
                            y.d.l cell2 = afterNext.for_.else_();
                            collectAfter: while (true) {
                              if (cell2 != null) {
                                y.d.y_2 node = (y.d.y_2) cell2.a();
                                pendingFirst = node.void_();
                                pendingSecond = 2;
                                if (interrupted) {
                                  proceed = 0;
                                  continue groupLoop;
                                }
                                Object group = pendingFirst == pendingSecond ? null : new_.a(node);
                                if (group != null) {
                                  double nodeX = if_.f(node);
                                  y.b.m p1 = new y.b.m(nodeX, 2000.0);
                                  y.d.h edge = node.goto_();
                                  while (edge != null) {
                                    y.b.m p2 = if_.b(edge);
                                    double xa = p1.a;
                                    double xb = p2.a;
                                    order = xa > xb ? 1 : xa == xb ? 0 : -1;
                                    if (interrupted) {
                                      break collectAfter;
                                    }
                                    if (order != 0) {
                                      tracks.a(edge, group, p1, new y.b.m(p2.a, 2000.0));
                                    }
                                    edge = edge.i();
                                    if (interrupted) {
                                      break;
                                    }
                                  }
                                  y.b.m p2 = new y.b.m(nodeX, 2000.0);
                                  Object token = null;
                                  if (j) {
                                    token = new Object();
                                  }
                                  y.d.h edge2 = node.d();
                                  do {
                                    if (edge2 == null) {
                                      break;
                                    }
                                    y.d.y_2 other = edge2.j();
                                    pendingFirst = other.void_();
                                    pendingSecond = 2;
                                    if (interrupted) {
                                      proceed = 0;
                                      continue groupLoop;
                                    }
                                    if ((pendingFirst == pendingSecond ? null : new_.a(other)) == null) {
                                      y.d.h edge3 = other.d();
                                      y.b.m p3 = if_.f(edge3);
                                      if (p3.a != p2.a) {
                                        y.b.m p4 = new y.b.m(p3.a, -2000.0);
                                        if (j) {
                                          tracks.a(edge3, token, p4, p2);
                                          if (interrupted) {
                                            tracks.a(edge3, p4, p2);
                                          }
                                        } else {
                                          tracks.a(edge3, p4, p2);
                                        }
                                      }
                                    }
                                    edge2 = edge2.f();
                                  } while (!interrupted);
                                }
                                cell2 = cell2.do_();
                                if (!interrupted) {
                                  continue;
                                }
                              }
                              tracks.a();
                              order = tracks.new_();
                              break;
                            }
                            break;
                          }
                          int trackCount = order;
                          padding: {
                            if (trackCount > 0) {
                              lowerPad = Math.max(lowerPad, minDist);
                              upperPad = Math.max(upperPad, minDist);
                              required += (trackCount - 1) * minDist + lowerPad + upperPad;
                              if (!interrupted) {
                                break padding;
                              }
                            }
                            lowerPad = 0.0;
                            upperPad = 0.0;
                            if (nextGap > 0.0 || bottomGap > 0.0) {
                              required += minDist;
                            }
                          }
                          double base;
                          if (required < minGap) {
                            base = minTop + shift + bottomGap + lowerPad + (minGap - required) * 0.5;
                            shift += minGap - required;
                            if (interrupted) {
                              base = minTop + shift + bottomGap + lowerPad;
                            }
                          } else {
                            base = minTop + shift + bottomGap + lowerPad;
                          }
                          y.d.l cell2 = nextInfo.for_.else_();
                          while (cell2 != null) {
                            y.d.y_2 node = (y.d.y_2) cell2.a();
                            double nodeX = if_.f(node);
                            if_.for__5(node, nodeX, base);
                            pendingFirst = node.void_();
                            pendingSecond = 2;
                            if (interrupted) {
                              proceed = 0;
                              continue groupLoop;
                            }
                            Object group = pendingFirst == pendingSecond ? null : new_.a(node);
                            placeNext: {
                              if (group == null) {
                                y.d.y_2 other = node.goto_().h();
                                if ((other.void_() == 2 ? null : new_.a(other)) != null) {
                                  break placeNext;
                                }
                                y.d.h edge = node.d();
                                y.b.m p1 = if_.f(edge);
                                y.b.m p2 = if_.b(other.goto_());
                                if_.for__5(node, p1.a, base);
                                if_.for__5(other, p2.a, base);
                                if (p1.a != p2.a) {
                                  double trackY = base + tracks.if_(edge) * minDist;
                                  if_.for__6(edge, new y.b.m(p1.a, trackY));
                                  if_.if__13(other.goto_(), new y.b.m(p2.a, trackY));
                                }
                                if_.if__13(node.goto_(), if_.b(edge));
                                if_.for__6(node.goto_(), if_.f(other.goto_()));
                                if (!interrupted) {
                                  break placeNext;
                                }
                              }
                              if (tracks.do__2(group)) {
                                double trackY = base + tracks.new__2(group) * minDist;
                                if_.for__5(node, nodeX, trackY);
                                y.d.h edge = node.d();
                                do {
                                  if (edge == null) {
                                    break;
                                  }
                                  y.b.m p1 = if_.f(edge);
                                  double xa = p1.a;
                                  cmp = xa > nodeX ? 1 : xa == nodeX ? 0 : -1;
                                  if (interrupted) {
                                    break measure;
                                  }
                                  placeIn: {
                                    if (cmp != 0) {
                                      double trackY2 = base + tracks.if_(edge) * minDist;
                                      if_.for__6(edge, new y.b.m(p1.a, trackY2));
                                      if (!interrupted) {
                                        break placeIn;
                                      }
                                    }
                                    if_.for__6(edge, new y.b.m(p1.a, trackY));
                                  }
                                  edge = edge.f();
                                } while (!interrupted);
                              }
                              y.d.h edge = node.goto_();
                              while (edge != null) {
                                y.d.y_2 other = edge.h();
                                pendingFirst = other.void_();
                                pendingSecond = 2;
                                if (interrupted) {
                                  proceed = 0;
                                  continue groupLoop;
                                }
                                Object otherGroup = pendingFirst == pendingSecond ? null : new_.a(other);
                                placeOut: {
                                  if (otherGroup == null) {
                                    y.b.m p1 = if_.b(other.goto_());
                                    if_.for__5(other, nodeX, base);
                                    if (p1.a == nodeX) {
                                      break placeOut;
                                    }
                                    double trackY = base + tracks.if_(edge) * minDist;
                                    if_.for__6(edge, new y.b.m(nodeX, trackY));
                                    if_.if__13(other.goto_(), new y.b.m(p1.a, trackY));
                                    if (!interrupted) {
                                      break placeOut;
                                    }
                                  }
                                  double otherX = if_.f(other);
                                  if_.for__5(other, otherX, base);
                                  if (!otherGroup.equals(group) && nodeX != otherX) {
                                    double trackY = base + tracks.if_(edge) * minDist;
                                    y.d.ab path = do__7(edge);
                                    path.add(new y.b.m(nodeX, trackY));
                                    path.add(new y.b.m(otherX, trackY));
                                  }
                                }
                                edge = edge.i();
                                if (interrupted) {
                                  break;
                                }
                              }
                            }
                            cell2 = cell2.do_();
                            if (interrupted) {
                              break;
                            }
                          }
                          y.d.l cell3 = afterNext.for_.else_();
                          do {
                            if (cell3 == null) {
                              break placed;
                            }
                            y.d.y_2 node = (y.d.y_2) cell3.a();
                            pendingFirst = node.void_();
                            pendingSecond = 2;
                            if (interrupted) {
                              proceed = 0;
                              continue groupLoop;
                            }
                            Object group = pendingFirst == pendingSecond ? null : new_.a(node);
                            if (group != null) {
                              double nodeX = if_.f(node);
                              placeGroup: {
                                if (tracks.do__2(group)) {
                                  double trackY = base + tracks.new__2(group) * minDist;
                                  if_.for__5(node, nodeX, trackY);
                                  y.d.h edge = node.goto_();
                                  do {
                                    if (edge == null) {
                                      break placeGroup;
                                    }
                                    y.b.m p1 = if_.b(edge);
                                    double xa = p1.a;
                                    cmp = xa > nodeX ? 1 : xa == nodeX ? 0 : -1;
                                    if (interrupted) {
                                      break measure;
                                    }
                                    placeOut: {
                                      if (cmp != 0) {
                                        double trackY2 = base + tracks.if_(edge) * minDist;
                                        if_.if__13(edge, new y.b.m(p1.a, trackY2));
                                        if (!interrupted) {
                                          break placeOut;
                                        }
                                      }
                                      if_.if__13(edge, new y.b.m(p1.a, trackY));
                                    }
                                    edge = edge.i();
                                  } while (!interrupted);
                                }
                                if_.for__5(node, nodeX, base);
                              }
                              new y.b.m(nodeX, 2000.0);
                              y.d.h edge = node.d();
                              do {
                                if (edge == null) {
                                  break;
                                }
                                y.d.y_2 other = edge.j();
                                pendingFirst = other.void_();
                                pendingSecond = 2;
                                if (interrupted) {
                                  proceed = 0;
                                  continue groupLoop;
                                }
                                if ((pendingFirst == pendingSecond ? null : new_.a(other)) == null) {
                                  y.d.h edge2 = other.d();
                                  y.b.m p2 = if_.f(edge2);
                                  if (p2.a != nodeX) {
                                    double trackY = base + tracks.if_(edge2) * minDist;
                                    if_.for__6(edge2, new y.b.m(p2.a, trackY));
                                    if_.if__13(edge, new y.b.m(nodeX, trackY));
                                  }
                                }
                                edge = edge.f();
                              } while (!interrupted);
                            }
                            cell3 = cell3.do_();
                          } while (!interrupted);
                        }
                        if (groupNext != 0) {
                          try_.a(infoCell.do_());
                          y.d.l cell = nextInfo.for_.else_();
                          int order;
                          collectNext: while (true) {
                            if (cell != null) {
                              y.d.y_2 node = (y.d.y_2) cell.a();
                              pendingFirst = node.void_();
                              pendingSecond = 2;
                              if (interrupted) {
                                proceed = 0;
                                continue groupLoop;
                              }
                              Object group = pendingFirst == pendingSecond ? null : new_.a(node);
                              addEdge: {
                                if (group == null) {
                                  y.b.m p1 = if_.f(node.d());
                                  y.b.m p2 = if_.b(node.goto_());
                                  if (p1.a == p2.a) {
                                    break addEdge;
                                  }
                                  y.b.m p3 = new y.b.m(p1.a, -2000.0);
                                  y.b.m p4 = new y.b.m(p2.a, 2000.0);
                                  tracks.a(node.d(), p3, p4);
                                  if (!interrupted) {
                                    break addEdge;
                                  }
                                }
                                double nodeX = if_.f(node);
                                y.b.m p1 = new y.b.m(nodeX, -2000.0);
                                y.d.h edge = node.d();
                                while (edge != null) {
                                  y.b.m p2 = if_.f(edge);
                                  double xa = p2.a;
                                  double xb = p1.a;
                                  order = xa > xb ? 1 : xa == xb ? 0 : -1;
                                  if (interrupted) {
                                    break collectNext;
                                  }
                                  if (order != 0) {
                                    tracks.a(edge, group, new y.b.m(p2.a, -2000.0), p1);
                                  }
                                  edge = edge.f();
                                  if (interrupted) {
                                    break;
                                  }
                                }
                                Object token = null;
                                if (j) {
                                  token = new Object();
                                }
                                y.d.h edge2 = node.goto_();
                                do {
                                  if (edge2 == null) {
                                    break;
                                  }
                                  edge2.h();
                                  y.b.m p2 = new y.b.m(nodeX, -2000.0);
                                  y.b.m p3 = if_.b(edge2);
                                  double xa = p3.a;
                                  double xb = p2.a;
                                  order = xa > xb ? 1 : xa == xb ? 0 : -1;
                                  if (interrupted) {
                                    break collectNext;
                                  }
                                  if (order != 0) {
                                    y.b.m p4 = new y.b.m(p3.a, 2000.0);
                                    if (j) {
                                      tracks.a(edge2, token, p2, p4);
                                      if (interrupted) {
                                        tracks.a(edge2, p2, p4);
                                      }
                                    } else {
                                      tracks.a(edge2, p2, p4);
                                    }
                                  }
                                  edge2 = edge2.i();
                                } while (!interrupted);
                              }
                              cell = cell.do_();
                              if (!interrupted) {
                                continue;
                              }
                            }
                            tracks.a();
                            order = tracks.new_();
                            break;
                          }
                          int trackCount = order;
                          padding: {
                            if (trackCount > 0) {
                              lowerPad = Math.max(lowerPad, minDist);
                              upperPad = Math.max(upperPad, minDist);
                              required += (trackCount - 1) * minDist + lowerPad + upperPad;
                              if (!interrupted) {
                                break padding;
                              }
                            }
                            lowerPad = 0.0;
                            upperPad = 0.0;
                            if (nextGap > 0.0 || bottomGap > 0.0) {
                              required += minDist;
                            }
                          }
                          double base;
                          if (required < minGap) {
                            base = minTop + shift + bottomGap + lowerPad + (minGap - required) * 0.5;
                            shift += minGap - required;
                            if (interrupted) {
                              base = minTop + shift + bottomGap + lowerPad;
                            }
                          } else {
                            base = minTop + shift + bottomGap + lowerPad;
                          }
                          y.d.l cell2 = nextInfo.for_.else_();
                          do {
                            if (cell2 == null) {
                              break placed;
                            }
                            y.d.y_2 node = (y.d.y_2) cell2.a();
                            pendingFirst = node.void_();
                            pendingSecond = 2;
                            if (interrupted) {
                              proceed = 0;
                              continue groupLoop;
                            }
                            Object group = pendingFirst == pendingSecond ? null : new_.a(node);
                            placeNext: {
                              if (group == null) {
                                y.d.h edge = node.d();
                                y.b.m p1 = if_.f(edge);
                                y.b.m p2 = if_.b(node.goto_());
                                if_.for__5(node, p1.a, base);
                                if (p1.a == p2.a) {
                                  break placeNext;
                                }
                                double trackY = base + tracks.if_(edge) * minDist;
                                if_.for__6(edge, new y.b.m(p1.a, trackY));
                                if_.if__13(node.goto_(), new y.b.m(p2.a, trackY));
                                if (!interrupted) {
                                  break placeNext;
                                }
                              }
                              double nodeX = if_.f(node);
                              placeGroup: {
                                if (tracks.do__2(group)) {
                                  double trackY = base + tracks.new__2(group) * minDist;
                                  if_.for__5(node, nodeX, trackY);
                                  y.d.h edge = node.d();
                                  do {
                                    if (edge == null) {
                                      break placeGroup;
                                    }
                                    y.b.m p1 = if_.f(edge);
                                    double xa = p1.a;
                                    cmp = xa > nodeX ? 1 : xa == nodeX ? 0 : -1;
                                    if (interrupted) {
                                      break measure;
                                    }
                                    placeIn: {
                                      if (cmp != 0) {
                                        double trackY2 = base + tracks.if_(edge) * minDist;
                                        if_.for__6(edge, new y.b.m(p1.a, trackY2));
                                        if (!interrupted) {
                                          break placeIn;
                                        }
                                      }
                                      if_.for__6(edge, new y.b.m(p1.a, trackY));
                                    }
                                    edge = edge.f();
                                  } while (!interrupted);
                                }
                                if_.for__5(node, nodeX, base);
                              }
                              y.d.h edge = node.goto_();
                              while (edge != null) {
                                edge.h();
                                y.b.m p1 = if_.b(edge);
                                double xa = p1.a;
                                cmp = xa > nodeX ? 1 : xa == nodeX ? 0 : -1;
                                if (interrupted) {
                                  break measure;
                                }
                                if (cmp != 0) {
                                  double trackY = base + tracks.if_(edge) * minDist;
                                  y.d.ab path = do__7(edge);
                                  path.add(new y.b.m(nodeX, trackY));
                                  path.add(new y.b.m(p1.a, trackY));
                                }
                                edge = edge.i();
                                if (interrupted) {
                                  break;
                                }
                              }
                            }
                            cell2 = cell2.do_();
                          } while (!interrupted);
                        }
                        try_.a(infoCell.do_());
                        y.d.l cell = nextInfo.for_.else_();
                        int order;
                        collectNext: while (true) {
                          if (cell != null) {
                            y.d.y_2 node = (y.d.y_2) cell.a();
                            pendingFirst = node.void_();
                            pendingSecond = 2;
                            if (interrupted) {
                              proceed = 0;
                              continue groupLoop;
                            }
                            Object group = pendingFirst == pendingSecond ? null : new_.a(node);
                            addEdge: {
                              if (group == null) {
                                y.b.m p1 = if_.f(node.d());
                                y.b.m p2 = if_.b(node.goto_());
                                if (p1.a == p2.a) {
                                  break addEdge;
                                }
                                y.b.m p3 = new y.b.m(p1.a, -2000.0);
                                y.b.m p4 = new y.b.m(p2.a, 2000.0);
                                tracks.a(node.goto_(), p3, p4);
                                if (!interrupted) {
                                  break addEdge;
                                }
                              }
                              double nodeX = if_.f(node);
                              y.b.m p1 = new y.b.m(nodeX, 2000.0);
                              y.d.h edge = node.goto_();
                              while (edge != null) {
                                y.b.m p2 = if_.b(edge);
                                double xa = p1.a;
                                double xb = p2.a;
                                order = xa > xb ? 1 : xa == xb ? 0 : -1;
                                if (interrupted) {
                                  break collectNext;
                                }
                                if (order != 0) {
                                  tracks.a(edge, group, p1, new y.b.m(p2.a, 2000.0));
                                }
                                edge = edge.i();
                                if (interrupted) {
                                  break;
                                }
                              }
                              Object token = null;
                              if (j) {
                                token = new Object();
                              }
                              y.d.h edge2 = node.d();
                              do {
                                if (edge2 == null) {
                                  break;
                                }
                                edge2.j();
                                y.b.m p2 = new y.b.m(nodeX, 2000.0);
                                y.b.m p3 = if_.f(edge2);
                                double xa = p3.a;
                                double xb = p2.a;
                                order = xa > xb ? 1 : xa == xb ? 0 : -1;
                                if (interrupted) {
                                  break collectNext;
                                }
                                if (order != 0) {
                                  y.b.m p4 = new y.b.m(p3.a, -2000.0);
                                  if (j) {
                                    tracks.a(edge2, token, p4, p2);
                                    if (interrupted) {
                                      tracks.a(edge2, p4, p2);
                                    }
                                  } else {
                                    tracks.a(edge2, p4, p2);
                                  }
                                }
                                edge2 = edge2.f();
                              } while (!interrupted);
                            }
                            cell = cell.do_();
                            if (!interrupted) {
                              continue;
                            }
                          }
                          tracks.a();
                          order = tracks.new_();
                          break;
                        }
                        int trackCount = order;
                        double pad;
                        padding: {
                          if (trackCount > 0) {
                            pad = Math.max(lowerPad, minDist);
                            required += (trackCount - 1) * minDist + pad + Math.max(upperPad, minDist);
                            if (!interrupted) {
                              break padding;
                            }
                          }
                          pad = 0.0;
                          double base = 0.0;
                          if (nextGap > 0.0 || bottomGap > 0.0) {
                            required += minDist;
                          }
                        }
                        double base;
                        if (required < minGap) {
                          base = minTop + shift + bottomGap + pad + (minGap - required) * 0.5;
                          shift += minGap - required;
                          if (interrupted) {
                            base = minTop + shift + bottomGap + pad;
                          }
                        } else {
                          base = minTop + shift + bottomGap + pad;
                        }
                        y.d.l cell2 = nextInfo.for_.else_();
                        do {
                          if (cell2 == null) {
                            break;
                          }
                          y.d.y_2 node = (y.d.y_2) cell2.a();
                          pendingFirst = node.void_();
                          pendingSecond = 2;
                          if (interrupted) {
                            proceed = 0;
                            continue groupLoop;
                          }
                          Object group = pendingFirst == pendingSecond ? null : new_.a(node);
                          placeNext: {
                            if (group == null) {
                              y.d.h edge = node.goto_();
                              y.b.m p1 = if_.b(edge);
                              y.b.m p2 = if_.f(node.d());
                              if_.for__5(node, p2.a, base);
                              if (p2.a == p1.a) {
                                break placeNext;
                              }
                              double trackY = base + tracks.if_(edge) * minDist;
                              if_.for__6(node.d(), new y.b.m(p2.a, trackY));
                              if_.if__13(edge, new y.b.m(p1.a, trackY));
                              if (!interrupted) {
                                break placeNext;
                              }
                            }
                            double nodeX = if_.f(node);
                            placeGroup: {
                              if (tracks.do__2(group)) {
                                double trackY = base + tracks.new__2(group) * minDist;
                                if_.for__5(node, nodeX, trackY);
                                y.d.h edge = node.goto_();
                                do {
                                  if (edge == null) {
                                    break placeGroup;
                                  }
                                  y.b.m p1 = if_.b(edge);
                                  double xa = p1.a;
                                  cmp = xa > nodeX ? 1 : xa == nodeX ? 0 : -1;
                                  if (interrupted) {
                                    break measure;
                                  }
                                  placeOut: {
                                    if (cmp != 0) {
                                      double trackY2 = base + tracks.if_(edge) * minDist;
                                      if_.if__13(edge, new y.b.m(p1.a, trackY2));
                                      if (!interrupted) {
                                        break placeOut;
                                      }
                                    }
                                    if_.if__13(edge, new y.b.m(p1.a, trackY));
                                  }
                                  edge = edge.i();
                                } while (!interrupted);
                              }
                              if_.for__5(node, nodeX, base);
                            }
                            y.d.h edge = node.d();
                            while (edge != null) {
                              edge.j();
                              y.b.m p1 = if_.f(edge);
                              double xa = p1.a;
                              cmp = xa > nodeX ? 1 : xa == nodeX ? 0 : -1;
                              if (interrupted) {
                                break measure;
                              }
                              if (cmp != 0) {
                                double trackY = base + tracks.if_(edge) * minDist;
                                y.d.ab path = do__7(edge);
                                path.add(new y.b.m(p1.a, trackY));
                                path.add(new y.b.m(nodeX, trackY));
                              }
                              edge = edge.f();
                              if (interrupted) {
                                break;
                              }
                            }
                          }
                          cell2 = cell2.do_();
                        } while (!interrupted);
                      }
                      shift += required + (minTop - maxBottom);
                    }
                    if (interrupted) {
                      break;
                    }
                    break adjust;
                  }
                  groupAfter = pendingSecond;
                  groupNext = pendingFirst;
                  proceed = 1;
                }
              }
              double minSpacing = this.s;
              cmp = bottomGap < minSpacing ? -1 : bottomGap == minSpacing ? 0 : 1;
            }
            double deficit = cmp < 0 ? this.s - bottomGap : 0.0;
            info.new_ += deficit;
          }
          infoCell = infoCell.do_();
          layerNo++;
          if (!interrupted) {
            continue;
          }
          else_.do_();
          else_.a();
          next = try_.else_();
        }
      } else {
        else_.do_();
        else_.a();
        next = try_.else_();
      }
      infoCell = next;
      phase = 0;
      break;
    }
    finishLoop: while (true) {
      if (phase != 0) {
        a info = (a) pending;
        y.d.x nodes = info.for_;
        double bottom = info.new_ + info.int_;
        double top = info.if_ - info.a;
        if (interrupted) {
          break;
        }
        y.d.l cell = nodes.else_();
        while (cell != null) {
          y.d.y_2 node = (y.d.y_2) cell.a();
          pending = l.for_(node);
          if (interrupted) {
            phase = 1;
            continue finishLoop;
          }
          nodeDone: {
            if (pending == null) {
              e grid = (e) i.for_(node);
              int cmp;
              checked: {
                if (grid != null) {
                  grid.a(if_.try_(node));
                  if (!b) {
                    y.d.l cell2 = grid.if_(0).a.else_();
                    while (cell2 != null) {
                      y.d.h edge = (y.d.h) cell2.a();
                      y.b.m point = if_.b(edge);
                      double limit = top + 12.0;
                      double pointY = point.for_;
                      cmp = limit < pointY ? -1 : limit == pointY ? 0 : 1;
                      if (interrupted) {
                        break checked;
                      }
                      if (cmp < 0) {
                        do__7(edge).int_(new y.b.m(point.a, top));
                      }
                      cell2 = cell2.do_();
                      if (interrupted) {
                        break;
                      }
                    }
                    y.d.l cell3 = grid.if_(2).a.else_();
                    do {
                      if (cell3 == null) {
                        break;
                      }
                      y.d.h edge = (y.d.h) cell3.a();
                      y.b.m point = if_.f(edge);
                      double limit = bottom - 12.0;
                      double pointY = point.for_;
                      cmp = limit > pointY ? 1 : limit == pointY ? 0 : -1;
                      if (interrupted) {
                        break checked;
                      }
                      if (cmp > 0) {
                        do__7(edge).do_(new y.b.m(point.a, bottom));
                      }
                      cell3 = cell3.do_();
                    } while (!interrupted);
                  }
                  do__6(node, grid.for_(0), bottom);
                  do__6(node, grid.do_(0), bottom);
                  a(node, grid.for_(2), top);
                  a(node, grid.do_(2), top);
                  if__4(node, grid.do_(1), bottom);
                  for__6(node, grid.for_(1), top);
                  if__4(node, grid.for_(3), bottom);
                  for__6(node, grid.do_(3), top);
                  if (!interrupted) {
                    break nodeDone;
                  }
                }
                cmp = b ? 1 : 0;
              }
              freeEdges: while (cmp == 0) {
                y.d.h edge = node.d();
                while (true) {
                  if (edge != null) {
                    y.b.m point = if_.b(edge);
                    double limit = top + 12.0;
                    double pointY = point.for_;
                    cmp = limit < pointY ? -1 : limit == pointY ? 0 : 1;
                    if (interrupted) {
                      break;
                    }
                    if (cmp < 0) {
                      do__7(edge).int_(new y.b.m(point.a, top));
                    }
                    edge = edge.f();
                    if (!interrupted) {
                      continue;
                    }
                  }
                  y.d.h edge2 = node.goto_();
                  do {
                    if (edge2 == null) {
                      break;
                    }
                    y.b.m point = if_.f(edge2);
                    double limit = bottom - 12.0;
                    double pointY = point.for_;
                    cmp = limit > pointY ? 1 : limit == pointY ? 0 : -1;
                    if (interrupted) {
                      continue freeEdges;
                    }
                    if (cmp > 0) {
                      do__7(edge2).do_(new y.b.m(point.a, bottom));
                    }
                    edge2 = edge2.i();
                  } while (!interrupted);
                  break freeEdges;
                }
              }
            }
          }
          cell = cell.do_();
          if (interrupted) {
            break;
          }
        }
        infoCell = infoCell.do_();
        if (!interrupted) {
          phase = 0;
          continue;
        }
      } else if (infoCell != null) {
        pending = infoCell.a();
        phase = 1;
        continue;
      }
      k.a();
      k.do__4(try_);
      break;
    }
    // apply the collected bend points to the edge paths
    applyLoop: for (Map.Entry entry : (Set<Map.Entry>) B.entrySet()) {
      y.d.h edge = (y.d.h) entry.getKey();
      y.d.ab points = (y.d.ab) entry.getValue();
      y.c.o path = if_.char_(edge);
      y.d.l cell = points.else_();
      do {
        if (cell == null) {
          continue applyLoop;
        }
        y.b.m point = (y.b.m) cell.a();
        path.a(point.a, point.for_);
        cell = cell.do_();
        if (interrupted) {
          return;
        }
      } while (!interrupted);
      break;
    }
    B = null;
    if_.a(i);
    if_.a(this.void_);
    if_.a(C);
  }

  private void if__4(y.d.y_2 node, d channel, double bound) {
    boolean interrupted = n.a4;
    y.d.l cell = channel.a.else_();
    while (cell != null) {
      y.d.h edge = (y.d.h) cell.a();
      y.d.ab path = do__7(edge);
      y.d.y_2 oldEnd = edge.j();
      double startX = if_.f(edge).a;
      if_.if__4(edge, node, edge.h());
      double endY;
      y.b.m point;
      if (a(edge)) {
        if_.a(edge, (y.b.m) void_.for_(edge));
        endY = if_.f(edge).for_;
        if (interrupted) {
          point = channel.a(channel.try__2(), 0.0);
          if_.if__13(edge, point);
          endY = point.for_;
        }
      } else {
        point = channel.a(channel.try__2(), 0.0);
        if_.if__13(edge, point);
        endY = point.for_;
      }
      path.do_(new y.b.m(startX, bound));
      path.do_(new y.b.m(startX, endY));
      if_.if__3(oldEnd);
      cell = cell.do_();
      if (interrupted) {
        break;
      }
    }
  }

  private void for__6(y.d.y_2 node, d channel, double bound) {
    boolean interrupted = n.a4;
    y.d.l cell = channel.a.else_();
    while (cell != null) {
      y.d.h edge = (y.d.h) cell.a();
      y.d.ab path = do__7(edge);
      y.d.y_2 oldEnd = edge.h();
      double startX = if_.b(edge).a;
      if_.if__4(edge, edge.j(), node);
      double endY;
      y.b.m point;
      if (int__2(edge)) {
        if_.do__6(edge, (y.b.m) C.for_(edge));
        endY = if_.b(edge).for_;
        if (interrupted) {
          point = channel.a(channel.try__2(), 0.0);
          if_.for__6(edge, point);
          endY = point.for_;
        }
      } else {
        point = channel.a(channel.try__2(), 0.0);
        if_.for__6(edge, point);
        endY = point.for_;
      }
      path.int_(new y.b.m(startX, bound));
      path.int_(new y.b.m(startX, endY));
      if_.if__3(oldEnd);
      cell = cell.do_();
      if (interrupted) {
        break;
      }
    }
  }

  private void do__6(y.d.y_2 node, d channel, double bound) {
    boolean interrupted = n.a4;
    y.d.l cell = channel.a.else_();
    while (cell != null) {
      y.d.h edge = (y.d.h) cell.a();
      y.d.ab path = do__7(edge);
      double trackY = channel.try__3(0.0, channel.a());
      y.d.y_2 oldEnd = edge.j();
      double startX = if_.f(edge).a;
      if_.if__4(edge, node, edge.h());
      double endX;
      y.b.m point;
      if (a(edge)) {
        if_.a(edge, (y.b.m) void_.for_(edge));
        endX = if_.f(edge).a;
        if (interrupted) {
          point = channel.a(channel.try__2(), 0.0);
          if_.if__13(edge, point);
          endX = point.a;
        }
      } else {
        point = channel.a(channel.try__2(), 0.0);
        if_.if__13(edge, point);
        endX = point.a;
      }
      path.do_(new y.b.m(startX, bound));
      path.do_(new y.b.m(startX, trackY));
      path.do_(new y.b.m(endX, trackY));
      if_.if__3(oldEnd);
      cell = cell.do_();
      if (interrupted) {
        break;
      }
    }
  }

  private void a(y.d.y_2 node, d channel, double bound) {
    boolean interrupted = n.a4;
    y.d.l cell = channel.a.else_();
    while (cell != null) {
      y.d.h edge = (y.d.h) cell.a();
      y.d.ab path = do__7(edge);
      double trackY = channel.try__3(0.0, channel.a());
      y.d.y_2 oldEnd = edge.h();
      double startX = if_.b(edge).a;
      if_.if__4(edge, edge.j(), node);
      double endX;
      y.b.m point;
      if (int__2(edge)) {
        if_.do__6(edge, (y.b.m) C.for_(edge));
        endX = if_.b(edge).a;
        if (interrupted) {
          point = channel.a(channel.try__2(), 0.0);
          if_.for__6(edge, point);
          endX = point.a;
        }
      } else {
        point = channel.a(channel.try__2(), 0.0);
        if_.for__6(edge, point);
        endX = point.a;
      }
      path.int_(new y.b.m(startX, bound));
      path.int_(new y.b.m(startX, trackY));
      path.int_(new y.b.m(endX, trackY));
      if_.if__3(oldEnd);
      cell = cell.do_();
      if (interrupted) {
        break;
      }
    }
  }

  /**
   * Returns the bend list collected for the given edge, creating it on first use.
   */
  private y.d.ab do__7(y.d.h edge) {
    y.d.ab path = (y.d.ab) B.get(edge);
    if (path == null) {
      path = new y.d.ab();
      B.put(edge, path);
    }
    return path;
  }

  private void if__5(d channel, y.d.y_2 node) {
    boolean interrupted = n.a4;
    int detached = 0;
    y.d.l cell = channel.a.else_();
    while (cell != null) {
      y.d.h edge = (y.d.h) cell.a();
      if (!if_.do__4(edge)) {
        if_.a(edge);
        detached = 1;
      }
      placed: {
        if (edge.j() == node) {
          if (a(edge)) {
            break placed;
          }
          if_.if__13(edge, channel.a(channel.try__2(), 0.0));
          if (!interrupted) {
            break placed;
          }
        }
        if (!int__2(edge)) {
          if_.for__6(edge, channel.a(channel.try__2(), 0.0));
        }
      }
      if (detached != 0) {
        detached = 0;
        if_.case__2(edge);
      }
      cell = cell.do_();
      if (interrupted) {
        break;
      }
    }
  }

  private void a(d channel, y.d.y_2 node) {
    boolean interrupted = n.a4;
    if (channel.a.size() < 1) {
      return;
    }
    int[] skipped = new int[1];
    double[] bounds = new double[2];
    double start = channel.if_;
    double end = channel.for__2();
    y.d.l before = null;
    y.d.l after = a(channel.a.else_(), node, skipped);
    int gaps = skipped[0] - (after != null ? 0 : 1);
    bounds[0] = start;
    bounds[1] = end;
    a(before, after, channel, node, bounds);
    if (gaps > 0) {
      channel.else_ = (bounds[1] - bounds[0]) / gaps;
    }
    channel.for_(bounds[0]);
    int detached = 0;
    y.d.l cell = channel.a.else_();
    while (cell != null) {
      y.d.h edge = (y.d.h) cell.a();
      if (!this.if_.do__4(edge)) {
        this.if_.a(edge);
        detached = 1;
      }
      placed: {
        if (edge.j() == node) {
          if (a(edge)) {
            // fixed port: spread the following free ports up to the next fixed one
            y.d.l from = cell;
            y.d.l to = a(cell.do_(), node, skipped);
            int gapCount = skipped[0] + (from != null ? 1 : 0) + (to != null ? 1 : 0) - 1;
            bounds[0] = start;
            bounds[1] = end;
            a(from, to, channel, node, bounds);
            if (gapCount <= 0) {
              break placed;
            }
            channel.else_ = (bounds[1] - bounds[0]) / gapCount;
            channel.for_(bounds[0] + channel.else_);
            if (!interrupted) {
              break placed;
            }
          }
          this.if_.if__13(edge, channel.a(channel.try__2(), 0.0));
          if (!interrupted) {
            break placed;
          }
        }
        if (int__2(edge)) {
          y.d.l from = cell;
          y.d.l to = a(cell.do_(), node, skipped);
          int gapCount = skipped[0] + (from != null ? 1 : 0) + (to != null ? 1 : 0) - 1;
          bounds[0] = start;
          bounds[1] = end;
          a(from, to, channel, node, bounds);
          if (gapCount > 0) {
            channel.else_ = (bounds[1] - bounds[0]) / gapCount;
            channel.for_(bounds[0] + channel.else_);
            if (interrupted) {
              this.if_.for__6(edge, channel.a(channel.try__2(), 0.0));
            }
          }
        } else {
          this.if_.for__6(edge, channel.a(channel.try__2(), 0.0));
        }
      }
      if (detached != 0) {
        detached = 0;
        this.if_.case__2(edge);
      }
      cell = cell.do_();
      if (interrupted) {
        break;
      }
    }
  }

  private void a(y.d.l first, y.d.l last, d channel, y.d.y_2 node, double[] bounds) {
    if (last != null) {
      y.d.h edge = (y.d.h) last.a();
      y.b.m point = node == edge.j() ? if_.f(edge) : if_.b(edge);
      bounds[1] = channel.int__3(point.a, point.for_);
    }
    if (first != null) {
      y.d.h edge = (y.d.h) first.a();
      y.b.m point = node == edge.j() ? if_.f(edge) : if_.b(edge);
      bounds[0] = channel.int__3(point.a, point.for_);
    }
  }

  /**
   * Returns the first cell from start on whose edge has a fixed port at the given
   * node; the number of skipped cells is stored in skipped[0].
   */
  private y.d.l a(y.d.l start, y.d.y_2 node, int[] skipped) {
    if (start == null) {
      skipped[0] = 0;
      return null;
    }
    y.d.h edge = (y.d.h) start.a();
    boolean fixed = edge.j() == node ? a(edge) : int__2(edge);
    if (fixed) {
      skipped[0] = 0;
      return start;
    }
    int count = 0;
    while (!fixed) {
      start = start.do_();
      count++;
      if (start == null) {
        skipped[0] = count;
        return null;
      }
      y.d.h next = (y.d.h) start.a();
      fixed = next.j() == node ? a(next) : int__2(next);
      if (fixed) {
        skipped[0] = count;
        return start;
      }
    }
    return null;
  }

  public y.d.a byte_() {
    return k.for_();
  }

  private y.c.aj a(y.d.y_2 node) {
    if (if__7(node)) {
      return if__6(node.goto_());
    }
    return for__7(node.d());
  }

  y.c.aj if__6(y.d.h edge) {
    if (long_ == null) {
      return o;
    }
    return (y.c.aj) long_.for_(edge);
  }

  y.c.aj for__7(y.d.h edge) {
    if (w_2 == null) {
      return v;
    }
    return (y.c.aj) w_2.for_(edge);
  }

  private boolean a(y.d.h edge) {
    if (edge == null) {
      return false;
    }
    y.c.aj pc = if__6(edge);
    return pc != null && pc.eK();
  }

  private boolean int__2(y.d.h edge) {
    if (edge == null) {
      return false;
    }
    y.c.aj pc = for__7(edge);
    return pc != null && pc.eK();
  }

  private boolean if__7(y.d.y_2 node) {
    return node.do_() == 1;
  }

  private boolean do__8(y.d.y_2 node) {
    return node.b() == 1;
  }

  private int a(y.d.x nodes) {
    boolean interrupted = n.a4;
    int count = 0;
    y.d.l cell = nodes.else_();
    int result;
    while (cell != null) {
      result = do__8((y.d.y_2) cell.a()) ? 1 : 0;
      if (interrupted) {
        return result;
      }
      if (result != 0) {
        count++;
      }
      cell = cell.do_();
      if (interrupted) {
        break;
      }
    }
    result = count;
    return result;
  }

  /**
   * Maps a side constant to a side index; other values yield the fallback.
   */
  static int a(byte side, int fallback) {
    switch (side) {
    case 1:
      return 0;
    case 2:
      return 2;
    case 4:
      return 1;
    case 8:
      return 3;
    default:
      return fallback;
    }
  }

  public double c() {
    return s;
  }

  public void if__8(double scale) {
    this.s = scale;
    k.a(scale);
    else_.if__4(scale);
  }

  public void a(double margin) {
    this.y_3 = margin;
  }

  public boolean d() {
    return j;
  }

  public void if__9(boolean compactable) {
    j = compactable;
  }

  class c implements Comparator {
    Comparator a;
    Comparator if_;

    c(Comparator fallback, Comparator bothStrong) {
      a = fallback;
      this.if_ = bothStrong;
    }

    public int compare(Object obj1, Object obj2) {
      y.c.aj pc1 = r.this.for__7((y.d.h) obj1);
      y.c.aj pc2 = r.this.for__7((y.d.h) obj2);
      if (pc1 != null && pc1.eK()) {
        if (pc2 != null && pc2.eK()) {
          return if_.compare(obj1, obj2);
        }
        return -1;
      }
      if (pc2 != null && pc2.eK()) {
        return 1;
      }
      return a.compare(obj1, obj2);
    }
  }

  class b implements Comparator {
    Comparator a;
    Comparator if_;

    b(Comparator fallback, Comparator bothStrong) {
      a = fallback;
      this.if_ = bothStrong;
    }

    public int compare(Object obj1, Object obj2) {
      y.c.aj pc1 = r.this.if__6((y.d.h) obj1);
      y.c.aj pc2 = r.this.if__6((y.d.h) obj2);
      if (pc1 != null && pc1.eK()) {
        if (pc2 != null && pc2.eK()) {
          return if_.compare(obj1, obj2);
        }
        return -1;
      }
      if (pc2 != null && pc2.eK()) {
        return 1;
      }
      return a.compare(obj1, obj2);
    }
  }

  static final class a {
    public y.d.x for_;
    public double if_;
    public double new_;
    public double a;
    public double int_;
    public double do_;

    public a(y.d.x nodes) {
      this.for_ = nodes;
    }
  }

  public static class d {
    int int_;
    boolean try_;
    double char_;
    double case_;
    public double new_;
    public double for_;
    double if_ = 0.0;
    double byte_ = 20.0;
    double goto_ = 0.0;
    double else_ = 20.0;
    double do_ = 20.0;
    public y.d.a a = new y.d.a();

    d(double startX, double startY, int side, boolean reversed) {
      this.int_ = side;
      this.try_ = reversed;
      this.case_ = startX;
      this.char_ = startY;
    }

    public void a(double end) {
      this.new_ = end;
    }

    public void new_(double minOffset) {
      this.byte_ = minOffset;
    }

    public void try_(double step) {
      this.else_ = step;
    }

    public void do_(double value) {
      do__2(value, value);
    }

    public void do__2(double minOffset, double spacing) {
      this.do_ = spacing;
      new_(minOffset);
    }

    public double try__2() {
      new_ += else_;
      return new_;
    }

    public double a() {
      if (for_ < byte_) {
        for_ = Math.max(for_ + do_, byte_);
        if (n.a4) {
          for_ += do_;
        }
      } else {
        for_ += do_;
      }
      return for_;
    }

    public void int_(double position) {
      this.for_ = position;
    }

    public void new__2(double base, double track) {
      for_(base);
      if_(track);
    }

    public void if_(double track) {
      this.goto_ = track;
      for_ = track;
    }

    public void for_(double base) {
      this.if_ = base;
      new_ = base - else_;
    }

    public void do__3() {
      if_(goto_);
      for_(if_);
    }

    public double int__2() {
      if (a.size() < 1) {
        return goto_;
      }
      return Math.max(goto_ + do_ * a.size(), byte_ + do_ * (a.size() - 1));
    }

    public double a(int count) {
      if (count == 0) {
        return goto_;
      }
      return Math.max(goto_ + do_ * count, byte_ + do_ * (count - 1));
    }

    public double if__2() {
      if (a.size() == 0) {
        return goto_;
      }
      return Math.max(goto_ + do_ * a.size(), byte_ + do_ * (a.size() - 1));
    }

    public double for__2() {
      if (a.size() < 1) {
        return if_;
      }
      return if_ + else_ * (a.size() - 1);
    }

    public double new__3() {
      if (a.size() < 1) {
        return if_;
      }
      return if_ + else_ * a.size();
    }

    /**
     * Computes the 2d cartesian coordinate of a point on this channel with the
     * specified offset and a track.
     */
    public y.b.m a(double offset, double track) {
      if (try_) {
        switch (int_) {
        case 0:
          return new y.b.m(case_ - offset, char_ - track);
        case 1:
          return new y.b.m(case_ + track, char_ - offset);
        case 2:
          return new y.b.m(case_ + offset, char_ + track);
        case 3:
          return new y.b.m(case_ - track, char_ + offset);
        default:
          throw new RuntimeException("Cannot be!");
        }
      }
      switch (int_) {
      case 0:
        return new y.b.m(case_ + offset, char_ - track);
      case 1:
        return new y.b.m(case_ + track, char_ + offset);
      case 2:
        return new y.b.m(case_ - offset, char_ + track);
      case 3:
        return new y.b.m(case_ - track, char_ - offset);
      default:
        throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Computes the offset from the start of the channel, given the coordinates
     * x, y.
     */
    public double int__3(double x, double y) {
      if (try_) {
        switch (int_) {
        case 0:
          return case_ - x;
        case 1:
          return char_ - y;
        case 2:
          return x - case_;
        case 3:
          return y - char_;
        default:
          throw new RuntimeException("Cannot be!");
        }
      }
      switch (int_) {
      case 0:
        return x - case_;
      case 1:
        return y - char_;
      case 2:
        return case_ - x;
      case 3:
        return char_ - y;
      default:
        throw new RuntimeException("Cannot be!");
      }
    }

    /**
     * Returns the distance between x, y and the channel.
     */
    public double if__3(double x, double y) {
      switch (int_) {
      case 0:
        return char_ - y;
      case 1:
        return x - case_;
      case 2:
        return y - char_;
      case 3:
        return case_ - x;
      default:
        throw new RuntimeException("Cannot be!");
      }
    }

    public double try__3(double offset, double track) {
      if (try_) {
        switch (int_) {
        case 0:
          return char_ - track;
        case 1:
          return char_ - offset;
        case 2:
          return char_ + track;
        case 3:
          return char_ + offset;
        default:
          throw new RuntimeException("Cannot be!");
        }
      }
      switch (int_) {
      case 0:
        return char_ - track;
      case 1:
        return char_ + offset;
      case 2:
        return char_ + track;
      case 3:
        return char_ - offset;
      default:
        throw new RuntimeException("Cannot be!");
      }
    }

    public double for__3(double offset, double track) {
      if (try_) {
        switch (int_) {
        case 0:
          return case_ - offset;
        case 1:
          return case_ + track;
        case 2:
          return case_ + offset;
        case 3:
          return case_ - track;
        default:
          throw new RuntimeException("Cannot be!");
        }
      }
      switch (int_) {
      case 0:
        return case_ + offset;
      case 1:
        return case_ + track;
      case 2:
        return case_ - offset;
      case 3:
        return case_ - track;
      default:
        throw new RuntimeException("Cannot be!");
      }
    }
  }

  public static class e {
    public d[] for_ = new d[12];
    public y.d.ab if_ = new y.d.ab();
    private double do_;
    private double a;

    public e(ar layout) {
      this(layout.do_(), layout.a(), layout.if_(), layout.for_());
    }

    public e(double x, double y, double width, double height) {
      for_[0] = new d(x, y, 0, false);
      for_[1] = new d(x, y, 0, false);
      for_[2] = new d(x + width, y, 0, true);
      for_[3] = new d(x + width, y, 1, false);
      for_[4] = new d(x + width, y, 1, false);
      for_[5] = new d(x + width, y + height, 1, true);
      for_[6] = new d(x + width, y + height, 2, false);
      for_[7] = new d(x + width, y + height, 2, false);
      for_[8] = new d(x, y + height, 2, true);
      for_[9] = new d(x, y + height, 3, false);
      for_[10] = new d(x, y + height, 3, false);
      for_[11] = new d(x, y, 3, true);
      a = width;
      this.do_ = height;
    }

    public void a() {
      boolean interrupted = n.a4;
      int index = 11;
      while (index >= 0) {
        for_[index].do__3();
        index--;
        if (interrupted) {
          break;
        }
      }
    }

    public void a(ar layout) {
      double x = layout.do_();
      double y = layout.a();
      double right = x + layout.if_();
      double bottom = y + layout.for_();
      for_[0].case_ = x;
      for_[0].char_ = y;
      for_[1].case_ = x;
      for_[1].char_ = y;
      for_[2].case_ = right;
      for_[2].char_ = y;
      for_[3].case_ = right;
      for_[3].char_ = y;
      for_[4].case_ = right;
      for_[4].char_ = y;
      for_[5].case_ = right;
      for_[5].char_ = bottom;
      for_[6].case_ = right;
      for_[6].char_ = bottom;
      for_[7].case_ = right;
      for_[7].char_ = bottom;
      for_[8].case_ = x;
      for_[8].char_ = bottom;
      for_[9].case_ = x;
      for_[9].char_ = bottom;
      for_[10].case_ = x;
      for_[10].char_ = bottom;
      for_[11].case_ = x;
      for_[11].char_ = y;
    }

    public d for_(int side) {
      return for_[(4 + side & 3) * 3];
    }

    public d do_(int side) {
      return for_[2 + (4 + side & 3) * 3];
    }

    public d if_(int side) {
      return for_[1 + (4 + side & 3) * 3];
    }

    public double byte_(int side) {
      return (4 + side & 3 & 1) == 1 ? do_ : a;
    }

    public double a(int side) {
      int base = (4 + side & 3) * 3;
      return Math.max(for_[base++].for_, Math.max(for_[base++].for_, for_[base++].for_));
    }

    public double try_(int side) {
      int base = (4 + side & 3) * 3;
      return Math.max(for_[base++].int__2(), Math.max(for_[base++].int__2(), for_[base++].int__2()));
    }

    public double new_(int side) {
      int base = (4 + side & 3) * 3;
      return Math.max(for_[base++].if__2(), Math.max(for_[base++].if__2(), for_[base++].if__2()));
    }

    public double int_(int side) {
      int base = (4 + side & 3) * 3;
      double spacing = Math.max(for_[base].do_, Math.max(for_[base + 1].do_, for_[base + 2].do_));
      double position = Math.max(for_[base].for_ + spacing,
          Math.max(for_[base + 1].for_ + spacing, for_[base + 2].for_ + spacing));
      for_[base++].int_(position);
      for_[base++].int_(position);
      for_[base++].int_(position);
      return position;
    }

    public int case_(int side) {
      int base = (4 + side & 3) * 3;
      return for_[base++].a.size() + for_[base++].a.size() + for_[base++].a.size();
    }
  }
}
