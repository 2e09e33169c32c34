/*
 * Indexed layer sequence; insertLayer by default just calls assignAt with the same type and index.
 */
package y.layout.hierarchic.incremental;

public interface LayerList {
    int size();
    LayoutGraphContext getLayer(int index);
    LayoutGraphContext assignAt(byte value, int index);
    void removeLayer(int index);
    LayerList copy();

    default LayoutGraphContext insertLayer(byte type, int index) { return assignAt(type, index); }

}
