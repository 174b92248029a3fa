/*
 * Contract between the pager logic and the screen that shows it: progress display, the full item
 * list, jumping to an item, and change notifications for generic item lists, a single page, or a
 * new order.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public interface CorePagerView {
    void showProgress();
    void hideProgress();
    void setListItems(List<EntityBase> items);
    void jumpTo(EntityBase item);
    <T> void notifyItemsDeleted(List<T> items);
    <T> void notifyItemsCreated(List<T> items);
    <T> void notifyItemsUpdated(List<T> items);
    void notifyPageUpdated(BinderPage page);
    void notifyItemsOrderUpdated();

    /**
     * Callbacks in the other direction, from the pager to its host, covering page selection, an
     * empty pager, file deletion, file updates and sorting.
     */
    interface OnCorePagerListener {
        public void notifyPageSelected(int item);
        public void notifyPagerEmpty();
        public boolean showFileDeleteDialog();
        public void notifyFileUpdated(BinderFile mFile);
        public void sortFiles(List<EntityBase> items);
    }
}
