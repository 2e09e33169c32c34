package geometry.predicates;

/**
 * Number abstraction for predicates. Each shown implementation casts its argument to its own
 * class, so operand types must not be mixed.
 */
public interface Expansion {
 
  public Expansion zero();

  public Expansion one();

  public Expansion add(Expansion sexp1);

  public Expansion subtract(Expansion sexp1);

  public Expansion multiply(Expansion sexp1);

  public Expansion divide(Expansion sexp1);

  public Expansion negate();

  public Expansion gcd(Expansion sexp1);

  public int signum();

  public int compareTo(Expansion sexp1);

  public double approximate();

  public default Expansion unit() {
    return one();
  }

  /**
   * The common divisor of this number and the given one, as gcd.
   */
  public default Expansion combine(Expansion sexp1) {
    return gcd(sexp1);
  }

  /**
   * A new number of the same value.
   */
  public default Expansion copy() {
    return add(zero());
  }

  /**
   * The most significant term of the number. The numbers here hold a single term, so that is
   * the number itself.
   */
  public default Expansion getLeading() {
    return this;
  }

 } 
/* end class Expansion */
