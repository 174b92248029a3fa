/*
 * Holds the shared state of an element drawn on a page and written out as SVG. That state covers
 * selection, animation step, hidden, locked and pinned flags, undo type and group, and the linked
 * page element. Subclasses supply the SVG tag, style attributes, bounds, translation and
 * handle-drag resizing. Hit testing is built on the subclass bounds. Attaching a page element
 * starts resource loading only when hasResource reports true.
 */
package com.am.svg;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belrazo.binder.model.entity.BinderPageElement;

import java.util.ArrayList;

public abstract class PageSVGElement implements Cloneable {
    public enum UndoType {
        kUndoTypeNone,
        kUndoTypeAdded,
        kUndoTypeRemoved,
        kUndoTypeUpdate
    }

    public enum DetailTouchPhase {
        TouchNoneEffectHandle,
        TouchUpperLeftHandle,
        TouchUpperMiddleHandle,
        TouchUpperRightHandle,
        TouchMiddleLeftHandle,
        TouchMiddleRightHandle,
        TouchLowerLeftHandle,
        TouchLowerMiddleHandle,
        TouchLowerRightHandle,
        TouchInsideHandle,
        TouchCloseHandle,
        TouchPointAdjustHandle,
    }

    private boolean selected = false;
    private int animationStep = 0;
    private boolean hidden = false;
    private boolean locked = false;
    private boolean pinned = false;
    private UndoType undoType;

    protected BinderPageElement mPageElement = null;
    private boolean resourceUpdated = false;
    private int undoGroup;


    /**
     * Copies the flags, undo data and page element from another element. The page element
     * reference is shared, not duplicated, and resourceUpdated keeps this element's own value.
     */
    public void copyWithElement(PageSVGElement element) {
        selected = element.selected;
        animationStep = element.animationStep;
        hidden = element.hidden;
        locked = element.locked;
        pinned = element.pinned;
        undoType = element.undoType;

        mPageElement = element.mPageElement;

        undoGroup = element.undoGroup;
    }

    public boolean isBackgroundSVG(){
        return false;
    }

    public abstract String tagGenerate();
    public abstract String svgAttributes();
    public abstract RectF getBounds();
    public abstract void translate(float dx, float dy);
    public abstract void dragAdjustByOffset(RectF currentRect, float dx, float dy, DetailTouchPhase mTouchCursorPosit);

    /**
     * By default an element reports no resources and every resource hook returns false. A subclass
     * that holds resources must override these for setPageElement to load anything.
     */
    public boolean hasResource() {
        return false;
    }

    public boolean getResources(ArrayList<String> pageElementIds,ArrayList<String> pageElementDetailIds){
        return false;
    }

    public boolean checkResourceAvailableFromSDK(String pageId) {
        return false;
    }

    public boolean loadResources(BinderPageElement pageElement) {
        return false;
    }

    /**
     * Tests the point against the rectangle from getBounds, so a point inside the rectangle counts
     * even where nothing is drawn. A null point always returns false.
     */
    public boolean containsPoint(PointF pointF){
        if (pointF == null)
            return false;
        else {
            RectF bounds = getBounds();
            return bounds.contains(pointF.x, pointF.y);
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getAnimationStep() {
        return animationStep;
    }

    public void setAnimationStep(int animationStep) {
        this.animationStep = animationStep;
    }

    /**
     * Increments the stored step. getAndAddAnimationStep below only returns the next value and
     * leaves the stored step as it is.
     */
    public void setAndAddAnimationStep() {
        this.animationStep++;
    }

    public int getAndAddAnimationStep(){
        return this.animationStep + 1;
    }

    public UndoType getUndoType() {
        return undoType;
    }

    public void setUndoType(UndoType undoType) {
        this.undoType = undoType;
    }

    public BinderPageElement getPageElement() {
        return mPageElement;
    }

    /**
     * Resource loading runs only when the new element is non-null and hasResource returns true.
     * With the base defaults, this only stores the reference.
     */
    public void setPageElement(BinderPageElement pageElement) {
        mPageElement = pageElement;
        if (mPageElement != null && hasResource()) {
            loadResources(mPageElement);
        }
    }

    public boolean isResourceUpdated() {
        return resourceUpdated;
    }

    public void setResourceUpdated(boolean resourceUpdated) {
        this.resourceUpdated = resourceUpdated;
    }

    public int getUndoGroup() {
        return undoGroup;
    }

    public void setUndoGroup(int undoGroup) {
        this.undoGroup = undoGroup;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Object.clone makes a shallow field copy, so the clone shares the same page element object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
