/*
 * Lays out a wide drawing as a stack of strips (channels) so its overall shape comes closer to a
 * target width-to-height ratio, or so no strip is wider than a fixed width. doLayout sorts node,
 * block-marker and edge-point events by x and sweeps them; createChannels cuts the sweep into
 * channels at gaps between groups of nodes and records which edge segments cross each cut, while
 * chooseChannels bisects the allowed strip width to approach the ratio. The later passes must run
 * in order: edge rows get channels, extra bends are inserted so no edge skips a channel, crossings
 * get sorted lanes, strips are stacked below one another, edges are rerouted around strip ends,
 * and nodes are moved. The channels[] array, the per-edge EdgeEvent rows and each Channel's lists
 * are shared mutable state, written by the events' process methods and read by every later pass.
 * With symmetric on, each odd channel is flipped on both axes.
 */
package app.layout;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.geometry.Geometry;
import app.geometry.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.LinkedItemList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;

public class OrthogonalLayouter extends AbstractLayouter {
  /**
   * Gap kept between a channel's bounds and the detour legs routed around it; it is also added
   * once per block of lanes when strips are measured and stacked.
   */
  private double margin = 10.0;
  /**
   * When true, odd-indexed channels are flipped on both axes, so consecutive strips meet at
   * alternating sides; placeChannelPoints, routeEdges, addBendPoints, computeBounds and
   * computeChannelOffsets all branch on it.
   */
  private boolean symmetric = true;
  /**
   * When true, doLayout splits whatever the current aspect ratio is, and uses maxWidth as the
   * strip width instead of searching for one that meets ratio.
   */
  private boolean fixedWidth = false;
  /**
   * Target width divided by height, compared against the graph bounds and against the measured
   * channel stack.
   */
  private double ratio = 1.0;
  /**
   * Strip width handed to createChannels when fixedWidth is set; it is ignored otherwise.
   */
  private double maxWidth = 500.0;
  /**
   * When true, doLayout wraps the work in two PartitionLayouter prepare/restore calls and aims at
   * the reciprocal of ratio.
   */
  private boolean transposed = false;

  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * Distance between neighbouring parallel lanes of edges that cross the same cut; a cut crossed
   * by n edges needs (n-1)*spacing of lane room plus margin.
   */
  double spacing = 5.0;

  public boolean isTransposed() {
    return transposed;
  }

  public void setTransposed(boolean transposed) {
    this.transposed = transposed;
  }

  public double getMargin() {
    return margin;
  }

  public void setMargin(double margin) {
    this.margin = margin;
  }

  public boolean isSymmetric() {
    return symmetric;
  }

  public boolean isFixedWidth() {
    return fixedWidth;
  }

  public void setFixedWidth(boolean fixedWidth) {
    this.fixedWidth = fixedWidth;
  }

  public double getRatio() {
    return ratio;
  }

  public void setRatio(double ratio) {
    this.ratio = ratio;
  }

  public double getMaxWidth() {
    return maxWidth;
  }

  public void setMaxWidth(double maxWidth) {
    this.maxWidth = maxWidth;
  }

  public void setSymmetric(boolean symmetric) {
    this.symmetric = symmetric;
  }

  /**
   * Accepts any graph when no core layouter is set; otherwise it defers to the core layouter,
   * because doLayout runs that layouter first.
   */
  public boolean canLayout(LayoutGraph graph) {
    return getCoreLayouter() == null || getCoreLayouter().canLayout(graph);
  }

  public void doLayout(LayoutGraph graph) {
    // The core layouter runs first, so the strip splitting below works on its finished node
    // positions and bends.
    if (getCoreLayouter() != null) {
      getCoreLayouter().doLayout(graph);
    }
    if (graph != null && graph.getEdgeCount() > 0) {

      double currentRatio = ratio; 
      PartitionLayouter cl1 = null;
      PartitionLayouter cl2 = null;
      // Both partition layouters prepare the nodes here and restore them in reverse order at the
      // end; while transposed, the target ratio is used as its reciprocal.
      if (transposed) {
        cl1 = new PartitionLayouter((byte) 2);
        cl2 = new PartitionLayouter((byte) 1);
        cl1.prepareNodes(graph);
      	cl2.prepareNodes(graph);
      	currentRatio = 1d/ratio;
      }
      final Rectangle bounds = graph.getBounds();
      // For example, bounds of 1200 by 300 give 4.0; with ratio 1.0 the drawing is too wide, so
      // the split below is attempted.
      final double currentAspectRatio = (double) bounds.width / (double) bounds.height;
      // A drawing already narrower than the target is left as it is, unless fixedWidth forces a
      // split to maxWidth.
      if (fixedWidth || currentRatio < currentAspectRatio) {
        final EdgeEvent[][] edgeEvents;
        // Transform nodes to events
        edgeEvents = new EdgeEvent[graph.getEdgeIndexCount()][];
        final LinkedItemList events = collectEvents(graph, edgeEvents);
        events.sortNatural();

        // Assemble blocks
        final List blocks = new ArrayList();
        double left = 0;
        {
          // level counts the nodes whose x-interval is open at the sweep position. For nodes
          // spanning [0,40], [30,80] and [120,150], the levels go 1,2,1,0 and then 1,0, which
          // yields the blocks [0,80] and [120,150].
          int level = 0;
          BlockEvent block = null;
          ListCell cell = events.firstNode();
          left = ((NodeEvent) events.firstValue()).position;
          while (cell != null) {
            final NodeEvent pe = (NodeEvent) cell.getValue();
            if (pe.type == 0) {
              if (level == 0) {
                block = new BlockEvent(pe.position, true);
                // The begin marker goes before the opening node event, and the loop continues from
                // that node's cell, so the marker is never visited as a NodeEvent.
                events.insertBefore(block, cell);
                left = pe.position;
              }
              level++;
            }
            else if (--level == 0) {
              // The begin marker's extent becomes the block's right end, so its getX reports the
              // whole block width to createChannels.
              block.extent = pe.position;
              block = null;
              // The loop continues from the cell that insertAfter returns, so the following next()
              // resumes past the end marker.
              cell = events.insertAfter(new BlockEvent(pe.position, false), cell);
              blocks.add(new double[] {left, pe.position});
            }
            cell = cell.next();
          }
        }

        // Only two or more separated blocks leave a gap where a cut can be made; with a single
        // block, nodes and bends keep the positions the core layouter gave them.
        if (blocks.size() > 1) {
          // Merge edge events into them
          addNodeEvents(graph, edgeEvents, events);
          events.sortNatural();

          // Compute channels
          final Channel[] channels = new Channel[graph.getNodeIndexCount()];
          final Channel[] newChannels;
          if (fixedWidth) {
            newChannels = createChannels(events, edgeEvents, channels, maxWidth);
          }
          else {
            newChannels = chooseChannels(events, edgeEvents, channels, currentRatio);
          }
          
          
          // Needs channels[] filled by the final createChannels call, and must run before
          // insertEdgeEvents, which compares the channels of consecutive row events.
          linkEventsToEdges(graph, channels, edgeEvents);
          // Insert edge events
          insertEdgeEvents(graph, edgeEvents, newChannels);

          // Assign x coordinate
          assignEdgeX(graph, edgeEvents);

          // Draw channels on Y axis
          drawChannels(newChannels);

          // Compute channel offsets
          computeChannelOffsets(newChannels);

          // Route edges
          routeEdges(graph, edgeEvents, newChannels, channels);

          // Nodes move only after routeEdges, so the routing still reads source and target points
          // from the unmoved nodes.
          placeChannelPoints(newChannels, graph);

          // Points inserted at the cuts lie on the original segments, and detours can add more
          // points on one line; the bend remover then runs over the whole graph.
          CollinearBendRemover bendRemover = new CollinearBendRemover();
          bendRemover.doLayout(graph);
        } 
      }
      		// Restores in the reverse of the preparation order, whether or not a split happened.
      		if (transposed) {
     	    cl2.restoreNodes(graph);
     	    cl1.restoreNodes(graph); 
      		}
    }
  }

