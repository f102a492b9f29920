/*
 * Android logger that writes each message under a fixed tag, prefixed with a bracketed,
 * comma-joined list of items. The constructor finds the lowest level that Log.isLoggable accepts
 * for the tag. debug honors that threshold, while warn and error log without checking it.
 */
package app.logging;

import android.util.Log;

import tagging.LogTag;

import java.util.Locale;

public class TaggedLogger {
    private final String prefix;
    private final LogTag logTag;
    private final String tag;
    private final int minLevel;

    public TaggedLogger(String tag, String... items) {
        int len = items.length;
        if (len == 0) {
            prefix = "";
        } else {
            StringBuilder sb = new StringBuilder();
            // Items "a" and "b" give the prefix "[a,b] ".
            sb.append('[');
            for (int i = 0; i < len; i++) {
                String s = items[i];
                if (sb.length() > 1) {
                    sb.append(",");
                }
                sb.append(s);
            }
            sb.append("] ");
            prefix = sb.toString();
        }
        this.tag = tag;
        logTag = new LogTag(tag);

        // Scans from VERBOSE (2) up to ASSERT (7). If INFO (4) is the first allowed level,
        // minLevel is 4 and debug output is suppressed. If no level is allowed, the scan ends at 8
        // and every level is rejected.
        int level = Log.VERBOSE;
        while (level <= Log.ASSERT
                && !Log.isLoggable(this.tag, level)) {
            level++;
        }
        minLevel = level;
    }


    public boolean isLoggable(int level) {
        return minLevel <= level;
    }

    public void debug(String format, Object... args) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, format(format, args));
        }
    }

    public void warn(String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public void error(String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    protected String format(String format, Object... args) {
        // Without arguments the text is used as is, so a literal % is not parsed.
        if (args != null && args.length > 0) {
            format = String.format(Locale.US, format, args);
        }
        return prefix.concat(format);
    }
}
