package com.belrazo.binder.ui.annotation.pageview.layer.callback;

import com.belrazo.binder.model.interactor.Interactor;

import java.util.List;

/**
 * The page model behind the annotation view. Elements travel as SVG tags in page coordinates;
 * names and paths list the resources (such as image files) a tag refers to.
 */
public interface ModelCallback {
    void createElement(String elementId, String svgTag, int elementType, List<String> names,
                       List<String> paths, Interactor.Callback<Void> callback);

    void updateElement(String elementId, String svgTag, int elementType, List<String> names,
                       List<String> paths, Interactor.Callback<Void> callback);

    void deleteElement(String elementId, int elementType, Interactor.Callback<Void> callback);

    void getResourcePath(String elementId, String resourceName, Interactor.Callback<String> callback);
}
