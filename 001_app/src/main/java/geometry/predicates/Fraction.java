/*
 * Exact rational number built from two BigIntegerNumber parts, so every operand must be a
 * Fraction. Arithmetic forms cross products without reducing, so the parts grow until normalize
 * divides them by their gcd. A zero denominator is rejected at construction, but a denominator may
 * be negative, and signum and comparison multiply in its sign to allow for that. Equality
 * normalizes both sides in place. hashCode goes through the double value, so forms such as 1/2 and
 * 2/4 hash alike.
 */
package geometry.predicates;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Fraction implements Comparable, Expansion {
   public static final Fraction ONE = new Fraction(BigIntegerNumber.ONE);
   public static final Fraction ZERO = new Fraction(BigIntegerNumber.ZERO);
   private static BigInteger TWO = BigInteger.valueOf(2);
   
   private BigIntegerNumber numerator;
   private BigIntegerNumber denominator;

   /**
    * Reads the IEEE 754 bits (sign, 11-bit biased exponent, 52-bit fraction) to get the exact
    * value sign*mantissa*2^s. For 1.5 the mantissa is 3*2^51 and s is -52, so the result is 3*2^51
    * / 2^52, unreduced.
    */
   public Fraction(double d) {
      boolean debug = AbstractPredicates.enabled;

      long i64 = Double.doubleToLongBits(d);
      int sign = ((i64 >> 63) == 0 ? 1 : -1);
      int exp = (int) ((i64 >> 52) & 0x7ffL);
      // Normal numbers get the hidden leading bit 2^52 added; subnormals, whose exponent field is
      // 0, shift their fraction left by one instead.
      long mantisa = ((exp == 0) ? ((i64 & 0xfffffffffffffL) << 1) : ((i64 & 0xfffffffffffffL) | 0x10000000000000L));
      // 1075 is the exponent bias 1023 plus the 52 fraction bits.
      int s = exp - 1075;
      numerator = new BigIntegerNumber(sign * mantisa);
      if (s == 0) {
         denominator = BigIntegerNumber.ONE;
         if(!debug)
         {
            return;
         }
      }
      if (s > 0) {
         numerator = (BigIntegerNumber) numerator.multiply(new BigIntegerNumber(TWO.pow(s)));
         denominator = BigIntegerNumber.ONE;
          if(!debug)
          {
              return;
          }
      }
      // A negative s becomes the denominator 2^-s; Math.max keeps the power at least 0.
      BigInteger pow = TWO.pow(Math.max(-s, 0));
       denominator = new BigIntegerNumber(pow);
   }

   protected Expansion makeFromBigInteger(BigInteger full_denominator) {
       return null;

   }

   public Fraction(Expansion sexpNum, Expansion sexpDen) {
     setNumeratorDenominator((BigIntegerNumber) sexpNum, (BigIntegerNumber) sexpDen);
   }

   public Fraction(BigIntegerNumber sexpNum, BigIntegerNumber sexpDen) {
      setNumeratorDenominator(sexpNum, sexpDen);
      if (sexpDen.equals(BigIntegerNumber.ZERO)) {
          throw new IllegalArgumentException("Denominator must be != 0");
      }
      numerator = sexpNum;
      denominator = sexpDen;
   }

   public Fraction(int num, int den) {
     this(new BigIntegerNumber(num), new BigIntegerNumber(den));
   }

  public Fraction(int num) {
     this(num, 1);
  }

  public Fraction(BigIntegerNumber num) {
    this(num, BigIntegerNumber.ONE);
  }
   
  private void setNumeratorDenominator(BigIntegerNumber sexpNum, BigIntegerNumber sexpDen) {
   if (sexpDen.equals(BigIntegerNumber.ZERO)) {
         throw new IllegalArgumentException("Denominator must be != 0");
      }
    numerator = sexpNum;
    denominator = sexpDen;
  }
 
 public Expansion zero() {
    return ZERO;
  }

  public Expansion one() {
    return ONE;
  }

  public Expansion getDenominator() {
    return denominator;
  }

  public Expansion getNumerator() {
    return numerator;
  }

 /**
  * Divides to 400 decimal places with rounding mode 0, which is BigDecimal.ROUND_UP, and then
  * converts to double.
  */
 public double approximate() {
   BigDecimal num = new BigDecimal(numerator.value);
   BigDecimal den = new BigDecimal(denominator.value);
   BigDecimal result = num.divide(den, 400, 0);
   return result.doubleValue();
 }

  public float floatValue() {
    return (float) this.numerator.approximate() / (float) this.denominator.approximate();
  }

  /**
   * The sign of the value is the product of the sign of each part, so -1/-2 is positive.
   */
  public int signum() {
    if (numerator.equals(BigIntegerNumber.ZERO)) {
        return 0;
    }
    return numerator.signum() * denominator.signum();
  }

 public Expansion gcd(Expansion sexpG) {
   return ONE;
  }

  public Fraction negateFraction() {
    return new Fraction(numerator.negate(), denominator);
  }

   public Fraction absFraction() {
      BigIntegerNumber first = (BigIntegerNumber) this.numerator.abs();
      BigIntegerNumber second = (BigIntegerNumber) this.denominator.abs();

   return new Fraction(first, second);
   }


 /**
  * Throws IllegalArgumentException when this fraction is zero, because the numerator becomes the
  * denominator.
  */
 public Fraction invertFraction() {
      return  new Fraction(denominator, numerator);
 }
 /**
  * Computes a/b + c/d = (a*d + c*b) / (b*d) with no reduction, so 1/2 + 1/3 gives 5/6 and 1/2 +
  * 1/2 gives 4/4.
  */
 public Expansion add(Expansion sexp) {
    Fraction fraction = (Fraction) sexp;

    Expansion first =  numerator.multiply(fraction.getDenominator());
    Expansion second =  fraction.getNumerator().multiply(
        this.getDenominator());
    Expansion first_new = first.add(second);
    Expansion second_new =  denominator.multiply(
        fraction.getDenominator());

    return new Fraction(first_new, second_new);
  }

  public Expansion subtract(Expansion sexp) {
    Fraction fraction = (Fraction) sexp;

    Expansion first =  numerator.multiply(fraction.getDenominator());
    Expansion second =  fraction.getNumerator().multiply(
        this.getDenominator());
    Expansion first_new = first.subtract(second);
    Expansion second_new =  denominator.multiply(
        fraction.getDenominator());

   return new Fraction(first_new, second_new);
 }

  public Expansion multiply(Expansion sexp) {
    Fraction fraction = (Fraction) sexp;
    return new Fraction(numerator.multiply(fraction.getNumerator()), denominator.multiply(fraction.getDenominator()));
 }

  /**
   * Multiplies by the inverse, so dividing by a zero fraction throws IllegalArgumentException.
   */
  public Expansion divide(Expansion sexp1) {
    Fraction fraction = (Fraction) sexp1;
    return new Fraction(numerator.multiply(fraction.getDenominator()),
                        denominator.multiply(fraction.getNumerator()));
  }

  /**
   * Mutates this fraction. divide truncates, so the argument must divide both parts exactly.
   */
  public void reduceBy(BigIntegerNumber sexp_gcd) {
      numerator = (BigIntegerNumber) numerator.divide(sexp_gcd);
      denominator = (BigIntegerNumber) denominator.divide(sexp_gcd);
  }

  /**
   * BigInteger gcd is non-negative, so the denominator keeps its sign: 6/-4 becomes 3/-2. The gcd
   * is zero only when both parts are zero, and then nothing is divided.
   */
  public void normalize()
 {
      BigIntegerNumber g = (BigIntegerNumber) numerator.gcd(denominator);
    if (g.equals( g.zero())) {
      return;
    }
      reduceBy(g);
  }

 public Expansion negate() {
   return new Fraction(numerator.negate(), denominator);
 }



  public int compareTo(Object o) {
    return compareFractions(this, ((Fraction) o));
  }

   public int compareFractions(Fraction f2)
   {
     return Fraction.compareFractions(this, f2); 
   }

  public int compareTo(Expansion sexp) {
    return compareFractions(this, ((Fraction) sexp));
  }

  public static int compareFractionObjects(Object f1, Object f2) {
    return compareFractions((Fraction) f1, (Fraction) f2);
  }

  /**
   * Compares n1*d2 with n2*d1, correcting for the signs of the denominators.
   */
  public static int compareFractions(Fraction f1, Fraction f2) {
    // For 1/2 against 1/3, the difference is 1*3 - 1*2 = 1, giving 1. For -1/-2 against 1/3, the
    // difference is -3 - (-2) = -1, and the denominator signs -1 and 1 flip it to 1, since -1/-2
    // is 1/2.
    Expansion lhs = f1.getNumerator().multiply(f2.getDenominator());
    Expansion rhs = f2.getNumerator().multiply(f1.getDenominator());
    return lhs.subtract(rhs).signum() * f1.getDenominator().signum() * f2.getDenominator().signum();
  }

  public boolean equals(Object o) {
      if (this == o) {
          return true;
      }
      if (!(o instanceof Fraction)) {
          return false;
      }
      return equalFractions(this, (Fraction) o);
  }

  /**
   * Hashes the double value so that equal fractions in different forms, such as 1/2 and 2/4, give
   * the same hash.
   */
  public int hashCode() {
      return Double.valueOf(approximate()).hashCode();
  }


  public boolean sameAs(Fraction f2)
  {
     if (this == f2) {
         return true;
     }
    return equalFractions(this, f2);
  }


  /**
   * Two zero numerators count as equal whatever the denominators, and identical parts match
   * directly. Otherwise both fractions are normalized in place, which changes the caller's
   * objects, before the cross-product comparison.
   */
  public static boolean equalFractions(Fraction f1, Fraction f2)
  {
    if(f1 == f2)
        return true;
    if(f1.getNumerator().equals(  BigIntegerNumber.ZERO)  && f2.getNumerator().equals( BigIntegerNumber.ZERO ))
        return true;
    if(f1.getNumerator().equals(f2.getNumerator()) && f1.getDenominator().equals(f2.getDenominator() ))
       return true;
    f1.normalize();
    f2.normalize();
   if(compareFractions(f1, f2) == 0)
       return true;
    return false;
  }

    public String toString()
    {
      return "["+numerator.toString()+ " / "+denominator.toString()+"]";
    }
}
