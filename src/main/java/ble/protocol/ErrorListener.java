package ble.protocol;

import model.TagKeyStore;

public interface ErrorListener extends ErrorListener2 {
	void onEventWithMessage(TagKeyStore key, String message);
}