  /**
   * Searches for the strip width whose channel stack has a width/height closest to currentRatio.
   * It measures the narrowest and the widest settings, returns one of them when the target lies
   * outside their range, and otherwise bisects the width while keeping the best result.
   */
  private Channel[] chooseChannels(final LinkedItemList events, final EdgeEvent[][] edgeEvents, final Channel[] channels, double currentRatio) {
    // 50 is the narrowest strip width tried, which gives the tallest stack.
    double lowX = 50;
    final Channel[] lowChannels = createChannels(events, edgeEvents, channels, lowX);
    final Rectangle2D.Double lowBounds = computeBounds(lowChannels);
    final double lowRatio = lowBounds.width/lowBounds.height;
    // Even the narrowest setting is wider than the target, so nothing narrower is tried.
    if (currentRatio< lowRatio) {
      return lowChannels;
    }
  
    // The width span of the sweep plus 1000 is the widest setting tried.
    double maxX = ((Event)events.lastNode().getValue()).position - ((Event)events.firstNode().getValue()).position + 1000;
    final Channel[] highChannels = createChannels(events, edgeEvents, channels, maxX);
    final Rectangle2D.Double highBounds = computeBounds(highChannels);
    final double highRatio = highBounds.width/highBounds.height;
    if (currentRatio >highRatio) {
      return highChannels;
    }
    
    double maxRatio = highRatio;
    double maxRatioX = maxX;
    
    // Closeness is the relative error |r/target - 1|. For a target of 2, a low ratio of 1.5 scores
    // 0.25 and a high ratio of 3 scores 0.5, so the low setting becomes the current best.
    if (Math.abs(lowRatio/currentRatio -1) < Math.abs(maxRatio/currentRatio -1)) {
    	maxRatio = lowRatio;
    	maxRatioX = lowX;    	
    }
    
    // Bisection assumes that a larger allowed width gives a larger ratio. With lowX 50 and maxX
    // 1950, the gap halves to under 10 after 8 steps, well inside the 20-step cap.
    for (int i = 0; i < 20; i++) {
      final double midX = 0.5*lowX +0.5* maxX;
      final Channel[] midChannels = createChannels(events, edgeEvents, channels, midX);
      final Rectangle2D.Double midBounds  = computeBounds(midChannels);
      final double midRatio  = midBounds.width/midBounds.height;
      if (Math.abs(midRatio/currentRatio -1) < Math.abs(maxRatio/currentRatio -1)) {
      	maxRatio = midRatio;
      	maxRatioX = midX;    	
      }      
      if (midRatio > currentRatio) {
        maxX = midX;
        
      }
      else {
        lowX = midX;   
      }
      if (maxX - lowX < 10) {
       break; 
      }
    }
    // createChannels writes into channels[] and into the events' channel fields on every call, so
    // the chosen width is run once more to leave that shared state matching the returned array.
    return createChannels(events, edgeEvents, channels, maxRatioX);
  }

  /**
   * Measures the stacked layout by running computeChannelOffsets, uniting each channel's shifted
   * bounds, widened by the lane room for edges crossing its cut, and then clearing the offsets
   * again.
   */
  private Rectangle2D.Double computeBounds(final Channel[] channels) {
    Channel channel = null;
    computeChannelOffsets(channels);
    final Rectangle2D.Double bounds = new Rectangle2D.Double(0,0,-1,-1);
    Channel previousChannel = null;
    for (int i = 0; i < channels.length; i++) {
      channel = channels[i];
      final Rectangle2D.Double channelBounds = (Rectangle2D.Double) channel.bounds.clone();      
      channelBounds.x += channel.offsetX;
      channelBounds.y += channel.offsetY;
      previousChannel = channel;
      // The width added is count*spacing + margin; 3 crossing edges with spacing 5 and margin 10
      // add 25. A symmetric odd channel is flipped, so its cut, and the added room, lies on its
      // left.
      if (null!=previousChannel.previousEvents && channel.previousEvents.size()>0) {
        if (!symmetric) {
	      channelBounds.width += spacing*channel.previousEvents.size()+margin;
        }
        else if ((i&1) ==1) {
  	      channelBounds.x -= spacing*channel.previousEvents.size()+ margin;  
  	      channelBounds.width += spacing*channel.previousEvents.size()+ margin;  
        }
        else {
          channelBounds.width += spacing*channel.previousEvents.size()+ margin;
        }
      }
      // Without symmetry, detours also pass beside the previous channel's lanes: on the left for
      // even i and on the right for odd i.
      if (i>0&&!symmetric){
    	  final Channel previousPreviousChannel = channels[i-1];
  	      if (null!= previousPreviousChannel.previousEvents && previousPreviousChannel.previousEvents.size()>0 ) {
  	        if ((i&1) ==0){
  	  	      channelBounds.x -= spacing*previousPreviousChannel.previousEvents.size()+ margin;          
  	  	      channelBounds.width += spacing*previousPreviousChannel.previousEvents.size()+ margin;  
  	  	    }
  	  	    else {
  	  	      channelBounds.width += spacing*previousPreviousChannel.previousEvents.size()+ margin;   
  	  	    }
  	      }
      }
      Geometry.union(bounds, channelBounds, bounds);
      
    }
    // Reset the offsets that were only needed for measuring
    for (int i = 0; i < channels.length; i++) {
      // computeChannelOffsets overwrites offsets only for channels with non-negative bounds width
      // and adds lane room with +=, so values left here would build up in the next measurement.
      channel = channels[i];
      channel.offsetY = 0;
      channel.offsetX = 0;
    }

    return bounds;
  }

