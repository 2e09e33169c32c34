package app.util;

/**
 * Interface defining a weighted object
 */
public interface Weighted {
	/**
	 * Gets the weight of the entity
	 * @return the weight
	 */
	public double getWeight();
}
