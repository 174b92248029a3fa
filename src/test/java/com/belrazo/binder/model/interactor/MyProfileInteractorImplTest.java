/*
 * Tests the profile singleton as a freshly created Ann: renaming her while counting profile-update
 * callbacks, and the create, update and delete steps of a user tag. A listener adapter with empty
 * bodies lets a test override only the callback it counts.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Me;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyProfileInteractorImplTest {

    private MyProfileInteractor profile;

    @Before
    public void setUp() {
        CoreFixture.freshUser("ann@example.com", "Ann", "Lee");
        profile = MyProfileInteractorImpl.getInstance();
    }

    @Test
    public void changeMyNameAndReadItBack() {
        // A one-element array serves as the counter because the anonymous listener can only
        // capture an effectively final local, whose contents it may still change.
        final int[] updates = {0};
        MyProfileCallbackAdapter listener = new MyProfileCallbackAdapter() {
            @Override
            public void onProfileUpdated() {
                updates[0]++;
            }
        };
        profile.addMyProfileCallback(listener);
        // The finally block removes the listener even if the update fails, so the shared singleton
        // keeps no listener from this test.
        try {
            Results<Void> done = new Results<>();
            profile.updateUserInfo("Anna", "Berg", "555-0100", done);
            done.assertCompleted();
        } finally {
            profile.removeMyProfileCallback(listener);
        }

        Me me = profile.getCurrentUser();
        // The name reads back as first and last name joined by a space.
        assertEquals("Anna Berg", me.getName());
        assertEquals("555-0100", me.getPhoneNum());
        // A single update must fire onProfileUpdated exactly once.
        assertEquals(1, updates[0]);
    }

    @Test
    public void userTagsFollowCreateUpdateDelete() {
        Results<Void> created = new Results<>();
        profile.createUserTag("theme", "dark", created);
        created.assertCompleted();
        assertEquals(1, profile.getTags().size());
        // The same tag object is passed to update and delete, and getTags is read again after each
        // step to check the new state.
        MxTag tag = profile.getTags().get(0);
        assertEquals("theme", tag.getKey());
        assertEquals("dark", tag.getValue());

        Results<Void> updated = new Results<>();
        profile.updateUserTag(tag, "light", updated);
        updated.assertCompleted();
        assertEquals("light", profile.getTags().get(0).getValue());

        Results<Void> deleted = new Results<>();
        profile.deleteUserTag(tag, deleted);
        deleted.assertCompleted();
        assertTrue(profile.getTags().isEmpty());
    }

    /** Empty bodies for the profile listener. */
    private static class MyProfileCallbackAdapter implements MyProfileInteractor.OnMyProfileCallback {
        @Override
        public void onProfileUpdated() {
        }

        @Override
        public void onEmailVerified() {
        }

        @Override
        public void onUserOrgUpdated() {
        }

        @Override
        public void onTagUpdated(MxTag tag) {
        }

        @Override
        public void onMeetRoomUpdated(com.belrazo.binder.model.entity.BinderObject meetRoom) {
        }

        @Override
        public void onUserUpgrading() {
        }

        @Override
        public void onUserUpgradeCompleted() {
        }

        @Override
        public void onOrgUpToDate() {
        }
    }
}
