/*
 * Checks scan payload bytes against a pattern that can also be compared by content.
 */
package bluetooth.scan;

public interface PayloadFilter {
    public boolean sameContent(PayloadFilter other);
    public boolean matches(byte[] data);
    public byte[] getPattern();
}
