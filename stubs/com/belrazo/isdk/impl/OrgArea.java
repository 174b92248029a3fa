package com.belrazo.isdk.impl;

import static com.belrazo.isdk.impl.MxBinderSdkImpl.handle;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): orgs and
 * the personal meet room. An org is an "org" object (name, alias, tags, group_cap, user_cap;
 * "#client_id" and "#secret" for client sign-in) whose "members" items ({user_id, status
 * "invited" | "member"}) list its users; a member's user has group_id and org_id. Its "org_public_boards"
 * items ({board_id}) are binders the org shares with all its members.
 */
final class OrgArea {

    private OrgArea() {
    }

    /** Makes the user a member of the org and tells its subscribers (SUBCRIBE_ORG_CHANGED). */
    static void join(CoreStore store, CoreStore.Node org, CoreStore.Node user) {
        CoreStore.Node m = store.findItem(org.id, "members", "user_id", user.id);
        if (m == null) {
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("user_id", user.id);
            m = store.addItem(org.id, "members", null, p);
        }
        m.props.put("status", "member");
        // Other users read a member's org as group_id, the user itself as org_id.
        user.props.put("group_id", org.id);
        user.props.put("org_id", org.id);
        user.props.put("member_type", 3);
        user.props.put("is_org_invited", false);
        user.props.put("level_type", 10);
        Map<String, Object> ev = new HashMap<String, Object>();
        ev.put("is_successed", true);
        store.event(user.id, "SUBCRIBE_ORG_CHANGED", ev);
        store.event(user.id, "ORG_UPTODATE", null);
    }

