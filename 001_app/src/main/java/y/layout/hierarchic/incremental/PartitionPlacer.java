/*
 * Lays out a graph whose nodes sit in the cells of a partition grid by giving the core layouter a
 * transformed copy of that grid. doLayout first builds a target grid from the layout mode and
 * reversed flag, with the source rows and columns kept, mirrored or swapped, and re-expresses node
 * cells in target slots. Nodes whose cell spans several cells are hidden. The other nodes get one
 * swimlane descriptor per anchored column, and the core layouter runs. Lane results are then
 * written back to the target columns, spanning nodes are sized to their cells, and
 * applyCoordinates copies target positions back onto the source grid before the original providers
 * return. The fields carry this state between the steps of a single doLayout call, so the private
 * methods depend on being called in doLayout's order.
 */
package y.layout.hierarchic.incremental;

import app.graph.DataProvider;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.graph.NodeMap;
import app.graph.Cursor;
import app.graph.LinkedItemList;
import app.layout.AbstractLayouter;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.LayouterKeys;
import app.layout.grouping.LayoutContext;
import app.layout.ports.IncrementalHierarchicLayouter;
import app.util.AbstractPredicate;
import app.util.DataFactory;
import app.util.GraphFactory;
import app.util.GraphHider;
import grouping.DpKeys;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Wraps a core layouter obtained through getCoreLayouter. When the graph carries no partition
 * grid, it simply delegates to that layouter.
 */
public class PartitionPlacer extends AbstractLayouter {
   /**
    * Data provider key under which groupNodes installs per-node lane descriptors for the core
    * layouter. It is fixed by the constructor to the swimlane descriptor key.
    */
   private final Object partitionKey;
   /**
    * Maps each anchored target column to its lane descriptor. groupNodes fills it and
    * assignGroupPositions reads it.
    */
   private HashMap nodeToGroup;
   /**
    * The provider that was registered under partitionKey before groupNodes replaced it;
    * assignGroupPositions puts it back.
    */
   private DataProvider previousPartitions;
   /**
    * Maps each lane descriptor to the run of unanchored columns that directly precede its anchored
    * column. The list is empty when there are none.
    */
   private HashMap groupToNodes;
   /**
    * Unanchored columns that follow the last anchored column in sorted order, or null when there
    * are none.
    */
   private LinkedItemList trailingNodes;
   /**
    * The last anchored column seen by groupNodes. Trailing columns are packed inside its right
    * end.
    */
   private PortInfo lastGroupNode;
   /**
    * The grid provider as it was before getNewCache replaced it. applyCoordinates reads the source
    * grid from it, and doLayout restores it.
    */
   private DataProvider originalStructure;
   /**
    * The cell provider as it was before the fallback predicate or getNewCache replaced it. It is
    * restored at the end of doLayout.
    */
   private DataProvider partitionCellMap;
   /**
    * Read from the grid by getNewCache. Modes 0 and 2 keep rows as rows and columns as columns,
    * while modes 1 and 3 swap them.
    */
   private byte layoutMode;
   private boolean reversed;
   /**
    * Maps each source row to its target row in modes 0 and 2, or to its target column in modes 1
    * and 3.
    */
   private HashMap slotToEdgeMap;
   /**
    * Maps each source column to its target column in modes 0 and 2, or to its target row in modes
    * 1 and 3.
    */
   private HashMap nodeSlotMap;

   /**
    * Starts in mode 0, not mirrored. Both values are overwritten by getNewCache whenever doLayout
    * finds a grid.
    */
   public PartitionPlacer() {
      super();
      this.partitionKey = IncrementalHierarchicLayouter.SWIMLANE_DESCRIPTOR_DPKEY;
      this.layoutMode = 0;
      this.reversed = false;
   }

   /**
    * Accepts any graph when no core layouter is set. Otherwise it defers to that layouter's
    * answer, so the grid adds no restriction of its own.
    */
   public boolean canLayout(LayoutGraph graph) {
      LayouterKeys layouterKeys = this.getCoreLayouter();
      return layouterKeys == null || layouterKeys.canLayout(graph);
   }

   public void doLayout(LayoutGraph graph) {
      int eq = LayoutFlags.flag;
      PartitionGrid cache = PartitionGrid.getPartitionGrid(graph);
      // Without a partition grid there is nothing to map, so the core layouter lays out the graph
      // unchanged.
      if (cache == null) {
         this.getCoreLayouter().doLayout(graph);
         if (eq == 0) {
            return;
         }
      }

      // Both providers are saved before anything under their keys is replaced, so the last two
      // statements of this method can put them back.
      this.originalStructure = graph.getDataProvider(PartitionGrid.PARTITION_GRID_DPKEY);
      this.partitionCellMap = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      if (!graph.isEmpty()) {
         if (cache.needsPlacement()) {
            cache.placeEdges(graph);
         }

         if (cache.needsRepositioning()) {
            cache.repositionPorts(graph);
         }

         // Runs when no node has a single cell of its own. The fallback keeps any cell the saved
         // provider gives a node, puts other non-group nodes into cell (0, 0) and leaves group
         // nodes without a cell, so groupNodes can still find an anchored column.
         if (this.checkNodesSimple(graph)) {
            final EndpointPairs cell0 = cache.createCellId(0, 0);
            final DataProvider node2IsGroupNodeMap = graph.getDataProvider(DpKeys.GROUP_DPKEY);
            AbstractPredicate predicate = new AbstractPredicate() {
               public Object getObject(Object entity) {
                  // Reads the saved field rather than the graph's provider, because the graph's
                  // entry under this key is this predicate itself once it is installed.
                  if (PartitionPlacer.this.partitionCellMap != null && PartitionPlacer.this.partitionCellMap.get(entity) != null) {
                     return PartitionPlacer.this.partitionCellMap.get(entity);
                  } else {
                     return node2IsGroupNodeMap == null || !node2IsGroupNodeMap.getBool(entity) ? cell0 : null;
                  }
               }
            };
            graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, predicate);
         }
      }

