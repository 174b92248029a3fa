/*
 * Runnable posted by AnnotationModelCallback.createElement that deletes one SVG element, by id,
 * from the container's annotation view.
 */
package com.belrazo.meetsdk.screenshare;

class DeleteSvgTask implements Runnable {
    final AnnotationModelCallback owner;
    final String elementId;

    DeleteSvgTask(AnnotationModelCallback callback, String id) {
        owner = callback;
        elementId = id;
    }
    @Override
    public void run() {
        owner.view.annotationView.deleteSvg(elementId);
    }
}
