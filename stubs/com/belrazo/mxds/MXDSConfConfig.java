package com.belrazo.mxds;

import com.belrazo.mxtp.TPConfig;

/**
 * Stand-in for the maker's native screen-share engine (com.belrazo.mxds): how to reach a screen
 * share (desktop share) conference. Minimal shape: the fields the session code fills.
 */
public class MXDSConfConfig {
    public String dsId;
    public final TPConfig tpConfig = new TPConfig();
}
