package com.belrazo.isdk.impl;

import android.graphics.Point;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): a meet's
 * media servers. A started meet gets an audio, a video and a screen-share (desktop share)
 * conference: their addresses, ids and tokens are properties of the meet board (audio_conf_*,
 * audio_edge_servers, video_conf_*, desktop_share_*), as the session code reads them. The media
 * engine stand-ins (com.belrazo.audio, com.belrazo.mxvideo, com.belrazo.mxds) connect to these
 * servers through the static methods below, one call per engine request; a participant whose
 * engine runs on another device uses the same entries. What a server learns reaches the meet as a
 * real server's would: roster properties (ssrc, is_in_voip_session, is_voip_muted,
 * is_in_video_session, is_broadcast, with update_types) pushed as roster UPDATEs, and the screen
 * share as a page of type 80 (page_share_sharing_page, page_share_is_started,
 * desktop_share_is_in_progress) with MEET_DS_STATUS_UPDATED events. Annotations sent into a
 * screen share are kept as items of the board's "ds_annotations" list ({type, color, width,
 * points "x,y x,y ..."}).
 */
public final class MediaRequests {

    /** An audio engine joined to a conference: told of the rosters that change in it. */
    public interface AudioWatcher {
        void onAudioRoster(long ssrc, boolean muted, boolean left);
    }

    /** A screen-share attendee engine: told of the shared screen's size and of the share's end. */
    public interface DSWatcher {
        void onDSSize(int width, int height);

        void onDSStopped();
    }

    /** The engines joined to each meet's conferences, by meet board (a fresh server has none). */
    private static final Map<CoreStore.Node, List<AudioWatcher>> AUDIO = new WeakHashMap<CoreStore.Node, List<AudioWatcher>>();
    private static final Map<CoreStore.Node, List<DSWatcher>> DS = new WeakHashMap<CoreStore.Node, List<DSWatcher>>();
    private static long nextSsrc = 1000;

    private MediaRequests() {
    }

    static void install() {
        final MxBinderSdkImpl.Handler startMeet = MxBinderSdkImpl.handler("START_MEET");
        MxBinderSdkImpl.handle("START_MEET", c -> {
            JSONObject reply = startMeet.handle(c);
            JSONObject data = reply.optJSONObject("data");
            CoreStore.Node board = data == null ? null : c.store.object(data.optString("board_id", null));
            if (board != null && board.str("audio_conf_id") == null) {
                openConferences(board);
            }
            return reply;
        });
    }

    /** The conferences a started meet gets (this server starts them with the meet). */
    private static void openConferences(CoreStore.Node board) throws org.json.JSONException {
        String id = board.id;
        board.props.put("audio_conf_id", "AC" + id);
        board.props.put("audio_conf_token", "at-" + Long.toHexString(System.nanoTime()));
        board.props.put("audio_conf_server_name", "audio.meet.example.com");
        board.props.put("audio_conf_address", "audio.meet.example.com");
        board.props.put("audio_conf_server_url", "https://audio.meet.example.com/conf/AC" + id);
        board.props.put("audio_udp_port", 7000L);
        board.props.put("audio_tcp_port", 443L);
        JSONArray edges = new JSONArray();
        edges.put(new JSONObject().put("availability_Zone", "zone-east").put("server_addr", "edge1.meet.example.com")
                .put("port", 7001).put("tcp_port", 4431));
        edges.put(new JSONObject().put("availability_Zone", "zone-west").put("server_addr", "edge2.meet.example.com")
                .put("port", 7002).put("tcp_port", 4432));
        board.props.put("audio_edge_servers", edges.toString());
        board.props.put("user_zone", "zone-east");
        board.props.put("fingerprint", "fp-" + id);
        board.props.put("video_conf_id", "VC" + id);
        board.props.put("video_conf_token", "vt-" + Long.toHexString(System.nanoTime()));
        board.props.put("video_conf_address", "video.meet.example.com");
        board.props.put("video_conf_server_url", "https://video.meet.example.com/conf/VC" + id);
        board.props.put("desktop_share_id", "DS" + id);
        board.props.put("desktop_share_conf_id", "DC" + id);
        board.props.put("desktop_share_conf_address", "ds.meet.example.com");
        board.props.put("desktop_share_conf_url", "https://ds.meet.example.com/conf/DC" + id);
        board.props.put("desktop_share_conf_port", 443L);
        board.props.put("desktop_share_conf_token", "dt-" + Long.toHexString(System.nanoTime()));
        board.props.put("desktop_share_is_in_progress", false);
    }

