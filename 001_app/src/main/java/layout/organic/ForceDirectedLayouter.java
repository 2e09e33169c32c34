package layout.organic;

import java.util.ArrayList;

import app.geometry.Bounds;
import app.geometry.BoundsProvider;
import app.geometry.IntervalSweep;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeMap;
import app.graph.Graph;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.DelegatingLayouter;
import app.layout.LayoutGraph;
import app.layout.LayouterKeys;
import app.layout.NodeLayout;
import app.util.NodeQueue;
import app.util.Random2;

/**
 * A layouter that removes node overlaps by repeatedly applying a
 * {@link DefaultSink} and spreading the nodes apart around their center.
 */
public class ForceDirectedLayouter implements DelegatingLayouter
{
  private LayouterKeys coreLayouter;
  protected LayoutGraph graph;
  protected Random2 random;
  
  protected double[] xs;
  protected double[] ys;
  protected double[] widths;
  protected double[] heights;
  protected Node[] nodes;
  private Graph edges;
  private Node[] nodeOrder;
  private int[] visitMark;
  private int visitStamp = 0;
  private NodeQueue searchQueue;
  private Node[] tempNodes;
  private double[] tempDistances;
  private double minDistance;
  
  private final static boolean ENABLED_FLAG = true;
  private final static boolean DISABLED_FLAG = false;
  
 
  /**
   * Creates an instance of this class using
   * a default deterministic Random2.
   */
  public ForceDirectedLayouter(double minDistance)
  {
    // The fixed seed makes repeated runs on the same input give the same result.
    this(new Random2(42l), minDistance);
  }

  /**
   * Creates an instance of this class using
   * the specified Random2.
   */
  public ForceDirectedLayouter(Random2 random, double minDistance)
  {
    // A null random is replaced by a new Random2, so the field is never null.
    if (random == null)
    {
      random = new Random2();
    }
    this.random = random;
    this.minDistance = minDistance;
  }

  public boolean canLayout(LayoutGraph graph)
  {
    // Without a core layouter every graph is accepted.
    return coreLayouter == null || coreLayouter.canLayout(graph);
  }

