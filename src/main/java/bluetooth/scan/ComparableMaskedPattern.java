/*
 * Matches a byte pattern against advertising data laid out as length-prefixed elements, ignoring
 * the bytes inside a mask window. matches walks the elements by their length bytes and compares
 * the pattern at each element whose length byte equals pattern[0]. sameContent compares only the
 * pattern bytes, while equals also compares the mask offset and length.
 */
package bluetooth.scan;

import java.util.Arrays;

public class ComparableMaskedPattern implements PayloadFilter {
    public final byte[] pattern;
    public final byte maskOffset;
    public final byte maskLength;

    /**
     * With maskLength 0 the window is empty, so every pattern byte is compared.
     */
    public ComparableMaskedPattern(byte[] pattern) {
        this.pattern = pattern;
        this.maskOffset = 0;
        this.maskLength = 0;
    }

    public ComparableMaskedPattern(byte[] pattern, byte maskOffset, byte maskLength) {
        this.pattern = pattern;
        this.maskOffset = maskOffset;
        this.maskLength = maskLength;
    }

    /**
     * Compares pattern bytes only and ignores the mask. Two null patterns count as equal, and
     * other must not be null.
     */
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
        // pattern must hold at least one byte, because pattern[0] is read as the length byte of
        // the element sought.
        boolean first = data.length > 0 && data[0] == pattern[0];
        int next;
        // i always sits on an element's length byte: next is that element's last index, so next +
        // 1 is where the following element starts.
        for (int i = 0; i < data.length; i = next + 1) {
            if (first) {
                // Ends the whole search with false, not just this element, when the data holds
                // fewer bytes than the pattern's length byte claims.
                if (data.length < i + pattern[0] + 1) return false;
                byte[] check = Arrays.copyOfRange(data, i, i + pattern.length);
                boolean equals = true;
                for (int j = 0; j < check.length; ++j) {
                    // bytes inside the mask window are ignored
                    if (j >= maskOffset && j < maskOffset + maskLength) {
                        continue;
                    }
                    if (check[j] != pattern[j]) {
                        equals = false;
                        break;
                    }
                }
                if (equals) {
                    return true;
                }
                // first stays true here, so the following element is compared without its length
                // byte being checked.
                next = i + (data[i] & 0xFF);
            } else {
                next = i + (data[i] & 0xFF);
                // For data {02,01,06,03,FF,4C,00} and pattern {03,FF,4C,00}, data[0] is 02, so
                // first starts false. The else branch sets next = 2 and finds data[3] == 03, so
                // the element at i = 3 is compared and matches.
                first = next + 1 < data.length && data[next + 1] == pattern[0];
            }
        }
        return false;
    }

    @Override
    public byte[] getPattern() {
        return pattern;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComparableMaskedPattern)) return false;
        ComparableMaskedPattern that = (ComparableMaskedPattern)o;
        // Unlike sameContent, equality also needs the same mask offset and length, and arrays are
        // compared by content.
        if (!(Arrays.equals(that.pattern, this.pattern) && this.maskLength == that.maskLength && this.maskOffset == that.maskOffset)) {
            return false;
        }
        return true;
    }
}