    static void install() {
        handle("CREATE_GROUP", AccountArea.signedIn((c, me) -> {
            if (me.str("group_id") != null) {
                return c.error(409, "already in an org");
            }
            if (c.str("name") == null) {
                return c.error(400, "no name");
            }
            CoreStore.Node org = c.store.createObject(c.store.newId("G"), "org");
            org.props.put("name", c.str("name"));
            org.props.put("plan_code", c.str("plan_code"));
            org.props.put("owner_user_id", me.id);
            me.props.put("is_org_owner", true);
            join(c.store, org, me);
            return c.ok("id", org.id);
        }));
        handle("GROUP_ADD_MEMBER", c -> {
            CoreStore.Node me = c.user();
            CoreStore.Node org = me == null ? null : c.store.object(me.str("group_id"), "org");
            if (org == null) {
                return c.error(404, "not in an org");
            }
            int count = 0;
            List<String> emails = c.strings("emails");
            List<String> ids = c.strings("user_ids");
            for (String email : emails) {
                count += invite(c, org, AccountArea.userByEmail(c.store, email));
            }
            for (String id : ids) {
                CoreStore.Node u = c.store.object(id);
                if (u == null) {
                    return c.error(404, "unknown user " + id);
                }
                count += invite(c, org, u);
            }
            return c.ok("count", count);
        });
        MxBinderSdkImpl.Handler answer = c -> {
            CoreStore.Node me = c.user();
            CoreStore.Node org = c.store.object(c.str("id"), "org");
            CoreStore.Node m = org == null || me == null ? null : c.store.findItem(org.id, "members", "user_id", me.id);
            if (m == null || !"invited".equals(m.str("status"))) {
                return c.error(404, "no invitation");
            }
            if ("GROUP_ACCEPT".equals(c.type)) {
                join(c.store, org, me);
            } else {
                c.store.removeItem(org.id, m.id);
                me.props.put("is_org_invited", false);
                c.store.event(me.id, "USER_LOCAL_UPDATED", null);
            }
            return c.ok("id", org.id);
        };
        handle("GROUP_ACCEPT", answer);
        handle("GROUP_DECLINE", answer);
        handle("UPDATE_GROUP_MEMBER_ALIAS", c -> {
            CoreStore.Node me = c.user();
            if (me == null || me.str("group_id") == null) {
                return c.error(404, "not in an org");
            }
            String alias = c.str("alias");
            for (CoreStore.Node u : c.store.objects("user")) {
                if (u != me && alias != null && alias.equals(u.str("org_member_alias"))
                        && me.str("group_id").equals(u.str("group_id"))) {
                    return c.error(409, "alias taken");
                }
            }
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("org_member_alias", alias);
            return AccountArea.updateMe(c, me, p);
        });
        handle("FOLLOW_ORG_PUBLIC_BOARD", c -> followPublic(c, true));
        handle("UNFOLLOW_ORG_PUBLIC_BOARD", c -> followPublic(c, false));

        // ---- the personal meet room ----
        handle("CREATE_PERSONAL_ROOM", AccountArea.signedIn((c, me) -> {
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("name", c.str("topic"));
            p.put("meet_topic", c.str("topic"));
            p.put("is_personal_room", true);
            p.put("is_flexible", c.bool("is_flexible"));
            p.put("meet_session_key", MeetArea.newKey(c.store));
            CoreStore.Node board = BoardArea.newBoard(c, p);
            CoreStore.Node ub = BoardArea.userBoard(c.store, me.id, board.id);
            me.props.put("personal_room", ub.id);
            c.store.event(me.id, "USER_PERSONAL_MEET_ROOM_UPDATED", null);
            return c.ok("board_id", board.id, "meet_session_key", board.str("meet_session_key"));
        }));
        handle("GET_PERSONAL_ROOM_BY_ALIAS", c -> {
            CoreStore.Node org = c.store.findObject("org", "alias", c.str("org_alias"));
            CoreStore.Node owner = null;
            for (CoreStore.Node u : c.store.objects("user")) {
                if (org != null && org.id.equals(u.str("group_id"))
                        && String.valueOf(c.str("org_member_alias")).equals(u.str("org_member_alias"))) {
                    owner = u;
                }
            }
            CoreStore.Node ub = owner == null ? null : c.store.item(owner.id, owner.str("personal_room"));
            CoreStore.Node board = ub == null ? null : c.store.object(ub.str("board_id"));
            if (board == null) {
                return c.error(404, "no such room");
            }
            return c.ok("board_id", board.id, "meet_session_key", board.str("meet_session_key"));
        });
        MxBinderSdkImpl.Handler room = c -> {
            CoreStore.Node board = MeetArea.byKey(c);
            if (board == null || !board.bool("is_personal_room")) {
                return c.error(404, "no such room");
            }
            c.follow(board.id, CoreStore.EVENTS);
            return c.ok("board_id", board.id);
        };
        handle("CHECK_PERSONAL_ROOM", room);
        handle("SUBSCRIBE_PERSONAL_MEET_ROOM", room);
    }

    private static int invite(CoreCall c, CoreStore.Node org, CoreStore.Node user) {
        if (c.store.findItem(org.id, "members", "user_id", user.id) != null) {
            return 0;
        }
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("user_id", user.id);
        p.put("status", "invited");
        c.store.addAndPush(org.id, "members", null, p);
        user.props.put("is_org_invited", true);
        user.props.put("org_invitation", org.id);
        c.store.event(user.id, "USER_LOCAL_UPDATED", null);
        return 1;
    }

    /** Follows (adds to the user's binders) or unfollows an org public binder. */
    private static JSONObject followPublic(CoreCall c, boolean follow) {
        CoreStore.Node me = c.user();
        if (me == null) {
            return c.error(401, "not signed in");
        }
        String orgId = follow ? me.str("group_id") : c.objectId;
        CoreStore.Node item = orgId == null ? null : c.store.item(orgId, c.itemId);
        CoreStore.Node board = item == null ? null : c.store.object(item.str("board_id"));
        if (board == null) {
            return c.error(404, "no such public binder");
        }
        CoreStore.Node m = BoardArea.member(c.store, board.id, me.id);
        if (follow && m == null) {
            BoardArea.addMember(c, board, me, BoardArea.VIEWER, BoardArea.STATUS_MEMBER);
        } else if (!follow && m != null) {
            BoardArea.removeMember(c, board, m);
        }
        return c.ok("id", item.id);
    }
}
