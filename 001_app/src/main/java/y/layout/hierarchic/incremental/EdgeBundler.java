/*
 * Replaces groups of edges that share a group key with routes through inserted bundle nodes, and
 * later turns those routes back into bends of the original edges. bundleEdges walks each pair of
 * adjacent layers. For edges grouped by their source key it inserts a layer of bundle nodes after
 * the upper layer, and for edges grouped by their target key another layer before the lower one.
 * It connects the originals through these nodes and then removes the originals from the graph.
 * Source bundles with one key on successive layers are chained, and an edge with both keys is
 * joined from its source bundle into a target bundle chain. drawBundles runs after the bundle
 * edges are placed: it copies their points into the originals, reinserts them and deletes the
 * bundle nodes, and clearState then drops the state shared by both calls.
 */
package y.layout.hierarchic.incremental;

import app.geometry.Point;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeMap;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.layout.BendNode;
import app.layout.DataKeys;
import app.layout.EdgePath;
import app.layout.LayoutGraph;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds groups of edges that share a source or target group key between two layers
 * and routes each group through a bundle node.
 */
public class EdgeBundler { 
	
  /**
   * Container for a group of edges that shares a common source or target group key between two layers.
   */
  static final class Bundle {
    /**
     * The group key of this bundle.
     */
    public Object key;
    
    /**
     * The edges that form this bundle.
     */
    public LinkedItemList edges = new LinkedItemList();
    
    /**
     * The edges of this bundle that still have to be joined with a bundle on the other side.
     */
    public Set pendingEdges = new HashSet();
    
    /**
     * Bundle node created for this bundle in the inserted layer; connector edges link it to the
     * end nodes of the bundled edges.
     */
    public Node node;
    /**
     * Chain edge from this bundle's node to the next bundle with the same key. It is set when that
     * bundle is created on the source side, or on demand while merging on the target side.
     */
    public Edge lastEdge;
    /**
     * Chain edge entering this bundle's node from its parent's node; findBundlePartner follows it
     * when the edge map has no entry for an edge.
     */
    public Edge firstEdge;
    
    /**
     * Parent is the earlier bundle with the same key in the chain, child the later one.
     */
    public Bundle parent;
    public Bundle child;
    
    /**
     * Maps an original edge to the bundle edge that leaves this node (source bundles) or enters it
     * (target bundles) on that edge's route. An edge with no entry continues along lastEdge or
     * firstEdge instead.
     */
    public Map edgeMap = new HashMap();
    
    public Bundle(Object key) {
      this.key = key;
    }
  }

  /**
   * Every source-side and target-side bundle created by the last bundleEdges call, in creation
   * order; drawBundles walks both lists.
   */
  private LinkedItemList sourceBundles;
  private LinkedItemList targetBundles;
  /**
   * Edge map of BendNode arrays for the new bundle edges, paired with segmentMapper; created only
   * when the graph has an edge label layout provider.
   */
  private EdgeMap edgeBuilder;
  private DataProvider graphWrapper;
  private SegmentMapper segmentMapper;
  /**
   * Keyed by the bundle node of each source bundle. findBundleEnd and findBundlePartner use
   * membership here to tell source bundle nodes from target ones.
   */
  private Map edgeToBundle;
  /**
   * Keyed by the bundle node of each target bundle.
   */
  private Map nodeToBundle;
  /**
   * While null, bundleEdges assigns no target coordinates even when the settings enable them.
   */
  private PortOrderAssigner router;

  public EdgeBundler() {
  }
  
  /** 
   * Returns the router that assigns target coordinates to bundle nodes.
   */
  PortOrderAssigner getRouter() {
    return router;
  }

  /** 
   * Sets the router that assigns target coordinates to bundle nodes.
   */
  public void setRouter(PortOrderAssigner router) {
    this.router = router;
  }

