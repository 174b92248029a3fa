/*
 * Stand-in for the maker's native tracer module: receives log lines meant for the server.
 */
package com.belrazo.mxtracer;

public interface OnServerLogListener {
    void onOutputServerLog(String className, int level, String text);
}
