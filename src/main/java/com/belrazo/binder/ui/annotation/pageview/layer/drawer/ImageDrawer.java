package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgImageElement;

/**
 * Images: a tap on an empty spot asks the page control to pick an image, which then arrives
 * through addImage.
 */
public class ImageDrawer extends ImageDrawerBase<SvgImageElement> {

    @Override
    protected SvgImageElement newSvgElementInstance() {
        return new SvgImageElement();
    }

    @Override
    protected void addNewImage() {
        mPageControl.pickImage();
    }
}