  /**
   * Each node gives a type 0 event at its left x and a type 1 event at its right x; a node at x=20
   * with width 30 gives events at 20 and 50.
   */
  private LinkedItemList collectEvents(final LayoutGraph graph, final EdgeEvent[][] edgeEvents) {
    final LinkedItemList events = new LinkedItemList();
    final NodeCursor npc = graph.getNodeCursor();
    while (npc.valid()) {
      final Node node = npc.node();
      final NodeLayout layout = graph.getNodeLayout(node);
      events.add(new NodeEvent(node, layout.getX(), 0));
      events.add(new NodeEvent(node, layout.getX() + layout.getWidth(), 1));
      npc.next();
    }
    return events;
  }

  /**
   * Fills one row per edge and adds every event to the sweep. With 2 bends the row has 4 slots:
   * source (index 0, type 0), bend 0 (index 0, type 1), bend 1 (index 1, type 1) and target (index
   * 2, type 2). Segment j joins slots j and j+1.
   */
  private void addNodeEvents(final LayoutGraph graph, final EdgeEvent[][] edgeEvents, final LinkedItemList events) {
    final EdgeCursor epc = graph.getEdgeCursor();
    while (epc.valid()) {
      final Edge edge = epc.edge();
      final EdgeEvent[] edgeEventRow = new EdgeEvent[graph.getEdgeLayout(edge).getBendCount() + 2];
      edgeEvents[edge.getIndex()] = edgeEventRow;
      edgeEventRow[0] = new EdgeEvent(edge, graph.getSourcePoint(edge), 0, 0);
      events.add(edgeEventRow[0]);
      final LinkedItemList bends = graph.getBends(edge);
      int index = 0;
      ListCell cell = bends.firstNode();
      while (cell != null) {
        final Point point = (Point) cell.getValue();
        final EdgeEvent bendEvent = new EdgeEvent(edge, point, index, 1);
        edgeEventRow[index + 1] = bendEvent;
        events.add(bendEvent);
        cell = cell.next();
        index++;
      }
      // The target's index equals the bend count, which is the key of the last segment.
      edgeEventRow[index + 1] = new EdgeEvent(edge, graph.getTargetPoint(edge), index, 2);
      events.add(edgeEventRow[index + 1]);
      epc.next();
    }
  }

  private void placeChannelPoints(final Channel[] channels, LayoutGraph graph) {
    // Starts at 1 because channel 0 is even, so never flipped, and computeChannelOffsets never
    // gives it an offset.
    for (int i = 1; i < channels.length; i++) {
      final Channel channel = channels[i];
      if ((i &1)==0 || !symmetric) {
        final double dx = channel.offsetX;
        final double dy = channel.offsetY;
        ListCell cell = channel.nodeEvents.firstNode();
        while (cell != null) {
          final Node node = (Node) cell.getValue();
          final NodeLayout layout = graph.getNodeLayout(node);
          layout.setLocation(layout.getX() + dx, layout.getY() + dy);
          
          cell = cell.next();
        }
      }
      else {
          ListCell cell = channel.nodeEvents.firstNode();
          while (cell != null) {
            final Node node = (Node) cell.getValue();
            final NodeLayout layout = graph.getNodeLayout(node);
            // Flips the node on both axes inside the channel bounds and then shifts it. With
            // bounds from x 100 to 300 and a node at x 120 with width 30, the new x is 250 +
            // offsetX, so the 20-unit gap on the left becomes a 20-unit gap on the right; y is
            // flipped the same way.
            layout.setLocation(channel.bounds.x+channel.offsetX + (channel.bounds.getMaxX() -(layout.getX() + layout.getWidth())), channel.offsetY + channel.bounds.y +(channel.bounds.y + channel.bounds.height) - (layout.getY() + layout.getHeight()));
            
            cell = cell.next();
            // Mirrored nodes get mirrored ports
            Edge edge = node.firstOutEdge();
            // Negating both port coordinates matches the node's flip on both axes.
            while (edge != null) {
              final Point port = graph.getSourcePort(edge);
              graph.setSourcePort(edge, new Point(-port.x, -port.y));
              edge = edge.nextOutEdge();
            }
            edge = node.firstInEdge();
            while (edge != null) {
              final Point port = graph.getTargetPort(edge);
              graph.setTargetPort(edge, new Point(-port.x, -port.y));
              edge = edge.nextInEdge();
            }
          }       	
      }
    }
  }

  /**
   * Rebuilds every edge's bend list in the stacked coordinates. Each original or inserted bend is
   * shifted, or flipped for an odd symmetric channel, and the detours from addBendPoints come
   * before it whenever the channel changes.
   */
  private void routeEdges(final LayoutGraph graph, final EdgeEvent[][] edgeEvents, final Channel[] newChannels, final Channel[] channels) {
    final EdgeCursor epc = graph.getEdgeCursor();
    while (epc.valid()) {
      final Edge edge = epc.edge();
      final LinkedItemList bends = graph.getBends(edge);
      final LinkedItemList newBends = new LinkedItemList();
      int index = 0;
      final EdgeEvent[] edgeEventRow = edgeEvents[edge.getIndex()];
      // Set by linkEventsToEdges to the source node's channel.
      Channel currentChannel = edgeEventRow[0].channel;
      Point pointX = graph.getSourcePoint(edge);
      ListCell cell = bends.firstNode();
      while (cell != null) {
        final Point pointY = (Point) cell.getValue();
        index++;
        final EdgeEvent edgeEvent = edgeEventRow[index];
        final Channel nextChannel = edgeEvent.channel;
        addBendPoints(nextChannel, currentChannel, newChannels, pointX, pointY, newBends, edgeEvent.order);
        // Same flip formula as placeChannelPoints uses for nodes, so bends stay aligned with the
        // flipped nodes.
        if (symmetric && (nextChannel.index&1) ==1) {
          final double top =nextChannel.offsetY + nextChannel.bounds.y + (nextChannel.bounds.y + nextChannel.bounds.height -pointY.y);
          final double left = nextChannel.bounds.x +nextChannel.offsetX + (nextChannel.bounds.getMaxX() -pointY.x);
          
          newBends.add(new Point(left, top));
        }
        else {
	        newBends.add(new Point(pointY.x + nextChannel.offsetX, pointY.y + nextChannel.offsetY));
        }
        currentChannel = nextChannel;
        pointX = pointY;
        cell = cell.next();
      }
      // The target point itself is not added as a bend; only a detour is added when the last bend
      // and the target lie in different channels.
      final Point pointY = graph.getTargetPoint(edge);
      final EdgeEvent edgeEvent = edgeEventRow[edgeEventRow.length - 1];
      final Channel nextChannel = edgeEvent.channel;
      if (edgeEventRow[edgeEventRow.length - 1].channel != currentChannel) {
        addBendPoints(nextChannel, currentChannel, newChannels, pointX, pointY, newBends, edgeEvent.order);
      }
      graph.setBends(edge, newBends);
      epc.next();
    }
  }

