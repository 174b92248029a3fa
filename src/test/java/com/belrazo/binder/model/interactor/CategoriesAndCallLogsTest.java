/*
 * Two flows against the fixture core for a fresh user. The first covers user categories:
 * subscription, creation, binder assignment, reordering and a second subscription. The second
 * covers call logs: creation, a status update and clearing. Both interactors report changes
 * through callbacks registered in init, which the tests collect into lists and check after each
 * call.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoriesAndCallLogsTest {

    @Before
    public void setUp() {
        CoreFixture.freshUser("ann@example.com", "Ann", "Lee");
    }

    @Test
    public void createTwoCategoriesAssignABinderMoveACategory() {
        Results<UserBinder> plans = new Results<>();
        new UserBindersInteractorImpl().createBinder("Plans", plans);
        UserCategoriesInteractor categories = new UserCategoriesInteractorImpl();
        final List<UserCategory> updated = new ArrayList<>();
        categories.init(new UserCategoriesInteractor.OnUserCategoryCallback() {
            @Override
            public void onUserCategoriesCreated(List<UserCategory> list) {
            }

            @Override
            public void onUserCategoriesUpdated(List<UserCategory> list) {
                updated.addAll(list);
            }

            @Override
            public void onUserCategoriesDeleted(List<UserCategory> list) {
            }
        });
        // Subscribing first is what lets the update callbacks below arrive.
        categories.subscribeCategories(new Results<List<UserCategory>>());
        Results<UserCategory> work = new Results<>();
        categories.createCategory("Work", work);
        Results<UserCategory> home = new Results<>();
        categories.createCategory("Home", home);

        Results<Void> assigned = new Results<>();
        // Assigning Plans must fire an update whose first category already counts one binder.
        categories.assignToCategory(plans.assertCompleted(), work.assertCompleted(), assigned);
        assigned.assertCompleted();
        Results<List<UserBinder>> inWork = new Results<>();
        categories.retrieveBinders(work.assertCompleted(), inWork);
        assertEquals("Plans", inWork.assertCompleted().get(0).getName());
        assertEquals(1, updated.get(0).getBinderCount());

        Results<Void> moved = new Results<>();
        // Moving Work relative to Home must leave Home's name alone and give Home a lower sequence
        // than Work.
        categories.moveCategory(work.assertCompleted(), home.assertCompleted(), moved);
        moved.assertCompleted();
        assertEquals("Home", home.assertCompleted().getName());
        assertTrue(home.assertCompleted().getSequence() < work.assertCompleted().getSequence());
        // After cleanup no subscription is active, so the next assignment checks that filing still
        // completes while unsubscribed.
        categories.cleanup();

        // A binder filed while unsubscribed shows in the count that the next subscription lists.
        Results<UserBinder> notes = new Results<>();
        new UserBindersInteractorImpl().createBinder("Notes", notes);
        Results<Void> filed = new Results<>();
        categories.assignToCategory(notes.assertCompleted(), work.assertCompleted(), filed);
        filed.assertCompleted();
        Results<List<UserCategory>> listed = new Results<>();
        // The new subscription must list Work with two binders, Plans and Notes, and every other
        // category with zero.
        categories.subscribeCategories(listed);
        for (UserCategory category : listed.assertCompleted()) {
            assertEquals(category.getId().equals(work.assertCompleted().getId()) ? 2 : 0, category.getBinderCount());
        }
        categories.cleanup();
    }

    @Test
    public void logACallAndUpdateItsStatus() {
        UserCallLogsInteractor logs = new UserCallLogsInteractorImpl();
        final List<UserCallLog> updated = new ArrayList<>();
        final List<UserCallLog> deleted = new ArrayList<>();
        logs.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), new UserCallLogsInteractor.OnUserCallLogCallback() {
            @Override
            public void onUserCallLogsCreated(List<UserCallLog> list) {
            }

            @Override
            public void onUserCallLogsUpdated(List<UserCallLog> list) {
                updated.addAll(list);
            }

            @Override
            public void onUserCallLogsDeleted(List<UserCallLog> list) {
                deleted.addAll(list);
            }
        });
        logs.subscribeCallLogs(new Results<List<UserCallLog>>());
        UserCallLogsInteractor.CallLogParam param = new UserCallLogsInteractor.CallLogParam();
        // Status 100 must produce a log that is not completed.
        param.callType = 1;
        param.callStatus = 100;
        param.peerSipAddress = "sip:bob@example.com";
        Results<UserCallLog> made = new Results<>();
        logs.createCallLog(param, made);
        UserCallLog log = made.assertCompleted();
        assertFalse(log.isCallCompleted());
        assertEquals("sip:bob@example.com", log.getPeerSipAddress());

        Results<Void> done = new Results<>();
        // Changing the status to 210 must push one update that carries 210 and reads as completed.
        logs.updateCallLog(log, 210, done);
        done.assertCompleted();
        assertEquals(1, updated.size());
        assertEquals(210, updated.get(0).getCallStatus());
        assertTrue(updated.get(0).isCallCompleted());

        logs.createCallLog(param, new Results<UserCallLog>());
        // clearLogs takes no callback, yet the deleted list is read right after it, so the test
        // expects both logs' delete events before the call returns.
        logs.clearLogs();
        assertEquals(2, deleted.size());
        logs.cleanup();
    }
}
