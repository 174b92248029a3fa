/*
 * Checks, under Robolectric, that showing a FloatingWindow with a facing value adds its layout to
 * the window manager with the camera view inside and opens the camera. It then checks that
 * clicking the maximise button passes the listener that button and the same facing. The listener
 * only appends its arguments to a list, so the test reads them back in order.
 */
package com.belrazo.binder.ui.clip2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.belrazo.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    @Test
    public void showsCameraWindowAndMaximises() {
        Context context = RuntimeEnvironment.getApplication();
        FloatingWindow window = new FloatingWindow(context);
        // Holds the callback's arguments in call order: the clicked view's id first, then the
        // facing.
        final List<Object> maximized = new ArrayList<>();
        window.setOnFloatingWindowListener(new FloatingWindowService.OnFloatingWindowListener() {
            @Override
            public void onFloatingWindowMaximized(View view, int facing) {
                maximized.add(view.getId());
                maximized.add(facing);
            }
        });

        window.show(1);
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf(
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
        // The first view added to the window manager is the floating window's root, where the
        // camera and button are looked up.
        View root = windowManager.getViews().get(0);
        assertSame(window.getCameraView(), root.findViewById(R.id.camera));
        assertTrue(window.isCameraOpened());
        assertEquals(1, window.getFacing());

        // The list is read right after the click with no looper idling, so the asserts rely on the
        // listener being called during performClick.
        root.findViewById(R.id.btn_max).performClick();

        assertEquals(R.id.btn_max, maximized.get(0));
        assertEquals(1, maximized.get(1));
    }
}