    private static CoreStore.Node board(String confKey, String confId) {
        return CoreStore.get().findObject("board", confKey, confId);
    }

    private static CoreStore.Node roster(CoreStore.Node board, String rosterId) {
        CoreStore.Node r = board == null ? null : CoreStore.get().item(board.id, rosterId);
        return r != null && "rosters".equals(r.list) ? r : null;
    }

    private static void updateRoster(CoreStore.Node board, CoreStore.Node roster, int type) {
        roster.props.put("update_types", type);
        CoreStore.get().push(board.id, "rosters", roster.id, "UPDATE");
    }

    // ---- audio ----

    /**
     * A roster's audio engine joins the audio conference. Returns the ssrc the server gives it, or
     * 0 when the conference, the token or the roster is unknown.
     */
    public static synchronized long audioJoin(String confId, String token, String rosterId, boolean muted,
                                              AudioWatcher watcher) {
        CoreStore.Node board = board("audio_conf_id", confId);
        CoreStore.Node roster = roster(board, rosterId);
        if (roster == null || token == null || !token.equals(board.str("audio_conf_token"))) {
            return 0;
        }
        long ssrc = CoreStore.toLong(roster.props.get("ssrc"));
        if (ssrc == 0) {
            ssrc = ++nextSsrc;
            roster.props.put("ssrc", ssrc);
        }
        roster.props.put("is_in_voip_session", true);
        roster.props.put("is_voip_muted", muted);
        if (watcher != null) {
            watchers(AUDIO, board).add(watcher);
        }
        updateRoster(board, roster, 0x01);
        tellAudio(board, watcher, ssrc, muted, false);
        return ssrc;
    }

    public static synchronized void audioLeave(String confId, long ssrc, AudioWatcher watcher) {
        CoreStore.Node board = board("audio_conf_id", confId);
        CoreStore.Node roster = inAudio(board, ssrc);
        if (roster != null) {
            watchers(AUDIO, board).remove(watcher);
            roster.props.put("is_in_voip_session", false);
            updateRoster(board, roster, 0x01);
            tellAudio(board, null, ssrc, roster.bool("is_voip_muted"), true);
        }
    }

    /** Mutes or unmutes one participant of the conference; false when the ssrc is not in it. */
    public static synchronized boolean audioSetMuted(String confId, long ssrc, boolean muted) {
        CoreStore.Node board = board("audio_conf_id", confId);
        CoreStore.Node roster = inAudio(board, ssrc);
        if (roster == null) {
            return false;
        }
        roster.props.put("is_voip_muted", muted);
        updateRoster(board, roster, 0x01);
        tellAudio(board, null, ssrc, muted, false);
        return true;
    }

    /** The participants in the conference: {ssrc, 1 when muted}. */
    public static synchronized List<long[]> audioRosters(String confId) {
        List<long[]> result = new ArrayList<long[]>();
        CoreStore.Node board = board("audio_conf_id", confId);
        for (CoreStore.Node r : board == null ? new ArrayList<CoreStore.Node>() : CoreStore.get().items(board.id, "rosters", null)) {
            if (r.bool("is_in_voip_session")) {
                result.add(new long[]{CoreStore.toLong(r.props.get("ssrc")), r.bool("is_voip_muted") ? 1 : 0});
            }
        }
        return result;
    }

