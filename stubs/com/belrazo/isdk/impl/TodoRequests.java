package com.belrazo.isdk.impl;

import static com.belrazo.isdk.impl.MxBinderSdkImpl.compute;
import static com.belrazo.isdk.impl.MxBinderSdkImpl.handle;

import com.belrazo.isdk.impl.MxBinderSdkImpl.ItemHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): a
 * binder's todos, flows and transactions.
 * <ul>
 * <li>List "todos" of the binder holds the old todos (todo_type old_todo) and the flows
 * (pure_flow_todo, flow_todo; flow_is_todo tells a flow that is a todo). RETRIEVE_LIST todos lists
 * the todos among them by order_number.</li>
 * <li>Children, listed and followed per parent item: "todo_comments", "todo_references" (of a
 * todo), "flow_comments", "references", "checklists" (of a flow), "checklist_tasks" (of a
 * checklist), "steps", "transaction_references" (of a transaction), "action_logs" (of a step).
 * A reference names one file or page; "reference_files" lists it. "activities" and
 * "todo_activities" list the binder's feeds about the flow or todo.</li>
 * <li>Each member's user object holds a "user_flows" item per flow of the binder
 * ({user_flow_flow, user_flow_board, is_todo, is_bookmarked}).</li>
 * <li>SUBSCRIBE_BOARD_TODO / SUBSCRIBE_BOARD_FLOW follow the item's events (TODO_UPDATED,
 * FLOW_UPDATED...). Transactions come from other clients: tests seed them with their steps
 * (list "steps", parent the transaction, {assignee: member id, order_number, status, actions:
 * JSON text of [{id, ...}]}).</li>
 * </ul>
 */
final class TodoRequests {

    static final String OLD_TODO = "old_todo";
    static final String PURE_FLOW_TODO = "pure_flow_todo";
    static final String FLOW_TODO = "flow_todo";

    // Feed types as the callers' Constants name them.
    static final int FEED_TODO_CREATE = 600;
    static final int FEED_TODO_UPDATE = 602;
    static final int FEED_TODO_ASSIGN = 604;
    static final int FEED_TODO_COMMENT = 605;
    static final int FEED_TODO_ATTACHMENT = 606;
    static final int FEED_TODO_DUE_DATE = 607;
    static final int FEED_TODO_COMPLETE = 608;
    static final int FEED_TODO_REOPEN = 609;
    static final int FEED_FLOW_DUE_DATE = 622;
    static final int FEED_FLOW_ASSIGN = 624;
    static final int FEED_FLOW_COMPLETE = 625;
    static final int FEED_FLOW_REOPEN = 626;
    static final int FEED_PURE_FLOW_COMMENT = 637;
    static final int FEED_PURE_FLOW_ATTACHMENT = 647;
    static final int FEED_PURE_FLOW_CHECKLIST_CREATE = 657;
    static final int FEED_PURE_FLOW_SUBTASK_CREATE = 687;
    static final int FEED_PURE_FLOW_SUBTASK_UPDATE = 697;

    /** Step and transaction states: due, done (0 is waiting). */
    static final int STEP_DUE = 10;
    static final int STEP_DONE = 20;

    private TodoRequests() {
    }

    // ---- helpers ----

    private static boolean isFlow(CoreStore.Node n) {
        String t = n.str("todo_type");
        return PURE_FLOW_TODO.equals(t) || FLOW_TODO.equals(t);
    }

    /** Where changes of an item are pushed: its parent item for children, else the binder. */
    private static String scope(CoreCall c, CoreStore.Node n) {
        return n.parent != null ? n.parent : c.objectId;
    }

    private static void changed(CoreCall c, CoreStore.Node n, String operation) {
        if (!"DELETE".equals(operation)) {
            n.props.put("updated_time", c.store.now());
        }
        c.store.push(scope(c, n), n.list, n.id, operation);
    }

    /** A todo or flow changed: pushes UPDATE to "todos", its event, and its users' flow items. */
    private static void todoChanged(CoreCall c, CoreStore.Node todo, String event) {
        changed(c, todo, "UPDATE");
        c.store.event(todo.id, event != null ? event : isFlow(todo) ? "FLOW_UPDATED" : "TODO_UPDATED", null);
        if (isFlow(todo)) {
            for (CoreStore.Node uf : userFlows(c, todo.id)) {
                uf.props.put("is_todo", todo.bool("flow_is_todo"));
                uf.props.put("timestamp", c.store.now());
                c.store.push(uf.str("#user"), "user_flows", uf.id, "UPDATE");
            }
        }
    }

    private static CoreStore.Node addChild(CoreCall c, String list, CoreStore.Node parent, Map<String, Object> p) {
        CoreStore.Node n = c.store.addItem(c.objectId, list, parent.id, p);
        changed(c, n, "ADD");
        return n;
    }

    private static void removeTree(CoreCall c, CoreStore.Node n) {
        CoreStore.Node obj = c.store.object(c.objectId);
        for (CoreStore.Node child : new ArrayList<CoreStore.Node>(obj.items.values())) {
            if (n.id.equals(child.parent)) {
                removeTree(c, child);
            }
        }
        c.store.removeItem(c.objectId, n.id);
        changed(c, n, "DELETE");
    }

    private static void addId(CoreStore.Node n, String key, String id) {
        JSONArray a = n.props.get(key) instanceof JSONArray ? (JSONArray) n.props.get(key) : new JSONArray();
        a.put(id);
        n.props.put(key, a);
    }

