/*
 * Wraps android.util.Log under a single tag, putting a prefix such as "[gps,ui] " built from the
 * extra tags in front of every message. formatMessage applies String.format with the US locale
 * only when arguments are given. The constructor probes Log.isLoggable once, and the isLoggable
 * method compares against that stored level. The error, warn and wtf methods always write to the
 * log, while debug and verbose only check the level.
 */
package log;

import android.util.Log;

import com.google.android.gms.common.internal.GmsLogger;

import java.util.Locale;

/**
 * Logger that prefixes messages with the given tags and caches the lowest loggable level
 */
public class TaggedLogger {

    private final String        tag;
    private final int           level;
    private final String        prefix;
    private final GmsLogger     logHelper;

    public TaggedLogger(String tag, String... tags) {
        StringBuilder textName;

        if (tags.length == 0) {
            textName = null;
        }
        else {
            textName = new StringBuilder();
            textName.append('[');

            for (String txt : tags) {
                // The length check skips the comma before the first tag, so tags "gps" and "ui"
                // give "[gps,ui] ".
                if (textName.length() > 1) {
                    textName.append(",");
                }
                textName.append(txt);
            }
            textName.append("] ");
        }

        this.prefix = (textName == null ? "" : textName.toString());

        this.tag = tag;
        logHelper = new GmsLogger(tag);
        int minLevel;
        // If no level from VERBOSE to ASSERT is enabled, the loop ends at ASSERT + 1, and
        // isLoggable then returns false for every level.
        for (minLevel = Log.VERBOSE; minLevel <= Log.ASSERT; minLevel++) {
            if (Log.isLoggable(this.tag, minLevel)) {
                break;
            }
        }
        level = minLevel;
    }

    public void debug(String fmt, Object... s) {
        if (isLoggable(Log.DEBUG)) {
            // The message is formatted but not written to the log
            formatMessage(fmt, s);
        }
    }

    public void errorWithCause(String fmt, Throwable t, Object... s) {
        Log.e(tag, formatMessage(fmt, s), t);
    }

    public void error(String fmt, Object... s) {
        Log.e(tag, formatMessage(fmt, s));
    }

    protected String formatMessage(String fmt, Object... args) {
        // With no arguments, fmt is returned untouched, so a literal '%' in it is not treated as a
        // format code; with arguments, the US locale fixes the decimal point.
        String message = (args != null && args.length > 0 ? String.format(Locale.US, fmt, args) : fmt);
        return prefix.concat(message);
    }

    public boolean isLoggable(int level) {
        // With INFO (4) stored, a DEBUG (3) check returns false and a WARN (5) check returns true.
        return this.level <= level;
    }

    public void verbose(String fmt, Object... s) {
        if (isLoggable(Log.VERBOSE)) {
            // The message is formatted but not written to the log
            formatMessage(fmt, s);
        }
    }

    public void warn(String fmt, Object... s) {
        Log.w(tag, formatMessage(fmt, s));
    }

    public void wtfWithCause(String fmt, Throwable t, Object... s) {
        Log.wtf(tag, formatMessage(fmt, s), t);
    }

    public void wtf(Throwable t) {
        // This call writes only the throwable, without the tag prefix.
        Log.wtf(tag, t);
    }
}
