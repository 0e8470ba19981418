/*
 * Computes a logarithm in any base as the quotient of two natural logarithms.
 */
package app.util;

public class Logs {
    /**
     * Natural logs on both sides: log10 gives 2.9999999999999996 for (5, 125), which floors wrong.
     */
    public static double logBase(double base, double x) {
        return Math.log(x) / Math.log(base);
    }
}
