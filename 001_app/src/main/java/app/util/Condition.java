package app.util;

/**
 * A condition that can be checked.
 */
public interface Condition {
	/**
	 * Checks whether the <tt>Condition</tt> is satisfied.
	 * 
	 * @return true if the <tt>Condition</tt> is satisfied.
	 */
	public boolean isSatisfied();
}
