package app.layout;

/**
 * A layouter whose spacing between elements can be set separately for both directions.
 */
public interface SpacingLayouter extends LayouterKeys {

    void setHorizontalSpacing(double spacing);

    void setVerticalSpacing(double spacing);
}