      // From here on, the graph's cell and grid providers describe the transformed grid that
      // getNewCache returns, not the source grid.
      PartitionGrid newCache = this.getNewCache(graph, cache);
      // Kept so that, if a parent-id provider existed, it can be restored at the end.
      // collectRootNodes may install its own provider under the same key.
      DataProvider nodeMapToRemove = graph.getDataProvider(DpKeys.PARENT_NODE_ID_DPKEY);
      NodeList roots = this.collectRootNodes(graph);
      // Spanning nodes stay hidden during the core layout. Afterwards they are sized from the
      // bounds of the cells they cover instead.
      GraphHider gs = new GraphHider(graph);
      gs.hide(roots);
      // If nodes remain, lanes are built from the anchored columns, laid out, and copied back to
      // the columns. If every node was hidden, columns and rows are just stacked at their minimum
      // sizes.
      if (graph.nodeCount() > 0) {
         this.groupNodes(newCache, graph);
         this.getCoreLayouter().doLayout(graph);
         // Must follow the core layout, since it reads the lane positions and widths that the
         // layout computed.
         this.assignGroupPositions(graph);
         if (eq != 0) {
            this.computeOffsets(newCache);
         }
      } else {
         this.computeOffsets(newCache);
      }

      gs.unhideAll();
      // hidden spanning nodes get the bounds of the cells they span
      DataProvider node2EndpointPairs = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      NodeCursor nc = roots.nodes();

      while(true) {
         if (nc.ok()) {
            Node node = nc.node();
            // Every collected root was added because its cell spans several cells, so this entry
            // is set and names target grid slots.
            EndpointPairs pairs = (EndpointPairs)node2EndpointPairs.get(node);
            // Starting from the extreme values, the min/max over all covered cells gives the union
            // box. For example, columns at 0 (width 100) and 100 (width 50) with a row at 20
            // (height 80) give location (0, 20) and size 150 by 80. These are target grid
            // coordinates, read before applyCoordinates maps anything back.
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            if (eq != 0) {
               break;
            }

            Iterator i = pairs.getCells().iterator();

            while(true) {
               if (i.hasNext()) {
                  EndpointPairs.Pair p = (EndpointPairs.Pair)i.next();
                  PortInfo column = p.column;
                  minX = Math.min(minX, column.getComputedPosition());
                  maxX = Math.max(maxX, column.getComputedPosition() + column.getComputedWidth());
                  PartitionRow row = p.row;
                  minY = Math.min(minY, row.getComputedPosition());
                  maxY = Math.max(maxY, row.getComputedPosition() + row.getComputedHeight());
                  if (eq != 0) {
                     break;
                  }

                  continue;
               }

               graph.setSize(node, maxX - minX, maxY - minY);
               graph.setLocation(node, minX, minY);
               nc.next();
               break;
            }

            if (eq == 0) {
               continue;
            }
         }

         nc = roots.nodes();
         break;
      }

      // Edges of the root nodes were hidden together with them during the core layout, so their
      // paths are reset here rather than left with stale bends.
      nodeLoop:
      while(nc.ok()) {
         EdgeCursor ec = nc.node().edges();

         while(true) {
            if (ec.ok()) {
               LayoutUtils.resetPath(graph, ec.edge());
               ec.next();
               if (eq == 0) {
                  continue;
               }
            } else {
               nc.next();
            }

            if (eq != 0) {
               break;
            }

            continue nodeLoop;
         }

         break;
      }

