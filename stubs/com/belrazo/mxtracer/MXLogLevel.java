/*
 * Stand-in for the maker's native tracer module: the levels of a native log line.
 */
package com.belrazo.mxtracer;

public enum MXLogLevel {
    Verbose, Debug, Info, Warn, Error
}
