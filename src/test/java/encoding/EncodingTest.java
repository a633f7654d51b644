/*
 * Runs the X12 and text encoders once each over a fresh EncoderContext and compares the codewords
 * produced, the input position reached, the next encodation and the chosen symbol's capacity.
 */
package encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class EncodingTest {
    private static EncoderContext encode(BaseEncoder encoder, String message) {
        EncoderContext context = new EncoderContext(message);
        encoder.encode(context);
        return context;
    }

    /**
     * Renders each codeword as its number, separated by spaces, as in "89 233".
     */
    private static String codewords(EncoderContext context) {
        StringBuilder text = new StringBuilder();
        for (char codeword : context.getCodewords().toCharArray()) {
            text.append(text.length() == 0 ? "" : " ").append((int) codeword);
        }
        return text.toString();
    }

    @Test
    public void x12PacksTripletsAndGivesLeftoverCharactersBackToAscii() {
        // The triplets ABC, >12 and 3*X become the pairs 89 233, 13 79 and 44 14; YZ cannot form a
        // triplet, so 254 ends the mode and pos stays at 9 for ASCII to take over.
        EncoderContext context = encode(new X12Encoder(), "ABC>123*XYZ");
        assertEquals("89 233 13 79 44 14 254", codewords(context));
        assertEquals(9, context.pos);
        assertEquals(HighLevelEncoder.ASCII_ENCODATION, context.getNewEncoding());
    }

    @Test
    public void x12LeavesTheModeWhenAsciiIsCheaperAhead() {
        // AB1 and 2CD give 89 222 and 40 18, then the encoder unlatches at pos 6, before 34ef.
        EncoderContext context = encode(new X12Encoder(), "AB12CD34ef");
        assertEquals("89 222 40 18 254", codewords(context));
        assertEquals(6, context.pos);
    }

    @Test
    public void x12RefusesACharacterOutsideItsSet() {
        assertThrows(IllegalArgumentException.class, () -> encode(new X12Encoder(), "ABc"));
    }

    @Test
    public void textShiftsUpperCaseAndPadsTwoLeftoverValuesWithShift1() {
        assertEquals("12 184 254", codewords(encode(new TextEncoder(), "Ab")));
        assertEquals("89 217 254", codewords(encode(new TextEncoder(), "ab")));
    }

    @Test
    public void textGivesALoneLeftoverValueBackToAsciiAndUnlatchesUnlessItFitsTheLastFreeCodeword() {
        // abc, def and ghi fill three pairs, and the lone j at index 9 is left to ASCII behind the
        // 254.
        EncoderContext context = encode(new TextEncoder(), "abcdefghij");
        assertEquals("89 233 109 36 128 95 254", codewords(context));
        assertEquals(9, context.pos);
        // "d" takes the symbol's one free codeword in ASCII, with no unlatch.
        context = encode(new TextEncoder(), "abcd");
        assertEquals("89 233", codewords(context));
        assertEquals(3, context.pos);
        assertEquals(3, context.getSymbolInfo().getDataCapacity());
        // An extended character needs two ASCII codewords.
        assertEquals("89 233 254", codewords(encode(new TextEncoder(), "abc\u00c9")));
    }

    @Test
    public void textSkipsTheUnlatchWhenTheSymbolIsExactlyFull() {
        // Twelve values make four pairs, which is eight codewords and exactly the capacity, so no
        // 254 follows.
        EncoderContext context = encode(new TextEncoder(), "abcdefghijkl");
        assertEquals(8, context.getCodewordCount());
        assertEquals(8, context.getSymbolInfo().getDataCapacity());
    }
}
