package com.belrazo.mxtp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's native transport module (com.belrazo.mxtp): where and how a media
 * engine (audio, video, screen share) connects to its conference server. Minimal shape: the
 * fields the session code fills, and the edge servers it adds.
 */
public class TPConfig {
    public String meetId;
    public String token;
    public String serverAddr;
    public String serverUrl;
    public String rosterId;
    public int udpPort;
    public int tcpPort;
    public String zone;
    public String fingerprint;
    /** The edge servers added, in order; the engine tries them when the main server fails. */
    public final List<EdgeServerInfo> edgeServers = new ArrayList<EdgeServerInfo>();

    public void addEdgeServer(EdgeServerInfo edgeServer) {
        edgeServers.add(edgeServer);
    }
}
