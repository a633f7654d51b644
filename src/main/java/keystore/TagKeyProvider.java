package keystore;

import com.saltosystems.justinmobile.sdk.ble.KeyProvider;

/**
 * A key given as its TLV hex, read into a {@link TagKeyStore} when a lock session asks for it; null
 * when the text is not a key.
 */
public class TagKeyProvider implements KeyProvider {

    private final String hex;

    public TagKeyProvider(String hex) {
        this.hex = hex;
    }

    @Override
    public TagKeyStore getKey() {
        try {
            return new TagKeyStore(hex);
        } catch (Exception e) {
            return null;
        }
    }
}
