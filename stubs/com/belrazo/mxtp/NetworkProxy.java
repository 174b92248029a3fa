package com.belrazo.mxtp;

/**
 * Stand-in for the maker's native transport module (com.belrazo.mxtp): the network proxy the
 * media engines connect through. Minimal shape: the fields MXProxyInfoUtil fills.
 */
public class NetworkProxy {
    public String proxy;
    public int port;
    public boolean authorization;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;
    public String name;
    public String pass;
}
