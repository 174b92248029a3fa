/*
 * Keeps one shared instance holding two LIFO stacks of UndoableAction. pushUndo records an edit,
 * undo moves the top action to the redo stack and asks its layer to restore the old element or
 * elements, and redo moves it back and reapplies the new ones. After each stack change the page
 * control, if one is set, is told whether undo and redo are now possible. idMap rewrites element
 * ids stored in the actions of both stacks.
 */
package com.belrazo.binder.ui.annotation.pageview.undo;

import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public class UndoRedoManager {

    private static UndoRedoManager instance;

    static {
        // Built eagerly in the static initializer, so getInstance never returns null and needs no
        // locking.
        instance = new UndoRedoManager();
    }

    public static UndoRedoManager getInstance() {
        return instance;
    }

    // True while an undo or redo is being applied
    public boolean mIsUndoRedoAction = false;
    private IPageControl pageControl;

    private UndoRedoManager() {

    }

    private Deque<UndoableAction> undoStack = new ArrayDeque<UndoableAction>();
    private Deque<UndoableAction> redoStack = new ArrayDeque<UndoableAction>();

    /**
     * Does nothing until setPageControl has been called; setPageControl itself does not refresh
     * the buttons, so they change on the next push, undo, redo or reset.
     */
    private void updateUndoRedoState() {
        if (pageControl != null) {
            pageControl.setUndoEnabled(canUndo());
            pageControl.setRedoEnabled(canRedo());
        }
    }

    public IPageControl getPageControl() {
        return pageControl;
    }

    public void setPageControl(IPageControl pageControl) {
        this.pageControl = pageControl;
    }

    public void pushUndo(UndoableAction undoableAction) {
        Log.d("UndoRedoManager", "pushUndo() called with: undoableAction = [" + undoableAction + "]");
        // ArrayDeque.push adds at the head, and peek and pop read the head, so the newest action
        // is always undone first; the redo stack is left untouched here.
        undoStack.push(undoableAction);
        updateUndoRedoState();
    }

    /**
     * Returns null instead of throwing when nothing has been recorded.
     */
    public UndoableAction getLastUndo() {
        if (!undoStack.isEmpty()) {
            return undoStack.peek();
        }
        return null;
    }

    public UndoableAction getLastRedo() {
        if (!redoStack.isEmpty()) {
            return redoStack.peek();
        }
        return null;
    }

    public void undo() {
        mIsUndoRedoAction = true;

        if (!undoStack.isEmpty()) {
            UndoableAction undoableAction = undoStack.pop();
            Log.d("UndoRedoManager", "undo: " + undoableAction);
            // The action is moved to the redo stack before its layer is asked to restore the old
            // state.
            redoStack.push(undoableAction);
            Undoable layer = undoableAction.mLayer;
            SvgElement oldSvgElement = undoableAction.mOldSvgElement;
            // Both the single old element and the old list are passed to the layer when both are
            // set.
            if (oldSvgElement != null) {
                layer.undo(undoableAction.mType, oldSvgElement);
            }
            List<SvgElement> oldSvgElementList = undoableAction.mOldSvgElementList;
            if (oldSvgElementList != null && oldSvgElementList.size() > 0) {
                layer.undo(undoableAction.mType, undoableAction.mOldSvgElementList);
            }
            updateUndoRedoState();
        } else {
            Log.i("UndoRedoManager", "undoStack is empty");
        }
        mIsUndoRedoAction = false;
    }

    public void redo() {
        mIsUndoRedoAction = true;

        if (!redoStack.isEmpty()) {
            UndoableAction undoableAction = redoStack.pop();
            Log.d("UndoRedoManager", "redo: " + undoableAction);
            undoStack.push(undoableAction);
            Undoable layer = undoableAction.mLayer;
            SvgElement newSvgElement = undoableAction.mNewSvgElement;
            // Unlike undo, the new list is used only when there is no single new element.
            if (newSvgElement != null) {
                layer.redo(undoableAction.mType, newSvgElement);
            } else {
                List<SvgElement> newSvgElementList = undoableAction.mNewSvgElementList;
                if (newSvgElementList != null && newSvgElementList.size() > 0) {
                    layer.redo(undoableAction.mType, undoableAction.mNewSvgElementList);
                }
            }
            updateUndoRedoState();
        } else {
            Log.i("UndoRedoManager", "redoStack is empty");
        }
        mIsUndoRedoAction = false;
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public void reset() {
        undoStack.clear();
        redoStack.clear();
        updateUndoRedoState();
    }

    /**
     * For example, idMap("a", "b") gives every stored single old or new element whose id is "a"
     * the id "b", in both stacks; elements held only in the lists are not changed.
     */
    public void idMap(String old, String newId) {
        replaceIdInActions(undoStack.iterator(), old, newId);
        replaceIdInActions(redoStack.iterator(), old, newId);
    }

    private void replaceIdInActions(Iterator<UndoableAction> actionsIterator, String old, String newId) {
        while (actionsIterator.hasNext()) {
            UndoableAction action = actionsIterator.next();
            replaceUniqueId(action.mOldSvgElement, old, newId);
            replaceUniqueId(action.mNewSvgElement, old, newId);
        }
    }

    private void replaceUniqueId(SvgElement element, String old, String newId) {
        // A null old id never matches, and a null element is skipped.
        if (old != null && element != null && old.equals(element.getUniqueId())) {
            element.setUniqueId(newId);
        }
    }
}