  public void doLayout(LayoutGraph graph)
  {
  
    // delegate layout to the core layouter
    if (coreLayouter != null)
    {
      coreLayouter.doLayout(graph);
    }
    // The core layouter has already run here; an empty graph leaves all arrays and fields
    // untouched.
    if (graph.nodeCount() < 1)
    {
      return;
    }
    this.graph = graph;
    nodes = graph.getNodes();
    // determine coordinates for the nodes
    xs = new double[nodes.length];
    ys = new double[nodes.length];
    widths = new double[nodes.length];
    heights = new double[nodes.length];  
    double xsum = 0;
    double ysum = 0;
    // determine the bounding box of the nodes
    double maxX = -Double.MAX_VALUE;
    double minX = Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double minDistance2 = 2*minDistance;
    for (int i = nodes.length-1; i >= 0; i--)
    {
      NodeLayout nodeLayout = graph.getNodeRealizer(nodes[i]);       
      // Sizes are padded by minDistance only when it is positive, so a negative spacing never
      // shrinks a box.
      if(minDistance>0)
      {
        widths[i] = nodeLayout.getWidth()+minDistance;
        heights[i] = nodeLayout.getHeight()+minDistance;
      }
      else
      {
        widths[i] = nodeLayout.getWidth();
        heights[i] = nodeLayout.getHeight();
      }
     
      // xs and ys hold centers, not corners: x=10 and width 20 give 20.
      double x = nodeLayout.getX() + nodeLayout.getWidth()/2;
      double y = nodeLayout.getY() + nodeLayout.getHeight()/2;
      
       // store node geometry information for later reference
      xs[i] = x;
      ys[i] = y;
      xsum += x;
      ysum += y;
      // The bounding box uses the unpadded sizes.
      double hw = 0.5*nodeLayout.getWidth();
      double hh = 0.5*nodeLayout.getHeight();
      
      if(x+hw > maxX)
      {
        maxX = x+hw;
      }
      if(y+hh > maxY)
      {
        maxY = y+hh;
      }
      if(x-hw < minX)
      {
        minX = x-hw;
      }
      if(y-hh < minY)
      {
        minY = y-hh;
      }
    }

    // area of the bounding box of the nodes
    double nodeArea = Math.max((maxX-minX)*(maxY-minY) ,1);
 
    // limit the number of iterations
    int stop = 10;

    // Each pass applies the sink, then measures and possibly spreads the result.
    DefaultSink sink = new DefaultSink();
    sink.setSpacing(minDistance);
    sink.setFixed(false);
    sink.setAdaptive(true);
    sink.setMode((byte) 2);
    
    boolean wrapAreaFlag;
    do
    {      
      double dist2 = 0;
      double maxDist2 = 0;
      // xs and ys still hold the positions from before this sink pass, so dx and dy measure how
      // far this pass moved each node.
      sink.apply(graph);
      // measure how far the sink moved the nodes
      for (int i = nodes.length-1; i >= 0; i--)
      { 
        double dx = xs[i]-graph.getCenterX(nodes[i]);
        double dy = ys[i]-graph.getCenterY(nodes[i]);
        dist2 += dx*dx + dy*dy;
        maxDist2 = Math.max(maxDist2,dx*dx + dy*dy);
      }
      dist2 /= nodes.length;
      
      // This compares the root mean square displacement with 2.5% of the box side. Area 10000
      // gives a side of 100 and a unit of 2.5, so a mean move of 5 gives ratio 2.
      double ratio = Math.sqrt(dist2)/(Math.sqrt(nodeArea)*0.025);
      
      // Short-circuiting decrements stop only while ratio exceeds 1.01. This allows at most 10
      // spreads and 11 sink passes. The loop also ends once no single node moved at least
      // minDistance.
      wrapAreaFlag = (ratio > 1.01) && (stop--) > 0 && Math.sqrt(maxDist2) >= minDistance;
      
      if(wrapAreaFlag)
      {
        // The spread is centered on the mean of the pre-sink centers.
        double wx = xsum/nodes.length;
        double wy = ysum/nodes.length;
        
        // spread the nodes apart around their center
        xsum = ysum = 0;
        // Scale stays between 1.05 and 2. Ratio 4 gives 1.05+2*0.05=1.15; the cap is reached only
        // at ratio 361.
        double scale = Math.min(2,1.05 + Math.sqrt(ratio)*0.05);
        
        // scale area as well
        nodeArea *= scale*scale;
        
        for (int i = nodes.length - 1; i >= 0; i--)
        {
          // Scaling starts from the pre-sink positions, and setCenterXY overwrites this pass's
          // sink result. xsum and ysum are rebuilt for the next center.
          xsum += (xs[i] = wx + (xs[i] - wx) * scale);
          ysum += (ys[i] = wy + (ys[i] - wy) * scale);          
          graph.setCenterXY(nodes[i],xs[i],ys[i]);
        }
        
      }
    
    } while(wrapAreaFlag);
  }
  
