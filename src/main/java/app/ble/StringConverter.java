/*
 * Decodes bytes to text through ByteUtils.toText; encode is left to subclasses.
 */
package app.ble;

import util.bytes.ByteUtils;

public abstract class StringConverter implements Converter<String> {

    public StringConverter() {}

    @Override
    public String decode(byte[] bytes) {
        return ByteUtils.toText(bytes);
    }
}