  /**
   * Creates bundle nodes for every group of edges that shares a common source or target group key.
   */
  public void bundleEdges(LayoutGraph graph, LayerList layers, LayoutContext layoutData, DummyNodeFactory portAssigner) {
	boolean routing = false;
	// Coordinates for bundle nodes are computed only when the configuration enables it and a
	// router has been set.
	BundleSettings keyData = (BundleSettings)graph.getDataProvider(LayoutFlags.CONFIG_KEY).get(graph);
	if(keyData.isEnabled() && router != null) {
	  routing = true;	
	}
	
	if(graph.getDataProvider(DataKeys.edgeLabelLayoutKey) != null) {
	  edgeBuilder = graph.createEdgeMap();
	  segmentMapper = new SegmentMapper(edgeBuilder, graph, DataKeys.edgeLabelLayoutKey);
	}
	
    edgeToBundle = new HashMap();
    nodeToBundle = new HashMap();

    // edgeSet keeps an edge that sits in both a source and a target bundle from being listed twice
    // for removal.
    List removeEdges = new ArrayList(255);
    Set edgeSet = new HashSet();

    sourceBundles = new LinkedItemList();
    targetBundles = new LinkedItemList();
    // sourceKeyBundles holds, per key, the newest source bundle that still has pending edges, and
    // targetKeyBundles the newest target bundle. Both persist across layer pairs so that later
    // bundles can chain to them, while keyBundles and bundleList are rebuilt for each side of each
    // pair.
    Map sourceKeyBundles = new HashMap();
    Map targetKeyBundles = new HashMap();
    Map keyBundles = new HashMap();
    List bundleList = new ArrayList(255);

    // Scratch lists for the label bend nodes of the current edge, sorted to the source connector,
    // the target connector or the remaining bundle edge.
    List targetNodes = new ArrayList();
    List sourceNodes = new ArrayList();
    List nodes = new ArrayList();
    List removeNodes = new ArrayList();
    
    // The bound is re-read on each pass because inserted layers grow the list. i is advanced past
    // every inserted layer, so the next pass starts at the original lower layer b.
    for (int i = 0; i < layers.size() - 1; i++) {
      LayoutGraphContext a = layers.getLayer(i);
      LayoutGraphContext b = layers.getLayer(i + 1);
      keyBundles.clear();
      bundleList.clear();
      
      // Groups the edges that leave layer a toward a higher rank by their source group key,
      // keeping the order in which keys are first seen.
      for (ListCell nodeCell = a.getPath().firstNode(); nodeCell != null; nodeCell = nodeCell.getNext()) {
        Node node = (Node) nodeCell.getValue();
        for (Edge e = node.getFirstOutEdge();  e != null; e = e.getNextOut()) {
          ConstraintInfo data = layoutData.getNodeData(e.getTarget());
          if (data.getRank() > a.getRank()) {
            Object key = layoutData.getEdgeData(e).getValue();
            if (key != null) {
              Bundle bundle = (Bundle) keyBundles.get(key);
              if (bundle == null) {
                bundle = new Bundle(key);
                keyBundles.put(key, bundle);
                bundleList.add(bundle);
              }
              bundle.edges.add(e);
            }
          }
        }
      }
      
      if (keyBundles.size() > 0) {

        // the inserted layer shifts the following layers by one
        i++;
        // The new layer lands directly after a, between a and b, and this side's bundle nodes are
        // created in it.
        LayoutGraphContext sourceSeq = layers.assignAt((byte) 2, i);

        // Bundles are handled in reverse of their discovery order.
        for (int k = bundleList.size() - 1; k >= 0; k--) {
          Bundle bundle = (Bundle) bundleList.get(k);
          sourceBundles.add(bundle);
          bundle.node = portAssigner.createSequence(sourceSeq, bundle.key);
          edgeToBundle.put(bundle.node, bundle);

          // A same-key source bundle on an earlier layer that still has unjoined edges is
          // extended: its node is linked to the new node, and its pending edges move here, so the
          // newest bundle of a chain always owns them.
          Bundle chainBundle = (Bundle) sourceKeyBundles.get(bundle.key);
          
          if (chainBundle != null) {
            // Any one pending edge serves as the key edge of the chain link; the set is not empty
            // here, since only bundles with pending edges are registered.
            Edge firstEdge = chainBundle.pendingEdges.isEmpty() ? null : (Edge) chainBundle.pendingEdges.iterator().next();
            bundle.firstEdge = chainBundle.lastEdge = portAssigner.connectWithKey(chainBundle.node, bundle.node, firstEdge);
            bundle.parent = chainBundle;
            chainBundle.child = bundle;
            bundle.pendingEdges.addAll(chainBundle.pendingEdges);
            chainBundle.pendingEdges.clear();
            chainBundle.pendingEdges = null;
          }
          
          SortKey sMin = null;
          SortKey sMax = null;
          SortKey tMin = null;
          SortKey tMax = null;
          Edge previousNode = null;
          sourceNodes.clear();

          // Edges were added source node by source node, so all edges from one node are
          // consecutive and share one connector into the bundle node. previousNode holds that
          // connector, not a node.
          for (ListCell edgeCell = bundle.edges.firstNode(); edgeCell != null; edgeCell = edgeCell.getNext()) {
            Edge e = (Edge) edgeCell.getValue();
            removeNodes.clear();
            Node v = e.getSource();
            if (previousNode == null || v != previousNode.getSource()) {
              // Before switching to a new source, the bend nodes gathered for the previous
              // connector are stored on it.
              if (sourceNodes.size() > 0 && previousNode != null) {
                edgeBuilder.set(previousNode, (BendNode[]) sourceNodes.toArray(new BendNode[sourceNodes.size()]));
                sourceNodes.clear();
              }
              
              previousNode = portAssigner.connectNodes(v, bundle.node, e, true, false);
              
              if(routing) {
                ConstraintInfo d = layoutData.getNodeData(v);
                if(d != null) {
                  SortKey c = d.getSortKey();
                  if(c != null) {
                    int pos = c.getPosition();
                    if(sMin == null || sMin.getPosition() > pos) sMin = c;
                    if(sMax == null || sMax.getPosition() < pos) sMax = c;
                  }
                }
              }
            }
            
            // Label bend nodes are read last to first. Those with flag bit 1 go on the source
            // connector, and the rest go on the bundle edge toward the target.
            if(edgeBuilder != null) {
              BendNode[] bends = (BendNode[])segmentMapper.getBendNodes(e);
              if(bends != null && bends.length > 0) {
                for(int bi = bends.length-1; bi >= 0; bi--) {
                  int flags = bends[bi].getFlags() & 1;
                  if(flags != 0) {
                    sourceNodes.add(bends[bi]);
                  }
                  else {
                    removeNodes.add(bends[bi]);
                  }                                
                }
              }
            }
            
            // Without a target group key the edge leaves the bundle node straight for its target;
            // otherwise it waits in pendingEdges until a target bundle joins it.
            if (layoutData.getEdgeData(e).getWeight() == null) {
              Edge f = portAssigner.connectNodes(bundle.node, e.getTarget(), e, false, true);
              bundle.edgeMap.put(e, f);
              if (removeNodes.size() > 0) {
                edgeBuilder.set(f, (BendNode[]) removeNodes.toArray(new BendNode[removeNodes.size()]));
              }
            }
            else {
              bundle.pendingEdges.add(e);
            }
            
            if(routing) {
              ConstraintInfo d = layoutData.getNodeData(e.getTarget());
              if(d != null) {
                SortKey c = d.getSortKey();
                if(c != null) {
                  int pos = c.getPosition();
                  if(tMin == null || tMin.getPosition() > pos) tMin = c;
                  if(tMax == null || tMax.getPosition() < pos) tMax = c;
                }
              }
            }
            
            if(edgeSet.add(e)) {
              removeEdges.add(e);
            }
          }

          // Stores the bend nodes of the last source group, which the loop itself never flushes.
          if (sourceNodes.size() > 0 && previousNode != null) {
            edgeBuilder.set(previousNode, (BendNode[]) sourceNodes.toArray(new BendNode[sourceNodes.size()]));
            sourceNodes.clear();
          }
          
          // Registering replaces any chained predecessor, whose pending edges were moved here.
          if(!bundle.pendingEdges.isEmpty())
            sourceKeyBundles.put(bundle.key, bundle);
          
          // Example: targets at positions 2 and 8 give 5, and sources spanning 6 to 9 clamp that
          // to 6. With no target sort key the smallest source position is used, and -1 means no
          // coordinate is set.
          if(routing) {
            int location = -1;
            if(tMin != null) {
              location = (tMin.getPosition() + tMax.getPosition()) / 2;
              if(sMin != null) {
                if(location < sMin.getPosition()) {
                  location = sMin.getPosition();
                } 
                if(location > sMax.getPosition()) {
                  location = sMax.getPosition();
                }
              }
            }
            else {
              if(sMin != null) {
                location = sMin.getPosition();
              }
            }
            
            if(location > -1) {
              SortKey c = router.portAt(location);
              if(c != null) {
                ((LayeringStep.MutableNodeData)layoutData.getNodeData(bundle.node)).setTargetCoordinate(c);
              }
            }
          }
        }
      }

      keyBundles.clear();
      bundleList.clear();
      
      // Groups the edges that enter layer b from a lower rank by their target group key.
      for (ListCell nodeCell = b.getPath().firstNode(); nodeCell != null; nodeCell = nodeCell.getNext()) {
        Node v = (Node) nodeCell.getValue();
        for (Edge e = v.getFirstInEdge();  e != null; e = e.getNextIn()) {
          ConstraintInfo data = layoutData.getNodeData(e.getSource());
          if (data.getRank() < b.getRank()) {
            Object key = layoutData.getEdgeData(e).getWeight();
            if (key != null) {
              Bundle bundle = (Bundle) keyBundles.get(key);
              if (bundle == null) {
                bundle = new Bundle(key);
                keyBundles.put(key, bundle);
                bundleList.add(bundle);
              }
              bundle.edges.add(e);
            }
          }
        }
      }
      
      if (keyBundles.size() > 0) {
        // the inserted layer shifts the following layers by one
        i++;
        // After the earlier increment, this places the new layer after any source bundle layer and
        // directly before b.
        LayoutGraphContext targetSeq = layers.assignAt((byte) 3, i);
        
        for (int k = bundleList.size() - 1; k >= 0; k--) {
          Bundle bundle = (Bundle) bundleList.get(k);
          targetBundles.add(bundle);
          bundle.node = portAssigner.createSequence(targetSeq, bundle.key);
          nodeToBundle.put(bundle.node, bundle);
          // Target bundles with the same key are only linked as parent and child here; the edge
          // between their nodes is created on demand while merging below.
          Bundle chainBundle = (Bundle) targetKeyBundles.get(bundle.key);

          if (chainBundle != null) {
            chainBundle.child = bundle;
            bundle.parent = chainBundle;
          }
          
          // Always registered, so a later target bundle with this key chains to the newest one.
          targetKeyBundles.put(bundle.key, bundle);

          SortKey sMin = null;
          SortKey sMax = null;
          SortKey tMin = null;
          SortKey tMax = null;
          Edge previousNode = null;
          targetNodes.clear();
          
          // Edges are grouped by target node here, so consecutive edges into one node share a
          // connector from the bundle node to that node.
          for (ListCell edgeCell = bundle.edges.firstNode(); edgeCell != null; edgeCell = edgeCell.getNext()) {
            removeNodes.clear();
            sourceNodes.clear();
            Edge e = (Edge) edgeCell.getValue();
            Node v = e.getTarget();
            if (previousNode == null || v != previousNode.getTarget()) {
              if (targetNodes.size() > 0 && previousNode != null) {
                edgeBuilder.set(previousNode, (BendNode[]) targetNodes.toArray(new BendNode[targetNodes.size()]));
                targetNodes.clear();
              }
              
              previousNode = portAssigner.connectNodes(bundle.node, v, e, false, true);
              
              if(routing) {
                ConstraintInfo d = layoutData.getNodeData(v);
                if(d != null) {
                  SortKey c = d.getSortKey();
                  if(c != null) {
                    int pos = c.getPosition();
                    if(tMin == null || tMin.getPosition() > pos) tMin = c;
                    if(tMax == null || tMax.getPosition() < pos) tMax = c;
                  }
                }
              }
            }
            
            // Bend nodes whose low three flag bits equal 2 go on the target connector. The others
            // are split by flag bit 1, and how the edge enters the bundle decides which of them
            // are kept.
            if(edgeBuilder != null) {
              BendNode[] bends = (BendNode[])segmentMapper.getBendNodes(e);
              if(bends != null && bends.length > 0) {
                for(int bi = bends.length-1; bi >= 0; bi--) {
                  int flags = bends[bi].getFlags();
                  if((flags & 7) == 2) {
                    targetNodes.add(bends[bi]);
                  }
                  else if((flags & 1) != 0) {
                    sourceNodes.add(bends[bi]);
                  }
                  else {
                    removeNodes.add(bends[bi]);
                  }
                }
              }
            }
            
            final Object mergeKey = layoutData.getEdgeData(e).getValue();
            
            // An edge without a source group key runs straight from its source into the bundle
            // node, and that edge takes the bit-1 bend nodes followed by the rest.
            if (mergeKey == null) {
              Edge f = portAssigner.connectNodes(e.getSource(), bundle.node, e, true, false);
              bundle.edgeMap.put(e, f);
              if (removeNodes.size() > 0) {
                if (sourceNodes.size() > 0) {
                  sourceNodes.addAll(removeNodes);
                  edgeBuilder.set(f, (BendNode[]) sourceNodes.toArray(new BendNode[sourceNodes.size()]));
                } else {
                  edgeBuilder.set(f, (BendNode[]) removeNodes.toArray(new BendNode[removeNodes.size()])); 
                  
                }
              } else if(sourceNodes.size() > 0) {
                edgeBuilder.set(f, (BendNode[]) sourceNodes.toArray(new BendNode[sourceNodes.size()]));
              }
            }          
            else {
              // An edge with both keys is joined from the source bundle that holds it as pending.
              Bundle b1 = (Bundle) sourceKeyBundles.get(mergeKey);
              int rank = layoutData.getNodeData(b1.node).getRank();
              Bundle dest = bundle;
              
              // Climbs to the earliest target bundle of the chain whose rank is still above the
              // source bundle's, creating each missing chain edge on the way. Example: source
              // bundle at rank 3, target bundles at ranks 6 and 9, starting at 9: the parent at 6
              // is above 3, so the 6 to 9 link is made and dest becomes the bundle at 6.
              while(dest.parent != null && (layoutData.getNodeData(dest.parent.node).getRank() > rank)) {
                if(dest.firstEdge == null) {
                  dest.firstEdge = dest.parent.lastEdge = portAssigner.connectWithKey(dest.parent.node, dest.node, e);
                }
                dest = dest.parent;
              }
              
              // Pending edges joining the same pair of bundle nodes reuse one edge. On reuse, the
              // new bend nodes come first, followed by the existing ones in reverse order.
              Edge f = b1.node.findEdgeTo(dest.node);
              if (f == null) {
                f = portAssigner.connectWithKey(b1.node, dest.node, e);
                if (removeNodes.size() > 0) {
                  edgeBuilder.set(f, (BendNode[]) removeNodes.toArray(new BendNode[removeNodes.size()]));
                }
              }
              else if (removeNodes.size() > 0) {
                BendNode[] oldBends = (BendNode[])edgeBuilder.get(f);
                if(oldBends != null) {
                  for(int bi = oldBends.length-1; bi >= 0; bi--) {
                    removeNodes.add(oldBends[bi]);
                  }
                }
                edgeBuilder.set(f, (BendNode[]) removeNodes.toArray(new BendNode[removeNodes.size()]));
              }
              
              // Both ends record f, so drawBundles can cross from the source chain into the target
              // chain for e.
              b1.edgeMap.put(e, f);
              dest.edgeMap.put(e, f);

              b1.pendingEdges.remove(e);
              
              // Once all its pending edges are joined, the source bundle ends its chain, and a
              // later source bundle with this key starts a new one.
              if (b1.pendingEdges.isEmpty()) {
                sourceKeyBundles.remove(mergeKey);
              }
            }
            
            // routing: propagate range of original coordinates
            if(routing) {
              ConstraintInfo d = layoutData.getNodeData(e.getSource());
              if(d != null) {
                SortKey c = d.getSortKey();
                if(c != null) {
                  int pos = c.getPosition();
                  if(sMin == null || sMin.getPosition() > pos) sMin = c;
                  if(sMax == null || sMax.getPosition() < pos) sMax = c;
                }
              }
            }
            
            if(edgeSet.add(e)) {
              removeEdges.add(e);
            }
          }
          
          if (targetNodes.size() > 0 && previousNode != null) {
            edgeBuilder.set(previousNode, (BendNode[]) targetNodes.toArray(new BendNode[targetNodes.size()]));
            targetNodes.clear();
          }
          
          // routing: store the chosen coordinate at the bundle node.
          if(routing) {
            // Mirror of the source side: the midpoint of the sources, clamped to the target range,
            // or else the smallest target position.
            int location = -1;
            if(sMin != null) {
              location = (sMin.getPosition() + sMax.getPosition()) / 2;
              if(tMin != null) {
                if(location < tMin.getPosition()) {
                  location = tMin.getPosition();
                } 
                if(location > tMax.getPosition()) {
                  location = tMax.getPosition();
                }
              }
            }
            else {
              if(tMin != null) {
                location = tMin.getPosition();
              }
            }
            
            if(location > -1) {
              SortKey c = router.portAt(location);
              if(c != null) {
                ((LayeringStep.MutableNodeData)layoutData.getNodeData(bundle.node)).setTargetCoordinate(c);
              }
            }
          }
        }
      }
    }

    // Originals are removed only after every layer pair has been processed; they stay listed in
    // bundle.edges so that drawBundles can rebuild and reinsert them.
    for (int i = removeEdges.size() - 1; i >=0; i--) {
      graph.removeEdgeFromGraph((Edge) removeEdges.get(i));
    }
  }