  private void applyForces(EdgeMap edgeLength)
  {
    // A new stamp invalidates every mark from earlier calls without clearing visitMark, which must
    // cover every node index.
    ++visitStamp;
    for(int nodeIndex=nodeOrder.length-1; nodeIndex>=0; --nodeIndex)
    {
      final Node node = nodeOrder[nodeIndex];
      final int index = node.getIndex();
      
      // make sure the node is not already part of another cluster
      if(visitMark[index]!=visitStamp)
      {
        // Isolated nodes start no cluster and stay unmarked.
        if(node.degree()!=0)
        {
          // begin new cluster if there are connected edges
          searchQueue.add(node);
          
          // mark node so it can't get attached to another cluster
          visitMark[index]=visitStamp;
          
          // compute bounding box of the cluster:
          // top/left hold the x range, right/bottom the y range
          double x0 = xs[index];
          double y0 = ys[index];
          double top = x0;
          double right = y0;
          double bottom = y0;
          double left = x0;
          
          // largest edge length found in the cluster
          double maxLength = 1;

          // perform search for bounding box
          while(!searchQueue.isEmpty())
          {
            // retrieve node from the queue
            final Node current = (Node) searchQueue.remove();
            
            // check if node is outside of the current bounding box
            final int currentIndex = current.getIndex();
            final double x = xs[currentIndex];
            final double y = ys[currentIndex];
            // A plain else is enough because left never exceeds top, and bottom never exceeds
            // right.
            if(x>top) top = x;
            else if(x<left) left = x;
            if(y>right) right = y;
            else if(y<bottom) bottom = y;
            
            // add edges to the queue
            for(Edge e = current.firstInEdge(); e!=null; e=e.getNextIn())
            {
              // retrieve source node 
              final Node source = e.getSource();
              final int sourceIndex = source.getIndex();
              if(visitMark[sourceIndex]!=visitStamp)
              {
                visitMark[sourceIndex] = visitStamp;
                searchQueue.add(source);
                
                // take note of maximum edge length as well
                final double length = edgeLength.getDouble(e);
                // maxLength starts at 1, so a cluster is scaled only when some edge length found
                // here exceeds 1.
                if(length>maxLength)
                {
                  maxLength = length;
                }
              }               
            }
            for(Edge e = current.firstOutEdge(); e!=null; e=e.getNextOut())
            {
              // retrieve target node 
              final Node target = e.getTarget();
              final int targetIndex = target.getIndex();
              if(visitMark[targetIndex]!=visitStamp)
              {
                visitMark[targetIndex] = visitStamp;
                searchQueue.add(target);
                
                // take note of maximum edge length as well
                final double length = edgeLength.getDouble(e);
                if(length>maxLength)
                {
                  maxLength = length;
                }
              }
            }
          } // end of search
          
          if(maxLength>1)
          {
            // ensure minimal dimensions
            if((top-left) < 5)
            {
              top+= 0.25;
              left-= 0.25;
            }
            if((right-bottom) < 5)
            {
              right+=0.25;
              bottom-=0.25;
            }      
            
            
            // This is half the box diagonal: a 6 by 8 box gives 5.
            double mindistance = Math.sqrt((top-left)*(top-left)+(right-bottom)*(right-bottom))*0.5;
            // stretch is the height/width aspect, clamped to [0.2, 5].
            double stretch = Math.min(5,Math.max((right-bottom)/(top-left),0.2));
            // Example: mindistance 5 and minDistance 0 give min(7.5, 30.25) = 7.5.
            double box2 = Math.min(mindistance*1.5,mindistance*1.05+mindistance+20+2*minDistance);
            double outerStretchFactor = 1.01*maxLength;
            double mysticX = (top+left)*0.5d;
            double mysticY = (right+bottom)*0.5d;    
            
            System.out.println("scaling "+mysticX+" "+mysticY+" "+outerStretchFactor);                 
            // Distances map piecewise: inside mindistance, linear by outerStretchFactor; up to
            // box2, that minus a quadratic term; up to conssq, slope 0.975 plus a quadratic;
            // beyond conssq, unchanged.
            double expCurve = 0.5*(mindistance+box2)*(outerStretchFactor-1);
            double proportionalFactor = (outerStretchFactor-1)/(2*(box2-mindistance));
           
            double b = Math.sqrt(expCurve/proportionalFactor);
            double q = expCurve/b;
            double qmax = 0.025000000000000022;
            
            double offset,conssq,quadConst;
            // When q would exceed qmax it is capped, and b and box2 are recomputed from the capped
            // value.
            if(q>qmax)
            {
              q = qmax;
              offset = q/(2*proportionalFactor);
              b = 2*(expCurve-proportionalFactor*offset)/qmax;
              box2+=offset;
              
              conssq = box2+b;
              quadConst = q/(2*b);
            }
            else
            {
              conssq = box2+b;
              box2+=b/2; 
              quadConst = proportionalFactor;
            }    
            // offset equals the middle piece evaluated at box2, so the third piece starts where
            // the middle one ends.
            offset = outerStretchFactor*box2-
            proportionalFactor*
            (box2-mindistance)*
            (box2-mindistance);
            
            // scale all nodes around the center of the cluster
            for(int k=xs.length-1; k>=0; --k)
            {             
              final double xk = xs[k]-mysticX;
              // y is divided by stretch so distance is measured in aspect-normalized space; the
              // result is multiplied back on write.
              final double yk = (ys[k]-mysticY)/stretch;
            
              // compute objects distance from mystic midpoint
              final double dist = Math.sqrt(xk*xk+yk*yk);
             // Skipping zero distance avoids dividing by dist below.
             if(dist==0)
             {
              // The node already lies on the midpoint, so it is left alone.
             }
             else
             {
              double kfactor;
              if(dist<mindistance)
              {
                // Here kfactor/dist equals outerStretchFactor, a uniform scaling.
                kfactor = dist*outerStretchFactor;
                xs[k] = mysticX+xk*kfactor/dist;
                ys[k] = mysticY+stretch*yk*kfactor/dist;
              }
              else if(dist<box2)
              {
                kfactor  = dist*outerStretchFactor - 
                (dist-mindistance)*
                (dist-mindistance)*
                proportionalFactor;
                  xs[k] = mysticX+xk*kfactor/dist;
                  ys[k] = mysticY+stretch*yk*kfactor/dist;
              }
              else if(dist<conssq)
              {
                kfactor = offset + 
                (dist-box2)*0.975 +
                (dist-box2)*(dist-box2)*quadConst;
                xs[k] =mysticX+xk*kfactor/dist;
                ys[k] =mysticY+stretch*yk*kfactor/dist;
              }                
            }
          }
          }
        }
      }
    }

  }

