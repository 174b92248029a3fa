package com.belrazo.mxds;

/**
 * Stand-in for the maker's native screen-share engine (com.belrazo.mxds). Minimal shape: the
 * error codes SessionErrorImp.fromDSErrorCode maps.
 */
public class DSProvider {

    public enum DSErrorCode {
        INVALID_PARAM, TIMEOUT_JOINSERVER, START_DS_DENIED, STOP_DS_DENIED, INVALID_DSID,
        INTERNAL_SERVER, NETWORK_PROXY_PASSWD, NETWORK_PROXY_FAILED
    }
}
