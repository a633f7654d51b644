package math.unsigned;

public final class UnsignedInts {

    static int flipSign(int value) {
        // Flipping the sign bit maps 0 to MIN_VALUE and -1 to MAX_VALUE, so
        // signed order matches unsigned order.
        return value ^ Integer.MIN_VALUE;
    }

    public static int compare(int a, int b) {
        return UnsignedComparison.compare(flipSign(a), flipSign(b));
    }

    public static long toLong(int value) {
        // Keeps only the low 32 bits, so -1 becomes 4294967295.
        return ((long) value & 4294967295L);
    }
    public static String toStringUnsigned(int value, int radix) {
        return Long.toString(toLong(value), radix);
    }


}
