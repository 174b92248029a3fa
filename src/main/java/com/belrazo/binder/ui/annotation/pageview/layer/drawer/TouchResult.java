package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.Rect;

/**
 * What a drawer made of a touch event: whether it used it, whether the layer must redraw (only
 * the dirty rect when one is given) and whether the selection menu should show.
 */
public class TouchResult {
    public boolean mIsHandled;
    public boolean mIsDrawRequired;
    public boolean mIsShowSelectContextMenu;
    public Rect mDirtyRect;
}