    private static CoreStore.Node inAudio(CoreStore.Node board, long ssrc) {
        if (board == null) {
            return null;
        }
        for (CoreStore.Node r : CoreStore.get().items(board.id, "rosters", null)) {
            if (r.bool("is_in_voip_session") && CoreStore.toLong(r.props.get("ssrc")) == ssrc) {
                return r;
            }
        }
        return null;
    }

    private static void tellAudio(CoreStore.Node board, AudioWatcher except, long ssrc, boolean muted, boolean left) {
        for (AudioWatcher w : watchers(AUDIO, board)) {
            if (w != except) {
                w.onAudioRoster(ssrc, muted, left);
            }
        }
    }

    private static <T> List<T> watchers(Map<CoreStore.Node, List<T>> map, CoreStore.Node board) {
        List<T> list = map.get(board);
        if (list == null) {
            list = new CopyOnWriteArrayList<T>();
            map.put(board, list);
        }
        return list;
    }

    // ---- video ----

    /** A roster's video engine joins the video conference; false when it is unknown or refused. */
    public static synchronized boolean videoJoin(String confId, String token, String rosterId) {
        CoreStore.Node board = board("video_conf_id", confId);
        CoreStore.Node roster = roster(board, rosterId);
        if (roster == null || token == null || !token.equals(board.str("video_conf_token"))) {
            return false;
        }
        roster.props.put("is_in_video_session", true);
        roster.props.put("is_broadcast", false);
        updateRoster(board, roster, 0x04);
        return true;
    }

    public static synchronized void videoLeave(String confId, String rosterId) {
        CoreStore.Node board = board("video_conf_id", confId);
        CoreStore.Node roster = roster(board, rosterId);
        if (roster != null && roster.bool("is_in_video_session")) {
            roster.props.put("is_in_video_session", false);
            roster.props.put("is_broadcast", false);
            videoStatus(board);
            updateRoster(board, roster, 0x04);
        }
    }

    /** The roster's camera goes on or off; false when the roster is not in the conference. */
    public static synchronized boolean videoCamera(String confId, String rosterId, boolean on) {
        CoreStore.Node board = board("video_conf_id", confId);
        CoreStore.Node roster = roster(board, rosterId);
        if (roster == null || !roster.bool("is_in_video_session")) {
            return false;
        }
        roster.props.put("is_broadcast", on);
        videoStatus(board);
        updateRoster(board, roster, 0x04);
        return true;
    }

    /** session_video_status is 10 while someone's camera is on. */
    private static void videoStatus(CoreStore.Node board) {
        boolean on = false;
        for (CoreStore.Node r : CoreStore.get().items(board.id, "rosters", null)) {
            on |= r.bool("is_in_video_session") && r.bool("is_broadcast");
        }
        board.props.put("session_video_status", on ? 10L : 0L);
    }

    // ---- screen share ----

    private static boolean dsTokenOk(CoreStore.Node board, String confId, String token) {
        return board != null && ("MDS " + confId + ":" + board.str("desktop_share_conf_token")).equals(token);
    }

