/*
 * Sums the displacement that an ordered list of force parts produces for one node, and defines
 * those forces as nested classes. Force carries an attractive or repulsive flag. RadialForce adds
 * a center and a radius. LinearForce and ExponentialRepulsion differ only in how their strength
 * changes with distance from that center, while SegmentForce acts across a line segment. Each
 * force's evaluate writes X, Y and a zero Z into the point it is given when the node is in reach,
 * and otherwise returns that point untouched.
 */
package layout.organic2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CompositeLayouter implements LayoutStep {
    /**
     * Ordered force parts; duplicates are allowed, and each copy contributes separately to the
     * sum.
     */
    private List parts;

    public void addPart(Force force) {
        parts.add(force);
    }

    public void removePart(Force force) {
        // Removes only the first entry equal to force; an absent force is ignored rather than
        // reported.
        int i = parts.indexOf(force);
        if (i < 0) {
            return;
        } else {
            parts.remove(i);
            return;
        }
    }

    public void clearParts() {
        parts.clear();
    }

    public List getParts() {
        // Callers cannot modify this view, but it reflects later addPart, removePart and
        // clearParts calls.
        return Collections.unmodifiableList(parts);
    }

    public Position evaluate(NodeInfo nodeinfo, LayoutState layoutstate,
            MutablePoint3D mutablepoint3d) {
        int debug = LayoutGraph.DEBUG;
        // One scratch point is reused by every part, so each part's output is added to the sum
        // before the next reset.
        MutablePoint3D partial = new Point3D();
        int i = 0;

        while (i < parts.size()) {
            Force force = (Force) parts.get(i);
            // Forces return the scratch point unchanged when the node is out of reach, so without
            // this reset a skipped part would add the previous part's vector again.
            partial.reset();
            if (debug != 0)
                return mutablepoint3d;
            Position position = force.apply(nodeinfo, layoutstate,
                    partial);
            // The caller's point is added to, not overwritten, so any value it held before the
            // call stays in the sum.
            mutablepoint3d.addPoint(position);
            i++;
            if (debug != 0)
                break;
        }

        return mutablepoint3d;
    }

    public CompositeLayouter() {
        parts = new ArrayList();
    }

    /**
     * Pushes or pulls nodes that lie on one side of a segment, between its ends and within range
     * of it; the effect fades linearly to zero at range.
     */
    public static class SegmentForce extends Force {

        protected Position start;
        protected Position end;
        protected double length;
        /**
         * The direction vector here and the unit normal (dy, -dx)/length below are derived once in
         * setSegment from the coordinates at that moment.
         */
        protected double dx;
        protected double dy;
        protected double nx;
        protected double ny;
        protected double range;

        /**
         * from and to must differ, because length is the divisor for the normal and equal points
         * give non-finite values.
         */
        public void setSegment(Position from, Position to) {
            start = from;
            end = to;
            dx = to.getX() - from.getX();
            dy = to.getY() - from.getY();
            length = Math.sqrt(dx * dx + dy * dy);
            nx = dy / length;
            ny = -dx / length;
        }

        public double getRange() {
            return range;
        }

        public void setRange(double range) {
            this.range = range;
        }

        public SegmentForce(Position from, Position to, double range) {
            this(from, to, range, true);
        }

        protected SegmentForce(Position from, Position to, double range,
                boolean attractive) {
            super(attractive);
            setSegment(from, to);
            this.range = range;
        }

        public Position evaluate(NodeInfo nodeinfo, LayoutState layoutstate,
                MutablePoint3D mutablepoint3d) {
            Position position = nodeinfo.position();
            double offsetX = position.getX() - start.getX();
            double offsetY = position.getY() - start.getY();
            // This is the signed distance along the normal, and only the side where it is positive
            // is affected. Example: the segment (0,0)-(10,0) has normal (0,-1), and a node at
            // (5,-3) gets distance (5*0 - (-3)*10)/10 = 3.
            double distance = (offsetX * dy - offsetY * dx) / length;
            // For repulsion, distance is measured from the node's rim by subtracting its radius.
            if (!attractive)
                distance -= nodeinfo.radius();
            // only nodes beside the segment and within range are affected
            if (distance > range || distance <= 0.001D
                    || (position.getX() - end.getX()) * ny
                            - (position.getY() - end.getY()) * nx < 0.0D
                    || (position.getX() - start.getX()) * ny
                            - (position.getY() - start.getY()) * nx > 0.0D) {
                // Reached for nodes beyond range, within 0.001 of the line or behind it, or past
                // either end; the last two tests project the node onto the segment direction.
                return mutablepoint3d;
            } else {
                // Continuing the example with range 6: falloff is 1 - 3/6 = 0.5 and the force is
                // (0, -0.5) along the normal. The attractive sign flip turns it into (0, 0.5),
                // back toward the segment.
                double falloff = 1.0D - distance / range;
                double forceX = nx * falloff;
                double forceY = ny * falloff;
                mutablepoint3d.setX(attractive ? -forceX : forceX);
                mutablepoint3d.setY(attractive ? -forceY : forceY);
                mutablepoint3d.setZ(0.0D);
                return mutablepoint3d;
            }
        }
    }

    /**
     * Radial force whose strength is s*exp(-s), where s is the squared center distance divided by
     * four times the squared radius. The strength is zero at the center and rises while s is below
     * 1, which covers every attractive case because s is at most 0.25 there.
     */
    public static class ExponentialRepulsion extends RadialForce {
        public ExponentialRepulsion() {
        }

        public ExponentialRepulsion(Position center, double radius) {
            super(center, radius);
        }

        public ExponentialRepulsion(Position center, double radius, boolean attractive) {
            super(center, radius, attractive);
        }

        public ExponentialRepulsion(boolean attractive) {
            super(attractive);
        }

        public Position evaluate(NodeInfo nodeinfo, LayoutState layoutstate,
                MutablePoint3D mutablepoint3d) {
            Position position = nodeinfo.position();
            double deltaX = center.getX() - position.getX();
            double deltaY = center.getY() - position.getY();
            double distanceSq = deltaX * deltaX + deltaY * deltaY;
            double distance;
            if (attractive) {
                distance = Math.sqrt(distanceSq);
                if (LayoutGraph.DEBUG != 0)
                    distance = Math.sqrt(distanceSq) - nodeinfo.radius();
            } else {
                // Repulsion measures from the node's rim, so a node of radius 20 whose center lies
                // 120 away counts as 100 away.
                distance = Math.sqrt(distanceSq) - nodeinfo.radius();
            }
            // The floor keeps the later division finite when the node sits on the center; after
            // it, only the range test can reject a node.
            distance = Math.max(distance, 0.001D);
            if (distance > radius || distance < 0.001D)
                return mutablepoint3d;
            // Uses the raw squared center distance, not the rim-adjusted one. Example: radius 100
            // and an attractive node 100 away give s = 10000/40000 = 0.25 and strength
            // 0.25*exp(-0.25), about 0.195.
            double scaled = distanceSq / (radius * radius * 4D);
            double strength = Math.exp(-scaled) * scaled;
            // The direction has length one for the raw distance; for repulsion the rim adjustment
            // makes the divisor smaller and the vector longer.
            double forceX = deltaX / distance * strength;
            double forceY = deltaY / distance * strength;
            // delta points at the center, so attraction keeps its sign and repulsion flips it.
            mutablepoint3d.setX(attractive ? forceX : -forceX);
            mutablepoint3d.setY(attractive ? forceY : -forceY);
            mutablepoint3d.setZ(0.0D);
            return mutablepoint3d;
        }
    }

    /**
     * Radial force whose strength falls linearly from 1 at the center to 0 at the radius.
     */
    public static class LinearForce extends RadialForce {

        public LinearForce() {
        }

        public LinearForce(Position center, double radius) {
            super(center, radius);
        }

        public LinearForce(boolean attractive) {
            super(attractive);
        }

        public LinearForce(Position center, double radius, boolean attractive) {
            super(center, radius, attractive);
        }

        public Position evaluate(NodeInfo nodeinfo, LayoutState layoutstate,
                MutablePoint3D mutablepoint3d) {
            Position position = nodeinfo.position();
            double deltaX = center.getX() - position.getX();
            double deltaY = center.getY() - position.getY();
            double distance;
            if (attractive) {
                distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                if (LayoutGraph.DEBUG != 0)
                    distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY) - nodeinfo.radius();
            } else {
                distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY) - nodeinfo.radius();
            }
            distance = Math.max(distance, 0.001D);
            if (distance > radius || distance < 0.001D)
                return mutablepoint3d;

            // Example: radius 150 and distance 50 give falloff 1 - 50/150 = 2/3, so an attractive
            // node gets a vector of length 2/3 toward the center.
            double falloff = 1.0D - distance / radius;
            double forceX = deltaX / distance * falloff;
            double forceY = deltaY / distance * falloff;
            mutablepoint3d.setX(attractive ? forceX : -forceX);
            mutablepoint3d.setY(attractive ? forceY : -forceY);
            mutablepoint3d.setZ(0.0D);
            return mutablepoint3d;
        }
    }

    /**
     * Holds the center and radius for forces that act by distance from a point; the center is kept
     * by reference, so later evaluations see any change to that object.
     */
    public abstract static class RadialForce extends Force {
        protected Position center;
        protected double radius;
        private static final int DEFAULT_RADIUS = 150;

        protected RadialForce() {
            this(new Point3D(), 150D);
        }

        protected RadialForce(Position center, double radius) {
            this(center, radius, true);
        }

        protected RadialForce(Position center, double radius, boolean attractive) {
            super(attractive);
            this.center = center;
            this.radius = radius;
        }

        /**
         * Leaves center null and radius 0, so setCenter and setRadius must run before the first
         * evaluate.
         */
        protected RadialForce(boolean attractive) {
            super(attractive);
        }

        public Position getCenter() {
            return center;
        }

        public void setCenter(Position center) {
            this.center = center;
        }

        public double getRadius() {
            return radius;
        }

        public void setRadius(double radius) {
            this.radius = radius;
        }
    }

    /**
     * Base of all parts; attractive selects the sign of the returned vector and, in the radial and
     * segment forces, whether distance is taken from the node's rim.
     */
    public abstract static class Force implements LayoutStep {
        protected boolean attractive;

        protected Force() {
            attractive = true;
        }

        protected Force(boolean flag) {
            attractive = true;
            attractive = flag;
        }

        /**
         * Flipping the flag changes both the sign and the rim-distance rule from the next
         * evaluation on.
         */
        void makeAttractive() {
            attractive = true;
        }

        void makeRepulsive() {
            attractive = false;
        }

        boolean isAttractive() {
            return attractive;
        }

        boolean isRepulsive() {
            return !attractive;
        }
    }

}
