/*
 * Holds the global page-container factory. The getter creates a default PageContainerFactory on
 * first use with double-checked locking on a volatile field, and the setter may replace it at any
 * time; setting null restores the default on the next get.
 */
package com.belrazo.binder.ui.page;

public class PageContainerProvider {

    private static volatile AbsPageContainerFactory factory;

    private PageContainerProvider() {
    }

    public static AbsPageContainerFactory getPageContainerFactory() {
        if (factory == null) {
            synchronized (PageContainerProvider.class) {
                if (factory == null) {
                    factory = new PageContainerFactory();
                }
            }
        }
        return factory;
    }

    public static void setPageContainerFactory(AbsPageContainerFactory pageContainerFactory) {
        factory = pageContainerFactory;
    }
}
