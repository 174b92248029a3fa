/*
 * Runs file, whiteboard, media and location sharing inside a live session. Each share method first
 * checks componentValid, then uploads or creates a file through an interactor or a raw JSON
 * request. It then starts sharing the file's first page, or parks the caller in
 * pendingConvertCallbacks until onPageCreated or onFileConvertFailed settles it. Starting a page
 * goes through ensurePresenter and the ForcePresenterCallback and PageSwitchCallback chain;
 * forceEndShare and deleteCurrentPage use their own callback chains. joinShare must run before any
 * share call, because it is what sets componentValid; resetShareState and cleanup clear it.
 * Session events and sharing-fragment UI events are routed to the annotation tool provider and to
 * the listeners.
 */
package com.belrazo.meetsdk.fileshare;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LiveSessionEvents;
import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.XeAgentInteractor;
import com.belrazo.binder.model.interactor.XeAgentInteractorImpl;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.pageview.IAnnotationView;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.core.R;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.AnnotationToolProvider;
import com.belrazo.meetsdk.ApiCallback;
import com.belrazo.meetsdk.FilePresentingProvider;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;
import com.belrazo.meetsdk.internal.MxComponent;
import com.belrazo.meetsdk.share.OnSharingViewEventListener;
import com.belrazo.meetsdk.share.SharingPageFragment;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide the functions for  video/file/doc/white board sharing
 *
 */
public class FilePresentingProviderImpl implements MxFilePresentingProvider, LiveSessionInteractor.OnFilePageEventListener, OnSharingViewEventListener, MxComponent {
    /**
     * Shared with the package's chain callback classes so all of their log lines carry one tag.
     */
    static final String LOG_TAG = "FilePresentingProviderImpl";

    /**
     * Told once that presenting stopped, then dropped; set through setLifecycleListener.
     */
    private OnLifecycleEventListener lifecycleListener;
    private FilePresentingProvider.OnFilePresentingEventListener presentingListener;
    /**
     * Receives UI requests from the sharing fragment (image pick, signature, menus, bubbles), each
     * forwarded with this provider as the source.
     */
    private OnInternalFilePresentingEventListener internalPresentingListener;

    /**
     * Fragment currently showing shared pages; assigned in onSharingFragmentCreated, detached and
     * forgotten by releaseSharingFragment.
     */
    private SharingPageFragment sharingFragment;
    private MxAnnotationToolProvider annotationToolProvider;
    /**
     * Created lazily by the first upload or file-creation call, bound to the session binder, and
     * dropped in cleanup.
     */
    private FileImportInteractor fileImportInteractor;

    /**
     * Only read by getSharingPage, where its last element takes priority over the page the session
     * reports.
     */
    private List<EntityBase> sharingPages = new ArrayList<EntityBase>();
    /**
     * Set by the first page-switch event; cleared by resetShareState and cleanup.
     */
    private boolean sharingStarted;

    private LiveSessionEvents sessionEvents;
    /**
     * Package-visible so the chain callbacks can call it directly; cleanup sets it to null.
     */
    LiveSessionInteractor sessionInteractor;

    private MxBinderSdk binderSdk;
    private Context context;

    /**
     * Gate for nearly every operation: set by joinShare, cleared by resetShareState and cleanup.
     * Asynchronous callbacks check it again so that results arriving after invalidation are
     * dropped.
     */
    boolean componentValid = false;

    /**
     * Callers waiting for a file that had no first page yet, keyed by the BinderFile, so matching
     * in onPageCreated and onFileConvertFailed relies on BinderFile equality and hashing.
     */
    private Map<BinderFile, ApiCallback<Void>> pendingConvertCallbacks = new HashMap<BinderFile, ApiCallback<Void>>();

    /**
     * Time of the last laser move sent or laser clear, in milliseconds; drives the 200 ms throttle
     * in notifyLaserPointerMoved.
     */
    private long lastLaserPointerTime;
    /**
     * Caller of shareAgentFiles. It is completed from onPageCreated once a page arrives, or failed
     * directly if the import fails.
     */
    private ApiCallback<Void> agentShareCallback;

    public FilePresentingProviderImpl(Context context, MxBinderSdk binderSdk, LiveSessionInteractor sessionInteractor) {
        Log.w(LOG_TAG, "FilePresentingProviderImpl");
        this.context = context;
        this.binderSdk = binderSdk;
        this.sessionInteractor = sessionInteractor;
        // Registers for file and page events; cleanup unregisters the listener again.
        if (sessionInteractor != null)
            sessionInteractor.addOnFilePageEventListener(this);
        // Seeding with the current time means a laser move within 200 ms of construction is
        // dropped.
        this.lastLaserPointerTime = System.currentTimeMillis();
    }

    /**
     * Marks sharing stopped and the component invalid, so joinShare is needed before the next
     * share. The lifecycle listener is notified and then nulled, so a second reset does not notify
     * it again.
     */
    final void resetShareState() {
        sharingStarted = false;
        componentValid = false;
        if (lifecycleListener != null) {
            lifecycleListener.onFilePresentingStopped();
            lifecycleListener = null;
        }
    }

    /**
     * Uploads a local path to the session binder. A missing file is reported as error 771
     * synchronously, before any interactor exists.
     */
    private void uploadLocalFile(String filePath, final Interactor.Callback<BinderFile> callback) {
        final File file = new File(filePath);
        if (!file.exists()) {
            callback.onError(771, "File not exist. File=" + filePath);
            return;
        }

        // Lazy initialisation binds the interactor to the session binder id, so uploads land in
        // the shared binder; this needs sessionInteractor to be set.
        if (fileImportInteractor == null) {
            fileImportInteractor = new FileImportInteractorImpl();
            BinderObject agent = new BinderObject();
            agent.setObjectId(sessionInteractor.getBinderId());
            fileImportInteractor.init(agent);
        }

        fileImportInteractor.uploadResourceFile(null, file.getPath(), file.getName(), false, null, callback);
    }

    /**
     * Same flow as uploadLocalFile, but for a FileInfo resolved from a Uri. A null or invalid info
     * becomes error 771.
     */
    private void uploadFileInfo(FileInfo fileInfo, final Interactor.Callback<BinderFile> callback) {
        if (fileInfo == null || !fileInfo.isValid()) {
            callback.onError(771, "File not exist");
            return;
        }

        if (fileImportInteractor == null) {
            fileImportInteractor = new FileImportInteractorImpl();
            BinderObject agent = new BinderObject();
            agent.setObjectId(sessionInteractor.getBinderId());
            fileImportInteractor.init(agent);
        }
        // The uri is preferred over the path. With neither a uri nor a non-empty path, neither
        // branch runs and no upload starts.
        if (fileInfo.getUri() != null)
            fileImportInteractor.uploadResourceFile(null, fileInfo.getUri(), fileInfo.getName(), false, null, callback);
        else if (!TextUtils.isEmpty(fileInfo.getPath()))
            fileImportInteractor.uploadResourceFile(null, fileInfo.getPath(), fileInfo.getName(), false, null, callback);
    }

