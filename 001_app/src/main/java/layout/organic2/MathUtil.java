/*
 * Static numeric helpers: an integer power computed by repeated squaring, bit-based parity tests,
 * and a sample standard deviation taken from running totals.
 */
package layout.organic2;

class MathUtil {

    private MathUtil() {
    }

    static double power(double value, int power) {
        int debug = LayoutGraph.debugMode;
        if (power < 0) {
            throw new IllegalArgumentException("Negative exponents not allowed");
        }
        // Exponents up to 5 are multiplied out directly. Larger ones square the base and halve the
        // exponent, so power(v, 6) becomes power(v*v, 3) and power(v, 7) becomes v * power(v*v,
        // 3).
        switch (power) {
        case 0:
            return 1;
        case 1:
            return value;
        case 2:
            return value * value;
        case 3:
            return value * value * value;
        case 4:
            return value * value * value * value;
        case 5:
            return value * value * value * value * value;
        default:
            if (isEven(power)) {
                if (debug == 0) {
                    return power(value * value, power >> 1);
                }
                value *= value;
                power >>= 1;
            }
            return value * power(value * value, power - 1 >> 1);
        }
    }

    static boolean isOdd(long lg) {
        return (lg & 1) == 1;
    }

    static boolean isEven(long lg) {
        return (lg & 1) == 0;
    }

    /**
     * Uses the one-pass form sqrt((n·Σx² − (Σx)²) / (n(n−1))). For the values 1, 2 and 3: n is 3,
     * the sum is 6 and the sum of squares is 14, so diff is 6 and sigma is sqrt(6/6) = 1.
     */
    static double sampleDeviation(int total, double sum, double sumSquares) {
        if (total == 0) return 0;
        if (total == 1) return 0;

        // avoid unnecessary division by zero
        if (sum == 0 && sumSquares == 0) return 0;
        double diff = total * sumSquares - sum * sum;
        if (diff < 0) {
            // result of rounding
            diff = 0;
        }
        double sigma = Math.sqrt(diff / ((double) total * (total - 1)));
        // values below 0.001 are treated as zero
        if (sigma < 0.001) {
            sigma = 0;
        }
        // NaN inputs slip past every check above and end here as an exception.
        if (Double.isNaN(sigma)) {
            throw new IllegalArgumentException("deviation is NaN");
        }
        return sigma;
    }

}
