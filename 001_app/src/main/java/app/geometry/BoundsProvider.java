package app.geometry;

/**
 * Interface for all objects that can provide
 * a bounding box for themselves
 */
public interface BoundsProvider {
    /**
     * The interval sweep turns the x range of this box into an interval and its y range into start
     * and stop positions, so every element it is given must implement this.
     */
    Bounds getBounds();
}
