package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;

import java.util.List;

/**
 * Transaction management interactor.
 */
public interface BinderTransactionInteractor extends Interactor {
    /**
     * Receives change notifications for one transaction, split by kind (steps or attachments) and
     * by operation. Each call carries the list of affected items.
     */
    interface OnBinderTransactionCallback {
        /**
         * Called when new transaction steps created
         *
         * @param steps A list of BinderTransaction.Step
         */
        void onTransStepsCreated(List<BinderTransaction.Step> steps);

        /**
         * Called when transaction steps updated
         *
         * @param steps A list of BinderTransaction.Step
         */
        void onTransStepsUpdated(List<BinderTransaction.Step> steps);

        /**
         * Called when transaction steps deleted
         *
         * @param steps A list of BinderTransaction.Step
         */
        void onTransStepsDeleted(List<BinderTransaction.Step> steps);

        /**
         * Called when new attachments created in this transaction.
         *
         * @param attachments A list of BinderReference
         */
        void onAttachmentsCreated(List<BinderReference> attachments);

        /**
         * Called when attachments updated in this transaction.
         *
         * @param attachments A list of BinderReference
         */
        void onAttachmentsUpdated(List<BinderReference> attachments);

        /**
         * Called when attachments deleted in this transaction.
         *
         * @param attachments A list of BinderReference
         */
        void onAttachmentsDeleted(List<BinderReference> attachments);
    }

    /**
     * Init method.
     *
     * @param trans    BinderTransaction
     * @param callback binder transaction event callback
     */
    void init(BinderTransaction trans, OnBinderTransactionCallback callback);

    void cleanup();

    /**
     * Subscribe for transaction steps.
     */
    void subscribeSteps();

    /**
     * Subscribe for transaction attachments.
     *
     * @param resultCallback ResultCallback, a list of BinderReference
     */
    void subscribeReferences(final Interactor.Callback<List<BinderReference>> resultCallback);

    /**
     * Completion carries no value (Void), so only success or an error is reported.
     */
    void submitStep(final String stepId, final String action, final Interactor.Callback<Void> resultCallback);
}
