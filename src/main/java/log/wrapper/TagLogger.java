/*
 * Wraps Android logging for one tag, prefixing messages with a bracketed, comma-joined flag list
 * and filling arguments with the US locale. The constructor builds the prefix and finds the lowest
 * level Log.isLoggable accepts for the tag. verbose and debug check that level before formatting,
 * and the wtf methods pass the tag and text to Log.wtf.
 */
package log.wrapper;

import android.util.Log;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

public class TagLogger {
    private final int minLevel;
    private final String prefix;
    public void info(String text, Object... objects) {
        format(text, objects);
    }

    public void warn(String format, Object... args) {
        format(format, args);
    }

    public void wtf(Throwable t) {
        Log.wtf(tag, t);
    }

    public void wtfWithCause(String text, Throwable t, Object... objects) {
        Log.wtf(tag, format(text, objects), t);
    }

    /**
     * Flags {"net", "db"} give the prefix "[net,db] ". No flags give an empty prefix, so messages
     * pass through unchanged.
     */
    public TagLogger(String tag, String... flag) {
        StringBuilder line;
        if ( flag.length == 0) {
            line = new StringBuilder();
        } else {
            line = new StringBuilder().append('[');
            for ( int i = 0, len = flag.length; i < len; i++ ) {
                String str = flag[i];
                if ( line.length() > 1) line.append(",");
                line.append(str);
            }
            line = new StringBuilder(line.append("] ").toString());
        }
        prefix = line.toString();
        this.tag = tag;
        new GmsLogger(tag);
        // lowest level that is loggable for this tag
        int minLoggingLevel = Log.VERBOSE;
        while (minLoggingLevel <= Log.ASSERT && !Log.isLoggable(this.tag, minLoggingLevel))
            minLoggingLevel++;
        this.minLevel = minLoggingLevel;
    }


    /**
     * When no level up to ASSERT is loggable, minLevel ends at ASSERT + 1 and this returns false
     * for every level.
     */
    public boolean isLoggable(int logLevel) { return minLevel <= logLevel; }
    protected String format(String format, Object... args) {
        // With no arguments the text is not run through String.format, so a literal % in it stays
        // as written.
        if( args != null && args.length > 0) format = String.format(Locale.US, format, args);
        return prefix.concat(format);
    }
    public void error(String text, Object ... objects) {
        format(text, objects);
    }
    private final String tag;
    public void logWithCause(String text, Throwable t, Object... objects) {
        format(text, objects);
    }

    public void verbose(String text, Object... objects) {
        if (isLoggable(Log.VERBOSE))
            format(text, objects);
    }

    public void debug(String text, Object... objects) {
        if (isLoggable(Log.DEBUG))
            format(text, objects);
    }
}
