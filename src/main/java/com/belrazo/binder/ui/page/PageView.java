package com.belrazo.binder.ui.page;

/**
 * What every page view shows while its content downloads, and the downloaded background.
 */
public interface PageView {

    void showProgress();

    void hideProgress();

    void setProgress(int bytes, int totalBytes);

    void showBackground(String path);
}
