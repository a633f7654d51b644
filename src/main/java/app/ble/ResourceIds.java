/*
 * Gathers Android resource IDs from the generated R class into named static constants, grouped
 * into layouts, view ids and strings, so code refers to them through one class.
 */
package app.ble;

public final class ResourceIds {

    private ResourceIds() {}

    public static final class Layouts {

        public static final int scanned_device_row = R.layout.scanned_device_row;
        public static final int device_connection = R.layout.device_connection;

        /**
         * Private constructors keep these holder classes from being instantiated.
         */
        private Layouts() {}
    }

    public static final class Ids {

        public static final int macText = R.id.macText;
        public static final int rssiText = R.id.rssiText;

        // device connection ids
        public static final int textView = R.id.textView;
        public static final int progressBar = R.id.progressBar;
        public static final int textView2 = R.id.textView2;
        public static final int toggleButton = R.id.toggleButton;

        private Ids() {}
    }

    /**
     * BleManager uses these for the location permission dialog's title and message.
     */
    public static final class Strings {
        public final static int request_location_content = R.string.request_location_content;
        public final static int request_location_title = R.string.request_location_title;

        private Strings() {}
    }
}
