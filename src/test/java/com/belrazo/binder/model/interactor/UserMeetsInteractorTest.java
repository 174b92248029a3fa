/*
 * Follows the signed-in user's meets through UserMeetsInteractorImpl against a reset server seeded
 * with one user account. The test subscribes first, so that onMeetsCreated sees each meet
 * scheduled afterwards, and then lists meets for windows of start and end times. Each scheduled
 * meet carries its own session key. The longer scheduleMeet form also sets the auto_recording
 * property of the meet's binder.
 */
package com.belrazo.binder.model.interactor;

import static com.belrazo.binder.model.interactor.ContentFixture.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.impl.MxBinderSdkImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserMeetsInteractorTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void scheduledMeetsReachTheFollowerAndAreListedInTheirTimeWindow() throws Exception {
        // Clears the server store so that no earlier meets show up, then seeds one user with an
        // email and a password under the #password key.
        MxBinderSdkImpl.resetServer();
        MxBinderSdkImpl.seed("UALICE", null, props("kind", "user", "email", "alice@example.com", "#password", "alice-pw1"));
        ContentFixture.signIn(dir.getRoot(), "alice@example.com", "alice-pw1");
        UserMeetsInteractor meets = new UserMeetsInteractorImpl();
        final List<String> created = new ArrayList<>();
        meets.setOnUserMeetCallback(new UserMeetsInteractor.OnUserMeetCallback() {
            @Override
            public void onMeetsCreated(List<UserBinder> list) {
                for (UserBinder meet : list) {
                    created.add(meet.getName());
                }
            }

            @Override
            public void onMeetsUpdated(List<UserBinder> list) {
            }

            @Override
            public void onMeetsDeleted(List<UserBinder> list) {
            }
        });
        Results<Collection<UserBinder>> followed = new Results<>();
        // Subscribing before scheduling means both new meets reach the callback; the first
        // collection delivered is empty.
        meets.subscribeMeets(followed);
        assertEquals(0, followed.assertCompleted().size());
        // One hour in milliseconds; the times below are offsets from monday.
        long hour = 3600000L;
        long monday = 1893456000000L;

        Results<UserBinder> planning = new Results<>();
        // Planning runs from monday to one hour later.
        meets.scheduleMeet("Planning", monday, monday + hour, planning);
        Results<UserBinder> review = new Results<>();
        // Review starts 24 hours after monday; this form also takes a description and a flag that,
        // as the check below shows, turns on auto_recording.
        meets.scheduleMeet("Review", monday + 24 * hour, monday + 25 * hour, "Sprint review", true, review);
        Results<Collection<UserBinder>> listed = new Results<>();
        // A window from one hour before monday to 48 hours after it covers both meets.
        meets.retrieveMeetList(monday - hour, monday + 48 * hour, listed);

        List<String> topics = new ArrayList<>();
        for (UserBinder meet : listed.assertCompleted()) {
            topics.add(meet.getName());
        }
        assertEquals("[Planning, Review]", topics.toString());
        assertEquals("[Planning, Review]", created.toString());
        assertNotEquals(planning.assertCompleted().getSessionKey(), review.assertCompleted().getSessionKey());
        String reviewBinder = review.assertCompleted().getBinderId();
        // The property is read through the binder SDK directly, not through the interactor.
        assertTrue(SdkFactory.getBinderSdk().getPropertyBoolValue(reviewBinder, "", "auto_recording"));
        Results<Collection<UserBinder>> mondayOnly = new Results<>();
        // A window that ends one hour after monday keeps Planning and drops Review, which starts
        // 24 hours after monday.
        meets.retrieveMeetList(monday - hour, monday + hour, mondayOnly);
        assertEquals(1, mondayOnly.assertCompleted().size());
    }
}
