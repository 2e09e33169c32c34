package layout.sizing;

import java.util.HashMap;
import java.util.Map;

import app.geometry.Bounds;
import app.geometry.BoundsBox;
import app.geometry.Path;
import app.geometry.PathCursor;
import app.geometry.Point;
import app.geometry.Segment;
import app.geometry.TriangulatorNode;
import app.graph.Cursor;
import app.graph.Edge;
import app.graph.LinkedItemList;
import app.graph.Node;
import app.layout.NodeLayoutInfo;
import app.layout.Label;
import app.layout.LayoutGraph;
import app.layout.PortPlacement;
import app.layout.Scorer;

/**
 *  Scores each possible placement for a label on a scale from 0 to 1.
 */
class PlacementScorer implements Scorer {

  /**
   * Lower bound on the alignment radius. A 300-long path gives max(100, 60) = 100, and a 1000-long
   * path gives 200.
   */
  private static final double MIN_RADIUS = 100.0;

  /** Weighting for "node overlap" component of score */
  private double weightNodeOverlap = 3.0;

  /** Weighting for "edge overlap" component of score */
  private double weightEdgeOverlap = 1.5;

  /** Weighting for "size" component of score */
  private double weightArea = 1.0;

  /**
   *  Weighting for candidate count component of score.
   */
  private double weightCount = 2.0;

  /** Weighting for "node alignment" component of score */
  private double weightNodeAlignment = 1.0;

  /** Weighting for "edge proximity" component of score */
  private double weightEdgeProximity = 1.0;

  /** Blend factor when external scorer is used. */
  private double blendFactor = 0.1;

  /** Map of indices into score arrays, by label */
  private Map labelIndex = new HashMap();
  /** Map of steps, by label */
  private Map labelGroup = new HashMap();

  /**
   * rightGaps sums node overlap ratios (accumulateRectOverlap) and leftGaps sums edge overlap
   * scores (accumulatePathOverlap), one slot per label index.
   */
  private double[] rightGaps; // overlap count arrays
  private double[] leftGaps;
  private double maxArea;
  private double[] pathScores; // Scores that are cached to save redundant calculation.
  private double[] nodeScores;
  private Scorer externalScorer;

  private static final double RADIUS_SCALE = 100.0;

  public double getBlendFactor() {
    return blendFactor;
  }

  /**
   * Clamps to [0,1] so the blend in score stays a weighted average.
   */
  public void setBlendFactor( double blendFactor ) {
    if (blendFactor < 0){
      this.blendFactor = 0.0; return;}
    if (blendFactor > 1){
      this.blendFactor = 1.0; return;}
    this.blendFactor = blendFactor;
  }

  /**
   * Make a new scorer.
   *
   * @param steps  array of placement steps. One step is performed for each label. Each step has
   * a set of alternative label placements for its label.
   * @param graph  the graph that is being laid out.
   */
  public PlacementScorer( PlacementStep[] steps, LayoutGraph graph ) {
    maxArea = findMaxArea( steps );
    // Indexing must come before the arrays are sized and before computeScores, which looks up
    // those indices.
    int count = indexLabels( steps );
    rightGaps = new double[count];
    leftGaps = new double[count];
    pathScores = new double[count];
    nodeScores = new double[count];
    computeScores( steps, graph );
  }

  public double getWeightNodeOverlap() {
    return weightNodeOverlap;
  }

  public void setWeightNodeOverlap( double weightNodeOverlap ) {
    this.weightNodeOverlap = weightNodeOverlap;
  }

  public double getWeightEdgeProximity() {
    return weightEdgeProximity;
  }

  public void setWeightEdgeProximity( double weightEdgeProximity ) {
    this.weightEdgeProximity = weightEdgeProximity;
  }

  public double getWeightEdgeOverlap() {
    return weightEdgeOverlap;
  }

  public void setWeightEdgeOverlap( double weightEdgeOverlap ) {
    this.weightEdgeOverlap = weightEdgeOverlap;
  }

  public double getWeightArea() {
    return weightArea;
  }

