package com.belrazo.binder.ui.page.location;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.page.PageContainer;

/**
 * Base of the containers that show a location (map) page.
 */
public abstract class AbsLocationPageContainer extends PageContainer {

    public AbsLocationPageContainer(Context context) {
        super(context);
    }

    public AbsLocationPageContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
