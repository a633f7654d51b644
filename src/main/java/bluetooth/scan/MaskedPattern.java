/*
 * Matches a byte pattern against length-prefixed advertising elements in the same way as
 * ComparableMaskedPattern, but compares only the bytes inside the mask window and ignores the
 * rest. sameContent compares pattern bytes alone. equals is not overridden, so instances compare
 * by identity.
 */
package bluetooth.scan;

import java.util.Arrays;

public class MaskedPattern implements PayloadFilter {
    public final byte[] pattern;
    public final byte maskOffset;
    public final byte maskLength;

    public MaskedPattern(byte[] pattern, byte maskOffset, byte maskLength) {
        this.pattern = pattern;
        this.maskOffset = maskOffset;
        this.maskLength = maskLength;
    }

    @Override
    public boolean sameContent(PayloadFilter other) {
        if (this.pattern == null && other.getPattern() != null) return false;
        if (other.getPattern() == null && this.pattern != null) return false;
        if (other.getPattern() == null && this.pattern == null) return true;
        if (this.pattern == null) return false;
        if (other.getPattern().length != this.pattern.length) return false;
        for (int i = 0; i < this.pattern.length; ++i) {
            if (this.pattern[i] != other.getPattern()[i]) return false;
        }
        return true;
    }

    @Override
    public boolean matches(byte[] data) {
        boolean first = data.length > 0 && data[0] == pattern[0];
        int next;
        for (int i = 0; i < data.length; i = next + 1) {
            if (first) {
                // Too little data for the element ends the whole search with false.
                if (data.length < i + pattern[0] + 1) return false;
                byte[] check = Arrays.copyOfRange(data, i, i + pattern.length);
                boolean equals = true;
                for (int j = 0; j < check.length; ++j) {
                    // only the bytes inside the mask window are compared
                    if (j >= maskOffset && j < maskOffset + maskLength && check[j] != pattern[j]) {
                        equals = false;
                        break;
                    }
                }
                if (equals) {
                    return true;
                }
                next = i + (data[i] & 0xFF);
            } else {
                next = i + (data[i] & 0xFF);
                // Looks ahead at the next element's length byte to decide whether that element is
                // compared.
                first = next + 1 < data.length && data[next + 1] == pattern[0];
            }
        }
        return false;
    }

    @Override
    public byte[] getPattern() {
        return pattern;
    }
}
