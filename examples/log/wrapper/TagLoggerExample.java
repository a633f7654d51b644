/*
 * Makes the tag Knock loggable from INFO up in ShadowLog, then checks a TagLogger's level and
 * format. It logs a wtf with a cause and prints what ShadowLog recorded for the tag. Finally it
 * shows that a tag that is too long is rejected.
 */
package log.wrapper;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A tagged logger with a flag prefix; its level follows Log.isLoggable for the tag. */
@RunWith(RobolectricTestRunner.class)
public class TagLoggerExample {
    @Test
    public void run() {
        ShadowLog.setLoggable("Knock", Log.INFO);
        TagLogger logger = new TagLogger("Knock", "scan", "ble");
        System.out.println("isLoggable DEBUG " + logger.isLoggable(Log.DEBUG) + ", INFO " + logger.isLoggable(Log.INFO)
            + "; format: \"" + logger.format("found %d locks", 3) + "\"");
        logger.wtfWithCause("lost %s", new IllegalStateException("link"), "lock 7");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Knock")) {
            System.out.println("logged: " + item.type + " " + item.tag + " \"" + item.msg + "\" " + item.throwable);
        }
        try {
            // This tag has 30 characters, past Android's 23-character tag limit.
            new TagLogger("ATagLongerThanTwentyThreeChars");
        } catch (IllegalArgumentException e) {
            System.out.println("long tag: " + e.getMessage());
        }
    }
}
