package com.belrazo.binder.model.interactor;

import java.util.Map;

/**
 * Audit-log events of the signed-in user.
 */
public interface AuditLogInteractor extends Interactor {

    /**
     * One audit-log entry: what was done (actionId), in which binder and feed, with its extra
     * information.
     */
    class AuditLogEvent {
        public int actionId;
        public String binderId;
        public long feedId;
        public Map<String, String> extraInfo;
    }

    interface OnAuditLogCallback {
        void onLogEvent(AuditLogEvent event);
    }

    void init(OnAuditLogCallback callback);

    void subscribe();

    void cleanup();
}
