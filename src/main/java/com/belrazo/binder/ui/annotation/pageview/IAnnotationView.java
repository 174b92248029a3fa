/*
 * Declares the contract for a page annotation view. Callers set the page size and a background
 * from a path, stream or bitmap, then start annotating with a shape tool and stop it later. While
 * annotating they forward touch events, act on the selected element, and undo or redo. It extends
 * IDrawerAttributes and nests two callback interfaces, one for erased points and one for matrix
 * changes.
 */
package com.belrazo.binder.ui.annotation.pageview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.annotation.model.TextTagData;
import com.belrazo.binder.ui.annotation.pageview.common.IDrawerAttributes;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;

import java.io.InputStream;
import java.util.List;

public interface IAnnotationView extends IDrawerAttributes {

    void setPageSize(float w, float h);

    void setColor(int color);

    void showBackground(String imgPath);

    /**
     * The path, stream and bitmap overloads let callers supply a background in whatever form they
     * hold it.
     */
    void showBackground(String imgPath, int padding_w, boolean fitX, boolean fitY);

    void showBackground(InputStream imgInputStream);

    void showBackground(Bitmap bitmap);

    void showBackground(Bitmap bitmap, boolean fitX);

    void showBackground(Bitmap bitmap, int padding_w, boolean fitX);

    void addSvg(String url, int rev, String text);

    void deleteSvg(String id);

    /**
     * Entry point of IAnnotationView
     */
    void startAnnotationWithShapeDrawTool(ShapeDrawStyle shapeDrawStyle);

    void stopAnnotation(boolean clear);

    void setShapeDrawTool(ShapeDrawStyle shapeDrawStyle);

    void editSelectedElement();

    void bringSelectedElementToFront();

    void deleteSelectedElement();

    void doneSelectedElement();

    /**
     * The callback is typed on Void, so it signals completion only and carries no result value.
     */
    void doneSelectedElement(Interactor.Callback<Void> callback);

    void setPageControl(IPageControl pageControl);

    void setModelCallback(ModelCallback modelCallback);

    void undo();

    void redo();

    void addImage(String imagePth);

    void onSignatureSaved(String json);

    void onAudioBubbleSaved(BubbleTagData data);

    void setTextTagData(TextTagData data);

    void doneEditText();

    boolean isEditMode();

    boolean isScaled();

    void idMap(String id, String eraseId);

    /**
     * The boolean result lets the caller learn whether the view handled the event.
     */
    boolean handleTouchEvent(MotionEvent event);

    void setPrimary(boolean isMasterView);

    void mapPoint(float[] src, boolean scaled);

    /**
     * The size comes back as an int array rather than a dedicated type.
     */
    int[] getBitmapSizeForPDFRender();

    void addSignField(int initialColor, int textColor, int backgroundColorUnselected, int backgroundColorSelected, int borderColor);

    boolean isElementSelected();

    String getCurrentElementId();

    void selectElementById(String elementId);

    void loadResourceForElement(String elementId);

    void resetSuppMatrix();

    void invalidateSvgLayer();

    /**
     * The erased point's position is passed as two float coordinates.
     */
    interface EraseCallback {
        void onPointErased(float pointX, float pointY);
    }

    /**
     * The changed android.graphics.Matrix is handed to the listener.
     */
    interface MatrixChangedCallback {
        void onMatrixChanged(Matrix matrix);
    }

    void showPositionComments(List<BinderPositionComment> comments);
    /**
     * Takes a single point as two float coordinates.
     */
    void showCreatePositionComment(float pointX, float pointY);
}