  public void setWeightArea( double weightArea ) {
    this.weightArea = weightArea;
  }

  public double getWeightCount() {
    return weightCount;
  }

  public void setWeightCount( double w ) {
    this.weightCount = w;
  }

  public void setNodeWeight( double w ) { setWeightNodeOverlap( w ); }

  public void setEdgeWeight( double w ) { setWeightEdgeOverlap( w ); }

  public void setLabelWeight( double w ) { setWeightArea( w ); }

  public void setPositionWeight( double w ) { setWeightNodeAlignment( w ); }

  public void setMoveWeight( double w ) { setWeightEdgeProximity( w ); }

  public void setSpreadWeight( double w ) { setWeightCount( w ); }

  public double getWeightNodeAlignment() {
    return weightNodeAlignment;
  }

  public void setWeightNodeAlignment( double weightNodeAlignment ) {
    this.weightNodeAlignment = weightNodeAlignment;
  }

  /**
   * Implementation of the Scorer interface.
   *
   * @param label  The label to score.
   * @return       A score between 0 and 1.
   * @see app.layout.Scorer#score(app.layout.Label)
   */

  public double score( Label label ) {

    // Dividing by the weight sum keeps the result in [0,1] when all components are. A zero sum
    // returns 0 instead of dividing by zero.
    final double totalWeights = weightNodeOverlap + weightEdgeOverlap + weightNodeAlignment + weightCount + weightArea + weightEdgeProximity;
    if( totalWeights == 0.0 ) {
      return 0.0;
    } else {

      double score = 0.0; // Result value to accumulate.

      // The label must have been among the steps given to the constructor. Otherwise unboxing the
      // null lookup throws NullPointerException.
      int index = ((Integer) labelIndex.get( label )).intValue(); // Lookups in array of results so far.

      // Node alignment and edge proximity scores.
      score += nodeScores[index] * weightNodeAlignment;
      score += pathScores[index] * weightEdgeProximity;

      // Edge overlap count.
      score += (leftGaps[index] > 1 ? 0 : 1 - leftGaps[index]) * weightEdgeOverlap;

      // Node overlap count.
      score += (rightGaps[index] > 1 ? 0 : 1 - rightGaps[index]) * weightNodeOverlap;

      // Candidate count
      final PlacementStep step = (PlacementStep) labelGroup.get( label );
      // Labels whose step offers fewer candidates score higher: 4 candidates give 0.25.
      score += (1.0 / step.getResults().size()) * weightCount;

      // Area
      score += (label.getBox().getHeight() * label.getBox().getWidth() / maxArea) * weightArea;

      // Blending happens after normalizing. Internal 0.8, external 0.5 and factor 0.1 give 0.05 +
      // 0.72 = 0.77. A factor of 0 never calls the external scorer.
      score /= totalWeights;

      if( externalScorer != null ) {
        if( blendFactor > 0.0 ) {
          double extScore = externalScorer.score( label );
          score = extScore * blendFactor + score * (1.0 - blendFactor);
        }
      }

      return score;
    }
  }