  /**
   * Builds the paths of the bundled edges from their bundle edges, puts the bundled edges back into
   * the graph and clears the bundle nodes.
   */
  public void drawBundles(LayoutGraph graph, LayerList layers, LayoutContext layoutData) {
    Bundle bundle;
    ListCell edgeCell;
    // First pass: for each edge of a source bundle, follows its bundle edges forward from the
    // connector at its source and appends their points in order.
    for (ListCell bundleCell = sourceBundles.firstNode(); bundleCell != null; bundleCell = bundleCell.getNext()) {
      bundle = (Bundle) bundleCell.getValue();
      for (edgeCell = bundle.edges.firstNode(); edgeCell != null; edgeCell = edgeCell.getNext()) {
        Edge e = (Edge) edgeCell.getValue();
        EdgePath path;
        // An edge without an existing path starts from an empty one.
        if(!graph.hasEdgePath(e)) {
          graph.resetEdgePath(e);
          path = graph.getEdgePathBridge(e);
          path.clear();
        }
        else {
          path = graph.getEdgePathBridge(e);
        }
        Node v = bundle.node;
        // Each segment adds its own bends. Where a segment starts or ends at a bundle node instead
        // of at an end of e, that point is added as a bend, while e's real ends take the segment's
        // first or last point.
        Edge prev = v.getEdgeFrom(e.getSource());
        Edge next;
        while (prev != null) {
          next = prev;
          EdgePath p = graph.getEdgePathBridge(next);

          if (next.getSource() == e.getSource()) {
            path.setSourcePoint(p.getFirstPoint());
          } else {
            Point q = graph.getSourcePoint(prev);
            path.addPoint(q.x, q.y);
          }

          for (int i = 0; i < p.getPointCount(); i++) {
            Point svpt = p.getPointAt(i);
            path.addPoint(svpt.x, svpt.y);
          }

          if(next.getTarget() == e.getTarget()) {
            path.setTargetPoint(p.getLastPoint());
          }
          else {
            Point q = graph.getTargetPoint(prev);
            path.addPoint(q.x, q.y);
          }
          
          // findBundleEnd stops at e's target or at a node that is not a source bundle node, so
          // the walk ends where a target bundle chain begins.
          prev =  findBundleEnd(prev.getTarget(), e);
        }
        if (!graph.contains(e)) {
          graph.reinsertEdge(e);
        }
      }
    }
    // Second pass: walks the route backward from the connector at e's target, gathering points in
    // reverse in tmpPts. It then appends them reversed, so they follow whatever the first pass
    // added.
    List tmpPts = new ArrayList(50);
    for (ListCell bundleCell = targetBundles.firstNode(); bundleCell != null; bundleCell = bundleCell.getNext()) {
      bundle = (Bundle) bundleCell.getValue();
      for (edgeCell = bundle.edges.firstNode(); edgeCell != null; edgeCell = edgeCell.getNext()) {
        Edge e = (Edge) edgeCell.getValue();
        EdgePath path;
        if(!graph.hasEdgePath(e)) {
          graph.resetEdgePath(e);
          path = graph.getEdgePathBridge(e);
          path.clear();
        }
        else {
          path = graph.getEdgePathBridge(e);
        }
        Node v = bundle.node;
        Edge prev = v.findEdgeTo(e.getTarget());
        tmpPts.clear();
        Edge next;
        while (prev != null) {
          next = prev;
          EdgePath p = graph.getEdgePathBridge(next);
          
          if (next.getTarget() == e.getTarget()) {
            path.setTargetPoint(p.getLastPoint());
          }
          else  {
            tmpPts.add(graph.getTargetPoint(prev));
          }

          for (int i = p.getPointCount()-1; i >= 0; i--) {
            Point svpt = p.getPointAt(i);
            tmpPts.add(svpt);
          }

          if(next.getSource() == e.getSource()) {
            path.setSourcePoint(p.getFirstPoint());
          }
          else {
            tmpPts.add(graph.getSourcePoint(prev));
          }
          
          // findBundlePartner stops at e's source or at an edge leaving a source bundle node, a
          // part the first pass already drew.
          prev =  findBundlePartner(next.getSource(), e);
        }
        for(int i = tmpPts.size()-1; i >= 0; i--) {
          Point q = (Point)tmpPts.get(i);
          path.addPoint(q.x, q.y);
        }
        // An edge that sits in both a source and a target bundle is reinserted by whichever pass
        // reaches it first.
        if (!graph.contains(e)) {
          graph.reinsertEdge(e);
        }
      }      
    }
    
    // Bundle nodes are removed only if the graph still contains them.
    boolean grouped = false;
    ListCell bundleCell = sourceBundles.firstNode();
    Node node = null;
    while(bundleCell != null) {
      node = ((Bundle)bundleCell.getValue()).node;
      grouped = graph.contains(node);
      if(grouped) {
        graph.removeNode(node);
      }
      bundleCell = bundleCell.getNext();
    }
    
    bundleCell = targetBundles.firstNode();
    while(bundleCell != null) {
      node = ((Bundle)bundleCell.getValue()).node;
      grouped = graph.contains(node);
      if(grouped) {
        graph.removeNode(node);
      }
      bundleCell = bundleCell.getNext();
    }
  }

