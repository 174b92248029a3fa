package com.belrazo.isdk.impl;

import static com.belrazo.isdk.impl.MxBinderSdkImpl.compute;
import static com.belrazo.isdk.impl.MxBinderSdkImpl.handle;

import com.belrazo.isdk.impl.MxBinderSdkImpl.ItemHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): binders.
 * A binder is a "board" object; its members are items of its "users" list ({user_id,
 * access_type 100 viewer / 200 editor / 300 owner, status 0 member / 10 invited}); each member's
 * user object holds a "boards" item for it ({board_id, inner_board_id, real_board_id, status,
 * is_favorite, push_notification_level...}; its other properties are read through to the
 * binder). Changes push UPDATE to those items and events ({event: [{name}]}) to the binder's
 * subscribers.
 */
final class BoardArea {

    static final int VIEWER = 100;
    static final int EDITOR = 200;
    static final int OWNER = 300;
    static final int STATUS_MEMBER = 0;
    static final int STATUS_INVITED = 10;

    private BoardArea() {
    }

    // ---- helpers other areas may use ----

    static CoreStore.Node member(CoreStore store, String boardId, String userId) {
        return store.findItem(boardId, "users", "user_id", userId);
    }

    static CoreStore.Node userBoard(CoreStore store, String userId, String boardId) {
        return store.findItem(userId, "boards", "board_id", boardId);
    }

    /** The caller's access to the binder: its member's access_type, 0 when not a member. */
    static int access(CoreCall c, CoreStore.Node board) {
        CoreStore.Node m = c.userId() == null ? null : member(c.store, board.id, c.userId());
        return m == null ? 0 : (int) CoreStore.toLong(m.props.get("access_type"));
    }

    /** An error reply unless the caller is signed in and a member of the binder; null when allowed. */
    static JSONObject memberError(CoreCall c, String boardId) {
        if (c.userId() == null) {
            return c.error(401, "not signed in");
        }
        CoreStore.Node board = c.store.object(boardId);
        if (board == null) {
            return c.error(404, "no binder " + boardId);
        }
        if (access(c, board) == 0) {
            return c.error(403, "not a member of " + boardId);
        }
        return null;
    }

    static boolean isOwnerOrDelegate(CoreCall c, CoreStore.Node board) {
        CoreStore.Node m = c.userId() == null ? null : member(c.store, board.id, c.userId());
        return m != null && (CoreStore.toLong(m.props.get("access_type")) == OWNER || m.bool("is_owner_delegate"));
    }

    /** Makes a binder owned by the caller and returns it. */
    static CoreStore.Node newBoard(CoreCall c, Map<String, Object> props) {
        CoreStore store = c.store;
        CoreStore.Node board = store.createObject(store.newId("B"), "board");
        long t = store.now();
        board.props.put("created_time", t);
        board.props.put("updated_time", t);
        board.props.put("board_id", board.id);
        if (props != null) {
            board.props.putAll(props);
        }
        CoreStore.Node owner = addMember(c, board, store.object(c.userId()), OWNER, STATUS_MEMBER);
        board.props.put("owner", owner.id);
        board.props.put("owner_user_id", c.userId());
        return board;
    }

    /** Adds a member and its user's "boards" item, and pushes both ADDs. */
    static CoreStore.Node addMember(CoreCall c, CoreStore.Node board, CoreStore.Node user, int accessType, int status) {
        CoreStore store = c.store;
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("user_id", user.id);
        m.put("access_type", accessType);
        m.put("status", status);
        CoreStore.Node member = store.addItem(board.id, "users", null, m);
        Map<String, Object> ub = new HashMap<String, Object>();
        ub.put("board_id", board.id);
        ub.put("inner_board_id", board.id);
        ub.put("real_board_id", board.id);
        ub.put("status", status);
        ub.put("is_meet", board.bool("is_meet"));
        ub.put("is_favorite", false);
        ub.put("push_notification_level", 0);
        ub.put("feed_unread_count", 0);
        ub.put("last_feed_timestamp", store.now());
        CoreStore.Node userBoard = store.addItem(user.id, "boards", null, ub);
        store.push(board.id, "users", member.id, "ADD");
        store.push(user.id, "boards", userBoard.id, "ADD");
        return member;
    }

