/*
 * Drives BinderInteractorImpl against the fixture core. setUp signs in a fresh user and creates
 * the binder Alpha, and each test loads it, then checks both the completion values handed to
 * Results and the callbacks recorded by Events. Events serves as both the binder and the tag
 * callback, so the order of its log entries and the members and tags it collects are what the
 * assertions read. Helpers list members through retrieveMembers and pick one by email.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderTag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.impl.MxBinderSdkImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BinderInteractorImplTest {

    /**
     * Shared by every test and passed to init twice, once as the binder callback and once as the
     * tag callback.
     */
    private final Events events = new Events();
    private BinderInteractorImpl binder;
    private UserBinder userBinder;

    @Before
    public void setUp() {
        CoreFixture.freshUser("ann@example.com", "Ann", "Lee");
        Results<UserBinder> created = new Results<>();
        // The created UserBinder is the one load and the rename check use.
        new UserBindersInteractorImpl().createBinder("Alpha", created);
        userBinder = created.assertCompleted();
        binder = new BinderInteractorImpl();
        binder.init(events, events);
    }

    private void load() {
        // load must finish in the state UPTODATE; any other state fails the calling test.
        Results<Constants.BinderState> loaded = new Results<>();
        binder.load(userBinder, loaded);
        assertEquals(Constants.BinderState.UPTODATE, loaded.assertCompleted());
    }

    @Test
    public void loadReachesUptodate() {
        load();
        assertTrue(binder.isLoadSuccess());
        // The callbacks must come in this order, load success with false and then up-to-date, with
        // nothing before them.
        assertEquals("[loaded false, uptodate]", events.log.toString());
        assertEquals("Alpha", binder.getBinder().getName());
    }

    @Test
    public void renameOne() {
        load();
        Results<Void> renamed = new Results<>();
        binder.renameBinder("Gamma", renamed);
        renamed.assertCompleted();
        assertEquals("Gamma", binder.getBinder().getName());
        // The rename must reach both the loaded binder and the UserBinder the test holds.
        assertEquals("Gamma", userBinder.getName());
        assertTrue(events.log.contains("updated"));
    }

    @Test
    public void inviteTwoMembersChangeOneRoleRemoveTheOther() {
        load();
        Results<List<BinderMember>> subscribed = new Results<>();
        binder.subscribeMembers(subscribed);
        // Before any invite the member list holds only the creator.
        assertEquals(1, subscribed.assertCompleted().size());

        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Arrays.asList("bob@example.com", "cy@example.com"));
        Results<Void> invited = new Results<>();
        // The two emails invited with role 200 must produce two created members, and the test then
        // expects that role to read as editor.
        binder.inviteMembers(invitees, 200, "welcome", false, invited);
        invited.assertCompleted();
        assertEquals(2, events.created.size());

        BinderMember bob = byEmail(members(), "bob@example.com");
        BinderMember cy = byEmail(members(), "cy@example.com");
        assertTrue(bob.isEditor());
        Results<Void> role = new Results<>();
        // Role 100 must turn the same member instance into a viewer, so the change shows on the
        // object passed in.
        binder.changeMemberRole(bob, 100, role);
        role.assertCompleted();
        assertTrue(bob.isViewer());
        Results<Void> removed = new Results<>();
        binder.removeMember(cy, removed);
        removed.assertCompleted();

        List<BinderMember> left = members();
        // Two members remain, the deleted event must name cy, and the creator must still be owner.
        assertEquals(2, left.size());
        assertEquals(cy.getId(), events.deleted.get(0).getId());
        assertEquals(1, byEmail(left, "ann@example.com").isOwner() ? 1 : 0);
    }

    @Test
    public void addATag() {
        load();
        // Subscribing before createTags is what lets onBinderTagsCreated reach Events.
        binder.subscribeTags();
        Map<String, String> tags = new HashMap<>();
        tags.put("stage", "draft");
        Results<Void> done = new Results<>();
        binder.createTags(tags, done);
        done.assertCompleted();
        assertEquals(1, events.tags.size());
        assertEquals("stage", events.tags.get(0).getName());
        assertEquals("draft", events.tags.get(0).getValue());
    }

    @Test
    public void loadWithAnEmptyIdReports404WithoutSubscribing() {
        Results<Constants.BinderState> loaded = new Results<>();
        // An empty id must fail with 404 before any subscription, so no callback is logged and
        // load success stays false.
        binder.load("", loaded);
        assertEquals(404, loaded.errorCode);
        assertFalse(binder.isLoadSuccess());
        assertTrue(events.log.isEmpty());
    }

    @Test
    public void regularMemberInvitesWhenTheOwnersOrgHasNoCapabilities() {
        load();
        String ann = com.belrazo.binder.model.SdkFactory.getBinderSdk().getUserId();
        // The org record G1 has no properties beyond its kind, and the next seed points Ann's
        // record at it through group_id.
        MxBinderSdkImpl.seed("G1", null, Collections.<String, Object>singletonMap("kind", "org"));
        MxBinderSdkImpl.seed(ann, null, Collections.<String, Object>singletonMap("group_id", "G1"));
        InviteesVO bob = new InviteesVO();
        bob.setEmails(Collections.singletonList("bob@example.com"));
        Results<Void> invited = new Results<>();
        binder.inviteMembers(bob, 200, null, true, true, invited);
        invited.assertCompleted();

        // From here the fixture acts as Bob: a second interactor, never given callbacks through
        // init, loads the binder by its id, and Bob's own binder list must mark him as not the
        // owner.
        CoreFixture.signIn("bob@example.com", "Bob", "Ray");
        BinderInteractorImpl bobs = new BinderInteractorImpl();
        Results<Constants.BinderState> loaded = new Results<>();
        bobs.load(userBinder.getBinderId(), loaded);
        loaded.assertCompleted();
        Results<Collection<UserBinder>> bobsBinders = new Results<>();
        new UserBindersInteractorImpl().subscribe(false, bobsBinders);
        assertFalse(bobsBinders.assertCompleted().iterator().next().isOwner());
        InviteesVO cy = new InviteesVO();
        cy.setEmails(Collections.singletonList("cy@example.com"));
        Results<Void> bobInvited = new Results<>();
        // Bob, who is not the owner and whose binder's owner belongs to an org without
        // capabilities, must still be able to invite, so this call has to complete.
        bobs.inviteMembers(cy, 200, null, true, bobInvited);
        bobInvited.assertCompleted();
    }

    private List<BinderMember> members() {
        Results<List<BinderMember>> listed = new Results<>();
        binder.retrieveMembers(listed);
        return listed.assertCompleted();
    }

    private static BinderMember byEmail(List<BinderMember> members, String email) {
        for (BinderMember m : members) {
            if (email.equals(m.getEmail())) {
                return m;
            }
        }
        // The failure message includes the whole list so the members present can be seen.
        throw new AssertionError("no member " + email + " in " + members);
    }

    /** Records the binder's and its tags' callbacks. */
    private static class Events implements BinderInteractor.OnBinderCallback, BinderInteractor.OnBinderTagCallback {
        /**
         * Entries are short strings such as loaded false or uptodate, so a whole sequence can be
         * compared as the list's text.
         */
        final List<String> log = new ArrayList<>();
        final List<BinderMember> created = new ArrayList<>();
        final List<BinderMember> deleted = new ArrayList<>();
        final List<BinderTag> tags = new ArrayList<>();

        @Override
        public void onBinderLoadSuccess(boolean success) {
            log.add("loaded " + success);
        }

        @Override
        public void onBinderLoadFailed(int code, String message) {
            log.add("failed " + code);
        }

        @Override
        public void onBinderLoadError(int code, String message) {
            log.add("error " + code);
        }

        @Override
        public void onBinderUpToDate() {
            log.add("uptodate");
        }

        @Override
        public void onBinderUpToDateFailed(int code, String message) {
            log.add("uptodate failed " + code);
        }

        @Override
        public void onBinderMembersCreated(List<BinderMember> members) {
            created.addAll(members);
        }

        @Override
        public void onBinderMembersUpdated(List<BinderMember> members) {
        }

        @Override
        public void onBinderMembersDeleted(List<BinderMember> delete) {
            deleted.addAll(delete);
        }

        @Override
        public void onBinderThumbnailUpdated() {
        }

        @Override
        public void onBinderUpdated() {
            log.add("updated");
        }

        @Override
        public void onBinderDeleted() {
        }

        @Override
        public void onBinderMemberTyping(BinderMember member, long timestamp) {
        }

        @Override
        public void onUserEnterBinder(BinderInteractor.ReadStatus memberStatus) {
        }

        @Override
        public void onBinderTagsCreated(List<BinderTag> list) {
            tags.addAll(list);
        }

        @Override
        public void onBinderTagsUpdated(List<BinderTag> list) {
        }

        @Override
        public void onBinderTagsDeleted(List<BinderTag> list) {
        }
    }
}
