package com.belrazo.util;

import com.belrazo.sdk.Logger;

/**
 * The SDK's log. A message may hold {} placeholders that take the arguments in order; a
 * Throwable given as the last argument is passed on as the throwable of the line. Lines go to the
 * logger set with {@link #setLogger(Logger)}, or to android.util.Log when there is none.
 */
public final class Log {

    private static volatile Logger sLogger;

    private Log() {
    }

    /** Sets the logger that receives every line; null removes it. */
    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    public static void v(String tag, String msg, Object... args) {
        log(android.util.Log.VERBOSE, tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        log(android.util.Log.DEBUG, tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        log(android.util.Log.INFO, tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        log(android.util.Log.WARN, tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        log(android.util.Log.ERROR, tag, msg, args);
    }

    /** Fills the {} placeholders of msg with args in order; surplus placeholders stay. */
    static String format(String msg, Object[] args, int count) {
        if (msg == null) {
            msg = "null";
        }
        if (count == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder(msg.length() + 16 * count);
        int from = 0;
        int index = 0;
        while (index < count) {
            int at = msg.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(msg, from, at).append(args[index++]);
            from = at + 2;
        }
        sb.append(msg, from, msg.length());
        return sb.toString();
    }

    private static void log(int level, String tag, String msg, Object[] args) {
        int count = args == null ? 0 : args.length;
        Throwable tr = null;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            tr = (Throwable) args[count - 1];
            count--;
        }
        String text = format(msg, args, count);
        Logger logger = sLogger;
        if (logger == null) {
            if (tr != null) {
                text = text + '\n' + android.util.Log.getStackTraceString(tr);
            }
            android.util.Log.println(level, tag, text);
            return;
        }
        switch (level) {
            case android.util.Log.VERBOSE:
                if (tr == null) logger.v(tag, text); else logger.v(tag, text, tr);
                break;
            case android.util.Log.DEBUG:
                if (tr == null) logger.d(tag, text); else logger.d(tag, text, tr);
                break;
            case android.util.Log.INFO:
                if (tr == null) logger.i(tag, text); else logger.i(tag, text, tr);
                break;
            case android.util.Log.WARN:
                if (tr == null) logger.w(tag, text); else logger.w(tag, text, tr);
                break;
            default:
                if (tr == null) logger.e(tag, text); else logger.e(tag, text, tr);
                break;
        }
    }
}
