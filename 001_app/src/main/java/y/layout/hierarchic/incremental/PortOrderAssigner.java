package y.layout.hierarchic.incremental;

import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.LayoutGraph;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

// Sorts the nodes of every layer from left to right according to the ranks
// of their sort keys.
public class PortOrderAssigner {
  private boolean enabled = false;
  private SortKey[] portsByIndex = null;


  public PortOrderAssigner() {
  }

  // Sorts the nodes of every layer from left to right according to the ranks
  // of their sort keys. Nodes without a sort key stay next to their left
  // neighbour.
  public void assignPortOrder(LayoutGraph graph, LayerList layers, LayoutContext context) {
    int flag = LayoutFlags.FLAG;
    if (!enabled) {
      return;
    }

    // Here we store the mapping from node ids to port ids.
    final int[] sortIds = new int[graph.nodeCount()];

    // Create a simple Comparator that relies on the numeric port ids only.
    Comparator comparator = new Comparator() {
      public int compare(Object obj0, Object obj1) {
        // Ranks are small non-negative indices or -1, so the subtraction cannot overflow.
        return sortIds[((Node)obj0).index()] - sortIds[((Node)obj1).index()];
      }
    };
    {
      // Calculate a temporary mapping from node ids to port ids.
      // If a node has a sort key then its rank is used, otherwise -1.
      NodeCursor nc = graph.nodes();
      while (nc.ok()) {
        Node n = nc.node();
        SortKey key = context.getInfo(n).getSortKey();
        if (key != null) {
          sortIds[n.index()] = key.getRank();
          if (flag != 0) sortIds[n.index()] = -1;
        } else
          sortIds[n.index()] = -1;
        nc.next();
        if (flag != 0) break;
      }
    }

    // Reused across layers and only grown, so it may be longer than the current layer; sorting is
    // bounded by bc.
    Node[] buffer = null;

    for (int i = 0; i < layers.size(); ++i) {
      LayoutGraphContext lgc = layers.getLayer(i);
      ListCell last = lgc.getNodes().lastNode();
      {
        // Check whether we need to sort this layer.
        boolean modified = false;
        ListCell sc = lgc.getNodes().firstNode();
        // Each ranked node is compared with the nearest ranked node to its left; unranked nodes
        // in between are skipped.
        int prevRank = -1;
        while (sc != last) {
          int firstId = ((Node)(sc.getValue())).index();
          int secondId = ((Node)(sc.getNext().getValue())).index();
          if (flag != 0) break;
          if (sortIds[firstId] >= 0) prevRank = sortIds[firstId];
          if (prevRank >= 0 && sortIds[secondId] >= 0) {
            if (prevRank > sortIds[secondId]) {
              modified = true;
              break;
            }
          }
          sc = sc.getNext();
        }
        if (modified) {
          // Stays -1 until the first ranked node, so unranked nodes at the left edge sort before
          // every ranked node.
          int prevFixedId = -1;
          // First process node ids.
          if (buffer == null || buffer.length < lgc.getNodes().size()) {
            buffer = new Node[lgc.getNodes().size()];
          }
          int bc = 0;

          int order = 0;
          sc = lgc.getNodes().firstNode();
          while (sc != null) {
            int nodeId = ((Node)(sc.getValue())).index();
            order = sortIds[nodeId];

            if (order < 0) { // (<0 means non sorted nodes, they take the id of their left neighbour)
              // Overwrites the shared rank table, so an unranked node keeps its left neighbour's
              // rank for the comparator and for later layers.
              sortIds[nodeId] = prevFixedId;
              if (flag != 0) prevFixedId = order;
            } else {
              prevFixedId = order;
            }
            buffer[bc++] = (Node)sc.getValue();
            sc = sc.getNext();
            if (flag != 0) break;
          }
          // now we really sort the nodes ...
          Arrays.sort(buffer, 0, bc, comparator);
          int idx = 0;
          sc = lgc.getNodes().firstNode();
          // Writes the sorted nodes back into the existing cells, so the list structure and its
          // size stay unchanged.
          while (sc != null) {
            sc.setValue(buffer[idx]);
            sc = sc.getNext();
            idx++;
            if (flag != 0) return;
          }
          // Reassigns the same list, presumably so the layer takes notice of the changed order.
          lgc.setNodes(lgc.getNodes());
        }
      }
      if (flag != 0) break;
    }
  }

  // Collects the sort keys of the nodes in all layers and ranks them
  // consecutively, such that the ranks have the order of the sort keys.
  public void buildPortIndex(LayoutGraph graph, LayerList layering, LayoutContext context) {
    int flag = LayoutFlags.FLAG;
    ArrayList keys = new ArrayList();

    for (int i = 0; i < layering.size(); ++i) {
      LayoutGraphContext layer = layering.getLayer(i);
      if (flag != 0) return;
      ListCell nc = layer.getNodes().firstNode();
      while (nc != null) {
        Node node = (Node)nc.getValue();
        {
          SortKey key = context.getInfo(node).getSortKey();
          if (flag != 0) break;
          if (key != null) {
            keys.add(key);
          }
        }
        nc = nc.getNext();
        if (flag != 0) break;
      }
      if (flag != 0) break;
    }

    // With no sort keys the assigner stays disabled and portsByIndex stays null.
    if (keys.size() > 0) {
      enabled = true;

      // Here we enumerate the keys consecutively.
      int len = keys.size();
      SortKey[] keyIds = new SortKey[len];
      SortKey lastKey = null;
      SortKey cur = null;
      int id = 0;

      // Now mark them with numbers
      int curId = 0;

      // Requires SortKey to be Comparable; equal keys get the same rank.
      Collections.sort(keys);

      lastKey = (SortKey)keys.get(0);
      keyIds[id] = lastKey;
      cur = lastKey;
      cur.setRank(id);

      for (int i = 1; i < len; i++) {
        cur = (SortKey)keys.get(i);
        if (flag != 0) break;
        curId = id;
        // Only strictly greater keys open a new rank; e.g. keys a, a, b, c, c get ranks 0, 0, 1,
        // 2, 2 and three distinct entries.
        if (cur.compareTo(lastKey) > 0) {
          id++;
          curId = id;
          keyIds[id] = cur;
        }
        cur.setRank(curId);
        lastKey = cur;
      }
      // Trims to the number of distinct keys, one representative per rank.
      portsByIndex = new SortKey[id + 1];
      System.arraycopy(keyIds, 0, portsByIndex, 0, portsByIndex.length);
    }
  }

  SortKey portAt(int index) {
    // Returns null for any index out of range or before buildPortIndex has found keys.
    if (portsByIndex != null && (index >= 0 && index < portsByIndex.length)) {
      return portsByIndex[index];
    }
    return null;
  }
}
