package ble.protocol;

import model.TagKeyStore;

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
