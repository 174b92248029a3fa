package com.belrazo.mxtp;

/**
 * Stand-in for the maker's native transport module (com.belrazo.mxtp): one edge server a media
 * engine may connect through. Minimal shape: the fields the session code fills.
 */
public class EdgeServerInfo {
    public String avaiabilityZone;
    public String serverAddr;
    public int udpPort;
    public int tcpPort;

    @Override
    public String toString() {
        return "[zone=" + avaiabilityZone + ", server=" + serverAddr + ", udp=" + udpPort + ", tcp=" + tcpPort + "]";
    }
}
