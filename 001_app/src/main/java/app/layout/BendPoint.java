package app.layout;

import app.geometry.BoundsBox;

/**
 * A plain edge label: its layout together with the edge label model that places it and the index
 * of its preferred placement.
 */
public class BendPoint extends GraphContext implements PortPlacement {

    private EdgeLabelModel placement;
    private byte index;

    public EdgeLabelModel getPlacement() {
        return placement;
    }

    public void setPlacement(EdgeLabelModel placement) {
        this.placement = placement;
    }

    public byte getIndex() {
        return index;
    }

    public void setIndex(byte index) {
        this.index = index;
    }

    public void setLabelBounds(BoundsBox box) { setList(box); }

    public void setLabel(BoundsBox box) { setList(box); }
}
