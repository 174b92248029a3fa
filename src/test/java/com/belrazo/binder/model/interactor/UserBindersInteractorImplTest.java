/*
 * Drives UserBindersInteractorImpl for a fresh user that CoreFixture creates before each test. It
 * covers subscribing to the user's binder list, creating binders, and the check for external
 * members. New binders reach both the push callback and the collection that subscribe returned.
 * The test reads that collection after the creations without subscribing again.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class UserBindersInteractorImplTest {

    private final UserBindersInteractorImpl binders = new UserBindersInteractorImpl();

    @Before
    public void setUp() {
        // Each test starts from a newly created user who has no binders.
        CoreFixture.freshUser("ann@example.com", "Ann", "Lee");
    }

    @Test
    public void createTwoBindersAndSeeBothInMyListWithThePush() {
        final List<UserBinder> pushed = new ArrayList<>();
        binders.setOnUserBinderCallback(new UserBindersInteractor.OnUserBinderCallback() {
            @Override
            public void onUserBindersCreated(List<UserBinder> list) {
                pushed.addAll(list);
            }

            @Override
            public void onUserBindersUpdated(List<UserBinder> list) {
            }

            @Override
            public void onUserBindersDeleted(List<UserBinder> list) {
            }
        });
        Results<Collection<UserBinder>> subscribed = new Results<>();
        // The collection delivered here is empty for the new user, yet it is read again after the
        // creations below.
        binders.subscribe(false, subscribed);
        Collection<UserBinder> mine = subscribed.assertCompleted();
        assertEquals(0, mine.size());

        Results<UserBinder> first = new Results<>();
        binders.createBinder("Alpha", first);
        assertTrue(first.assertCompleted().isOwner());
        Results<UserBinder> second = new Results<>();
        binders.createBinder("Beta", second);
        second.assertCompleted();

        // Each creation is pushed once through onUserBindersCreated, so there are two in all.
        assertEquals(2, pushed.size());
        TreeSet<String> names = new TreeSet<>();
        // The names go into a TreeSet so the check does not depend on the collection's order.
        for (UserBinder b : mine) {
            names.add(b.getName());
        }
        assertEquals("[Alpha, Beta]", names.toString());
        // Ends the subscription opened at the start of the test.
        binders.unsubscribe();
    }

    @Test
    public void restrictedCheckWithNoInviteesAnswersOnce() {
        // A one-element array lets the anonymous callback count its calls, because a captured
        // local must be effectively final.
        final int[] calls = {0};
        binders.checkIfExistExternalMembers(new InviteesVO(), new UserBindersInteractor.OnRestrictCallback() {
            @Override
            public void onCompleted(boolean hasExternalMembers, InviteesVO invitees) {
                calls[0]++;
                assertFalse(hasExternalMembers);
                assertNull(invitees);
            }
        });
        // With empty invitees the callback must run exactly once, and before
        // checkIfExistExternalMembers returns, since the count is read right after the call.
        assertEquals(1, calls[0]);
    }
}