    /**
     * Maps the public annotation type to the drawing style the page fragment understands.
     * Handwriting and any type without a case, None included, yield Points; RoundRect maps to Rect
     * and Arrow to ArrowLine.
     */
    @NonNull
    private ShapeDrawStyle toShapeDrawStyle(MxAnnotationToolProvider.MxAnnotationType tool) {
        ShapeDrawStyle style = ShapeDrawStyle.Points;
        switch (tool) {
            case Handwriting:
                style = ShapeDrawStyle.Points;
                break;
            case Line:
                style = ShapeDrawStyle.Line;
                break;
            case Highlight:
                style = ShapeDrawStyle.Highlight;
                break;
            case Arrow:
                style = ShapeDrawStyle.ArrowLine;
                break;
            case Select:
                style = ShapeDrawStyle.Select;
                break;
            case Eraser:
                style = ShapeDrawStyle.Eraser;
                break;
            case RoundRect:
                style = ShapeDrawStyle.Rect;
                break;
            case Ellipse:
                style = ShapeDrawStyle.Ellipse;
                break;
            case Text:
                style = ShapeDrawStyle.Text;
                break;
            case LaserPointer:
                style = ShapeDrawStyle.LaserPointer;
                break;
            case Image:
                style = ShapeDrawStyle.Image;
                break;
            case Signature:
                style = ShapeDrawStyle.Signature;
                break;
            case AudioBubble:
                style = ShapeDrawStyle.AudioBubble;
                break;
        }
        return style;
    }

