package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import com.am.svg.SvgSignatureElement;

import java.io.File;

/**
 * Signatures: a tap on an empty spot places the user's saved signature there, or asks for one
 * to be drawn when there is none yet.
 */
public class SignatureDrawer extends ImageDrawerBase<SvgSignatureElement> {

    @Override
    protected SvgSignatureElement newSvgElementInstance() {
        return new SvgSignatureElement();
    }

    @Override
    protected void addNewImage() {
        String path = mPageControl.getSignaturePath();
        if (path != null && new File(path).exists()) {
            addImage(path);
        } else {
            mPageControl.editSignature();
        }
    }
}
