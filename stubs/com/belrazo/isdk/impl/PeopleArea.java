package com.belrazo.isdk.impl;

import static com.belrazo.isdk.impl.MxBinderSdkImpl.handle;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl.ItemHandler;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): people
 * and the lists around them.
 * <ul>
 * <li>Contacts: the user's "contacts" items ({user_id} of a known user, whose properties they
 * lend, else {email, first_name, last_name}).</li>
 * <li>Teams: a "team" object (name) whose "group_users" items ({user_id, team_id, is_owner}) are
 * its members; each member's user holds a "groups" item for it ({id: the team, name, type 10,
 * is_owner, members_count}). Team events (GROUP_UPDATED, GROUP_OWNER_CHANGED) go to its
 * subscribers.</li>
 * <li>Categories ("categories": name, sequence, boards_count); a binder is assigned by making its
 * "boards" item a child of the category. Call logs ("call_logs": type, status, client_type...).</li>
 * <li>The org directory, seeded: the org's "org_units" (name, parent), "members" ({user_id,
 * status, user_all_units}), "org_public_teams" and group binders ("boards": board_id,
 * inner_board_id, name, group_board_sequence, has_subscribe). A user's org_id is its
 * group_id.</li>
 * <li>Favorites and mentions: a favorite feed, or a feed that mentions the user, is an item of the
 * user's "favorites" or "mentionmes" and an object of the same id (its inner binder) whose
 * last_feed is a copy of the feed, with the comment it names.</li>
 * <li>Meet join status (the meet's roster changes and events), audit-log entries (seeded as the
 * user's "audit_logs" items, sent as {audit_log: {...}}), agents (seeded "agents" and their
 * "entries" tree), binder search and shared binders.</li>
 * </ul>
 */
final class PeopleArea {

    static final int TEAM_TYPE = 10;
    static final int CATEGORY_TYPE_USER = 10;

    /** A client of the stand-in's own that follows lists and re-sends their changes in another form. */
    private static MxBinderSdkImpl relay;

    private PeopleArea() {
    }

    private static synchronized MxBinderSdkImpl relay() {
        if (relay == null) {
            relay = new MxBinderSdkImpl();
        }
        return relay;
    }

