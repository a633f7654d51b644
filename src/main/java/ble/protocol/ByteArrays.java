/*
 * Reverses byte arrays, or a range of one, in place. A null array is ignored.
 */
package ble.protocol;

public class ByteArrays {

    public static final Object[] EMPTY_ARRAY = new Object[0];

    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        reverseRange(array, 0, array.length);
    }

    /**
     * Out-of-range bounds are clamped: a negative start becomes 0, and an end past the array
     * becomes its length. For a length-5 array and range 1 to 4, indices 1 and 3 swap and index 2
     * stays. An empty or inverted range changes nothing.
     */
    public static void reverseRange(byte[] array, int startIndexInclusive, int endIndexExclusive) {
        if (array == null) {
            return;
        }
        int i = (startIndexInclusive < 0 ? 0 : startIndexInclusive);
        int j = Math.min(array.length, endIndexExclusive) - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }

}
