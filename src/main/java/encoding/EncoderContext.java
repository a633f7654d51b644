package encoding;

/**
 * The message being encoded, the position reached, the codewords written so far, the mode that
 * the last encoder asked for, and the smallest symbol that holds the codewords.
 */
final class EncoderContext {

    private final String message;
    private final StringBuilder codewords = new StringBuilder();
    int pos;
    private int newEncoding = -1;
    private SymbolInfo symbolInfo;

    EncoderContext(String message) {
        this.message = message;
    }

    String getMessage() {
        return message;
    }

    char getCurrentChar() {
        return message.charAt(pos);
    }

    boolean hasMoreCharacters() {
        return pos < message.length();
    }

    int getRemainingCharacters() {
        return message.length() - pos;
    }

    String getCodewords() {
        return codewords.toString();
    }

    int getCodewordCount() {
        return codewords.length();
    }

    void writeCodeword(char codeword) {
        codewords.append(codeword);
    }

    void writeCodewords(String values) {
        codewords.append(values);
    }

    void signalEncoderChange(int encoding) {
        newEncoding = encoding;
    }

    /** The mode asked for by the last encoder, or -1 while none was. */
    int getNewEncoding() {
        return newEncoding;
    }

    /** Picks the smallest symbol that holds the codewords written so far, never a smaller one. */
    void updateSymbolInfo() {
        if (symbolInfo == null || getCodewordCount() > symbolInfo.getDataCapacity()) {
            symbolInfo = SymbolInfo.lookup(getCodewordCount());
        }
    }

    SymbolInfo getSymbolInfo() {
        return symbolInfo;
    }

    /** A square ECC 200 symbol, known here by the number of data codewords it holds. */
    static final class SymbolInfo {
        private static final int[] DATA_CAPACITIES = {3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174,
            204, 280, 368, 456, 576, 696, 816, 1050, 1304, 1558};

        private final int dataCapacity;

        private SymbolInfo(int dataCapacity) {
            this.dataCapacity = dataCapacity;
        }

        static SymbolInfo lookup(int codewordCount) {
            for (int capacity : DATA_CAPACITIES) {
                if (capacity >= codewordCount) {
                    return new SymbolInfo(capacity);
                }
            }
            throw new IllegalArgumentException("No symbol holds " + codewordCount + " data codewords");
        }

        int getDataCapacity() {
            return dataCapacity;
        }
    }
}
