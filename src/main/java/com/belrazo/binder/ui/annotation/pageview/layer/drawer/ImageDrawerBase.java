/*
 * Places, selects, drags, scales and rotates one image element on the page. addImage sizes a new
 * element from the file's pixel dimensions and centres it on the last tap point. Touch handling
 * then decides, gesture by gesture, whether to select, drag, finish or add an image, using
 * isActive to remember whether the gesture started on the current image. Subclasses supply the
 * element type through newSvgElementInstance and decide what adding an image means through
 * addNewImage. A scale or rotation that would push the image off the canvas is reversed.
 */
package com.belrazo.binder.ui.annotation.pageview.layer.drawer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.am.svg.SvgElement;
import com.am.svg.SvgImageElement;

import org.apache.commons.io.FilenameUtils;

public abstract class ImageDrawerBase<T extends SvgImageElement> extends DrawerBase<T> {
    /**
     * (-1, -1) means no drag point has been recorded; moves are ignored until a down inside the
     * image stores a real point.
     */
    private PointF lastDragPoint = new PointF(-1, -1);
    /**
     * (0, 0) is treated as unset, which makes addImage centre the image in the drawable area.
     */
    private PointF tapPoint = new PointF();
    private boolean isActive = false;

    @Override
    public void drawSelectedSvgElement(SvgElement element) {
        super.drawSelectedSvgElement(element);
        // The adopted element is marked active, just as a down inside it would mark it.
        isActive = true;
    }

    @Override
    public TouchResult onTouchEvent(MotionEvent event) {
        // Only mIsHandled is reset here; the other flags keep their previous values unless a
        // branch below sets them.
        mTouchResult.mIsHandled = false;
        switch (event.getAction()) {
            case ACTION_DOWN:
                // A down inside the current image makes it active and records the drag start; a
                // down anywhere else deactivates it.
                if (mSvgElement != null && ((SvgImageElement)mSvgElement).getBounds().contains(event.getX(), event.getY())) {
                    //use caching
                    ((SvgImageElement)mSvgElement).setCacheLargeResourceForRedraw(true);
                    isActive = true;
                    mTouchResult.mIsShowSelectContextMenu = true;
                    drawRequired();
                    mapPoint(lastDragPoint, event);
                }
                else {
                    isActive = false;
                    mTouchResult.mIsShowSelectContextMenu = false;
                }
                break;
            case ACTION_UP:
                // Releasing outside the current image ends its edit through the draw callback.
                if (mSvgElement != null && !((SvgImageElement)mSvgElement).getBounds().contains(event.getX(), event.getY())) {
                    mDrawCallback.onDrawFinished();
                }
                // A release inside the drawable area that did not start on the active image is
                // stored as the tap point and passed to the select callback.
                if (isPointValid(event) && !isActive) {
                    tapPoint.x = event.getX();
                    tapPoint.y = event.getY();
                    mSelectCallback.selectElementByXY(event.getX(), event.getY());
                }
                // With no image, or on a release outside an inactive one, a new image is
                // requested; for example, a first tap with nothing selected goes straight to
                // addNewImage.
                if (mSvgElement == null ||
                        (!((SvgImageElement)mSvgElement).getBounds().contains(event.getX(), event.getY()) && !isActive)) {
                    addNewImage();
                }
                if (mSvgElement != null) {
                    mTouchResult.mIsShowSelectContextMenu = true;
                }
                break;
            case ACTION_MOVE:
                // Dragging follows a single pointer only. Each move translates the image by the
                // delta since the last point and then stores the new point, so a move from
                // (100,100) to (110,95) shifts the image by (10,-5).
                if (isActive && event.getPointerCount() == 1 && lastDragPoint.x != -1) {
                    ((SvgImageElement)mSvgElement).translateWithLimit(
                            event.getX() - lastDragPoint.x,
                            event.getY() - lastDragPoint.y);
                    mapPoint(lastDragPoint, event);
                    mTouchResult.mIsShowSelectContextMenu = false;
                    drawRequired();
                }
                break;
            default:
                break;
        }
        return mTouchResult;
    }

    protected abstract T newSvgElementInstance();

    protected abstract void addNewImage();
    @Override
    public void draw(Canvas canvas) {
        if (mSvgElement != null) {
            ((SvgImageElement)mSvgElement).drawSelected(canvas);
        }
    }

    @Override
    public boolean isSupportGestureDetect() {
        // Gestures are claimed only while an image exists.
        return (mSvgElement != null);
    }

    @Override
    public boolean scrollBy(float x, float y) {
        return (mSvgElement != null);
    }

    public void addImage(String filePath) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        int imageHeight = opts.outHeight;
        int imageWidth = opts.outWidth;
        float vSpceLimit = mDrawableRectF.width();
        float hSpceLimit = mDrawableRectF.height() / 4f;
        // Fits the image inside a quarter of the drawable width and a quarter of its height while
        // keeping its aspect ratio; an 800x1200 area and a 400x300 image give min(300/300,
        // 200/400) = 0.5, so the image renders at 200x150.
        float imageZoom = Math.min(hSpceLimit/imageHeight, vSpceLimit /4f /imageWidth);
        float imageRenderWidth = imageWidth * imageZoom;
        float imageRenderHeight = imageHeight * imageZoom;

        mSvgElement = newSvgElementInstance();
        initSvgElement(mSvgElement);

        // Without a tap point the image is centred in the drawable area; x and y are then offset
        // by half the rendered size, so the image's centre sits on the point.
        if (tapPoint.x == 0 && tapPoint.y == 0) {
            tapPoint.x = (mDrawableRectF.left + mDrawableRectF.right)/2;
            tapPoint.y = (mDrawableRectF.top + mDrawableRectF.bottom)/2;
        }

        ((SvgImageElement)mSvgElement).setX(tapPoint.x - imageRenderWidth/2);
        ((SvgImageElement)mSvgElement).setY(tapPoint.y - imageRenderHeight/2);
        ((SvgImageElement)mSvgElement).setWidth(imageRenderWidth);
        ((SvgImageElement)mSvgElement).setHeight(imageRenderHeight);
        ((SvgImageElement)mSvgElement).setLocalLink(filePath);
        ((SvgImageElement)mSvgElement).setHref(FilenameUtils.getName(filePath));
        ((SvgImageElement)mSvgElement).setCacheLargeResourceForRedraw(true);
        // The new image is active and shows the context menu, as though it had just been tapped.
        isActive = true;
        mTouchResult.mIsShowSelectContextMenu = true;
    }

    @Override
    public boolean scaleTo(float focusX, float focusY, float spanX, float spanY) {
        ((SvgImageElement)mSvgElement).scaleWithFixedCenter(spanY);
        // The scale is reverted with the reciprocal factor when the result leaves the canvas, so a
        // 1.25 step is undone with 0.8; true is returned either way, so the gesture counts as
        // consumed.
        if (!((SvgImageElement)mSvgElement).isInCanvas()) {
            ((SvgImageElement)mSvgElement).scaleWithFixedCenter(1f/spanY);
        }
        return true;
    }

    @Override
    public boolean rotate(int rotationDegrees) {
        ((SvgImageElement)mSvgElement).rotate(rotationDegrees);
        // In the same way, a rotation that leaves the canvas is reversed by rotating the same
        // amount back.
        if (!((SvgImageElement)mSvgElement).isInCanvas()) {
            ((SvgImageElement)mSvgElement).rotate(0-rotationDegrees);
        }
        return true;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