    private static Map<String, Object> props(Object... keyValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** A property of an item, or of the user its user_id names. */
    private static String lent(CoreStore store, CoreStore.Node item, String name) {
        String v = item.str(name);
        if (v == null) {
            CoreStore.Node user = store.object(item.str("user_id"));
            v = user == null ? null : user.str(name);
        }
        return v;
    }

    /** Whether the text holds the keyword, ignoring case. */
    static boolean contains(String text, String keyword) {
        return text != null && text.toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US));
    }

    private static boolean matchesPerson(CoreStore store, CoreStore.Node item, String keyword) {
        if (keyword == null) {
            return true;
        }
        String first = lent(store, item, "first_name");
        String last = lent(store, item, "last_name");
        return contains(first, keyword) || contains(last, keyword) || contains(lent(store, item, "email"), keyword)
                || contains((first == null ? "" : first) + " " + (last == null ? "" : last), keyword);
    }

    static void install() {
        installContacts();
        installTeams();
        installCategoriesAndCallLogs();
        installOrg();
        installFavoritesAndMentions();
        installMeetAuditAgents();
    }

    // ---- contacts and members ----

    private static void installContacts() {
        handle("ADD_CONTACT", AccountArea.signedIn((c, me) -> {
            String email = c.str("email");
            CoreStore.Node user;
            if (c.str("contact_user_id") != null) {
                user = c.store.object(c.str("contact_user_id"), "user");
                if (user == null) {
                    return c.error(404, "no user " + c.str("contact_user_id"));
                }
            } else if (email != null) {
                user = c.store.findObject("user", "email", email);
            } else {
                return c.error(400, "no email or user id");
            }
            if (user != null && user.id.equals(me.id)) {
                return c.error(400, "cannot add yourself");
            }
            for (CoreStore.Node n : c.store.items(me.id, "contacts", null)) {
                if (user != null ? user.id.equals(n.str("user_id")) : email.equalsIgnoreCase(n.str("email"))) {
                    return c.error(409, "already a contact");
                }
            }
            Map<String, Object> p = user != null ? props("user_id", user.id)
                    : props("email", email, "first_name", c.str("first_name"), "last_name", c.str("last_name"));
            CoreStore.Node item = c.store.addAndPush(me.id, "contacts", null, p);
            return c.ok("id", item.id, "item_id", item.id);
        }));
        handle("LOOKUP_EMAIL_REGISTER_STATUS", c -> {
            CoreStore.Node user = c.store.findObject("user", "email", c.str("email"));
            // 0: unknown e-mail, 10: invited (no account yet), 20: registered.
            int status = user == null ? 0 : user.props.containsKey("#password") ? 20 : 10;
            return c.ok("register_status", status);
        });
        handle("RETRIEVE_SHARED_BOARDS", AccountArea.signedIn((c, me) -> {
            List<CoreStore.Node> shared = new ArrayList<CoreStore.Node>();
            for (CoreStore.Node ub : c.store.items(me.id, "boards", null)) {
                String boardId = ub.str("board_id");
                if (boardId != null && BoardArea.member(c.store, boardId, c.str("user_id")) != null) {
                    shared.add(ub);
                }
            }
            return c.okList("boards", shared);
        }));
        handle("SEARCH_BOARD", AccountArea.signedIn((c, me) -> {
            String keyword = c.str("keyword");
            if (keyword == null) {
                return c.error(400, "no keyword");
            }
            List<CoreStore.Node> found = new ArrayList<CoreStore.Node>();
            for (CoreStore.Node ub : c.store.items(me.id, "boards", null)) {
                CoreStore.Node board = c.store.object(ub.str("board_id"));
                if (board != null && contains(board.str("name"), keyword)) {
                    found.add(ub);
                }
            }
            int from = (int) Math.min(found.size(), c.num("from_index"));
            int size = c.has("size") ? (int) c.num("size") : found.size();
            return c.okList("boards", new ArrayList<CoreStore.Node>(found.subList(from, Math.min(found.size(), from + size))));
        }));
    }

    // ---- teams ----

    private static CoreStore.Node teamMember(CoreStore store, CoreStore.Node team, String userId) {
        return store.findItem(team.id, "group_users", "user_id", userId);
    }

    /** Copies the team's name, size and each member's ownership onto the members' "groups" items. */
    private static void refreshTeam(CoreStore store, CoreStore.Node team) {
        List<CoreStore.Node> members = store.items(team.id, "group_users", null);
        for (CoreStore.Node m : members) {
            CoreStore.Node g = store.findItem(m.str("user_id"), "groups", "id", team.id);
            if (g != null) {
                g.props.put("name", team.str("name"));
                g.props.put("members_count", (long) members.size());
                g.props.put("is_owner", m.bool("is_owner"));
                store.push(m.str("user_id"), "groups", g.id, "UPDATE");
            }
        }
    }

    private static void addToTeam(CoreStore store, CoreStore.Node team, CoreStore.Node user, boolean owner) {
        store.addAndPush(team.id, "group_users", null,
                props("user_id", user.id, "team_id", team.id, "is_owner", owner));
        store.addAndPush(user.id, "groups", null,
                props("id", team.id, "name", team.str("name"), "type", TEAM_TYPE, "is_owner", owner));
        refreshTeam(store, team);
    }

    private static void removeFromTeam(CoreStore store, CoreStore.Node team, CoreStore.Node member) {
        store.removeAndPush(team.id, "group_users", member.id);
        String userId = member.str("user_id");
        CoreStore.Node g = store.findItem(userId, "groups", "id", team.id);
        if (g != null) {
            store.removeAndPush(userId, "groups", g.id);
        }
        refreshTeam(store, team);
    }

    /** Null when the caller may act on the team (a member; an owner when ownerOnly), else the error. */
    private static JSONObject checkTeam(CoreCall c, CoreStore.Node team, boolean ownerOnly) {
        if (c.userId() == null) {
            return c.error(401, "not signed in");
        }
        if (team == null) {
            return c.error(404, "no such team");
        }
        CoreStore.Node mine = teamMember(c.store, team, c.userId());
        if (mine == null || (ownerOnly && !mine.bool("is_owner"))) {
            return c.error(403, ownerOnly ? "not a team owner" : "not a team member");
        }
        return null;
    }

    /** A handler for the team named by the data key (null: the object id), when checkTeam allows. */
    private static MxBinderSdkImpl.Handler onTeam(final String key, final boolean ownerOnly, final ItemHandler h) {
        return c -> {
            CoreStore.Node team = c.store.object(key == null ? c.objectId : c.str(key), "team");
            JSONObject err = checkTeam(c, team, ownerOnly);
            return err != null ? err : h.handle(c, team);
        };
    }

    private static void installTeams() {
        handle("CREATE_TEAM", AccountArea.signedIn((c, me) -> {
            if (c.str("name") == null) {
                return c.error(400, "no name");
            }
            CoreStore.Node team = c.store.createObject(c.store.newId("T"), "team");
            team.props.put("name", c.str("name"));
            team.props.put("created_time", c.store.now());
            addToTeam(c.store, team, me, true);
            CoreStore.Node g = c.store.findItem(me.id, "groups", "id", team.id);
            return c.ok("team_id", g.id, "id", team.id);
        }));
        handle("SUBSCRIBE_GROUP", onTeam(null, false, (c, team) -> {
            c.follow(team.id, CoreStore.EVENTS);
            return c.ok("id", team.id);
        }));
        handle("UNSUBSCRIBE_GROUP", c -> c.ok());
        handle("UPDATE_TEAM", onTeam(null, true, (c, team) -> {
            if (c.str("name") == null) {
                return c.error(400, "no name");
            }
            team.props.put("name", c.str("name"));
            refreshTeam(c.store, team);
            c.store.event(team.id, "GROUP_UPDATED", null);
            return c.ok("id", team.id);
        }));
        handle("DELETE_TEAM", onTeam("object_id", true, (c, team) -> {
            for (CoreStore.Node m : c.store.items(team.id, "group_users", null)) {
                removeFromTeam(c.store, team, m);
            }
            c.store.event(team.id, "GROUP_DELETED", null);
            c.store.removeObject(team.id);
            return c.ok("id", team.id);
        }));
        handle("LEAVE_TEAM", onTeam("object_id", false, (c, team) -> {
            removeFromTeam(c.store, team, teamMember(c.store, team, c.userId()));
            if (c.store.items(team.id, "group_users", null).isEmpty()) {
                c.store.removeObject(team.id);
            }
            return c.ok("id", team.id);
        }));
        // GROUP_ADD_MEMBER on a team adds its members; on anything else it is the org's invitation.
        final MxBinderSdkImpl.Handler orgAdd = MxBinderSdkImpl.handler("GROUP_ADD_MEMBER");
        handle("GROUP_ADD_MEMBER", c -> {
            CoreStore.Node team = c.store.object(c.objectId, "team");
            if (team == null) {
                return orgAdd == null ? c.error(404, "no such team") : orgAdd.handle(c);
            }
            JSONObject err = checkTeam(c, team, false);
            if (err != null) {
                return err;
            }
            List<CoreStore.Node> users = new ArrayList<CoreStore.Node>();
            for (String id : c.strings("user_ids")) {
                CoreStore.Node u = c.store.object(id, "user");
                if (u == null) {
                    return c.error(404, "unknown user " + id);
                }
                users.add(u);
            }
            for (String email : c.strings("emails")) {
                users.add(AccountArea.userByEmail(c.store, email));
            }
            int count = 0;
            for (CoreStore.Node u : users) {
                if (teamMember(c.store, team, u.id) == null) {
                    addToTeam(c.store, team, u, false);
                    count++;
                }
            }
            return c.ok("count", count);
        });
        handle("GROUP_REMOVE_MEMBER", onTeam(null, true, (c, team) -> {
            CoreStore.Node m = c.store.item(team.id, c.str("member_id"));
            if (m == null) {
                return c.error(404, "no member " + c.str("member_id"));
            }
            removeFromTeam(c.store, team, m);
            return c.ok("id", m.id);
        }));
        handle("GROUP_ASSIGN_OWNER", onTeam(null, true, (c, team) -> {
            CoreStore.Node m = c.store.item(team.id, c.itemId);
            if (m == null) {
                return c.error(404, "no member " + c.itemId);
            }
            m.props.put("is_owner", true);
            c.store.push(team.id, "group_users", m.id, "UPDATE");
            refreshTeam(c.store, team);
            c.store.event(team.id, "GROUP_OWNER_CHANGED", props("owner", m.id));
            return c.ok("id", m.id);
        }));
    }

    // ---- categories and call logs ----

    private static List<CoreStore.Node> categoriesInOrder(CoreStore store, String userId) {
        List<CoreStore.Node> cats = store.items(userId, "categories", null);
        Collections.sort(cats, new Comparator<CoreStore.Node>() {
            @Override
            public int compare(CoreStore.Node a, CoreStore.Node b) {
                return Long.compare(CoreStore.toLong(a.props.get("sequence")), CoreStore.toLong(b.props.get("sequence")));
            }
        });
        return cats;
    }

    /** The subscription asks for boards_count, so each change carries it. */
    private static void pushCategory(CoreStore store, String userId, CoreStore.Node cat, String operation) {
        store.push(userId, "categories", cat.id, operation, props("boards_count", cat.props.get("boards_count")));
    }

    private static void countBoards(CoreStore store, String userId, String categoryId) {
        CoreStore.Node cat = categoryId == null ? null : store.item(userId, categoryId);
        if (cat != null) {
            cat.props.put("boards_count", (long) store.items(userId, "boards", categoryId).size());
            pushCategory(store, userId, cat, "UPDATE");
        }
    }

    private static void installCategoriesAndCallLogs() {
        handle("CREATE_CATEGORY", AccountArea.signedIn((c, me) -> {
            if (c.str("category_name") == null) {
                return c.error(400, "no name");
            }
            List<CoreStore.Node> cats = categoriesInOrder(c.store, me.id);
            long next = cats.isEmpty() ? 1 : CoreStore.toLong(cats.get(cats.size() - 1).props.get("sequence")) + 1;
            CoreStore.Node cat = c.store.addItem(me.id, "categories", null, props("name", c.str("category_name"),
                    "sequence", next, "boards_count", 0L, "category_type", CATEGORY_TYPE_USER));
            pushCategory(c.store, me.id, cat, "ADD");
            return c.ok("category_id", cat.id, "id", cat.id);
        }));
        handle("UPDATE_CATEGORY", c -> {
            CoreStore.Node cat = c.userId() == null ? null : c.store.item(c.userId(), c.itemId);
            if (cat == null || !"categories".equals(cat.list)) {
                return c.error(404, "no category " + c.itemId);
            }
            if (c.str("category_name") == null) {
                return c.error(400, "no name");
            }
            cat.props.put("name", c.str("category_name"));
            pushCategory(c.store, c.userId(), cat, "UPDATE");
            return c.ok("id", cat.id);
        });
        handle("ASSIGN_BOARD_TO_CATEGORY", c -> {
            String me = c.userId();
            CoreStore.Node ub = me == null ? null : c.store.item(me, c.itemId);
            CoreStore.Node cat = me == null ? null : c.store.item(me, c.str("category_id"));
            if (ub == null || !"boards".equals(ub.list) || cat == null || !"categories".equals(cat.list)) {
                return c.error(404, "no such binder or category");
            }
            String old = ub.parent;
            ub.parent = cat.id;
            c.store.push(me, "boards", ub.id, "UPDATE");
            countBoards(c.store, me, old);
            countBoards(c.store, me, cat.id);
            return c.ok("id", ub.id);
        });
        handle("USER_REORDER_CATEGORY", c -> {
            String me = c.userId();
            if (me == null) {
                return c.error(401, "not signed in");
            }
            List<CoreStore.Node> cats = categoriesInOrder(c.store, me);
            CoreStore.Node src = c.store.item(me, c.str("src_category"));
            CoreStore.Node before = c.str("before_category") == null ? null : c.store.item(me, c.str("before_category"));
            if (!cats.contains(src) || (c.str("before_category") != null && !cats.contains(before))) {
                return c.error(404, "no such category");
            }
            cats.remove(src);
            // before_category names the category the moved one follows; none: it goes first.
            cats.add(before == null ? 0 : cats.indexOf(before) + 1, src);
            for (int i = 0; i < cats.size(); i++) {
                CoreStore.Node cat = cats.get(i);
                if (CoreStore.toLong(cat.props.get("sequence")) != i + 1) {
                    cat.props.put("sequence", (long) (i + 1));
                    pushCategory(c.store, me, cat, "UPDATE");
                }
            }
            return c.ok();
        });
        handle("USER_CREATE_CALL_LOG", c -> {
            String owner = c.objectOrUser();
            if (c.userId() == null || c.store.object(owner, "user") == null) {
                return c.error(404, "no such user");
            }
            long now = c.store.now();
            CoreStore.Node log = c.store.addItem(owner, "call_logs", null, props("type", c.num("call_type"),
                    "status", c.num("call_status"), "client_type", c.num("call_client_type"),
                    "board_id", c.str("board_id"), "session_key", c.str("session_key"),
                    "peer_user_id", c.str("peer_user_id"), "peer_client_type", c.num("peer_client_type"),
                    "peer_sip_address", c.str("peer_sip_address"), "start_time", now));
            log.props.put("call_id", "CALL-" + log.id);
            log.props.put("sequence", CoreStore.toLong(log.id.replaceAll("\\D", "")));
            c.store.push(owner, "call_logs", log.id, "ADD");
            return c.ok("call_log_id", log.id, "id", log.id);
        });
        handle("USER_UPDATE_CALL_LOG", c -> {
            String owner = c.objectOrUser();
            CoreStore.Node log = c.store.item(owner, c.itemId);
            if (log == null || !"call_logs".equals(log.list)) {
                return c.error(404, "no call log " + c.itemId);
            }
            long status = c.num("call_status");
            log.props.put("status", status);
            if (c.str("board_id") != null) {
                log.props.put("board_id", c.str("board_id"));
            }
            if (c.str("session_key") != null) {
                log.props.put("session_key", c.str("session_key"));
            }
            long now = c.store.now();
            log.props.put("updated_time", now);
            if (status >= 200 && status <= 240) {
                log.props.put("end_time", now);
            }
            c.store.push(owner, "call_logs", log.id, "UPDATE");
            return c.ok("id", log.id);
        });
    }

    // ---- the org directory and group binders ----

    private static boolean inUnit(CoreStore store, String orgId, List<String> units, String unitId, boolean recursively) {
        for (String u : units) {
            for (String at = u; at != null; ) {
                if (at.equals(unitId)) {
                    return true;
                }
                if (!recursively) {
                    break;
                }
                CoreStore.Node unit = store.item(orgId, at);
                at = unit == null ? null : unit.parent;
            }
        }
        return false;
    }

    private static List<String> units(String orgId, CoreStore.Node member) {
        return relay().getPropertyStringArrayValue(orgId, member.id, "user_all_units");
    }

    private static JSONObject checkOrg(CoreCall c) {
        CoreStore.Node me = c.user();
        if (me == null) {
            return c.error(401, "not signed in");
        }
        if (c.store.object(c.objectId, "org") == null || !c.objectId.equals(me.str("group_id"))) {
            return c.error(403, "not a member of org " + c.objectId);
        }
        return null;
    }

    /** A new feed in a group binder: the followers of its org's "boards" hear GROUP_BOARD_UPDATE. */
    static void groupBoardUpdated(CoreStore store, String boardId) {
        for (CoreStore.Node org : store.objects("org")) {
            for (CoreStore.Node binder : store.items(org.id, "boards", null)) {
                if (boardId.equals(binder.str("board_id")) || boardId.equals(binder.str("inner_board_id"))) {
                    store.event(org.id, "boards", "GROUP_BOARD_UPDATE", props("group_board_id", binder.id));
                }
            }
        }
    }

    private static void installOrg() {
        // The signed-in user's profile reads its org as org_id; the server keeps it as group_id.
        MxBinderSdkImpl.compute("org_id", (session, object, item) ->
                item == null && "user".equals(object.props.get("kind")) ? object.props.get("group_id") : null);
        // An org's units under the one named by item_id; with none named, its root units.
        CoreGeneric.VIEWS.put("org_units", c -> {
            List<CoreStore.Node> units = new ArrayList<CoreStore.Node>();
            for (CoreStore.Node unit : c.store.items(c.objectOrUser(), "org_units", c.itemId)) {
                if (c.itemId != null || unit.parent == null) {
                    units.add(unit);
                }
            }
            return c.okList("org_units", units);
        });
        handle("SEARCH_ORG_MEMBER", c -> {
            JSONObject err = checkOrg(c);
            if (err != null) {
                return err;
            }
            List<CoreStore.Node> found = new ArrayList<CoreStore.Node>();
            for (CoreStore.Node m : c.store.items(c.objectId, "members", null)) {
                if ("invited".equals(m.str("status")) || !matchesPerson(c.store, m, c.str("keyword"))) {
                    continue;
                }
                if (c.itemId == null || inUnit(c.store, c.objectId, units(c.objectId, m), c.itemId, c.bool("recursively"))) {
                    found.add(m);
                }
            }
            int from = (int) Math.min(found.size(), c.num("start"));
            int limit = c.num("limit") > 0 ? (int) c.num("limit") : found.size();
            return c.okList("group_users", new ArrayList<CoreStore.Node>(found.subList(from, Math.min(found.size(), from + limit))));
        });
        handle("SEARCH_ORG_UNIT", c -> {
            JSONObject err = checkOrg(c);
            if (err != null) {
                return err;
            }
            List<CoreStore.Node> found = new ArrayList<CoreStore.Node>();
            for (CoreStore.Node unit : c.store.items(c.objectId, "org_units", null)) {
                boolean under = c.itemId == null || (!unit.id.equals(c.itemId)
                        && inUnit(c.store, c.objectId, Collections.singletonList(unit.id), c.itemId, true));
                if (under && (c.str("keyword") == null || contains(unit.str("name"), c.str("keyword")))) {
                    found.add(unit);
                }
            }
            return c.okList("org_units", found);
        });
        MxBinderSdkImpl.Handler integration = c -> {
            JSONObject err = checkOrg(c);
            if (err != null) {
                return err;
            }
            CoreStore.Node binder = null;
            for (CoreStore.Node b : c.store.items(c.objectId, "boards", null)) {
                if (CoreStore.toLong(b.props.get("group_board_sequence")) == c.num("integration_sequence")) {
                    binder = b;
                }
            }
            if (binder == null) {
                return c.error(404, "no group binder " + c.num("integration_sequence"));
            }
            binder.props.put("has_subscribe", "add_integration".equals(c.type));
            c.store.push(c.objectId, "boards", binder.id, "UPDATE");
            return c.ok("id", binder.id);
        };
        handle("add_integration", integration);
        handle("remove_integration", integration);
    }

    // ---- favorites and mentions ----

    /**
     * Adds to the user's list (favorites, mentionmes) an item for the binder's feed, with an inner
     * binder of the same id whose last_feed is a copy of the feed, next to the comment it names.
     */
    private static void addInner(CoreStore store, String userId, String list, String boardId, CoreStore.Node feed,
                                 Object... extra) {
        Map<String, Object> p = props(extra);
        p.put("board_id", boardId);
        p.put("feed_id", feed.id);
        CoreStore.Node item = store.addItem(userId, list, null, p);
        CoreStore.Node inner = store.createObject(item.id, "inner_board");
        inner.props.put("board_id", boardId);
        inner.props.put("last_feed", feed.id);
        CoreStore.Node copy = new CoreStore.Node(feed.id, "feeds");
        copy.props.putAll(feed.props);
        copy.props.put("board_id", boardId);
        inner.items.put(feed.id, copy);
        for (String ref : new String[]{"board_comment", "page_comment", "page_position_comment"}) {
            CoreStore.Node comment = store.item(boardId, feed.str(ref));
            if (comment != null) {
                inner.items.put(comment.id, comment);
            }
        }
        store.push(userId, list, item.id, "ADD");
    }

    private static void addFavorite(CoreStore store, String userId, String boardId, CoreStore.Node feed) {
        for (CoreStore.Node f : store.items(userId, "favorites", null)) {
            if (boardId.equals(f.str("board_id")) && feed.id.equals(f.str("feed_id"))) {
                return;
            }
        }
        addInner(store, userId, "favorites", boardId, feed);
    }

    /** Gives each new mention of a binder (its "mentionmes") an item in the mentioned user's list. */
    private static void mirrorMentions(CoreStore store) {
        for (CoreStore.Node board : store.objects("board")) {
            for (CoreStore.Node m : store.items(board.id, "mentionmes", null)) {
                CoreStore.Node feed = store.item(board.id, m.str("feed"));
                String user = m.str("mentioned_user");
                if (!m.bool("#mirrored") && feed != null && store.object(user, "user") != null) {
                    m.props.put("#mirrored", true);
                    addInner(store, user, "mentionmes", board.id, feed, "mention_id", m.id);
                }
            }
        }
    }

    /** Removes an item addInner made, with its inner binder. */
    private static void removeInner(CoreStore store, String userId, CoreStore.Node item) {
        store.removeItem(userId, item.id);
        store.removeObject(item.id);
        store.push(userId, item.list, item.id, "DELETE");
    }

    /** Removes a user's mention, the binder's copy included. */
    private static void removeMention(CoreStore store, String userId, CoreStore.Node mine) {
        String boardId = mine.str("board_id");
        if (store.item(boardId, mine.str("mention_id")) != null) {
            store.removeAndPush(boardId, "mentionmes", mine.str("mention_id"));
        }
        removeInner(store, userId, mine);
    }

    private static void installFavoritesAndMentions() {
        final MxBinderSdkImpl.Handler setFavorite = MxBinderSdkImpl.handler("FEED_SET_FAVORITE");
        final MxBinderSdkImpl.Handler removeFavorite = MxBinderSdkImpl.handler("FEED_REMOVE_FAVORITE");
        if (setFavorite != null) {
            handle("FEED_SET_FAVORITE", c -> {
                JSONObject reply = setFavorite.handle(c);
                CoreStore.Node feed = c.store.item(c.objectId, c.itemId);
                if (CoreCall.succeeded(reply) && c.userId() != null && feed != null) {
                    addFavorite(c.store, c.userId(), c.objectId, feed);
                }
                return reply;
            });
        }
        if (removeFavorite != null) {
            handle("FEED_REMOVE_FAVORITE", c -> {
                // A favorite's feed names its inner binder; the feed itself is in the binder.
                CoreStore.Node inner = c.store.object(c.objectId, "inner_board");
                CoreCall call = c;
                if (inner != null) {
                    JSONObject req = new JSONObject();
                    CoreCall.put(req, "type", c.type);
                    CoreCall.put(req, "request_id", c.requestId);
                    CoreCall.put(req, "object_id", inner.str("board_id"));
                    CoreCall.put(req, "item_id", c.itemId);
                    call = new CoreCall(c.session, req, false, null);
                }
                JSONObject reply = removeFavorite.handle(call);
                if (CoreCall.succeeded(reply) && c.userId() != null) {
                    for (CoreStore.Node f : c.store.items(c.userId(), "favorites", null)) {
                        if (String.valueOf(call.objectId).equals(f.str("board_id")) && String.valueOf(c.itemId).equals(f.str("feed_id"))) {
                            removeInner(c.store, c.userId(), f);
                        }
                    }
                }
                return reply;
            });
        }
        handle("USER_REMOVE_FAVORITES", c -> {
            if (c.userId() == null) {
                return c.error(401, "not signed in");
            }
            for (CoreStore.Node f : c.store.items(c.userId(), "favorites", null)) {
                CoreStore.Node feed = c.store.item(f.str("board_id"), f.str("feed_id"));
                if (feed != null) {
                    feed.props.put("is_favorite", false);
                    c.store.push(f.str("board_id"), "feeds", feed.id, "UPDATE");
                }
                removeInner(c.store, c.userId(), f);
            }
            return c.ok();
        });
        // Comments that mention someone also reach the mentioned users' own lists.
        for (String type : new String[]{"CREATE_COMMENT", "UPLOAD_COMMENT", "CREATE_INSTANT_COMMENT",
                "CREATE_PAGE_COMMENT", "UPLOAD_PAGE_COMMENT"}) {
            final MxBinderSdkImpl.Handler comment = MxBinderSdkImpl.handler(type);
            if (comment != null) {
                handle(type, c -> {
                    JSONObject reply = comment.handle(c);
                    mirrorMentions(c.store);
                    return reply;
                });
            }
        }
        final MxBinderSdkImpl.Handler removeOne = MxBinderSdkImpl.handler("USER_REMOVE_MENTIONME");
        handle("USER_REMOVE_MENTIONME", c -> {
            // mention_board_id names a mention's inner binder, or (removing them all) a binder.
            CoreStore.Node mine = c.userId() == null ? null : c.store.item(c.userId(), c.str("mention_board_id"));
            if (mine != null && "mentionmes".equals(mine.list)) {
                removeMention(c.store, c.userId(), mine);
                return c.ok();
            }
            JSONObject reply = removeOne == null ? c.error(404, "no mention") : removeOne.handle(c);
            for (CoreStore.Node m : c.userId() == null ? new ArrayList<CoreStore.Node>()
                    : c.store.items(c.userId(), "mentionmes", null)) {
                if (m.str("board_id").equals(c.str("mention_board_id"))) {
                    removeInner(c.store, c.userId(), m);
                }
            }
            return reply;
        });
        handle("USER_REMOVE_MENTIONMES", c -> {
            if (c.userId() == null) {
                return c.error(401, "not signed in");
            }
            for (CoreStore.Node m : c.store.items(c.userId(), "mentionmes", null)) {
                removeMention(c.store, c.userId(), m);
            }
            return c.ok();
        });
    }

    // ---- meet join status, audit log, agents ----

    private static JSONObject asJson(CoreStore.Node node) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : node.props.entrySet()) {
            if (!e.getKey().startsWith("#")) {
                json.put(e.getKey(), JSONObject.wrap(e.getValue()));
            }
        }
        json.put("id", node.id);
        return json;
    }

    /** The agent an item of the user's agents tree belongs to. */
    private static CoreStore.Node agentOf(CoreStore store, String owner, CoreStore.Node node) {
        while (node != null && !"agents".equals(node.list)) {
            node = "entries".equals(node.list) ? store.item(owner, node.parent) : null;
        }
        return node;
    }

    private static void installMeetAuditAgents() {
        handle("SUBSCRIBE_MEET_JOIN_STATUS", c -> {
            CoreStore.Node board = MeetArea.byKey(c);
            if (board == null) {
                return c.error(404, "no meet " + c.str("meet_key"));
            }
            c.follow(board.id, "rosters");
            c.follow(board.id, CoreStore.EVENTS);
            return c.ok("board_id", board.id);
        });
        handle("UNSUBSCRIBE_MEET_JOIN_STATUS", c -> c.ok());
        handle("SUBSCRIBE_USER_AUDIT_LOG", c -> {
            final String owner = c.objectOrUser();
            if (c.userId() == null || c.store.object(owner, "user") == null) {
                return c.error(404, "no such user");
            }
            if (c.subscribe && c.requestId != null) {
                // Each new entry of the user's audit_logs goes to the subscriber as {audit_log: {...}}.
                final MxBinderSdkImpl session = c.session;
                final String requestId = c.requestId;
                relay().registerSubscribeListener("audit-" + requestId, new MxBinderSdk.OnSubscribeListener() {
                    @Override
                    public void onExecute(JsonResponse response, String id) {
                    }

                    @Override
                    public void onResponse(JsonResponse response, String id) {
                        List<JsonResponseData> changes = response.getDatas().datasWithKey("audit_logs");
                        for (JsonResponseData change : changes == null ? new ArrayList<JsonResponseData>() : changes) {
                            CoreStore.Node entry = CoreStore.get().item(owner, change.stringValueWithKey("id"));
                            if (entry != null && "ADD".equals(change.stringValueWithKey("operation"))) {
                                JSONObject data = new JSONObject();
                                try {
                                    data.put("audit_log", asJson(entry));
                                } catch (JSONException ignored) {
                                }
                                CoreStore.get().pushTo(session, requestId, data);
                            }
                        }
                    }
                });
                c.store.subscribe(relay(), "audit-" + requestId, owner, "audit_logs", null);
            }
            return c.ok();
        });
        handle("UNSUBSCRIBE_USER_AUDIT_LOG", c -> {
            if (c.requestId != null) {
                relay().unregisterSubscribeListener("audit-" + c.requestId);
            }
            return c.ok();
        });
        handle("AGENT_REQUEST_LIST_FOLDER", c -> {
            String owner = c.objectOrUser();
            CoreStore.Node folder = c.store.item(owner, c.itemId);
            CoreStore.Node agent = agentOf(c.store, owner, folder);
            if (agent == null || !owner.equals(c.userId())) {
                return c.error(404, "no agent folder " + c.itemId);
            }
            if (agent.bool("is_offline")) {
                return c.error(503, "agent offline");
            }
            return c.okList("entries", c.store.items(owner, "entries", folder.id));
        });
        handle("AGENT_REQUEST_SET_PASSCODE", c -> {
            String owner = c.objectOrUser();
            CoreStore.Node agent = c.store.item(owner, c.itemId);
            if (agent == null || !"agents".equals(agent.list) || !owner.equals(c.userId())) {
                return c.error(404, "no agent " + c.itemId);
            }
            agent.props.put("#passcode", c.str("passcode"));
            agent.props.put("has_passcode", c.str("passcode") != null);
            c.store.push(owner, "agents", agent.id, "UPDATE");
            return c.ok("id", agent.id);
        });
        handle("AGENT_REQUEST_UPLOAD_RESOURCE", c -> {
            String owner = c.objectOrUser();
            CoreStore.Node agent = c.store.item(owner, c.itemId);
            CoreStore.Node entry = c.store.item(owner, c.str("entry_id"));
            CoreStore.Node board = c.store.object(c.str("board_id"), "board");
            if (agent == null || !owner.equals(c.userId()) || entry == null || agentOf(c.store, owner, entry) != agent) {
                return c.error(404, "no such agent entry");
            }
            if (board == null || BoardArea.access(c, board) < BoardArea.EDITOR) {
                return c.error(403, "cannot add files to binder " + c.str("board_id"));
            }
            CoreStore.Node file = c.store.addAndPush(board.id, "files", null,
                    props("name", entry.str("name"), "creator", c.userId()));
            return c.ok("file_id", file.id);
        });
    }
}
