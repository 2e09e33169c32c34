/*
 * Expansion over a primitive long. Each operation casts its argument to LongExpansion and returns
 * a new object. add, subtract, multiply and negate wrap around on overflow, as Java long
 * arithmetic does.
 */
package geometry.predicates;

public class LongExpansion implements Expansion {

    public static final LongExpansion ONE = new LongExpansion(1);
    public static final LongExpansion ZERO = new LongExpansion(0);
    private long value;

    public LongExpansion(long i) {
        value = i;
    }

    public Expansion zero() {

        return ZERO;
    }

    public Expansion one() {
          return ONE;
    }

    public Expansion add(Expansion sexp1) {
        LongExpansion second = (LongExpansion) sexp1;
        return new LongExpansion(value + second.longValue());
    }

    public Expansion subtract(Expansion sexp1) {
        LongExpansion second = (LongExpansion) sexp1;
        return new LongExpansion(value - second.longValue());
    }

    public Expansion multiply(Expansion sexp1) {
        LongExpansion second = (LongExpansion) sexp1;
        return new LongExpansion(value * second.longValue());
    }

    public Expansion divide(Expansion sexp1) {
        LongExpansion second = (LongExpansion) sexp1;
        // Truncates toward zero, so -7/2 gives -3; a zero divisor throws ArithmeticException.
        return new LongExpansion(value / second.longValue());
    }

  

    /**
     * Euclid's algorithm, starting from the larger value. For 12 and 18, 18 % 12 = 6, then 12 % 6
     * = 0, so the result is 6. A gcd with 0 returns the other value.
     */
    public Expansion gcd(Expansion sexp1) {
         LongExpansion second = (LongExpansion) sexp1;

         boolean greater = value > second.longValue();

         long  number = greater ?  value : second.longValue();
         long divisor = greater ? second.longValue() : value;

         while (divisor != 0)
         {
              long rem = number % divisor;
              number = divisor;
              divisor = rem;
         }
         
         return new LongExpansion(number);
    }

    public int signum() {
 if (value < 0) {
             return -1;
         }
         else if (value > 0) {
             return 1;
         }
         else {
             return 0;
         }
     }

    public Expansion abs() {
         // Long.MIN_VALUE has no positive counterpart, so it stays negative.
         return new LongExpansion(value < 0 ? -value : value);
     }

    public Expansion negate() {
         return new LongExpansion(-value);
     }


    public int compareTo(Expansion sexp1) {
         LongExpansion second = (LongExpansion) sexp1;
         long diff  = value -  second.longValue() ;

         if( diff <  0) {
             return -1;
         }
         else if( diff > 0) {
             return 1;
         } else
         return 0;   //diff == 0  we are eqal
     }

    public double approximate() {
             return value;
    }

    /**
     * Converting to float can lose precision for magnitudes beyond 2^24.
     */
    public float floatValue() {
      return value;
    }

   public int intValue() {
      return (int) value;
    }

    public long longValue() {
      return value;
    }


    public boolean equals(Object obj) {
        if(obj == this)
        {
            return true;
        }
          return((LongExpansion) obj).longValue() == value;
    }

    public String toString() {
        return ""+value +"";
    }
}
