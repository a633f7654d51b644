/*
 * Decodes raw bytes into a T; encode takes a T and returns nothing.
 */
package app.ble;

public interface Converter<T> {

    public void encode(T object);

    public T decode(byte[] bytes);
}
