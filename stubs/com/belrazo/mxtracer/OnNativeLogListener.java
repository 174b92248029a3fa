/*
 * Stand-in for the maker's native tracer module: receives the core's local log lines.
 */
package com.belrazo.mxtracer;

public interface OnNativeLogListener {
    void onOutputLocalLog(String tag, MXLogLevel level, String message);
}
