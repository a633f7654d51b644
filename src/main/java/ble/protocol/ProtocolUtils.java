/*
 * Maps lock protocol version strings to session implementations and builds an intent filter for
 * the GATT broadcast actions. SUPPORTED_VERSIONS decides what isSupportedVersion accepts, while
 * createProtocol holds its own switch over the same two strings.
 */
package ble.protocol;

import android.content.Context;
import android.content.IntentFilter;

import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

public class ProtocolUtils {

    public static final String[] SUPPORTED_VERSIONS = new String[] {
            "0100",
            "0200"
    };

    private static Logger log = LoggerFactory.getLogger(ProtocolUtils.class);

    public static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_GATT_WROTE_DESCRIPTOR");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.saltosystems.bluetooth.ACTION_DATA_WRITE_FINISHED");
        return intentFilter;
    }

    public static BaseBleSession createProtocol(String version,
                                                Context context,
                                                JustinBleService bleService,
                                                 OperationListener listener,
                                                ConnectionState connectionState) {

        // "0100" builds a BleSessionHandler and "0200" a StackBleSession. Any other string gives
        // null, and a null version throws NullPointerException from the string switch.
        switch (version) {
            case "0100":
                log.debug("ACME_BLUETOOTH_VERSION_0100");
                return new BleSessionHandler(context, bleService, listener, connectionState);
            case "0200":
                    log.debug("ACME_BLUETOOTH_VERSION_0200");
                return new StackBleSession(context, bleService, listener, connectionState);
            default:
                break;
        }
        return null;
    }

    public static boolean isSupportedVersion(String actualVersion) {
        // Matching ignores case, and a null version matches nothing, so it returns false.
        for(int index = SUPPORTED_VERSIONS.length - 1; index >= 0; index--) {
            String value = SUPPORTED_VERSIONS[index];
            if(value.equalsIgnoreCase(actualVersion)) {
                return true;
            }
        }
        return false;
    }
}
