package ble.protocol;

import keystore.TagKeyStore;

/**
 * A simple callback which receives a {@link TagKeyStore} associated with an event
 */
public interface EventSink {
	/**
	 * Receives the {@link TagKeyStore} associated with an event
	 * @param key The associated {@link TagKeyStore}
	 */
	void onEvent(TagKeyStore key);
}