    static void removeMember(CoreCall c, CoreStore.Node board, CoreStore.Node member) {
        CoreStore store = c.store;
        store.removeAndPush(board.id, "users", member.id);
        CoreStore.Node ub = userBoard(store, member.str("user_id"), board.id);
        if (ub != null) {
            store.removeAndPush(member.str("user_id"), "boards", ub.id);
        }
    }

    /** Marks the binder changed: an event to its subscribers and UPDATE to every member's item. */
    static void touch(CoreCall c, CoreStore.Node board, String event) {
        CoreStore store = c.store;
        board.props.put("updated_time", store.now());
        if (event != null) {
            store.event(board.id, event, null);
        }
        for (CoreStore.Node m : store.items(board.id, "users", null)) {
            CoreStore.Node ub = userBoard(store, m.str("user_id"), board.id);
            if (ub != null) {
                store.push(m.str("user_id"), "boards", ub.id, "UPDATE");
            }
        }
    }

    /** The binder with this id, or null (another kind of object, or none). */
    private static CoreStore.Node board(CoreCall c, String id) {
        return c.store.object(id, "board");
    }

    /** The users named by e-mails, user ids and unique ids (unknown e-mails become invitees). */
    static List<CoreStore.Node> invitees(CoreCall c, List<String> missing) {
        CoreStore store = c.store;
        List<CoreStore.Node> users = new ArrayList<CoreStore.Node>();
        for (String email : c.strings(c.has("emails") ? "emails" : "email")) {
            users.add(AccountArea.userByEmail(store, email));
        }
        for (String id : c.strings("user_ids")) {
            CoreStore.Node u = store.object(id);
            if (u == null || !"user".equals(u.props.get("kind"))) {
                missing.add(id);
            } else {
                users.add(u);
            }
        }
        CoreStore.Node me = store.object(c.userId());
        for (String uid : c.strings("unique_ids")) {
            CoreStore.Node found = null;
            for (CoreStore.Node u : store.objects("user")) {
                if (uid.equals(u.str("unique_id")) && (me == null || me.str("group_id") == null
                        || me.str("group_id").equals(u.str("group_id")))) {
                    found = u;
                }
            }
            if (found == null) {
                missing.add(uid);
            } else {
                users.add(found);
            }
        }
        for (String team : c.strings("team_ids")) {
            for (CoreStore.Node tm : store.items(team, "group_users", null)) {
                CoreStore.Node u = store.object(tm.str("user_id"));
                if (u != null) {
                    users.add(u);
                }
            }
        }
        return users;
    }

    /** The ids of the users the request names (see invitees), leaving out the unknown ones. */
    private static Set<String> inviteeIds(CoreCall c) {
        Set<String> ids = new HashSet<String>();
        for (CoreStore.Node u : invitees(c, new ArrayList<String>())) {
            ids.add(u.id);
        }
        return ids;
    }

    /** Invites users; returns the count added. Already-present members are left as they are. */
    static int invite(CoreCall c, CoreStore.Node board, List<CoreStore.Node> users, int accessType, boolean direct) {
        List<CoreStore.Node> added = new ArrayList<CoreStore.Node>();
        for (CoreStore.Node u : users) {
            if (member(c.store, board.id, u.id) == null && !added.contains(u)) {
                added.add(u);
            }
        }
        if (!added.isEmpty()) {
            // The members there before hear of the change; the new ones get their ADD.
            touch(c, board, null);
        }
        for (CoreStore.Node u : added) {
            addMember(c, board, u, accessType, direct ? STATUS_MEMBER : STATUS_INVITED);
        }
        return added.size();
    }

