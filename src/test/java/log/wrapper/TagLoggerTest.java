/*
 * Tests that TagLogger prefixes messages with its flags, formats its arguments, passes the cause
 * on, follows the logging level set for its tag and rejects overlong tags.
 */
package log.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TagLoggerTest {
    @Test
    public void wtfLogsWithTheFlagPrefixAndLevelFollowsIsLoggable() {
        // Robolectric's log shadow treats Door as loggable from WARN up, and isLoggable must
        // follow that.
        ShadowLog.setLoggable("Door", Log.WARN);
        TagLogger logger = new TagLogger("Door", "a", "b");
        IllegalStateException cause = new IllegalStateException();

        logger.wtfWithCause("%s %d", cause, "x", 1);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Door");
        // Flags a and b become the prefix [a,b] before the formatted text.
        assertEquals("[a,b] x 1", logs.get(0).msg);
        assertSame(cause, logs.get(0).throwable);
        assertFalse(logger.isLoggable(Log.INFO));
        assertTrue(logger.isLoggable(Log.WARN));
        assertEquals("plain", new TagLogger("Door").format("plain"));
    }

    @Test
    public void aTagLongerThan23CharactersIsRefused() {
        // This tag has 26 characters, over the 23 allowed.
        assertThrows(IllegalArgumentException.class, () -> new TagLogger("ATagOfTwentyFourCharacters"));
    }
}
