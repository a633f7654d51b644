package math.unsigned;

public final class UnsignedComparison {

    /**
     * Plain signed comparison; UnsignedInts flips the sign bits before calling it to get unsigned
     * order.
     */
    public static int compare(int aa, int bb) {
        return (aa < bb) ? -1 : ((aa > bb) ? 1 : 0);
    }


}
