package com.belrazo.meetsdk.screenshare;

import com.belrazo.meetsdk.fileshare.MxAnnotationToolProvider;

/**
 * Draws annotations on a screen share view with the chosen tool, colour and width; the screen
 * share view gives one to the provider while it is shown (MxScreenShareProvider.setAnnotator).
 */
public interface IMxScreenShareAnnotator {

    void start();

    void setColor(int color);

    void setType(MxAnnotationToolProvider.MxAnnotationType type);

    void setStrokeWidth(float strokeWidth);

    void undo();

    void redo();

    void cancel();

    void stop();
}
