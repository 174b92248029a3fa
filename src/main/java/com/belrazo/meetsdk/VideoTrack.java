package com.belrazo.meetsdk;

/**
 * One participant's video stream in the session's video component, such as the local camera's,
 * see {@link CameraCapture#getLocalVideoTrack()}.
 */
public interface VideoTrack {

    /**
     * @return the participant whose camera this track carries
     */
    Participant getParticipant();
}
