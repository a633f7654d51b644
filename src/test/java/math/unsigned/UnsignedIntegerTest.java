/*
 * Checks that UnsignedInteger and UnsignedInts read the 32 bits of an int as a value from 0 to
 * 4294967295, covering ordering, addition that wraps around, decimal and hex text, and widening to
 * long.
 */
package math.unsigned;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnsignedIntegerTest {
    @Test
    public void orderIsUnsignedAcrossTheSignBit() {
        // valueOf(-1) has all 32 bits set, so it stands for 4294967295 and must sort above 1.
        assertTrue(UnsignedInteger.valueOf(-1).compareTo(UnsignedInteger.valueOf(1)) > 0);
        assertTrue(UnsignedInts.compare(Integer.MIN_VALUE, Integer.MAX_VALUE) > 0);
        assertTrue(UnsignedInts.compare(0, Integer.MIN_VALUE) < 0);
        assertEquals(0, UnsignedInts.compare(-7, -7));
        assertThrows(NullPointerException.class, () -> UnsignedInteger.valueOf(1).compareTo(null));
    }

    @Test
    public void sumWrapsAndTextAndWideningAreUnsigned() {
        UnsignedInteger max = UnsignedInteger.valueOf(-1);
        assertEquals(UnsignedInteger.valueOf(0), max.plus(UnsignedInteger.valueOf(1)));
        // 2147483647 plus 1 overflows a signed int to Integer.MIN_VALUE, but the unsigned text
        // reads 2147483648.
        assertEquals("2147483648", UnsignedInteger.valueOf(Integer.MAX_VALUE).plus(UnsignedInteger.valueOf(1)).toString());
        assertEquals("4294967295", max.toString());
        assertEquals("ffffffff", max.toStringRadix(16));
        assertEquals(4294967295L, max.longValue());
        assertEquals(-1, max.intValue());
    }
}
