/*
 * Extends WebView so that, once init is called, pages open zoomable in wide-viewport overview mode
 * and web links stay inside the view. Links with other schemes go to installed apps as browsable
 * intents, and each finished page gets a device-width viewport injected by script. Without init
 * the view keeps stock WebView settings and client. The client that init installs is removed again
 * when the view leaves its window.
 */
package com.belrazo.binder.ui.page.layer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.util.Log;

import java.net.URISyntaxException;

public class EnhancedWebView extends WebView {

    private static final String TAG = EnhancedWebView.class.getSimpleName();

    /**
     * Set to true by the first onScrollChanged after it was cleared, and cleared again whenever a
     * touch gesture ends.
     */
    private boolean scrolled;

    public EnhancedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EnhancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedWebView(Context context) {
        super(context);
    }

    private void resetScrolled() {
        this.scrolled = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Removing the client stops navigation and page callbacks from reaching this view
            // after it leaves the window. Any exception is only logged, so detach still completes.
            super.setWebViewClient(null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrolled) {
            return;
        }
        scrolled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Action code 1 is MotionEvent.ACTION_UP, so the flag resets each time a finger lifts. The
        // event is still passed to WebView unchanged.
        if (0x01 == event.getActionMasked()) {
            resetScrolled();
        }
        return super.onTouchEvent(event);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void init(boolean javascriptEnabled) {
        WebSettings webSettings = getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(javascriptEnabled);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden, on API levels that have
        // that setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    // Web schemes load in this same view and the call is consumed. Every other
                    // non-empty URL is tried as an intent.
                    if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        Intent intent;
                        try {
                            // With URI_INTENT_SCHEME a plain link such as "tel:123" becomes an
                            // ACTION_VIEW intent on that URI. A malformed one returns false so the
                            // WebView handles it itself.
                            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException e) {
                            Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
                            return false;
                        }
                        // Adding BROWSABLE and clearing the component and selector limits the
                        // intent to activities that declare they accept browsable links, rather
                        // than a component named in the URL.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        try {
                            // If no activity matches, returning false hands the URL back to the
                            // WebView.
                            getContext().startActivity(intent);
                            return true;
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, "ActivityNotFoundException: " + e.getLocalizedMessage());
                            return false;
                        }
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted url=" + url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d(TAG, "onLoadResource url=" + url);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // JavaScript is switched on just long enough to run the viewport script, then set
                // back to the value given to init. Pages with scripts disabled still get the
                // viewport change.
                view.getSettings().setJavaScriptEnabled(true);
                // Sets an existing viewport meta tag to width=device-width, or appends a new one
                // to the head when none exists.
                String javascript = "javascript:"
                        + "var viewport=document.querySelector(\"meta[name=viewport]\");"
                        + "viewport?viewport.setAttribute(\"content\",\"width=device-width\"):"
                        + "document.getElementsByTagName(\"head\")[0].insertAdjacentHTML(\"beforeend\",'<meta name=\"viewport\" content=\"width=device-width\">');";
                view.loadUrl(javascript);
                super.onPageFinished(view, url);
                view.getSettings().setJavaScriptEnabled(javascriptEnabled);
                Log.d(TAG, "onPageFinished url=" + url);
            }

        });
    }

}
