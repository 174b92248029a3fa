/*
 * Checks step submission on a transaction that is written straight into the server store with
 * MxBinderSdkImpl.seed, not created through an interactor. BinderTransactionInteractorImpl is
 * started on a BinderTransaction that holds only ids, and subscribeSteps fills in its steps. The
 * callback records every step id reported as updated. The test then submits the step assigned to
 * the signed-in member and tries the other member's step.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.isdk.impl.MxBinderSdkImpl;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A transaction another client put into a binder: its steps submitted by their assignees.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void submitsMyStepAndIsRefusedAnotherMembersStep() {
        BinderObject binder = ContentFixture.aliceBinder(tmp.getRoot());
        String alice = null;
        String bob = null;
        // Splits the fixture binder's members by user id: the member with user id
        // ContentFixture.ALICE is the first assignee, and any other member becomes the second, so
        // with more than two members the last one listed wins.
        for (BinderMember m : binder.getMembers()) {
            if (ContentFixture.ALICE.equals(m.getUserId())) {
                alice = m.getId();
            } else {
                bob = m.getId();
            }
        }
        // Both steps offer the same two actions; submitStep picks one by its id, and the submitted
        // action keeps its text.
        String actions = "[{\"id\":\"approve\",\"text\":\"Approve\"},{\"id\":\"reject\",\"text\":\"Reject\"}]";
        // The transaction and the first step are seeded with status 10 and the second step with 0.
        // The first step, order 1, goes to the signed-in member and the second, order 2, to the
        // other member.
        String transId = MxBinderSdkImpl.seed(binder.getObjectId(), "transactions",
                ContentFixture.props("title", "Expense 42", "status", 10));
        String first = MxBinderSdkImpl.seed(binder.getObjectId(), "steps", ContentFixture.props("parent", transId,
                "assignee", alice, "order_number", 1, "status", 10, "actions", actions));
        String second = MxBinderSdkImpl.seed(binder.getObjectId(), "steps", ContentFixture.props("parent", transId,
                "assignee", bob, "order_number", 2, "status", 0, "actions", actions));
        // Only the id and the object id are set; the assertions after subscribeSteps show the
        // steps being filled in.
        BinderTransaction trans = new BinderTransaction();
        trans.setId(transId);
        trans.setObjectId(binder.getObjectId());

        final List<String> updated = new ArrayList<>();
        BinderTransactionInteractorImpl interactor = new BinderTransactionInteractorImpl();
        interactor.init(trans, new BinderTransactionInteractor.OnBinderTransactionCallback() {
            @Override
            public void onTransStepsCreated(List<BinderTransaction.Step> steps) {
            }

            @Override
            public void onTransStepsUpdated(List<BinderTransaction.Step> steps) {
                for (BinderTransaction.Step s : steps) {
                    updated.add(s.getId());
                }
            }

            @Override
            public void onTransStepsDeleted(List<BinderTransaction.Step> steps) {
            }

            @Override
            public void onAttachmentsCreated(List<BinderReference> attachments) {
            }

            @Override
            public void onAttachmentsUpdated(List<BinderReference> attachments) {
            }

            @Override
            public void onAttachmentsDeleted(List<BinderReference> attachments) {
            }
        });
        interactor.subscribeSteps();
        // Before anything is submitted, a step is waiting on the signed-in member.
        assertEquals(true, trans.isAssignedToMe());

        Results<Void> submitted = new Results<>();
        interactor.submitStep(first, "approve", submitted);
        submitted.assertCompleted();
        BinderTransaction.Step step = trans.getSteps().get(0);
        assertEquals(first, step.getId());
        assertEquals("Approve", step.getSubmittedAction().optString("text"));
        // Submitting the first step reports updates for both steps, first then second, as the
        // joined ids show.
        assertEquals(first + "," + second, String.join(",", updated));
        // After the submission, nothing is left waiting on the signed-in member.
        assertEquals(false, trans.isAssignedToMe());

        Results<Void> refused = new Results<>();
        // Submitting the other member's step is refused with error code 403 instead of completing.
        interactor.submitStep(second, "approve", refused);
        assertEquals(403, refused.errorCode);
    }
}
