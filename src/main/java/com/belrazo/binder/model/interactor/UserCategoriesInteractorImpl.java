/*
 * Wraps the SDK client to list, subscribe to, create, rename, delete, reorder and assign the
 * current user's categories, turning JSON responses into entity objects and reporting through
 * callbacks. Every request names the current user as its object id and carries a fresh random UUID
 * as request id. subscribeCategories registers one long-lived listener. Its first response fills
 * the shared categoryMap, and later responses apply add, update and delete operations to that map
 * and pass the changed categories to the callback set by init. The other methods send a single
 * request and give success, or the error code and description, to their own result callback
 * without touching the map.
 */
package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCategory;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserCategoriesInteractorImpl implements UserCategoriesInteractor {
    private final static String logTag = UserCategoriesInteractorImpl.class.getSimpleName();
    /**
     * Listener for pushed changes. It is set by init, cleared by cleanup and may be null at any
     * time; pushes then still change categoryMap.
     */
    private UserCategoriesInteractor.OnUserCategoryCallback categoryCallback;
    private MxBinderSdk binderSdk;
    /**
     * Cache of categories keyed by id, shared by the initial listing and the pushed updates so
     * both hand out the same objects. Only the subscription's handlers change it, and neither
     * cleanup nor a new subscription clears it.
     */
    private Map<String, UserCategory> categoryMap;
    /**
     * Request id of the active subscription, also the key its listener is registered under; null
     * or empty when there is none.
     */
    private String subscribeId;


    /**
     * The SDK instance is fetched once here, so every request from this object goes through the
     * same client.
     */
    public UserCategoriesInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
        this.categoryMap = new HashMap<String, UserCategory>();
    }

    /**
     * Handles the first reply to the subscription. On success it builds the categories in response
     * order, reusing cached instances by id, and passes them to resultCallback; a missing datas or
     * categories key gives an empty list, not an error. A null response is only logged and the
     * callback is not called. On failure the callback gets the response's error code and
     * description.
     */
    private void handleCategoriesResponse(JsonResponse response, final Interactor.Callback<List<UserCategory>> resultCallback) {
        if (response == null) {
            Log.w(logTag, "handleCategoriesResponse(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserCategory> categories = new ArrayList<UserCategory>();
            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> categoryJsons = datas.datasWithKey("categories");
                if (categoryJsons != null) {
                    for (JsonResponseData categoryData : categoryJsons) {
                        String catId = categoryData.stringValueWithKey("id");
                        // The count is read as a long and narrowed by a plain cast, so a value
                        // beyond int range wraps instead of being clamped.
                        int boards_count = (int) categoryData.longValueWithKey("boards_count");

                        // An id already in categoryMap keeps its existing instance, with its binder
                        // count refreshed from this response. This means callers across repeated
                        // subscriptions share the same UserCategory objects.
                        UserCategory category = categoryMap.get(catId);
                        if (category == null) {
                            category = new UserCategory();
                            category.setId(catId);
                            category.setObjectId(binderSdk.getUserId());
                            categoryMap.put(catId, category);
                        }
                        category.setBinderCount(boards_count);
                        categories.add(category);
                    }
                }
            }
            if (resultCallback != null) {
                resultCallback.onCompleted(categories);
            }
        } else {
            if (resultCallback != null) {
                resultCallback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Handles later pushes: each entry has an operation of ADD, UPDATE or DELETE, which is applied
     * to categoryMap and collected into one list per kind. Entries with any other operation are
     * skipped. A failed response is dropped without any callback.
     */
    private void handleCategoriesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleCategoriesUpdate(), no response content!");
            return;
        }

        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<UserCategory> categoriesAdd = new ArrayList<UserCategory>();
            List<UserCategory> categoriesUpdate = new ArrayList<UserCategory>();
            List<UserCategory> categoriesDelete = new ArrayList<UserCategory>();

            JsonResponseData datas = response.getDatas();
            if (datas != null) {
                List<JsonResponseData> categoryJsons = datas.datasWithKey("categories");
                if (categoryJsons != null) {
                    for (JsonResponseData categoryData : categoryJsons) {
                        String catId = categoryData.stringValueWithKey("id");
                        int boards_count = (int) categoryData.longValueWithKey("boards_count");
                        String operation = categoryData.stringValueWithKey("operation");
                        // For example {id: c1, operation: ADD, boards_count: 3} creates and caches
                        // c1 with count 3. If c1 is already cached, the cached object is reported
                        // as added and its count is left unchanged.
                        if ("ADD".equals(operation)) {
                            // new add category
                            UserCategory category = categoryMap.get(catId);
                            if (category == null) {
                                category = new UserCategory();
                                category.setId(catId);
                                category.setObjectId(binderSdk.getUserId());
                                category.setBinderCount(boards_count);
                                categoryMap.put(catId, category);

                            }
                            categoriesAdd.add(category);
                        } else if("UPDATE".equals(operation)) {
                            // update category's binder count
                            UserCategory category = categoryMap.get(catId);
                            // An UPDATE for an id not in the cache is dropped, so a category seen
                            // only through updates is never reported.
                            if (category != null) {
                                category.setBinderCount(boards_count);
                                categoriesUpdate.add(category);
                            }
                        } else if ("DELETE".equals(operation)) {
                            // delete the category
                            UserCategory category = categoryMap.remove(catId);
                            if (category != null) {
                                categoriesDelete.add(category);
                            }
                        }
                    }
                }
            }

            // Callbacks fire in the fixed order adds, updates, deletes, and only for non-empty
            // lists, so a push that matched nothing causes no call. The map is already changed
            // before any of them runs.
            if(categoryCallback != null) {
                if(!categoriesAdd.isEmpty()) {
                    categoryCallback.onUserCategoriesCreated(categoriesAdd);
                }

                if(!categoriesUpdate.isEmpty()) {
                    categoryCallback.onUserCategoriesUpdated(categoriesUpdate);
                }

                if(!categoriesDelete.isEmpty()) {
                    categoryCallback.onUserCategoriesDeleted(categoriesDelete);
                }
            }
        }
    }

    /**
     * Unregisters only when an id is held and then nulls it, so a second call, or one made before
     * any subscription, does nothing.
     */
    private void clearSubscription() {
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unregisterSubscribeListener(subscribeId);
            subscribeId = null;
        }
    }

    /**
     * Pushes that arrive while no listener is stored change only the cache, so the first pushes
     * reach a caller only if init ran before they came.
     */
    @Override
    public void init(OnUserCategoryCallback callback) {
        // May be null; handleCategoriesUpdate then updates the cache silently.
        categoryCallback = callback;
    }

    /**
     * Replaces any earlier subscription with a new one. onExecute sends the initial listing to
     * resultCallback and onResponse sends every later push to handleCategoriesUpdate. Calling it
     * again starts over under a new id but keeps the cached categories.
     */
    @Override
    public void subscribeCategories(final Interactor.Callback<List<UserCategory>> resultCallback) {
        // clear last subscription
        clearSubscription();

        // retrieve all categories via user's properties and subscribe for future update/sync
        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        // The same UUID is both the listener key and the request id, and clearSubscription later
        // unregisters by it. The listener is registered before the request is sent.
        subscribeId = UUID.randomUUID().toString();
        binderSdk.registerSubscribeListener(subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String requestId) {
                handleCategoriesResponse(response, resultCallback);
            }

            @Override
            public void onResponse(JsonResponse response, String requestId) {
                handleCategoriesUpdate(response);
            }
        });
        req.setRequestId(subscribeId);
        req.setObjectId(binderSdk.getUserId());
        req.setSubscribe(true);

        // Asks for the user's categories property and, for each category, its boards_count, which
        // both handlers read.
        req.addDataItem("property", "categories");
        req.addDataItem("properties", Arrays.asList("boards_count"));

        Log.d(logTag, "subscribeCategories(), req={}", req);

        // sendLongRequest takes no listener; replies go to the listener registered above under
        // this request id.
        binderSdk.sendLongRequest(req);
    }

    @Override
    public void retrieveBinders(@NonNull UserCategory category, final Interactor.Callback<List<UserBinder>> resultCallback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());

        // Unlike the subscription, this RETRIEVE_LIST names the category as item id, asks for the
        // boards property and is not flagged as a subscription, so its one reply goes to the
        // listener passed to sendRequest.
        req.setItemId(category.getId());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("property", "boards");

        Log.d(logTag, "retrieveBinders(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    List<UserBinder> binders = new ArrayList<UserBinder>();
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        List<JsonResponseData> binderJsons = datas.datasWithKey("boards");
                        if (binderJsons != null) {
                            for (JsonResponseData binderData : binderJsons) {
                                String binderId = binderData.stringValueWithKey("id");
                                UserBinder binder = new UserBinder();
                                binder.setId(binderId);
                                binder.setObjectId(binderSdk.getUserId());
                                binders.add(binder);
                            }
                        }
                    }
                    if (resultCallback != null) {
                        resultCallback.onCompleted(binders);
                    }

                } else {
                    if (resultCallback != null) {
                        resultCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Renames a category on the server; the passed object and categoryMap stay as they are. A null
     * or empty name throws before any request is built.
     */
    @Override
    public void updateCategory(@NonNull UserCategory category, String name, final Interactor.Callback<Void> resultCallback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be null!");
        }

        JsonRequest req = new JsonRequest("UPDATE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());

        req.setItemId(category.getId());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("category_name", name);

        Log.d(logTag, "updateCategory(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // Success carries no payload, so onCompleted receives null.
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (resultCallback != null) {
                        resultCallback.onCompleted(null);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Creates a category and reports a UserCategory built from the returned category_id. It is not
     * put into categoryMap, so a later ADD push for the same id creates a different cached object.
     */
    @Override
    public void createCategory(@NonNull String name, final Interactor.Callback<UserCategory> resultCallback) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("<name> must not be null!");
        }

        JsonRequest req = new JsonRequest("CREATE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());

        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("category_name", name);

        Log.d(logTag, "createCategory(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    // get the new created category
                    UserCategory category = null;
                    JsonResponseData datas = response.getDatas();
                    if (datas != null) {
                        String catId = datas.stringValueWithKey("category_id");
                        category = new UserCategory();
                        category.setId(catId);
                        category.setObjectId(binderSdk.getUserId());
                    }
                    if (resultCallback != null) {
                        resultCallback.onCompleted(category);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends the category id in the data, not as item id. The cached entry stays until the
     * subscription delivers a DELETE for that id.
     */
    @Override
    public void deleteCategory(@NonNull UserCategory category, final Interactor.Callback<Void> resultCallback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        JsonRequest req = new JsonRequest("DELETE_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());

        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("category_id", category.getId());

        Log.d(logTag, "deleteCategory(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (resultCallback != null) {
                        resultCallback.onCompleted(null);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Puts one binder into a category: the binder id is the item id and the category id goes in
     * the data. Either argument being null throws before any request.
     */
    @Override
    public void assignToCategory(UserBinder binder, UserCategory category, final Interactor.Callback<Void> resultCallback) {
        if (binder == null || category == null) {
            throw new IllegalArgumentException("<binder> or <category> must not be null!");
        }

        JsonRequest req = new JsonRequest("ASSIGN_BOARD_TO_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());

        req.setItemId(binder.getId());
        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("category_id", category.getId());

        Log.d(logTag, "assignToCategory(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (resultCallback != null) {
                        resultCallback.onCompleted(null);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void assignToCategory(UserBinder binder, UserCategory category, UserBinder insertBeforeBinder, Interactor.Callback<Void> callback) {
        throw new UnsupportedOperationException("This API is supported in future.");
    }

    /**
     * Reorders a category: src_category names the one moved, and the second category's id is sent
     * as before_category only when one is given; with null that key is left out of the request.
     */
    @Override
    public void moveCategory(UserCategory category, UserCategory moveAfterCategory, final Interactor.Callback<Void> resultCallback) {
        if (category == null) {
            throw new IllegalArgumentException("<category> must not be null!");
        }

        JsonRequest req = new JsonRequest("USER_REORDER_CATEGORY");
        req.setRequestId(UUID.randomUUID().toString());

        req.setObjectId(binderSdk.getUserId());
        req.addDataItem("src_category", category.getId());
        if (moveAfterCategory != null) {
            req.addDataItem("before_category", moveAfterCategory.getId());
        }
        Log.d(logTag, "moveCategory(), req={}", req);

        binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (resultCallback != null) {
                        resultCallback.onCompleted(null);
                    }
                } else {
                    if (resultCallback != null) {
                        resultCallback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Ends the subscription and drops the listener but keeps categoryMap, so a later
     * subscribeCategories returns the same cached objects for ids it sees again.
     */
    @Override
    public void cleanup() {
        clearSubscription();
        categoryCallback = null;
    }
}
