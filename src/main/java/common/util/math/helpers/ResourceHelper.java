package common.util.math.helpers;

public class ResourceHelper {

    /**
     * One learning step of the colour quantizer: how far value moves towards target at the given
     * rate, alpha / divisor.
     */
    public static int computeDelta(int value, int target, int alpha, int divisor) {
        // This multiplies before it divides, then truncates toward zero: (100 - 60) * 3 / 8 = 15.
        return (value - target) * alpha / divisor;
    }
}
