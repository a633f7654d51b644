package encoding;

/**
 * Encoder with blocks of 3. Only CR, space, '*', '>', digits and uppercase letters are accepted,
 * one value each.
 */
final class X12Encoder extends BaseEncoder {

    @Override
    public int blockSize() {
        return 3;
    }

    @Override
    int encodeChar(char command, StringBuilder buffer) {
        switch (command) {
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
            if (command >= '0' && command <= '9') {
                buffer.append((char) (command - '0' + 4));
            } else if (command >= 'A' && command <= 'Z') {
                buffer.append((char) (command - 'A' + 14));
            } else {
                // Any other character goes to illegalCharacter; if that returns, 1 is still
                // returned and nothing was appended.
                HighLevelEncoder.illegalCharacter(command);
            }
            break;
        }
        return 1;
    }

    @Override
    public void encode(EncoderContext context) {
        StringBuilder buffer = new StringBuilder();
        while (context.hasMoreCharacters()) {
            char command = context.getCurrentChar();
            context.pos++;
            encodeChar(command, buffer);

            // Each character adds exactly one value, so a triplet completes every third character.
            // The mode check runs only here, so a switch never splits a triplet.
            if (buffer.length() % 3 == 0) {
                BaseEncoder.writeNextTriplet(context, buffer);
                int newMode = HighLevelEncoder.lookAheadTest(context.getMessage(), context.pos,
                        blockSize());
                if (newMode != blockSize()) {
                    context.signalEncoderChange(0);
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
        // Characters still buffered (one per value) are given back by rewinding pos.
        context.pos -= charsProcessed;
        // Codeword 'þ' is skipped only when remaining characters equal free capacity and both are
        // at most 1.
        if (context.getRemainingCharacters() > 1 || available > 1 || context.getRemainingCharacters() != available) {
            context.writeCodeword('þ');
        }
        if (context.getNewEncoding() < 0) {
            context.signalEncoderChange(0);
        }
    }

}
