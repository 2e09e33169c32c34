package app.util;

import java.util.Random;

/**
 * A random number generator with a few more draws than java.util.Random.
 */
public class Random2 extends Random {

    public Random2() {
    }

    public Random2(long seed) {
        super(seed);
    }

    /**
     * Returns a double drawn evenly from [min, max).
     */
    public double nextDouble(double min, double max) {
        return min + (max - min) * nextDouble();
    }

    public double nextInRange(double min, double max) { return nextDouble(min, max); }

    /**
     * Returns an int drawn evenly from [min, max).
     */
    public int nextIntBetween(int min, int max) {
        return min + nextInt(max - min);
    }

    /**
     * Returns count different ints drawn from [min, max) in random order.
     */
    public int[] permutation(int count, int min, int max) {
        int[] values = new int[max - min];
        for (int i = 0; i < values.length; i++) {
            values[i] = min + i;
        }
        for (int i = 0; i < count; i++) {
            int j = i + nextInt(values.length - i);
            int t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /**
     * Puts the array in random order.
     */
    public void shuffle(Object[] array) {
        for (int i = array.length - 1; i > 0; i--) {
            int j = nextInt(i + 1);
            Object t = array[i];
            array[i] = array[j];
            array[j] = t;
        }
    }
}