  /**
   * Sets the channel of the first event of each out-edge and the last event of each in-edge from
   * the channel of the node visited. This runs after createChannels, so channels[] must already be
   * filled.
   */
  private void linkEventsToEdges(LayoutGraph graph, Channel[] channels, EdgeEvent[][] edgeEvents) {
    Node node;
    final NodeCursor npc = graph.getNodeCursor();
    while (npc.valid()) {
      node = npc.node();
      final Channel channel = channels[node.getIndex()];
      Edge edge = node.firstOutEdge();
      while (edge != null) {
        final EdgeEvent[] edgeEventRow = edgeEvents[edge.getIndex()];
        // Replaces the channel that process gave the endpoint event, so both ends of an edge use
        // their node's channel.
        edgeEventRow[0].channel = channel;
        edge = edge.nextOutEdge();
      }
      edge = node.firstInEdge();
      while (edge != null) {
        final EdgeEvent[] edgeEventRow = edgeEvents[edge.getIndex()];
        edgeEventRow[edgeEventRow.length - 1].channel = channel;
        edge = edge.nextInEdge();
      }
      npc.next();
    }
  }

  /**
   * Sweeps the sorted events and starts a new channel whenever a gap between blocks lies past the
   * allowed width, maxX. Each cut records the open segments as the channel's previousEvents. Every
   * event is then processed into the current channel.
   */
  private Channel[] createChannels(final LinkedItemList events, final EdgeEvent[][] edgeEvents, final Channel[] channels, double maxX) {
    final ArrayList newChannels = new ArrayList();
    final LinkedItemList pendingEdge = new LinkedItemList();
    LinkedItemList edges = new LinkedItemList();
    // maxY holds the position of the last processed event, and currentX the rightmost extent
    // reached so far (getX).
    double maxY = - Double.MAX_VALUE;
    double currentWidth = 0;
    double left = ((Event)events.firstValue()).position;
    Channel currentChannel = new Channel(Double.MAX_VALUE);
    newChannels.add(currentChannel);
    double currentX = left;
    ListCell cell = events.firstNode();
    while (cell != null){
      final Event event = (Event) cell.getValue();
      // True only in a gap: the event lies strictly past the previous event and past the right end
      // of everything swept so far, so a cut here splits no node or block.
      if (maxY < event.position && event.position>currentX) {
        //we crossed a rectangle
        //see if we are over maxX
        int count = edges.size();
        // Room reserved for the detour lanes of the open segments: 3 edges with spacing 5 and
        // margin 10 need 15 - 5 + 10 = 20.
        final double extra = count > 0? count*spacing - spacing + margin : 0;
        // Usable width for the rest of this strip, never below 100. With maxX 500, currentWidth 0
        // and extra 20, it is 480, so an event at 1000 first forces a cut at 480.
        double newExtra = Math.max(maxX - currentWidth -extra , 100);
        while (event.position >= left+newExtra) {
          //split the edges
          final LinkedItemList newEdges = edges;
          edges = new LinkedItemList(edges);
          // The cut is at the allowed limit, or at the previous event's position when that lies
          // further right; the next strip starts at the cut.
          maxY = Math.max(maxY, left+newExtra);
          currentWidth = extra;
          left = maxY;
          newExtra = Math.max(Math.max(maxX - currentWidth- extra , 100),left - event.getX()+1);
          // The open segment list at this point is stored as the cut's crossings, and edges is
          // replaced by a list built from it for the new channel.
          currentChannel.previousEvents = newEdges;
          currentChannel.coord = maxY;
          currentChannel = startChannel(currentChannel, newChannels, edges, maxY);
        }
        
        // Even when the gap itself fits, an event whose extent, such as a begin marker's whole
        // block, runs past the limit gets a channel starting at its own position.
        if (event.position > left && event.getX() > left+newExtra){
          final LinkedItemList newEdges = edges;
          edges = new LinkedItemList(edges);
          maxY = event.position;
          currentWidth = extra;
          left = event.position;
          // A channel is started only if the current one already holds something, which avoids
          // empty channels.
          if (currentChannel.bounds.height >= 0) {
            final double newExtra2 = Math.max(Math.max(maxX - currentWidth- extra , 100),left - event.getX()+1);
            currentChannel.previousEvents = newEdges;
            currentChannel.coord = maxY;
            currentChannel = startChannel(currentChannel, newChannels, edges, maxY);
          }
        }
      }
      currentX = Math.max(currentX, event.getX());
      maxY = event.position;
      event.process(pendingEdge, edges, currentChannel, edgeEvents, channels);
      cell = cell.next();
    }
    // The last channel ends at the last event's position; it gets no previousEvents, which is why
    // that field is null-checked elsewhere.
    currentChannel.coord = maxY;
    

    return (Channel[]) newChannels.toArray(new Channel[newChannels.size()]);
  }

  /**
   * Appends a channel that begins at newX. When segments are open, it widens the closed channel's
   * bounds to cover their crossing heights at its cut, and gives the new channel the same vertical
   * span at newX.
   */
  private Channel startChannel(Channel currentChannel, ArrayList newChannels, LinkedItemList edges, double newX) {
    final Channel newChannel = new Channel(Double.MAX_VALUE);
    newChannel.index = newChannels.size();
    newChannels.add(newChannel);
    if (edges.size() > 0) {
      double minY = Double.MAX_VALUE;
      double maxY = - Double.MAX_VALUE;
      ListCell cellB = edges.firstNode();
      while (cellB != null){
        final EdgeEvent ev = (EdgeEvent) cellB.getValue();
        Edge edge = ev.edge;
        final LinkedItemList bends = ((LayoutGraph)edge.getGraph()).getBendsOf(edge);
        final Point p1 = ev.point;
        final Point p2;
        if (ev.type == 0) {
          p2 = (Point) bends.get(1); 
        }
        else {
          p2 = (Point) bends.get(ev.index);
        }
        
        // Height at which each open segment meets the closed channel's cut line.
        final double y = interpolateX(p1, p2, currentChannel);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
        cellB= cellB.next();
      }
      Geometry.union(currentChannel.bounds, new Rectangle2D.Double(currentChannel.coord, minY, 1, maxY - minY), currentChannel.bounds);
      newChannel.bounds.setFrame(newX, minY, 1, maxY - minY);
    }
    return newChannel;
  }

