package com.belrazo.meetsdk;

/**
 * <p>This is the interface for user to use camera capture manually
 */
public interface CameraCapture {

    /**
     * Specify the camera source when start capturing
     */
    public static enum VideoCaptureSource {

        /**
         * Capture source from back camera
         */
        Back(0),

        /**
         * Capture source from front camera
         */
        Front(1);

        /**
         * Set by the constructor, not taken from the declaration order: Back is 0 and Front is 1.
         * Reordering the constants leaves getValue unchanged.
         */
        private int value;
        private VideoCaptureSource(int value) {
            this.value = value;
        }

        /**
         * Get the value for capture source
         *
         * @return the value of source, 0 for back camera and 1 for front camera
         */
        public int getValue() {
            // Returns the fixed number above, not ordinal(). The two agree today only because Back
            // is declared first.
            return value;
        }
    }

    /**
     * Switch on the camera capture with the give source
     *
     * @param source Specify the capture source, front camera or back camera
     * @param callback callback for current operation
     */
    public void switchOnCamera(VideoCaptureSource source, ApiCallback<Void> callback);

    /**
     * Switch off the current camera capture
     *
     * @param callback callback for current operation
     */
    public void switchOffCamera(ApiCallback<Void> callback);

    /**
     * Get the source for current capture
     *
     * @return the source of current capture, front camera or back camera
     */
    public VideoCaptureSource getCaptureSource();

    /**
     * Get the VideoTrack for current Video
     *
     * @return the VideoTrack of current Video
     */
    public VideoTrack getLocalVideoTrack();
}
