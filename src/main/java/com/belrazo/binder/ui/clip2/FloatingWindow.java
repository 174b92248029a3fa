/*
 * Shows a camera preview in a small overlay window on top of other apps, using WindowManager. The
 * window is sized from the screen, dragging it moves it with the finger, and its maximise button
 * reports the current camera facing to the listener. show starts the camera and adds the view;
 * hide stops the camera and removes the view. The attached flag makes repeated show or hide calls
 * do nothing.
 */
package com.belrazo.binder.ui.clip2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.google.android.cameraview.CameraView;
import com.belrazo.core.R;
import com.belrazo.util.Log;

public class FloatingWindow implements View.OnTouchListener, View.OnClickListener {

    /**
     * These are static, so each new instance overwrites them for all instances.
     */
    private static int initialWidth = 200;
    private static int initialHeight = 267;

    private Context context;
    private View rootView;

    private boolean attached;

    private final WindowManager.LayoutParams layoutParams;
    private final Point screenSize = new Point();
    private final WindowManager windowManager;
    private final CameraView cameraView;
    private int statusBarHeight;

    private int touchDownX;
    private int touchDownY;
    private int touchRawX;
    private int touchRawY;
    private final ImageButton maxButton;

    private int offset;

    private FloatingWindowService.OnFloatingWindowListener listener;
    private CameraView.Callback cameraCallback = new CameraView.Callback() {
        @Override
        public void onCameraOpened(CameraView cameraView) {
        }

        @Override
        public void onCameraClosed(CameraView cameraView) {
        }

        @Override
        public void onPictureTaken(CameraView cameraView, byte[] data) {
        }
    };

    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);

        // For example, a 1080x1920 screen gives minSize 360, so the window is 240 wide and 360
        // high, an aspect ratio of 2:3.
        int minSize = Math.min(screenSize.x, screenSize.y) / 3;
        initialWidth = minSize * 2 / 3;
        initialHeight = minSize;
        Log.i("FloatingWindow", "FloatingWindow: INITIAL_WIDTH={}, INITIAL_HEIGHT={}", initialWidth, initialHeight);

        layoutParams = createLayoutParams(initialWidth, initialHeight);
        rootView = LayoutInflater.from(this.context).inflate(R.layout.layout_camera_view, null);
        cameraView = (CameraView) rootView.findViewById(R.id.camera);
        cameraView.setOnTouchListener(this);
        if (cameraView != null) {
            cameraView.addCallback(cameraCallback);
        }
        maxButton = (ImageButton) rootView.findViewById(R.id.btn_max);
        maxButton.setOnClickListener(this);
        // 13 dp converted to pixels and rounded; at density 2.0 this gives (int) 26.5 = 26.
        offset = (int) (context.getResources().getDisplayMetrics().density * 13f + 0.5f);
    }

    private static WindowManager.LayoutParams createLayoutParams(int width, int height) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = width;
        params.height = height;
        // From Android O on, an overlay window must use TYPE_APPLICATION_OVERLAY; earlier versions
        // use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // With NOT_TOUCH_MODAL, touches outside the window go to the windows behind it; with
        // NOT_FOCUSABLE, the window never takes key input.
        params.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.RGBA_8888;
        // The window starts at the top-right corner, 100 px down.
        params.gravity = Gravity.END | Gravity.TOP;
        params.y = 100;
        return params;
    }

    private void updatePosition() {
        // On the first drag the anchor switches to left/top, so x is measured from the left edge
        // from then on.
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The touch point inside the view is subtracted so the grabbed spot stays under the
        // finger. For example, rawX 500, downX 40 and offset 26 give x 434; y also subtracts the
        // status bar height set through setStatusBarHeight.
        layoutParams.x = touchRawX - touchDownX - offset;
        layoutParams.y = touchRawY - touchDownY - offset - statusBarHeight;
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_max && listener != null) {
            listener.onFloatingWindowMaximized(v, cameraView.getFacing());
        }
    }

    public void show(int cameraId) {
        Log.i("FloatingWindow", "show: cameraId={}, mIsAttached={}", cameraId, attached);
        if (!attached) {
            // The facing is set before start, so the camera opens on the requested side.
            if (cameraView != null) {
                cameraView.setFacing(cameraId);
                if (!cameraView.isCameraOpened()) {
                    cameraView.start();
                }
            }
            windowManager.addView(rootView, layoutParams);
            windowManager.updateViewLayout(rootView, layoutParams);
            attached = true;
        }
    }

    public void hide() {
        Log.i("FloatingWindow", "hide: mIsAttached={}", attached);
        if (attached) {
            if (cameraView != null) {
                // The camera callback is removed here and added only in the constructor.
                cameraView.stop();
                cameraView.removeCallback(cameraCallback);
            }
            windowManager.removeView(rootView);
            attached = false;
        }
    }

    public void setOnFloatingWindowListener(FloatingWindowService.OnFloatingWindowListener listener) {
        this.listener = listener;
    }

    public int getFacing() {
        if (cameraView != null) {
            return cameraView.getFacing();
        }
        // Returns -1 when the layout has no camera view.
        return -1;
    }

    public void setFacing(int facing) {
        Log.i("FloatingWindow", "setFacing: facing={}", facing);
        if (cameraView != null) {
            cameraView.setFacing(facing);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        windowManager.getDefaultDisplay().getSize(screenSize);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The raw coordinates are read on every event, before the switch, so updatePosition always
        // uses the latest finger position.
        touchRawX = (int) event.getRawX();
        touchRawY = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getX();
                touchDownY = (int) event.getY();
                break;
            case MotionEvent.ACTION_UP:
                updatePosition();
                break;
            case MotionEvent.ACTION_MOVE:
                updatePosition();
                break;
        }
        // Every event is consumed, so the camera view does no touch handling of its own.
        return true;
    }

    public boolean isCameraOpened() {
        return cameraView != null && cameraView.isCameraOpened();
    }

    public CameraView getCameraView() {
        return cameraView;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }
}
