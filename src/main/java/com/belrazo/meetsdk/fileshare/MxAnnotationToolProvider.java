package com.belrazo.meetsdk.fileshare;

import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.meetsdk.AnnotationToolProvider;

/**
 * Internal extension of the public AnnotationToolProvider: the full set of tools, the pen state,
 * and the requests the presenting provider carries out on the current page.
 */
public interface MxAnnotationToolProvider extends AnnotationToolProvider {

    /**
     * All the tools the page can draw with; the public AnnotationToolType is a subset.
     */
    enum MxAnnotationType {
        None,
        Handwriting,
        Highlight,
        Arrow,
        Eraser,
        Line,
        RoundRect,
        LaserPointer,
        Select,
        Ellipse,
        Text,
        Image,
        Signature,
        AudioBubble,
        UserPointer;

        /**
         * Same-named tool; a null type maps to None.
         */
        public static MxAnnotationType fromAnnotationToolType(AnnotationToolProvider.AnnotationToolType type) {
            return type == null ? None : valueOf(type.name());
        }
    }

    /**
     * Set through init; the presenting provider applies these to the current page.
     */
    interface OnMxToolEventListener {
        void onToolChanged(MxAnnotationToolProvider toolProvider, MxAnnotationType currentTool);

        void onToolUndoRedoChanged(MxAnnotationToolProvider toolProvider);

        void onTooImageAdded(String path);

        void onSaveSignature();

        void onSaveAudioBubble(BubbleTagData bubbleTagData);

        void getLocationOnScreen(int[] location);

        void onBringSelectedElementToFront();

        void onEditSelectedElement();

        void onDeleteSelectedElement();

        void onDoneSelectedElement();

        void onUndo();

        void onRedo();
    }

    void init(OnMxToolEventListener listener);

    void cleanup();

    MxAnnotationType getTool();

    void setAnnotationType(MxAnnotationType type);

    int getStrokeSize();

    int getColor();

    void setUndoEnable(boolean enable);

    void setRedoEnable(boolean enable);

    void addImage(String uri);

    void saveSignature();

    void saveAudioBubble(BubbleTagData audioBubble);

    void getLocationOnScreen(int[] outLocation);

    void bringSelectedElementToFront();

    void editSelectedElement();

    void deleteSelectedElement();

    void doneSelectedElement();
}
