package com.belrazo.binder.ui.page;

import android.content.Context;

/**
 * Builds the container that shows a page of the given type; null when it shows none.
 */
public abstract class AbsPageContainerFactory {

    public abstract PageContainer create(Context context, int pageType);
}