  /**
   * Mirrors score term by term, in the order node alignment, edge proximity, edge overlap, node
   * overlap, count and area. Any change to score has to be made here too.
   */
  String describeScore( Label label ) {

    final double totalWeights = weightNodeOverlap + weightEdgeOverlap + weightNodeAlignment + weightCount + weightArea + weightEdgeProximity;
    if( totalWeights == 0.0 ) {
      return "-";
    } else {

      StringBuffer sb = new StringBuffer();

      double score = 0.0; // Result value to accumulate.

      int index = ((Integer) labelIndex.get( label )).intValue(); // Lookups in array of results so far.

      // Node alignment and edge proximity scores.
      score += nodeScores[index] * weightNodeAlignment;
      sb.append( nodeScores[index] + "; " );
      score += pathScores[index] * weightEdgeProximity;
      sb.append( pathScores[index] + "; " );

      // Edge overlap count.
      double factor = leftGaps[index] > 1 ? 0 : 1 - leftGaps[index];
      sb.append( factor + "; " );
      score += factor * weightEdgeOverlap;

      // Node overlap count.
      factor = rightGaps[index] > 1 ? 0 : 1 - rightGaps[index];
      sb.append( factor + "; " );
      score += factor * weightNodeOverlap;

      // Candidate count
      final PlacementStep step = (PlacementStep) labelGroup.get( label );
      factor = 1.0 / (step.getResults().size());
      sb.append( factor + "; " );
      score += factor * weightCount;

      // Area
      factor = label.getBox().getHeight() * label.getBox().getWidth() / maxArea;
      sb.append( factor + "; " );
      score += factor * weightArea;

      score /= totalWeights;

      if( externalScorer != null ) {
        if( blendFactor > 0.0 ) {
          double newvalue = externalScorer.score( label );
          score = newvalue * blendFactor + score * (1.0 - blendFactor);
          sb.append( " (" + externalScorer.score( label ) + "); " );
        }
      }

      sb.append( " -> " + score );

      return sb.toString();
    }
  }

  /**
   * Only port-placement labels score. The low three bits of the index select source (1), target
   * (2) or path middle (4), and any other value gives 0. A distance beyond the radius gives 0.
   */
  private double nodeAlignmentScore( LayoutGraph graph, Label label ) {
    NodeLayoutInfo owner = label.getOwner();
    if( owner instanceof PortPlacement ) {
      final Edge edge = edgeOf( owner, graph );
      double radius = Math.max( MIN_RADIUS, pathLength( graph, edge ) * 0.2 );
      BoundsBox labelBox = label.getBox();
      int type = ((PortPlacement) owner).getIndex() & 7;
      if( type == 1 ) {
        double ln = DistanceCalculator.distance( graph.getBounds( edge.getSource() ), labelBox );
        return (ln > radius) ? 0.0 : (1.0 - ln / radius);
      } else if( type == 2 ) {
        double ln = DistanceCalculator.distance( graph.getBounds( edge.getTarget() ), labelBox );
        return (ln > radius) ? 0.0 : (1.0 - ln / radius);
      } else if( type == 4 ) {
        Path path = graph.getEdgePathWithEnds( edge );
        // Picks the middle segment: 5 segments give index 2 and 4 segments give index 1.
        int index = (int) Math.floor( ((path.getSegmentCount() - 1) * 0.5) );
        Segment seg = path.getSegment( index );
        double lm = DistanceCalculator.labelPointDistance( labelBox, Point.midpoint( seg.getStart(), seg.getEnd() ) );
        return (lm > radius) ? 0.0 : 1.0 - (lm / radius);
      }
    }
    return 0;
  }

  /**
   * Uses the smallest distance from any label corner to any segment of the owning edge's path. It
   * falls linearly from 1 at distance 0 to 0 at RADIUS_SCALE, so 25 gives 0.75. With no segment
   * the minimum stays at MAX_VALUE and the result is 0.
   */
  private double edgeProximity( LayoutGraph graph, Label label ) {
    double t = 0.0;
    NodeLayoutInfo owner = label.getOwner();
    if( owner instanceof PortPlacement ) {
      Point[] corners = BoundsBox.getCorners( label.getBox() );
      double min = Double.MAX_VALUE;
      PathCursor c1 = graph.getEdgePathWithEnds( edgeOf( owner, graph ) ).cursor();
      Point previous = c1.current();
      c1.advance();
      while( c1.hasNext() ) {
        Segment s = new Segment( previous, c1.current() );
        int j = 0;
        while( j < corners.length ) {
            double test = DistanceCalculator.segmentPointDistance( s, corners[j] );
            if( test < min ) {
              min = test;
            }

          j++;
        }
        previous = c1.current();
        c1.advance();
        }
        if(min > RADIUS_SCALE) {
          t = 0.0;
        }else {
          t = 1 - min / RADIUS_SCALE;
        }
    }
    return t;
  }

