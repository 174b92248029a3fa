package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import android.graphics.PointF;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgSignCheckboxElement;
import com.am.svg.SvgSignDateElement;
import com.am.svg.SvgSignInitialsElement;
import com.am.svg.SvgSignSignatureElement;
import com.am.svg.SvgSignTextElement;
import com.belrazo.binder.ui.page.sign.SignUtils;

import java.io.File;

/**
 * The fields of a sign request: signature (60), initials (70), date (80), text (90) and
 * checkbox (100). addSignField places a field of the chosen type; the field being edited can be
 * moved and resized. A tap on an empty spot selects the field under it, and setResourcePath
 * fills a signature or initials field with an image.
 */
public class SignDrawer extends SimpleShapeDrawerBase<SvgElement> {
    /**
     * The default size of a field at scale 1, and the smallest it can be resized to.
     */
    public static final float SIGN_WIDTH = 150f;
    public static final float SIGN_HEIGHT = 50f;

    @Override
    protected void onTap(float x, float y) {
        mSelectCallback.selectElementByXY(x, y);
    }

    @Override
    public void addSignField(int left, int top, int width, int height) {
        SvgElement field;
        switch (mSignFieldType) {
            case 60:
                field = new SvgSignSignatureElement();
                break;
            case 70:
                field = new SvgSignInitialsElement();
                break;
            case 80:
                field = new SvgSignDateElement();
                break;
            case 90:
                field = new SvgSignTextElement();
                break;
            case 100:
                field = new SvgSignCheckboxElement();
                break;
            default:
                return;
        }
        if (field instanceof SvgImageElement) {
            SvgImageElement image = (SvgImageElement) field;
            image.setX(left);
            image.setY(top);
            image.setWidth(width);
            image.setHeight(height);
            image.setCenterPt(new PointF(left + width / 2f, top + height / 2f));
            if (field instanceof SvgSignCheckboxElement) {
                ((SvgSignCheckboxElement) field).setChecked(false);
            }
        } else {
            SVGTextareaElement text = (SVGTextareaElement) field;
            initSvgElement(text);
            text.setX(left);
            text.setY(top);
            text.setWidth(width);
            text.setHeight(height);
            text.setContents("");
        }
        field.generateSvgSignElement();
        field.generatePath();
        if (mSvgElement != null && mDrawCallback != null) {
            mDrawCallback.onDrawFinished();
        }
        mSvgElement = field;
        drawRequired();
    }

    /**
     * Puts the image at path into the signature or initials field being edited.
     */
    public void setResourcePath(String path) {
        if (mSvgElement instanceof SvgImageElement) {
            SvgImageElement image = (SvgImageElement) mSvgElement;
            image.setLocalLink(path);
            image.setHref(SignUtils.getNameForServer(new File(path).getName()));
            image.generatePath();
        }
    }

    @Override
    public boolean isSupportStokeSetting() {
        return false;
    }
}
