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

  public Expansion divide2(Expansion sexp1);

  public Expansion negate();

  public Expansion gcd(Expansion sexp1);

  public int signum();

  public int compareTo2(Expansion sexp1);

  public double doubleValue2();

 } 
/* end class Expansion */
