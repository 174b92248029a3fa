package com.belrazo.meetsdk;

/**
 * <p>This is the interface for user to annotate the page being presented in current file presenting
 * session. User can get the instance from {@link FilePresentingProvider#getToolProvider()}.
 * <p>Picking a tool other than {@link AnnotationToolType#None} starts annotating the current page,
 * and {@link AnnotationToolType#None} ends it.
 */
public interface AnnotationToolProvider {

    /**
     * The annotation tools user can pick
     */
    public static enum AnnotationToolType {
        /**
         * No tool, the page is not being annotated
         */
        None,
        /**
         * Free hand pen
         */
        Handwriting,
        /**
         * Highlighter
         */
        Highlight,
        /**
         * Line with an arrow head
         */
        Arrow,
        /**
         * Eraser of the annotations
         */
        Eraser,
        /**
         * Straight line
         */
        Line,
        /**
         * Rectangle
         */
        RoundRect,
        /**
         * Laser pointer shown to all the participants
         */
        LaserPointer
    }

    /**
     * Listener for the changes of the annotation tools
     */
    public static interface OnToolsEventListener {

        /**
         * Called when the tool, the pen size or the pen color changed
         *
         * @param provider the tool provider the callback relevant
         * @param type     current tool
         */
        public void onToolTypeChanged(AnnotationToolProvider provider, AnnotationToolType type);

        /**
         * Called when undo becomes available or unavailable
         *
         * @param provider the tool provider the callback relevant
         * @param enabled  whether undo is available
         */
        public void onToolUndoChanged(AnnotationToolProvider provider, boolean enabled);

        /**
         * Called when redo becomes available or unavailable
         *
         * @param provider the tool provider the callback relevant
         * @param enabled  whether redo is available
         */
        public void onToolRedoChanged(AnnotationToolProvider provider, boolean enabled);
    }

    /**
     * Set the listener for the tool events
     *
     * @param listener the listener, null to remove it
     */
    public void setOnToolsEventListener(OnToolsEventListener listener);

    /**
     * Pick the annotation tool
     *
     * @param tool the tool to use, {@link AnnotationToolType#None} ends annotating
     */
    public void setToolType(AnnotationToolType tool);

    /**
     * Set the pen size
     *
     * @param size stroke width of the pen
     */
    public void setPenSize(int size);

    /**
     * Set the pen color
     *
     * @param color the color, as an ARGB int
     */
    public void setPenColor(int color);

    /**
     * @return whether there is an annotation to undo
     */
    public boolean canUndo();

    /**
     * @return whether there is an annotation to redo
     */
    public boolean canRedo();

    /**
     * Undo the last annotation
     *
     * @return false if there is nothing to undo
     */
    public boolean undo();

    /**
     * Redo the last undone annotation
     *
     * @return false if there is nothing to redo
     */
    public boolean redo();
}
