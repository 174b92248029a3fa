/*
 * Holds one step of undo history as plain public fields. Each constructor fills either the
 * single-element pair or the list pair and leaves the other pair null, so whoever reads a step
 * checks which pair is set to know which form it takes.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

import com.am.svg.SvgElement;

import java.util.List;

/**
 * One step of the undo history: the layer it belongs to, its type (see Undoable) and the
 * element, or elements, before and after it.
 */
public class UndoableAction {
    public Undoable mLayer;
    public int mType;
    public SvgElement mOldSvgElement;
    public SvgElement mNewSvgElement;
    public List<SvgElement> mOldSvgElementList;
    public List<SvgElement> mNewSvgElementList;

    public UndoableAction(Undoable layer, int type, SvgElement oldSvgElement, SvgElement newSvgElement) {
        mLayer = layer;
        mType = type;
        mOldSvgElement = oldSvgElement;
        mNewSvgElement = newSvgElement;
    }

    public UndoableAction(Undoable layer, int type, List<SvgElement> oldSvgElements, List<SvgElement> newSvgElements) {
        mLayer = layer;
        mType = type;
        mOldSvgElementList = oldSvgElements;
        mNewSvgElementList = newSvgElements;
    }

    @Override
    public String toString() {
        // An action built from lists has a null mOldSvgElement and mNewSvgElement, so the lists
        // are printed in their place.
        return "UndoableAction{type=" + mType + ", layer=" + mLayer.getClass().getSimpleName()
                + ", old=" + (mOldSvgElement != null ? mOldSvgElement : mOldSvgElementList)
                + ", new=" + (mNewSvgElement != null ? mNewSvgElement : mNewSvgElementList) + "}";
    }
}