    private static JSONObject userBoardReply(CoreCall c, CoreStore.Node board) {
        CoreStore.Node ub = userBoard(c.store, c.userId(), board.id);
        return c.ok("id", ub.id, "board_id", board.id);
    }

    private static JSONObject boards(CoreCall c, List<CoreStore.Node> userBoards) {
        return c.okList("boards", userBoards);
    }

    /** The user ids of the binder's members. */
    static Set<String> memberUsers(CoreStore store, String boardId) {
        Set<String> ids = new HashSet<String>();
        for (CoreStore.Node m : store.items(boardId, "users", null)) {
            ids.add(m.str("user_id"));
        }
        return ids;
    }

    /** The address of a public view: the server's (the config's domain) /view/token. */
    static String publicUrl(CoreCall c, String token) {
        String domain = c.session.domainUrl();
        return (domain == null ? "https://server.invalid" : domain) + "/view/" + token;
    }

    private static String publicToken(CoreStore.Node node) {
        String token = node.str("#public_view_token");
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            node.props.put("#public_view_token", token);
        }
        return token;
    }

    /** A handler for the request's binder, when the caller's access to it is at least minAccess. */
    private static MxBinderSdkImpl.Handler onBoard(final int minAccess, final ItemHandler h) {
        return c -> {
            CoreStore.Node board = board(c, c.objectId);
            if (board == null) {
                return noBinder(c);
            }
            if (access(c, board) < minAccess) {
                return forbidden(c);
            }
            return h.handle(c, board);
        };
    }

    private static JSONObject notSignedIn(CoreCall c) {
        return c.error(401, "not signed in");
    }

    private static JSONObject noBinder(CoreCall c) {
        return c.error(404, "no such binder");
    }

    private static JSONObject forbidden(CoreCall c) {
        return c.error(403, "not allowed");
    }

    static void install() {
        handle("CREATE_BOARD", c -> {
            if (c.userId() == null) {
                return notSignedIn(c);
            }
            CoreStore.Node board = newBoard(c, c.dataMap());
            return userBoardReply(c, board);
        });
        handle("CREATE_CONVERSATION", c -> {
            if (c.userId() == null) {
                return notSignedIn(c);
            }
            List<String> missing = new ArrayList<String>();
            List<CoreStore.Node> users = invitees(c, missing);
            if (!missing.isEmpty()) {
                return c.error(404, "unknown users " + missing);
            }
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("isconversation", true);
            CoreStore.Node board = newBoard(c, p);
            invite(c, board, users, EDITOR, c.options.optBoolean("invite_directly"));
            return userBoardReply(c, board);
        });
        handle("GET_CONVERSATION", c -> {
            if (c.userId() == null) {
                return notSignedIn(c);
            }
            Set<String> wanted = inviteeIds(c);
            wanted.add(c.userId());
            List<CoreStore.Node> found = new ArrayList<CoreStore.Node>();
            for (CoreStore.Node ub : c.store.items(c.userId(), "boards", null)) {
                CoreStore.Node b = c.store.object(ub.str("board_id"));
                if (b != null && b.bool("isconversation") && memberUsers(c.store, b.id).equals(wanted)) {
                    found.add(ub);
                }
            }
            return boards(c, found);
        });
        handle("DUPLICATE_BOARD", c -> {
            CoreStore.Node src = board(c, c.str("id"));
            if (c.userId() == null) {
                return notSignedIn(c);
            }
            if (src == null || access(c, src) == 0) {
                return noBinder(c);
            }
            Map<String, Object> p = new HashMap<String, Object>();
            for (String key : new String[]{"description", "is_restricted"}) {
                if (src.props.containsKey(key)) {
                    p.put(key, src.props.get(key));
                }
            }
            p.put("name", c.str("name") != null ? c.str("name") : src.str("name"));
            CoreStore.Node board = newBoard(c, p);
            for (CoreStore.Node tag : c.store.items(src.id, "tags", null)) {
                c.store.addItem(board.id, "tags", null, new HashMap<String, Object>(tag.props));
            }
            return userBoardReply(c, board);
        });
        handle("UPDATE_BOARD", onBoard(EDITOR, (c, board) -> {
            board.props.putAll(c.dataMap());
            touch(c, board, c.has("name") ? "BOARD_NAME_UPDATED" : "BOARD_UPDATED");
            return c.ok("id", board.id);
        }));
        handle("UPLOAD_BOARD_COVER", onBoard(EDITOR, (c, board) -> {
            if (c.str("cover_path") == null) {
                return c.error(400, "no cover");
            }
            board.props.putAll(c.dataMap());
            board.props.put("has_cover", true);
            touch(c, board, "BOARD_THUMBNAIL_UPDATED");
            return c.ok("id", board.id);
        }));
        handle("DELETE_BOARD", c -> {
            CoreStore.Node board = board(c, c.str("object_id") != null ? c.str("object_id") : c.objectId);
            if (board == null) {
                return noBinder(c);
            }
            if (access(c, board) != OWNER) {
                return forbidden(c);
            }
            for (CoreStore.Node m : c.store.items(board.id, "users", null)) {
                removeMember(c, board, m);
            }
            c.store.event(board.id, "BOARD_DELETED", null);
            c.store.removeObject(board.id);
            return c.ok("id", board.id);
        });
        MxBinderSdkImpl.Handler mute = c -> {
            CoreStore.Node board = board(c, c.objectId);
            CoreStore.Node ub = board == null || c.userId() == null ? null : userBoard(c.store, c.userId(), board.id);
            if (ub == null) {
                return noBinder(c);
            }
            ub.props.put("push_notification_level", "MUTE_BOARD".equals(c.type) ? 20 : 0);
            c.store.push(c.userId(), "boards", ub.id, "UPDATE");
            return c.ok();
        };
        handle("MUTE_BOARD", mute);
        handle("UNMUTE_BOARD", mute);
        MxBinderSdkImpl.Handler favorite = c -> {
            CoreStore.Node ub = c.userId() == null ? null : c.store.item(c.userId(), c.itemId);
            if (ub == null) {
                return noBinder(c);
            }
            ub.props.put("is_favorite", "FAVORITE_BOARD".equals(c.type));
            c.store.push(c.userId(), "boards", ub.id, "UPDATE");
            return c.ok();
        };
        handle("FAVORITE_BOARD", favorite);
        handle("UNFAVORITE_BOARD", favorite);
        handle("USER_CLEAR_USERBOARD_UNREAD_BADGE", c -> {
            CoreStore.Node ub = c.userId() == null ? null : c.store.item(c.userId(), c.str("userboard_id"));
            if (ub == null) {
                return noBinder(c);
            }
            ub.props.put("feed_unread_count", 0);
            ub.props.put("accessed_time", c.store.now());
            c.store.push(c.userId(), "boards", ub.id, "UPDATE");
            return c.ok();
        });
        MxBinderSdkImpl.Handler answer = c -> {
            CoreStore.Node board = board(c, c.str("id"));
            CoreStore.Node m = board == null || c.userId() == null ? null : member(c.store, board.id, c.userId());
            if (m == null) {
                return noBinder(c);
            }
            if (CoreStore.toLong(m.props.get("status")) != STATUS_INVITED) {
                return c.error(400, "no pending invitation");
            }
            if ("ACCEPT_BOARD".equals(c.type)) {
                m.props.put("status", STATUS_MEMBER);
                CoreStore.Node ub = userBoard(c.store, c.userId(), board.id);
                ub.props.put("status", STATUS_MEMBER);
                c.store.push(board.id, "users", m.id, "UPDATE");
                c.store.push(c.userId(), "boards", ub.id, "UPDATE");
            } else {
                removeMember(c, board, m);
                if (MeetArea.isMeet(board)) {
                    c.store.event(board.id, "MEET_STATUS_USER_DID_DECLINED",
                            Collections.singletonMap("user_id", (Object) c.userId()));
                }
            }
            return c.ok("id", board.id);
        };
        handle("ACCEPT_BOARD", answer);
        handle("DECLINE_BOARD", answer);

        // ---- the user's binders ----
        handle("RETRIEVE_TIMELINE_V1", c -> {
            if (c.userId() == null) {
                return notSignedIn(c);
            }
            List<CoreStore.Node> list = new ArrayList<CoreStore.Node>();
            for (CoreStore.Node ub : c.store.items(c.userId(), "boards", null)) {
                if (CoreGeneric.passes(ub, c.filters)) {
                    list.add(ub);
                }
            }
            c.follow(c.userId(), "boards");
            return boards(c, list);
        });
        handle("USER_QUERY_USERBOARD_BY_BOARD_ID", c -> {
            CoreStore.Node ub = c.userId() == null ? null : userBoard(c.store, c.userId(), c.str("id"));
            return ub == null ? noBinder(c) : c.ok("id", ub.id, "board_id", ub.str("board_id"));
        });
        handle("USER_QUERY_USERBOARD_BY_MEET_KEY", c -> {
            CoreStore.Node board = MeetArea.byKey(c);
            CoreStore.Node ub = board == null || c.userId() == null ? null : userBoard(c.store, c.userId(), board.id);
            return ub == null ? noBinder(c) : c.ok("id", ub.id, "board_id", board.id);
        });
        handle("GET_BOARD", c -> {
            CoreStore.Node ub = c.userId() == null ? null : userBoard(c.store, c.userId(), c.str("id"));
            if (ub == null) {
                return noBinder(c);
            }
            List<CoreStore.Node> one = new ArrayList<CoreStore.Node>();
            one.add(ub);
            return boards(c, one);
        });
        handle("GET_SIMILAR_BOARD", c -> {
            if (c.userId() == null) {
                return notSignedIn(c);
            }
            Set<String> wanted = inviteeIds(c);
            List<CoreStore.Node> found = new ArrayList<CoreStore.Node>();
            for (CoreStore.Node ub : c.store.items(c.userId(), "boards", null)) {
                if (!wanted.isEmpty() && memberUsers(c.store, ub.str("board_id")).containsAll(wanted)) {
                    found.add(ub);
                }
            }
            return boards(c, found);
        });
        handle("CONVERSATION_CHECK_USER_ISRESTRICT", c -> {
            // A user of an org may only reach users of the same org; the others are reported.
            CoreStore.Node me = c.userId() == null ? null : c.store.object(c.userId());
            if (me == null) {
                return notSignedIn(c);
            }
            String org = me.str("group_id");
            JSONArray emails = new JSONArray();
            JSONArray userIds = new JSONArray();
            JSONArray uniqueIds = new JSONArray();
            if (org != null) {
                for (String email : c.strings("emails")) {
                    CoreStore.Node u = c.store.findObject("user", "email", email);
                    if (u == null || !org.equals(u.str("group_id"))) {
                        emails.put(email);
                    }
                }
                for (String id : c.strings("user_ids")) {
                    CoreStore.Node u = c.store.object(id);
                    if (u == null || !org.equals(u.str("group_id"))) {
                        userIds.put(id);
                    }
                }
                List<String> missing = new ArrayList<String>();
                for (String uid : c.strings("unique_ids")) {
                    boolean inOrg = false;
                    for (CoreStore.Node u : c.store.objects("user")) {
                        inOrg |= uid.equals(u.str("unique_id")) && org.equals(u.str("group_id"));
                    }
                    if (!inOrg) {
                        uniqueIds.put(uid);
                    }
                }
            }
            if (emails.length() + userIds.length() + uniqueIds.length() == 0) {
                return c.ok();
            }
            JSONObject reply = c.error(403, "restricted users");
            JSONObject d = new JSONObject();
            d.put("emails", emails);
            d.put("user_ids", userIds);
            d.put("unique_ids", uniqueIds);
            reply.put("data", d);
            return reply;
        });

        // ---- one binder: subscription, members ----
        handle("SUBSCRIBE_BOARD", c -> {
            CoreStore.Node board = board(c, c.objectId);
            if (board == null) {
                return c.error(404, "no such binder");
            }
            CoreStore.Node me = c.userId() == null ? null : member(c.store, board.id, c.userId());
            if (me == null && !board.bool("is_meet")) {
                return forbidden(c);
            }
            c.follow(board.id, CoreStore.EVENTS);
            if (me != null) {
                long t = c.store.now();
                me.props.put("accessed_time", t);
                Map<String, Object> ev = new HashMap<String, Object>();
                ev.put("boarduser_id", me.id);
                ev.put("timestamp", t);
                c.store.event(board.id, "BOARD_USER_ENTER_BOARD", ev);
            }
            c.later("state", board.bool("is_meet") ? "MEET_STATE_UPTODATE" : "BOARD_STATE_UPTODATE");
            return c.ok("state", "BOARD_STATE_READY", "id", board.id);
        });
        handle("UNSUBSCRIBE_BOARD", c -> {
            if (c.objectId != null) {
                c.store.unsubscribe(c.session, c.objectId, CoreStore.EVENTS);
            }
            return c.ok();
        });
        handle("BOARD_INVITE", onBoard(EDITOR, (c, board) -> {
            List<String> missing = new ArrayList<String>();
            List<CoreStore.Node> users = invitees(c, missing);
            if (!missing.isEmpty()) {
                return c.error(404, "unknown users " + missing);
            }
            if (users.isEmpty()) {
                return c.error(400, "no invitees");
            }
            int role = c.has("access_type") ? (int) c.num("access_type") : EDITOR;
            if (role >= OWNER) {
                return c.error(400, "invalid role");
            }
            int added = invite(c, board, users, role, c.options.optBoolean("invite_directly"));
            return c.ok("count", added);
        }));
        handle("BOARD_UPDATE_USER", c -> {
            CoreStore.Node board = board(c, c.objectId);
            CoreStore.Node m = board == null ? null : c.store.item(board.id, c.itemId);
            if (m == null) {
                return noBinder(c);
            }
            if (!isOwnerOrDelegate(c, board)) {
                return forbidden(c);
            }
            if (CoreStore.toLong(m.props.get("access_type")) == OWNER || c.num("access_type") >= OWNER) {
                return c.error(400, "the owner's role changes through BOARD_SET_OWNER");
            }
            m.props.putAll(c.dataMap());
            c.store.push(board.id, "users", m.id, "UPDATE");
            return c.ok("id", m.id);
        });
        handle("BOARD_SET_OWNER", c -> {
            CoreStore.Node board = board(c, c.objectId);
            CoreStore.Node m = board == null ? null : c.store.item(board.id, c.str("boarduser_id"));
            if (m == null) {
                return noBinder(c);
            }
            if (access(c, board) != OWNER) {
                return forbidden(c);
            }
            CoreStore.Node old = c.store.item(board.id, board.str("owner"));
            if (old != null && old != m) {
                old.props.put("access_type", EDITOR);
                c.store.push(board.id, "users", old.id, "UPDATE");
            }
            m.props.put("access_type", OWNER);
            m.props.put("status", STATUS_MEMBER);
            board.props.put("owner", m.id);
            board.props.put("owner_user_id", m.str("user_id"));
            c.store.push(board.id, "users", m.id, "UPDATE");
            touch(c, board, "BOARD_UPDATED");
            return c.ok("id", m.id);
        });
        handle("BOARD_SET_OWNER_DELEGATE", c -> {
            CoreStore.Node board = board(c, c.objectId);
            CoreStore.Node m = board == null ? null : c.store.item(board.id, c.itemId);
            if (m == null) {
                return noBinder(c);
            }
            if (access(c, board) != OWNER) {
                return forbidden(c);
            }
            m.props.put("is_owner_delegate", c.bool("is_owner_delegate"));
            c.store.push(board.id, "users", m.id, "UPDATE");
            return c.ok("id", m.id);
        });
        handle("BOARD_SET_OWNER_DELEGATE_OPTION", c -> {
            CoreStore.Node board = board(c, c.objectId);
            if (board == null) {
                return noBinder(c);
            }
            if (access(c, board) != OWNER) {
                return forbidden(c);
            }
            board.props.put("is_owner_delegate_enabled", c.bool("is_owner_delegate_enabled"));
            touch(c, board, "BOARD_UPDATED");
            return c.ok();
        });
        handle("BOARD_EXPEL_USER", c -> {
            CoreStore.Node board = board(c, c.objectId);
            CoreStore.Node m = board == null ? null : c.store.item(board.id, c.str("user_id"));
            if (m == null) {
                return noBinder(c);
            }
            boolean self = c.userId() != null && c.userId().equals(m.str("user_id"));
            if (!self && !isOwnerOrDelegate(c, board)) {
                return forbidden(c);
            }
            if (CoreStore.toLong(m.props.get("access_type")) == OWNER) {
                return c.error(400, "the owner cannot be removed");
            }
            removeMember(c, board, m);
            touch(c, board, null);
            return c.ok("id", m.id);
        });
        handle("BOARD_SEND_TYPING_INDICATION", c -> {
            CoreStore.Node board = board(c, c.objectId);
            CoreStore.Node me = board == null || c.userId() == null ? null : member(c.store, board.id, c.userId());
            if (me == null) {
                return noBinder(c);
            }
            Map<String, Object> ev = new HashMap<String, Object>();
            ev.put("boarduser_id", me.id);
            ev.put("timestamp", c.store.now());
            c.store.event(board.id, "BOARD_USER_IS_TYPING", ev);
            return c.ok();
        });
        handle("BOARD_CREATE_OR_UPDATE_TAG", c -> {
            CoreStore.Node board = board(c, c.objectId);
            if (board == null) {
                return noBinder(c);
            }
            for (JSONObject row : c.objects("tags")) {
                CoreStore.Node tag = c.store.findItem(board.id, "tags", "key", row.optString("key"));
                if (tag == null) {
                    tag = c.store.addAndPush(board.id, "tags", null, CoreCall.toMap(row));
                } else {
                    tag.props.putAll(CoreCall.toMap(row));
                    c.store.push(board.id, "tags", tag.id, "UPDATE");
                }
            }
            return c.ok();
        });
        handle("BOARD_GET_BOTS", c -> {
            CoreStore.Node board = board(c, c.objectId);
            return board == null ? noBinder(c) : c.okList("bots", c.store.items(board.id, "bots", null));
        });

        // ---- resources and public view urls ----
        handle("BOARD_COPY_RESOURCE", c -> {
            CoreStore.Node board = board(c, c.objectId);
            // A feed's resource is the file it tells of.
            CoreStore.Node feed = board == null ? null : c.store.item(board.id, c.str("feed_id"));
            CoreStore.Node res = board == null ? null
                    : c.store.item(board.id, feed != null ? feed.str("file") : c.str("resource_id"));
            if (res == null) {
                return noBinder(c);
            }
            CoreStore.Node to;
            if (c.str("to_new_board_name") != null) {
                Map<String, Object> p = new HashMap<String, Object>();
                p.put("name", c.str("to_new_board_name"));
                to = newBoard(c, p);
            } else {
                to = board(c, c.str("to_board_id"));
                if (to == null) {
                    return noBinder(c);
                }
                if (access(c, to) < EDITOR) {
                    return forbidden(c);
                }
            }
            CoreStore.Node copy = "files".equals(res.list)
                    ? ContentArea.copyFile(c, board.id, res, to.id, c.str("to_folder_id"), "files", true, null)
                    : c.store.addAndPush(to.id, res.list, c.str("to_folder_id"), new HashMap<String, Object>(res.props));
            return c.ok("id", copy.id, "board_id", to.id);
        });
        handle("GET_RESOURCE_PUBLIC_URL", c -> {
            CoreStore.Node board = board(c, c.objectId);
            CoreStore.Node res = board == null ? null : c.store.item(board.id, c.str("resource_id"));
            if (res == null || access(c, board) == 0) {
                return c.error(404, "no such resource");
            }
            String url = publicUrl(c, publicToken(res));
            return c.ok("url", url, "picture_url", url + "/picture", "download_url", url + "/download");
        });
        handle("GET_MEET_RECORDING_PUBLIC_URL", c -> {
            CoreStore.Node board = board(c, c.objectId);
            CoreStore.Node res = board == null ? null : c.store.item(board.id, board.str("meet_record_resource"));
            if (res == null) {
                return c.error(404, "no recording");
            }
            return c.ok("url", publicUrl(c, publicToken(res)));
        });
        MxBinderSdkImpl.Handler email = c -> {
            CoreStore.Node board = board(c, c.objectId);
            if (board == null || access(c, board) == 0) {
                return noBinder(c);
            }
            CoreStore.Node target = board;
            if (c.has("resource_id")) {
                target = c.store.item(board.id, c.str("resource_id"));
                if (target == null) {
                    return c.error(404, "no such resource");
                }
            }
            List<String> to = c.strings("emails");
            if (to.isEmpty()) {
                return c.error(400, "no e-mails");
            }
            // The mails the server sends are kept in its own list.
            Map<String, Object> mail = new HashMap<String, Object>();
            mail.put("to", AccountArea.array(to));
            mail.put("from", c.userId());
            mail.put("message", c.str("message"));
            mail.put("url", publicUrl(c, publicToken(target)));
            c.store.addItem(AccountArea.server(c.store).id, "mails", null, mail);
            return c.ok();
        };
        handle("EMAIL_PUBLIC_URL", email);
        handle("EMAIL_RESOURCE_PUBLIC_URL", email);
        handle("GET_ORG_GROUP_CAP", c -> {
            CoreStore.Node org = c.store.object(c.str("group_id"), "org");
            if (org == null) {
                return c.error(404, "no such org");
            }
            Object cap = org.props.get("group_cap");
            return cap == null ? c.ok() : c.ok("group_cap", cap);
        });

        // ---- computed for each caller ----
        // A user's binder item: whether that user is the binder's owner member.
        compute("is_owner", (session, object, item) -> {
            if (item == null || !"boards".equals(item.list) || !"user".equals(object.props.get("kind"))) {
                return null;
            }
            CoreStore.Node m = member(CoreStore.get(), item.str("board_id"), object.id);
            return m != null && CoreStore.toLong(m.props.get("access_type")) == OWNER;
        });
        compute("self_board_user", (session, object, item) -> {
            if (item != null || !"board".equals(object.props.get("kind")) || session.getUserId() == null) {
                return null;
            }
            CoreStore.Node m = member(CoreStore.get(), object.id, session.getUserId());
            return m == null ? "" : m.id;
        });
        compute("board_user_group_id", (session, object, item) -> {
            CoreStore.Node u = item == null ? null : CoreStore.get().object(item.str("user_id"));
            return u == null ? null : u.props.get("group_id");
        });
        MxBinderSdkImpl.Computed count = (session, object, item) -> {
            String boardId = item == null ? object.id : item.str("board_id");
            CoreStore.Node b = CoreStore.get().object(boardId);
            return b == null || !"board".equals(b.props.get("kind")) ? null
                    : (long) CoreStore.get().items(boardId, "users", null).size();
        };
        compute("total_members", count);
        compute("members_count", count);
    }
}
