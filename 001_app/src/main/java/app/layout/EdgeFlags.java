package app.layout;

/**
 * Interface defining some common bit flags.
 */
public interface EdgeFlags {
	/**
	 * Each flag is one bit of a byte, so flags combine with | and are tested with &; NONE has no
	 * bit set.
	 */
	public static final byte NONE = 0x0;
	/**
	 * 1st flag.
	 */
	public static final byte FLAG_1 = 0x01;
	/**
	 * 2nd flag.
	 */
	public static final byte FLAG_2 = 0x02;
	/**
	 * 3rd flag.
	 */
	public static final byte FLAG_4 = 0x04;
	/**
	 * All first three flags (1st, 2nd, and 3rd).
	 */
	public static final byte FLAGS_1_TO_4 = FLAG_1 | FLAG_2 | FLAG_4;
	/**
	 * 4th flag.
	 */
	public static final byte FLAG_8 = 0x08;
	/**
	 * 5th flag.
	 */
	public static final byte FLAG_16 = 0x10;
	/**
	 * 6th flag.
	 */
	public static final byte FLAG_32 = 0x20;
	/**
	 * All last three flags (4th, 5th, and 6th).
	 */
	public static final byte FLAGS_8_TO_32 = FLAG_8 | FLAG_16 | FLAG_32; 
}
