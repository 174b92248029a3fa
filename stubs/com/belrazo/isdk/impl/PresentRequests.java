package com.belrazo.isdk.impl;

import static com.belrazo.isdk.impl.MxBinderSdkImpl.handle;

import com.belrazo.isdk.protocol.JsonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): presenting
 * files in a live meet. The presenter shows one page of the meet's files to everyone
 * (SWITCH_PAGE sets the meet's page_share_sharing_page, STOP_PAGE_SHARING clears it) and points
 * at it with a laser pointer; each change is a meet event (MEET_PAGE_SHARING_SWITCHED,
 * MEET_PAGE_SHARING_STOPPED, MEET_LASER_POINT_MOVED, MEET_LASER_POINT_CLEARED).
 * <p>
 * A meet's participants follow its files with their pages (RETRIEVE_LIST files with the filter
 * is_load_pages): the reply nests each file's pages, and later changes come as
 * {files: [{id, operation: ADD|DELETE|PAGE_CREATE|PAGE_DELETE, page_id}]} (new pages come as in
 * any binder, see ContentArea). Page removals reach
 * these subscriptions before the DELETE_FILE reply, since the callers pick the page to show next
 * from the page list inside that reply. CREATE_FILE in a meet answers file_id as [{item_id}], the
 * shape the presenting provider reads (FileImportInteractorImpl reads it and a plain id alike).
 */
final class PresentRequests {

    /** The page subscriptions of each meet: board id -> (client -> request id). */
    private static final Map<String, Map<MxBinderSdkImpl, String>> PAGE_SUBS =
            new HashMap<String, Map<MxBinderSdkImpl, String>>();

    private PresentRequests() {
    }

    /** The meet of the request's object id when the caller is in it, else null. */
    private static CoreStore.Node meetOfCaller(CoreCall c) {
        CoreStore.Node board = c.store.object(c.objectId);
        if (!MeetArea.isMeet(board)) {
            return null;
        }
        String roster = MeetArea.myRoster(c.session, board.id);
        return roster != null && c.store.item(board.id, roster) != null ? board : null;
    }

    private static boolean isPresenter(CoreCall c, CoreStore.Node board) {
        String roster = MeetArea.myRoster(c.session, board.id);
        return roster != null && roster.equals(board.str("presenter_roster"));
    }

    private static JSONObject change(String fileId, String operation, String pageId) throws JSONException {
        JSONObject change = new JSONObject().put("id", fileId).put("operation", operation);
        if (pageId != null) {
            change.put("page_id", pageId);
        }
        return new JSONObject().put("files", new JSONArray().put(change));
    }

    private static Map<MxBinderSdkImpl, String> pageSubs(String boardId) {
        synchronized (PAGE_SUBS) {
            Map<MxBinderSdkImpl, String> subs = PAGE_SUBS.get(boardId);
            return subs == null ? new HashMap<MxBinderSdkImpl, String>() : new HashMap<MxBinderSdkImpl, String>(subs);
        }
    }

    /** At once, ahead of the reply: pages removed with their file. */
    private static void pagesDeleted(String boardId, String fileId, List<String> pageIds) throws JSONException {
        for (String pageId : pageIds) {
            for (Map.Entry<MxBinderSdkImpl, String> sub : pageSubs(boardId).entrySet()) {
                JSONObject reply = new JSONObject().put("code", "SUCCESS").put("request_id", sub.getValue())
                        .put("data", change(fileId, "PAGE_DELETE", pageId));
                sub.getKey().deliverPush(sub.getValue(), new JsonResponse(reply.toString()));
            }
        }
    }

    private static String newFileId(JSONObject reply) {
        JSONObject data = reply.optJSONObject("data");
        return CoreCall.succeeded(reply) && data != null ? data.optString("file_id", null) : null;
    }

