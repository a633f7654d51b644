/*
 * Immutable wrapper that reads a 32-bit int as unsigned: ordering, string form and the long,
 * double and float values all go through UnsignedInts, so -1 reads as 4294967295, while intValue
 * and hashCode return the raw bits.
 */
package math.unsigned;

import com.google.common.base.Preconditions;

public final class UnsignedInteger extends Number implements Comparable<UnsignedInteger> {

    static {
        UnsignedInteger.valueOf(0);
        UnsignedInteger.valueOf(1);
        UnsignedInteger.valueOf(-1);
    }

    // static constructors
    public static UnsignedInteger valueOf(int value) {
        return new UnsignedInteger(value);
    }

    private final int value;
    private UnsignedInteger(int value) {
        this.value = value & -1;
    }

    // basics
    @Override
    public int compareTo(UnsignedInteger b) {
        Preconditions.checkNotNull(b);
        // Example: -1 against 1 gives 1, since flipping the sign bits yields MAX_VALUE against
        // MIN_VALUE + 1.
        return UnsignedInts.compare(value, b.value);
    }
    public String toStringRadix(int radix) {
        return UnsignedInts.toStringUnsigned(value, radix);
    }
    // value access
    @Override
    public double doubleValue() {
        return longValue();
    }
    @Override
    public float floatValue() {
        return longValue();
    }
    @Override
    public int intValue() {
        return value;
    }
    @Override
    public long longValue() {
        return UnsignedInts.toLong(value);
    }

    // methods

    public UnsignedInteger plus(UnsignedInteger value) {
        // Int addition wraps modulo 2^32, so 4294967295 plus 1 gives 0.
        return UnsignedInteger.valueOf(this.value + Preconditions.checkNotNull(value).value);
    }

    @Override
    public String toString() {
        return toStringRadix(10);
    }
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UnsignedInteger) {
            UnsignedInteger other = (UnsignedInteger) obj;
            return value == other.value;
        }
        return false;
    }
    @Override
    public int hashCode() {
        return value;
    }
}