  protected void initPositions()
  {
    // determine positions of nodes
    for(int i=nodes.length-1; i>=0; --i)
    {
      xs[i] = graph.getCenterX(nodes[i]);
      ys[i] = graph.getCenterY(nodes[i]); 
    }
  }
  
  private void jitterCoincident()
  {
     ArrayList nodesToAlter = new ArrayList(nodes.length/8+10);
     
     do
     {
       nodesToAlter.clear();
       for(int i=nodes.length-1; i>=0; i--)
       {
         for(int k = i-1; k>=0; k--)
         {
           double xdiff = (xs[i]-xs[k]);
           double ydiff = (ys[i]-ys[k]);
           // A square root is never negative, so compare is 0 only for exactly coincident centers.
           int compare = Math.sqrt(xdiff*xdiff+ydiff*ydiff)<0?-1:Math.sqrt(xdiff*xdiff+ydiff*ydiff)==0?0:1;
           if(compare<=0)
           {
             nodesToAlter.add(nodes[i]);
             // Leaving the inner loop adds each node at most once per pass. Of a coincident pair,
             // only the higher index is moved.
             k = -1;
           }     
         }
       }
       
       for(int i=nodesToAlter.size()-1; i>=0; i--)
       {
         // This uses getIndex() as the array index, so each node's index must equal its position
         // in nodes.
         final int n = ((Node)nodesToAlter.get(i)).getIndex();
         xs[n] += random.nextDouble(-1,1);
         ys[n] += random.nextDouble(-1,1);
       }
       
    }while(!nodesToAlter.isEmpty());

  }

  /**
   * Sets the delegate core layouter that is run on the
   * <code>LayoutGraph</code> before this layouter.
   *
   * @param coreLayouter the delegate layouter to perform layout
   *        calculations.
   * @see #getCoreLayouter()
   */
  public void setCoreLayouter(LayouterKeys coreLayouter)
  {
    this.coreLayouter = coreLayouter;
  }

  /**
   * Returns the delegate core layouter that is run on the
   * <code>LayoutGraph</code> before this layouter.
   *
   * @return the delegate layouter to perform layout calculations.
   * @see #setCoreLayouter(LayouterKeys)
   */
  public LayouterKeys getCoreLayouter()
  {
    return coreLayouter;
  }

  public void layoutGraph(LayoutGraph graph) { doLayout(graph); }
  
  // Creates edges between the node pairs reported by the interval sweep
  // and stores a length factor for each of these edges.
  class EdgeLengthStepper implements IntervalSweep.IntervalCallback
  {
    Graph edgeGraph;
    Node[] pathNodes;
    NodeMap weights;
    LinkedItemList pathList;
    EdgeMap lengths;
    double maxValue;
    
