package encoding;

/**
 * The Data Matrix modes, their unlatch codeword, and the look-ahead that picks the mode in which
 * the rest of a message is cheapest (ISO/IEC 16022, annex P).
 */
final class HighLevelEncoder {

    static final int ASCII_ENCODATION = 0;
    static final int C40_ENCODATION = 1;
    static final int TEXT_ENCODATION = 2;
    static final int X12_ENCODATION = 3;
    static final int EDIFACT_ENCODATION = 4;
    static final int BASE256_ENCODATION = 5;

    /** Returns from C40, Text or X12 to ASCII. */
    static final char C40_UNLATCH = 254;

    private HighLevelEncoder() {
    }

    static void illegalCharacter(char c) {
        throw new IllegalArgumentException(String.format("Illegal character: %c (0x%04X)", c, (int) c));
    }

    /**
     * The mode to go on in from startpos, given the current mode. Each mode's cost in codewords is
     * counted character by character; from the fourth character on, a mode that is clearly
     * cheapest is taken, and at the end of the message the cheapest mode is.
     */
    static int lookAheadTest(String msg, int startpos, int currentMode) {
        if (startpos >= msg.length()) {
            return currentMode;
        }
        float[] costs = currentMode == ASCII_ENCODATION
                ? new float[] {0, 1, 1, 1, 1, 1.25f} : new float[] {1, 2, 2, 2, 2, 2.25f};
        costs[currentMode] = 0;
        for (int processed = 1; ; processed++) {
            char c = msg.charAt(startpos + processed - 1);
            boolean extended = c > 127;
            boolean digit = c >= '0' && c <= '9';
            boolean upperOrSpace = c == ' ' || digit || c >= 'A' && c <= 'Z';
            costs[ASCII_ENCODATION] = digit ? costs[ASCII_ENCODATION] + 0.5f
                    : (float) Math.ceil(costs[ASCII_ENCODATION]) + (extended ? 2 : 1);
            costs[C40_ENCODATION] += upperOrSpace ? 2f / 3 : extended ? 8f / 3 : 4f / 3;
            costs[TEXT_ENCODATION] += c == ' ' || digit || c >= 'a' && c <= 'z' ? 2f / 3 : extended ? 8f / 3 : 4f / 3;
            costs[X12_ENCODATION] += upperOrSpace || isX12Separator(c) ? 2f / 3 : extended ? 13f / 3 : 10f / 3;
            costs[EDIFACT_ENCODATION] += c >= ' ' && c <= '^' ? 3f / 4 : extended ? 17f / 4 : 13f / 4;
            costs[BASE256_ENCODATION]++;

            int[] rounded = new int[costs.length];
            for (int mode = 0; mode < costs.length; mode++) {
                rounded[mode] = (int) Math.ceil(costs[mode]);
            }
            if (startpos + processed == msg.length()) {
                if (beats(rounded, ASCII_ENCODATION, 0, C40_ENCODATION, TEXT_ENCODATION, X12_ENCODATION,
                        EDIFACT_ENCODATION, BASE256_ENCODATION)) {
                    return ASCII_ENCODATION;
                }
                for (int mode : new int[] {BASE256_ENCODATION, EDIFACT_ENCODATION, TEXT_ENCODATION, X12_ENCODATION}) {
                    if (beatsAll(rounded, mode, 1)) {
                        return mode;
                    }
                }
                return C40_ENCODATION;
            }
            if (processed >= 4) {
                if (beatsAll(rounded, ASCII_ENCODATION, 1)) {
                    return ASCII_ENCODATION;
                }
                if (beats(rounded, BASE256_ENCODATION, 1, ASCII_ENCODATION) || beats(rounded, BASE256_ENCODATION, 2,
                        C40_ENCODATION, TEXT_ENCODATION, X12_ENCODATION, EDIFACT_ENCODATION)) {
                    return BASE256_ENCODATION;
                }
                for (int mode : new int[] {EDIFACT_ENCODATION, TEXT_ENCODATION, X12_ENCODATION}) {
                    if (beatsAll(rounded, mode, 2)) {
                        return mode;
                    }
                }
                if (beats(rounded, C40_ENCODATION, 2, ASCII_ENCODATION, BASE256_ENCODATION, EDIFACT_ENCODATION,
                        TEXT_ENCODATION)) {
                    if (rounded[C40_ENCODATION] < rounded[X12_ENCODATION]) {
                        return C40_ENCODATION;
                    }
                    if (rounded[C40_ENCODATION] == rounded[X12_ENCODATION]) {
                        return x12SeparatorComesFirst(msg, startpos + processed) ? X12_ENCODATION : C40_ENCODATION;
                    }
                }
            }
        }
    }

    private static boolean isX12Separator(char c) {
        return c == '\r' || c == '*' || c == '>';
    }

    /** Whether an X12 separator comes before the first character that X12 can't take. */
    private static boolean x12SeparatorComesFirst(String msg, int from) {
        for (int i = from; i < msg.length(); i++) {
            char c = msg.charAt(i);
            if (isX12Separator(c)) {
                return true;
            }
            if (!(c == ' ' || c >= '0' && c <= '9' || c >= 'A' && c <= 'Z')) {
                return false;
            }
        }
        return false;
    }

    /** Whether mode's cost plus margin is at most each other mode's cost. */
    private static boolean beats(int[] costs, int mode, int margin, int... others) {
        for (int other : others) {
            if (costs[mode] + margin > costs[other]) {
                return false;
            }
        }
        return true;
    }

    private static boolean beatsAll(int[] costs, int mode, int margin) {
        for (int other = 0; other < costs.length; other++) {
            if (other != mode && costs[mode] + margin > costs[other]) {
                return false;
            }
        }
        return true;
    }
}