    private static void removeId(CoreStore.Node n, String key, String id) {
        if (n.props.get(key) instanceof JSONArray) {
            JSONArray a = (JSONArray) n.props.get(key);
            JSONArray b = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                if (!id.equals(a.optString(i))) {
                    b.put(a.optString(i));
                }
            }
            n.props.put(key, b);
        }
    }

    private static void count(CoreStore.Node n, String key, int delta) {
        n.props.put(key, Math.max(0, CoreStore.toLong(n.props.get(key)) + delta));
    }

    /** Posts a feed about the todo or flow and adds it to the item's activities. */
    private static void feed(CoreCall c, CoreStore.Node todo, int type, Object... keyValues) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put(isFlow(todo) ? "flow" : "todo", todo.id);
        p.put("is_todo_feed", !isFlow(todo));
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            p.put((String) keyValues[i], keyValues[i + 1]);
        }
        CoreStore.Node f = ContentArea.addFeed(c, c.objectId, type, p);
        c.store.push(todo.id, isFlow(todo) ? "activities" : "todo_activities", f.id, "ADD");
    }

    private static double order(CoreStore.Node n) {
        try {
            return Double.parseDouble(n.str("order_number"));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static List<CoreStore.Node> todosByOrder(CoreCall c, String boardId) {
        List<CoreStore.Node> todos = c.store.items(boardId, "todos", null);
        Collections.sort(todos, new Comparator<CoreStore.Node>() {
            @Override
            public int compare(CoreStore.Node a, CoreStore.Node b) {
                return Double.compare(order(a), order(b));
            }
        });
        return todos;
    }

    /** A new todo or flow in the caller's binder (c.objectId). */
    private static CoreStore.Node newTodo(CoreCall c, String type, Map<String, Object> props) {
        CoreStore.Node board = c.store.object(c.objectId);
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("todo_type", type);
        p.put("creator", ContentArea.actor(c, c.objectId));
        p.put("board_id", c.objectId);
        p.put("binder_id", c.objectId);
        p.put("sequence", ContentArea.nextSequence(board, "#todo_sequence"));
        p.put("order_number", String.valueOf(c.store.items(c.objectId, "todos", null).size() + 1));
        p.put("is_completed", false);
        p.put("is_complete", false);
        p.put("is_open", true);
        p.put("is_server_todo", true);
        if (props != null) {
            p.putAll(props);
        }
        CoreStore.Node todo = c.store.addItem(c.objectId, "todos", null, p);
        changed(c, todo, "ADD");
        if (isFlow(todo)) {
            for (CoreStore.Node m : c.store.items(c.objectId, "users", null)) {
                Map<String, Object> uf = new LinkedHashMap<String, Object>();
                uf.put("user_flow_flow", todo.id);
                uf.put("user_flow_board", board.id);
                uf.put("user_flow_board_id", board.id);
                uf.put("is_todo", todo.bool("flow_is_todo"));
                uf.put("is_bookmarked", false);
                uf.put("timestamp", c.store.now());
                uf.put("#user", m.str("user_id"));
                c.store.addAndPush(m.str("user_id"), "user_flows", null, uf);
            }
        }
        return todo;
    }

    /** The "user_flows" items of every member for the flow. */
    private static List<CoreStore.Node> userFlows(CoreCall c, String flowId) {
        List<CoreStore.Node> result = new ArrayList<CoreStore.Node>();
        for (CoreStore.Node u : c.store.objects("user")) {
            CoreStore.Node uf = c.store.findItem(u.id, "user_flows", "user_flow_flow", flowId);
            if (uf != null) {
                result.add(uf);
            }
        }
        return result;
    }

    private static void setCompleted(CoreStore.Node todo, boolean completed) {
        todo.props.put("is_completed", completed);
        todo.props.put("is_complete", completed);
        todo.props.put("is_open", !completed);
    }

    /** has_references: whether the todo or flow holds any reference in the list. */
    private static void setHasReferences(CoreStore.Node parent, String list) {
        parent.props.put("has_references", parent.props.get(list) instanceof JSONArray
                && ((JSONArray) parent.props.get(list)).length() > 0);
    }

    /** Adds references to the files and pages the request names, under the todo or flow. */
    private static List<String> addReferences(CoreCall c, CoreStore.Node parent, String list) {
        List<String> ids = new ArrayList<String>();
        for (String key : new String[]{"files", "pages"}) {
            for (String id : c.strings(key)) {
                Map<String, Object> p = new LinkedHashMap<String, Object>();
                p.put("files".equals(key) ? "file" : "page", id);
                p.put("creator", ContentArea.actor(c, c.objectId));
                CoreStore.Node ref = addChild(c, list, parent, p);
                addId(parent, list, ref.id);
                ids.add(ref.id);
            }
        }
        setHasReferences(parent, list);
        return ids;
    }

    private static void deleteReferences(CoreCall c, CoreStore.Node parent, String list, List<String> ids) {
        for (String id : ids) {
            CoreStore.Node ref = ContentArea.itemIn(c, id, list);
            if (ref != null && parent.id.equals(ref.parent)) {
                removeTree(c, ref);
                removeId(parent, list, id);
            }
        }
        setHasReferences(parent, list);
    }

    /** A comment on a todo or flow from the request's text and media. */
    private static Map<String, Object> commentProps(CoreCall c) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        ContentArea.messageProps(c, p, "text", "rich_text");
        p.put("actor", ContentArea.actor(c, c.objectId));
        p.put("binder_id", c.objectId);
        p.put("is_server_comment", true);
        if (c.str("path") != null) {
            ContentArea.mediaProps(c, p);
        }
        return p;
    }

    /** The open todos of the binder whose property names the reader's member; null off a binder. */
    private static JSONArray myTodos(MxBinderSdkImpl session, CoreStore.Node board, CoreStore.Node item, String property) {
        if (item != null || !"board".equals(board.props.get("kind")) || session.getUserId() == null) {
            return null;
        }
        CoreStore.Node me = BoardArea.member(CoreStore.get(), board.id, session.getUserId());
        JSONArray ids = new JSONArray();
        for (CoreStore.Node t : CoreStore.get().items(board.id, "todos", null)) {
            if (me != null && me.id.equals(t.str(property)) && !t.bool("is_completed")
                    && (!isFlow(t) || t.bool("flow_is_todo"))) {
                ids.put(t.id);
            }
        }
        return ids;
    }

    /** A handler for a request whose item (item_id, else the data key) is in the list. */
    private static MxBinderSdkImpl.Handler on(final String list, final String dataKey, final ItemHandler h) {
        return new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) throws JSONException {
                JSONObject err = BoardArea.memberError(c, c.objectId);
                if (err != null) {
                    return err;
                }
                String id = dataKey != null && c.str(dataKey) != null ? c.str(dataKey) : c.itemId;
                CoreStore.Node n = ContentArea.itemIn(c, id, list);
                if (n == null) {
                    return c.error(404, "no item " + id + " in " + list);
                }
                return h.handle(c, n);
            }
        };
    }

    /** A list of a parent's children, followed under the parent. */
    private static void childView(final String list) {
        CoreGeneric.VIEWS.put(list, new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) throws JSONException {
                String owner = c.objectOrUser();
                if (owner == null || c.store.object(owner) == null) {
                    return c.error(404, "no object " + owner);
                }
                List<CoreStore.Node> items = new ArrayList<CoreStore.Node>();
                for (CoreStore.Node n : c.store.items(owner, list, c.itemId)) {
                    if (CoreGeneric.passes(n, c.filters)) {
                        items.add(n);
                    }
                }
                c.follow(c.itemId != null ? c.itemId : owner, list);
                return c.okList(list, items);
            }
        });
    }

    /** The binder's feeds whose property names the item, followed under the item. */
    private static void activityView(final String list, final String property) {
        CoreGeneric.VIEWS.put(list, new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) throws JSONException {
                if (c.objectId == null || c.store.object(c.objectId) == null || c.itemId == null) {
                    return c.error(404, "no item");
                }
                List<CoreStore.Node> items = new ArrayList<CoreStore.Node>();
                for (CoreStore.Node f : c.store.items(c.objectId, "feeds", null)) {
                    if (c.itemId.equals(f.str(property))) {
                        items.add(f);
                    }
                }
                c.follow(c.itemId, list);
                return c.okList(list, items);
            }
        });
    }

    static void install() {
        for (String list : new String[]{"todo_comments", "todo_references", "flow_comments", "references",
                "checklists", "checklist_tasks", "steps", "transaction_references", "action_logs"}) {
            childView(list);
        }
        activityView("activities", "flow");
        activityView("todo_activities", "todo");

        // The todos of a binder: old todos and the flows that are todos, by order_number.
        CoreGeneric.VIEWS.put("todos", c -> {
            if (c.objectId == null || c.store.object(c.objectId) == null) {
                return c.error(404, "no binder " + c.objectId);
            }
            List<CoreStore.Node> items = new ArrayList<CoreStore.Node>();
            for (CoreStore.Node n : todosByOrder(c, c.objectId)) {
                if ((!isFlow(n) || n.bool("flow_is_todo")) && CoreGeneric.passes(n, c.filters)) {
                    items.add(n);
                }
            }
            c.follow(c.objectId, "todos");
            return c.okList("todos", items);
        });

        // A reference's file or page: [{id, type: FILE|PAGE}], empty once the original is gone.
        CoreGeneric.VIEWS.put("reference_files", c -> {
            CoreStore.Node ref = c.store.item(c.objectId, c.itemId);
            if (ref == null) {
                return c.error(404, "no reference " + c.itemId);
            }
            JSONArray files = new JSONArray();
            String target = ref.str("file") != null ? ref.str("file") : ref.str("page");
            if (target != null && c.store.item(c.objectId, target) != null) {
                JSONObject f = new JSONObject();
                f.put("id", target);
                f.put("type", ref.str("file") != null ? "FILE" : "PAGE");
                files.put(f);
            }
            return c.ok("reference_files", files);
        });
        compute("is_original_file_deleted", (session, object, item) -> {
            if (item == null || (item.str("file") == null && item.str("page") == null)
                    || !("todo_references".equals(item.list) || "references".equals(item.list)
                    || "transaction_references".equals(item.list))) {
                return null;
            }
            String target = item.str("file") != null ? item.str("file") : item.str("page");
            return !object.items.containsKey(target);
        });
        // Bookmarks and reminders are each user's own.
        compute("is_bookmarked", (session, object, item) -> {
            if (item == null || !"todos".equals(item.list) || session.getUserId() == null) {
                return null;
            }
            CoreStore.Node uf = CoreStore.get().findItem(session.getUserId(), "user_flows", "user_flow_flow", item.id);
            return uf != null && uf.bool("is_bookmarked");
        });
        compute("my_reminder_time", (session, object, item) -> {
            if (item == null || !"todos".equals(item.list) || session.getUserId() == null) {
                return null;
            }
            return CoreStore.toLong(item.props.get("#reminder:" + session.getUserId()));
        });

        // A binder's todos assigned to or created by the reader.
        compute("assign_to_me_todo", (session, object, item) -> myTodos(session, object, item, "assignee"));
        compute("created_by_me_todo", (session, object, item) -> myTodos(session, object, item, "creator"));
        compute("assign_to_me_todo_count", (session, object, item) -> {
            JSONArray a = myTodos(session, object, item, "assignee");
            return a == null ? null : a.length();
        });

        // ---- todos ----
        handle("CREATE_TODO", c -> {
            JSONObject err = BoardArea.memberError(c, c.objectId);
            if (err != null) {
                return err;
            }
            if (c.str("name") == null) {
                return c.error(400, "no name");
            }
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            p.put("name", c.str("name"));
            if (c.str("note") != null) {
                p.put("note", c.str("note"));
            }
            CoreStore.Node todo = newTodo(c, OLD_TODO, p);
            feed(c, todo, FEED_TODO_CREATE);
            return c.ok("todo_id", todo.id, "item_id", todo.id);
        });
        handle("UPDATE_TODO", on("todos", null, (c, todo) -> {
            int type = FEED_TODO_UPDATE;
            for (String key : new String[]{"name", "note"}) {
                if (c.data.has(key)) {
                    todo.props.put(key, c.str(key));
                }
            }
            if (c.data.has("due_time")) {
                todo.props.put("due_date", c.num("due_time"));
                type = FEED_TODO_DUE_DATE;
            }
            if (c.data.has("is_favorite")) {
                todo.props.put("is_marked", c.bool("is_favorite"));
            }
            if (c.data.has("is_complete")) {
                setCompleted(todo, c.bool("is_complete"));
                type = c.bool("is_complete") ? FEED_TODO_COMPLETE : FEED_TODO_REOPEN;
            }
            todoChanged(c, todo, null);
            feed(c, todo, type);
            return c.ok("item_id", todo.id);
        }));
        handle("TODO_SET_REMINDER", on("todos", null, (c, todo) -> {
            todo.props.put("#reminder:" + c.userId(), c.num("reminder_time"));
            todoChanged(c, todo, "TODO_REMINDER_UPDATED");
            return c.ok("item_id", todo.id);
        }));
        handle("ASSIGN_TODO", on("todos", null, (c, todo) -> {
            String assignee = c.str("assignee_item_id");
            if (assignee != null && ContentArea.itemIn(c, assignee, "users") == null) {
                return c.error(404, "no member " + assignee);
            }
            todo.props.put("assignee", assignee);
            todoChanged(c, todo, null);
            feed(c, todo, FEED_TODO_ASSIGN);
            return c.ok("item_id", todo.id);
        }));
        handle("DELETE_TODO", on("todos", "todo_id", (c, todo) -> {
            removeTree(c, todo);
            c.store.event(todo.id, "TODO_DELETED", null);
            return c.ok("item_id", todo.id);
        }));
        MxBinderSdkImpl.Handler copyTodo = c -> {
            JSONObject err = BoardArea.memberError(c, c.objectId);
            if (err == null) {
                err = BoardArea.memberError(c, c.str("to_board_id"));
            }
            if (err != null) {
                return err;
            }
            String id = c.str(c.has("todo_id") ? "todo_id" : "flow_id");
            CoreStore.Node src = ContentArea.itemIn(c, id, "todos");
            if (src == null) {
                return c.error(404, "no todo " + id);
            }
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            for (String key : new String[]{"name", "note", "due_date", "flow_is_todo"}) {
                if (src.props.containsKey(key)) {
                    p.put(key, src.props.get(key));
                }
            }
            CoreCall to = new CoreCall(c.session, new JSONObject().put("object_id", c.str("to_board_id")), false, null);
            CoreStore.Node copy = newTodo(to, src.str("todo_type"), p);
            return c.ok("item_id", copy.id, "todo_id", copy.id, "flow_id", copy.id);
        };
        handle("BOARD_COPY_TODO", copyTodo);
        handle("BOARD_REQUEST_COPY_FLOW", copyTodo);
        handle("BOARD_REORDER_TODO", on("todos", "src_todo", (c, src) -> {
            String before = c.str("before_todo");
            if (before != null && ContentArea.itemIn(c, before, "todos") == null) {
                return c.error(404, "no todo " + before);
            }
            List<CoreStore.Node> todos = todosByOrder(c, c.objectId);
            todos.remove(src);
            int at = todos.size();
            for (int i = 0; i < todos.size(); i++) {
                if (todos.get(i).id.equals(before)) {
                    at = i;
                }
            }
            todos.add(at, src);
            for (int i = 0; i < todos.size(); i++) {
                CoreStore.Node t = todos.get(i);
                if (!String.valueOf(i + 1).equals(t.str("order_number"))) {
                    t.props.put("order_number", String.valueOf(i + 1));
                    changed(c, t, "UPDATE");
                }
            }
            return c.ok("item_id", src.id);
        }));
        handle("SUBSCRIBE_BOARD_TODO", on("todos", null, (c, todo) -> {
            c.follow(todo.id, CoreStore.EVENTS);
            return c.ok("item_id", todo.id);
        }));
        MxBinderSdkImpl.Handler unsubscribe = c -> {
            if (c.itemId != null) {
                c.store.unsubscribe(c.session, c.itemId, CoreStore.EVENTS);
            }
            return c.ok("item_id", c.itemId);
        };
        handle("UNSUBSCRIBE_BOARD_TODO", unsubscribe);
        handle("UNSUBSCRIBE_BOARD_FLOW", unsubscribe);

        // Comments of a todo.
        MxBinderSdkImpl.Handler todoComment = on("todos", null, (c, todo) -> {
            if (c.str("text") == null && c.str("path") == null) {
                return c.error(400, "no text");
            }
            if (c.str("path") != null && !new File(c.str("path")).isFile()) {
                return c.error(400, "no file at " + c.str("path"));
            }
            CoreStore.Node comment = addChild(c, "todo_comments", todo, commentProps(c));
            count(todo, "comment_count", 1);
            todoChanged(c, todo, null);
            feed(c, todo, FEED_TODO_COMMENT, "todo_comment", comment.id);
            return c.ok("item_id", comment.id, "comment_id", comment.id);
        });
        handle("CREATE_TODO_COMMENT", todoComment);
        handle("UPLOAD_TODO_COMMENT", todoComment);
        MxBinderSdkImpl.Handler updateComment = c -> {
            JSONObject err = BoardArea.memberError(c, c.objectId);
            if (err != null) {
                return err;
            }
            CoreStore.Node comment = c.store.item(c.objectId, c.itemId);
            if (comment == null || !("todo_comments".equals(comment.list) || "flow_comments".equals(comment.list))) {
                return c.error(404, "no comment " + c.itemId);
            }
            comment.props.putAll(commentProps(c));
            comment.props.put("is_modified", true);
            changed(c, comment, "UPDATE");
            return c.ok("item_id", comment.id);
        };
        handle("UPDATE_TODO_COMMENT", updateComment);
        handle("UPDATE_FLOW_COMMENT", updateComment);
        MxBinderSdkImpl.Handler deleteComment = on("todos", null, (c, todo) -> {
            boolean flow = "DELETE_FLOW_COMMENT".equals(c.type);
            String list = flow ? "flow_comments" : "todo_comments";
            CoreStore.Node comment = ContentArea.itemIn(c, c.str("comment_id"), list);
            if (comment == null || !todo.id.equals(comment.parent)) {
                return c.error(404, "no comment " + c.str("comment_id"));
            }
            removeTree(c, comment);
            if (flow) {
                removeId(todo, "comments", comment.id);
            }
            count(todo, flow ? "total_comments" : "comment_count", -1);
            todoChanged(c, todo, null);
            return c.ok("item_id", comment.id);
        });
        handle("DELETE_TODO_COMMENT", deleteComment);
        handle("DELETE_FLOW_COMMENT", deleteComment);

        // References of a todo (TODO_..., list todo_references) or a flow (FLOW_..., list references).
        MxBinderSdkImpl.Handler createReference = on("todos", null, (c, todo) -> {
            boolean flow = c.type.startsWith("FLOW_");
            String list = flow ? "references" : "todo_references";
            List<String> ids = addReferences(c, todo, list);
            todoChanged(c, todo, null);
            feed(c, todo, flow ? FEED_PURE_FLOW_ATTACHMENT : FEED_TODO_ATTACHMENT);
            return c.ok(list, new JSONArray(ids));
        });
        handle("TODO_CREATE_REFERENCE", createReference);
        handle("FLOW_CREATE_REFERENCE", createReference);
        MxBinderSdkImpl.Handler deleteReference = on("todos", null, (c, todo) -> {
            String list = c.type.startsWith("FLOW_") ? "references" : "todo_references";
            deleteReferences(c, todo, list, c.strings(list));
            todoChanged(c, todo, null);
            return c.ok("item_id", todo.id);
        });
        handle("TODO_DELETE_REFERENCE", deleteReference);
        handle("FLOW_DELETE_REFERENCE", deleteReference);

        // ---- flows ----
        handle("PURE_FLOW_REQUEST_CREATE", c -> {
            JSONObject err = BoardArea.memberError(c, c.objectId);
            if (err != null) {
                return err;
            }
            if (c.str("name") == null) {
                return c.error(400, "no name");
            }
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            p.put("name", c.str("name"));
            if (c.str("note") != null) {
                p.put("note", c.str("note"));
            }
            p.put("flow_is_todo", true);
            CoreStore.Node flow = newTodo(c, PURE_FLOW_TODO, p);
            return c.ok("flow_id", flow.id, "item_id", flow.id);
        });
        handle("PURE_FLOW_REQUEST_DELETE", on("todos", "item_id", (c, flow) -> {
            for (CoreStore.Node uf : userFlows(c, flow.id)) {
                c.store.removeAndPush(uf.str("#user"), "user_flows", uf.id);
            }
            removeTree(c, flow);
            c.store.event(flow.id, "FLOW_DELETED", null);
            return c.ok("item_id", flow.id);
        }));
        // The flow about an item: the item itself when a flow, else the one made for it.
        handle("GET_FLOW_FROM_ITEMOBJECT", c -> {
            JSONObject err = BoardArea.memberError(c, c.objectId);
            if (err != null) {
                return err;
            }
            CoreStore.Node item = c.store.item(c.objectId, c.str("item_id"));
            if (item == null) {
                return c.error(404, "no item " + c.str("item_id"));
            }
            if ("todos".equals(item.list) && isFlow(item)) {
                return c.ok("flow_id", item.id);
            }
            CoreStore.Node flow = c.store.findItem(c.objectId, "todos", "base_object", item.id);
            if (flow == null) {
                Map<String, Integer> types = new LinkedHashMap<String, Integer>();
                types.put("comments", 10);
                types.put("pages", 20);
                types.put("page_position_comments", 30);
                types.put("todos", 40);
                types.put("signatures", 50);
                types.put("files", 70);
                types.put("transactions", 80);
                Map<String, Object> p = new LinkedHashMap<String, Object>();
                p.put("name", item.str("name") != null ? item.str("name") : item.str("text"));
                p.put("flow_is_todo", false);
                p.put("base_object", item.id);
                p.put("base_object_type", types.containsKey(item.list) ? types.get(item.list) : 0);
                flow = newTodo(c, FLOW_TODO, p);
            }
            return c.ok("flow_id", flow.id);
        });
        handle("QUERY_OBJECT_BY_SEQUENCE", c -> {
            JSONObject err = BoardArea.memberError(c, c.objectId);
            if (err != null) {
                return err;
            }
            String type = c.str("type");
            String list = "feed".equals(type) ? "feeds" : "page".equals(type) ? "pages" : "todos";
            String key = "feed".equals(type) ? "feed_sequence" : "sequence";
            for (CoreStore.Node n : c.store.items(c.objectId, list, null)) {
                if (CoreStore.toLong(n.props.get(key)) == c.num("sequence")
                        && (!"todos".equals(list) || isFlow(n) == "flow".equals(type))) {
                    return c.ok("item_id", n.id);
                }
            }
            return c.error(404, "no " + type + " " + c.num("sequence"));
        });
        handle("SUBSCRIBE_BOARD_FLOW", on("todos", null, (c, flow) -> {
            c.follow(flow.id, CoreStore.EVENTS);
            return c.ok("item_id", flow.id);
        }));
        handle("FLOW_BOOKMARK", on("todos", null, (c, flow) -> {
            CoreStore.Node uf = c.store.findItem(c.userId(), "user_flows", "user_flow_flow", flow.id);
            if (uf == null) {
                return c.error(404, "no flow of the user for " + flow.id);
            }
            uf.props.put("is_bookmarked", c.bool("is_bookmarked"));
            c.store.push(c.userId(), "user_flows", uf.id, "UPDATE");
            c.store.event(flow.id, "FLOW_SET_BOOKMARK_UPDATE", null);
            return c.ok("item_id", flow.id);
        }));
        handle("FLOW_SET_DUE_DATE", on("todos", null, (c, flow) -> {
            flow.props.put("due_date", c.num("due_time"));
            todoChanged(c, flow, "FLOW_TODO_UPDATED");
            feed(c, flow, FEED_FLOW_DUE_DATE);
            return c.ok("item_id", flow.id);
        }));
        handle("BASIC_FLOW_REQUEST_SET_TODO", on("todos", null, (c, flow) -> {
            flow.props.put("flow_is_todo", c.bool("is_todo"));
            if (c.str("name") != null) {
                flow.props.put("name", c.str("name"));
            }
            todoChanged(c, flow, "FLOW_TODO_UPDATED");
            return c.ok("item_id", flow.id);
        }));
        handle("FLOW_REQUEST_UPDATE_FLOW_INFO", on("todos", null, (c, flow) -> {
            for (String key : new String[]{"name", "note"}) {
                if (c.data.has(key)) {
                    flow.props.put(key, c.str(key));
                }
            }
            if (c.data.has("is_marked")) {
                flow.props.put("is_marked", c.bool("is_marked"));
            }
            todoChanged(c, flow, null);
            return c.ok("item_id", flow.id);
        }));
        handle("FLOW_REQUEST_SET_COMPLETE", on("todos", null, (c, flow) -> {
            if (!flow.bool("flow_is_todo")) {
                return c.error(400, "flow " + flow.id + " is not a todo");
            }
            setCompleted(flow, c.bool("is_completed"));
            todoChanged(c, flow, "FLOW_TODO_UPDATED");
            feed(c, flow, c.bool("is_completed") ? FEED_FLOW_COMPLETE : FEED_FLOW_REOPEN);
            return c.ok("item_id", flow.id);
        }));
        handle("FLOW_REQUEST_SET_REMINDER", on("todos", null, (c, flow) -> {
            flow.props.put("#reminder:" + c.userId(), c.num("reminder_time"));
            todoChanged(c, flow, "FLOW_TODO_UPDATED");
            return c.ok("item_id", flow.id);
        }));
        handle("BOARD_REQUEST_ASSIGN_FLOW", on("todos", null, (c, flow) -> {
            if (c.options.optBoolean("is_null")) {
                flow.props.remove("assignee");
                flow.props.remove("assignee_team_id");
            } else {
                flow.props.put("assignee", c.str("assignee_id"));
                flow.props.put("assignee_team_id", c.str("assignee_team_id"));
            }
            todoChanged(c, flow, "FLOW_TODO_UPDATED");
            feed(c, flow, FEED_FLOW_ASSIGN);
            return c.ok("item_id", flow.id);
        }));

        // Comments of a flow.
        MxBinderSdkImpl.Handler flowComment = on("todos", null, (c, flow) -> {
            if (c.str("text") == null && c.str("rich_text") == null && c.str("path") == null) {
                return c.error(400, "no text");
            }
            if (c.str("path") != null && !new File(c.str("path")).isFile()) {
                return c.error(400, "no file at " + c.str("path"));
            }
            CoreStore.Node comment = addChild(c, "flow_comments", flow, commentProps(c));
            addId(flow, "comments", comment.id);
            count(flow, "total_comments", 1);
            todoChanged(c, flow, null);
            feed(c, flow, FEED_PURE_FLOW_COMMENT, "flow_comment", comment.id, "is_flow_reply", true);
            return c.ok("item_id", comment.id, "comment_id", comment.id);
        });
        handle("CREATE_FLOW_COMMENT", flowComment);
        handle("UPLOAD_FLOW_COMMENT", flowComment);

        // Attachments of a flow (its references are above, with a todo's).
        handle("FLOW_UPLOAD_ATTACHMENT", on("todos", null, (c, flow) -> {
            String path = c.str("path");
            if (path == null || (!path.contains("://") && !new File(path).isFile())) {
                return c.error(400, "no file at " + path);
            }
            String name = c.str("name") != null ? c.str("name") : new File(path).getName();
            Map<String, Object> props = new LinkedHashMap<String, Object>();
            props.put("name", name);
            props.put("path", path);
            props.put("is_server_file", true);
            Map<String, Object> pageProps = new LinkedHashMap<String, Object>();
            pageProps.put("background_path", path);
            pageProps.put("has_background", true);
            CoreStore.Node file = ContentArea.addFile(c, c.objectId, null, props,
                    ContentArea.pageTypeOfName(name), 1, pageProps);
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            p.put("file", file.id);
            p.put("creator", ContentArea.actor(c, c.objectId));
            CoreStore.Node ref = addChild(c, "references", flow, p);
            addId(flow, "references", ref.id);
            flow.props.put("has_references", true);
            todoChanged(c, flow, null);
            feed(c, flow, FEED_PURE_FLOW_ATTACHMENT);
            return c.ok("item_id", ref.id, "file_id", file.id);
        }));

        // Checklists and their tasks.
        handle("CREATE_FLOW_CHECKLIST", on("todos", null, (c, flow) -> {
            if (c.str("name") == null) {
                return c.error(400, "no name");
            }
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            p.put("name", c.str("name"));
            p.put("checklist_creator", ContentArea.actor(c, c.objectId));
            CoreStore.Node checklist = addChild(c, "checklists", flow, p);
            addId(flow, "checklists", checklist.id);
            count(flow, "checklist_count", 1);
            flow.props.put("last_checklist", checklist.id);
            todoChanged(c, flow, null);
            feed(c, flow, FEED_PURE_FLOW_CHECKLIST_CREATE, "checklist", checklist.id);
            return c.ok("item_id", checklist.id);
        }));
        handle("UPDATE_FLOW_CHECKLIST", on("checklists", null, (c, checklist) -> {
            if (c.str("name") != null) {
                checklist.props.put("name", c.str("name"));
            }
            changed(c, checklist, "UPDATE");
            return c.ok("item_id", checklist.id);
        }));
        handle("DELETE_FLOW_CHECKLIST", on("todos", null, (c, flow) -> {
            CoreStore.Node checklist = ContentArea.itemIn(c, c.str("checklist_id"), "checklists");
            if (checklist == null || !flow.id.equals(checklist.parent)) {
                return c.error(404, "no checklist " + c.str("checklist_id"));
            }
            for (CoreStore.Node task : c.store.items(c.objectId, "checklist_tasks", checklist.id)) {
                count(flow, "total_actions", -1);
                count(flow, "total_completed_actions", task.bool("is_completed") ? -1 : 0);
            }
            removeTree(c, checklist);
            removeId(flow, "checklists", checklist.id);
            count(flow, "checklist_count", -1);
            todoChanged(c, flow, null);
            return c.ok("item_id", checklist.id);
        }));
        handle("CREATE_FLOW_CHECKLIST_TASK", on("checklists", null, (c, checklist) -> {
            if (c.str("name") == null) {
                return c.error(400, "no name");
            }
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            p.put("name", c.str("name"));
            p.put("is_completed", false);
            p.put("creator", ContentArea.actor(c, c.objectId));
            if (!c.strings("mentioned_user_ids").isEmpty()) {
                p.put("mentioned_user_ids", new JSONArray(c.strings("mentioned_user_ids")));
            }
            CoreStore.Node task = addChild(c, "checklist_tasks", checklist, p);
            addId(checklist, "tasks", task.id);
            changed(c, checklist, "UPDATE");
            CoreStore.Node flow = c.store.item(c.objectId, checklist.parent);
            count(flow, "total_actions", 1);
            todoChanged(c, flow, null);
            feed(c, flow, FEED_PURE_FLOW_SUBTASK_CREATE, "checklist_task", task.id);
            return c.ok("item_id", task.id);
        }));
        handle("UPDATE_FLOW_CHECKLIST_TASK", on("checklist_tasks", null, (c, task) -> {
            if (c.str("name") != null) {
                task.props.put("name", c.str("name"));
            }
            if (!c.strings("mentioned_user_ids").isEmpty()) {
                task.props.put("mentioned_user_ids", new JSONArray(c.strings("mentioned_user_ids")));
            }
            CoreStore.Node flow = c.store.item(c.objectId, c.store.item(c.objectId, task.parent).parent);
            if (c.data.has("is_completed") && c.bool("is_completed") != task.bool("is_completed")) {
                task.props.put("is_completed", c.bool("is_completed"));
                count(flow, "total_completed_actions", c.bool("is_completed") ? 1 : -1);
            }
            changed(c, task, "UPDATE");
            todoChanged(c, flow, null);
            feed(c, flow, FEED_PURE_FLOW_SUBTASK_UPDATE, "checklist_task", task.id);
            return c.ok("item_id", task.id);
        }));
        handle("DELETE_FLOW_CHECKLIST_TASK", on("checklists", null, (c, checklist) -> {
            CoreStore.Node task = ContentArea.itemIn(c, c.str("task_id"), "checklist_tasks");
            if (task == null || !checklist.id.equals(task.parent)) {
                return c.error(404, "no task " + c.str("task_id"));
            }
            CoreStore.Node flow = c.store.item(c.objectId, checklist.parent);
            count(flow, "total_actions", -1);
            count(flow, "total_completed_actions", task.bool("is_completed") ? -1 : 0);
            removeTree(c, task);
            removeId(checklist, "tasks", task.id);
            changed(c, checklist, "UPDATE");
            todoChanged(c, flow, null);
            return c.ok("item_id", task.id);
        }));

        // Checklist templates of a binder; the request's subtasks are the template's tasks.
        handle("CREATE_CHECKLIST_TEMPLATE", c -> {
            JSONObject err = BoardArea.memberError(c, c.objectId);
            if (err != null) {
                return err;
            }
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            p.put("name", c.str("name"));
            p.put("tasks", new JSONArray(c.strings("subtasks")));
            p.put("checklist_creator", ContentArea.actor(c, c.objectId));
            CoreStore.Node template = c.store.addItem(c.objectId, "checklist_templates", null, p);
            changed(c, template, "ADD");
            return c.ok("item_id", template.id);
        });
        handle("UPDATE_CHECKLIST_TEMPLATE", on("checklist_templates", null, (c, template) -> {
            if (c.data.has("name")) {
                template.props.put("name", c.str("name"));
            }
            if (c.has("subtasks")) {
                template.props.put("tasks", new JSONArray(c.strings("subtasks")));
            }
            changed(c, template, "UPDATE");
            return c.ok("item_id", template.id);
        }));
        handle("DELETE_CHECKLIST_TEMPLATE", on("checklist_templates", null, (c, template) -> {
            removeTree(c, template);
            return c.ok("item_id", template.id);
        }));

        // ---- my flows ----
        handle("ACCESS_USER_FLOW", c -> {
            CoreStore.Node uf = c.userId() == null ? null : c.store.item(c.userId(), c.itemId);
            if (uf == null || !"user_flows".equals(uf.list)) {
                return c.error(404, "no user flow " + c.itemId);
            }
            uf.props.put("accessed_time", c.store.now());
            c.store.update(c.userId(), uf);
            return c.ok("item_id", uf.id);
        });
        handle("DISMISS_USER_FLOW", c -> {
            CoreStore.Node uf = c.userId() == null ? null : c.store.item(c.userId(), c.str("flow_id"));
            if (uf == null || !"user_flows".equals(uf.list)) {
                return c.error(404, "no user flow " + c.str("flow_id"));
            }
            c.store.removeAndPush(c.userId(), "user_flows", uf.id);
            return c.ok("item_id", uf.id);
        });

        // ---- transactions ----
        // A step is submitted by its assignee with one of its actions' buttons; the next step falls
        // due, and the transaction is done after the last.
        handle("SUBMIT_TRANSCATION_STEP", on("transactions", null, (c, trans) -> {
            CoreStore.Node step = ContentArea.itemIn(c, c.str("step_id"), "steps");
            if (step == null || !trans.id.equals(step.parent)) {
                return c.error(404, "no step " + c.str("step_id"));
            }
            CoreStore.Node assignee = ContentArea.itemIn(c, step.str("assignee"), "users");
            if (assignee == null || !c.userId().equals(assignee.str("user_id"))) {
                return c.error(403, "step " + step.id + " is not assigned to the user");
            }
            if (step.props.get("action_logs") instanceof JSONArray) {
                return c.error(409, "step " + step.id + " is already submitted");
            }
            boolean known = false;
            JSONArray actions = step.str("actions") == null ? new JSONArray() : new JSONArray(step.str("actions"));
            for (int i = 0; i < actions.length(); i++) {
                JSONObject a = actions.optJSONObject(i);
                known |= a != null && a.optString("id").equals(c.str("btn_id"));
            }
            if (!known) {
                return c.error(400, "no button " + c.str("btn_id"));
            }
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            p.put("click_btn_id", c.str("btn_id"));
            p.put("click_btn_timestamp", c.store.now());
            p.put("creator", assignee.id);
            CoreStore.Node log = addChild(c, "action_logs", step, p);
            addId(step, "action_logs", log.id);
            step.props.put("status", STEP_DONE);
            changed(c, step, "UPDATE");
            CoreStore.Node next = null;
            for (CoreStore.Node s : c.store.items(c.objectId, "steps", trans.id)) {
                if (s.props.get("action_logs") == null && (next == null
                        || CoreStore.toLong(s.props.get("order_number")) < CoreStore.toLong(next.props.get("order_number")))) {
                    next = s;
                }
            }
            if (next != null) {
                next.props.put("status", STEP_DUE);
                changed(c, next, "UPDATE");
            } else {
                trans.props.put("status", STEP_DONE);
            }
            changed(c, trans, "UPDATE");
            return c.ok("item_id", step.id);
        }));
    }
}
