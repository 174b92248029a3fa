/*
 * Converts dp to pixels with the screen density.
 */
package com.belrazo.binder.ui.annotation.util;

import android.content.Context;

public class GraphicsUtil {

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before truncating rounds: 25 dp at density 1.5 gives 37.5, then 38.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