      // Runs while the graph still names the target grid, and before the providers are restored.
      // applyCoordinates reads the source grid from the saved field.
      this.applyCoordinates(graph);
      // Only a parent-id provider that existed before this call is put back.
      if (nodeMapToRemove != null) {
         graph.addDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, nodeMapToRemove);
      }

      // Restores the cell and grid providers that the fallback predicate and getNewCache replaced.
      graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, this.partitionCellMap);
      graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, this.originalStructure);
   }

   /**
    * Returns true when there is no cell provider, or when no node has a single, non-spanning cell;
    * nodes whose cell is null do not count. It returns false at the first single cell it finds.
    */
   private boolean checkNodesSimple(LayoutGraph targetGraph) {
      int eq = LayoutFlags.flag;
      DataProvider partitionProvider = targetGraph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      if (partitionProvider == null) {
         return true;
      }

      NodeCursor nc = targetGraph.nodes();

      while(nc.ok()) {
         EndpointPairs cell = (EndpointPairs)partitionProvider.get(nc.node());
         if (cell != null && !cell.isSpanning()) {
            return false;
         }

         nc.next();
         if (eq != 0) {
            break;
         }
      }

      return true;
   }

   /**
    * Copies computed positions and sizes from the target grid back onto the source grid, through
    * nodeSlotMap and slotToEdgeMap. Each mode undoes the slot mapping that getNewCache chose for
    * the same layoutMode and reversed values, so both maps must come from the current call.
    */
   private void applyCoordinates(LayoutGraph graph) {
      int eq = LayoutFlags.flag;
      // The source grid comes from the saved provider, because the graph's grid provider still
      // names the target grid at this point.
      PartitionGrid cache = (PartitionGrid)this.originalStructure.get(graph);
      Cursor cursor;
      // In mode 0, each source column takes the mapped column's width, and its position is the
      // mapped left edge, or the right edge when reversed. For example, a mapped column at 40 with
      // width 60 gives 40, or 100 when reversed. Rows copy position and height one to one.
      if (this.layoutMode == 0) {
         cursor = cache.getColumns().cursor();

         while(true) {
            boolean flag = false;
            int rowPhase;
            if (cursor.ok()) {
               PortInfo column = (PortInfo)cursor.current();
               PortInfo mappedColumn = (PortInfo)this.nodeSlotMap.get(column);
               flag = this.reversed;
               if (eq != 0) {
                  rowPhase = 1;
               } else {
                  if (flag) {
                     column.setComputedPosition(mappedColumn.getComputedPosition() + mappedColumn.getComputedWidth());
                     if (eq != 0) {
                        column.setComputedPosition(mappedColumn.getComputedPosition());
                     }
                  } else {
                     column.setComputedPosition(mappedColumn.getComputedPosition());
                  }

                  column.setComputedWidth(mappedColumn.getComputedWidth());
                  cursor.next();
                  if (eq == 0) {
                     continue;
                  }

                  cursor = cache.getRows().cursor();
                  rowPhase = 0;
               }
            } else {
               cursor = cache.getRows().cursor();
               rowPhase = 0;
            }

            // The row phase alternates: phase 0 tests the cursor, and phase 1 copies one row and
            // advances. The method returns once the row cursor is exhausted.
            while(true) {
               if (rowPhase != 0) {
                  if (!flag) {
                     return;
                  }

                  PartitionRow row = (PartitionRow)cursor.current();
                  PartitionRow mappedRow = (PartitionRow)this.slotToEdgeMap.get(row);
                  row.setComputedPosition(mappedRow.getComputedPosition());
                  row.setComputedHeight(mappedRow.getComputedHeight());
                  cursor.next();
                  if (eq != 0) {
                     break;
                  }

                  rowPhase = 0;
               } else {
                  flag = cursor.ok();
                  rowPhase = 1;
               }
            }

            break;
         }
      }

      // Mode 1 swaps the axes back. A source column takes the position and height of the target
      // row it became. A source row takes its target column's width as height, positioned at the
      // column's right edge, or its left edge when reversed.
      if (this.layoutMode == 1) {
         cursor = cache.getColumns().cursor();

         while(true) {
            if (cursor.ok()) {
               PortInfo column = (PortInfo)cursor.current();
               PartitionRow mappedRow = (PartitionRow)this.nodeSlotMap.get(column);
               column.setComputedPosition(mappedRow.getComputedPosition());
               column.setComputedWidth(mappedRow.getComputedHeight());
               cursor.next();
               if (eq != 0) {
                  break;
               }

               continue;
            }

            cursor = cache.getRows().cursor();
            break;
         }

         do {
            if (!cursor.ok()) {
               return;
            }

            PartitionRow row = (PartitionRow)cursor.current();
            PortInfo mappedColumn = (PortInfo)this.slotToEdgeMap.get(row);
            if (this.reversed) {
               row.setComputedPosition(mappedColumn.getComputedPosition());
               if (eq != 0) {
                  row.setComputedPosition(mappedColumn.getComputedPosition() + mappedColumn.getComputedWidth());
               }
            } else {
               row.setComputedPosition(mappedColumn.getComputedPosition() + mappedColumn.getComputedWidth());
            }

            row.setComputedHeight(mappedColumn.getComputedWidth());
            cursor.next();
         } while(eq == 0);
      }

      // Mode 3 also swaps the axes. Columns take the far edge (position plus height) of their
      // target row. Rows take the left edge of their target column, or its right edge when
      // reversed, with the column width as height.
      if (this.layoutMode == 3) {
         cursor = cache.getColumns().cursor();

         while(true) {
            if (cursor.ok()) {
               PortInfo column = (PortInfo)cursor.current();
               PartitionRow mappedRow = (PartitionRow)this.nodeSlotMap.get(column);
               column.setComputedPosition(mappedRow.getComputedPosition() + mappedRow.getComputedHeight());
               column.setComputedWidth(mappedRow.getComputedHeight());
               cursor.next();
               if (eq != 0) {
                  break;
               }

               continue;
            }

            cursor = cache.getRows().cursor();
            break;
         }

         do {
            if (!cursor.ok()) {
               return;
            }

            PartitionRow row = (PartitionRow)cursor.current();
            PortInfo mappedColumn = (PortInfo)this.slotToEdgeMap.get(row);
            if (this.reversed) {
               row.setComputedPosition(mappedColumn.getComputedPosition() + mappedColumn.getComputedWidth());
               if (eq != 0) {
                  row.setComputedPosition(mappedColumn.getComputedPosition());
               }
            } else {
               row.setComputedPosition(mappedColumn.getComputedPosition());
            }

            row.setComputedHeight(mappedColumn.getComputedWidth());
            cursor.next();
         } while(eq == 0);
      }

      // Mode 2 keeps the axes. Columns take the mapped column's right edge, or its left edge when
      // reversed, and keep its width. Each row takes the far edge (position plus height) of its
      // mapped row.
      if (this.layoutMode == 2) {
         cursor = cache.getColumns().cursor();
         boolean flag = false;
         int rowPhase;

         while(true) {
            if (cursor.ok()) {
               PortInfo column = (PortInfo)cursor.current();
               PortInfo mappedColumn = (PortInfo)this.nodeSlotMap.get(column);
               flag = this.reversed;
               if (eq != 0) {
                  rowPhase = 1;
                  break;
               }

               if (flag) {
                  column.setComputedPosition(mappedColumn.getComputedPosition());
                  if (eq != 0) {
                     column.setComputedPosition(mappedColumn.getComputedPosition() + mappedColumn.getComputedWidth());
                  }
               } else {
                  column.setComputedPosition(mappedColumn.getComputedPosition() + mappedColumn.getComputedWidth());
               }

               column.setComputedWidth(mappedColumn.getComputedWidth());
               cursor.next();
               if (eq == 0) {
                  continue;
               }
            }

            cursor = cache.getRows().cursor();
            rowPhase = 0;
            break;
         }

         while(true) {
            if (rowPhase != 0) {
               if (!flag) {
                  return;
               }

               PartitionRow row = (PartitionRow)cursor.current();
               PartitionRow mappedRow = (PartitionRow)this.slotToEdgeMap.get(row);
               row.setComputedPosition(mappedRow.getComputedPosition() + mappedRow.getComputedHeight());
               row.setComputedHeight(mappedRow.getComputedHeight());
               cursor.next();
               if (eq != 0) {
                  return;
               }

               rowPhase = 0;
            } else {
               flag = cursor.ok();
               rowPhase = 1;
            }
         }
      }

   }

   /**
    * Turns the lane bounds computed by the core layouter into bounds for the columns of the
    * current grid. It relies on nodeToGroup, groupToNodes, trailingNodes and lastGroupNode from
    * the groupNodes call that preceded the layout.
    */
   private void assignGroupPositions(LayoutGraph graph) {
      int eq = LayoutFlags.flag;
      PartitionGrid cache = PartitionGrid.getPartitionGrid(graph);
      if (cache == null) {
         return;
      }
      // The lane map installed by groupNodes is removed. The key stays empty unless a provider was
      // there before.
      graph.removeDataProvider(this.partitionKey);
      if (this.previousPartitions != null) {
         graph.addDataProvider(this.partitionKey, this.previousPartitions);
      }

      LinkedItemList nodes = cache.getColumns();
      if (nodes != null) {
         Iterator i = nodes.iterator();

         LinkedItemList trail;
         while(true) {
            if (i.hasNext()) {
               PortInfo node = (PortInfo)i.next();
               SortKey key = (SortKey)this.nodeToGroup.get(node);
               // Only anchored columns have a key. Unanchored ones are placed together with the
               // anchored column that follows them, or as trailing columns.
               if (key == null) {
                  continue;
               }

               // For example, a lane at 100 with width 200, whose leading columns have minimum
               // widths 30 and 20, places them at 100 and 130. The anchored column then sits at
               // 150 with width 150.
               double pos = key.getComputedLanePosition();
               double th = 0.0;
               // groupNodes stores a list for every key it creates. When the list is empty, the
               // anchored column starts at the lane position and takes the whole lane width.
               LinkedItemList members = (LinkedItemList)this.groupToNodes.get(key);
               trail = members;
               if (eq != 0) {
                  break;
               }

               placement: {
                  // columns without own lane node are packed in front of the lane's column
                  if (trail != null) {
                     Cursor cursor = members.cursor();

                     do {
                        if (!cursor.ok()) {
                           break;
                        }

                        PortInfo n = (PortInfo)cursor.current();
                        n.setComputedPosition(pos);
                        // Leading columns get exactly their minimum width. th sums these widths,
                        // so the anchored column receives what is left of the lane.
                        n.setComputedWidth(n.getMinimumWidth());
                        th += n.getComputedWidth();
                        pos += n.getComputedWidth();
                        cursor.next();
                        if (eq != 0) {
                           break placement;
                        }
                     } while(eq == 0);
                  }

                  node.setComputedPosition(pos);
                  node.setComputedWidth(key.getComputedLaneWidth() - th);
               }

               if (eq == 0) {
                  continue;
               }
            }

            trail = this.trailingNodes;
            break;
         }

         if (trail != null) {
            // trailing columns are packed backwards from the end of the last lane's column
            double pos = this.lastGroupNode.getComputedPosition() + this.lastGroupNode.getComputedWidth();
            this.trailingNodes.reverse();
            Cursor cursor = this.trailingNodes.cursor();

            while(cursor.ok()) {
               PortInfo mi = (PortInfo)cursor.current();
               pos -= mi.getMinimumWidth();
               mi.setComputedPosition(pos);
               mi.setComputedWidth(mi.getMinimumWidth());
               cursor.next();
               if (eq != 0) {
                  return;
               }

               if (eq != 0) {
                  break;
               }
            }

            this.lastGroupNode.setComputedWidth(pos - this.lastGroupNode.getComputedPosition());
            return;
         }

         return;
      }

   }

   /**
    * Fallback for when no node is left for the core layouter. Columns are placed side by side from
    * 0 at their minimum widths, and rows are stacked from 0 at their minimum heights. For example,
    * column widths 30 and 50 give positions 0 and 30, and row heights 20 and 40 give 0 and 20.
    */
   private void computeOffsets(PartitionGrid cache) {
      int eq = LayoutFlags.flag;
      double pos = 0.0;
      int i = 0;
      double offset;

      while(true) {
         if (i < cache.getColumns().size()) {
            PortInfo node = cache.getColumn(i);
            node.setComputedPosition(pos);
            node.setComputedWidth(node.getMinimumWidth());
            offset = pos + node.getComputedWidth();
            if (eq != 0) {
               break;
            }

            pos = offset;
            ++i;
            continue;
         }

         // offset is reset, so the rows start at 0 regardless of the total column width.
         offset = 0.0;
         break;
      }

      for(int r = 0; r < cache.getRows().size(); ++r) {
         PartitionRow slot = cache.getRow(r);
         slot.setComputedPosition(offset);
         slot.setComputedHeight(slot.getMinimumHeight());
         offset += slot.getComputedHeight();
         if (eq != 0) {
            break;
         }
      }

   }

   /**
    * Collects the nodes whose cell spans several cells; these are hidden during the core layout.
    * For every other node, it records the id of a chosen ancestor under the parent-id key, so
    * spanning group nodes are skipped in the hierarchy. Returns an empty list and installs nothing
    * when the graph is not grouped or has no cell provider.
    */
   private NodeList collectRootNodes(LayoutGraph graph) {
      int eq = LayoutFlags.flag;
      NodeList subgraphRoots = new NodeList();
      if (LayoutContext.isGrouped(graph)) {
         DataProvider nodeIds = graph.getDataProvider(DpKeys.NODE_ID_DPKEY);
         LayoutContext grouping = new LayoutContext(graph);
         DataProvider nodeToCellMap = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
         if (nodeToCellMap != null) {
            NodeMap node2subgraphRootMap = GraphFactory.createNodeMap();
            NodeCursor nc = graph.nodes();

            while(true) {
               boolean ok = nc.ok();

               nodeLoop:
               while(true) {
                  if (ok) {
                     Node node = nc.node();
                     EndpointPairs nodeCell = (EndpointPairs)nodeToCellMap.get(node);
                     if (eq != 0) {
                        return subgraphRoots;
                     }

                     if (nodeCell == null || !nodeCell.isSpanning()) {
                        // the nearest ancestor that does not span several cells becomes the parent
                        Node root = grouping.getParent(node);
                        EndpointPairs ancestorCell = (EndpointPairs)nodeToCellMap.get(root);

                        // The climb also stops at an ancestor that has no cell at all, and that
                        // ancestor is kept.
                        while(ancestorCell != null) {
                           ok = ancestorCell.isSpanning();
                           if (eq != 0) {
                              continue nodeLoop;
                           }

                           if (!ok) {
                              break;
                           }

                           root = grouping.getParent(root);
                           ancestorCell = (EndpointPairs)nodeToCellMap.get(root);
                           if (eq != 0) {
                              break;
                           }
                        }

                        // Stores the ancestor's id when the node-id provider gives one, and the
                        // ancestor node itself otherwise.
                        node2subgraphRootMap.set(node, nodeIds != null && nodeIds.get(root) != null ? nodeIds.get(root) : root);
                        if (eq != 0) {
                           subgraphRoots.add(node);
                        }
                     } else {
                        subgraphRoots.add(node);
                     }

                     nc.next();
                     if (eq == 0) {
                        break;
                     }
                  }

                  // Installed only after every node has been visited. It replaces any provider
                  // under this key, which doLayout saved beforehand.
                  graph.addDataProvider(DpKeys.PARENT_NODE_ID_DPKEY, node2subgraphRootMap);
                  return subgraphRoots;
               }
            }
         }
      }

      return subgraphRoots;
   }

   /**
    * Builds one lane descriptor per anchored column, meaning a column that holds at least one node
    * with a single cell. It registers these descriptors per node under partitionKey for the core
    * layouter. Unanchored columns widen the lane of the next anchored column on its left; those
    * after the last anchored column widen that column's lane on its right.
    */
   private void groupNodes(PartitionGrid sourceCache, LayoutGraph graph) {
      int eq = LayoutFlags.flag;
      this.nodeToGroup = new HashMap();
      this.groupToNodes = new HashMap();
      PartitionPlacer.GroupRegistry registry = new PartitionPlacer.GroupRegistry();
      this.trailingNodes = null;
      HashSet anchorNodes = new HashSet();
      // null is a member of the set, so a null column counts as anchored.
      anchorNodes.add(null);
      DataProvider nodeToCellMap = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      NodeCursor nc = graph.nodes();

      while(nc.ok()) {
         EndpointPairs nodeCell = (EndpointPairs)nodeToCellMap.get(nc.node());
         if (nodeCell != null && !nodeCell.isSpanning()) {
            anchorNodes.add(nodeCell.getColumn());
         }

         nc.next();
         if (eq != 0) {
            break;
         }
      }

      LinkedItemList nodes = sourceCache.getColumns();
      if (nodes != null && !nodes.isEmpty()) {
         // Columns are walked in sorted order. A run of unanchored columns is tied to the anchored
         // column that ends it.
         Collections.sort(nodes);
         Iterator i = nodes.iterator();

         while(i.hasNext()) {
            // Each pass collects one run of unanchored columns. The run ends at the next anchored
            // column or at the end of the list, and inset sums their minimum widths.
            LinkedItemList trail = new LinkedItemList();
            double inset = 0.0;
            if (eq != 0) {
               return;
            }

            PortInfo node = (PortInfo)i.next();
            boolean hasNext;

            while(true) {
               if (!anchorNodes.contains(node)) {
                  inset += node.getMinimumWidth();
                  trail.add(node);
                  hasNext = i.hasNext();
                  if (eq != 0) {
                     break;
                  }

                  if (hasNext) {
                     node = (PortInfo)i.next();
                     if (eq == 0) {
                        continue;
                     }
                  }
               }

               hasNext = anchorNodes.contains(node);
               break;
            }

            // For example, with columns A (unanchored, width 30), B (anchored, minimum 50) and C
            // (unanchored, width 20), B's lane gets left inset +30 and minimum width 80. C then
            // becomes trailing, adding +20 to the right inset and raising the minimum width to
            // 100.
            if (hasNext) {
               // columns without own lane node widen the lane of the next anchored column
               SortKey key = registry.createGroup(node);
               // Adding the run's width to both the inset and the minimum lane width keeps room
               // inside the lane for the columns that assignGroupPositions packs there.
               key.setLeftLaneInset(key.getLeftLaneInset() + inset);
               key.setMinimumLaneWidth(key.getMinimumLaneWidth() + inset);
               this.groupToNodes.put(key, trail);
               this.nodeToGroup.put(node, key);
               this.lastGroupNode = node;
               if (eq == 0) {
                  continue;
               }
            }

            // Reached only when a run of unanchored columns lasts to the end of the list. They
            // become the trailing columns, and lastGroupNode must already have been set by an
            // anchored column earlier in this loop.
            this.trailingNodes = trail;
            SortKey tk = (SortKey)this.nodeToGroup.get(this.lastGroupNode);
            tk.setRightLaneInset(tk.getRightLaneInset() + inset);
            tk.setMinimumLaneWidth(tk.getMinimumLaneWidth() + inset);
            if (eq != 0) {
               break;
            }
         }

         // Each node with a single cell gets the descriptor of its column's lane. Nodes with no
         // cell or a spanning cell get no entry.
         NodeMap node2ClusterMap = GraphFactory.createNodeMap();
         NodeCursor cursor = graph.nodes();

         while(true) {
            if (cursor.ok()) {
               Node node0 = cursor.node();
               EndpointPairs nodeCell = (EndpointPairs)nodeToCellMap.get(node0);
               if (eq != 0) {
                  break;
               }

               if (nodeCell != null && !nodeCell.isSpanning()) {
                  node2ClusterMap.set(node0, (SortKey)this.nodeToGroup.get(nodeCell.getColumn()));
               }

               cursor.next();
               if (eq == 0) {
                  continue;
               }
            }

            // The provider currently under partitionKey is saved before it is replaced, so
            // assignGroupPositions can restore it.
            this.previousPartitions = graph.getDataProvider(this.partitionKey);
            break;
         }

         graph.addDataProvider(this.partitionKey, node2ClusterMap);
         return;
      }
   }

   /**
    * Reads the layout mode and reversed flag from the source grid and builds a target grid,
    * copying the settings of each row and column into its mapped place. It then re-expresses each
    * node's cell in target slots. The new cell map and a constant provider for the target grid
    * replace the providers that doLayout saved, and nodes without a cell get no entry.
    */
   private PartitionGrid getNewCache(LayoutGraph graph, PartitionGrid sourceCache) {
      int eq = LayoutFlags.flag;
      this.layoutMode = sourceCache.getLayoutMode(graph);
      this.reversed = sourceCache.isReversed(graph);
      this.slotToEdgeMap = new HashMap();
      this.nodeSlotMap = new HashMap();
      DataProvider nodeToCellMap = graph.getDataProvider(PartitionGrid.PARTITION_CELL_DPKEY);
      PartitionGrid targetCache = null;
      NodeMap node2EndpointPairsMap = GraphFactory.createNodeMap();
      // Mode 0 keeps rows and columns. When reversed, column i goes to lastColumn - i with its
      // left and right insets swapped. For example, with 3 columns, index 0 maps to 2 and its left
      // inset becomes the target's right inset.
      if (this.layoutMode == 0) {
         int lastColumn = sourceCache.getColumns().size() - 1;
         targetCache = new PartitionGrid(sourceCache.getRows().size(), sourceCache.getColumns().size());
         Cursor cursor = sourceCache.getColumns().cursor();

         while(true) {
            boolean flag = false;
            int rowPhase;
            if (cursor.ok()) {
               PortInfo column = (PortInfo)cursor.current();
               flag = this.reversed;
               if (eq != 0) {
                  rowPhase = 1;
               } else {
                  PortInfo mappedColumn;
                  if (flag) {
                     mappedColumn = targetCache.getColumn(lastColumn - column.getIndex());
                     mappedColumn.setRightInset(column.getLeftInset());
                     mappedColumn.setLeftInset(column.getRightInset());
                     if (eq != 0) {
                        mappedColumn = targetCache.getColumn(column.getIndex());
                        mappedColumn.setRightInset(column.getRightInset());
                        mappedColumn.setLeftInset(column.getLeftInset());
                     }
                  } else {
                     mappedColumn = targetCache.getColumn(column.getIndex());
                     mappedColumn.setRightInset(column.getRightInset());
                     mappedColumn.setLeftInset(column.getLeftInset());
                  }

                  mappedColumn.setIndexFixed(column.isIndexFixed());
                  mappedColumn.setMinimumWidth(column.getMinimumWidth());
                  mappedColumn.setTightness(column.getTightness());
                  this.nodeSlotMap.put(column, mappedColumn);
                  cursor.next();
                  if (eq == 0) {
                     continue;
                  }

                  cursor = sourceCache.getRows().cursor();
                  rowPhase = 0;
               }
            } else {
               cursor = sourceCache.getRows().cursor();
               rowPhase = 0;
            }

            // Rows are copied one to one after all the columns. Then every node cell is rebuilt
            // from the mapped slots, which requires both maps to be complete.
            while(true) {
               if (rowPhase != 0) {
                  if (flag) {
                     PartitionRow row = (PartitionRow)cursor.current();
                     PartitionRow mappedRow = targetCache.getRow(row.getIndex());
                     mappedRow.setIndexFixed(row.isIndexFixed());
                     mappedRow.setMinimumHeight(row.getMinimumHeight());
                     mappedRow.setTopInset(row.getTopInset());
                     mappedRow.setBottomInset(row.getBottomInset());
                     mappedRow.setTightness(row.getTightness());
                     this.slotToEdgeMap.put(row, mappedRow);
                     cursor.next();
                     if (eq != 0) {
                        return targetCache;
                     }

                     rowPhase = 0;
                     continue;
                  }

                  NodeCursor nc = graph.nodes();

                  nodeLoop:
                  while(nc.ok()) {
                     Node node = nc.node();
                     EndpointPairs nodeCell = (EndpointPairs)nodeToCellMap.get(node);
                     if (eq != 0) {
                        return targetCache;
                     }

                     // A spanning cell is rebuilt pair by pair from the mapped row and column, so
                     // the target span covers the same cells. A single cell maps its one row and
                     // one column.
                     if (nodeCell != null) {
                        if (nodeCell.isSpanning()) {
                           LinkedItemList rows = new LinkedItemList();
                           LinkedItemList columns = new LinkedItemList();
                           Iterator pi = nodeCell.getCells().iterator();

                           while(pi.hasNext()) {
                              EndpointPairs.Pair pair = (EndpointPairs.Pair)pi.next();
                              rows.add((PartitionRow)this.slotToEdgeMap.get(pair.row));
                              columns.add((PortInfo)this.nodeSlotMap.get(pair.column));
                              if (eq != 0) {
                                 continue nodeLoop;
                              }

                              if (eq != 0) {
                                 break;
                              }
                           }

                           node2EndpointPairsMap.set(node, targetCache.createCellSpanId(rows, columns));
                           if (eq != 0) {
                              node2EndpointPairsMap.set(node, targetCache.createCellId((PartitionRow)this.slotToEdgeMap.get(nodeCell.getRow()), (PortInfo)this.nodeSlotMap.get(nodeCell.getColumn())));
                           }
                        } else {
                           node2EndpointPairsMap.set(node, targetCache.createCellId((PartitionRow)this.slotToEdgeMap.get(nodeCell.getRow()), (PortInfo)this.nodeSlotMap.get(nodeCell.getColumn())));
                        }
                     }

                     nc.next();
                  }

                  break;
               }

               flag = cursor.ok();
               rowPhase = 1;
            }

            break;
         }
      } else if (this.layoutMode == 1) {
         targetCache = new PartitionGrid(sourceCache.getColumns().size(), sourceCache.getRows().size());
         Cursor cursor = sourceCache.getColumns().cursor();

         while(cursor.ok()) {
            PortInfo column = (PortInfo)cursor.current();
            PartitionRow mappedRow = targetCache.getRow(column.getIndex());
            mappedRow.setIndexFixed(column.isIndexFixed());
            mappedRow.setMinimumHeight(column.getMinimumWidth());
            mappedRow.setTopInset(column.getLeftInset());
            mappedRow.setBottomInset(column.getRightInset());
            mappedRow.setTightness(column.getTightness());
            this.nodeSlotMap.put(column, mappedRow);
            cursor.next();
            if (eq != 0) {
               return targetCache;
            }

            if (eq != 0) {
               break;
            }
         }

         int lastRow = sourceCache.getRows().size() - 1;
         Cursor rowCursor = sourceCache.getRows().cursor();

         while(rowCursor.ok()) {
            PartitionRow row = (PartitionRow)rowCursor.current();
            if (eq != 0) {
               return targetCache;
            }

            PortInfo mappedColumn;
            if (this.reversed) {
               mappedColumn = targetCache.getColumn(row.getIndex());
               mappedColumn.setRightInset(row.getBottomInset());
               mappedColumn.setLeftInset(row.getTopInset());
            } else {
               mappedColumn = targetCache.getColumn(lastRow - row.getIndex());
               mappedColumn.setRightInset(row.getTopInset());
               mappedColumn.setLeftInset(row.getBottomInset());
            }

            mappedColumn.setIndexFixed(row.isIndexFixed());
            mappedColumn.setMinimumWidth(row.getMinimumHeight());
            mappedColumn.setTightness(row.getTightness());
            this.slotToEdgeMap.put(row, mappedColumn);
            rowCursor.next();
            if (eq != 0) {
               break;
            }
         }

         NodeCursor nc = graph.nodes();

         nodeLoop:
         while(nc.ok()) {
            Node n = nc.node();
            EndpointPairs nodeCell = (EndpointPairs)nodeToCellMap.get(n);
            if (eq != 0) {
               return targetCache;
            }

            // Target cells take the row produced from the source column and the column produced
            // from the source row.
            if (nodeCell != null) {
               if (nodeCell.isSpanning()) {
                  LinkedItemList sourceSlots = new LinkedItemList();
                  LinkedItemList targetSlots = new LinkedItemList();
                  Iterator pairs = nodeCell.getCells().iterator();

                  while(pairs.hasNext()) {
                     EndpointPairs.Pair pair = (EndpointPairs.Pair)pairs.next();
                     sourceSlots.add((PartitionRow)this.nodeSlotMap.get(pair.column));
                     targetSlots.add((PortInfo)this.slotToEdgeMap.get(pair.row));
                     if (eq != 0) {
                        continue nodeLoop;
                     }

                     if (eq != 0) {
                        break;
                     }
                  }

                  node2EndpointPairsMap.set(n, targetCache.createCellSpanId(sourceSlots, targetSlots));
                  if (eq != 0) {
                     node2EndpointPairsMap.set(n, targetCache.createCellId((PartitionRow)this.nodeSlotMap.get(nodeCell.getColumn()), (PortInfo)this.slotToEdgeMap.get(nodeCell.getRow())));
                  }
               } else {
                  node2EndpointPairsMap.set(n, targetCache.createCellId((PartitionRow)this.nodeSlotMap.get(nodeCell.getColumn()), (PortInfo)this.slotToEdgeMap.get(nodeCell.getRow())));
               }
            }

            nc.next();
         }
      } else if (this.layoutMode == 3) {
         targetCache = new PartitionGrid(sourceCache.getColumns().size(), sourceCache.getRows().size());
         int lastColumn = sourceCache.getColumns().size() - 1;
         Cursor cursor = sourceCache.getColumns().cursor();

         while(cursor.ok()) {
            PortInfo column = (PortInfo)cursor.current();
            PartitionRow mappedRow = targetCache.getRow(lastColumn - column.getIndex());
            mappedRow.setIndexFixed(column.isIndexFixed());
            mappedRow.setMinimumHeight(column.getMinimumWidth());
            mappedRow.setTopInset(column.getRightInset());
            mappedRow.setBottomInset(column.getLeftInset());
            mappedRow.setTightness(column.getTightness());
            this.nodeSlotMap.put(column, mappedRow);
            cursor.next();
            if (eq != 0) {
               return targetCache;
            }

            if (eq != 0) {
               break;
            }
         }

         int lastRow = sourceCache.getRows().size() - 1;
         Cursor rowCursor = sourceCache.getRows().cursor();

         while(rowCursor.ok()) {
            PartitionRow port = (PartitionRow)rowCursor.current();
            if (eq != 0) {
               return targetCache;
            }

            PortInfo pi;
            if (this.reversed) {
               pi = targetCache.getColumn(lastRow - port.getIndex());
               pi.setRightInset(port.getTopInset());
               pi.setLeftInset(port.getBottomInset());
               if (eq != 0) {
                  pi = targetCache.getColumn(port.getIndex());
                  pi.setRightInset(port.getBottomInset());
                  pi.setLeftInset(port.getTopInset());
               }
            } else {
               pi = targetCache.getColumn(port.getIndex());
               pi.setRightInset(port.getBottomInset());
               pi.setLeftInset(port.getTopInset());
            }

            pi.setIndexFixed(port.isIndexFixed());
            pi.setMinimumWidth(port.getMinimumHeight());
            pi.setTightness(port.getTightness());
            this.slotToEdgeMap.put(port, pi);
            rowCursor.next();
            if (eq != 0) {
               break;
            }
         }

         NodeCursor ec = graph.nodes();

         nodeLoop:
         while(ec.ok()) {
            Node n = ec.node();
            EndpointPairs nodeCell = (EndpointPairs)nodeToCellMap.get(n);
            if (eq != 0) {
               return targetCache;
            }

            if (nodeCell != null) {
               if (nodeCell.isSpanning()) {
                  LinkedItemList sourceSlots = new LinkedItemList();
                  LinkedItemList targetSlots = new LinkedItemList();
                  Iterator pairs = nodeCell.getCells().iterator();

                  while(pairs.hasNext()) {
                     EndpointPairs.Pair pair = (EndpointPairs.Pair)pairs.next();
                     sourceSlots.add((PartitionRow)this.nodeSlotMap.get(pair.column));
                     targetSlots.add((PortInfo)this.slotToEdgeMap.get(pair.row));
                     if (eq != 0) {
                        continue nodeLoop;
                     }

                     if (eq != 0) {
                        break;
                     }
                  }

                  node2EndpointPairsMap.set(n, targetCache.createCellSpanId(sourceSlots, targetSlots));
                  if (eq != 0) {
                     node2EndpointPairsMap.set(n, targetCache.createCellId((PartitionRow)this.nodeSlotMap.get(nodeCell.getColumn()), (PortInfo)this.slotToEdgeMap.get(nodeCell.getRow())));
                  }
               } else {
                  node2EndpointPairsMap.set(n, targetCache.createCellId((PartitionRow)this.nodeSlotMap.get(nodeCell.getColumn()), (PortInfo)this.slotToEdgeMap.get(nodeCell.getRow())));
               }
            }

            ec.next();
         }
      } else if (this.layoutMode == 2) {
         targetCache = new PartitionGrid(sourceCache.getRows().size(), sourceCache.getColumns().size());
         int lastColumn = sourceCache.getColumns().size() - 1;
         Cursor cursor = sourceCache.getColumns().cursor();
         // holds the mirroring flag while columns are copied, then the last row index
         int lastRowIndex;

         while(true) {
            if (cursor.ok()) {
               PortInfo column = (PortInfo)cursor.current();
               lastRowIndex = this.reversed ? 1 : 0;
               if (eq != 0) {
                  break;
               }

               PortInfo pi;
               if (lastRowIndex != 0) {
                  pi = targetCache.getColumn(column.getIndex());
                  pi.setRightInset(column.getRightInset());
                  pi.setLeftInset(column.getLeftInset());
               } else {
                  pi = targetCache.getColumn(lastColumn - column.getIndex());
                  pi.setRightInset(column.getLeftInset());
                  pi.setLeftInset(column.getRightInset());
               }

               pi.setIndexFixed(column.isIndexFixed());
               pi.setMinimumWidth(column.getMinimumWidth());
               pi.setTightness(column.getTightness());
               this.nodeSlotMap.put(column, pi);
               cursor.next();
               if (eq == 0) {
                  continue;
               }
            }

            lastRowIndex = sourceCache.getRows().size() - 1;
            break;
         }

         int lastRow = lastRowIndex;
         Cursor edgeCursor = sourceCache.getRows().cursor();

         while(edgeCursor.ok()) {
            PartitionRow row = (PartitionRow)edgeCursor.current();
            PartitionRow mappedRow = targetCache.getRow(lastRow - row.getIndex());
            mappedRow.setIndexFixed(row.isIndexFixed());
            mappedRow.setMinimumHeight(row.getMinimumHeight());
            mappedRow.setTopInset(row.getBottomInset());
            mappedRow.setBottomInset(row.getTopInset());
            mappedRow.setTightness(row.getTightness());
            this.slotToEdgeMap.put(row, mappedRow);
            edgeCursor.next();
            if (eq != 0) {
               return targetCache;
            }

            if (eq != 0) {
               break;
            }
         }

         NodeCursor nc3 = graph.nodes();

         nodeLoop:
         do {
            if (!nc3.ok()) {
               break;
            }

            Node node1 = nc3.node();
            EndpointPairs nodeCell1 = (EndpointPairs)nodeToCellMap.get(node1);
            if (eq != 0) {
               return targetCache;
            }

            if (nodeCell1 != null) {
               if (nodeCell1.isSpanning()) {
                  LinkedItemList rows = new LinkedItemList();
                  LinkedItemList columns = new LinkedItemList();
                  Iterator edgeInfos = nodeCell1.getCells().iterator();

                  while(edgeInfos.hasNext()) {
                     EndpointPairs.Pair pair = (EndpointPairs.Pair)edgeInfos.next();
                     rows.add((PartitionRow)this.slotToEdgeMap.get(pair.row));
                     columns.add((PortInfo)this.nodeSlotMap.get(pair.column));
                     if (eq != 0) {
                        continue nodeLoop;
                     }

                     if (eq != 0) {
                        break;
                     }
                  }

                  node2EndpointPairsMap.set(node1, targetCache.createCellSpanId(rows, columns));
                  if (eq != 0) {
                     node2EndpointPairsMap.set(node1, targetCache.createCellId((PartitionRow)this.slotToEdgeMap.get(nodeCell1.getRow()), (PortInfo)this.nodeSlotMap.get(nodeCell1.getColumn())));
                  }
               } else {
                  node2EndpointPairsMap.set(node1, targetCache.createCellId((PartitionRow)this.slotToEdgeMap.get(nodeCell1.getRow()), (PortInfo)this.nodeSlotMap.get(nodeCell1.getColumn())));
               }
            }

            nc3.next();
         } while(eq == 0);
      }

      // These replace the providers that doLayout saved, and doLayout puts the originals back at
      // its end.
      graph.addDataProvider(PartitionGrid.PARTITION_CELL_DPKEY, node2EndpointPairsMap);
      graph.addDataProvider(PartitionGrid.PARTITION_GRID_DPKEY, DataFactory.constant(targetCache));
      return targetCache;
   }

   /**
    * Creates lane descriptors for groupNodes, numbered in creation order, and keeps them in a
    * list.
    */
   private static final class GroupRegistry {
      private final ArrayList groups = new ArrayList();
      private final Collection groupsView;

      GroupRegistry() {
         super();
         this.groupsView = Collections.unmodifiableCollection(this.groups);
      }

      /**
       * The id is the number of descriptors created so far, so ids run 0, 1, 2 and so on. Each
       * descriptor is fixed in place and starts with the column's minimum width, insets and
       * tightness, which groupNodes then widens.
       */
      SortKey createGroup(PortInfo column) {
         SortKey descriptor = new SortKey(new Integer(this.groups.size()));
         this.groups.add(descriptor);
         descriptor.setIndexFixed(true);
         descriptor.setMinimumLaneWidth(column.getMinimumWidth());
         descriptor.setLeftLaneInset(column.getLeftInset());
         descriptor.setRightLaneInset(column.getRightInset());
         descriptor.setLaneTightness(column.getTightness());
         return descriptor;
      }

      /**
       * Returns a read-only view of the list rather than a copy, so descriptors created later show
       * up in it.
       */
      Collection getGroupsView() {
         return this.groupsView;
      }
   }
}
