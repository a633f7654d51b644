package ble.protocol;

import keystore.TagKeyStore;

public interface ErrorListener extends ErrorListener2 {
	void onEventWithMessage(TagKeyStore key, String message);
}
