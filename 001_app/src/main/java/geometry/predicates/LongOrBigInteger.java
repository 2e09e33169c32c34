/*
 * Integer Expansion that always keeps a BigInteger and, when the value fits, also a long copy with
 * its bit length. add, subtract, multiply and compareTo use long arithmetic only when both
 * operands fit and their bit lengths leave room below BIT_LIMIT, so no overflow can occur;
 * otherwise they fall back to BigInteger. divide, square, gcd, negate and signum always use
 * BigInteger. Every result is wrapped again, so its fast-path fields are set afresh.
 */
package geometry.predicates;

import java.math.BigInteger;

public class LongOrBigInteger  implements Expansion {


   private static final  BigInteger MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
   private static final  BigInteger MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);

   /**
    * Bound on bit lengths for the long fast paths. For add, each operand is under 2^60, so the sum
    * stays under 2^61. For multiply, bit lengths summing under 62 keep the product under 2^61.
    */
   private static final int BIT_LIMIT = 62;
   public static final LongOrBigInteger ONE = new LongOrBigInteger(1);
   public static final LongOrBigInteger ZERO = new LongOrBigInteger(0);
   private static final BigInteger MINUS_ONE = new BigInteger("-1");

   /**
    * When false, only bigValue is meaningful; longValue and bitLength are left unset.
    */
   protected boolean fitsLong = false;
   protected  long longValue;
   protected int bitLength;
   protected BigInteger bigValue;


   public LongOrBigInteger(long val)
   {
     bigValue = BigInteger.valueOf(val);
     fitsLong = true;
     longValue = val;
     // Counts the bits of the magnitude, so 5 gives 3. The unsigned shift lets the loop end even
     // for Long.MIN_VALUE, whose Math.abs stays negative; that gives 64, which keeps it off the
     // fast paths.
     val = Math.abs(longValue);
    bitLength = 0;
     while (val != 0) {
       val >>>= 1;
       ++bitLength;
     }
    return;
   }


   public LongOrBigInteger(BigInteger i) {
       fitsLong = false;
       bigValue = i;

       // The bounds are strict, so Long.MAX_VALUE and Long.MIN_VALUE themselves are kept as
       // BigInteger only.
       if(bigValue.compareTo(MAX_LONG) < 0 && bigValue.compareTo(MIN_LONG) > 0)
       {
           fitsLong = true;
           longValue = bigValue.longValue();
           long val = Math.abs(longValue);
           bitLength = 0;
           while (val != 0) {
               val >>= 1;
               ++bitLength;
        }
       }
   }

   public Expansion zero() {
     return ZERO;
   }


   public Expansion one() {
     return ONE;
   }


   public Expansion add(Expansion other) {
     LongOrBigInteger rhs = (LongOrBigInteger) other;
     if (fitsLong && rhs.fitsLong &&
       bitLength + 1 < BIT_LIMIT &&
       rhs.bitLength + 1 < BIT_LIMIT) {
       return new LongOrBigInteger(longValue + rhs.longValue);
     }
     BigInteger v = bigValue.add(rhs.bigValue);
     return new LongOrBigInteger(v);
   }


   public Expansion subtract(Expansion other) {
     LongOrBigInteger rhs = (LongOrBigInteger) other;
     if (fitsLong && rhs.fitsLong &&
       bitLength + 1 < BIT_LIMIT &&
       rhs.bitLength + 1 < BIT_LIMIT) {
       return new LongOrBigInteger(longValue - rhs.longValue);
     }
     BigInteger v = bigValue.subtract(rhs.bigValue);
     return new LongOrBigInteger(v);
   }


   public Expansion multiply(Expansion other) {
     LongOrBigInteger rhs = (LongOrBigInteger) other;
     // For 1000 times 1000 the bit lengths are 10 + 10 = 20 < 62, so long multiplication gives
     // 1000000.
     if (fitsLong && rhs.fitsLong &&
       bitLength + rhs.bitLength < BIT_LIMIT) {

         // A factor of 1 returns the other operand itself instead of a new object.
         if(longValue == 1) {
             return rhs;
         }
         else if(rhs.longValue  == 1) {
             return this;
         }
       return new LongOrBigInteger(longValue * rhs.longValue);

     }
     BigInteger v = bigValue.multiply(rhs.bigValue);
     return new LongOrBigInteger(v);
   }

   public Expansion divide(Expansion other) {
     LongOrBigInteger rhs = (LongOrBigInteger) other;
     BigInteger v = bigValue.divide(rhs.bigValue);
     return new LongOrBigInteger(v);
   }



  public Expansion square()
  {
      return new LongOrBigInteger(bigValue.multiply(bigValue));
  }



   public Expansion gcd(Expansion other)
   {
     LongOrBigInteger rhs = (LongOrBigInteger) other;
     BigInteger res = bigValue.gcd(rhs.bigValue);
     return new LongOrBigInteger(res);
   }


   public int signum() {
     return bigValue.signum();
   }


   public Expansion abs() {
     // Non-negative values return this object itself.
     if (compareTo(ZERO) >= 0) {
       return this;
     }
     else
       if (fitsLong) {
       return new LongOrBigInteger(Math.abs(longValue));
     }
     else {
       return new LongOrBigInteger(bigValue.abs());
     }
   }



   public Expansion negate() {
     return new LongOrBigInteger(bigValue.negate());
   }


   public int compareTo(Expansion other)
   {
      LongOrBigInteger rhs = (LongOrBigInteger) other;

     if (fitsLong && rhs.fitsLong &&
       bitLength + 1 < BIT_LIMIT &&
       rhs.bitLength + 1 < BIT_LIMIT) {
        // Both magnitudes are below 2^60 here, so the difference cannot overflow.
        if(longValue-rhs.longValue == 0){
            return 0;
        }
        return (longValue-rhs.longValue < 0) ? -1: 1;
     }

     return bigValue.compareTo(rhs.bigValue);
   }


   public double approximate() {
     if (fitsLong) {
       return (double) longValue;
     }
     return bigValue.doubleValue();
   }


   public float floatValue() {
     if (fitsLong) {
       return (float) longValue;
     }
     return bigValue.floatValue();
   }


   public int intValue() {
     if (fitsLong) {
       return (int) longValue;
     }
     return bigValue.intValue();
   }



   public boolean equals(Object o) {
     if (o == this) {
       return true;
     }
     if (!(o instanceof LongOrBigInteger)) {
       return false;
     }
     LongOrBigInteger rhs = (LongOrBigInteger) o;
     // When either side does not fit a long, BigInteger equality decides.
     if (fitsLong && rhs.fitsLong) {
       return (longValue == rhs.longValue);
     } else {
       return bigValue.equals(rhs.bigValue);
     }
   }


   public String toString() {
     if (fitsLong) {
       return Long.toString(longValue);
     }
     return bigValue.toString();
   }
}
