/*
 * Holds a bot's name and resource url in plain fields, and resolves its picture url through the
 * profile interactor's readAppResource. getPictureUrl starts a read on every call that has a
 * non-empty url. It returns the value stored by the latest callback to complete, which is null
 * until one has completed.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import org.apache.commons.lang3.StringUtils;

public class Bot extends EntityBase {
    private String name;
    private String url;
    private String pictureUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureUrl() {
        if (!StringUtils.isEmpty(url)) {
            // The callback only writes pictureUrl. An error leaves the previous value in place.
            MyProfileInteractorImpl.getInstance().readAppResource(url, new Interactor.Callback<String>() {
                @Override
                public void onCompleted(String r) {
                    pictureUrl = r;
                }

                @Override
                public void onError(int errorCode, String error) {
                }
            });
        }
        return pictureUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Bot{");
        sb.append("mName='").append(name).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
