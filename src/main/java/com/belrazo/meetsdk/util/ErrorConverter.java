package com.belrazo.meetsdk.util;

import com.belrazo.meetsdk.MxSession;
import com.belrazo.meetsdk.SessionError;
import com.belrazo.meetsdk.error.SessionErrorImp;

/**
 * Turns a component engine's error code into a session error, beside
 * SessionErrorImp.fromAVErrorCode and fromDSErrorCode and with the same table: each component
 * owns a block of 256 codes (screen share 512, file presenting 768, audio 1024, video 1280,
 * chat 1536), and an engine code n becomes the block's code + n.
 */
public class ErrorConverter {

    /**
     * @param type       the component that failed
     * @param errorCode  a session error code already known to the caller, or 0
     * @param engineCode the component engine's own error code
     * @return the session error; an engine code the table doesn't know gives 1 (unknown error)
     */
    public static SessionError convert(MxSession.ComponentType type, int errorCode, int engineCode) {
        if (errorCode != 0) {
            return SessionErrorImp.getError(errorCode);
        }
        int base = 0;
        switch (type) {
            case ScreenShare:
                base = 512;
                break;
            case FilePresenting:
                base = 768;
                break;
            case Audio:
                base = 1024;
                break;
            case Video:
                base = 1280;
                break;
            case Chat:
                base = 1536;
                break;
        }
        SessionError error = SessionErrorImp.getError(base + engineCode);
        if (engineCode <= 0 || error.getErrorMessage().isEmpty()) {
            return SessionErrorImp.getError(1);
        }
        return error;
    }
}
