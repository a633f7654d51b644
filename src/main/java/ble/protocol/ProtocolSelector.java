package ble.protocol;

import android.content.Context;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A static class that provides a static method to select the appropriate {@link SessionCallbacks} according to the advertisement
 * type
 */
public class ProtocolSelector {
	/**
	 * Advertisement type
	 */
	private enum AdvertisementType {
		/**
		 * Legacy advertisement type
		 */
		LEGACY,
		/**
		 * BLUEnet advertisement type
		 */
		BLUENET
	}
	
	private static ConcurrentHashMap<AdvertisementType, SessionCallbacks> handlers = new ConcurrentHashMap<>();
	
	
	public static SessionCallbacks selectHandler(Context context, JustinBleService justinBleService, BleDevice bleDevice) {
		Logger logger = LoggerFactory.getLogger(ProtocolSelector.class);
        if(bleDevice == null || bleDevice.isBluenet()) { //No device or a BLUEnet advert

        	logger.debug("BLUEnet advertisement");
        	handlers.put(AdvertisementType.BLUENET, new BluenetProtocolSession(context, justinBleService, bleDevice));
        	SessionCallbacks handler = handlers.get(AdvertisementType.BLUENET);
        	handler.setDevice(bleDevice);
        	return handler;
        			
        }
        else { //It's a Justin Legacy or a Legacy-looking Advert.
        	logger.debug("Legacy advertisement");
        	handlers.put(AdvertisementType.LEGACY, new GattProtocolSession(context, justinBleService, bleDevice));
            SessionCallbacks handler = handlers.get(AdvertisementType.LEGACY);
        	handler.setDevice(bleDevice);
        	return handler;
        }
	}

}
