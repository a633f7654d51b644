package encoding;

/**
 * A Data Matrix mode that packs values three to a pair of codewords (C40, Text, X12). A subclass
 * gives its mode number (getEncodingMode) and the values of each character (encodeChar); this class
 * encodes characters until the look-ahead leaves the mode or the message ends.
 */
abstract class BaseEncoder {

    /** The mode number, as HighLevelEncoder.lookAheadTest names modes. */
    public abstract int getEncodingMode();

    /** Appends the values of c to buffer and returns how many were appended. */
    abstract int encodeChar(char c, StringBuilder buffer);

    public void encode(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        while (context.hasMoreCharacters()) {
            char c = context.getCurrentChar();
            context.pos++;
            encodeChar(c, buffer);
            if (buffer.length() % 3 == 0 && context.hasMoreCharacters()
                    && HighLevelEncoder.lookAheadTest(context.getMessage(), context.pos, getEncodingMode()) != getEncodingMode()) {
                context.signalEncoderChange(HighLevelEncoder.ASCII_ENCODATION);
                break;
            }
        }
        finish(context, buffer);
    }

    /**
     * Writes the buffered values as triplets. Characters whose values would leave one value alone
     * are given back to ASCII; two leftover values are padded with Shift 1. The mode is unlatched
     * unless the message ends exactly at the symbol's capacity, or one character that ASCII writes
     * in one codeword is left for the symbol's one free codeword.
     */
    void finish(EncoderContext context, StringBuilder buffer) {
        while (buffer.length() % 3 == 1) {
            context.pos--;
            buffer.setLength(buffer.length() - encodeChar(context.getCurrentChar(), new StringBuilder()));
        }
        if (buffer.length() % 3 == 2) {
            buffer.append((char) 0);
        }
        while (buffer.length() >= 3) {
            writeNextTriplet(context, buffer);
        }
        context.updateSymbolInfo();
        int available = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
        if (context.getRemainingCharacters() != available || available > 1
                || available == 1 && context.getCurrentChar() > 127) {
            context.writeCodeword(HighLevelEncoder.C40_UNLATCH);
        }
        context.signalEncoderChange(HighLevelEncoder.ASCII_ENCODATION);
    }

    /** Writes the first three values of buffer as two codewords, 1600 * v1 + 40 * v2 + v3 + 1. */
    static void writeNextTriplet(EncoderContext context, StringBuilder buffer) {
        int v = 1600 * buffer.charAt(0) + 40 * buffer.charAt(1) + buffer.charAt(2) + 1;
        context.writeCodewords(new String(new char[] {(char) (v / 256), (char) (v % 256)}));
        buffer.delete(0, 3);
    }
}
