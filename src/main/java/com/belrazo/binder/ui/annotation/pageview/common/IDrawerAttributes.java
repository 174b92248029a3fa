package com.belrazo.binder.ui.annotation.pageview.common;

/**
 * The drawing settings a new annotation takes.
 */
public interface IDrawerAttributes {
    void setStrokeColor(Integer strokeColor);

    void setStrokeWidth(float strokeWidth);

    void setFillColor(Integer fillColor);

    void setFontSize(float fontSize);
}
