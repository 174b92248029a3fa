package com.belrazo.isdk;

/**
 * What {@link MxBinderSdk#init(BinderSdkConfig)} needs to start the core.
 */
public class BinderSdkConfig {

    /** The host app's name, sent to the server. */
    public String appName;

    /** The server's https address. */
    public String domainUrl;

    /** The server's web-socket address. */
    public String domainWss;

    /** The core's data folder (ends in binder.data). */
    public String cachePath;

    /** Where the core's native libraries are. */
    public String nativeLibraryDir;
}
