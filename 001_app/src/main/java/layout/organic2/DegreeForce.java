/*
 * Sets only the Z component of a node's displacement, to minus its current Z times the layout step
 * count raised to exponent, and leaves X and Y as they were passed in. create picks either this
 * class or the subclass that scales the result by a weight for nodes whose info reports
 * attractive.
 */
package layout.organic2;

class DegreeForce implements LayoutStep
{
            public static DegreeForce create(boolean weighted)
            {
                return weighted ? new WeightedDegreeForce() : new DegreeForce();
            }

            public Position evaluate(NodeInfo nodeinfo, LayoutState layoutstate, MutablePoint3D mutablepoint3d)
            {
                // Example: Z of 2 at step 3 gives -6 with exponent 1 and -18 with exponent 2.
                mutablepoint3d.setZ(-nodeinfo.position().getZ() * MathUtil.power(layoutstate.getStepCount(), exponent));
                return mutablepoint3d;
            }

            public void setExponent(int exponent)
            {
                this.exponent = exponent;
            }

            public int getExponent()
            {
                return exponent;
            }

            private int exponent;

            public DegreeForce()
            {
                exponent = 1;
            }

            public static class WeightedDegreeForce extends DegreeForce
            {
                private double weight;

                public double getWeight()
                {
                    return weight;
                }

                public void setWeight(double weight)
                {
                    this.weight = weight;
                }

                public Position evaluate(NodeInfo nodeinfo, LayoutState layoutstate, MutablePoint3D mutablepoint3d)
                {
                    super.evaluate(nodeinfo, layoutstate, mutablepoint3d);
                    // The whole point is scaled, so X and Y as they arrived are scaled as well;
                    // other nodes keep the unweighted value.
                    if(nodeinfo.attractive())
                        mutablepoint3d.scale(weight);
                    return mutablepoint3d;
                }

                public WeightedDegreeForce()
                {
                    weight = 1.0D;
                }
            }
}
