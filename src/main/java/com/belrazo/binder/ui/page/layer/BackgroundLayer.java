/*
 * An ImageView subclass adding nothing: both constructors pass the context, and any attribute set,
 * straight to ImageView.
 */
package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The poster image behind a media page.
 */
public class BackgroundLayer extends ImageView {

    public BackgroundLayer(Context context) {
        super(context);
    }

    public BackgroundLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