  private double pathLength( LayoutGraph graph, Edge edge ) {
    double len = 0;
    Path path = graph.getEdgePathWithEnds( edge );
    for( TriangulatorNode c1 = path.segments(); c1.hasNext(); ) {
      len += c1.getSegment().length();
      c1.next();
    }
    return len;
  }

  /** Get the edge that the given port placement belongs to. */
  private static Edge edgeOf( NodeLayoutInfo item, LayoutGraph graph ) {
    return graph.getLabelEdge( ((PortPlacement) item) );
  }

  /**
   *  Compute edge proximity and node alignment scores for each label and cache them, because they
   *  are needed more than once.
   *
   * @param steps  the placement steps whose labels are scored.
   * @param graph  the graph that is being laid out.
   */
  private void computeScores( PlacementStep[] steps, LayoutGraph graph ) {

    for( int i = 0; i < steps.length; i++ ) {
      PlacementStep step = steps[i];
      Cursor c = step.getResults().cursor();
      while( c.hasNext() ) {
        Label label = (Label) c.element();
        int index = ((Integer) labelIndex.get( label )).intValue();
        pathScores[index] = edgeProximity( graph, label );
        nodeScores[index] = nodeAlignmentScore( graph, label );
        c.remove();
      }
    }
  }


  /** Index labels for use with the score arrays. */
  private int indexLabels( PlacementStep[] steps ) {
    // Indices run consecutively over every candidate of every step, so the count sizes the arrays.
    // A label seen twice keeps its later index and step.
    int count = 0;
    for( int i = 0; i < steps.length; ++i ) {
      PlacementStep step = steps[i];
      for( Cursor c = step.getResults().cursor(); c.hasNext(); ) {
        Label label = (Label) c.element();
        labelIndex.put( label, new Integer( count++ ) );
        labelGroup.put( label, step );
        c.remove();
      }
    }
    return count;
  }

  /**
   * Overlaps with several nodes add up and may exceed 1. score clamps the sum.
   */
  void accumulateRectOverlap( Label prop, Node node, Bounds rect ) {
    int placementIndex = ((Integer) labelIndex.get( prop )).intValue();
    double overlap = PolygonOverlap.overlapRatio( prop.getBox(), rect );
    rightGaps[placementIndex] += overlap;
  }

  /**
   * Accumulate edge overlap ratio from all overlapping edges.
   *
   * @param prop  The label that gets an overlap penalty.
   *
   * @param seg  A segment of some edge overlapping prop.
   */
  void accumulatePathOverlap( Label prop, Edge edge, Segment seg ) {
    int placementIndex = ((Integer) labelIndex.get( prop )).intValue();
    double overlap = PolygonOverlap.polygonEdgeScore( prop.getBox(), seg );
    // If the overlap is with the label's own edge then count it as half an overlap.
    if( prop.getOwner() != null ) {
      if( prop.getOwner() instanceof PortPlacement ) {
        PortPlacement port = (PortPlacement) prop.getOwner();
        if( edge.getGraph() != null ) {
          if( edge.getGraph() instanceof LayoutGraph ) {
            LayoutGraph graph = (LayoutGraph) edge.getGraph();
            if( edge.equals( graph.getLabelEdge( port ) ) ) {
              overlap = overlap / 2.0;
            }
          }
        }
      }
    }
    leftGaps[placementIndex] += overlap;
  }

  /**
   *  Find the area of the largest label (not always the widest).
   *
   * @return  the largest area.
   */
  private double findMaxArea( PlacementStep[] steps ) {
    // Looks only at the first candidate of each step. Returns 0 when every step is empty, which
    // makes the area term in score non-finite.
    double sofar = 0;
    for( int i = 0; i < steps.length; ++i ) {
      LinkedItemList results = steps[i].getResults();
      if( !results.isEmpty() ) {
        Label prop = (Label) results.firstValue();
        double area = prop.getBox().getHeight() * prop.getBox().getWidth();
        if( area > sofar ) {
          sofar = area;
        }
      }
    }
    return sofar;
  }

  /**
   * Null disables blending.
   */
  public void setExternalScorer( Scorer scorer ) {
    this.externalScorer = scorer;
  }
}