    /**
     * Creates a whiteboard file in the session binder with a raw CREATE_FILE request carrying
     * type, width, height and name. It reports a BinderFile that has only its object id and item
     * id set.
     */
    private void createWhiteboardFile(final long width, final long height, final String fileName, final Interactor.Callback<BinderFile> callback) {
        // Error 260 once cleanup has nulled the session or the SDK.
        if (sessionInteractor == null || binderSdk == null) {
            if (callback != null)
                callback.onError(SessionErrorImp.getError(260).getErrorCode(), SessionErrorImp.getError(260).getErrorMessage());
            return;
        }
        final JsonRequest request = new JsonRequest("CREATE_FILE");
        // A fresh random request id keeps each request distinct.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.addDataItem("type", "whiteboard");
        request.addDataItem("width", width);
        request.addDataItem("height", height);
        request.addDataItem("name", fileName);
        binderSdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String error) {
                if (response.isRequestSuccess()) {
                    // cleanup may have run while the request was in flight, so the session is
                    // checked again before its binder id is read.
                    if (sessionInteractor == null) {
                        if (callback != null)
                            callback.onError(SessionErrorImp.getError(260).getErrorCode(), SessionErrorImp.getError(260).getErrorMessage());
                        return;
                    }
                    BinderFile file = new BinderFile();
                    file.setObjectId(sessionInteractor.getBinderId());

                    // file_id holds a JSON array as a string, and only the first entry's item_id
                    // is used; for example [{"item_id":"a1"}] yields a file with id a1.
                    String strId = response.getDatas().stringValueWithKey("file_id");
                    try {
                        JSONArray jsonArray = new JSONArray(strId);
                        if (jsonArray.length() > 0) {
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            file.setId(jsonObject.getString("item_id"));
                            if (callback != null)
                                callback.onCompleted(file);
                            return;
                        }
                    } catch (JSONException e) {
                        // Malformed JSON falls through to the Invalid Reponse error below, and so
                        // does an empty array.
                        e.printStackTrace();
                    }
                    if (callback != null)
                        callback.onError(response.getErrorCode(), "Invalid Reponse!");
                } else {
                    if (callback != null)
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Same listener notification as resetShareState, but it leaves sharingStarted and
     * componentValid untouched; the whiteboard creation paths use it when a file cannot be made.
     */
    private void notifyLifecycleStopped() {
        if (lifecycleListener != null) {
            lifecycleListener.onFilePresentingStopped();
            lifecycleListener = null;
        }
    }

    /**
     * Requests presenter rights only when not already presenter. Otherwise it completes
     * synchronously with true, so the continuation runs before ensurePresenter returns.
     */
    private void ensurePresenter(final boolean needAudio, final Interactor.Callback<Boolean> callback) {
        if (!sessionInteractor.isPresenter()) {
            sessionInteractor.setPresenterToSelf(needAudio, callback);
        } else {
            callback.onCompleted(true);
        }
    }

    /**
     * Creates and subscribes the session event source once; later calls before cleanup only log.
     * It reads the binder id, so sessionInteractor must be set.
     */
    @Override
    public void init() {
        Log.w(LOG_TAG, "init");

        postLogToServer("init");

        // Init the entities
        if (sessionEvents == null) {
            sessionEvents = new LiveSessionEvents(binderSdk, sessionInteractor.getBinderId());
            sessionEvents.setOnDocumentShareEventCallback(new LiveSessionEvents.OnDocumentShareEventListener() {
                // The first switch event marks sharing as started; later ones only notify and
                // reset the tool.
                @Override
                public void onPageSharingSwitched() {
                    Log.i(LOG_TAG, "onPageSharingSwitched mIsSharingStarted=" + sharingStarted);
                    postLogToServer("onPageSharingSwitched mIsSharingStarted=" + sharingStarted);
                    // Mark sharing started.
                    if (!sharingStarted)
                        sharingStarted = true;
                    if (internalPresentingListener != null) {
                        internalPresentingListener.onSharingPageSwitched();
                    }

                    // Each page switch resets the tool to None, so an active drawing mode does not
                    // carry over to the new page.
                    if (annotationToolProvider != null) {
                        Log.i(LOG_TAG, "onPageSharingSwitched reset tool type");
                        //  Reset the annotation type
                        annotationToolProvider.setAnnotationType(MxAnnotationToolProvider.MxAnnotationType.None);
                    }
                }

                // A stop announced by the session invalidates the component before the public
                // listener hears of it, so the listener sees isComponentValid false.
                @Override
                public void onPageSharingStopped() {
                    postLogToServer("onPageSharingStopped ");
                    resetShareState();
                    if (presentingListener != null) {
                        presentingListener.onFilePresentingStopped(FilePresentingProviderImpl.this);
                    }
                }

                @Override
                public void onLaserPointerCleared(String pageId) {
                    postLogToServer("onLaserPointerCleared pageId= " + pageId);
                    // With no fragment nothing is drawn, so the event is ignored.
                    if (sharingFragment == null) {
                        return;
                    }
                    BinderPage page = sessionInteractor.getPageById(pageId);
                    if (page == null) {
                        Log.e(LOG_TAG, "onLaserPointerCleared no this page pageId=" + pageId);
                        return;
                    }
                    sharingFragment.clearLaserPointer(page);
                }

                // Remote laser moves are drawn on the fragment only for pages this session still
                // knows.
                @Override
                public void onLaserPointerMoved(String pageId, long px, long py) {
                    if (sharingFragment == null || sessionInteractor == null) {
                        return;
                    }
                    BinderPage page = sessionInteractor.getPageById(pageId);
                    if (page == null) {
                        Log.e(LOG_TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                        return;
                    }
                    sharingFragment.moveLaserPointerTo(page, px, py);
                }

                @Override
                public void onVideoStatusUpdate(String pageId, int status, long progress) {
                    if (sharingFragment == null || sessionInteractor == null)
                        return;

                    // The presenter drives playback itself, so echoed status updates are ignored.
                    if (isSessionPresenter()) {
                        // Ignore the update when we are the presenter
                        return;
                    }

                    BinderPage page = sessionInteractor.getPageById(pageId);
                    if (page == null) {
                        Log.e(LOG_TAG, "onLaserPointerMoved no this page pageId=" + pageId);
                        return;
                    }
                    sharingFragment.onVideoStatusUpdate(page, status, progress);
                }
            });
            // Subscription starts only after the event listener is installed.
            sessionEvents.subscribeEvents();
        }
    }

    /**
     * Tears down what the constructor, init and joinShare set up. Events, the file-page listener
     * and the tool provider are detached while sessionInteractor is still set, and only then are
     * the session and SDK nulled.
     */
    @Override
    public void cleanup() {
        Log.w(LOG_TAG, "cleanup");

        postLogToServer("cleanup");
        // Reset the state members to false.
        sharingStarted = false;
        componentValid = false;
        if (sessionEvents != null) {
            sessionEvents.cleanup();
            sessionEvents = null;
        }

        if (sessionInteractor != null)
            sessionInteractor.removeOnFilePageEventListener(this);

        if (annotationToolProvider != null) {
            annotationToolProvider.cleanup();
            annotationToolProvider = null;
        }

        if (fileImportInteractor != null) {
            fileImportInteractor = null;
        }

        // Waiting callers are dropped without being notified; the map itself becomes null.
        if (pendingConvertCallbacks != null) {
            pendingConvertCallbacks.clear();
            pendingConvertCallbacks = null;
        }

        sharingStarted = false;

        // Releasing the fragment also finishes any annotation in progress.
        releaseSharingFragment();

        sessionInteractor = null;
        binderSdk = null;
        agentShareCallback = null;
    }

    /**
     * Falls back to local logging once the session is gone.
     */
    @Override
    public void postLogToServer(String content) {
        if (sessionInteractor != null) {
            sessionInteractor.postServerLog(LOG_TAG, content);
        } else {
            Log.w(LOG_TAG, content);
        }
    }

    /**
     * Finishes pending annotation and detaches this provider as the fragment's UI listener before
     * forgetting the fragment. The fragment itself is not destroyed here.
     */
    private void releaseSharingFragment() {
        if (sharingFragment != null) {
            sharingFragment.doneAnnotation();

            sharingFragment.setOnSharingUIEventListener(null);
            sharingFragment = null;
        }
    }

    /**
     * The annotation view of the page shown in the sharing fragment, or null.
     */
    private IAnnotationView getPrimaryAnnotationView() {
        if (sharingFragment == null) {
            return null;
        }
        PageFragment pageFragment = sharingFragment.getPrimaryFragment();
        if (pageFragment == null || pageFragment.getPageContainer() == null) {
            return null;
        }
        // findViewById returns null when the container lacks the annotation view, and the cast
        // passes that null through.
        return (IAnnotationView) pageFragment.getPageContainer().findViewById(R.id.annotation_view);
    }

    /**
     * Reports false once cleanup has nulled the session.
     */
    private boolean isSessionPresenter() {
        if (sessionInteractor != null) {
            return sessionInteractor.isPresenter();
        }
        return false;
    }

    /*******************************************
     *
     * Implementation of MxFilePresentingProvider
     *
     ********************************************/

    @Override
    public ViewGroup getPresentingView() {
        // Not implemented here
        return null;
    }

    /**
     * Stores the listener for forwarded fragment UI events; null stops the forwarding.
     */
    @Override
    public void setOnIFilePresentingEventListener(OnInternalFilePresentingEventListener listener) {
        Log.i(LOG_TAG, "setOnIFilePresentingEventListener");
        internalPresentingListener = listener;
    }

    /**
     * Re-shares the last page in the session's page list: with 5 pages, index 4 is started. An
     * empty list reports error 784.
     */
    @Override
    public void shareExistedFile(ApiCallback<Void> callback) {
        postLogToServer("shareExistedFile");
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }
        Log.i(LOG_TAG, "share existed file!");
        int size = sessionInteractor.getAllPages().size();
        if (size > 0) {
            startShareWithPage((BinderPage) sessionInteractor.getAllPages().get(size - 1), callback);
        } else {
            Log.e(LOG_TAG, "share existed file faild for no sharing page found!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(784));
            }
        }
    }

    /**
     * Imports an agent entry into the session binder. A successful import only logs; the caller is
     * completed later from onPageCreated through agentShareCallback. An import error fails the
     * caller directly and clears the stored callback.
     */
    @Override
    public void shareAgentFiles(XeAgent agent, Entry item, final ApiCallback<Void> callback) {
        postLogToServer("shareAgentFiles");
        Log.i(LOG_TAG, "shareAgentFiles");
        // A callback is required because the result only ever arrives asynchronously.
        if (callback == null) {
            Log.e(LOG_TAG, "shareAgentFiles  callback is null!");
            return;
        }
        // Stored before the import starts, so onPageCreated can complete it when the imported page
        // appears.
        agentShareCallback = callback;
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        final XeAgentInteractor xeAgentInteractor = new XeAgentInteractorImpl();
        xeAgentInteractor.init(me, null);
        final Interactor.Callback<Void> cb = new Interactor.Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(LOG_TAG, "share desktop files - import files successfully!");
                if (xeAgentInteractor != null)
                    xeAgentInteractor.cleanup();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "share desktop files failed and error code is " + errorCode + ", error message is " + errorMsg);
                callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
                agentShareCallback = null;
                if (xeAgentInteractor != null)
                    xeAgentInteractor.cleanup();
            }
        };
        // Without a session no import starts, and the stored callback stays until cleanup nulls
        // it.
        if (sessionInteractor != null)
            xeAgentInteractor.importEntryTo(agent, item, sessionInteractor.getBinderId(), cb);
    }

    /*
     * Adds a white board to the current binder and starts sharing it.
     */
    @Override
    public void addWhiteBoard(final long width, final long height, final ApiCallback<Void> callback) {
        Log.w(LOG_TAG, "shareWhiteBoard size=(" + width + ":" + height + " callback=" + callback);
        postLogToServer("addWhiteBoard width=" + width + " height=" + height);
        if (!componentValid) {
            if (callback != null)
                callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }

        createWhiteboardFile(width, height, null, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                // Results arriving after invalidation are dropped without telling the caller.
                if (!componentValid) {
                    return;
                }
                if (binderFile.getFirstPage() != null) {
                    startShareWithPage(binderFile.getFirstPage(), callback);
                } else {
                    Log.w(LOG_TAG, "shareWhiteBoard file is converting, waiting for callback!");
                    // No page yet: the caller is parked until onPageCreated sees a page of this
                    // file or onFileConvertFailed reports it.
                    pendingConvertCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!componentValid) {
                    return;
                }
                // A creation failure first tells the lifecycle listener that presenting stopped,
                // then reports to the caller.
                notifyLifecycleStopped();
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
                } else {
                    Log.e(LOG_TAG, "Failed to create white board file and error code is " + errorCode + ", error message is " + errorMsg);
                }
            }
        });
    }

    /**
     * Same flow as addWhiteBoard but with a file name for the whiteboard. Failures are logged even
     * when a callback is present.
     */
    @Override
    public void shareWhiteBoard(final long w, final long h, final String fileName, final ApiCallback<Void> callback) {
        postLogToServer("shareWhiteBoard width=" + w + " height=" + h);
        if (!componentValid) {
            if (callback != null)
                callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }
        Log.w(LOG_TAG, "shareWhiteBoardWithFileName size=(" + w + ":" + h + " callback=" + callback + " fileName=" + fileName);
        createWhiteboardFile(w, h, fileName, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(LOG_TAG, "create white board successfully!");
                if (!componentValid) {
                    return;
                }
                if (binderFile.getFirstPage() != null) {
                    startShareWithPage(binderFile.getFirstPage(), callback);
                } else {
                    Log.w(LOG_TAG, "shareWhiteBoard file is converting, waiting for callback!");
                    pendingConvertCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!componentValid) {
                    return;
                }
                notifyLifecycleStopped();
                if (callback != null)
                    callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
                Log.e(LOG_TAG, "Failed to create white board file and error code is " + errorCode + ", error message is " + errorMsg);
            }
        });
    }

    /**
     * Uploads a local file path and shares its first page, or parks the caller until conversion
     * produces one. A missing file reaches onError as 771 through uploadLocalFile.
     */
    @Override
    public void addFile(final String filePath, final ApiCallback<Void> callback) {
        postLogToServer("addFile filePath=" + filePath);
        Log.w(LOG_TAG, "shareFile filePath=" + filePath + " callback=" + callback);
        if (!componentValid) {
            if (callback != null)
                callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }

        // An empty path is rejected before the upload with code 2, so it never turns into 771.
        if (TextUtils.isEmpty(filePath)) {
            if (callback != null)
                callback.onFailed(SessionErrorImp.getError(2, "Invalid FilePath!"));
            Log.e(LOG_TAG, "Empty file path");
            return;
        }

        uploadLocalFile(filePath, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(LOG_TAG, "add file - uploadfile complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                // A null upload result is treated as a failure with code 772.
                if (binderFile == null) {
                    if (callback != null)
                        callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                    Log.e(LOG_TAG, "Failed to upload file and filepath is " + filePath);
                    return;
                }
                if (binderFile.getFirstPage() != null) {
                    startShareWithPage(binderFile.getFirstPage(), callback);
                } else {
                    Log.w(LOG_TAG, "shareFile file is Converting");
                    pendingConvertCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!componentValid) {
                    return;
                }
                if (callback != null)
                    callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
                Log.e(LOG_TAG, "add file - failed to upload file and error code is " + errorCode + ", error message is " + errorMsg);
            }
        });
    }

    /**
     * Resolves the Uri to a FileInfo through the context, then follows the same upload, share or
     * wait flow as the path variant.
     */
    @Override
    public void addFile(final Uri fileUri, final ApiCallback<Void> callback) {
        postLogToServer("addFile uri=" + fileUri);
        Log.d(LOG_TAG, "shareFile file uri=" + fileUri);
        if (!componentValid) {
            if (callback != null)
                callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }

        if (fileUri == null) {
            if (callback != null)
                callback.onFailed(SessionErrorImp.getError(2, "Invalid uri!"));
            Log.e(LOG_TAG, "Empty file uri");
            return;
        }

        // A FileInfo that is null or not valid is reported as 771 by uploadFileInfo.
        FileInfo fileInfo = FileInfo.fromUri(context, fileUri);
        uploadFileInfo(fileInfo, new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(LOG_TAG, "add file - uploadfile complete and file " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    if (callback != null)
                        callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                    Log.e(LOG_TAG, "Failed to upload file and file uri is " + fileUri);
                    return;
                }
                if (binderFile.getFirstPage() != null) {
                    startShareWithPage(binderFile.getFirstPage(), callback);
                } else {
                    Log.w(LOG_TAG, "shareFile file is Converting");
                    pendingConvertCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!componentValid) {
                    return;
                }
                if (callback != null)
                    callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
                Log.e(LOG_TAG, "add file - failed to upload file and error code is " + errorCode + ", error message is " + errorMsg);
            }
        });
    }

    /**
     * Copies files from another binder into the session binder, then finds the new file by
     * position in the refreshed list. With 3 files before the copy, the file at index 3 is taken.
     * Only that one file is shared, even when several were copied.
     */
    @Override
    public void shareBinderFiles(final String binderId, final List<BinderFile> files, final ApiCallback<Void> callback) {
        postLogToServer("shareBinderFiles binderId=" + binderId);
        if (callback == null) {
            Log.e(LOG_TAG, "shareBinderFiles  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }
        if (files == null || files.size() == 0) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid BinderFile!"));
            Log.e(LOG_TAG, "shareBinderFiles  no files!");
            return;
        }
        Log.i(LOG_TAG, "share binder files begin and binder id is " + binderId);
        final BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        interactor.init(binder, null, null);
        // Snapshot taken before copying; its size marks where the first copied file will appear.
        final List<?> existingFiles = sessionInteractor.getAllFiles();
        final Interactor.Callback<List<BinderFile>> cb = new Interactor.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> binderFiles) {
                Log.i(LOG_TAG, "share binder files - copy files successfully!");
                if (!componentValid) {
                    return;
                }

                List<?> allpages = sessionInteractor.getAllFiles();
                BinderFile newFile = null;
                // If the list did not grow, no copied file is visible and 772 is reported.
                if (allpages.size() > existingFiles.size()) {
                    newFile = (BinderFile) allpages.get(existingFiles.size());
                }

                if (newFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                    interactor.cleanup();
                    return;
                } else if (newFile.getFirstPage() != null) {
                    startShareWithPage(newFile.getFirstPage(), callback);
                } else {
                    int status = newFile.getServerConvertStatus();
                    Log.i(LOG_TAG, "shareFile file is Converting, status={}", status);
                    // A file still without pages whose convert status already counts as failed
                    // fails at once with 775 instead of waiting.
                    if (isConvertFailedStatus(status)) {
                        callback.onFailed(SessionErrorImp.getError(775));
                    } else {
                        pendingConvertCallbacks.put(newFile, callback);
                    }
                }

                // The temporary folder interactor is cleaned up on every result path, including
                // the early return above.
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "share binder files failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));

                interactor.cleanup();
            }
        };
        interactor.copyFilesWithBinderId(files, sessionInteractor.getBinderId(), null, false, null, cb);
    }

    /**
     * Exactly the five listed server convert statuses count as failed; any other value means
     * conversion may still finish.
     */
    private static boolean isConvertFailedStatus(int status) {
        if (status == 40
                || status == 50
                || status == 60
                || status == 70
                || status == 80) {
            return true;
        }
        return false;
    }

    /**
     * Creates a web note file from the path and name, passing zero for the two size arguments,
     * then shares or waits like the other share methods.
     */
    @Override
    public void shareWebNote(String filePath, String fileName, final ApiCallback<Void> callback) {
        postLogToServer("shareWebNote filePath=" + filePath + " fileName=" + fileName);
        if (callback == null) {
            Log.e(LOG_TAG, "shareWebNote  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid  file path!"));
            Log.e(LOG_TAG, "shareWebNote  no file!");
            return;
        }
        Log.i(LOG_TAG, "share web note begin and file path is " + filePath + ", file name is " + fileName);
        // Same lazy binding of the import interactor as uploadLocalFile.
        if (fileImportInteractor == null) {
            fileImportInteractor = new FileImportInteractorImpl();
            BinderObject agent = new BinderObject();
            agent.setObjectId(sessionInteractor.getBinderId());
            fileImportInteractor.init(agent);
        }
        final Interactor.Callback<BinderFile> cb = new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(LOG_TAG, "share web note - create web file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                } else if (binderFile.getFirstPage() != null) {
                    startShareWithPage(binderFile.getFirstPage(), callback);
                } else {
                    Log.w(LOG_TAG, "shareFile file is Converting");
                    pendingConvertCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "share web note - create web file failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
            }
        };
        fileImportInteractor.createWebFile(null, filePath, fileName, 0, 0, null, false, null, cb);
    }

    /**
     * Creates a file from the given path through createUrlFile, then shares or waits; unlike
     * shareWebNote it posts nothing to the server log.
     */
    @Override
    public void shareUrlFile(String filePath, String fileName, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(LOG_TAG, "shareUrlFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid  file path!"));
            Log.e(LOG_TAG, "shareUrlFile  no file!");
            return;
        }
        Log.i(LOG_TAG, "share url file begin and file path is " + filePath + ", file name is " + fileName);
        if (fileImportInteractor == null) {
            fileImportInteractor = new FileImportInteractorImpl();
            BinderObject agent = new BinderObject();
            agent.setObjectId(sessionInteractor.getBinderId());
            fileImportInteractor.init(agent);
        }
        final Interactor.Callback<BinderFile> cb = new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(LOG_TAG, "share url file - create url file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                } else if (binderFile.getFirstPage() != null) {
                    startShareWithPage(binderFile.getFirstPage(), callback);
                } else {
                    pendingConvertCallbacks.put(binderFile, callback);
                    Log.w(LOG_TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "share url file - create url file failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
            }
        };
        fileImportInteractor.createUrlFile(null, filePath, fileName, false, null, cb);
    }

    /**
     * Uploads the video path as a resource file with the caller's name, the same call addFile
     * makes with the file's own name.
     */
    @Override
    public void shareVideoFile(String filePath, String fileName, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(LOG_TAG, "shareVideoFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid  file path!"));
            Log.e(LOG_TAG, "shareVideoFile  no video file!");
            return;
        }
        Log.i(LOG_TAG, "share video file and file path is " + filePath + ", name is " + fileName);
        if (fileImportInteractor == null) {
            fileImportInteractor = new FileImportInteractorImpl();
            BinderObject agent = new BinderObject();
            agent.setObjectId(sessionInteractor.getBinderId());
            fileImportInteractor.init(agent);
        }
        final Interactor.Callback<BinderFile> cb = new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(LOG_TAG, "share video file - create video file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                } else if (binderFile.getFirstPage() != null) {
                    startShareWithPage(binderFile.getFirstPage(), callback);
                } else {
                    pendingConvertCallbacks.put(binderFile, callback);
                    Log.w(LOG_TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "create video file failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
            }
        };
        fileImportInteractor.uploadResourceFile(null, filePath, fileName, false, null, cb);
    }

    /**
     * Uri variant: the uri goes straight to the interactor without being resolved to a FileInfo
     * first.
     */
    @Override
    public void shareVideoFile(Uri filePath, String fileName, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(LOG_TAG, "shareVideoFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }
        if (filePath == null) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid  file uri!"));
            Log.e(LOG_TAG, "shareVideoFile  no video file!");
            return;
        }
        Log.i(LOG_TAG, "share video file and file uri is " + filePath + ", name is " + fileName);
        if (fileImportInteractor == null) {
            fileImportInteractor = new FileImportInteractorImpl();
            BinderObject agent = new BinderObject();
            agent.setObjectId(sessionInteractor.getBinderId());
            fileImportInteractor.init(agent);
        }
        final Interactor.Callback<BinderFile> cb = new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(LOG_TAG, "share video file - create video file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                } else if (binderFile.getFirstPage() != null) {
                    startShareWithPage(binderFile.getFirstPage(), callback);
                } else {
                    pendingConvertCallbacks.put(binderFile, callback);
                    Log.w(LOG_TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "create video file failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
            }
        };
        fileImportInteractor.uploadResourceFile(null, filePath, fileName, false, null, cb);
    }

    /**
     * Creates a location file from the path, name, coordinates, address and extra data, then
     * shares its first page or waits for conversion.
     */
    @Override
    public void shareGeoLocation(String filePath, String fileName, long latitude, long longitude, String address, Map<String, String> locationData, final ApiCallback<Void> callback) {
        if (callback == null) {
            Log.e(LOG_TAG, "shareGeoLocation  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }
        if (TextUtils.isEmpty(filePath)) {
            callback.onFailed(SessionErrorImp.getError(2, "Invalid file path!"));
            Log.e(LOG_TAG, "shareGeoLocation  no file!");
            return;
        }
        Log.i(LOG_TAG, "share Geo location begin and path is " + filePath + ", file name is " + fileName);
        if (fileImportInteractor == null) {
            fileImportInteractor = new FileImportInteractorImpl();
            BinderObject agent = new BinderObject();
            agent.setObjectId(sessionInteractor.getBinderId());
            fileImportInteractor.init(agent);
        }
        final Interactor.Callback<BinderFile> cb = new Interactor.Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(LOG_TAG, "share geo location - create location file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(SessionErrorImp.getError(772, "Failed to upload file"));
                } else if (binderFile.getFirstPage() != null) {
                    startShareWithPage(binderFile.getFirstPage(), callback);
                } else {
                    pendingConvertCallbacks.put(binderFile, callback);
                    Log.w(LOG_TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(LOG_TAG, "share geo location - create location file failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
            }
        };
        fileImportInteractor.createLocationFile(null, filePath, fileName, latitude, longitude, address, locationData, false, null, cb);
    }

    /**
     * Enables the component: it stores the public listener, sets componentValid and completes
     * synchronously. Nothing is checked, so it can be called again after a reset to re-enable
     * sharing.
     */
    public void joinShare(FilePresentingProvider.OnFilePresentingEventListener listener, ApiCallback<Void> callback) {
        Log.i(LOG_TAG, "joinShare mIFilePresentingEventListener=" + internalPresentingListener);

        postLogToServer("joinShare ");
        this.presentingListener = listener;

        componentValid = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
        Log.i(LOG_TAG, "joinShare done");
    }

    /**
     * Leaves sharing. A presenter first stops page sharing and resets only if that succeeds; a
     * non-presenter resets locally at once. The fragment is released before either path runs.
     */
    @Override
    public void quitShare(final ApiCallback<Void> callback) {
        postLogToServer("quitShare ");
        if (!componentValid) {
            if (callback != null)
                callback.onFailed(SessionErrorImp.getError(260));
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }

        Log.i(LOG_TAG, "quitShare isPresenter=" + sessionInteractor.isPresenter());

        releaseSharingFragment();

        //  If we are the presenter, stop the page sharing first
        if (sessionInteractor.isPresenter()) {
            sessionInteractor.stopPageSharing(new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    resetShareState();
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    // On a stop failure the state is not reset, so the component stays valid and
                    // quitShare can be retried.
                    if (callback != null) {
                        callback.onFailed(SessionErrorImp.getError(errorCode, errorMsg));
                    }
                    Log.e(LOG_TAG, "Failed to quit file sharing");
                }
            });
        } else {
            resetShareState();
            if (callback != null) {
                callback.onCompleted(null);
            }
        }
    }

    /**
     * Adopts a fragment created by the UI, setting its presenter mode and routing its UI events
     * here. A previously held fragment is replaced without being released.
     */
    @Override
    public void onSharingFragmentCreated(SharingPageFragment sharingPageFragment) {
        Log.w(LOG_TAG, "onSharingFragmentCreated fragment=" + sharingPageFragment);
        this.sharingFragment = sharingPageFragment;
        sharingPageFragment.setPresenter(isSessionPresenter());
        this.sharingFragment.setOnSharingUIEventListener(this);
    }

    /**
     * Only the fragment currently held is released; destroy events for other fragments are
     * ignored.
     */
    @Override
    public void onSharingFragmentDestroyed(SharingPageFragment sharingPageFragment) {
        if (sharingPageFragment == sharingFragment && sharingPageFragment != null) {
            releaseSharingFragment();

            sharingFragment = null;
        }
    }

    /**
     * Keeps the fragment's presenter mode in step with the session after presenter rights move.
     */
    @Override
    public void onPresenterChanged() {
        if (sharingFragment != null) {
            sharingFragment.setPresenter(isSessionPresenter());
        }
    }

    /**
     * Builds a new sharing fragment for the current sharing page and releases the held one. The
     * new fragment is not stored here; the field is set once onSharingFragmentCreated receives it.
     */
    @Override
    public Fragment createFilePresentingFragment() {
        if (!componentValid) {
            Log.e(LOG_TAG, "Component invalid return null fragment");
            return null;
        }
        SharingPageFragment sharingFragment = new SharingPageFragment();
        sharingFragment.setIsFileShare(true);
        EntityBase sharingPage = getSharingPage();
        sharingFragment.setObjectId(this.sessionInteractor.getBinderId());
        if (sharingPage != null) {
            sharingFragment.setSharingPageId(sharingPage.getId());
        } else {
            // Without a sharing page the fragment is still returned, just without a page id.
            Log.e(LOG_TAG, "createSharingFragment sharingPage is null!");
        }

        releaseSharingFragment();
        sharingFragment.setPresenter(isSessionPresenter());
        sharingFragment.setOnSharingUIEventListener(this);
        postLogToServer("createFilePresentingFragment fragment=" + sharingFragment);
        return sharingFragment;
    }

    /**
     * Creates the annotation tool provider once per component and wires its events to the primary
     * page of the sharing fragment. Returns null while the component is invalid.
     */
    @Override
    public AnnotationToolProvider getToolProvider() {
        postLogToServer("getToolProvider ");
        if (!componentValid) {
            Log.e(LOG_TAG, "Component invalid return null tool provider!");
            return null;
        }
        if (annotationToolProvider == null) {
            annotationToolProvider = new AnnotationToolProviderImpl();
            annotationToolProvider.init(new MxAnnotationToolProvider.OnMxToolEventListener() {
                // None ends editing on the primary page; any other tool starts editing and applies
                // the mapped style, color and stroke size read from the provider.
                @Override
                public void onToolChanged(MxAnnotationToolProvider toolProvider, MxAnnotationToolProvider.MxAnnotationType currentTool) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPrimaryFragment();
                    if (pageFragment == null) {
                        Log.w(LOG_TAG, "getToolProvider->onToolChanged there isn't file, reset tool to None!");
                        // With no page shown, the tool is forced back to None; the check keeps a
                        // None change from triggering itself again.
                        if (currentTool != MxAnnotationToolProvider.MxAnnotationType.None) {
                            annotationToolProvider.setAnnotationType(MxAnnotationToolProvider.MxAnnotationType.None);
                        }
                        return;
                    }
                    if (currentTool == MxAnnotationToolProvider.MxAnnotationType.None) {
                        pageFragment.doneEdit(true);
                    } else {
                        pageFragment.startEdit();
                        // The style comes from toolProvider.getTool() rather than currentTool.
                        ShapeDrawStyle shapeDrawStyle = toShapeDrawStyle(toolProvider.getTool());
                        pageFragment.setAnnotationTool(shapeDrawStyle);
                        pageFragment.setColor(toolProvider.getColor());
                        pageFragment.setStrokeWidth(toolProvider.getStrokeSize());
                    }
                }

                // Undo and redo availability flows the other way, through onSetUndoEnabled and
                // onSetRedoEnabled.
                @Override
                public void onToolUndoRedoChanged(MxAnnotationToolProvider toolProvider) {

                }

                // Passes the added image string unchanged to the primary page.
                @Override
                public void onTooImageAdded(String s) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPrimaryFragment();
                    if (pageFragment != null) {
                        pageFragment.addImage(s);
                    }
                }

                // The signature path is taken from the sharing fragment, not from the tool
                // provider.
                @Override
                public void onSaveSignature() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPrimaryFragment();
                    if (pageFragment != null) {
                        pageFragment.onSignatureSaved(sharingFragment.getSignaturePath());
                    }
                }

                // Hands the finished bubble data to the primary page to place.
                @Override
                public void onSaveAudioBubble(BubbleTagData bubbleTagData) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPrimaryFragment();
                    if (pageFragment != null) {
                        pageFragment.onAudioBubbleSaved(bubbleTagData);
                    }
                }

                // Fills the caller's array with the page's screen position; the array is left
                // unchanged when no page is shown.
                @Override
                public void getLocationOnScreen(int[] location) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPrimaryFragment();
                    if (pageFragment != null) {
                        pageFragment.getLocationOnScreen(location);
                    }
                }

                /**
                 * Bring the selected annotation on {@link PageFragment} to top
                 */
                @Override
                public void onBringSelectedElementToFront() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPrimaryFragment();
                    if (pageFragment != null) {
                        pageFragment.bringSelectedElementToFront();
                    }
                }

                /**
                 * Edit the selected annotation on {@link PageFragment}
                 */
                @Override
                public void onEditSelectedElement() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPrimaryFragment();
                    if (pageFragment != null) {
                        pageFragment.editSelectedElement();
                    }
                }

                // Like the other selection actions, this is a no-op without a fragment or a
                // primary page.
                @Override
                public void onDeleteSelectedElement() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPrimaryFragment();
                    if (pageFragment != null) {
                        pageFragment.deleteSelectedElement();
                    }
                }

                /**
                 * Done to edit the selected annotation on {@link PageFragment}
                 */
                @Override
                public void onDoneSelectedElement() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPrimaryFragment();
                    if (pageFragment != null) {
                        pageFragment.doneSelectedElement();
                    }
                }

                /**
                 * Through the page's AnnotationView, which first commits the element being drawn
                 */
                @Override
                public void onUndo() {
                    IAnnotationView annotationView = getPrimaryAnnotationView();
                    if (annotationView != null) {
                        annotationView.undo();
                    }
                }

                // Redo uses the same annotation view lookup as undo.
                @Override
                public void onRedo() {
                    IAnnotationView annotationView = getPrimaryAnnotationView();
                    if (annotationView != null) {
                        annotationView.redo();
                    }
                }
            });
        }
        return annotationToolProvider;
    }

    /**
     * Shares one page: after the validity and null checks it makes this client presenter and hands
     * off to ForcePresenterCallback, which switches to the page and completes the caller. While
     * invalid it returns without calling the callback.
     */
    @Override
    public void startShareWithPage(BinderPage binderPage, final ApiCallback<Void> callback) {
        if (!componentValid) {
            return;
        }
        postLogToServer("startShareWithPage  curPage=" + binderPage);
        if (binderPage == null) {
            Log.e(LOG_TAG, "start share with page failed for page is null!");
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(784));
            }
            return;
        }
        ensurePresenter(false, new ForcePresenterCallback(this, callback, binderPage));
    }

    /**
     * Replaces any earlier lifecycle listener; it is notified at most once before being dropped.
     */
    @Override
    public void setLifecycleListener(MxFilePresentingProvider.OnLifecycleEventListener listener) {
        this.lifecycleListener = listener;
    }

    /*
     * Deletes the file of the page being shared and switches to a remaining page.
     */
    @Override
    public void deleteCurrentPage(final ApiCallback<Boolean> callback) {
        // Requires a callback and a live session; the deletion result then flows through
        // DeleteFilesCallback and SwitchRemainingPageCallback.
        postLogToServer("deleteCurrentPage  callback=" + callback);
        if (callback == null) {
            Log.w(LOG_TAG, "deleteCurrentPage callback isn't set!");
            return;
        }
        if (sessionInteractor == null) {
            callback.onFailed(SessionErrorImp.getError(260));
            return;
        }
        sessionInteractor.retrievePages(null);
        List<?> pages = sessionInteractor.getAllPages();
        // Nothing to delete counts as success.
        if (pages.size() == 0 || sessionInteractor.getSharingPage() == null) {
            Log.w(LOG_TAG, "deleteCurrentPage failed for page size is 0 or sharing page is null!");
            callback.onCompleted(true);
            return;
        }

        final BinderFile curFile = sessionInteractor.getSharingPage().getFile();
        // Recorded before deleting, so that, for example, a file whose first page sits at index 2
        // of 5 leads to whatever page is at index 2 afterwards.
        final int indexOf = pages.indexOf(curFile.getFirstPage());

        // The whole file behind the shared page is deleted, not just that page.
        List<BinderFile> deleteList = Arrays.asList(curFile);
        sessionInteractor.deleteFiles(deleteList, new DeleteFilesCallback(this, callback, indexOf));
    }

    @Override
    public boolean isSharingStarted() {
        return this.sharingStarted;
    }

    /**
     * Sends at most one MOVE_LASER_POINTER request per 200 ms and ignores the response. For
     * example, moves at 1000, 1150 and 1210 ms send the first and the third.
     */
    @Override
    public void notifyLaserPointerMoved(String pageId, long px, long py) {
        if (sessionInteractor == null || binderSdk == null)
            return;

        long curTime = System.currentTimeMillis();
        if (curTime - lastLaserPointerTime < 200) {
            return;
        }
        lastLaserPointerTime = curTime;

        final JsonRequest request = new JsonRequest("MOVE_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.addDataItem("page_id", pageId);
        request.addDataItem("px", px);
        request.addDataItem("py", py);
        binderSdk.sendRequest(request, null);
    }

    /**
     * Always sends the clear and restarts the throttle window, so a move within 200 ms after a
     * clear is dropped.
     */
    @Override
    public void notifyLaserPointerCleared(String pageId) {
        if (sessionInteractor == null || binderSdk == null)
            return;

        postLogToServer("notifyLaserPointerCleared  pageId=" + pageId);

        lastLaserPointerTime = System.currentTimeMillis();
        final JsonRequest request = new JsonRequest("CLEAR_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.addDataItem("page_id", pageId);
        binderSdk.sendRequest(request,
                new MxBinderSdk.OnResponseListener() {
                    @Override
                    public void onResponse(JsonResponse response, String errorMessage) {
                        if (!response.isRequestSuccess()) {
                            Log.w(LOG_TAG, "notifyLaserPointerMoved onResponse not success, request=" + request.toString());
                        }
                    }
                });
    }

    /***************************************************************
     *
     * Implementation of LiveSessionInteractor.OnFilePageEventListener
     *
     ****************************************************************/

    @Override
    public void onFileCreated(BinderFile binderFile) {
        // Creation is only logged; sharing of new files starts from onPageCreated.
        Log.i(LOG_TAG, "onFileCreated file=" + binderFile + " firstPage=" + binderFile.getFirstPage());
    }

    @Override
    public void onFileUpdated(BinderFile binderFile) {

    }

    @Override
    public void onFileDeleted(BinderFile binderFile) {
        Log.i(LOG_TAG, "onFileDeleted file=" + binderFile + " firstPage=" + binderFile.getFirstPage());
    }

    /**
     * Completes callers waiting for conversion. Only the first page in the list is matched against
     * pendingConvertCallbacks; on a match it shares the file's first page, or this page when the
     * file has none, and forwards the result. Without a match, a pending agent share starts with
     * this page instead.
     */
    @Override
    public void onPageCreated(List<BinderPage> list) {
        Log.i(LOG_TAG, "onPageCreated pages.size() = " + list.size());
        postLogToServer("onPageCreated pages.size() = " + list.size());
        if (!componentValid) {
            return;
        }
        // The list is taken to be non-empty, and its first page stands for the whole batch.
        BinderPage binderPage = list.get(0);
        if (binderPage.getFile() != null && pendingConvertCallbacks.containsKey(binderPage.getFile())) {
            //  The new created page is the one we wait for convert complete callback
            final ApiCallback<Void> pendingCallback = pendingConvertCallbacks.get(binderPage.getFile());
            BinderFile file = binderPage.getFile();
            if (file.getFirstPage() != null) {
                startShareWithPage(file.getFirstPage(), new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (pendingCallback != null) {
                            pendingCallback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onFailed(SessionError sessionError) {
                        if (pendingCallback != null) {
                            pendingCallback.onFailed(sessionError);
                        }
                    }
                });
            } else if (binderPage != null) {
                startShareWithPage(binderPage, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (pendingCallback != null) {
                            pendingCallback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onFailed(SessionError sessionError) {
                        if (pendingCallback != null) {
                            pendingCallback.onFailed(sessionError);
                        }
                    }
                });
            }

            //  Clear it
            Log.i(LOG_TAG, "File shared successfully and file name is " + file.getName());
            // Removed right after starting, so the entry is gone before the asynchronous share
            // result arrives.
            pendingConvertCallbacks.remove(file);
        } else if (agentShareCallback != null) {
            Log.i(LOG_TAG, "File shared and mAgentShareCallback is " + agentShareCallback);
            // Any first created page that no waiting caller claims completes the agent share,
            // whichever file it belongs to.
            this.startShareWithPage(binderPage, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (agentShareCallback != null) {
                        agentShareCallback.onCompleted(null);
                    }
                    // Cleared after either result, so only one page completes the agent share.
                    agentShareCallback = null;
                }

                @Override
                public void onFailed(SessionError error) {
                    if (agentShareCallback != null) {
                        agentShareCallback.onFailed(error);
                    }
                    agentShareCallback = null;
                }
            });
        }
    }

    /**
     * Applies to non-presenters only: when the last page disappears, sharing is treated as stopped
     * and the public listener is told.
     */
    @Override
    public void onPageDeleted(List<BinderPage> pages) {
        if (sessionInteractor == null || sessionInteractor.isPresenter()) {
            return;
        }

        //  File is deleted
        if (sessionInteractor.getAllPages().size() == 0) {
            resetShareState();
            if (presentingListener != null) {
                presentingListener.onFilePresentingStopped(FilePresentingProviderImpl.this);
            }
        }
    }

    /**
     * Fails the caller waiting for this file with 775 and removes it; files nobody waits for are
     * ignored.
     */
    @Override
    public void onFileConvertFailed(BinderFile binderFile) {
        if (!componentValid) {
            return;
        }
        if (pendingConvertCallbacks.containsKey(binderFile)) {
            ApiCallback callback = pendingConvertCallbacks.remove(binderFile);
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(775));
            }
        }
    }

    /**
     * Mirrors the page's undo availability into the tool provider's UI state.
     */
    @Override
    public void onSetUndoEnabled(boolean enabled) {
        if (annotationToolProvider != null) {
            annotationToolProvider.setUndoEnable(enabled);
        }
    }

    @Override
    public void onSetRedoEnabled(boolean enabled) {
        if (annotationToolProvider != null) {
            annotationToolProvider.setRedoEnable(enabled);
        }
    }

    /**
     * Switches sharing when the user selects a page other than the shared one; the switch result
     * is not observed.
     */
    @Override
    public void onPageSelected(BinderPage binderPage) {
        if (sessionInteractor == null) {
            Log.e(LOG_TAG, "onPageSelected mSessionInteractor is null!");
            return;
        }
        if (binderPage != null) {
            if (sessionInteractor.getSharingPage() == null || !binderPage.equals(sessionInteractor.getSharingPage())) {
                sessionInteractor.switchToPage(binderPage.getId(), null);
            }
        }
    }

    /**
     * Fragment-side laser events are forwarded through the same throttled sender as direct calls.
     */
    @Override
    public void onLaserPointerMoved(String pageId, long px, long py) {
        if (sessionInteractor == null) {
            return;
        }
        notifyLaserPointerMoved(pageId, px, py);
    }

    @Override
    public void onLaserPointerCleared(String pageId) {
        notifyLaserPointerCleared(pageId);
    }

    /**
     * This and the following UI hooks forward to the internal listener with this provider as the
     * source, and are dropped when no listener is set.
     */
    @Override
    public void onPickImage() {
        if (internalPresentingListener != null)
            internalPresentingListener.onPickImage(this);
    }

    @Override
    public void onEditSignature() {
        if (internalPresentingListener != null)
            internalPresentingListener.onEditSignature(this);
    }

    @Override
    public void onShowSelectContextMenu(RectF rectF, ShapeDrawStyle shapeType, boolean isPDF) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowSelectContextMenu(this, rectF, shapeType, isPDF);
        }
    }

    @Override
    public void onHideSelectContextMenu() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onHideSelectContextMenu(this);
        }
    }

    @Override
    public void onCreateAudioBubble(Object requestCode) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onCreateAudioBubble(this, requestCode);
        }
    }

    @Override
    public void onEditAudioBubble(Object annotationData) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onEditAudioBubble(this, annotationData);
        }
    }

    @Override
    public void onShowBubblePlayIndicator(boolean isShow, RectF playRect) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowBubblePlayIndicator(this, isShow, playRect);
        }
    }

    @Override
    public void onShowBubbleText(String content, float width, float height, Integer textColorResId, float strokeWidth, Integer strokeColorResId, float bgAlpha, Typeface typeface) {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowBubbleText(this, content, width, height, textColorResId, strokeWidth, strokeColorResId, bgAlpha, typeface);
        }
    }

    @Override
    public void onShowTextStyleSelectView() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onShowTextStyleSelectView(this);
        }
    }

    @Override
    public void onHideTextStyleSelectView() {
        if (internalPresentingListener != null) {
            internalPresentingListener.onHideTextStyleSelectView(this);
        }
    }

    /**
     * Prefers the last locally tracked page, then the session's sharing page, and returns null
     * once cleanup has run.
     */
    @Override
    public BinderPage getSharingPage() {
        if (sharingPages.size() > 0) {
            return (BinderPage) sharingPages.get(this.sharingPages.size() - 1);
        }

        if (sessionInteractor == null) {
            return null;
        }
        return this.sessionInteractor.getSharingPage();
    }

    /**
     * Forwards playback status to the session without a callback; it does nothing after cleanup.
     */
    @Override
    public void setVideoStatus(String pageId, int status, long pos) {
        if (sessionInteractor != null) {
            sessionInteractor.setVideoStatus(pageId, status, pos, null);
        }
    }

    /**
     * Reconnect events need no action here; sharing state is left as it was.
     */
    @Override
    public void onSessionReconnecting() {

    }

    @Override
    public void onSessionReconnected() {

    }

    @Override
    public void onSessionReconnectingTimeout() {

    }

    /**
     * Ends sharing for everyone. After releasing the fragment it obtains presenter rights, so the
     * presenter branch of quitShare runs, stops page sharing and resets state. Failing to become
     * presenter reports error 770.
     */
    @Override
    public void endShare(final ApiCallback<Void> callback) {
        Log.w(LOG_TAG, "endShare callback=" + callback);
        postLogToServer("endShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }

        releaseSharingFragment();

        ensurePresenter(false, new Interactor.Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                quitShare(callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onFailed(SessionErrorImp.getError(770));
                }
                Log.e(LOG_TAG, "Failed to get presenter privilege and error code is " + errorCode + ", error message is " + errorMsg);
            }
        });
    }

    /**
     * Like endShare, but it deletes all session files before stopping. The order is
     * ensurePresenter, DeleteAllFilesCallback, StopSharingAfterDeleteCallback, then
     * ResetAfterStopCallback.
     */
    @Override
    public void forceEndShare(final ApiCallback<Void> callback) {
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(SessionErrorImp.getError(260));
            }
            Log.e(LOG_TAG, "Component invalid already");
            return;
        }

        releaseSharingFragment();

        ensurePresenter(false, new DeleteAllFilesCallback(this, callback));
    }

    /**
     * True between joinShare and the next reset or cleanup.
     */
    @Override
    public boolean isComponentValid() {
        return this.componentValid;
    }
}
