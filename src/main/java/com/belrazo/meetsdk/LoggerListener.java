package com.belrazo.meetsdk;

/**
 * Receives the SDK's log lines, see {@link MxSession#setLoggerListener(LoggerListener)}.
 */
public interface LoggerListener {

    void d(String tag, String message);

    void i(String tag, String message);

    void w(String tag, String message);

    void e(String tag, String message);
}
