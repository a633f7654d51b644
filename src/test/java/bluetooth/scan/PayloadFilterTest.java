/*
 * Matches scan filter patterns against a raw advertisement record made of length-prefixed
 * structures. ComparableMaskedPattern looks for a whole structure equal to its pattern outside a
 * masked window, while MaskedPattern compares only the bytes inside its window. sameContent
 * compares patterns alone, and equals also weighs the window.
 */
package bluetooth.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PayloadFilterTest {
    // flags, then a 5-byte manufacturer structure, then the one searched for: 0x05 0xFF 'L' 'O' 'C' 'K'
    private static final byte[] RECORD = {2, 1, 6, 4, 0x16, 9, 9, 9, 5, (byte) 0xFF, 'L', 'O', 'C', 'K'};
    private static final byte[] LOCK = {5, (byte) 0xFF, 'L', 'O', 'C', 'K'};
    private static final byte[] DOOR = {5, (byte) 0xFF, 'D', 'O', 'O', 'K'};

    @Test
    public void comparableMaskedPatternMatchesAWholeStructureAndSkipsTheMaskedBytes() {
        assertTrue(new ComparableMaskedPattern(LOCK).matches(RECORD));
        assertFalse(new ComparableMaskedPattern(DOOR).matches(RECORD));
        // bytes 2..4 ('D','O','O' against 'L','O','C') are masked, the rest must be equal
        assertTrue(new ComparableMaskedPattern(DOOR, (byte) 2, (byte) 3).matches(RECORD));
        // A window of length 2 masks only bytes 2 and 3, so byte 4, O against C, still differs.
        assertFalse(new ComparableMaskedPattern(DOOR, (byte) 2, (byte) 2).matches(RECORD));
        // a structure cut short by the end of the record
        assertFalse(new ComparableMaskedPattern(LOCK).matches(java.util.Arrays.copyOf(RECORD, RECORD.length - 1)));
    }

    @Test
    public void maskedPatternComparesOnlyTheBytesInsideTheWindow() {
        // A window of 0 and 2 compares only the length and type bytes, 5 and FF, which are equal.
        // A window of 5 and 1 compares the final K in both.
        assertTrue(new MaskedPattern(DOOR, (byte) 0, (byte) 2).matches(RECORD));
        assertTrue(new MaskedPattern(DOOR, (byte) 5, (byte) 1).matches(RECORD));
        // Byte 2 is D in the pattern and L in the record.
        assertFalse(new MaskedPattern(DOOR, (byte) 2, (byte) 1).matches(RECORD));
    }

    @Test
    public void sameContentLooksAtThePatternOnlyWhileEqualsAlsoWeighsTheMask() {
        // Each pattern gets its own array, so the equals check further down compares content and
        // not one shared array.
        ComparableMaskedPattern plain = new ComparableMaskedPattern(LOCK.clone());
        ComparableMaskedPattern masked = new ComparableMaskedPattern(LOCK.clone(), (byte) 2, (byte) 3);
        assertTrue(plain.sameContent(masked));
        assertNotEquals(plain, masked);
        assertEquals(plain, new ComparableMaskedPattern(LOCK.clone()));
        assertFalse(plain.sameContent(new MaskedPattern(DOOR, (byte) 0, (byte) 0)));
    }
}
