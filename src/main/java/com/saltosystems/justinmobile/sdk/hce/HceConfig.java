package com.saltosystems.justinmobile.sdk.hce;

import ble.protocol.HceResultListener;
import ble.protocol.KeyRetriever;

/**
 * Card-emulation settings that the app hands in: where keys come from, who hears the results and
 * whether readers may write the keys' tags.
 */
public class HceConfig {

    private static KeyRetriever keyRetriever;
    private static HceResultListener resultListener;
    private static Boolean rwEnabled = false;

    public static KeyRetriever getKeyRetriever() {
        return keyRetriever;
    }

    public static void setKeyRetriever(KeyRetriever retriever) {
        keyRetriever = retriever;
    }

    public static HceResultListener getResultListener() {
        return resultListener;
    }

    public static void setResultListener(HceResultListener listener) {
        resultListener = listener;
    }

    /**
     * Whether readers may write the keys' tags (R/W enabled).
     */
    public static Boolean isRwEnabled() {
        return rwEnabled;
    }

    public static void setRwEnabled(Boolean enabled) {
        rwEnabled = enabled;
    }
}
