/*
 * Binder object whose board id is read once from the board_id property and then memoised, while
 * the thumbnail sequence is read fresh on each call.
 */
package com.belrazo.binder.model.entity;

import java.util.concurrent.atomic.AtomicReference;

public class InnerBinder extends BinderObject {

    private AtomicReference<String> binderIdCache = new AtomicReference<String>();

    public InnerBinder() {
        super();
    }

    public String getBinderId() {
        // Only a non-null result is kept, so a null read is retried on the next call. This memo is
        // separate from EntityBase's property cache and survives setCacheEnabled.
        if (binderIdCache.get() == null) {
            binderIdCache.set(super.getProperty("board_id"));
        }

        return binderIdCache.get();
    }

    public long getThumbnailSequence() {
        return super.getPropertyLongValue("thumbnail");
    }
}
