/*
 * Wraps an integer error code and a message in a SessionError, and keeps a static table of default
 * messages keyed by code. getError(int) looks the message up in that table. fromAVErrorCode and
 * fromDSErrorCode first turn an audio/video or document-share provider enum into an integer code,
 * then go through getError(int). Codes the converters can produce that have no table entry, such
 * as 6, 1285, 1286, 521 or 522, end up with an empty message rather than null.
 */
package com.belrazo.meetsdk.error;

import com.belrazo.meetsdk.SessionError;
import com.belrazo.mxds.DSProvider;
import com.belrazo.mxvideo.AVProvider;

import java.util.HashMap;

public class SessionErrorImp implements SessionError {
    private int errorCode;
    private String errorMessage = "";

    /**
     * Filled once by the static block when the class loads; it is read only by getError(int), so
     * the converters get their messages from it too.
     */
    static HashMap<Integer, String> errorMessages = new HashMap<Integer, String>();

    static {
        errorMessages.put(1, "Unknown error!");
        errorMessages.put(2, "Invalid parameters!");
        errorMessages.put(3, "Network Proxy connection failed. Please make sure it is valid.");
        errorMessages.put(4, "Connect server failed!");
        errorMessages.put(5, "The API must be called in Main Thread!");

        errorMessages.put(258, "Already in one session, end or leave the session firstly!");
        errorMessages.put(274, "Has not joined session!");

        errorMessages.put(259, "Session invalid, you have quited session or session has been ended!");
        errorMessages.put(260, "Component invalid, component has already been ended or session has been ended!");
        errorMessages.put(261, "Component initialization failed!");

        errorMessages.put(513, "Screen share conference is not ready!");
        errorMessages.put(514, "ScreenShare already in progress!");
        errorMessages.put(515, "No screen share in progress!");
        errorMessages.put(516, "Screen share privilege not acquired");
        errorMessages.put(517, "Start screen share failed!");
        errorMessages.put(531, "ScreenShare isn't in start/resume state!");
        errorMessages.put(518, "Another one is in progress!");
        errorMessages.put(519, "You are not presenter nor host!");
        errorMessages.put(520, "ScreenShare has been stopped!");

        errorMessages.put(769, "File presenting already in progress!");
        errorMessages.put(770, "File presenting privilege not acquired");
        errorMessages.put(771, "Input file doesn't exist!");
        errorMessages.put(772, "Fail to upload file to server!");
        errorMessages.put(784, "No sharing page found!");
        errorMessages.put(775, "Fail to convert file!");

        errorMessages.put(1025, "Audio conference not ready!");
        errorMessages.put(1026, "VOIP already in progress!");
        errorMessages.put(1027, "Audio recording device not found!");
        errorMessages.put(1028, "Audio playback device not found!");

        errorMessages.put(1281, "Video conference not ready!");
        errorMessages.put(1282, "Video already in progress!");
        errorMessages.put(1283, "Camera capture device not found or occupied by other application!");
        errorMessages.put(1284, "Video camera has not been turned on!");
        errorMessages.put(1296, "Has not joined video yet!");

        errorMessages.put(1537, "Chat already in progress!");

        errorMessages.put(1793, "Already started recording");
    }

    /**
     * Keeps the given message as is; a null message becomes the empty string in the constructor.
     */
    public static SessionError getError(int errorCode, String errorMessage) {
        return new SessionErrorImp(errorCode, errorMessage);
    }

    /**
     * HashMap.get returns null for a code with no entry, so getError(1286) yields code 1286 with
     * message "", while getError(2) yields "Invalid parameters!".
     */
    public static SessionError getError(int errorCode) {
        return new SessionErrorImp(errorCode, errorMessages.get(errorCode));
    }


    /**
     * Starts at 1, so any enum value not listed in the switch maps to "Unknown error!"; both proxy
     * cases fall through to code 3. A null code makes the switch throw NullPointerException.
     */
    public static SessionError fromAVErrorCode(AVProvider.AVErrorCode code) {
        int errorCode = 1;
        switch (code) {
            case INVALID_PARAM:
                errorCode = 2;
                break;
            case TIMEOUT_JOINSERVER:
                errorCode = 1286;
                break;
            case INTERNAL:
                errorCode = 6;
                break;
            case NETWORK_PROXY_FAILED:
            case NETWORK_PROXY_PASSWD:
                errorCode = 3;
                break;
            case INTERNAL_SERVER:
                errorCode = 1285;
                break;
            case ERR_VIDEO_NO_DEVICE:
                errorCode = 1283;
                break;
        }
        return getError(errorCode);

    }

    /**
     * Same pattern as fromAVErrorCode: START_DS_DENIED becomes 518, whose table message is
     * "Another one is in progress!", while TIMEOUT_JOINSERVER becomes 522, which has no entry and
     * so gets an empty message.
     */
    public static SessionError fromDSErrorCode(DSProvider.DSErrorCode code) {
        int errorCode = 1;
        switch (code) {
            case INVALID_PARAM:
                errorCode = 2;
                break;
            case TIMEOUT_JOINSERVER:
                errorCode = 522;
                break;
            case START_DS_DENIED:
                errorCode = 518;
                break;
            case STOP_DS_DENIED:
                errorCode = 519;
                break;
            case INVALID_DSID:
                errorCode = 520;
                break;
            case INTERNAL_SERVER:
                errorCode = 521;
                break;
            case NETWORK_PROXY_PASSWD:
            case NETWORK_PROXY_FAILED:
                errorCode = 3;
                break;
        }
        return getError(errorCode);

    }


    /**
     * Private, so instances come only from the static factories; the field's "" default stays when
     * the message is null, so getErrorMessage never returns null.
     */
    private SessionErrorImp(int errorCode, String errorMessage) {
        this.errorCode = errorCode;

        if (errorMessage != null) {
            this.errorMessage = errorMessage;
        }
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString(){
        // For getError(2) this gives "error code=[2] message=Invalid parameters!".
        return "error code=[" + errorCode + "] message=" + errorMessage;
    }
}