  /**
   * Returns the y at which the line through p1 and p2 meets x = channel.coord, or the middle y
   * when the line is vertical. For p1 (0,0), p2 (10,20) and coord 5, it gives 20 + (0 - 20) * (5 -
   * 10) / (0 - 10) = 10.
   */
  private double interpolateX(Point p1, Point p2, Channel channel) {
    double offsetY;
    if (p1.x == p2.x) {
      offsetY = (p2.y + p1.y) * 0.5;
    }
    else {
      offsetY = p2.y + (p1.y - p2.y) * (channel.coord - p2.x) / (p1.x - p2.x);
    }
    return offsetY;
  }

  /**
   * Adds the detour for each cut between the two channels, leaving the crossing point at the cut
   * and arriving at the matching point in the neighbouring strip. Lanes come from order, set by
   * drawChannels, so parallel legs are spacing apart.
   */
  private void addBendPoints(Channel newChannel, Channel mycurrentChannel, Channel[] newChannels, Point pointX, Point pointY, LinkedItemList newBends, final int order) {
    final int indexDelta = newChannel.index - mycurrentChannel.index;
    if (indexDelta != 0) {
      final double orderOff = order*spacing;
      if (indexDelta > 0) {

        for (int i = mycurrentChannel.index; i < newChannel.index; i++) {
          final Channel currentChannel = newChannels[i];
          // offsetCurrent - orderOff places the lanes outward from the margin: with 3 crossings
          // and spacing 5, orders 0, 1 and 2 sit 10, 5 and 0 beyond it.
          final double offsetCurrent = currentChannel.events.size() * spacing - spacing;
          final double offsetY = interpolateX(pointX, pointY, currentChannel);
          final Channel nextChannel = newChannels[i + 1];
          final Rectangle2D.Double bounds = currentChannel.bounds;
          // After insertEdgeEvents each step crosses a single cut, so the parity of newChannel
          // tells which of the two strips is flipped.
          if (symmetric) {
            // The next strip is flipped: the detour leaves on the right of both strips and enters
            // the flipped strip at the flipped height and at the flipped cut position.
            if ((newChannel.index&1)==1) {
              newBends.add(new Point(currentChannel.coord + currentChannel.offsetX, offsetY + currentChannel.offsetY));
              double centerX = currentChannel.offsetX + currentChannel.bounds.getMaxX() + margin;
              double centerY = nextChannel.offsetX + nextChannel.bounds.getMaxX() + margin;
              centerX = Math.max(centerX, centerY);
              newBends.add(new Point(centerX + offsetCurrent -orderOff, offsetY + currentChannel.offsetY));
              
              centerY = nextChannel.offsetY+  nextChannel.bounds.y + (nextChannel.bounds.y + nextChannel.bounds.height - offsetY);
              
              newBends.add(new Point(centerX + offsetCurrent-orderOff, centerY));
              newBends.add(new Point(nextChannel.bounds.x + nextChannel.offsetX + (nextChannel.bounds.getMaxX() - currentChannel.coord), centerY));
            }
            else {
	          // The current strip is flipped, so its cut and crossing height are mapped back, and
	          // the detour runs left of both strips down to the unflipped height in the next one.
	          final double upperY = bounds.y + currentChannel.offsetY + (bounds.y + bounds.height - offsetY);
	          newBends.add(new Point(currentChannel.bounds.x + currentChannel.offsetX + (bounds.getMaxX() - currentChannel.coord), upperY));
	          double centerX = currentChannel.bounds.x + currentChannel.offsetX- margin;
	          double centerY = nextChannel.bounds.x + nextChannel.offsetX - margin;
	          centerX = Math.min(centerX, centerY);
	          newBends.add(new Point(centerX - orderOff, upperY));
	          final double lowerY = offsetY + nextChannel.offsetY;
	          newBends.add(new Point(centerX - orderOff, lowerY));
	          newBends.add(new Point(currentChannel.coord + nextChannel.offsetX, lowerY));
            }
          }
          else {
            // Without symmetry the detour goes right past the strip, below it, back left past the
            // next strip, and up to the crossing height.
            newBends.add(new Point(currentChannel.coord + currentChannel.offsetX, offsetY + currentChannel.offsetY));
            final double rightX = bounds.getMaxX() + currentChannel.offsetX + margin;
            newBends.add(new Point(rightX + offsetCurrent - orderOff, offsetY + currentChannel.offsetY));
            final double lowerY = currentChannel.offsetY + bounds.getMaxY() + margin + offsetCurrent - orderOff;
            newBends.add(new Point(rightX + offsetCurrent - orderOff, lowerY));
            newBends.add(new Point(nextChannel.bounds.x + nextChannel.offsetX - margin - orderOff, lowerY));
            newBends.add(new Point(nextChannel.bounds.x + nextChannel.offsetX - margin - orderOff, offsetY + nextChannel.offsetY));
            newBends.add(new Point(currentChannel.coord + nextChannel.offsetX, offsetY + nextChannel.offsetY));
          }
        }
      }
      else {

        for (int i = mycurrentChannel.index; i > newChannel.index; i--) {
          final Channel currentChannel = newChannels[i];
          final Channel nextChannel = newChannels[i - 1];
          // The cut between the two strips belongs to the lower-index channel, so its crossing
          // count and cut line are used.
          final double offsetCurrent = nextChannel.events.size() * spacing - spacing;
          // The point arguments are swapped for this backward step.
          final double offsetY = interpolateX(pointY, pointX, nextChannel);
          if (symmetric){
            final Rectangle2D.Double bounds = nextChannel.bounds;
            if ((newChannel.index&1)==1) {
              final double upperY = bounds.y + nextChannel.offsetY + (bounds.y + bounds.height - offsetY);
              newBends.add(new Point(nextChannel.coord + currentChannel.offsetX , offsetY + currentChannel.offsetY));

              double centerX = nextChannel.bounds.x + nextChannel.offsetX;
              double centerY = currentChannel.bounds.x + currentChannel.offsetX;
              centerX = Math.min(centerX, centerY);
              newBends.add(new Point(centerX - margin - orderOff, offsetY + currentChannel.offsetY));
              newBends.add(new Point(centerX - margin - orderOff, upperY));
              newBends.add(new Point(nextChannel.offsetX+ nextChannel.bounds.x + (nextChannel.bounds.getMaxX() - nextChannel.coord), upperY));
              
            }
            else {
	            final double lowerY = offsetY + nextChannel.offsetY;
	            final double upperY = currentChannel.offsetY + currentChannel.bounds.y + (currentChannel.bounds.y + currentChannel.bounds.height - offsetY);
	            newBends.add(new Point(currentChannel.offsetX + currentChannel.coord + currentChannel.bounds.getMaxX() - currentChannel.coord , upperY));
	            double centerX = currentChannel.bounds.getMaxX() + currentChannel.offsetX;
	            double centerY = nextChannel.bounds.getMaxX() + nextChannel.offsetX;
	            centerX = Math.max(centerX, centerY);
	            newBends.add(new Point(centerX + margin + offsetCurrent -orderOff, upperY));
	            newBends.add(new Point(centerX + margin + offsetCurrent -orderOff, lowerY));
	            newBends.add(new Point(nextChannel.coord + nextChannel.offsetX, lowerY));
	            
            }
          }
          else {
            newBends.add(new Point(nextChannel.coord + currentChannel.offsetX,
                offsetY + currentChannel.offsetY));
            newBends.add(new Point(currentChannel.bounds.x + currentChannel.offsetX -margin -orderOff , offsetY + currentChannel.offsetY));
            newBends.add(new Point(currentChannel.bounds.x + currentChannel.offsetX- margin- orderOff, nextChannel.offsetY+ nextChannel.bounds.getMaxY() + margin + offsetCurrent - orderOff));
            newBends.add(new Point(nextChannel.bounds.getMaxX() + nextChannel.offsetX + margin + offsetCurrent -orderOff, nextChannel.offsetY+ nextChannel.bounds.getMaxY() + margin + offsetCurrent -orderOff));
            newBends.add(new Point(nextChannel.bounds.getMaxX() + nextChannel.offsetX + margin + offsetCurrent-orderOff, offsetY + nextChannel.offsetY));
            newBends.add(new Point(nextChannel.coord + nextChannel.offsetX, offsetY + nextChannel.offsetY));
            
          }
        }
      }
    }
  }

