package ble.protocol;

import keystore.TagKeyStore;

public interface HceKeyChangeListener extends HceResultListener {
	void onKeyChanged(TagKeyStore key, String keyId);
}