    /**
     * The presenter's engine starts sharing a screen of the given size: the meet gets a screen
     * share page and MEET_DS_STATUS_UPDATED (started). False when the conference or token is
     * unknown, the roster is not the presenter, or another share is in progress.
     */
    public static synchronized boolean dsStart(String confId, String token, String rosterId, int width, int height) {
        CoreStore.Node board = board("desktop_share_conf_id", confId);
        CoreStore.Node roster = roster(board, rosterId);
        if (roster == null || !dsTokenOk(board, confId, token) || board.bool("desktop_share_is_in_progress")
                || !roster.id.equals(board.str("presenter_roster"))) {
            return false;
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("page_type", 80);
        p.put("width", width);
        p.put("height", height);
        p.put("creator", rosterId);
        CoreStore.Node page = CoreStore.get().addItem(board.id, "pages", null, p);
        board.props.put("page_share_sharing_page", page.id);
        board.props.put("page_share_is_started", true);
        board.props.put("desktop_share_is_in_progress", true);
        CoreStore.get().push(board.id, "pages", page.id, "ADD");
        dsEvent(board, 10, page.id);
        return true;
    }

    /** The presenter's captured screen changed size; attendees are told. */
    public static synchronized void dsSize(String confId, int width, int height) {
        CoreStore.Node board = board("desktop_share_conf_id", confId);
        CoreStore.Node page = dsPage(board);
        if (page != null) {
            page.props.put("width", width);
            page.props.put("height", height);
            for (DSWatcher w : watchers(DS, board)) {
                w.onDSSize(width, height);
            }
        }
    }

    /** The presenter pauses (true) or resumes (false) the capture. */
    public static synchronized void dsPause(String confId, boolean pause) {
        CoreStore.Node board = board("desktop_share_conf_id", confId);
        CoreStore.Node page = dsPage(board);
        if (page != null) {
            dsEvent(board, pause ? 20 : 25, page.id);
        }
    }

    /** The presenter stops sharing: the page goes, MEET_DS_STATUS_UPDATED (stopped), attendees told. */
    public static synchronized void dsStop(String confId) {
        CoreStore.Node board = board("desktop_share_conf_id", confId);
        CoreStore.Node page = dsPage(board);
        if (page == null) {
            return;
        }
        board.props.put("desktop_share_is_in_progress", false);
        board.props.put("page_share_is_started", false);
        board.props.remove("page_share_sharing_page");
        CoreStore.get().removeAndPush(board.id, "pages", page.id);
        dsEvent(board, 0, page.id);
        for (DSWatcher w : watchers(DS, board)) {
            w.onDSStopped();
        }
        DS.remove(board);
    }

    /**
     * An attendee's engine joins the share in progress. Returns the shared screen's size {width,
     * height}, or null when there is no share or the conference or token is unknown.
     */
    public static synchronized int[] dsJoin(String confId, String token, DSWatcher watcher) {
        CoreStore.Node board = board("desktop_share_conf_id", confId);
        CoreStore.Node page = dsTokenOk(board, confId, token) ? dsPage(board) : null;
        if (page == null) {
            return null;
        }
        watchers(DS, board).add(watcher);
        return new int[]{(int) CoreStore.toLong(page.props.get("width")), (int) CoreStore.toLong(page.props.get("height"))};
    }

    public static synchronized void dsLeave(String confId, DSWatcher watcher) {
        CoreStore.Node board = board("desktop_share_conf_id", confId);
        if (board != null) {
            watchers(DS, board).remove(watcher);
        }
    }

    /** An annotation drawn into the share; false when no share is in progress. */
    public static synchronized boolean dsAnnotate(String confId, int type, int color, int width, List<Point> points) {
        CoreStore.Node board = board("desktop_share_conf_id", confId);
        if (dsPage(board) == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (Point pt : points) {
            sb.append(sb.length() == 0 ? "" : " ").append(pt.x).append(',').append(pt.y);
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("type", type);
        p.put("color", color);
        p.put("width", width);
        p.put("points", sb.toString());
        CoreStore.get().addAndPush(board.id, "ds_annotations", null, p);
        return true;
    }

    private static CoreStore.Node dsPage(CoreStore.Node board) {
        if (board == null || !board.bool("desktop_share_is_in_progress")) {
            return null;
        }
        return CoreStore.get().item(board.id, board.str("page_share_sharing_page"));
    }

    private static void dsEvent(CoreStore.Node board, int status, String pageId) {
        Map<String, Object> ev = new HashMap<String, Object>();
        ev.put("status", status);
        ev.put("page_id", pageId);
        CoreStore.get().event(board.id, "MEET_DS_STATUS_UPDATED", ev);
    }
}