  /**
   * Makes consecutive row events lie in the same or adjacent channels by inserting a bend at each
   * skipped cut, keeping the graph's bend list and the row in step so routeEdges can index them
   * together.
   */
  private void insertEdgeEvents(LayoutGraph graph, EdgeEvent[][] edgeEvents, Channel[] newChannels) {
    final EdgeCursor epc = graph.getEdgeCursor();
    while (epc.valid()) {
      final Edge edge = epc.edge();
      EdgeEvent[] edgeEventRow = edgeEvents[edge.getIndex()];
      EdgeEvent previousEvent = edgeEventRow[0];
      for (int i = 1; i < edgeEventRow.length; i++) {
        EdgeEvent currentEvent = edgeEventRow[i];
        int indexDelta = currentEvent.channel.index - previousEvent.channel.index;
        // One inserted bend per skipped channel, so that consecutive events lie in adjacent channels
        if (indexDelta > 0) {
          // Adds delta - 1 points: going from channel 1 to channel 4 inserts points on the cuts
          // that lead into channels 2 and 3.
          for (int counter = indexDelta; counter > 1; counter--) {
            final List columns = new ArrayList(Arrays.asList(edgeEventRow));
            final Channel newChannel = newChannels[previousEvent.channel.index+1];
            final Point origin = previousEvent.point;
            // The inserted point lies on the original segment, at the cut line of the channel
            // being left.
            final double insertionY = interpolateX(currentEvent.point, origin, previousEvent.channel);
            final Point insertionPoint = new Point(previousEvent.channel.coord, insertionY);
            final EdgeEvent insertion = new EdgeEvent(edge, insertionPoint, i, 1);
            previousEvent = insertion;
            insertion.channel = newChannel;
            columns.add(i, insertion);
            final LinkedItemList bends = graph.getBends(edge);
            // Slot i of the row holds bend i - 1, because slot 0 is the source.
            bends.add(i - 1, insertionPoint);
            graph.setBends(edge, bends);
            for (int j = i + 1; j < columns.size(); j++) {
              ((EdgeEvent) columns.get(j)).index = j;
            }
            edgeEventRow = (EdgeEvent[]) columns.toArray(new EdgeEvent[columns.size()]);
            
            edgeEvents[edge.getIndex()] = edgeEventRow;
            // Moves i past the inserted slot, so it points at currentEvent again.
            i++;
          }
        }
        else {
          // When moving backward, the point sits on the cut of the channel being entered, the
          // lower-index one that owns that cut line.
          for (int counter = indexDelta; counter < -1; counter++) {
            final List columns = new ArrayList(Arrays.asList(edgeEventRow));
            final Channel newChannel = newChannels[previousEvent.channel.index - 1];
            final Point origin = previousEvent.point;
            final double insertionY = interpolateX(currentEvent.point, origin, newChannel);
            final Point insertionPoint = new Point(newChannel.coord, insertionY );
            final EdgeEvent insertion = new EdgeEvent(edge, insertionPoint, i, 1);
            previousEvent = insertion;
            insertion.channel = newChannel;
            columns.add(i, insertion);
            final LinkedItemList bends = graph.getBends(edge);
            bends.add(i - 1, insertionPoint);
            graph.setBends(edge, bends);
            for (int j = i + 1; j < columns.size(); j++) {
              ((EdgeEvent) columns.get(j)).index = j;
            }
            edgeEventRow = (EdgeEvent[]) columns.toArray(new EdgeEvent[columns.size()]);
            
            edgeEvents[edge.getIndex()] = edgeEventRow;
            i++;
          }
          
        }
        previousEvent = currentEvent;
      }
      epc.next();
    }
  }

  /**
   * For each channel, ranks its crossings by height, then widens the channel and its successor to
   * cover the span of those crossings at the cut lines they touch.
   */
  private void drawChannels(Channel[] newChannels) {
    for (int i = 0; i < newChannels.length; i++) {
      Channel channel = newChannels[i];
      channel.events.sort(new Comparator() {
        public int compare(final Object o1, final Object o2) {
          final EdgeEvent e1 = (EdgeEvent) o1;
          final EdgeEvent e2 = (EdgeEvent) o2;
          final double diff = e1.xCoord - e2.xCoord;
          return diff > 0 ? 1 : diff < 0 ? -1 : 0;
        }
      });
      int index = 0;
      double max = -Double.MAX_VALUE;
      double min = Double.MAX_VALUE;
      ListCell cell = channel.events.firstNode();
      while (cell != null) {
        EdgeEvent edgeEvent = (EdgeEvent) cell.getValue();
        // The rank is the lane order used by addBendPoints.
        edgeEvent.order = index;
        max = Math.max(max, edgeEvent.xCoord);
        min = Math.min(min, edgeEvent.xCoord);
        cell = cell.next();
        index++;
      }
      if (channel.events.size() > 0) {
        if (i > 0) {
          // The span is added both at the previous channel's cut, where this strip begins, and at
          // its own cut.
          Geometry.union(channel.bounds, new Rectangle2D.Double(newChannels[i - 1].coord, min, 0, (max - min)), channel.bounds);
          Geometry.union(channel.bounds, new Rectangle2D.Double(channel.coord, min, 0, (max - min)), channel.bounds);
        }
        else {
          Geometry.union(channel.bounds, new Rectangle2D.Double(channel.coord, min, 0, (max - min)), channel.bounds);
          
        }
        if (i < newChannels.length - 1) {
          Geometry.union(newChannels[i + 1].bounds, new Rectangle2D.Double(channel.coord, min, 0, (max - min)), newChannels[i+1].bounds);
        }
      }
    }
  }

