package app.layout.orthogonal;

/**
 * One of the two ends that a {@link Segment} can hold; {@link SegmentMap}
 * maps ports to values.
 */
class Port {
}
