package unnamed;

/**
 * 16.16 fixed-point arithmetic: 65536 is 1.0.
 */
public final class FixedMath {

    static int mul(int a, int b) {
        // The long product avoids overflow. For example, 3.0 * 2.0 is 196608 * 131072 >> 16 =
        // 393216.
        return (int) (((long) a * b) >> 16);
    }

    /**
     * A divisor of 0 gives 0.
     */
    static int div(int a, int b) {
        // Example: div(65536, 131072) = 32768, that is 0.5.
        return b == 0 ? 0 : (int) (((long) a << 16) / b);
    }

    static int toInt(int a) {
        return a >> 16;
    }

    /**
     * The share of x on the way from a to b, clamped to 0..65536. When b is not above a, x at or
     * past b gives 65536 and anything else 0.
     */
    static int inverseLerp(int a, int b, int x) {
        if(b <= a) {
            return x >= b ? 65536 : 0;
        }
        int r = div(x - a, b - a);
        return r < 0 ? 0 : (r > 65536 ? 65536 : r);
    }
}