    static void install() {
        final MxBinderSdkImpl.Handler retrieveList = MxBinderSdkImpl.handler("RETRIEVE_LIST");
        handle("RETRIEVE_LIST", c -> {
            CoreStore.Node board = c.store.object(c.objectId);
            if (!"files".equals(c.str("property")) || !c.filters.contains("is_load_pages") || !MeetArea.isMeet(board)) {
                return retrieveList.handle(c);
            }
            JSONArray files = new JSONArray();
            for (CoreStore.Node file : c.store.items(board.id, "files", null)) {
                JSONArray pages = new JSONArray();
                for (CoreStore.Node page : c.store.items(board.id, "pages", file.id)) {
                    pages.put(page.toJson());
                }
                files.put(file.toJson().put("pages", pages));
            }
            c.follow(board.id, "files");
            if (c.subscribe && c.requestId != null) {
                synchronized (PAGE_SUBS) {
                    Map<MxBinderSdkImpl, String> subs = PAGE_SUBS.get(board.id);
                    if (subs == null) {
                        subs = new WeakHashMap<MxBinderSdkImpl, String>();
                        PAGE_SUBS.put(board.id, subs);
                    }
                    subs.put(c.session, c.requestId);
                }
            }
            return c.ok("files", files);
        });

        final MxBinderSdkImpl.Handler createFile = MxBinderSdkImpl.handler("CREATE_FILE");
        handle("CREATE_FILE", c -> {
            JSONObject reply = createFile.handle(c);
            String fileId = newFileId(reply);
            if (fileId != null && MeetArea.isMeet(c.store.object(c.objectId))) {
                reply.getJSONObject("data").put("file_id", new JSONArray().put(new JSONObject().put("item_id", fileId)));
            }
            return reply;
        });

        final MxBinderSdkImpl.Handler deleteFile = MxBinderSdkImpl.handler("DELETE_FILE");
        handle("DELETE_FILE", c -> {
            if (!MeetArea.isMeet(c.store.object(c.objectId))) {
                return deleteFile.handle(c);
            }
            Map<String, List<String>> pages = new HashMap<String, List<String>>();
            for (String fileId : c.strings("files")) {
                List<String> ids = new ArrayList<String>();
                for (CoreStore.Node page : c.store.items(c.objectId, "pages", fileId)) {
                    ids.add(page.id);
                }
                pages.put(fileId, ids);
            }
            JSONObject reply = deleteFile.handle(c);
            if (CoreCall.succeeded(reply)) {
                for (Map.Entry<String, List<String>> e : pages.entrySet()) {
                    pagesDeleted(c.objectId, e.getKey(), e.getValue());
                }
            }
            return reply;
        });

        handle("SWITCH_PAGE", c -> {
            CoreStore.Node board = meetOfCaller(c);
            if (board == null) {
                return c.error(404, "not in this meet");
            }
            if (!isPresenter(c, board)) {
                return c.error(403, "only the presenter switches the page");
            }
            CoreStore.Node page = c.store.item(board.id, c.str("page_id"));
            if (page == null || !"pages".equals(page.list)) {
                return c.error(404, "no page " + c.str("page_id"));
            }
            board.props.put("page_share_sharing_page", page.id);
            Map<String, Object> ev = new HashMap<String, Object>();
            ev.put("page_id", page.id);
            c.store.event(board.id, "MEET_PAGE_SHARING_SWITCHED", ev);
            return c.ok();
        });
        handle("STOP_PAGE_SHARING", c -> {
            CoreStore.Node board = meetOfCaller(c);
            if (board == null) {
                return c.error(404, "not in this meet");
            }
            if (!isPresenter(c, board)) {
                return c.error(403, "only the presenter stops sharing");
            }
            board.props.remove("page_share_sharing_page");
            c.store.event(board.id, "MEET_PAGE_SHARING_STOPPED", null);
            return c.ok();
        });
        handle("MOVE_LASER_POINTER", c -> {
            CoreStore.Node board = meetOfCaller(c);
            if (board == null) {
                return c.error(404, "not in this meet");
            }
            Map<String, Object> ev = new HashMap<String, Object>();
            ev.put("page_id", c.str("page_id"));
            ev.put("laser_px", c.num("px"));
            ev.put("laser_py", c.num("py"));
            c.store.event(board.id, "MEET_LASER_POINT_MOVED", ev);
            return c.ok();
        });
        handle("CLEAR_LASER_POINTER", c -> {
            CoreStore.Node board = meetOfCaller(c);
            if (board == null) {
                return c.error(404, "not in this meet");
            }
            Map<String, Object> ev = new HashMap<String, Object>();
            ev.put("page_id", c.str("page_id"));
            c.store.event(board.id, "MEET_LASER_POINT_CLEARED", ev);
            return c.ok();
        });
    }
}
