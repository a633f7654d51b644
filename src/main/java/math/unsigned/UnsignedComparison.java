/*
 * Plain signed three-way comparison; UnsignedInts flips sign bits before calling it.
 */
package math.unsigned;

public final class UnsignedComparison {

    public static int compare(int a, int b) {
        return (a < b) ? -1 : ((a > b) ? 1 : 0);
    }


}
