package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Search interactor.
 */
public class BinderSearchInteractorImpl implements BinderSearchInteractor {
    private static final String logTag = "BinderSearchInteractorImpl";
    /**
     * Taken from SdkFactory once, when the interactor is constructed.
     */
    private MxBinderSdk sdk = SdkFactory.getBinderSdk();

    @Override
    public <T extends EntityBase> void search(final String keyword, T obj, final OnSearchCallback callback) {
        // Defaults to the first window of results: fromIndex 0, size 100.
        search(keyword, obj, 0, 100, callback);
    }

    @Override
    public <T extends EntityBase> void search(final String keyword, T obj, int fromIndex, int size, final OnSearchCallback callback) {
        String binderId = null;
        // Any other EntityBase subtype, or null, leaves binderId null, and the search is dropped
        // below.
        if (obj instanceof UserBinder) {
            binderId = ((UserBinder) obj).getBinderId();
        } else if (obj instanceof BinderObject) {
            binderId = ((BinderObject) obj).getObjectId();
        }

        // When no binder id is found, including an empty one, nothing is sent and the callback is
        // never invoked.
        if (StringUtils.isEmpty(binderId)) {
            Log.w(logTag, "search(), no object!");
            return;
        }

        final JsonRequest req = new JsonRequest("SEARCH_BOARD_CONTENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderId);
        req.addDataItem("keyword", keyword);
        // fromIndex and size are passed to the server as given, with no range check here.
        req.addDataItem("from_index", fromIndex);
        req.addDataItem("size", size);

        Log.i(logTag, "search(), req={}", req);
        // The anonymous listener can only capture effectively final variables, and binderId is
        // reassigned above, so it is copied into a final local.
        final String finalBinderId = binderId;
        sdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(JsonResponse resp, String requestId) {
                if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // All four lists are created up front, so a success without data still
                    // delivers four empty lists rather than nulls.
                    List<BinderFeed> feeds = new ArrayList<>();
                    List<BinderPage> pages = new ArrayList<>();
                    List<BinderTodo> todos = new ArrayList<>();
                    List<BinderFile> files = new ArrayList<>();

                    JsonResponseData data = resp.getDatas();
                    if (data != null) {
                        List<JsonResponseData> feedDatas = data.datasWithKey("feeds");
                        if (feedDatas != null) {
                            for (JsonResponseData d : feedDatas) {
                                String fId = d.stringValueWithKey("id");
                                BinderFeed feed = new BinderFeed();
                                feed.setId(fId);
                                // Every hit is stamped with the searched binder's id, because
                                // entries only carry their own id.
                                feed.setObjectId(finalBinderId);
                                feeds.add(feed);
                            }
                        }

                        List<JsonResponseData> pageDatas = data.datasWithKey("pages");
                        if (pageDatas != null) {
                            for (JsonResponseData d : pageDatas) {
                                String pId = d.stringValueWithKey("id");
                                BinderPage page = new BinderPage();
                                page.setId(pId);
                                page.setObjectId(finalBinderId);
                                pages.add(page);
                            }
                        }

                        List<JsonResponseData> fileDatas = data.datasWithKey("files");
                        if (fileDatas != null) {
                            for (JsonResponseData d : fileDatas) {
                                String id = d.stringValueWithKey("id");
                                BinderFile file = new BinderFile();
                                file.setId(id);
                                file.setObjectId(finalBinderId);
                                files.add(file);
                            }
                        }

                        List<JsonResponseData> todoDatas = data.datasWithKey("todos");
                        if (todoDatas != null) {
                            for (JsonResponseData d : todoDatas) {
                                String tId = d.stringValueWithKey("id");
                                BinderTodo todo = new BinderTodo();
                                todo.setId(tId);
                                todo.setObjectId(finalBinderId);
                                todos.add(todo);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onSearchRequestSuccess(feeds, pages, files, todos, keyword);
                    }
                } else {
                    if (callback != null) {
                        // Failures pass the server's error code and description through, with no
                        // partial results.
                        callback.onSearchRequestFailed(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

}
