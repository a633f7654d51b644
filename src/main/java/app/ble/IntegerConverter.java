/*
 * Decodes UTF-8 decimal text, so the bytes of "42" give 42; encoding is left to subclasses.
 */
package app.ble;

import java.io.UnsupportedEncodingException;

public abstract class IntegerConverter implements Converter<Integer> {
    public IntegerConverter() {
    }


    @Override
    public Integer decode(byte[] bytes) {
        String str;
        try {
            str = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return -1;
        }

        // Empty or non-numeric text throws NumberFormatException.
        return Integer.parseInt(str);
    }
}
