package com.belrazo.mxvideo;

/**
 * Stand-in for the maker's native video engine (com.belrazo.mxvideo). Minimal shape: the error
 * codes SessionErrorImp.fromAVErrorCode maps.
 */
public class AVProvider {

    public enum AVErrorCode {
        INVALID_PARAM, TIMEOUT_JOINSERVER, INTERNAL, NETWORK_PROXY_FAILED, NETWORK_PROXY_PASSWD,
        INTERNAL_SERVER, ERR_VIDEO_NO_DEVICE
    }
}
