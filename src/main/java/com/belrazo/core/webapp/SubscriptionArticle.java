package com.belrazo.core.webapp;

import com.belrazo.binder.model.entity.BinderFeed;

/**
 * One article of a subscription app: a feed of the app's binder.
 */
public class SubscriptionArticle {
    private final BinderFeed feed;

    SubscriptionArticle(BinderFeed feed) {
        this.feed = feed;
    }

    public long getTimestamp() {
        return feed.getTimestamp();
    }
}
