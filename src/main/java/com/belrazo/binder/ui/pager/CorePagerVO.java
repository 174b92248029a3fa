package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;

public class CorePagerVO {
    private EntityBase openedPage;
    private BinderObject binder;
    private BinderFolder openedFolder;
    private BinderFlow flow;
    private BinderTodo todo;
    private BinderTransaction transaction;

    /**
     * sortType starts at -1 and sortOrdering at 0, so a caller can tell "no sort type set yet"
     * apart from any non-negative type passed to setSortType.
     */
    private int sortType = -1, sortOrdering;

    public EntityBase getOpenedPage() {
        return openedPage;
    }

    public void setOpenedPage(EntityBase openedPage) {
        this.openedPage = openedPage;
    }

    public BinderObject getBinder() {
        return binder;
    }

    public void setBinder(BinderObject mBinder) {
        this.binder = mBinder;
    }

    public BinderFolder getOpenedFolder() {
        return openedFolder;
    }

    public void setOpenedFolder(BinderFolder openedFolder) {
        this.openedFolder = openedFolder;
    }

    public BinderFlow getFlow() {
        return flow;
    }

    public void setFlow(BinderFlow flow) {
        this.flow = flow;
    }

    public BinderTodo getTodo() {
        return todo;
    }

    public void setTodo(BinderTodo todo) {
        this.todo = todo;
    }

    public int getSortType() {
        return sortType;
    }

    public void setSortType(int sortType) {
        this.sortType = sortType;
    }

    public int getSortOrdering() {
        return sortOrdering;
    }

    public void setSortOrdering(int sortOrdering) {
        this.sortOrdering = sortOrdering;
    }

    public BinderTransaction getTransaction() {
        return transaction;
    }

    public void setTransaction(BinderTransaction transaction) {
        this.transaction = transaction;
    }
}
