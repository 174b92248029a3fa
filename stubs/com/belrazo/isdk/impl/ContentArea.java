package com.belrazo.isdk.impl;

import static com.belrazo.isdk.impl.MxBinderSdkImpl.compute;
import static com.belrazo.isdk.impl.MxBinderSdkImpl.handle;

import android.graphics.BitmapFactory;

import com.belrazo.isdk.impl.MxBinderSdkImpl.ItemHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): a
 * binder's content. Files (list "files", under their folder) and their pages (list "pages", under
 * their file or signature file), page elements ("elements"), page comments ("page_comments",
 * "page_position_comments"), signature files ("signatures") and signees ("signee"), the binder's
 * chat (comments in "comments", each with a feed in "feeds"), mentions ("mentionmes": a copy of
 * the feed that mentions someone, listed to that user only) and search. Folders, signature-file
 * updates and most deletions go through {@link CoreGeneric} with the table entries below.
 */
final class ContentArea {

    private ContentArea() {
    }

    // Page types and feed types as the callers' Constants name them.
    static final int PAGE_WHITEBOARD = 0;
    static final int PAGE_NOT_SUPPORTED = 1;
    static final int PAGE_IMAGE = 10;
    static final int PAGE_WEB = 20;
    static final int PAGE_VIDEO = 30;
    static final int PAGE_AUDIO = 40;
    static final int PAGE_PDF = 50;
    static final int PAGE_URL = 60;
    static final int PAGE_NOTE = 70;
    static final int PAGE_GEO = 90;
    static final int FEED_BOARD_COMMENT = 102;
    static final int FEED_BOARD_VOICE_COMMENT = 103;
    static final int FEED_PAGES_CREATE = 200;
    static final int FEED_PAGES_COMMENT = 260;

    private static final Map<String, Integer> PAGE_TYPES = new HashMap<String, Integer>();

    static {
        PAGE_TYPES.put("whiteboard", PAGE_WHITEBOARD);
        PAGE_TYPES.put("image", PAGE_IMAGE);
        PAGE_TYPES.put("web", PAGE_WEB);
        PAGE_TYPES.put("video", PAGE_VIDEO);
        PAGE_TYPES.put("audio", PAGE_AUDIO);
        PAGE_TYPES.put("pdf", PAGE_PDF);
        PAGE_TYPES.put("url", PAGE_URL);
        PAGE_TYPES.put("note", PAGE_NOTE);
        PAGE_TYPES.put("geo_location", PAGE_GEO);
    }

    /** A handler for a request on the binder the request names: an error reply unless a member. */
    private abstract static class OnBoard implements MxBinderSdkImpl.Handler {
        @Override
        public final JSONObject handle(CoreCall c) throws JSONException {
            JSONObject err = BoardArea.memberError(c, c.objectId);
            return err != null ? err : onBoard(c);
        }

        abstract JSONObject onBoard(CoreCall c) throws JSONException;
    }

    /** The caller as the binder names its people: its member item, else the user id. */
    static String actor(CoreCall c, String boardId) {
        CoreStore.Node member = BoardArea.member(c.store, boardId, c.userId());
        return member != null ? member.id : c.userId();
    }

    static long nextSequence(CoreStore.Node board, String counter) {
        long seq = CoreStore.toLong(board.props.get(counter)) + 1;
        board.props.put(counter, seq);
        return seq;
    }

    /** Adds a feed to the binder (pushes ADD to "feeds", and GROUP_BOARD_UPDATE for a group binder) and returns it. */
    static CoreStore.Node addFeed(CoreCall c, String boardId, int type, Map<String, Object> props) {
        CoreStore.Node board = c.store.object(boardId);
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("type", type);
        p.put("actor", actor(c, boardId));
        p.put("timestamp", c.store.now());
        p.put("feed_sequence", nextSequence(board, "#feed_sequence"));
        if (props != null) {
            p.putAll(props);
        }
        // An upload lands on the feed id its client was handed for it (a voice message's placeholder).
        CoreStore.Node feed = c.store.addItem(boardId, "feeds", null, p, c.str("upload_id"));
        c.store.push(boardId, "feeds", feed.id, "ADD");
        if (feed.str("file") != null) {
            c.store.push(boardId, "file_activities", feed.id, "ADD");
        }
        PeopleArea.groupBoardUpdated(c.store, boardId);
        return feed;
    }

    private static boolean suppressFeed(CoreCall c) {
        return c.options.optBoolean("supress_feed");
    }

    // ---- files and pages ----

