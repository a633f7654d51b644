/*
 * Prints conversions, comparisons, sums and text of unsigned 32-bit values from UnsignedInteger,
 * UnsignedInts and UnsignedComparison.
 */
package math.unsigned;

import org.junit.Test;

/** Unsigned 32-bit values: order, widening, text and sums. */
public class UnsignedExample {
    @Test
    public void run() {
        // The bits of -1 read unsigned are 2^32 − 1 = 4294967295, hex ffffffff, while intValue
        // gives the same bits back as -1.
        UnsignedInteger max = UnsignedInteger.valueOf(-1);
        UnsignedInteger one = UnsignedInteger.valueOf(1);
        System.out.println("valueOf(-1) = " + max + ", hex " + max.toStringRadix(16) + ", longValue " + max.longValue()
            + ", intValue " + max.intValue() + ", doubleValue " + max.doubleValue());
        // Read unsigned, 0x80000000 is 2147483648 and larger than 0x7FFFFFFF, the reverse of the
        // signed order.
        System.out.println("valueOf(-1).compareTo(valueOf(1)) = " + max.compareTo(one)
            + ", UnsignedInts.compare(0x80000000, 0x7FFFFFFF) = " + UnsignedInts.compare(0x80000000, 0x7FFFFFFF)
            + ", UnsignedComparison.compare(-1, 1) = " + UnsignedComparison.compare(-1, 1));
        // 2147483647 + 1 overflows a signed int but fits unsigned as 2147483648.
        // toStringUnsigned(-2, 2) writes 0xFFFFFFFE in base 2: 31 ones, then a zero.
        System.out.println("4294967295 + 1 = " + max.plus(one) + ", 2147483647 + 1 = "
            + UnsignedInteger.valueOf(Integer.MAX_VALUE).plus(one) + ", toStringUnsigned(-2, 2) = "
            + UnsignedInts.toStringUnsigned(-2, 2));
        System.out.println("valueOf(7).equals(valueOf(7)) = " + UnsignedInteger.valueOf(7).equals(UnsignedInteger.valueOf(7)));
    }
}
