/*
 * Exact integer Expansion backed by an immutable BigInteger. Each operation casts its argument to
 * BigIntegerNumber, so mixing in another Expansion type throws ClassCastException. Each operation
 * returns a new wrapper rather than changing this one.
 */
package geometry.predicates;

import java.math.BigInteger;

public class BigIntegerNumber implements Expansion {

    public static final BigIntegerNumber ONE = new BigIntegerNumber(1);
    public static final BigIntegerNumber ZERO = new BigIntegerNumber(0);
    /**
     * Read directly by Fraction, which builds BigDecimals from it.
     */
    protected BigInteger value;
    private static final BigInteger MINUS_ONE = new BigInteger("-1");

    public BigIntegerNumber(long i)
    {
     value = BigInteger.valueOf(i);
    }

    public BigIntegerNumber(BigInteger v)
    {
       value = v;
    }


    public Expansion zero() {
         return ZERO;
     }

    public Expansion one() {
         return ONE;
     }



    public Expansion add(Expansion sexp1) {
        BigIntegerNumber a = (BigIntegerNumber) sexp1;
        return new BigIntegerNumber(value.add(a.value));
    }

    public Expansion subtract(Expansion sexp1) {
        BigIntegerNumber s = (BigIntegerNumber) sexp1;
         return new BigIntegerNumber(value.subtract(s.value));
    }

    public Expansion multiply(Expansion sexp1) {
        BigIntegerNumber m =  (BigIntegerNumber) sexp1;
        return new BigIntegerNumber( value.multiply(m.value));
    }

    /**
     * BigInteger division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3; a zero divisor
     * throws ArithmeticException.
     */
    public Expansion divide(Expansion sexp1) {
        BigIntegerNumber d =  (BigIntegerNumber) sexp1;
        return  new BigIntegerNumber(value.divide(d.value));
    }

   public Expansion square()
    {
        return new BigIntegerNumber(value.multiply(value));
    }


    /**
     * The result is never negative: gcd(-12, 18) is 6, and gcd(0, 0) is 0.
     */
    public Expansion gcd(Expansion sexp1) {
         BigIntegerNumber g =  (BigIntegerNumber) sexp1;
         BigInteger res = value.gcd(g.value);

         return new BigIntegerNumber(res);
         
    }

    public int signum() {
      return  value.signum();
    }

    public Expansion abs() {
         return new BigIntegerNumber(value.abs());
     }

    public Expansion negate() {
         return new BigIntegerNumber(value.negate());
     }

    public int compareTo(Expansion sexp1) {
         BigIntegerNumber a = (BigIntegerNumber) sexp1;

         return value.compareTo(a.value);
    }

   /**
    * The new wrapper shares the same BigInteger, which cannot change.
    */
   public static BigIntegerNumber fromNumeric(Expansion sexp)
    {
       BigIntegerNumber val = (BigIntegerNumber)sexp;
       return new BigIntegerNumber(val.value);
    }

    /**
     * Values beyond the range of double come back as infinity.
     */
    public double approximate() {
          return value.doubleValue();
    }
    public int intValue() {
         return value.intValue();
     }
     public float floatValue() {
         return value.floatValue();
     }


      /**
       * Equality is by numeric value, so two separately built wrappers of 5 are equal.
       */
      public boolean equals( Object o ) {
     if ( o == this ) {
         return true;
        }

     if ( !( o instanceof BigIntegerNumber ) ) {
         return false;
     }
     BigIntegerNumber a = (BigIntegerNumber) o;
     return value.equals( a.value );
 }

    public String toString()
    {
        return value.toString();
    }
}
