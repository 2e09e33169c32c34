/*
 * Shared numeric codes for modes, alignments, fills, styles and layers, with each family counted
 * up from 0. BigNodeLayouter implements this interface, so the names are in scope there.
 */
package layout.grid;

public interface LayoutConstants {

    short MODE_FIRST = 0;
    short MODE_SECOND = 1;
    short MODE_THIRD = 2;
    short MODE_FOURTH = 3;
    short MODE_FIFTH = 4;
    short ALIGN_FIRST = 0;
    short ALIGN_SECOND = 1;
    short ALIGN_THIRD = 2;
    short ALIGN_FOURTH = 3;
    short ALIGN_FIFTH = 4;
    short FILL_FIRST = 0;
    short FILL_SECOND = 1;
    short FILL_THIRD = 2;
    short STYLE_FIRST = 0;
    short STYLE_SECOND = 1;
    /**
     * The layer codes are int, while every other family is short.
     */
    int LAYER_FIRST = 0;
    int LAYER_SECOND = 1;
    int LAYER_THIRD = 2;
    int LAYER_FOURTH = 3;

}
