/*
 * Holds the current annotation tool, pen stroke size, pen color and undo/redo flags, and relays
 * changes to two optional listeners. One is an internal OnMxToolEventListener set by init, the
 * other a public OnToolsEventListener set by setOnToolsEventListener. Changing the tool, size or
 * color fires notifyToolChanged to both, and undo/redo flag changes fire their own callbacks.
 * Image, signature, audio bubble and selected-element actions are only forwarded to the internal
 * listener. cleanup drops both listeners while keeping the stored state.
 */
package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.meetsdk.AnnotationToolProvider;

public class AnnotationToolProviderImpl implements MxAnnotationToolProvider {

    /**
     * Starts as None and changes only through setAnnotationType, which setToolType also routes
     * through.
     */
    private MxAnnotationType tool = MxAnnotationType.None;

    private MxAnnotationToolProvider.OnMxToolEventListener toolListener;
    private AnnotationToolProvider.OnToolsEventListener toolsListener;

    //pen properties
    private int strokeSize;
    /**
     * Stroke size and color start at 0 and are only stored and returned by the getters, though
     * setting either still triggers a tool-changed notification.
     */
    private int color;
    /**
     * Both flags start false, so undo() and redo() return false until the host enables them.
     */
    private boolean undoEnabled;
    private boolean redoEnabled;

    /**
     * Sends the internal listener the raw tool and the public listener the converted
     * AnnotationToolType. Only the tool is reported, so a listener reacting to a size or color
     * change must read the getters.
     */
    private void notifyToolChanged() {
        if (toolListener != null) {
            toolListener.onToolChanged(this, tool);
        }

        if (toolsListener != null) {
            toolsListener.onToolTypeChanged(this, toAnnotationToolType(tool));
        }
    }

    /**
     * Maps each listed value to the same-named public type; any other value falls back to None,
     * and a null type makes the switch throw NullPointerException.
     */
    private AnnotationToolProvider.AnnotationToolType toAnnotationToolType(MxAnnotationType type) {
        switch (type) {
            case None:
                return AnnotationToolProvider.AnnotationToolType.None;
            case Handwriting:
                return AnnotationToolProvider.AnnotationToolType.Handwriting;
            case Highlight:
                return AnnotationToolProvider.AnnotationToolType.Highlight;
            case Arrow:
                return AnnotationToolProvider.AnnotationToolType.Arrow;
            case Eraser:
                return AnnotationToolProvider.AnnotationToolType.Eraser;
            case Line:
                return AnnotationToolProvider.AnnotationToolType.Line;
            case RoundRect:
                return AnnotationToolProvider.AnnotationToolType.RoundRect;
            case LaserPointer:
                return AnnotationToolProvider.AnnotationToolType.LaserPointer;
        }
        return AnnotationToolProvider.AnnotationToolType.None;
    }

    @Override
    public MxAnnotationType getTool() {
        return tool;
    }

    @Override
    public int getStrokeSize() {
        return strokeSize;
    }

    @Override
    public int getColor() {
        return color;
    }

    /**
     * Stores the flag before notifying, so a listener calling canUndo sees the new value; the
     * public listener receives the flag, while the internal one gets no argument and must read
     * canUndo and canRedo.
     */
    @Override
    public void setUndoEnable(boolean enable) {
        undoEnabled = enable;

        if (toolsListener != null) {
            toolsListener.onToolUndoChanged(this, enable);
        }

        if (toolListener != null) {
            toolListener.onToolUndoRedoChanged(this);
        }
    }

    @Override
    public void setRedoEnable(boolean enable) {
        redoEnabled = enable;

        if (toolsListener != null) {
            toolsListener.onToolRedoChanged(this, enable);
        }

        if (toolListener != null) {
            toolListener.onToolUndoRedoChanged(this);
        }

    }

    /**
     * This and the following element actions only forward to the internal listener and are
     * silently dropped before init or after cleanup.
     */
    @Override
    public void addImage(String uri) {
        if (toolListener != null) {
            toolListener.onTooImageAdded(uri);
        }
    }

    @Override
    public void saveSignature() {
        if (toolListener != null) {
            toolListener.onSaveSignature();
        }
    }

    @Override
    public void saveAudioBubble(BubbleTagData audioBubble) {
        if (toolListener != null) {
            toolListener.onSaveAudioBubble(audioBubble);
        }
    }

    /**
     * The array is left untouched when no internal listener is set, so it keeps whatever values
     * the caller put in.
     */
    @Override
    public void getLocationOnScreen(int[] outLocation) {
        if (toolListener != null) {
            toolListener.getLocationOnScreen(outLocation);
        }
    }

    @Override
    public void bringSelectedElementToFront() {
        if (toolListener != null) {
            toolListener.onBringSelectedElementToFront();
        }
    }

    @Override
    public void editSelectedElement() {
        if (toolListener != null) {
            toolListener.onEditSelectedElement();
        }
    }

    @Override
    public void deleteSelectedElement() {
        if (toolListener != null) {
            toolListener.onDeleteSelectedElement();
        }
    }

    @Override
    public void doneSelectedElement() {
        if (toolListener != null) {
            toolListener.onDoneSelectedElement();
        }
    }

    @Override
    public void init(MxAnnotationToolProvider.OnMxToolEventListener listener) {
        this.toolListener = listener;

    }

    /**
     * Drops both listeners but keeps tool, pen and undo/redo state, so later setters still store
     * values yet notify no one.
     */
    @Override
    public void cleanup() {
        this.toolListener = null;
        this.toolsListener = null;
    }

    @Override
    public void setAnnotationType(MxAnnotationType type) {
        this.tool = type;
        notifyToolChanged();
    }

    @Override
    public void setOnToolsEventListener(AnnotationToolProvider.OnToolsEventListener listener) {
        this.toolsListener = listener;
    }

    /**
     * Converts through MxAnnotationType.fromAnnotationToolType and then takes the
     * setAnnotationType path, so both listeners hear of the change.
     */
    @Override
    public void setToolType(AnnotationToolProvider.AnnotationToolType tool) {
        setAnnotationType(MxAnnotationType.fromAnnotationToolType(tool));
    }

    @Override
    public void setPenSize(int size) {
        this.strokeSize = size;
        notifyToolChanged();
    }

    @Override
    public void setPenColor(int color) {
        this.color = color;
        notifyToolChanged();
    }

    @Override
    public boolean canUndo() {
        return undoEnabled;
    }

    @Override
    public boolean canRedo() {
        return redoEnabled;
    }

    /**
     * Depends only on the last flag passed to setRedoEnable, not on UndoRedoManager's state. It
     * returns false without touching the page; otherwise the page's AnnotationView redoes, through
     * the internal listener.
     */
    @Override
    public boolean redo() {
        if (!canRedo()) return false;
        if (toolListener != null) {
            toolListener.onRedo();
        }
        return true;
    }

    /**
     * Mirrors redo: returns true whenever the undo flag is set, even if no internal listener was
     * there to carry out the undo.
     */
    @Override
    public boolean undo() {
        if (!canUndo()) return false;
        if (toolListener != null) {
            toolListener.onUndo();
        }
        return true;
    }

}
