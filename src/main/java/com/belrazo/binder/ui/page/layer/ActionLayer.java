/*
 * Wraps a horizontal progress bar centred across the layer's width and hidden until showProgress.
 * setProgress switches it between a running bar and a measured one, depending on whether a total
 * size is known.
 */
package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A transparent layer over a page that shows a download's progress: a running bar while the size
 * is unknown, else the part downloaded.
 */
public class ActionLayer extends FrameLayout {

    private ProgressBar progressBar;

    public ActionLayer(Context context) {
        super(context);
        init(context);
    }

    public ActionLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The bar starts hidden and indeterminate, so showing it before any size arrives gives a
     * running bar.
     */
    private void init(Context context) {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    public void setProgress(int bytes, int totalBytes) {
        // A total of zero or below means the size is unknown. For example, 300 of 1200 bytes fills
        // a quarter of the bar.
        if (totalBytes > 0) {
            progressBar.setIndeterminate(false);
            progressBar.setMax(totalBytes);
            progressBar.setProgress(bytes);
        } else {
            progressBar.setIndeterminate(true);
        }
    }
}
