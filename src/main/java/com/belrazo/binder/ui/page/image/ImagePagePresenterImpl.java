/*
 * Presenter for one image page and its annotation elements. initialize builds a
 * PageProfileInteractorImpl for the page and subscribes to it. onViewCreate attaches the view and
 * subscribes to elements and position comments, and page changes then arrive through the
 * OnBinderPageCallback methods. Two maps keyed by element id cache the elements and their
 * last-seen SVG tags; create, update and delete requests look elements up there and route
 * signature elements by the AnnotationDataMgr sign stage. Each request result ends in the caller's
 * callback or in handleError, so initialize must run before onViewCreate and every request.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ImagePagePresenterImpl
        implements ImagePagePresenter, PageProfileInteractor.OnBinderPageCallback {
    /**
     * Taken from the interface name and shared by the helper callback classes in this package for
     * logging.
     */
    static final String TAG = ImagePagePresenter.class.getSimpleName();
    /**
     * Package-visible so the helper callbacks can reach it; it is null before onViewCreate and
     * after onViewDestroy, which is why the asynchronous callbacks check it.
     */
    ImagePageView view;
    /**
     * Package-visible so CreateSignatureCallback and AssignSignatureCallback can issue follow-up
     * requests; cleanup sets it to null.
     */
    PageProfileInteractor interactor;
    private BinderPage page;
    private Context context;
    /**
     * Last downloaded background or original image path; onPageUpdated redraws from it, and it is
     * null until a download completes.
     */
    private String backgroundPath;
    /**
     * Element cache filled by the subscription and by created events, and emptied by deleted
     * events; update, delete and getResourcePath get only ids and resolve them here.
     */
    private Map<String, BinderPageElement> elements = new HashMap<>();
    /**
     * Last-seen SVG tag per element id, compared by onPageElementsUpdated to drop updates that
     * leave the tag unchanged.
     */
    private Map<String, String> svgTags = new HashMap<>();

    @Override
    public void initialize(BinderPage page) {
        this.page = page;
        // A null page is replaced with an empty BinderPage so the other methods can call page
        // methods without a null check.
        if (this.page == null) {
            this.page = new BinderPage();
        }
        interactor = new PageProfileInteractorImpl();
        // The interactor is bound to the page and to this presenter as its event listener before
        // subscribe is called.
        interactor.init(this.page, this);
        interactor.subscribe();
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
        // initialize does not recreate the elements map, so no element method may be called after
        // cleanup.
        elements = null;
        context = null;
    }

    /**
     * Requests the position comments and passes the delivered list to the view. It runs at view
     * creation and again on every position comment create, update or delete event.
     */
    private void subscribePositionComments() {
        interactor.subscribePositionComments(new Interactor.Callback<List<BinderPositionComment>>() {
            @Override
            public void onCompleted(List<BinderPositionComment> positionComments) {
                Log.d(TAG, "onCompleted() called with: response = {}", positionComments);
                if (view != null) {
                    view.showPositionComments(positionComments);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // Failures are only logged; the view is not told.
                Log.e(TAG, "subscribeComments - onError() called with: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onViewCreate(ImagePageView view) {
        // The view is stored before subscribing so the first delivery can reach it.
        this.view = view;
        interactor.subscribeElements(new Interactor.Callback<List<BinderPageElement>>() {
            @Override
            public void onCompleted(List<BinderPageElement> response) {
                Log.i(TAG, "onCompleted called with: response = {}", response);
                // Each element is cached with its current SVG tag so later update events can be
                // compared against it.
                for (BinderPageElement element : response) {
                    elements.put(element.getId(), element);
                    svgTags.put(element.getId(), element.getSvgTag());
                }
                // Reads the presenter's view at delivery time, because onViewDestroy may have
                // cleared it in the meantime.
                if (ImagePagePresenterImpl.this.view != null) {
                    if (response != null && !response.isEmpty()) {
                        ImagePagePresenterImpl.this.view.showElements(response);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements - onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });

        subscribePositionComments();
    }

    @Override
    public void downloadBackgroundPath() {
        // A page of type 0 shows the whiteboard background and downloads nothing.
        if (page.getType() == 0) {
            if (view != null) {
                view.showWhiteBoardBackground();
            }
        } else if (page.isGif()) {
            // A GIF is downloaded at once on Wi-Fi, when the original is already present, when
            // there is no original resource, or when the original is at most 2 * 1024 * 1024 =
            // 2,097,152 bytes. A 3,000,000-byte GIF on mobile data instead shows the play button.
            // The null check comes before getContentLength, so that call is never reached with a
            // null resource. isWifiConnected needs setContext to have been called.
            if (isWifiConnected() || (page.existOriginalImage() || page.getOriginalResource() == null) || page.getOriginalResource().getContentLength() <= 2 * 1024 * 1024) {
                if (view != null) {
                    view.showPlayButton(false);
                }
                downloadOriginalPath();

            } else {
                if (view != null) {
                    view.showPlayButton(true);
                }
            }
        } else {
            // The view is used here without a null check, so this branch needs an attached view.
            view.showProgress();
            page.downloadBackgroundPath(new EntityBase.OnDownloadListener() {
                @Override
                public void onProgressUpdate(String requestId, long downloadedBytes, long totalBytes) {
                }

                @Override
                public void onError(String requestId, int errorCode, String errorMessage) {
                    // A failed background download only hides the progress indicator, unlike
                    // downloadOriginalPath, which also shows an error.
                    Log.e(TAG, "onError() called with: errorCode = [" + errorCode + "], errorMessage = ["
                            + errorMessage + "]");
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onComplete(String requestId, String path) {
                    backgroundPath = path;
                    if (view != null) {
                        // The rotation is reduced modulo 360 before the int cast, so 450 becomes
                        // 90. The false argument marks the image as not the original.
                        view.showBackground(backgroundPath, (int) (page.getRotation() % 360), page.isGif(), false);
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Downloads the full original image. The last showBackground argument is true to mark it as
     * the original. A download error hides the progress indicator and shows the generic error.
     */
    @Override
    public void downloadOriginalPath() {
        // The page is null only before initialize, since initialize replaces a null page.
        if (page == null) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        page.downloadOriginalImage(new EntityBase.OnDownloadListener() {
            @Override
            public void onProgressUpdate(String requestId, long downloadedBytes, long totalBytes) {
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "downloadOriginalPath - onError() called with: errorCode = [" + errorCode + "], errorMessage = ["
                        + errorMessage + "]");
                if (view != null) {
                    view.hideProgress();
                    view.showGenericError();
                }
            }

            @Override
            public void onComplete(String requestId, String path) {
                backgroundPath = path;
                if (view != null) {
                    view.showBackground(backgroundPath, (int) (page.getRotation() % 360), page.isGif(), true);
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void onViewDestroy() {
        // Only the element cache is cleared; svgTags keeps its tags across view recreation, so
        // unchanged tags are still filtered afterwards.
        elements.clear();
        this.view = null;
    }

    @Override
    public void onPageUpdated() {
        if (view != null) {
            // The background is redrawn only for pages not of type 0 and only while the sign stage
            // is NONE, using whatever backgroundPath was last downloaded.
            if (page.getType() != 0 && AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.NONE) {
                view.showBackground(backgroundPath, (int) (page.getRotation() % 360), page.isGif(), false);
            }
        }
    }

    /**
     * These page-level events are ignored by this presenter.
     */
    @Override
    public void onPageVectorUpdated() {
    }

    @Override
    public void onPageDeleted() {
    }

    @Override
    public void onPageCommentsCreated(List<BinderComment> comments) {
    }

    @Override
    public void onPageCommentsUpdated(List<BinderComment> comments) {

    }

    @Override
    public void onPageCommentsDeleted(List<BinderComment> comments) {
    }

    @Override
    public void onPositionCommentsCreated(List<BinderPositionComment> comments) {
        // Each position comment change asks for the list again rather than using the delivered
        // comments.
        subscribePositionComments();
    }

    @Override
    public void onPositionCommentsUpdated(List<BinderPositionComment> comments) {
        subscribePositionComments();
    }

    @Override
    public void onPositionCommentsDeleted(List<BinderPositionComment> comments) {
        subscribePositionComments();
    }

    @Override
    public void onPageActivitiesCreated(List<BinderFeed> feeds) {
    }

    @Override
    public void onPageActivitiesUpdated(List<BinderFeed> feeds) {
    }

    @Override
    public void onPageActivitiesDeleted(List<BinderFeed> feeds) {
    }

    @Override
    public void onPageElementsCreated(List<BinderPageElement> elements) {
        Log.i(TAG, "onPageElementsCreated called with: elements = {}", elements);
        // New elements are cached with their tags before the view is told, so a follow-up update
        // or delete can find them.
        for (BinderPageElement element : elements) {
            this.elements.put(element.getId(), element);
            this.svgTags.put(element.getId(), element.getSvgTag());
        }
        if (view != null) {
            view.addElements(elements);
        }
    }

    @Override
    public void onPageElementsUpdated(List<BinderPageElement> elements) {
        Log.i(TAG, "onPageElementsUpdated called with: elements = {}", elements);
        List<BinderPageElement> elementsForUpdate = new ArrayList<>();
        for (BinderPageElement element : elements) {
            // An update whose tag equals the cached tag is skipped. An unknown id or a changed tag
            // is passed on and the cached tag is replaced; for example, cached "A" then update "A"
            // is skipped, while update "B" is sent and "B" is cached.
            if (svgTags.containsKey(element.getId()) && svgTags.get(element.getId()).equals(element.getSvgTag())) {
                Log.w(TAG, "onPageElementsUpdated: the element svg tag was not updated {}", element.getId());
            } else {
                elementsForUpdate.add(element);
                svgTags.put(element.getId(), element.getSvgTag());
            }
        }

        // The view is called only when at least one element actually changed.
        if (view != null && !elementsForUpdate.isEmpty()) {
            view.updateElements(elementsForUpdate);
        }
    }

    @Override
    public void onPageElementsDeleted(List<BinderPageElement> elements) {
        Log.i(TAG, "onPageElementsDeleted called with: elements = {}", elements);
        // Deleted ids are removed from both maps so later updates for them count as new.
        for (BinderPageElement element : elements) {
            this.elements.remove(element.getId());
            svgTags.remove(element.getId());
        }
        if (view != null) {
            view.deleteElements(elements);
        }
    }

    @Override
    public void createElement(String id, String svgTag, int elementType, final List<String> names, final List<String> paths, final Interactor.Callback<Void> callback) {
        Log.d(TAG, "createElement() called with: id = [" + id + "], svgTag = [" + svgTag + "], elementType = [" +
                elementType + "], names = [" + names + "], paths = [" + paths + "]");
        // Without a network the request fails at once with code 3000 and no interactor call; this
        // check needs an attached view.
        if (!view.isNetworkAvailable()) {
            handleError(3000, null, callback);
            return;
        }

        // Signature element types go through CreateSignatureCallback, which continues with
        // assignment or signing by stage; other types are created with their names and paths in
        // one call.
        if (SignUtils.isSignElement(elementType)) {
            UserObject assignee = AnnotationDataMgr.getInstance().getAssignee();
            AnnotationDataMgr.getInstance().getAssignee();
            interactor.createSignatureElement(svgTag, elementType, new CreateSignatureCallback(this, id, assignee, names, svgTag, paths, callback));
        } else {
            interactor.createElement(svgTag, elementType, names, paths, new Interactor.Callback<BinderPageElement>() {
                @Override
                public void onCompleted(BinderPageElement response) {
                    Log.i(TAG, "createElement() - onCompleted called with: response = {}", response);
                    // After creation the view gets the id mapping, then the caller is completed
                    // with null.
                    if (view != null)
                        view.idMap(id, response.getId());
                    if (callback != null)
                        callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                    handleError(errorCode, message, callback);
                }
            });
        }
    }

    @Override
    public void updateElement(final String elementId, final String svgTag, final int elementType, final List<String> names, final List<String> paths, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateElement() called with: id = {}, svgTag = {}, elementType = {}, names = {}, paths = {}", elementId, svgTag, elementType, names, paths);
        if (!view.isNetworkAvailable()) {
            handleError(3000, null, callback);
            return;
        }

        /**
         * Skip resources already stored under binder data, unless they are in the temp folder.
         */
        List<String> names_new = new ArrayList<>();
        List<String> paths_new = new ArrayList<>();
        // Filtering runs only when both lists are non-empty; otherwise empty lists go to the
        // interactor. nextIndex keeps names and paths aligned, so names must be at least as long
        // as paths. For example, names [n0, n1] and paths [p0 under binder.data outside the temp
        // folder, p1 elsewhere] yield [n1] and [p1].
        if (paths != null && !paths.isEmpty() && names != null && !names.isEmpty()) {
            for (ListIterator<String> it = paths.listIterator(); it.hasNext(); ) {
                int idx = it.nextIndex();
                String path = it.next();
                if (path.contains("binder.data") && !path.contains(SdkFactory.getBinderSdk().getResourceTempFolder())) {
                    continue;
                }
                names_new.add(names.get(idx));
                paths_new.add(path);
            }
        }
        Log.i(TAG, "After remove unnecessary resources: updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}", elementId, svgTag, names_new, paths_new);

        // For signature elements, ASSIGN_FIELD updates with the filtered lists, while SIGN and
        // SIGN_NOW sign with the first unfiltered name and path. Any other stage makes no request
        // and never calls the callback.
        if (SignUtils.isSignElement(elementType)) {
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
                interactor.updateSignatureElement(elements.get(elementId), svgTag, names_new, paths_new, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "updateSignatureElement() - onCompleted called with: response = {}", response);
                        if (callback != null)
                            callback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "updateSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                        handleError(errorCode, message, callback);
                    }
                });
            } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN) {
                // The element must already be in the cache here.
                final BinderSignatureElement element = elements.get(elementId).toSignatureElement();
                // The local-signed status is read by the view's element id and stored on the
                // converted signature element before signing.
                element.setLocalSigned(AnnotationDataMgr.getInstance().isLocalSignStatus(elementId));
                // When a resource is sent, the view reloads that element's resource after success;
                // without one, only the caller is completed.
                if (names != null && names.size() > 0) {
                    // The SIGN stage uses the offline signing call, and SIGN_NOW below uses
                    // signElement.
                    interactor.signElementOffline(element, svgTag, names.get(0), paths.get(0), new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (view != null)
                                view.loadResourceForElement(element.getId());
                            if (callback != null)
                                callback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, message);
                            handleError(errorCode, message, callback);
                        }
                    });
                } else {
                    interactor.signElementOffline(element, svgTag, null, null, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (callback != null)
                                callback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, message);
                            handleError(errorCode, message, callback);
                        }
                    });
                }
            } else if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                final BinderSignatureElement element = elements.get(elementId).toSignatureElement();
                element.setLocalSigned(AnnotationDataMgr.getInstance().isLocalSignStatus(elementId));
                if (names != null && names.size() > 0) {
                    interactor.signElement(element, svgTag, names.get(0), paths.get(0), new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                            if (view != null)
                                view.loadResourceForElement(element.getId());
                            if (callback != null)
                                callback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "signElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                            handleError(errorCode, message, callback);
                        }
                    });
                } else {
                    interactor.signElement(element, svgTag, null, null, new Interactor.Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "signElement - onCompleted() called with: response = {}", response);
                            if (callback != null)
                                callback.onCompleted(null);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "signElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                            handleError(errorCode, message, callback);
                        }
                    });
                }
            }
        } else {
            // Non-signature elements are updated with the filtered lists; the returned element is
            // only logged.
            interactor.updateElement(elements.get(elementId), svgTag, names_new, paths_new, new Interactor.Callback<BinderPageElement>() {
                @Override
                public void onCompleted(BinderPageElement response) {
                    Log.i(TAG, "updateElement() - onCompleted called with: response = {}", response);
                    if (callback != null)
                        callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                    handleError(errorCode, message, callback);
                }
            });
        }
    }

    @Override
    public void deleteElement(final String elementId, int elementType, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "deleteElement() called with: id = {}, elementType = {}", elementId, elementType);
        // Same network precondition as createElement, reported with code 3000.
        if (!view.isNetworkAvailable()) {
            handleError(3000, null, callback);
            return;
        }
        // An id that is not cached returns silently, and the caller's callback is not called.
        if (!elements.containsKey(elementId)) return;
        if (SignUtils.isSignElement(elementType)) {
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.ASSIGN_FIELD) {
                // In ASSIGN_FIELD the element is unassigned first and deleted only after the
                // unassign succeeds; in other stages it is deleted directly.
                interactor.unassignSignatureElement(elements.get(elementId), new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.i(TAG, "unassignSignatureElement - onCompleted() called with: response = {}", response);
                        // The element is looked up again when the unassign completes, so this
                        // reads the cache as it stands at that moment.
                        deleteSignatureElement(elements.get(elementId), callback);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "unassignSignatureElement - onError() called with: errorCode = {}, message = {}", errorCode, message);
                        handleError(errorCode, message, callback);
                    }
                });
            } else {
                deleteSignatureElement(elements.get(elementId), callback);
            }
        } else {
            interactor.deleteElement(elements.get(elementId), new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "deleteElement() - onCompleted called with: response = {}", response);
                    if (callback != null)
                        callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                    handleError(errorCode, message, callback);
                }
            });
        }
    }

    /**
     * Wraps the single element in a list for the batch delete call. On success the view re-checks
     * the element's signee before the caller completes.
     */
    private void deleteSignatureElement(final BinderPageElement element, final Interactor.Callback<Void> callback) {
        List<BinderPageElement> deleteElements = new ArrayList<BinderPageElement>(1);
        deleteElements.add(element);
        interactor.deleteSignatureElements(deleteElements, new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "deleteSignatureElements() - onCompleted called with: response = {}", response);
                if (view != null) {
                    view.checkSigneeHasElement(element);
                }
                if (callback != null)
                    callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteSignatureElements() - onError called with: errorCode = {}, message = {}", errorCode, message);
                handleError(errorCode, message, callback);
            }
        });
    }

    @Override
    public void getResourcePath(String id, String url_origin, final Interactor.Callback<String> callback) {
        Log.d(TAG, "fetchResourcePath() called with: id = [" + id + "], name = [" + url_origin + "]");
        // The id must be cached and the callback non-null. Errors go straight to the callback
        // without handleError, so no error is shown on the view.
        elements.get(id).fetchResourcePath(url_origin, new Interactor.Callback<String>() {
            @Override
            public void onCompleted(String response) {
                callback.onCompleted(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}", errorCode, message);
                callback.onError(errorCode, message);
            }
        });
    }

    /**
     * Package-visible and final so the helper callbacks share one error path. With no view
     * attached nothing happens, and the callback is not called either.
     */
    final void handleError(int errorCode, String message, Interactor.Callback<Void> callback) {
        if (view != null) {
            // 3000: network not available
            if (errorCode == 3000) {
                view.showNetworkError();
            } else {
                view.showGenericError();
            }
            if (callback != null) {
                callback.onError(errorCode, message);
            }
        }
    }

    /**
     * Needs setContext first. It returns false when the system reports no Wi-Fi network info.
     */
    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            return wifiInfo.isConnected();
        } else {
            return false;
        }
    }
}
