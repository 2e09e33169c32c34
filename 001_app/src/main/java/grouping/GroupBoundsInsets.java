package grouping;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import app.geometry.Margins;
import app.graph.DataProvider;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.layout.LayoutGraph;
import app.layout.LayoutUtils;
import app.layout.grouping.LayoutContext;

/**
 * A basic implementation of {@link Policy} that enlarges computed bounds by
 * insets. Per-node insets can be obtained from a node data provider registered
 * under the key provider; if this provider is not set or yields no insets for
 * a node, the configured default values are used.
 */
public class GroupBoundsInsets implements Policy
{
  private Object keyProvider;
  private int top;
  private int bottom;
  private int left;
  private int right;
  /**
   * Starts false.
   */
  private boolean enabled;

  public GroupBoundsInsets()
  {
    // Per-node insets are looked up under GROUP_NODE_INSETS_DPKEY.
    this( DpKeys.GROUP_NODE_INSETS_DPKEY );
  }

  public GroupBoundsInsets( Insets insets )
  {
    this( DpKeys.GROUP_NODE_INSETS_DPKEY, insets );
  }

  public GroupBoundsInsets( Object keyProvider )
  {
    this.keyProvider = keyProvider;  
    // With no Insets given, the default is 15 on every side.
    right = 15;
    left = 15;
    bottom = 15;
    top = 15;
  }

  public GroupBoundsInsets( Object keyProvider, Insets insets )
  {
    this.keyProvider = keyProvider;
    this.top = insets.top;
    this.bottom = insets.bottom;
    this.left = insets.left;
    this.right = insets.right;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled( boolean enabled )
  {
    this.enabled = enabled;
  }

  public Rectangle2D computeBounds( final LayoutGraph graph, final Node group, final NodeList descendants )
  {
    Rectangle2D bounds = unionBounds( graph, descendants );
    return applyInsets( graph, group, descendants, bounds );
  }

  
  /**
   * Returns the union of the bounds of all the specified descendants of the
   * group node, or an empty rectangle if there are none.
   */
  protected Rectangle2D unionBounds( LayoutGraph graph, NodeList descendants )
  {
      final boolean aborted = LayoutContext.abort;
    // With no descendants the result is an empty rectangle at the origin, not the group's own
    // frame.
    if( descendants.isEmpty() )
    {
      return new Rectangle2D.Double( 0, 0, 0, 0 );
    }
    final NodeCursor nc = descendants.cursor();
    final Node first = descendants.first();
    // The union starts from the first node, so it needs no empty starting value that would pull in
    // the origin.
    final Rectangle2D.Double result = new Rectangle2D.Double( 
            graph.getX( first ),
            graph.getY( first ),
            graph.getWidth( first ),
            graph.getHeight( first ) );
    // One rectangle is reused for every node to avoid an allocation per step.
    Rectangle2D.Double nodeBounds = new Rectangle2D.Double( result.x,
                                                            result.y,
                                                            result.width,
                                                            result.height );
      // The first next() skips the first node, which is already in result. Nodes (0,0,10,10) and
      // (20,5,10,10) give (0,0,30,15).
      for(nc.next(); nc.valid(); nc.next()) {
          final Node rn = nc.current();
          nodeBounds.x = graph.getX(rn);
          nodeBounds.y = graph.getY(rn);
          nodeBounds.width = graph.getWidth(rn);
          nodeBounds.height = graph.getHeight(rn);
          if(aborted)
          {
              break;
          }
          result.add( nodeBounds );
      }
    return result;
  }

  /**
   * Enlarges the specified bounds by the insets of the specified group node
   * and returns the resulting bounding box.
   * <br>The insets are taken from the data provider registered under the key
   * provider if it yields insets for the group, otherwise the configured
   * insets are used.
   * @param group the group for which the insets are looked up.
   * @param descendants the descendants of the group.
   * @param minBounds the bounds to enlarge.
   * @return a new rectangle containing the specified bounds plus the insets.
   */
  protected Rectangle2D applyInsets( final LayoutGraph graph,
          final Node group,
          final NodeList descendants,
          final Rectangle2D minBounds )
  {
    double top = this.top;
    double bottom = this.bottom;
    double right = this.right;
    double left = this.left;

    // A per-group value replaces all four defaults, but only when the provider exists and yields
    // Margins for the group.
    if( this.keyProvider != null )
    {
      final DataProvider dpMinBounds = graph.getDataProvider( this.keyProvider );
      if( dpMinBounds != null )
      {
        final Object data = dpMinBounds.get( group );
        final Margins insets = Margins.fromValue( data );
        if( insets != null )
        {
          top  = insets.top;
          bottom  = insets.bottom;
          left  = insets.left;
          right  = insets.right;
        }
      }
    }

    // A new rectangle is built, so minBounds is left unchanged.
    final Rectangle2D.Double result = new Rectangle2D.Double();
    // Bounds (100,50,200,80) with 15 on every side give (85,35,230,110).
    result.setFrame( minBounds.getX() - left,
                     minBounds.getY() - top,
                     minBounds.getWidth() + left + right,
                     minBounds.getHeight() + top + bottom );

    return result;
  }

  /**
   * Sets the insets that should be used for minimum bounds calculation.
   */
  public void setInsets( final Insets insets )
  {
    this.top = insets.top;
    this.left = insets.left;
    this.bottom = insets.bottom;
    this.right = insets.right;
  }

  /**
   * Returns the insets that are used for minimum bounds calculation.
   */
  public Insets getInsets()
  {
    // java.awt.Insets takes its arguments in the order top, left, bottom, right.
    return new Insets( this.top, this.left, this.bottom, this.right );
  }
  
  /**
   * Sets the key provider that provides additional nodes' inset settings.
   */
  public void setKeyProvider( final Object keyProvider )
  {
    this.keyProvider = keyProvider;
  }

  /**
   * Returns the the key provider that provides additional nodes' inset 
   * settings.
   */
  public Object getKeyProvider()
  {
    return this.keyProvider;
  }
}