    /** Pages in a PDF: its page objects, at least one. */
    static int pdfPageCount(String path) {
        if (path == null) {
            return 1;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return 1;
        }
        byte[] bytes = new byte[(int) Math.min(file.length(), 16 << 20)];
        try (InputStream in = new FileInputStream(file)) {
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                off += n;
            }
        } catch (IOException e) {
            return 1;
        }
        Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])")
                .matcher(new String(bytes, StandardCharsets.ISO_8859_1));
        int count = 0;
        while (m.find()) {
            count++;
        }
        return Math.max(count, 1);
    }

    static int pageTypeOfName(String name) {
        String ext = name == null || name.lastIndexOf('.') < 0 ? ""
                : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        if (ext.equals("pdf")) {
            return PAGE_PDF;
        }
        if (ext.matches("png|jpe?g|gif|bmp|webp|heic")) {
            return PAGE_IMAGE;
        }
        if (ext.matches("mp4|mov|3gp|mkv|webm")) {
            return PAGE_VIDEO;
        }
        if (ext.matches("mp3|m4a|aac|wav|amr|ogg")) {
            return PAGE_AUDIO;
        }
        return PAGE_NOT_SUPPORTED;
    }

    /** Adds a file under a folder (null: top level) with its pages, pushes and posts the feed. */
    static CoreStore.Node addFile(CoreCall c, String boardId, String folderId, Map<String, Object> props,
                                  int pageType, int pageCount, Map<String, Object> pageProps) {
        CoreStore.Node board = c.store.object(boardId);
        Map<String, Object> p = new LinkedHashMap<String, Object>(props);
        p.put("creator", actor(c, boardId));
        p.put("sequence", nextSequence(board, "#file_sequence"));
        CoreStore.Node file = c.store.addItem(boardId, "files", folderId, p);
        List<String> pages = new ArrayList<String>();
        for (int i = 0; i < pageCount; i++) {
            Map<String, Object> pp = new LinkedHashMap<String, Object>();
            pp.put("file", file.id);
            pp.put("page_type", pageType);
            pp.put("page_number", i + 1);
            pp.put("name", file.str("name"));
            pp.put("creator", file.str("creator"));
            pp.put("sequence", nextSequence(board, "#page_sequence"));
            if (pageProps != null) {
                pp.putAll(pageProps);
            }
            pages.add(c.store.addItem(boardId, "pages", file.id, pp).id);
        }
        countPages(file, pages);
        pushPages(c, boardId, file, pages);
        if (!suppressFeed(c) && !pages.isEmpty()) {
            Map<String, Object> fp = new LinkedHashMap<String, Object>();
            fp.put("file", file.id);
            fp.put("file_name", file.str("name"));
            fp.put("first_page", pages.get(0));
            fp.put("files_count", 1);
            fp.put("pages_count", pages.size());
            addFeed(c, boardId, FEED_PAGES_CREATE, fp);
        }
        return file;
    }

    /** Pushes a new file and its pages; the file's list also tells of each page (PAGE_CREATE, page_id). */
    private static void pushPages(CoreCall c, String boardId, CoreStore.Node file, List<String> pages) {
        c.store.push(boardId, file.list, file.id, "ADD");
        for (String page : pages) {
            c.store.push(boardId, "pages", page, "ADD");
            c.store.push(boardId, file.list, file.id, "PAGE_CREATE", Collections.<String, Object>singletonMap("page_id", page));
        }
    }

    private static void countPages(CoreStore.Node file, List<String> pages) {
        file.props.put("first_page", pages.isEmpty() ? null : pages.get(0));
        file.props.put("page_count", pages.size());
        file.props.put("total_page_count", pages.size());
        file.props.put("converted_page_count", pages.size());
    }

    /** Copies a file (or signature file) with its pages and their elements into a binder and folder. */
    static CoreStore.Node copyFile(CoreCall c, String fromBoard, CoreStore.Node src, String toBoard, String toFolder,
                                   String toList, boolean copyElements, Map<String, Object> extra) {
        CoreStore.Node board = c.store.object(toBoard);
        Map<String, Object> p = new LinkedHashMap<String, Object>(src.props);
        p.remove("created_time");
        p.remove("updated_time");
        p.put("sequence", nextSequence(board, "#file_sequence"));
        if (extra != null) {
            p.putAll(extra);
        }
        CoreStore.Node copy = c.store.addItem(toBoard, toList, toFolder, p);
        List<String> pages = new ArrayList<String>();
        for (CoreStore.Node page : c.store.items(fromBoard, "pages", src.id)) {
            Map<String, Object> pp = new LinkedHashMap<String, Object>(page.props);
            pp.remove("created_time");
            pp.remove("updated_time");
            pp.put("file", copy.id);
            CoreStore.Node pageCopy = c.store.addItem(toBoard, "pages", copy.id, pp);
            pages.add(pageCopy.id);
            if (copyElements) {
                for (CoreStore.Node e : c.store.items(fromBoard, "elements", page.id)) {
                    c.store.addItem(toBoard, "elements", pageCopy.id, new LinkedHashMap<String, Object>(e.props));
                }
            }
        }
        countPages(copy, pages);
        pushPages(c, toBoard, copy, pages);
        return copy;
    }

    /** Removes a file, its pages and their elements and comments, and pushes the deletions. */
    static void removeFile(CoreCall c, String boardId, CoreStore.Node file) {
        for (CoreStore.Node page : c.store.items(boardId, "pages", file.id)) {
            for (String list : new String[]{"elements", "page_comments", "page_position_comments"}) {
                for (CoreStore.Node n : c.store.items(boardId, list, page.id)) {
                    c.store.removeItem(boardId, n.id);
                }
            }
            c.store.removeAndPush(boardId, "pages", page.id);
        }
        c.store.removeAndPush(boardId, file.list, file.id);
    }

    /** Removes a folder with its sub-folders and files, and pushes the deletions. */
    static void removeFolder(CoreCall c, CoreStore.Node folder) {
        for (CoreStore.Node sub : c.store.items(c.objectId, "folders", folder.id)) {
            removeFolder(c, sub);
        }
        for (CoreStore.Node file : c.store.items(c.objectId, "files", folder.id)) {
            removeFile(c, c.objectId, file);
        }
        c.store.removeAndPush(c.objectId, "folders", folder.id);
    }

    /** The target binder of a copy or move: to_board_id, a new one, else the request's binder. */
    private static String targetBoard(CoreCall c) {
        if (c.str("to_board_id") != null) {
            return c.str("to_board_id");
        }
        if (c.str("to_new_board_name") != null) {
            Map<String, Object> p = new HashMap<String, Object>();
            p.put("name", c.str("to_new_board_name"));
            return BoardArea.newBoard(c, p).id;
        }
        return c.objectId;
    }

    // ---- comments and feeds ----

    /** The fields a binder's chat message carries. */
    private static final String[] MESSAGE_KEYS = {"text", "rich_text", "custom_info", "original_comment",
            "original_signature", "original_file", "original_session", "original_transaction"};

    /** Copies the fields a message carries (keys) from the request into props, and its mentions. */
    static void messageProps(CoreCall c, Map<String, Object> p, String... keys) {
        for (String key : keys) {
            if (c.str(key) != null) {
                p.put(key, c.str(key));
            }
        }
        if (c.str("rich_text") != null) {
            p.put("has_rich_text", true);
        }
        List<String> mentions = c.strings("mentioned_user_ids");
        if (!mentions.isEmpty()) {
            p.put("mentioned_user_ids", new JSONArray(mentions));
        }
    }

    /** Marks a comment as holding the request's media file (path, duration). */
    static void mediaProps(CoreCall c, Map<String, Object> p) {
        p.put("has_media", true);
        p.put("media_path", c.str("path"));
        p.put("media_duration", c.num("duration"));
    }

    /** A mention for each mentioned user: a copy of the feed, marked with whom it mentions. */
    private static void addMentions(CoreCall c, String boardId, CoreStore.Node feed) {
        for (String user : c.strings("mentioned_user_ids")) {
            Map<String, Object> p = new LinkedHashMap<String, Object>(feed.props);
            p.remove("created_time");
            p.remove("updated_time");
            p.put("feed", feed.id);
            p.put("mentioned_user", user);
            p.put(CoreGeneric.VIEWER, user);
            c.store.addAndPush(boardId, "mentionmes", null, p);
        }
    }

    private static JSONObject createPageComment(CoreCall c, CoreStore.Node page) {
        boolean position = c.has("index_x") || c.has("index_y");
        String list = position ? "page_position_comments" : "page_comments";
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        messageProps(c, p, MESSAGE_KEYS);
        p.put("actor", actor(c, c.objectId));
        p.put("page", page.id);
        p.put("binder_id", c.objectId);
        p.put("is_server_comment", true);
        if (position) {
            p.put("index_x", c.num("index_x"));
            p.put("index_y", c.num("index_y"));
            // The pin's number among the page's position comments.
            p.put("position", CoreStore.toLong(page.props.get("position_comments_count")) + 1);
        }
        if (c.str("path") != null) {
            mediaProps(c, p);
        }
        CoreStore.Node comment = c.store.addItem(c.objectId, list, page.id, p);
        String countKey = position ? "position_comments_count" : "page_comments_count";
        page.props.put(countKey, CoreStore.toLong(page.props.get(countKey)) + 1);
        c.store.push(c.objectId, list, comment.id, "ADD");
        c.store.push(c.objectId, "pages", page.id, "UPDATE");
        Map<String, Object> fp = new LinkedHashMap<String, Object>();
        fp.put(position ? "page_position_comment" : "page_comment", comment.id);
        fp.put("is_position_comment", position);
        fp.put("first_page", page.id);
        fp.put("file", page.str("file"));
        CoreStore.Node feed = addFeed(c, c.objectId, FEED_PAGES_COMMENT, fp);
        addMentions(c, c.objectId, feed);
        return c.ok("comment_id", comment.id, "feed_id", feed.id);
    }

    private static JSONObject createComment(CoreCall c, String boardId, boolean voice) throws JSONException {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        messageProps(c, p, MESSAGE_KEYS);
        p.put("actor", actor(c, boardId));
        p.put("binder_id", boardId);
        p.put("is_server_comment", true);
        if (voice) {
            mediaProps(c, p);
        }
        CoreStore.Node comment = c.store.addAndPush(boardId, "comments", null, p);
        Map<String, Object> fp = new LinkedHashMap<String, Object>();
        fp.put("board_comment", comment.id);
        if (c.str("custom_info") != null) {
            fp.put("custom_info", c.str("custom_info"));
        }
        CoreStore.Node feed = addFeed(c, boardId, voice ? FEED_BOARD_VOICE_COMMENT : FEED_BOARD_COMMENT, fp);
        addMentions(c, boardId, feed);
        return c.ok("comment_id", comment.id, "feed_id", feed.id, "id", feed.id);
    }

    private static List<CoreStore.Node> feedsBySequence(CoreCall c, String boardId) {
        List<CoreStore.Node> feeds = c.store.items(boardId, "feeds", null);
        Collections.sort(feeds, new Comparator<CoreStore.Node>() {
            @Override
            public int compare(CoreStore.Node a, CoreStore.Node b) {
                return Long.compare(CoreStore.toLong(a.props.get("feed_sequence")),
                        CoreStore.toLong(b.props.get("feed_sequence")));
            }
        });
        return feeds;
    }

    private static JSONArray slice(List<CoreStore.Node> nodes, int from, int size) {
        JSONArray a = new JSONArray();
        for (int i = Math.max(from, 0); i < nodes.size() && a.length() < size; i++) {
            a.put(nodes.get(i).toJson());
        }
        return a;
    }

    // ---- signatures ----

    private static CoreStore.Node findSignee(CoreCall c, String fileId) {
        String userId = c.str("user_id");
        String email = c.str("email");
        for (CoreStore.Node s : c.store.items(c.objectId, "signee", fileId)) {
            if ((userId != null && userId.equals(s.str("signee_user_id")))
                    || (email != null && email.equalsIgnoreCase(s.str("email")))) {
                return s;
            }
        }
        return null;
    }

    private static CoreStore.Node addSignee(CoreCall c, String fileId, String userId, String email) {
        CoreStore.Node user = userId != null ? c.store.object(userId)
                : email != null ? AccountArea.userByEmail(c.store, email) : null;
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        String uid = user != null ? user.id : userId;
        CoreStore.Node member = BoardArea.member(c.store, c.objectId, uid);
        p.put("actor", member != null ? member.id : uid);
        p.put("signee_user_id", uid);
        p.put("email", email != null ? email : user != null ? user.str("email") : null);
        p.put("current_signature", fileId);
        p.put("order_number", c.store.items(c.objectId, "signee", fileId).size() + 1);
        return c.store.addAndPush(c.objectId, "signee", fileId, p);
    }

    /** The item of the request's binder with this id when it is in one of the lists, else null. */
    static CoreStore.Node itemIn(CoreCall c, String id, String... lists) {
        CoreStore.Node n = c.store.item(c.objectId, id);
        if (n == null) {
            return null;
        }
        for (String l : lists) {
            if (l.equals(n.list)) {
                return n;
            }
        }
        return null;
    }

    /** An error reply unless the ids (at least one) name items of the lists; null when they do. */
    private static JSONObject filesError(CoreCall c, List<String> ids, String... lists) {
        if (ids.isEmpty()) {
            return c.error(400, "no files");
        }
        for (String id : ids) {
            if (itemIn(c, id, lists) == null) {
                return c.error(404, "no file " + id);
            }
        }
        return null;
    }

    /** Sets properties on an item and pushes UPDATE. */
    private static JSONObject set(CoreCall c, CoreStore.Node n, Object... keyValues) {
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            if (keyValues[i + 1] == null) {
                n.props.remove((String) keyValues[i]);
            } else {
                n.props.put((String) keyValues[i], keyValues[i + 1]);
            }
        }
        c.store.update(c.objectId, n);
        return c.ok("id", n.id, "item_id", n.id);
    }

    /** A handler for a request whose item_id names an item of one of the lists. */
    private static MxBinderSdkImpl.Handler onItem(ItemHandler h, String... lists) {
        return onItem(null, "item", h, lists);
    }

    /** The same for an item named by the data key (null: item_id); noun names it in the 404. */
    private static MxBinderSdkImpl.Handler onItem(final String key, final String noun, final ItemHandler h,
                                                  final String... lists) {
        return new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                String id = key == null ? c.itemId : c.str(key);
                CoreStore.Node n = itemIn(c, id, lists);
                if (n == null) {
                    return c.error(404, "no " + noun + " " + id);
                }
                return h.handle(c, n);
            }
        };
    }

    static void install() {
        // Table entries for the generic rule.
        CoreGeneric.LISTS.put("PAGE_ELEMENT", "elements");
        CoreGeneric.LISTS.put("PAGE_SIGNATURE_ELEMENT", "elements");
        CoreGeneric.LISTS.put("PAGE_COMMENT", "page_comments");
        CoreGeneric.ID_KEYS.put("PAGE_COMMENT", "comment_id");

        // A folder, file, page or org unit names its parent item.
        compute("parent", new MxBinderSdkImpl.Computed() {
            @Override
            public Object value(MxBinderSdkImpl session, CoreStore.Node object, CoreStore.Node item) {
                if (item == null || item.props.containsKey("parent")) {
                    return null;
                }
                return "folders".equals(item.list) || "files".equals(item.list) || "org_units".equals(item.list)
                        ? item.parent : null;
            }
        });
        MxBinderSdkImpl.Computed binderId = new MxBinderSdkImpl.Computed() {
            @Override
            public Object value(MxBinderSdkImpl session, CoreStore.Node object, CoreStore.Node item) {
                if (item == null || item.props.containsKey("board_id")) {
                    return null;
                }
                String l = item.list;
                return l.equals("files") || l.equals("pages") || l.equals("signatures") || l.equals("folders")
                        ? object.id : null;
            }
        };
        compute("board_id", binderId);
        compute("binder_id", binderId);
        compute("elements_count", new MxBinderSdkImpl.Computed() {
            @Override
            public Object value(MxBinderSdkImpl session, CoreStore.Node object, CoreStore.Node item) {
                if (item == null) {
                    return null;
                }
                if ("pages".equals(item.list)) {
                    return CoreStore.get().items(object.id, "elements", item.id).size();
                }
                if ("signee".equals(item.list)) {
                    int n = 0;
                    for (CoreStore.Node e : CoreStore.get().items(object.id, "elements", null)) {
                        if (item.id.equals(e.str("element_signature_signee"))) {
                            n++;
                        }
                    }
                    return n;
                }
                return null;
            }
        });
        compute("is_assigned_to_me", new MxBinderSdkImpl.Computed() {
            @Override
            public Object value(MxBinderSdkImpl session, CoreStore.Node object, CoreStore.Node item) {
                if (item == null || !"elements".equals(item.list)) {
                    return null;
                }
                CoreStore.Node signee = CoreStore.get().item(object.id, item.str("element_signature_signee"));
                return signee != null && session.getUserId() != null
                        && session.getUserId().equals(signee.str("signee_user_id"));
            }
        });

        // ---- files ----
        handle("CREATE_FILE", new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                String type = c.str("type");
                Integer pageType = PAGE_TYPES.get(type);
                if (pageType == null) {
                    return c.error(400, "unknown file type " + type);
                }
                if (c.itemId != null && itemIn(c, c.itemId, "folders") == null) {
                    return c.error(404, "no folder " + c.itemId);
                }
                String path = c.str("path");
                if (pageType != PAGE_WHITEBOARD && pageType != PAGE_URL && pageType != PAGE_GEO
                        && (path == null || !new File(path).isFile())) {
                    return c.error(400, "no file at " + path);
                }
                Map<String, Object> props = new LinkedHashMap<String, Object>();
                props.put("name", c.str("name") != null ? c.str("name")
                        : path != null ? new File(path).getName() : "");
                props.put("file_type", type);
                props.put("is_server_file", true);
                props.put("file_covert_status", 30);
                for (String key : new String[]{"custom_info", "url", "path"}) {
                    if (c.str(key) != null) {
                        props.put(key, c.str(key));
                    }
                }
                Map<String, Object> pageProps = new LinkedHashMap<String, Object>();
                pageProps.put("width", c.has("width") ? c.num("width") : 768);
                pageProps.put("height", c.has("height") ? c.num("height") : 1024);
                if (pageType == PAGE_WHITEBOARD) {
                    pageProps.put("is_empty_whiteBoard", true);
                } else if (path != null) {
                    pageProps.put("background_path", path);
                    pageProps.put("has_background", true);
                }
                if (c.str("url") != null) {
                    pageProps.put("url", c.str("url"));
                }
                if (c.has("tags")) {
                    JSONObject tags = new JSONObject();
                    for (JSONObject tag : c.objects("tags")) {
                        tags.put(tag.optString("name"), tag.optString("string_value"));
                    }
                    pageProps.put("page_tags", tags.toString());
                }
                int pages = pageType == PAGE_PDF ? pdfPageCount(path) : 1;
                CoreStore.Node file = addFile(c, c.objectId, c.itemId, props, pageType, pages, pageProps);
                return c.ok("file_id", file.id, "id", file.id);
            }
        });
        handle("GET_UPLOAD_FEED_ID", new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                return c.ok("upload_feed_id", c.store.newId("UPF"), "upload_file_id", c.store.newId("UPL"));
            }
        });
        handle("UPLOAD_ORIGINAL_FILE", new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                String path = c.str("path");
                if (path == null || (!path.contains("://") && !new File(path).isFile())) {
                    return c.error(400, "no file at " + path);
                }
                if (c.itemId != null && itemIn(c, c.itemId, "folders") == null) {
                    return c.error(404, "no folder " + c.itemId);
                }
                String name = c.str("name") != null ? c.str("name") : new File(path).getName();
                int pageType = pageTypeOfName(name);
                Map<String, Object> props = new LinkedHashMap<String, Object>();
                props.put("name", name);
                props.put("path", path);
                props.put("upload_id", c.str("upload_id"));
                props.put("is_server_file", true);
                props.put("file_covert_status", 30);
                if (c.str("custom_info") != null) {
                    props.put("custom_info", c.str("custom_info"));
                }
                Map<String, Object> pageProps = new LinkedHashMap<String, Object>();
                pageProps.put("background_path", path);
                pageProps.put("has_original_resource", true);
                if (pageType == PAGE_IMAGE) {
                    BitmapFactory.Options size = new BitmapFactory.Options();
                    size.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, size);
                    pageProps.put("width", Math.max(size.outWidth, 0));
                    pageProps.put("height", Math.max(size.outHeight, 0));
                }
                int pages = pageType == PAGE_PDF ? pdfPageCount(path) : 1;
                CoreStore.Node file = addFile(c, c.objectId, c.itemId, props, pageType, pages, pageProps);
                return c.ok("file_id", file.id, "id", file.id);
            }
        });
        handle("FILE_PAGE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node file) throws JSONException {
                if (c.str("new_name") == null) {
                    return c.error(400, "no name");
                }
                return set(c, file, "name", c.str("new_name"));
            }
        }, "files"));
        handle("BOARD_COPY_FILE", new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                List<String> ids = c.strings("files");
                JSONObject err = filesError(c, ids, "files", "signatures");
                if (err != null) {
                    return err;
                }
                String to = targetBoard(c);
                if (c.store.object(to) == null) {
                    return c.error(404, "no binder " + to);
                }
                List<String> infos = c.strings("custom_info");
                JSONArray copies = new JSONArray();
                for (int i = 0; i < ids.size(); i++) {
                    Map<String, Object> extra = new LinkedHashMap<String, Object>();
                    extra.put("creator", actor(c, to));
                    if (i < infos.size()) {
                        extra.put("custom_info", infos.get(i));
                    }
                    CoreStore.Node copy = copyFile(c, c.objectId, c.store.item(c.objectId, ids.get(i)), to,
                            c.str("to_folder_id"), "files", c.has("copy_annotations") ? c.bool("copy_annotations") : true, extra);
                    copies.put(new JSONObject().put("id", copy.id));
                }
                return c.ok("files", copies, "board_id", to);
            }
        });
        handle("BOARD_MOVE_FILE", new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                List<String> ids = c.strings("files");
                JSONObject err = filesError(c, ids, "files");
                if (err != null) {
                    return err;
                }
                String to = targetBoard(c);
                String folder = c.str("to_folder_id");
                if (to.equals(c.objectId) && folder != null && itemIn(c, folder, "folders") == null) {
                    return c.error(404, "no folder " + folder);
                }
                JSONArray moved = new JSONArray();
                for (String id : ids) {
                    CoreStore.Node file = c.store.item(c.objectId, id);
                    if (to.equals(c.objectId)) {
                        file.parent = folder;
                        set(c, file);
                        moved.put(new JSONObject().put("id", id));
                    } else {
                        CoreStore.Node copy = copyFile(c, c.objectId, file, to, folder, "files", true, null);
                        removeFile(c, c.objectId, file);
                        moved.put(new JSONObject().put("id", copy.id));
                    }
                }
                return c.ok("files", moved, "board_id", to);
            }
        });
        handle("BOARD_REORDER_FILE", onItem("src_file", "file", new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node src) throws JSONException {
                CoreStore.Node before = c.str("before_file") == null ? null : itemIn(c, c.str("before_file"), "files");
                // The moved file takes the sequence of the file it goes before; later ones move up.
                List<CoreStore.Node> files = c.store.items(c.objectId, "files", src.parent);
                long seq = before == null ? nextSequence(c.store.object(c.objectId), "#file_sequence")
                        : CoreStore.toLong(before.props.get("sequence"));
                for (CoreStore.Node f : files) {
                    if (f != src && CoreStore.toLong(f.props.get("sequence")) >= seq && before != null) {
                        f.props.put("sequence", CoreStore.toLong(f.props.get("sequence")) + 1);
                    }
                }
                src.props.put("sequence", seq);
                JSONObject reply = set(c, src);
                c.store.deliver(c.objectId, "files", new JSONObject().put("file_order_update", true), null);
                return reply;
            }
        }, "files"));
        handle("DELETE_FOLDER", onItem("folder_id", "folder", new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node folder) throws JSONException {
                boolean empty = c.store.items(c.objectId, "folders", folder.id).isEmpty()
                        && c.store.items(c.objectId, "files", folder.id).isEmpty();
                if (!empty && !c.bool("recursively")) {
                    return c.error(409, "folder is not empty");
                }
                removeFolder(c, folder);
                return c.ok("id", folder.id);
            }
        }, "folders"));
        MxBinderSdkImpl.Handler deleteFiles = new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                List<String> ids = c.strings("files");
                JSONObject err = filesError(c, ids, "files", "signatures");
                if (err != null) {
                    return err;
                }
                for (String id : ids) {
                    removeFile(c, c.objectId, c.store.item(c.objectId, id));
                }
                return c.ok("id", ids.get(0));
            }
        };
        handle("DELETE_FILE", deleteFiles);
        handle("CANCEL_UPLOAD_FILE", deleteFiles);
        MxBinderSdkImpl.Handler publicUrl = new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                List<String> ids = new ArrayList<String>();
                for (String key : new String[]{"folders", "files", "pages"}) {
                    for (String id : c.strings(key)) {
                        if (c.store.item(c.objectId, id) == null) {
                            return c.error(404, "no item " + id);
                        }
                        ids.add(id);
                    }
                }
                if (ids.isEmpty()) {
                    return c.error(400, "nothing to share");
                }
                if (c.type.startsWith("EMAIL_") && c.strings("emails").isEmpty()) {
                    return c.error(400, "no e-mail");
                }
                String base = BoardArea.publicUrl(c, c.store.newId("V"));
                return c.ok("url", base, "picture_url", base + "/picture", "download_url", base + "/download");
            }
        };
        handle("GET_PAGES_FILES_FOLDERS_PUBLIC_URL", publicUrl);
        handle("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL", publicUrl);

        // ---- pages ----
        handle("UPDATE_PAGE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node page) throws JSONException {
                Object rotate = c.has("rotate") ? (Object) (((c.num("rotate") % 360) + 360) % 360) : null;
                return set(c, page, "rotate", rotate != null ? rotate : page.props.get("rotate"),
                        "name", c.str("new_name") != null ? c.str("new_name") : page.props.get("name"));
            }
        }, "pages"));
        handle("UPDATE_PAGE_VECTOR", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node page) throws JSONException {
                String path = c.str("file_path");
                if (path == null || !new File(path).isFile()) {
                    return c.error(400, "no file at " + path);
                }
                return set(c, page, "has_vector", true, "vector_path", path,
                        "vector", CoreStore.toLong(page.props.get("vector")) + 1);
            }
        }, "pages"));
        handle("REQUEST_PAGE_EDITOR_LOCK", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node page) throws JSONException {
                String editor = page.str("editor");
                if (editor != null && !editor.equals(c.userId())) {
                    return c.error(409, "page is being edited");
                }
                return set(c, page, "editor", c.userId());
            }
        }, "pages"));
        handle("REMOVE_PAGE_EDITOR_LOCK", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node page) throws JSONException {
                return set(c, page, "editor", null);
            }
        }, "pages"));
        MxBinderSdkImpl.Handler pageSubscription = onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node page) throws JSONException {
                c.follow(c.objectId, CoreStore.EVENTS);
                return c.ok("id", page.id);
            }
        }, "pages");
        handle("SUBSCRIBE_BOARD_PAGE", pageSubscription);
        handle("UNSUBSCRIBE_BOARD_PAGE", new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) throws JSONException {
                return c.ok();
            }
        });

        // ---- elements ----
        MxBinderSdkImpl.Handler createElement = onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node page) throws JSONException {
                if (c.str("svg_tag") == null) {
                    return c.error(400, "no svg tag");
                }
                boolean signature = c.type.contains("SIGNATURE");
                Map<String, Object> p = new LinkedHashMap<String, Object>();
                p.put("svg_tag", c.str("svg_tag"));
                p.put("svg_tag_type", c.num("type"));
                p.put("creator", actor(c, c.objectId));
                p.put("page", page.id);
                if (signature) {
                    p.put("is_signature", true);
                }
                if (c.has("resource_names")) {
                    p.put("resource_names", new JSONArray(c.strings("resource_names")));
                    p.put("resource_paths", new JSONArray(c.strings("resource_paths")));
                }
                CoreStore.Node e = c.store.addAndPush(c.objectId, "elements", page.id, p);
                return c.ok("item_id", e.id, "element_id", e.id, "id", e.id);
            }
        }, "pages");
        handle("CREATE_PAGE_ELEMENT", createElement);
        handle("CREATE_PAGE_SIGNATURE_ELEMENT", createElement);
        ItemHandler updateElement = new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node e) throws JSONException {
                if (e.bool("is_signed") && c.type.equals("UPDATE_PAGE_SIGNATURE_ELEMENT")
                        && c.str("svg_tag") != null && !c.bool("is_signed")) {
                    return c.error(409, "element is signed");
                }
                Object names = c.has("resource_names") ? new JSONArray(c.strings("resource_names")) : e.props.get("resource_names");
                Object paths = c.has("resource_paths") ? new JSONArray(c.strings("resource_paths")) : e.props.get("resource_paths");
                return set(c, e, "svg_tag", c.str("svg_tag") != null ? c.str("svg_tag") : e.props.get("svg_tag"),
                        "is_signed", c.has("is_signed") ? (Object) c.bool("is_signed") : e.props.get("is_signed"),
                        "resource_names", names, "resource_paths", paths);
            }
        };
        handle("UPDATE_PAGE_ELEMENT", onItem(updateElement, "elements"));
        handle("UPDATE_PAGE_SIGNATURE_ELEMENT", onItem(updateElement, "elements"));
        handle("LOCAL_UPDATE_SIGNATURE_ELEMENT", onItem(updateElement, "elements"));
        handle("UPLOAD_PAGE_SIGNATURE_ELEMENT_RESOURCE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node page) throws JSONException {
                String path = c.str("resource_path");
                if (c.str("resource_name") == null || path == null || !new File(path).isFile()) {
                    return c.error(400, "no resource");
                }
                page.props.put("resource:" + c.str("resource_name"), path);
                return c.ok("resource_name", c.str("resource_name"));
            }
        }, "pages"));
        handle("ASSIGN_PAGE_SIGNATURE_ELEMENT", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node e) throws JSONException {
                CoreStore.Node signee = itemIn(c, c.str("signee_id"), "signee");
                if (signee == null) {
                    return c.error(404, "no signee " + c.str("signee_id"));
                }
                return set(c, e, "element_signature_signee", signee.id);
            }
        }, "elements"));
        handle("UNASSIGN_PAGE_SIGNATURE_ELEMENT", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node e) throws JSONException {
                return set(c, e, "element_signature_signee", null);
            }
        }, "elements"));

        // ---- page comments ----
        MxBinderSdkImpl.Handler pageComment = onItem(null, "page", new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node page) throws JSONException {
                return createPageComment(c, page);
            }
        }, "pages");
        handle("CREATE_PAGE_COMMENT", pageComment);
        handle("UPLOAD_PAGE_COMMENT", pageComment);
        handle("UPDATE_PAGE_COMMENT", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node comment) throws JSONException {
                return set(c, comment, "text", c.str("text") != null ? c.str("text") : comment.props.get("text"),
                        "index_x", c.has("index_x") ? (Object) c.num("index_x") : comment.props.get("index_x"),
                        "index_y", c.has("index_y") ? (Object) c.num("index_y") : comment.props.get("index_y"),
                        "custom_info", c.str("custom_info") != null ? c.str("custom_info") : comment.props.get("custom_info"),
                        "is_modified", true);
            }
        }, "page_comments", "page_position_comments"));

        // ---- signature files ----
        handle("CREATE_BOARD_SIGNATURE", onItem("original_file", "file", new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node original) throws JSONException {
                Map<String, Object> extra = new LinkedHashMap<String, Object>();
                extra.put("creator", actor(c, c.objectId));
                extra.put("status", 10);
                extra.put("original_file", original.id);
                CoreStore.Node sig = copyFile(c, c.objectId, original, c.objectId, null, "signatures",
                        c.bool("copy_annotations"), extra);
                return c.ok("signature_id", sig.id, "id", sig.id);
            }
        }, "files"));
        handle("DELETE_BOARD_SIGNATURE", onItem("signature_id", "signature file", new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node file) throws JSONException {
                removeFile(c, c.objectId, file);
                return c.ok("id", file.id);
            }
        }, "signatures"));
        handle("GET_SIGNEE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node file) throws JSONException {
                CoreStore.Node s = findSignee(c, file.id);
                if (s == null) {
                    return c.error(404, "no such signee");
                }
                return c.ok("signee_id", s.id);
            }
        }, "signatures"));
        handle("CREATE_SIGNATURE_SIGNEE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node file) throws JSONException {
                if (c.str("user_id") == null && c.str("email") == null) {
                    return c.error(400, "no user or e-mail");
                }
                if (c.str("user_id") != null && c.store.object(c.str("user_id")) == null) {
                    return c.error(404, "no user " + c.str("user_id"));
                }
                CoreStore.Node s = findSignee(c, file.id);
                if (s == null) {
                    s = addSignee(c, file.id, c.str("user_id"), c.str("email"));
                }
                return c.ok("signee_id", s.id, "id", s.id);
            }
        }, "signatures"));
        handle("CREATE_SIGNATURE_SIGNEES", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node file) throws JSONException {
                List<JSONObject> rows = c.objects("signees");
                if (rows.isEmpty()) {
                    return c.error(400, "no signees");
                }
                JSONArray ids = new JSONArray();
                for (JSONObject row : rows) {
                    String uid = row.optString("user_id", null);
                    String email = row.optString("email", null);
                    ids.put(addSignee(c, file.id, uid, email).id);
                }
                return c.ok("signee", ids);
            }
        }, "signatures"));
        handle("REORDER_SIGNATURE_SIGNEE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node file) throws JSONException {
                List<String> ids = c.strings("signees");
                for (String id : ids) {
                    if (itemIn(c, id, "signee") == null) {
                        return c.error(404, "no signee " + id);
                    }
                }
                for (int i = 0; i < ids.size(); i++) {
                    set(c, c.store.item(c.objectId, ids.get(i)), "order_number", i + 1);
                    c.store.moveToEnd(c.objectId, ids.get(i));
                }
                return c.ok("id", file.id);
            }
        }, "signatures"));
        handle("START_SIGNATURE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node file) throws JSONException {
                if (c.store.items(c.objectId, "signee", file.id).isEmpty()) {
                    return c.error(400, "no signees");
                }
                return set(c, file, "status", 20);
            }
        }, "signatures"));
        MxBinderSdkImpl.Handler submit = onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node file) throws JSONException {
                CoreStore.Node me = null;
                for (CoreStore.Node s : c.store.items(c.objectId, "signee", file.id)) {
                    if (c.userId().equals(s.str("signee_user_id"))) {
                        me = s;
                    }
                }
                if (me == null) {
                    return c.error(403, "not a signee");
                }
                boolean decline = c.type.startsWith("DECLINE");
                int signed = 0;
                if (!decline) {
                    for (CoreStore.Node e : c.store.items(c.objectId, "elements", null)) {
                        if (me.id.equals(e.str("element_signature_signee")) && e.bool("is_signed")) {
                            signed++;
                        }
                    }
                }
                set(c, me, "is_submitted", true, "submitted_elements_count", signed,
                        "msg", decline ? c.str("message") : null);
                boolean all = true;
                for (CoreStore.Node s : c.store.items(c.objectId, "signee", file.id)) {
                    all &= s.bool("is_submitted");
                }
                return set(c, file, "status", decline ? 40 : all ? 30 : file.props.get("status"));
            }
        }, "signatures");
        handle("SUBMIT_SIGNED_SIGNATURE_ELEMENTS", submit);
        handle("DECLINE_SIGNATURE_ELEMENTS", submit);
        handle("SUBMIT_SIGNEE_VIEW_TIME", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node signee) throws JSONException {
                return set(c, signee, "view_time", c.store.now());
            }
        }, "signee"));
        handle("BOARD_REQUEST_SIGNEE_UPDATE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node signee) throws JSONException {
                return set(c, signee, "initials_text", c.str("initials_text"),
                        "signature", c.bool("is_clear_signature") ? null : signee.props.get("signature"));
            }
        }, "signee"));
        handle("BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node signee) throws JSONException {
                String path = c.str("resource_path");
                if (path == null || !new File(path).isFile()) {
                    return c.error(400, "no file at " + path);
                }
                return set(c, signee, "signature", path);
            }
        }, "signee"));

        // ---- chat and feeds ----
        handle("CREATE_COMMENT", new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                if (c.str("text") == null && c.str("rich_text") == null) {
                    return c.error(400, "no text");
                }
                return createComment(c, c.objectId, false);
            }
        });
        handle("UPLOAD_COMMENT", new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                String path = c.str("path");
                if (path == null || !new File(path).isFile()) {
                    return c.error(400, "no file at " + path);
                }
                return createComment(c, c.objectId, true);
            }
        });
        handle("CREATE_INSTANT_COMMENT", new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) throws JSONException {
                String to = c.str("to_board_id");
                if (c.userId() == null) {
                    return c.error(401, "not signed in");
                }
                if (to == null || c.store.object(to) == null) {
                    return c.error(404, "no binder " + to);
                }
                if (c.str("text") == null) {
                    return c.error(400, "no text");
                }
                return createComment(c, to, false);
            }
        });
        handle("UPDATE_COMMENT", onItem("comment_id", "comment", new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node comment) throws JSONException {
                Map<String, Object> p = new LinkedHashMap<String, Object>();
                messageProps(c, p, MESSAGE_KEYS);
                comment.props.putAll(p);
                comment.props.put("is_modified", true);
                set(c, comment);
                CoreStore.Node feed = c.store.findItem(c.objectId, "feeds", "board_comment", comment.id);
                if (feed != null) {
                    set(c, feed);
                }
                return c.ok("comment_id", comment.id);
            }
        }, "comments"));
        handle("DELETE_COMMENT", onItem("comment_id", "comment", new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node comment) throws JSONException {
                c.store.removeAndPush(c.objectId, "comments", comment.id);
                CoreStore.Node feed = c.store.findItem(c.objectId, "feeds", "board_comment", comment.id);
                if (feed != null) {
                    c.store.removeAndPush(c.objectId, "feeds", feed.id);
                }
                return c.ok("id", comment.id);
            }
        }, "comments"));
        handle("BOARD_DELETE_RESOURCE", onItem("feed_id", "feed", new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node feed) throws JSONException {
                c.store.removeAndPush(c.objectId, "feeds", feed.id);
                return c.ok("id", feed.id);
            }
        }, "feeds"));
        handle("FEED_SET_FAVORITE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node feed) throws JSONException {
                return set(c, feed, "is_favorite", true, "favorite_timestamp", c.store.now());
            }
        }, "feeds"));
        handle("FEED_REMOVE_FAVORITE", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node feed) throws JSONException {
                return set(c, feed, "is_favorite", false, "favorite_timestamp", null);
            }
        }, "feeds"));
        handle("FEED_SET_STATUS", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node feed) throws JSONException {
                return set(c, feed, "status", c.num("status"));
            }
        }, "feeds"));
        handle("BOARD_CREATE_WEBAPP_TOKEN", onItem(new ItemHandler() {
            @Override
            public JSONObject handle(CoreCall c, CoreStore.Node feed) throws JSONException {
                return c.ok("account_link_token", c.store.newId("TOK") + "-" + feed.id);
            }
        }, "feeds"));
        handle("RETRIEVE_BOARD_FEEDS_V1", new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                c.follow(c.objectId, "feeds");
                return c.okList("feeds", feedsBySequence(c, c.objectId));
            }
        });
        handle("GET_FEEDS_BY_PAGINATION", new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                // start_feed is a feed_sequence: prev_count feeds before it and next_count feeds
                // after it. Without start_feed, the newest prev_count feeds.
                List<CoreStore.Node> feeds = feedsBySequence(c, c.objectId);
                int prev = c.has("prev_count") ? (int) c.num("prev_count") : 0;
                int next = c.has("next_count") ? (int) c.num("next_count") : 0;
                int lo = feeds.size();
                int hi = lo;
                if (c.has("start_feed")) {
                    long start = c.num("start_feed");
                    lo = 0;
                    while (lo < feeds.size() && CoreStore.toLong(feeds.get(lo).props.get("feed_sequence")) < start) {
                        lo++;
                    }
                    hi = lo < feeds.size() && CoreStore.toLong(feeds.get(lo).props.get("feed_sequence")) == start ? lo + 1 : lo;
                }
                List<CoreStore.Node> page = new ArrayList<CoreStore.Node>(feeds.subList(Math.max(0, lo - prev), lo));
                page.addAll(feeds.subList(hi, Math.min(feeds.size(), hi + next)));
                return c.okList("feeds", page);
            }
        });

        CoreGeneric.VIEWS.put("file_activities", new OnBoard() {
            @Override
            JSONObject onBoard(final CoreCall c) throws JSONException {
                CoreStore.Filter ofFile = new CoreStore.Filter() {
                    @Override
                    public boolean takes(CoreStore.Node feed) {
                        return c.itemId != null && c.itemId.equals(feed.str("file"))
                                && (c.str("page_id") == null || c.str("page_id").equals(feed.str("first_page")));
                    }
                };
                List<CoreStore.Node> feeds = new ArrayList<CoreStore.Node>();
                for (CoreStore.Node f : feedsBySequence(c, c.objectId)) {
                    if (ofFile.takes(f)) {
                        feeds.add(f);
                    }
                }
                c.follow(c.objectId, "file_activities", ofFile);
                return c.okList("file_activities", feeds);
            }
        });

        // ---- mentions and search ----
        handle("USER_REMOVE_MENTIONME", new MxBinderSdkImpl.Handler() {
            @Override
            public JSONObject handle(CoreCall c) throws JSONException {
                String board = c.str("mention_board_id");
                if (board == null || c.store.object(board) == null) {
                    return c.error(404, "no binder " + board);
                }
                for (CoreStore.Node m : c.store.items(board, "mentionmes", null)) {
                    if (c.userId() != null && c.userId().equals(m.str("mentioned_user"))) {
                        c.store.removeAndPush(board, "mentionmes", m.id);
                    }
                }
                return c.ok();
            }
        });
        handle("SEARCH_BOARD_CONTENT", new OnBoard() {
            @Override
            JSONObject onBoard(CoreCall c) throws JSONException {
                String keyword = c.str("keyword");
                if (keyword == null || keyword.trim().isEmpty()) {
                    return c.error(400, "no keyword");
                }
                keyword = keyword.trim().toLowerCase(Locale.US);
                int from = (int) c.num("from_index");
                int size = c.has("size") ? (int) c.num("size") : 100;
                List<CoreStore.Node> feeds = new ArrayList<CoreStore.Node>();
                for (CoreStore.Node f : feedsBySequence(c, c.objectId)) {
                    CoreStore.Node comment = c.store.item(c.objectId, f.str("board_comment"));
                    if (comment != null && (PeopleArea.contains(comment.str("text"), keyword)
                            || PeopleArea.contains(comment.str("rich_text"), keyword))) {
                        feeds.add(f);
                    }
                }
                List<CoreStore.Node> pages = new ArrayList<CoreStore.Node>();
                for (CoreStore.Node p : c.store.items(c.objectId, "pages", null)) {
                    if (PeopleArea.contains(p.str("name"), keyword)) {
                        pages.add(p);
                    }
                }
                List<CoreStore.Node> files = new ArrayList<CoreStore.Node>();
                for (CoreStore.Node f : c.store.items(c.objectId, "files", null)) {
                    if (PeopleArea.contains(f.str("name"), keyword)) {
                        files.add(f);
                    }
                }
                List<CoreStore.Node> todos = new ArrayList<CoreStore.Node>();
                for (CoreStore.Node t : c.store.items(c.objectId, "todos", null)) {
                    if (PeopleArea.contains(t.str("name"), keyword) || PeopleArea.contains(t.str("note"), keyword)) {
                        todos.add(t);
                    }
                }
                return c.ok("feeds", slice(feeds, from, size), "pages", slice(pages, from, size),
                        "files", slice(files, from, size), "todos", slice(todos, from, size));
            }
        });
    }
}
