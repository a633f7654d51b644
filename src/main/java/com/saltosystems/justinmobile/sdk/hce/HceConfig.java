package com.saltosystems.justinmobile.sdk.hce;

import ble.protocol.ErrorListener2;
import ble.protocol.KeyRetriever;

/**
 * Card-emulation settings that the app hands in: where keys come from, who hears the results and
 * whether readers may write the keys' tags.
 */
public class HceConfig {

    private static KeyRetriever keyRetriever;
    private static ErrorListener2 errorListener;
    private static Boolean flag = false;

    public static KeyRetriever getKeyRetriever() {
        return keyRetriever;
    }

    public static void setKeyRetriever(KeyRetriever retriever) {
        keyRetriever = retriever;
    }

    public static ErrorListener2 getErrorListener() {
        return errorListener;
    }

    public static void setErrorListener(ErrorListener2 listener) {
        errorListener = listener;
    }

    /**
     * Whether readers may write the keys' tags (R/W enabled).
     */
    public static Boolean getFlag() {
        return flag;
    }

    public static void setFlag(Boolean rwEnabled) {
        flag = rwEnabled;
    }
}
