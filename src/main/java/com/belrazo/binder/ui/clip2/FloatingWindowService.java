package com.belrazo.binder.ui.clip2;

import android.view.View;

public class FloatingWindowService {

    public interface OnFloatingWindowListener {
        /**
         * @param view   the maximize button
         * @param facing the facing of the camera shown in the window
         */
        void onFloatingWindowMaximized(View view, int facing);
    }
}
