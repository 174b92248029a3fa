/*
 * Draws one pin view per position comment over a page, plus an optional pending pin for a comment
 * being created. Each pin is placed by mapping its page coordinates through the current display
 * matrix. Nothing is drawn until onDisplayMatrixChanged has supplied a matrix. Each matrix change
 * rebuilds the on-screen page rectangle from the size given to setPageSize and redraws every pin
 * on a later frame. Pins of the user's own comments and the pending pin can be dragged within that
 * rectangle; on release the movement is turned back into page units and reported through
 * PositionCommentDragListener, and a tap opens the comment through IPageControl. All pins share
 * the drag state and touch-down fields.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionView;
import com.belrazo.binder.ui.annotation.util.GraphicsUtil;
import com.belrazo.util.Log;

import java.util.List;

public class PositionCommentLayer extends FrameLayout implements ILayer, ILayer.MatrixListener, IPositionCommentLayer {

    private static final String TAG = PositionCommentLayer.class.getSimpleName();
    /**
     * When true, other users' pins get no click listener, and tapping a draggable pin does not
     * open its comment.
     */
    private boolean previewMode = false;
    /**
     * dragState becomes STATE_DRAGGING once a move goes past 2 px; on release it decides whether
     * the gesture was a drag or a tap.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    private int dragState = STATE_IDLE;

    /**
     * Page bounds in view coordinates, found by mapping (0,0,pageWidth,pageHeight) through the
     * matrix; drags are clamped to it, and its height divided by pageHeight gives the
     * view-per-page scale.
     */
    private RectF pageRect = new RectF();
    private Context context;

    private List<BinderPositionComment> comments;
    private IPageControl pageControl;
    /**
     * Pin size in px (40 dp); margins subtract half of it so each pin is centred on its point.
     */
    private int iconSize;

    /**
     * Page coordinates of the comment being created; its pin is drawn only while both are above 0,
     * so 0 means there is none.
     */
    private float pendingX;
    private float pendingY;
    private float pageWidth;
    private float pageHeight;
    /**
     * Maps page coordinates to view coordinates; null until the first onDisplayMatrixChanged, and
     * until then showPositionComments draws nothing.
     */
    private Matrix matrix;
    /**
     * touchDown and dragDelta are in the touched pin's own coordinates, while rawDown holds screen
     * coordinates used to measure the whole move on release.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    private int dragDeltaX = 0;
    private int dragDeltaY = 0;
    private float rawDownX = 0;
    private float rawDownY = 0;

    private PositionCommentDragListener dragListener;

    /**
     * onPositionChanged receives clamped page coordinates for an existing comment; onDragChanged
     * receives the pending pin's new page coordinates.
     */
    public interface PositionCommentDragListener {

        void onPositionChanged(BinderPositionComment comment, float x, float y);

        void onDragChanged(float x, float y);
    }

    public PositionCommentLayer(@NonNull Context context) {
        super(context);
        this.context = context;
        iconSize = GraphicsUtil.dip2px(context, 40);
    }

    @Override
    public boolean scaleTo(float x, float y, float scaleFactor, float totalFactor) {
        return false;
    }

    @Override
    public boolean scrollBy(float x, float y) {
        return false;
    }

    @Override
    public boolean doubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean rotate(int degrees) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(float x, float y) {
        return false;
    }

    @Override
    public void onScaleBegin() {

    }

    @Override
    public void onScaleEnd() {

    }

    /**
     * Must be called before onDisplayMatrixChanged, which uses these values to compute pageRect.
     */
    @Override
    public void setPageSize(float width, float height) {
        pageWidth = width;
        pageHeight = height;
    }

    @Override
    public void onDisplayMatrixChanged(Matrix matrix) {
        this.matrix = matrix;
        // For example, a 600x800 page under scale 1.5 and translate (30,0) gives pageRect
        // (30,0,930,1200).
        matrix.mapRect(pageRect, new RectF(0f, 0f, pageWidth, pageHeight));
        // The rebuild is posted to a later frame and passes refresh=true, so a pending pin
        // survives the redraw.
        post(new Runnable() {

            @Override
            public void run() {
                showPositionComments(comments, true);
            }

        });
    }

    @Override
    public void showPositionComments(List<BinderPositionComment> positionComments) {
        Log.i(TAG, "showPositionComments() called with: positionComments = {}", positionComments);
        // Resetting the pending point drops any pin for a comment being created.
        pendingX = pendingY = 0;
        showPositionComments(positionComments, false);
    }

    public void showPositionComments(List<BinderPositionComment> positionComments, boolean refresh) {
        comments = positionComments;
        // The list is kept even without a matrix, so the next onDisplayMatrixChanged draws it.
        if (matrix == null)
            return;
        // All pins are rebuilt from scratch, so positions set by view.layout during a drag are
        // replaced by the model's coordinates.
        this.removeAllViews();
        if (comments != null) {
            for (final BinderPositionComment pc : comments) {
                int pcX = pc.getX();
                int pcY = pc.getY();
                float[] positionInPage = new float[] { pcX, pcY };
                matrix.mapPoints(positionInPage);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                // With iconSize 120 px and a mapped point (300,450), the margins are (240,390),
                // which centres the pin on the point.
                lp.leftMargin = (int) (positionInPage[0] - iconSize / 2);
                lp.topMargin = (int) (positionInPage[1] - iconSize / 2);
                lp.gravity = Gravity.TOP | Gravity.LEFT;

                final View view = new PositionView(getContext(), pc.getPagePosition());
                // Own comments get the drag listener, which also handles taps. Others open on
                // click unless in preview mode, where they get no listener.
                if (pc.getCommenter().isMyself()) {
                    view.setOnTouchListener(new DragTouchListener(pc, view, false));
                } else if (!previewMode) {
                    view.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (pageControl != null) {
                                pageControl.showPositionComment(pc);
                            }
                        }

                    });
                }

                this.addView(view, lp);
            }
        }

        // The pending pin appears only on refresh calls, and only when both pending coordinates
        // are positive.
        if (pendingX > 0 && pendingY > 0 && refresh) {
            float[] positionInPage = new float[] { pendingX, pendingY };
            matrix.mapPoints(positionInPage);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = (int) (positionInPage[0] - iconSize / 2);
            lp.topMargin = (int) (positionInPage[1] - iconSize / 2);
            lp.gravity = Gravity.TOP | Gravity.LEFT;

            final View view = new PositionView(getContext(), 0, false);
            view.setOnTouchListener(new DragTouchListener(null, view, true));
            this.addView(view, lp);
        }

        invalidate();
    }

    @Override
    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
    }

    @Override
    public void showCreatePositionComment(float x, float y) {
        Log.i(TAG, "showCreatePositionComment() called with: x = {}, y = {}", x, y);
        pendingX = x;
        pendingY = y;
        showPositionComments(comments, true);
    }

    @Override
    public void setPreviewMode(boolean preview) {
        this.previewMode = preview;
    }

    /**
     * comment is null for the pending pin, which is marked by creating=true.
     */
    class DragTouchListener implements View.OnTouchListener {

        private BinderPositionComment comment;
        private View view;
        private boolean creating = false;

        public DragTouchListener(@Nullable BinderPositionComment comment, View view, boolean creating) {
            this.comment = comment;
            this.view = view;
            this.creating = creating;
        }

        @Override
        public boolean onTouch(View touchedView, MotionEvent event) {
            int currX = (int) event.getX();
            int currY = (int) event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragState = STATE_IDLE;
                    rawDownX = event.getRawX();
                    rawDownY = event.getRawY();
                    touchDownX = currX;
                    touchDownY = currY;
                    dragDeltaX = 0;
                    dragDeltaY = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The check uses the delta from the previous move, so STATE_DRAGGING is set
                    // one move after the 2 px threshold is passed.
                    if ((Math.abs(dragDeltaX) > 2 || Math.abs(dragDeltaY) > 2)
                            && dragState != STATE_DRAGGING) {
                        dragState = STATE_DRAGGING;
                    }

                    // Stops the parent from intercepting, so page scroll or zoom does not take
                    // over the drag.
                    touchedView.getParent().requestDisallowInterceptTouchEvent(true);

                    dragDeltaX = currX - touchDownX;
                    dragDeltaY = currY - touchDownY;
                    float left = view.getLeft() + dragDeltaX;
                    float top = view.getTop() + dragDeltaY;
                    float right = view.getRight() + dragDeltaX;
                    float bottom = view.getBottom() + dragDeltaY;
                    // Keeps the moved rect inside pageRect; when the pin would lie within one icon
                    // size of the opposite edge, it is pinned there with a width of 40 dp plus 10
                    // px.
                    if (left <= pageRect.left) {
                        left = pageRect.left;
                    }
                    if ((right - GraphicsUtil.dip2px(context, 40)) <= pageRect.left) {
                        left = pageRect.left;
                        right = pageRect.left + GraphicsUtil.dip2px(context, 40) + 10;
                    }
                    if (right >= pageRect.right) {
                        right = pageRect.right;
                    }
                    if (left + GraphicsUtil.dip2px(context, 40) > pageRect.right) {
                        left = pageRect.right - GraphicsUtil.dip2px(context, 40) - 10;
                        right = pageRect.right;
                    }
                    if (top <= pageRect.top) {
                        top = pageRect.top;
                    }
                    if (bottom - GraphicsUtil.dip2px(context, 40) < pageRect.top) {
                        top = pageRect.top;
                        bottom = pageRect.top + GraphicsUtil.dip2px(context, 40) + 10;
                    }
                    if (bottom >= pageRect.bottom) {
                        bottom = pageRect.bottom;
                    }
                    if (top + GraphicsUtil.dip2px(context, 40) >= pageRect.bottom) {
                        top = pageRect.bottom - GraphicsUtil.dip2px(context, 40) - 10;
                        bottom = pageRect.bottom;
                    }
                    // Moves the pin directly without changing its layout params; the next rebuild
                    // places it from the model again.
                    view.layout((int) left, (int) top, (int) right, (int) bottom);
                  
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchedView.getParent().requestDisallowInterceptTouchEvent(false);

                    if (dragState == STATE_DRAGGING) {

                        if (creating) {
                            // Screen movement is divided by the scale pageRect height /
                            // pageHeight; with 1200/800 = 1.5, a 150 px move adds 100 page units.
                            // Both axes use this vertical scale.
                            pendingX = pendingX + (event.getRawX() - rawDownX)
                                    / ((pageRect.bottom - pageRect.top) / pageHeight);
                            pendingY = pendingY + (event.getRawY() - rawDownY)
                                    / ((pageRect.bottom - pageRect.top) / pageHeight);
                            touchedView.getParent().requestDisallowInterceptTouchEvent(false);
                            if (dragListener != null) {
                                dragListener.onDragChanged(pendingX, pendingY);
                            }
                        } else if (comment != null) {
                            int pcX = comment.getX();
                            int pcY = comment.getY();
                            float[] positionInPage = new float[] { pcX, pcY };
                            matrix.mapPoints(positionInPage);

                            //  new X/Y in page units, kept half an icon inside the page
                            float scale = (pageRect.bottom - pageRect.top) / pageHeight;
                            // Half an icon in page units: with iconSize 120 and scale 1.5, min is
                            // 40. With pageWidth 600, newX lies between 40 and 555; e.g. 590
                            // becomes 555.
                            int min = (int) ((iconSize / 2) / scale);
                            int newX = (int) (pcX + (event.getRawX() - rawDownX) / scale);
                            int newY = (int) (pcY + (event.getRawY() - rawDownY) / scale);

                            if (newX <= min) {
                                newX = min;
                            }
                            if (newX > pageWidth - min) {
                                newX = (int) (pageWidth - min - 5);
                            }
                            if (newY >= pageHeight - min) {
                                newY = (int) (pageHeight - min) - 5;
                            }
                            if (newY <= min) {
                                newY = min;
                            }
       
                            if (dragListener != null) {
                                dragListener.onPositionChanged(comment, newX, newY);
                            }
                        }

                        dragState = STATE_IDLE;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (!previewMode) {
                            if (null != pageControl) {
                                pageControl.showPositionComment(comment);
                            }
                        }
                    }
                    break;
            }
            // Every event is consumed, so taps on draggable pins are handled only through the
            // ACTION_UP branch above.
            return true;
        }
    }

    public void setPositionCommentDragListener(PositionCommentDragListener listener) {
        this.dragListener = listener;
    }
}
