/*
 * Expansion over a plain double, so arithmetic follows IEEE rules and results are rounded, not
 * exact. The argument of each operation must be a DoubleExpansion, or a ClassCastException
 * follows.
 */
package geometry.predicates;

public class DoubleExpansion implements Expansion{

    private static DoubleExpansion ZERO = new DoubleExpansion(0);
    private static DoubleExpansion ONE = new DoubleExpansion(1f);
    private double value;

    public DoubleExpansion(double d)
    {
        value = d;
    }

    public Expansion zero() {
        return  ZERO;
    }

    public Expansion one() {
        return ONE;
    }

    public Expansion add(Expansion sexp1) {
        DoubleExpansion other = (DoubleExpansion) sexp1;

        return new DoubleExpansion(this.value + other.approximate());
    }

    public Expansion subtract(Expansion sexp1) {

        DoubleExpansion other = (DoubleExpansion) sexp1;

        return new DoubleExpansion(this.value - other.approximate());
    }

    public Expansion multiply(Expansion sexp1) {
        DoubleExpansion other = (DoubleExpansion) sexp1;

        return new DoubleExpansion(this.value * other.approximate());
    }

    /**
     * Division by zero gives infinity or NaN instead of throwing: 1/0 is Infinity and 0/0 is NaN.
     */
    public Expansion divide(Expansion sexp1) {
        DoubleExpansion other = (DoubleExpansion) sexp1;

        return new DoubleExpansion(this.value / other.approximate());


    }

    public Expansion negate() {
        return new DoubleExpansion(-value);
    }

    public Expansion gcd(Expansion sexp1) {
         return ONE; //not really relevant for this class
    }

    /**
     * NaN fails both tests and counts as sign 0.
     */
    public int signum() {
         if(value < 0)
             return -1;
         else if(value > 0)
             return 1;

        return 0;
    }

    /**
     * Decides by the sign of the difference, so a NaN on either side reports 0.
     */
    public int compareTo(Expansion sexp1) {


        if(sexp1 == this)
            return 0;

        DoubleExpansion other = (DoubleExpansion) sexp1;


        if(this.value - other.approximate() < 0 )
            return -1;
         else if ( this.value - other.approximate() > 0)
            return 1;

        return 0;
    }


    /**
     * Uses ==, so 0.0 equals -0.0, while NaN equals only the same instance.
     */
    public boolean equals(Object o) {
        if(o == this)
            return true;
        if(!(o instanceof DoubleExpansion)) {
            return false;
        }
        DoubleExpansion rhs = (DoubleExpansion) o;
            return (value == rhs.approximate());

    }

    public double approximate() {
        return value;
    }

    public String toString()
    {
        return ""+value+"";
    }
}