  /**
   * For each step of a row that changes channel, it records the crossing height in the later
   * event's xCoord and files that event with the lower-index channel, which owns the cut.
   */
  private void assignEdgeX(LayoutGraph graph, EdgeEvent[][] edgeEvents) {
    final EdgeCursor epc = graph.getEdgeCursor();
    while (epc.valid()) {
      final Edge edge = epc.edge();
      final EdgeEvent[] edgeEventRow = edgeEvents[edge.getIndex()];
      EdgeEvent previousEvent = edgeEventRow[0];
      for (int i = 1; i < edgeEventRow.length; i++) {
        EdgeEvent currentEvent = edgeEventRow[i];
        final int indexDelta = currentEvent.channel.index - previousEvent.channel.index;
        if(indexDelta != 0){
          final Point p1 = previousEvent.point;
          final Point p2 = currentEvent.point;
          Channel channel;
          if (indexDelta > 0) {
            channel = previousEvent.channel;
          }
          else {
            channel = currentEvent.channel;
          }
          currentEvent.xCoord = interpolateX(p2, p1, channel);
          channel.events.add(currentEvent);
        }
        previousEvent = currentEvent;
      }
      epc.next();
    }
  }

  /**
   * Stacks the strips: each one gets an offset that aligns its left edge with the previous strip's
   * left edge and puts it below that strip, then a second pass shifts strips sideways to leave
   * room for detour lanes.
   */
  private void computeChannelOffsets(Channel[] newChannels) {
    for (int i = 1; i < newChannels.length; i++) {
      Channel previous = newChannels[i-1];
      Channel channel = newChannels[i];
      // index is stamped again here from the array position.
      channel.index = i;
      if (channel.bounds.width >= 0) {
        final double x = previous.bounds.x + previous.offsetX - channel.bounds.x;
	      final double y;
        if (symmetric) {
          y = previous.bounds.getMaxY() + previous.offsetY -channel.bounds.y +margin;
        }
        else {
          // Without symmetry, detours run under the previous strip. With 3 crossings, spacing 5
          // and margin 10, the gap is 15 - 5 + 20 = 30 instead of 10.
          final int offset = previous.previousEvents.size();
          if (offset > 0) {
            y = previous.offsetY + previous.bounds.getMaxY()  - channel.bounds.y + offset*spacing - spacing + margin*2;
          }
          else {
            y = previous.offsetY + previous.bounds.getMaxY()  - channel.bounds.y +margin;
          }
        	
        }
	      channel.offsetX = x;
	      channel.offsetY = y;
      }
    }
    if (!symmetric) {
      for (int i = 1; i < newChannels.length; i++) {
        Channel previous = newChannels[i-1];
        Channel channel = newChannels[i];
            
        if (previous.previousEvents.size()>0){
          channel.offsetX += previous.previousEvents.size()*spacing - spacing+ margin;
        }
      }
    }
    else {
      for (int i = 1; i < newChannels.length; i++) {
        // In symmetric mode an odd channel uses its own crossings and an even channel uses those
        // of the odd channel before it, so each pair of strips is shifted by the same lane room.
        final Channel previous = newChannels[(i&1)==1? i : i-1];
        final Channel current = newChannels[i];

        // The last channel never gets previousEvents, so it can be null here.
        if (null != previous.previousEvents && previous.previousEvents.size()>0){
          current.offsetX += previous.previousEvents.size()*spacing - spacing+ margin;
        }
      }
    }
  }

  /**
   * Marks where a run of overlapping nodes begins or ends. It only steers the sort and the cut
   * checks in createChannels, and its process does nothing.
   */
  private static class BlockEvent extends Event {
    boolean begin;
    double extent;

    protected BlockEvent(double coordinate, boolean begin) {
      super(coordinate);
      this.begin = begin;
      this.extent = coordinate;
    }

    public double getX() {
      return extent;
    }

    /**
     * At equal positions, begin markers sort ahead of other events and end markers after them.
     */
    public int compareTo(Object o) {
      int res = super.compareTo(o);
      if (res == 0) {
        if (o instanceof BlockEvent && ((BlockEvent) o).begin == begin) { return 0; }
        return begin ? -1 : 1;
       }
      return res;
    }

    public void process(LinkedItemList pendingEvents, LinkedItemList currentEdges, Channel currentChannel, EdgeEvent [][]edgeEvents, Channel[] channels) {
    }

    public String toString() {
      return "BlockEvent{" + "x = " + position + ", begin=" + begin + ", extent=" + extent + '}';
    }
  }

  /**
   * Base for sweep events: sorted by position, with a channel set when the event is processed.
   */
  private abstract static class Event implements Comparable {
    double position;
    Channel channel;

    protected Event(double coordinate) {
      this.position = coordinate;
    }

    public int compareTo(Object o) {
      final Event o1 = (Event) o;
      double result = position - o1.position;
      return result > 0 ? 1 : result < 0 ? -1 : 0;
    }

    public abstract double getX();

    public abstract void process(LinkedItemList pendingEvents, LinkedItemList currentEdges, Channel currentChannel, EdgeEvent [][]edgeEvents, Channel[] channels);
  }

  /**
   * A point of an edge: type 0 for a source or a segment opener, 1 for a bend, 2 for a target.
   * index is the key of the segment the event closes or opens, and xCoord later holds a crossing
   * height.
   */
  private static class EdgeEvent extends Event{
    private final Edge edge;
    private final Point point;
    private final int type;
    double xCoord;
    private int index;
    int order;

    public EdgeEvent(Edge edge, Point point, int index, int type) {
      super(point.x);
      this.edge = edge;
      this.point = point;
      this.index = index;
      this.type = type;
    }

    /**
     * Ties between edge events sort by descending edge index, then by descending index, then by
     * descending type.
     */
    public int compareTo(Object o){
      int result = super.compareTo(o);
      if (result == 0) {
        if (o instanceof EdgeEvent) {
          final EdgeEvent event2 = (EdgeEvent) o;
          int resultB =event2.edge.getIndex()-edge.getIndex();
          if (resultB == 0){
            resultB = event2.index - index;
            if (resultB == 0){
              resultB = event2.type - type;
              return resultB;
            }
            return resultB;
          }
          return resultB;
        }
        else if(o instanceof BlockEvent){
          return ((BlockEvent)o).begin?-1:1;
        }
        else{
          //EdgeEvent is before NodeEvent!!
          return -1;
        }
      }
      return result;
    }

