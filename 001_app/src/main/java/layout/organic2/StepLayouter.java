package layout.organic2;

/**
 * Returns the vector from the node position to the layout center, as center.apply fills it.
 */
public class StepLayouter implements LayoutStep
{
    public Position evaluate(NodeInfo nodeinfo, LayoutState layoutstate, MutablePoint3D mutablepoint3d)
    {
        LayoutData layoutdata = layoutstate.getLayoutData();
        Position center = layoutdata.getCenter();
        center.apply(nodeinfo.position(), mutablepoint3d);
        return mutablepoint3d;
    }

    public StepLayouter()
    {
    }
}