    EdgeLengthStepper(Graph edgeGraph,Node[] pathNodes, NodeMap weights, EdgeMap lengths)
    { 
      // create list of "fat" nodes
      pathList = new LinkedItemList();
      this.lengths = lengths;
      // Prepending in descending order leaves the list in ascending index order, which
      // updateBounds relies on when it counts i from 0.
      for(int i=xs.length-1; i>=0; --i)
      {  
        // The boxes use the padded sizes, so pairs closer than minDistance also intersect.
        Bounds box = new Bounds(xs[i]-widths[i]/2,ys[i]-heights[i]/2,widths[i],heights[i]);
        pathList.prependNode(new IndexedNodeBox(i,box));
      }  
      
      this.pathNodes = pathNodes;
      this.weights = weights;
      this.edgeGraph = edgeGraph;
    }
      
    public void updateBounds()
    {
      int i=0;
      for(ListCell cell = pathList.firstNode();cell!=null;cell=cell.next(),++i)
      {
        Bounds box = new Bounds(xs[i]-widths[i]/2,ys[i]-heights[i]/2,widths[i],heights[i]);
        ((IndexedNodeBox)cell.getValue()).bounds = box;
      }
    }
    
    public void execute()
    {                                                                            
      final Graph g = edgeGraph;
      
      maxValue = 1;
    
      // Removing old edges keeps pairs from an earlier sweep out of this one.
      if(g.edgeCount()>0)
      {
        for(EdgeCursor ec = g.edgeCursor(); ec.valid(); ec.next())
        {
          g.detachEdge(ec.current());
        }
      }
   
      for(int k=pathNodes.length-1; k>=0; --k)
      {
        // Weights restart at 1, so each ends as the maximum of 1 and the factors of its pairs.
        weights.putDouble(pathNodes[k],1.0);
      }
      
      // report is called for each intersecting box pair.
      IntervalSweep.sweepIntersections(pathList,this);
      
    }
    
    public double getMaxValue()
    {
      return maxValue;
    }
    
    public void report(Object obj0, Object obj1)
    {                           
         IndexedNodeBox n = (IndexedNodeBox)obj0;
         IndexedNodeBox m = (IndexedNodeBox)obj1;
         
         final Edge edge = edgeGraph.createEdge(pathNodes[n.index],pathNodes[m.index]);
       
         int sa = n.index;
         int sb = m.index;
         double av1 = (xs[sb]-xs[sa]);
         double av2 = (ys[sb]-ys[sa]);
         double asc = widths[sa];
         double asd = heights[sa];
         double aec = widths[sb];
         double aed = heights[sb];
         double aa2 = Math.sqrt(av2*av2+av1*av1);
         // factor by which the center distance has to grow to separate both boxes
         double av = 0;
         // av is the needed center distance divided by the current one. Heights 10 and 20 with
         // centers 5 apart vertically give 15/5 = 3. Coincident centers make aa2 zero, so the
         // factor becomes infinite when the heights are positive.
         if(av1==0)
         {
           av = (asd+aed)/(2*aa2);
         }
         else if(av2==0)
         {
           av = (asc+aec)/(2*aa2);
         }
         else
         { 
           double av3 = av2/av1;
           // av4 is the x offset where the center ray leaves the combined half box. Width sums of
           // 20, height sums of 20 and offset (5,5) give av4 = 10, length 14.14 and av = 2.
           double av4 = Math.min(Math.abs((asd+aed)/(av3*2)),(asc+aec)*0.5f);
           av = Math.sqrt(av4*av4+av4*av4*av3*av3)/aa2;    	   
         }
         double uu;
         if(weights.getDouble(pathNodes[sa]) < (uu = av))
         {
           weights.putDouble(pathNodes[sa],uu);
         }
         if(weights.getDouble(pathNodes[sb]) < (uu = av))
         {
           weights.putDouble(pathNodes[sb],uu);
         }  
         if(av>this.maxValue) maxValue=av;
         
         lengths.putDouble(edge,av);
    }
  }
  
  /**
   * This pairs an index into xs with its box for the interval sweep.
   */
  static class IndexedNodeBox implements BoundsProvider
  {
    int index;
    Bounds bounds;
    
    IndexedNodeBox(int index, Bounds bounds)
    {
      this.index = index;
      this.bounds = bounds;
    }
    
    public Bounds getBounds()
    {
      return bounds;
    }
  }
}