  /**
   * Returns the bundle edge that follows node v on e's route. It gives null at e's target or when
   * v is not a source bundle node; otherwise it gives e's mapped edge at v's bundle or, if e is
   * not mapped there, the chain edge to the next source bundle.
   */
  private Edge findBundleEnd(Node v, Edge e) {
    if (v == e.getTarget()) {
      return null;
    }
    Bundle bundle = (Bundle) edgeToBundle.get(v);

    if (bundle == null) {
      return null;
    }
    Edge prev = (Edge) bundle.edgeMap.get(e);

    if (prev == null) {
      prev = bundle.lastEdge;
    }
    return prev;
  }

  /**
   * Returns the bundle edge that precedes node v on e's route. It gives null at e's source or when
   * v is not a target bundle node; otherwise e's mapped edge or the chain edge from the parent. An
   * edge whose source is a source bundle node also gives null, because the first pass of
   * drawBundles drew that part.
   */
  private Edge findBundlePartner(Node v, Edge e) {
    if (v == e.getSource()) {
      return null;
    }
    Bundle bundle = (Bundle) nodeToBundle.get(v);
    if (bundle == null) {
      return null;
    }
    Edge next = (Edge) bundle.edgeMap.get(e);
    if (next == null) {
      next = bundle.firstEdge;
    }
    if (next != null && edgeToBundle.containsKey(next.getSource())) {
      return null;
    }
    return next;
  }
  
  /**
   * Releases the per-run state after drawBundles; the edge map is removed from the graph only when
   * one was created. The router is kept for the next run.
   */
  public void clearState(LayoutGraph graph) {
    if(segmentMapper != null) {
      segmentMapper.dispose();
      graph.removeEdgeMap(edgeBuilder);
      edgeBuilder = null;
      segmentMapper = null;
    }
    edgeToBundle = null;
    nodeToBundle = null;
    sourceBundles = null;
    targetBundles = null;
  }
}