    /**
     * Endpoints report at least the right edge of their node, so currentX in createChannels covers
     * the whole node.
     */
    public double getX(){
      if (type == 1) {
        return position;
      }
      else if (type == 0){
        final Node node = edge.getSource();
        final NodeLayout layout = ((LayoutGraph)node.getGraph()).peekNodeLayout(node);
        return Math.max(position, layout.getX() + layout.getWidth());
      }
      else if (type == 2){
        final Node node = edge.getTarget();
        final NodeLayout layout = ((LayoutGraph)node.getGraph()).peekNodeLayout(node);
        return Math.max(position, layout.getX() + layout.getWidth());
      }
      else {
        return position;
      }
    }

    /**
     * Tracks open segments in currentEdges. An endpoint closes the segment with its key if that
     * segment is open, and opens it otherwise. A bend closes or opens segments index and index +
     * 1, the two it joins.
     */
    public void process(LinkedItemList pendingEvents, LinkedItemList currentEdges, Channel currentChannel, EdgeEvent [][]edgeEvents, Channel[] channels) {
      this.channel = currentChannel;
      final Rectangle2D.Double channelBounds = channel.bounds;
      Geometry.union(channelBounds, new Rectangle2D.Double(point.x, point.y, 1, 1), channelBounds);
      if (type == 0 || type == 2) {
        ListCell cell = currentEdges.firstNode();
        while (cell != null) {
          EdgeEvent event = (EdgeEvent) cell.getValue();
          if (event.edge == edge && event.index == index) {
            currentEdges.removeNode(cell);
            currentChannel.edgeEvents.add(this);
            return;
          }
          cell = cell.next();
        }
        currentEdges.add(this);
      }
      else if(type == 1){
        // Slot index + 1 of the row is this bend, so the row entry gets the sweep channel.
        edgeEvents[edge.getIndex()][index + 1].channel = currentChannel;
	      boolean hasBend = false;
	      boolean hasBendNext = false;
        ListCell cell = currentEdges.firstNode();
        while (cell != null) {
          EdgeEvent event = (EdgeEvent) cell.getValue();
          if (event.edge == edge ) {
            if (event.index == index) {
              currentEdges.removeNode(cell);
              currentChannel.edgeEvents.add(this);
  	          hasBend = true;
  	          if (hasBendNext) {
  	            break;
  	          }
            }
		        if (event.index == index + 1) {
		          currentEdges.removeNode(cell);
		          currentChannel.edgeEvents.add(event);
		          hasBendNext = true;
		          if (hasBend) {
		            break;
		          }
		        }
            
            
          }
          cell = cell.next();
        }
        if (!hasBend) {
          currentEdges.add(this);
        }
        if (!hasBendNext) {
          // An opener of type 0 for the segment that leaves this bend.
          currentEdges.add(new EdgeEvent(edge, point, index + 1, 0));
        }
      }
    }

    public String toString() {
      return "EdgeEvent{" +
        "edge=" + edge +
        ", point=" + point +
        ", index=" + index +
        ", type=" + type +
        ", x=" + position +
        '}';
    }
  }

  /**
   * A node's left (type 0) or right (type 1) boundary in the sweep.
   */
  private static class NodeEvent extends Event {
    final Node node;
    final int type;

    public NodeEvent(Node node, double coordinate, int type) {
      super(coordinate);
      this.node = node;
      this.type = type;
    }

    /**
     * Ties between node events sort by descending node index, then by descending type; node events
     * follow begin markers and edge events, and precede end markers.
     */
    public int compareTo(Object o){
      int result = super.compareTo(o);
      if (result == 0) {
        if (o instanceof NodeEvent) {
          final NodeEvent event2 = (NodeEvent) o;
          int resultB =event2.node.getIndex()-node.getIndex();
          if (resultB == 0){
            resultB = event2.type - type;
          }
          return resultB;
        }
        else if(o instanceof BlockEvent){
          return ((BlockEvent)o).begin ? 1 : -1;
        }
        else {
          return 1;
        }
      }
      return result;
    }

    /**
     * Both cases return the node's right edge.
     */
    public double getX() {
      if(type == 0) {
        return ((LayoutGraph)node.getGraph()).peekNodeLayout(node).getWidth()+position;
      }
      else {
        return position;
      }
    }
    public String toString() {
      return "NodeEvent{" +
        "node=" + node +
        ", type=" + type +
        ", x=" + position +
        '}';
    }

    /**
     * The first of a node's two events parks the node in pendingEvents; the second removes it,
     * records it in the channel and widens the channel bounds by its rectangle.
     */
    public void process(LinkedItemList pendingEvents, LinkedItemList currentEdges, Channel currentChannel, EdgeEvent [][]edgeEvents, Channel[] channels) {
      channels[node.getIndex()] = currentChannel;
      this.channel =currentChannel;
      ListCell cell = pendingEvents.firstNode();
      while (cell != null) {
        final Node edge = (Node) cell.getValue();
        if (edge == node) {
          pendingEvents.removeNode(cell);
          currentChannel.nodeEvents.add(edge);
          this.channel = currentChannel;
          final NodeLayout layout = ((LayoutGraph)edge.getGraph()).getNodeLayout(edge);
          
          Geometry.union(currentChannel.bounds, new Rectangle2D.Double(layout.getX(), layout.getY(), layout.getWidth(), layout.getHeight()), currentChannel.bounds);
          return;
        }
        cell = cell.next();
      }
      pendingEvents.add(node);
    }
  }

  /**
   * One strip of the split drawing; coord is the x of its right cut line, and offsetX/offsetY move
   * it into the stack.
   */
  private final static class Channel {
    /**
     * Nodes placed in this strip, moved by placeChannelPoints.
     */
    final LinkedItemList nodeEvents = new LinkedItemList();
    final LinkedItemList edgeEvents = new LinkedItemList();
    /**
     * Edge crossings of this strip's right cut, filled by assignEdgeX and ranked by drawChannels.
     */
    final LinkedItemList events = new LinkedItemList();
    /**
     * Starts with negative size, which the width >= 0 and height >= 0 checks elsewhere read as not
     * yet filled.
     */
    final Rectangle2D.Double bounds = new Rectangle2D.Double(0,0,-1,-1);
    double coord;
    double offsetX;
    double offsetY;
    /**
     * Segments open when the strip was cut off; null for the last strip.
     */
    LinkedItemList previousEvents;
    int index;

    public Channel(double coord) {
      this.coord = coord;
    }
  }
}
