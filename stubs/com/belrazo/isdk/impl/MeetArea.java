package com.belrazo.isdk.impl;

import static com.belrazo.isdk.impl.MxBinderSdkImpl.compute;
import static com.belrazo.isdk.impl.MxBinderSdkImpl.handle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): live
 * meets. A meet is a binder ("board" object, made by {@link BoardArea#newBoard}) with is_meet and
 * a meet_session_key; signed-in participants become its members, so it is also each one's user
 * board (BoardArea's USER_QUERY_USERBOARD_BY_MEET_KEY and SUBSCRIBE_BOARD serve it). The people in
 * the meet are items of its "rosters" list ({id, user_id, name, invite_response 2 joined / 3 left,
 * is_host, is_presenter, is_voip_muted, roster_tag...}); the board keeps host_roster,
 * presenter_roster, recording_status, is_locked. Each client (MxBinderSdkImpl) knows its own
 * roster, anonymous clients included; myself_roster, is_host, is_presenter (on the board) and
 * is_myself (on a roster) are worked out for the caller. Changes push roster UPDATEs and the
 * meet's events (MEET_HOST_CHANGED, MEET_RECORDING_UPDATE, MEET_ENDED...) to the subscribers.
 */
final class MeetArea {

    static final int JOINED = 2;
    static final int LEFT = 3;

    /** Each client's roster in each meet it joined: client -> (board id -> roster id). */
    private static final Map<MxBinderSdkImpl, Map<String, String>> MINE =
            new WeakHashMap<MxBinderSdkImpl, Map<String, String>>();

    private MeetArea() {
    }

    static String myRoster(MxBinderSdkImpl session, String boardId) {
        synchronized (MINE) {
            Map<String, String> m = MINE.get(session);
            return m == null ? null : m.get(boardId);
        }
    }

    private static void setMyRoster(MxBinderSdkImpl session, String boardId, String rosterId) {
        synchronized (MINE) {
            Map<String, String> m = MINE.get(session);
            if (m == null) {
                m = new HashMap<String, String>();
                MINE.put(session, m);
            }
            if (rosterId == null) {
                m.remove(boardId);
            } else {
                m.put(boardId, rosterId);
            }
        }
    }

    static boolean isMeet(CoreStore.Node board) {
        return board != null && "board".equals(board.props.get("kind")) && board.bool("is_meet");
    }

    /** The meet named by data.meet_key. */
    static CoreStore.Node byKey(CoreCall c) {
        return c.store.findObject("board", "meet_session_key", c.str("meet_key"));
    }

    /** The meet named by the request's object id. */
    private static CoreStore.Node byObject(CoreCall c) {
        CoreStore.Node board = c.store.object(c.objectId);
        return isMeet(board) ? board : null;
    }

    /** A new meet key no binder holds yet. */
    static String newKey(CoreStore store) {
        String key;
        do {
            key = String.valueOf(100000000L + (long) (Math.random() * 899999999L));
        } while (store.findObject("board", "meet_session_key", key) != null);
        return key;
    }

    /** The caller's roster in the meet, when it is in. */
    private static CoreStore.Node me(CoreCall c, CoreStore.Node board) {
        String id = myRoster(c.session, board.id);
        CoreStore.Node roster = id == null ? null : c.store.item(board.id, id);
        return roster != null && CoreStore.toLong(roster.props.get("invite_response")) == JOINED ? roster : null;
    }

    private static boolean isHost(CoreCall c, CoreStore.Node board) {
        CoreStore.Node me = me(c, board);
        return me != null && me.id.equals(board.str("host_roster"));
    }

    /**
     * Tells the members' "meets" subscriptions (the meets among each user's binders, see
     * RETRIEVE_LIST below) that the meet changed.
     */
    private static void touchMeets(CoreCall c, CoreStore.Node board, String operation) {
        for (CoreStore.Node m : c.store.items(board.id, "users", null)) {
            CoreStore.Node ub = BoardArea.userBoard(c.store, m.str("user_id"), board.id);
            if (ub != null) {
                c.store.push(m.str("user_id"), "meets", ub.id, operation);
            }
        }
    }

    /** Makes the user a member of the meet (invited or in it) and adds the meet to its meets. */
    private static void addMember(CoreCall c, CoreStore.Node board, CoreStore.Node user, int status) {
        BoardArea.addMember(c, board, user, BoardArea.EDITOR, status);
        c.store.push(user.id, "meets", BoardArea.userBoard(c.store, user.id, board.id).id, "ADD");
    }

    /** Puts the caller into the meet as a roster (a signed-in user's earlier roster comes back). */
    private static CoreStore.Node enter(CoreCall c, CoreStore.Node board, String name) {
        CoreStore store = c.store;
        String uid = c.userId();
        CoreStore.Node roster = uid == null ? null : store.findItem(board.id, "rosters", "user_id", uid);
        if (uid != null && BoardArea.member(store, board.id, uid) == null) {
            addMember(c, board, store.object(uid), BoardArea.STATUS_MEMBER);
        }
        if (roster == null) {
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("user_id", uid);
            roster = store.addItem(board.id, "rosters", null, p);
            roster.props.put("id", roster.id);
            roster.props.put("participant_number", store.items(board.id, "rosters", null).size());
        }
        if (name != null) {
            roster.props.put("name", name);
            if (uid == null) {
                roster.props.put("first_name", name);
            }
        }
        roster.props.put("invite_response", JOINED);
        roster.props.put("isonline", true);
        roster.props.put("is_deleted", false);
        setMyRoster(c.session, board.id, roster.id);
        store.push(board.id, "rosters", roster.id, "ADD");
        return roster;
    }

    /** Takes a roster out of the meet; the meet ends when nobody is left. */
    private static void leave(CoreCall c, CoreStore.Node board, CoreStore.Node roster) {
        roster.props.put("invite_response", LEFT);
        roster.props.put("isonline", false);
        roster.props.put("is_deleted", true);
        c.store.push(board.id, "rosters", roster.id, "DELETE");
        for (CoreStore.Node r : c.store.items(board.id, "rosters", null)) {
            if (CoreStore.toLong(r.props.get("invite_response")) == JOINED) {
                return;
            }
        }
        end(c, board);
    }

    /** Ends the meet; its followers first hear of each member who never joined. */
    private static void end(CoreCall c, CoreStore.Node board) {
        for (CoreStore.Node m : c.store.items(board.id, "users", null)) {
            if (c.store.findItem(board.id, "rosters", "user_id", m.str("user_id")) == null) {
                c.store.event(board.id, "MEET_STATUS_USER_NOT_JOINED",
                        Collections.singletonMap("user_id", m.props.get("user_id")));
            }
        }
        board.props.put("is_meet_started", false);
        board.props.put("is_meet_ended", true);
        board.props.put("meet_end_time", c.store.now());
        BoardArea.touch(c, board, "MEET_ENDED");
        touchMeets(c, board, "UPDATE");
    }

    /** Makes the roster host or presenter ("host_roster" / "presenter_roster"). */
    private static void setRole(CoreCall c, CoreStore.Node board, CoreStore.Node roster, String role) {
        String flag = "host_roster".equals(role) ? "is_host" : "is_presenter";
        CoreStore.Node old = c.store.item(board.id, board.str(role));
        if (old != null) {
            old.props.put(flag, false);
            c.store.push(board.id, "rosters", old.id, "UPDATE");
        }
        board.props.put(role, roster.id);
        roster.props.put(flag, true);
        c.store.push(board.id, "rosters", roster.id, "UPDATE");
        c.store.event(board.id, "host_roster".equals(role) ? "MEET_HOST_CHANGED" : "MEET_PRESENTER_CHANGED", null);
    }

    /** Sets a roster flag on the rosters named by data.roster_ids (all but mine when null). */
    private static JSONObject setOnRosters(CoreCall c, String flag, Object value, boolean all) {
        CoreStore.Node board = byObject(c);
        if (board == null) {
            return c.error(404, "no such meet");
        }
        CoreStore.Node me = me(c, board);
        for (CoreStore.Node r : c.store.items(board.id, "rosters", null)) {
            boolean named = all ? me == null || !r.id.equals(me.id) : c.strings("roster_ids").contains(r.id);
            if (named && CoreStore.toLong(r.props.get("invite_response")) == JOINED) {
                r.props.put(flag, value);
                r.props.put("update_types", 0x01);
                c.store.push(board.id, "rosters", r.id, "UPDATE");
            }
        }
        return c.ok();
    }

    /** The meet starts (or was scheduled to) between from and to; 0 for either means any time. */
    private static boolean inWindow(CoreCall c, CoreStore.Node userBoard, long from, long to) {
        if (from <= 0 || to <= 0) {
            return true;
        }
        CoreStore.Node board = c.store.object(userBoard.str("board_id"));
        long start = board == null ? 0 : CoreStore.toLong(board.props.get("scheduled_start_time"));
        if (start == 0 && board != null) {
            start = CoreStore.toLong(board.props.get("meet_start_time"));
        }
        return start >= from && start <= to;
    }

    /** The user's binders that are meets, in the time window. */
    private static JSONArray meets(CoreCall c, String userId, long from, long to) {
        JSONArray meets = new JSONArray();
        for (CoreStore.Node ub : c.store.items(userId, "boards", null)) {
            if (isMeet(c.store.object(ub.str("board_id"))) && inWindow(c, ub, from, to)) {
                meets.put(ub.toJson());
            }
        }
        return meets;
    }

    static void install() {
        handle("START_MEET", c -> {
            if (c.userId() == null) {
                return c.error(401, "not signed in");
            }
            CoreStore.Node board = c.store.object(c.str("board_id"));
            if (board == null && c.str("meet_key") != null) {
                board = byKey(c);
            }
            if (board == null) {
                Map<String, Object> p = new HashMap<String, Object>();
                p.put("is_meet", true);
                board = BoardArea.newBoard(c, p);
                touchMeets(c, board, "ADD");
            } else if (!isMeet(board) || BoardArea.access(c, board) == 0) {
                return c.error(403, "not allowed");
            }
            String topic = c.str("topic") != null ? c.str("topic") : board.str("topic");
            board.props.put("topic", topic == null ? "" : topic);
            board.props.put("name", board.str("topic"));
            board.props.put("meet_topic", board.str("topic"));
            if (board.str("meet_session_key") == null) {
                board.props.put("meet_session_key", c.str("meet_key") != null ? c.str("meet_key") : newKey(c.store));
            }
            board.props.put("original_board_id", c.str("original_board_id"));
            board.props.put("is_flexible", c.bool("is_flexible"));
            board.props.put("auto_recording", c.bool("auto_recording"));
            board.props.put("iscall", c.bool("iscall"));
            board.props.put("recording_status", 0);
            board.props.put("is_locked", false);
            // Dial-in numbers and their locations; this server has no telephony.
            board.props.put("telephone_numbers", "[[],[]]");
            board.props.put("is_meet_started", true);
            board.props.put("is_meet_ended", false);
            board.props.put("meet_start_time", c.store.now());
            for (JSONObject tag : c.objects("tags")) {
                c.store.addItem(board.id, "tags", null, CoreCall.toMap(tag));
            }
            CoreStore.Node roster = enter(c, board, null);
            setRole(c, board, roster, "host_roster");
            setRole(c, board, roster, "presenter_roster");
            BoardArea.touch(c, board, "MEET_STARTED");
            touchMeets(c, board, "UPDATE");
            return c.ok("board_id", board.id, "meet_key", board.str("meet_session_key"));
        });
        handle("JOIN_MEET", c -> {
            CoreStore.Node board = byKey(c);
            if (board == null) {
                return c.error(404, "no such meet");
            }
            if (!board.bool("is_meet_started")) {
                return c.error(410, board.bool("is_meet_ended") ? "the meet has ended" : "the meet has not started");
            }
            boolean known = c.userId() != null && c.store.findItem(board.id, "rosters", "user_id", c.userId()) != null;
            if (board.bool("is_locked") && !known) {
                return c.error(423, "the meet is locked");
            }
            enter(c, board, c.str("my_roster_name"));
            if (c.has("auto_recording")) {
                board.props.put("auto_recording", c.bool("auto_recording"));
            }
            return c.ok("board_id", board.id, "meet_key", board.str("meet_session_key"));
        });
        handle("LEAVE_MEET", c -> {
            CoreStore.Node board = byKey(c);
            CoreStore.Node me = board == null ? null : me(c, board);
            if (me == null) {
                return c.error(404, "not in this meet");
            }
            setMyRoster(c.session, board.id, null);
            leave(c, board, me);
            return c.ok();
        });
        handle("END_MEET", c -> {
            CoreStore.Node board = byKey(c);
            if (board == null) {
                return c.error(404, "no such meet");
            }
            if (!isHost(c, board) && !BoardArea.isOwnerOrDelegate(c, board)) {
                return c.error(403, "only the host ends the meet");
            }
            end(c, board);
            return c.ok();
        });
        handle("REMOVE_ROSTER", c -> {
            CoreStore.Node board = byObject(c);
            CoreStore.Node roster = board == null ? null : c.store.item(board.id, c.str("roster_id"));
            if (roster == null) {
                return c.error(404, "no such roster");
            }
            if (!isHost(c, board)) {
                return c.error(403, "only the host expels");
            }
            leave(c, board, roster);
            return c.ok();
        });
        handle("SET_HOST", c -> {
            CoreStore.Node board = byObject(c);
            CoreStore.Node roster = board == null ? null : c.store.item(board.id, c.str("roster_id"));
            if (roster == null) {
                return c.error(404, "no such roster");
            }
            if (!isHost(c, board)) {
                return c.error(403, "only the host passes the host role");
            }
            setRole(c, board, roster, "host_roster");
            return c.ok();
        });
        handle("RECLAIM_HOST", c -> {
            CoreStore.Node board = byObject(c);
            CoreStore.Node me = board == null ? null : me(c, board);
            if (me == null || !BoardArea.isOwnerOrDelegate(c, board)) {
                return c.error(403, "only the meet's owner reclaims the host role");
            }
            setRole(c, board, me, "host_roster");
            return c.ok();
        });
        handle("SET_PRESENTER", c -> {
            CoreStore.Node board = byObject(c);
            CoreStore.Node roster = board == null ? null : c.store.item(board.id, c.str("roster_id"));
            if (roster == null) {
                return c.error(404, "no such roster");
            }
            CoreStore.Node me = me(c, board);
            boolean grab = c.bool("GRAB_ON_IDLE") && me != null && me.id.equals(roster.id)
                    && board.str("presenter_roster") == null;
            if (!isHost(c, board) && !grab) {
                return c.error(403, "only the host sets the presenter");
            }
            setRole(c, board, roster, "presenter_roster");
            return c.ok();
        });
        handle("SET_RECORDING_STATE", c -> {
            CoreStore.Node board = byObject(c);
            if (board == null) {
                return c.error(404, "no such meet");
            }
            if (!isHost(c, board)) {
                return c.error(403, "only the host records");
            }
            int state = (int) c.num("state");
            if (state == 10 && board.str("meet_record_resource") == null) {
                Map<String, Object> p = new HashMap<String, Object>();
                p.put("name", board.str("topic") + ".mp4");
                p.put("content_type", "video/mp4");
                board.props.put("meet_record_resource", c.store.addItem(board.id, "resources", null, p).id);
            }
            board.props.put("recording_status", state);
            Map<String, Object> ev = new HashMap<String, Object>();
            ev.put("status", state);
            c.store.event(board.id, "MEET_RECORDING_UPDATE", ev);
            return c.ok();
        });
        MxBinderSdkImpl.Handler lock = c -> {
            CoreStore.Node board = byObject(c);
            if (board == null) {
                return c.error(404, "no such meet");
            }
            if (!isHost(c, board)) {
                return c.error(403, "only the host locks the meet");
            }
            board.props.put("is_locked", "MEET_LOCK".equals(c.type));
            c.store.event(board.id, "MEET_LOCK_STATUS_CHANGED", null);
            return c.ok();
        };
        handle("MEET_LOCK", lock);
        handle("MEET_UNLOCK", lock);
        handle("MUTE_V2", c -> setOnRosters(c, "is_voip_muted", true, false));
        handle("UNMUTE_V2", c -> setOnRosters(c, "is_voip_muted", false, false));
        handle("MUTE_ALL_V2", c -> setOnRosters(c, "is_voip_muted", true, true));
        handle("ROSTER_SET_TAG", c -> {
            CoreStore.Node board = byObject(c);
            CoreStore.Node roster = board == null ? null : c.store.item(board.id, c.itemId);
            if (roster == null) {
                return c.error(404, "no such roster");
            }
            roster.props.put("roster_tag", c.str("tag"));
            roster.props.put("update_types", 0x08);
            c.store.push(board.id, "rosters", roster.id, "UPDATE");
            return c.ok();
        });
        MxBinderSdkImpl.Handler invite = c -> {
            CoreStore.Node board = byObject(c);
            if (board == null || (me(c, board) == null && BoardArea.access(c, board) == 0)) {
                return c.error(403, "not in this meet");
            }
            List<String> missing = new ArrayList<String>();
            List<CoreStore.Node> users = BoardArea.invitees(c, missing);
            if (!missing.isEmpty()) {
                return c.error(404, "unknown invitees " + missing);
            }
            for (CoreStore.Node user : users) {
                if (BoardArea.member(c.store, board.id, user.id) == null) {
                    addMember(c, board, user, BoardArea.STATUS_INVITED);
                }
            }
            return c.ok();
        };
        handle("MEET_INVITE_IN_MEET", invite);
        handle("MEET_INVITE", invite);
        handle("GET_COMMENT_ROSTER", c -> {
            CoreStore.Node board = byObject(c);
            CoreStore.Node comment = board == null ? null : c.store.item(board.id, c.str("comment_id"));
            CoreStore.Node member = comment == null ? null : c.store.item(board.id, comment.str("actor"));
            String uid = member != null ? member.str("user_id") : comment == null ? null : comment.str("actor");
            CoreStore.Node roster = uid == null ? null : c.store.findItem(board.id, "rosters", "user_id", uid);
            return roster == null ? c.error(404, "no roster for this comment") : c.ok("roster_id", roster.id);
        });
        MxBinderSdkImpl.Handler log = c -> c.ok();
        handle("POST_LOG", log);
        handle("RESET_MEET_LOG_SEND_STATUS", log);

        // ---- the user's meets ----
        handle("SCHEDULE_MEET", c -> {
            if (c.userId() == null) {
                return c.error(401, "not signed in");
            }
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("is_meet", true);
            p.put("topic", c.str("topic"));
            p.put("name", c.str("topic"));
            p.put("meet_topic", c.str("topic"));
            p.put("meet_agenda", c.str("agenda"));
            p.put("meet_session_key", newKey(c.store));
            p.put("scheduled_start_time", c.num("scheduled_start_time"));
            p.put("scheduled_end_time", c.num("scheduled_end_time"));
            p.put("auto_recording", c.bool("auto_recording"));
            p.put("is_flexible", c.bool("is_flexible"));
            p.put("rrule", c.str("rrule"));
            p.put("is_recurring_meet", c.str("rrule") != null);
            p.put("timezone", c.str("timezone"));
            p.put("original_board_id", c.str("original_board_id"));
            CoreStore.Node board = BoardArea.newBoard(c, p);
            CoreStore.Node ub = BoardArea.userBoard(c.store, c.userId(), board.id);
            c.store.push(c.userId(), "meets", ub.id, "ADD");
            return c.ok("id", ub.id, "board_id", board.id, "meet_key", board.str("meet_session_key"));
        });
        handle("UPDATE_MEET", c -> {
            CoreStore.Node board = byObject(c);
            if (board == null) {
                return c.error(404, "no such meet");
            }
            if (!BoardArea.isOwnerOrDelegate(c, board)) {
                return c.error(403, "only the meet's owner changes it");
            }
            if (c.str("topic") != null) {
                board.props.put("topic", c.str("topic"));
                board.props.put("name", c.str("topic"));
                board.props.put("meet_topic", c.str("topic"));
            }
            for (String key : new String[]{"scheduled_start_time", "scheduled_end_time"}) {
                if (c.has(key)) {
                    board.props.put(key, c.num(key));
                }
            }
            if (c.data.has("rrule")) {
                board.props.put("rrule", c.str("rrule"));
                board.props.put("is_recurring_meet", c.str("rrule") != null);
            }
            board.props.put("meet_agenda", c.str("agenda"));
            board.props.put("auto_recording", c.bool("auto_recording"));
            BoardArea.touch(c, board, null);
            touchMeets(c, board, "UPDATE");
            return c.ok("id", board.id);
        });
        handle("DELETE_USERBOARD", c -> {
            CoreStore.Node ub = c.store.item(c.objectOrUser(), c.str("userboard_id"));
            boolean meet = ub != null && isMeet(c.store.object(ub.str("board_id")));
            JSONObject reply = CoreGeneric.handle(c);
            if (meet && CoreCall.succeeded(reply)) {
                c.store.push(c.objectOrUser(), "meets", ub.id, "DELETE");
            }
            return reply;
        });
        // The user's "meets" list is the meets among its binders; other lists go to the one rule,
        // a meet's rosters without the left ones unless those are asked for (is_deleted).
        handle("RETRIEVE_LIST", c -> {
            if ("rosters".equals(c.str("property")) && !c.filters.contains("is_deleted")) {
                c.filters.add("except_deleted");
            }
            if (!"meets".equals(c.str("property"))) {
                return CoreGeneric.handle(c);
            }
            String owner = c.objectOrUser();
            if (owner == null || c.store.object(owner) == null) {
                return c.error(404, "no object " + owner);
            }
            c.follow(owner, "meets");
            return c.ok("meets", meets(c, owner, c.options.optLong("from_timestamp"), c.options.optLong("to_timestamp")));
        });
        handle("USER_LOAD_DURATION_MEETINGS", c -> {
            if (c.userId() == null) {
                return c.error(401, "not signed in");
            }
            return c.ok("meets", meets(c, c.userId(), c.num("from_timestamp"), c.num("to_timestamp")));
        });

        // ---- worked out for the caller ----
        compute("myself_roster", (session, object, item) ->
                item == null && "board".equals(object.props.get("kind")) ? myRoster(session, object.id) : null);
        compute("is_host", (session, object, item) -> item == null && isMeet(object)
                ? myRoster(session, object.id) != null && myRoster(session, object.id).equals(object.str("host_roster")) : null);
        compute("is_presenter", (session, object, item) -> item == null && isMeet(object)
                ? myRoster(session, object.id) != null && myRoster(session, object.id).equals(object.str("presenter_roster")) : null);
        compute("user_board", (session, object, item) -> {
            CoreStore.Node ub = item != null || session.getUserId() == null ? null
                    : BoardArea.userBoard(CoreStore.get(), session.getUserId(), object.id);
            return ub == null ? null : ub.id;
        });
        // Wraps AccountArea's is_myself: a roster is the caller's when it is the one it joined as.
        final MxBinderSdkImpl.Computed isMyself = MxBinderSdkImpl.computed("is_myself");
        compute("is_myself", (session, object, item) -> item != null && "rosters".equals(item.list)
                ? (Object) item.id.equals(myRoster(session, object.id)) : isMyself.value(session, object, item));
    }
}
