/*
 * Encodes characters in X12 mode. CR, '*', '>', space, digits and uppercase letters each map to
 * exactly one value from 0 to 39. encode consumes characters and writes a triplet whenever the
 * buffered value count is a multiple of 3. After each triplet it runs the look-ahead test and
 * switches to ASCII if another mode is preferred. finish then rewinds the position over the
 * buffered values and decides whether to write an unlatch.
 */
package encoding;

final class X12Encoder extends BaseEncoder {

    @Override
    public int getEncodingMode() {
        return HighLevelEncoder.X12_ENCODATION;
    }

    @Override
    int encodeChar(char c, StringBuilder buffer) {
        switch (c) {
        case 13 /* CR */:
            buffer.append((char) 0);
            break;
        case ' ':
            buffer.append((char) 3);
            break;
        case '*':
            buffer.append((char) 1);
            break;
        case '>':
            buffer.append((char) 2);
            break;
        default:
            if (c >= '0' && c <= '9') {
                // For example, '7' becomes 11, 'A' becomes 14 and 'Z' becomes 39, so digits and
                // letters follow the four special values without overlap.
                buffer.append((char) (c - '0' + 4));
            } else if (c >= 'A' && c <= 'Z') {
                buffer.append((char) (c - 'A' + 14));
            } else {
                HighLevelEncoder.illegalCharacter(c);
            }
            break;
        }
        // Exactly one value is appended for each accepted character, which lets finish treat the
        // buffer length as a character count.
        return 1;
    }

    @Override
    public void encode(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        while (context.hasMoreCharacters()) {
            char c = context.getCurrentChar();
            context.pos++;
            encodeChar(c, buffer);

            if (buffer.length() % 3 == 0) {
                BaseEncoder.writeNextTriplet(context, buffer);
                int newMode = HighLevelEncoder.lookAheadTest(context.getMessage(), context.pos,
                        getEncodingMode());
                if (newMode != getEncodingMode()) {
                    context.signalEncoderChange(HighLevelEncoder.ASCII_ENCODATION);
                    break;
                }
            }
        }
        finish(context, buffer);
    }

    @Override
    void finish(EncoderContext context, StringBuilder buffer) {
        context.updateSymbolInfo();
        int available = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
        int charsProcessed = buffer.length();
        // For example, with 2 values still buffered, pos moves back 2 so the next encoder encodes
        // those two characters again.
        context.pos -= charsProcessed;
        // The unlatch codeword is skipped only when remaining characters equal free capacity and both
        // are at most 1.
        if (context.getRemainingCharacters() > 1 || available > 1 || context.getRemainingCharacters() != available) {
            context.writeCodeword(HighLevelEncoder.C40_UNLATCH);
        }
        // If no encoder change was signalled, the encoder falls back to ASCII.
        if (context.getNewEncoding() < 0) {
            context.signalEncoderChange(HighLevelEncoder.ASCII_ENCODATION);
        }
    }

}
