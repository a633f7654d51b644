package encoding;

/**
 * Text-mode encoder. Each character becomes one value, or a shift value followed by one value, and
 * values are grouped in threes.
 */
final class TextEncoder extends BaseEncoder {

    @Override
    public int getEncodingMode() {
        return HighLevelEncoder.TEXT_ENCODATION;
    }

    @Override
    int encodeChar(char c, StringBuilder buffer) {
        if (c == ' ') {
            buffer.append((char) 3);
            return 1;
        }
        if (c >= '0' && c <= '9') {
            buffer.append((char) (c - '0' + 4));
            return 1;
        }
        if (c >= 'a' && c <= 'z') {
            buffer.append((char) (c - 'a' + 14));
            return 1;
        }
        if (c < ' ') {
            buffer.append((char) 0); // Shift 1 Set
            buffer.append(c);
            return 2;
        }
        if (c <= '/') {
            buffer.append((char) 1); // Shift 2 Set
            buffer.append((char) (c - 33));
            return 2;
        }
        if (c <= '@') {
            buffer.append((char) 1); // Shift 2 Set
            buffer.append((char) (c - ':' + 15));
            return 2;
        }
        if (c >= '[' && c <= '_') {
            buffer.append((char) 1); // Shift 2 Set
            buffer.append((char) (c - '[' + 22));
            return 2;
        }
        if (c == '`') {
            buffer.append((char) 2); // Shift 3 Set
            buffer.append((char) (c - '`'));
            return 2;
        }
        // Only 'A'..'Z' get here, since all lower codes are handled above; they map to 1..26.
        if (c <= 'Z') {
            buffer.append((char) 2); // Shift 3 Set
            buffer.append((char) (c - 'A' + 1));
            return 2;
        }

        if (c <= 127) {
            buffer.append((char) 2); // Shift 3 Set
            buffer.append((char) (c - '{' + 27));
            return 2;
        }
        // Above 127, the character is re-encoded as c - 128 behind the prefix. For example, 233
        // becomes the prefix plus 'i' (105): three values.
        buffer.append("\001\036"); // Shift 2, Upper Shift
        int len = 2;
        len += encodeChar((char) (c - 128), buffer);
        return len;
    }

}
