/*
 * Hosts a web page inside a PageContainer and serves as the WebPageView that a
 * WebPagePresenterImpl drives. Every constructor runs init, which wires the EnhancedWebView's
 * chrome client, download listener and user agent, then creates the presenter. On attach, the page
 * taken from the view tag goes to presenter.initialize. Content loading waits until
 * setUserVisibleHint(true) calls presenter.onViewCreate, after which the presenter calls back into
 * showWebContent, showWebDoc and the progress methods. Detach tells the presenter to drop its
 * interactor and view reference, and onDestroy tears the web view down.
 */
package com.belrazo.binder.ui.page.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.page.PageContainer;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.core.R;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class WebPageContainer extends PageContainer implements WebPageView {
    private static final String TAG = WebPageContainer.class.getSimpleName();
    private EnhancedWebView webView;
    private ActionLayer actionLayer;
    private BinderPage binderPage;
    private WebPagePresenter presenter;
    /**
     * Makes presenter.onViewCreate run only on the first visible hint; onDestroy resets it so a
     * later visible hint would load again.
     */
    private boolean viewCreated;

    public WebPageContainer(Context context) {
        super(context);
        init();
    }

    public WebPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebPageContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The tag may be a BinderPage, or a BinderFile whose first page is used; any other tag
        // leaves binderPage as it was.
        Object tag = super.getTag();
        if (tag instanceof BinderPage) {
            binderPage = (BinderPage) tag;
        } else if (tag instanceof BinderFile) {
            binderPage = ((BinderFile) tag).getFirstPage();
        }

        // initialization.
        if (binderPage != null) {
            // initialize must come before onViewCreate, because loadPageContent in the presenter
            // does nothing without a page.
            presenter.initialize(binderPage);
        }

        // show the action layer
        if (mPageControl != null)
            mPageControl.showActionPanel();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Hands the event to this container's own touch handling and returns false, so the gesture
        // is never intercepted and still reaches the web view and other children.
        super.onTouchEvent(ev);
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After this the presenter holds no view, so download callbacks that finish later no
        // longer touch this container.
        presenter.onViewDestroy();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_web_page;
    }

    @Override
    public void showWebContent(String url_text, boolean isUrl) {
        // URL content prepares the web view with true, while email and document content use false.
        webView.init(true);
        // Content that is not a URL, or an empty string, is treated as the path of a UTF-8 file
        // holding the markup; an empty file leaves the view unchanged.
        if (!isUrl || TextUtils.isEmpty(url_text)) {
            try {
                File file = new File(url_text);
                String html = FileUtils.readFileToString(file, "utf-8");
                if (!(html.length() > 0))
                    return;

                // Content starting with "<" is taken as markup. Anything else has its first and
                // last characters dropped, so "<p>a</p>" wrapped in quotes becomes <p>a</p>.
                // In both cases escaped quotes (\") are unescaped and escaped newlines (\n) removed.
                if (html.startsWith("<")) {
                    html = html.replace("\\\"", "\"");
                    html = html.replace("\\n", "");
                } else {
                    // strip the enclosing quotes from the content
                    html = html.substring(1, html.length() - 1);
                    html = html.replace("\\\"", "\"");
                    html = html.replace("\\n", "");
                }
                Log.d(TAG, "raw html: " + html);

                if (webView != null) {
                    // A null base URL means the markup is loaded as data rather than fetched from
                    // a location.
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
           String url = url_text.trim();
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://") && !url.startsWith("intent")) {
                url = "http://" + url;
            }
            if (webView != null) {
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void showWebEmail(String web_url) {
        webView.init(false);
        if (!TextUtils.isEmpty(web_url)) {
            Uri uri = Uri.parse(web_url);

            // createInstance has to run before CookieSyncManager.getInstance, which otherwise
            // throws IllegalStateException; cookies are accepted and session cookies cleared
            // before the email URL loads.
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.removeSessionCookie();
            CookieSyncManager.getInstance().sync();

            // load inline images
            if (webView != null) {
                webView.getSettings().setLoadsImagesAutomatically(true);
                // Mixed content mode exists only from API 21; compatibility mode lets some
                // insecure subresources, such as http images, load inside an https page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                webView.loadUrl(web_url);
            }
        }
    }

    @Override
    public void showWebDoc(String localPath) {
        webView.init(false);
        if (!TextUtils.isEmpty(localPath)) {
            try {
                // The path is turned into a file URI so IOUtils can read it; this overload decodes
                // with the platform default charset.
                URI uri = new File(localPath).toURI();
                String html = IOUtils.toString(uri);
                if (webView != null) {
                    // load inline images
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
                }
            } catch (IOException e) {
                // A read failure is only logged, and the web view keeps whatever it showed before.
                Log.e(TAG, "Error when loadWebDoc.", e);
            }
        }
    }

    @Override
    public void showProgress() {
        // Progress state lives in the ActionLayer found in init; these three methods only forward
        // to it.
        actionLayer.showProgress();
    }

    @Override
    public void hideProgress() {
        actionLayer.hideProgress();
    }

    @Override
    public void setProgress(int bytes, int totalBytes) {
        actionLayer.setProgress(bytes, totalBytes);
    }

    @Override
    public void showBackground(String background) {
        //Nothing to do
    }

    /**
     * Shows full-screen custom views such as video as a child that fills this container, allowing
     * only one at a time; the callback field records whether one is showing.
     */
    private final WebChromeClient chromeClient = new WebChromeClient() {

        private WebChromeClient.CustomViewCallback customViewCallback;
        private View customView;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView...");
            super.onShowCustomView(view, callback);
            // A non-null stored callback means a custom view is already up, so the new request is
            // declined at once.
            if (customViewCallback != null) {
                // Do not show another one if it's currently showing.
                callback.onCustomViewHidden();
            } else {
                customView = view;
                WebPageContainer.this.addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                customViewCallback = callback;
                // The action panel is hidden while the custom view covers the page and is shown
                // again in onHideCustomView.
                if (mPageControl != null) mPageControl.hideActionPanel();
            }
        }

        @Override
        @Nullable
        public Bitmap getDefaultVideoPoster() {
            Log.i(TAG, "=======create a default bitmap, when get the default resource null on 8.0+=======");
            // Supplies a blank 50x50 ARGB bitmap so the web view always gets a poster image.
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView...");
            super.onHideCustomView();
            // The stored callback is notified once and then cleared, so the next onShowCustomView
            // is accepted.
            if (customView != null) {
                WebPageContainer.this.removeView(customView);
                customView = null;

                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }
            // The action panel is restored even when no custom view was showing.
            if (mPageControl != null) mPageControl.showActionPanel();
        }
    };

    protected void init() {
        // From API 29 the system could darken this view automatically; disabling force dark keeps
        // page colours as authored.
        if (Build.VERSION.SDK_INT >= 29) {
            this.setForceDarkAllowed(false);
        }
        // Relies on the inflated layout having an EnhancedWebView with id webview and an
        // ActionLayer with id indicator, since both lookups are cast directly.
        webView = (EnhancedWebView) super.findViewById(R.id.webview);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimeType, long contentLength) {
                // Downloads are passed on only when a page control exists; otherwise the request
                // is dropped. The file name is guessed from the URL, content disposition and MIME
                // type.
                if (mPageControl != null) {
                    final String suggestedFilename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    Log.i(TAG, "onDownloadStart: suggestedFilename={}", suggestedFilename);
                    mPageControl.onDownloadRequested(url, contentDisposition, mimeType, contentLength, suggestedFilename, userAgent);
                }
            }
        });

        // Every request from this web view carries the user agent supplied by SdkFactory.
        webView.getSettings().setUserAgentString(SdkFactory.getUserAgent());
        actionLayer = (ActionLayer) super.findViewById(R.id.indicator);
        // The presenter is created here but stays idle until onAttachedToWindow passes it a page.
        presenter = new WebPagePresenterImpl();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewCreated = false;
        if (webView != null) {
            final ViewParent parent = webView.getParent();
            // The web view is detached from its parent before it is stopped, cleared and
            // destroyed; any throwable from destroy is printed and swallowed so teardown still
            // finishes.
            if(parent != null) ((ViewGroup)parent).removeView(webView);

            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();

            try {
                webView.destroy();
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Measures the web view with unspecified specs so it takes its natural content size, lays it
     * out at that size and draws it onto a canvas backed by a bitmap of the same size; returns
     * null if any step throws. At 4 bytes per pixel, a 1080x5000 page needs about 21.6 MB.
     */
    public Bitmap saveAsBitMap() {
        Bitmap bitmap = null;
        try {
            webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            webView.layout(0, 0, webView.getMeasuredWidth(),
                    webView.getMeasuredHeight());
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();

            Bitmap bm = Bitmap.createBitmap(webView.getMeasuredWidth(),
                    webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            bitmap = bm;
            Canvas bigcanvas = new Canvas(bitmap);
            Paint paint = new Paint();
            int iHeight = bitmap.getHeight();
            bigcanvas.drawBitmap(bitmap, 0, iHeight, paint);
            webView.draw(bigcanvas);
        } catch (Exception e) {
            Log.e(TAG, "create map error=" + e.getMessage());
            return null;
        }
        return bitmap;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is set before onViewCreate, so repeated visible hints call it only once until
        // onDestroy clears the flag.
        if (isVisibleToUser & !viewCreated) {
            if (presenter != null) {
                viewCreated = true;
                presenter.onViewCreate(this);
            }
        }
    }
}
