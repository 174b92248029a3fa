/*
 * Contacts and teams against the fixture core. setUp signs in a fresh user and seeds two other
 * user records, one with a personal phone and one with only a work phone and a first name. The
 * contact test adds both and searches them. The team test builds a team, changes its members and
 * name through TeamProfileInteractorImpl, then invites the whole team to a new binder.
 */
package com.belrazo.binder.model.interactor;

import static com.belrazo.binder.model.interactor.ContentFixture.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.TeamMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.model.vo.UserContactSearchItem;
import com.belrazo.binder.model.vo.UserContactVO;
import com.belrazo.isdk.impl.MxBinderSdkImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsAndTeamsTest {

    @Before
    public void setUp() {
        CoreFixture.freshUser("ann@example.com", "Ann", "Lee");
        // Bob has a phone number written with a dash and a last name; Cat has only a work phone,
        // so search must look at that field too.
        MxBinderSdkImpl.seed("UBOB", null, props("kind", "user", "user_id", "UBOB", "email", "bob@example.com",
                "first_name", "Bob", "last_name", "Stone", "phone_number", "555-0101"));
        MxBinderSdkImpl.seed("UCAT", null, props("kind", "user", "user_id", "UCAT", "email", "cat@example.com",
                "first_name", "Cat", "work_phone_number", "555-0202"));
    }

    @Test
    public void addTwoContactsThenFindOneBySearchAndByPhone() {
        UserContactsInteractor contacts = new UserContactsInteractorImpl();
        final List<UserContact> pushed = new ArrayList<>();
        contacts.init(SdkFactory.getBinderSdk(), new UserContactsInteractor.OnUserContactCallback() {
            @Override
            public void onContactsCreated(List<UserContact> list) {
                pushed.addAll(list);
            }

            @Override
            public void onContactsUpdated(List<UserContact> list) {
            }

            @Override
            public void onContactsDeleted(List<UserContact> list) {
            }
        });
        contacts.subscribe(new Results<Collection<UserContact>>());

        Results<UserContact> bob = new Results<>();
        // Added by email, the returned contact must take its name from first and last name, Bob
        // Stone.
        contacts.addContact(new UserContactVO("bob@example.com", null, null), bob);
        Results<UserContact> cat = new Results<>();
        contacts.addContactWithUserId("UCAT", cat);
        assertEquals("Bob Stone", bob.assertCompleted().getName());
        assertEquals("UCAT", cat.assertCompleted().getUserId());
        // Each add must push its own created event, two in total.
        assertEquals(2, pushed.size());

        Results<List<UserContactSearchItem>> found = new Results<>();
        // 0202 appears only in Cat's work phone, so there is one hit, flagged as a work-phone
        // match.
        contacts.search("0202", found);
        List<UserContactSearchItem> items = found.assertCompleted();
        assertEquals(1, items.size());
        assertTrue(items.get(0).isWorkPhoneNumMatched());
        assertEquals("cat@example.com", items.get(0).getEmail());
        // The stored 555-0101 must match the digits 5550101, so lookup has to ignore the dash.
        assertEquals("UBOB", contacts.getContactByPhoneNum("5550101").getUserId());
        contacts.cleanup();
    }

    @Test
    public void createTeamAddTwoMakeOneOwnerRemoveTheOther() {
        UserTeamsInteractor teams = new UserTeamsInteractorImpl();
        teams.subscribe(new Results<Collection<UserTeam>>());
        Results<UserTeam> made = new Results<>();
        teams.createTeam("Design", made);
        UserTeam team = made.assertCompleted();
        assertEquals("Design", team.getName());

        TeamProfileInteractor profile = new TeamProfileInteractorImpl();
        final List<String> heard = new ArrayList<>();
        profile.init(team, new TeamProfileInteractor.OnTeamProfileCallback() {
            @Override
            public void onTeamUpdated() {
                heard.add("updated");
            }

            @Override
            public void onTeamOwnerChanged(TeamMember owner) {
                heard.add("owner");
            }

            @Override
            public void onTeamMembersAdded(List<TeamMember> members) {
                heard.add("+" + members.size());
            }

            @Override
            public void onTeamMembersUpdated(List<TeamMember> members) {
                heard.add("~" + members.size());
            }

            @Override
            public void onTeamMembersRemoved(List<TeamMember> members) {
                heard.add("-" + members.size());
            }
        });
        profile.subscribe();
        // Both subscriptions come before the changes so every event below reaches the heard list.
        profile.subscribeTeamMembers(new Results<List<TeamMember>>());

        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Arrays.asList("UBOB", "UCAT"));
        Results<Void> added = new Results<>();
        // The two ids must yield two separate added events of one member each, as +1, +1 in the
        // expected list shows.
        profile.addMembers(invitees, added);
        added.assertCompleted();
        TeamMember bob = null;
        TeamMember cat = null;
        for (TeamMember m : team.getMembers()) {
            if ("UBOB".equals(m.getUserId())) {
                bob = m;
            } else if ("UCAT".equals(m.getUserId())) {
                cat = m;
            }
        }

        Results<TeamMember> owner = new Results<>();
        // The ownership change must send a member update and then the owner event, in that order,
        // and bob is the instance taken from team.getMembers, which must read as owner afterwards.
        profile.setAsTeamOwner(bob, owner);
        owner.assertCompleted();
        Results<TeamMember> removed = new Results<>();
        profile.removeMember(cat, removed);
        removed.assertCompleted();
        Results<UserTeam> renamed = new Results<>();
        profile.updateTeamName("Design Crew", renamed);
        renamed.assertCompleted();

        assertTrue(bob.isOwner());
        // Adding two and removing one leaves two, so the team started with one member, and the
        // member count must agree with the list.
        assertEquals(2, team.getMembers().size());
        assertEquals(2, team.getMemberCount());
        assertEquals("Design Crew", team.getName());
        assertEquals(Arrays.asList("+1", "+1", "~1", "owner", "-1", "updated"), heard);
        profile.cleanup();

        Results<UserBinder> alpha = new Results<>();
        new UserBindersInteractorImpl().createBinder("Alpha", alpha);
        BinderInteractorImpl binder = new BinderInteractorImpl();
        binder.load(alpha.assertCompleted(), new Results<Constants.BinderState>());
        InviteesVO byTeam = new InviteesVO();
        byTeam.setTeamIds(Arrays.asList(team.getTeamId()));
        // added is reused for the team invite, and the binder must end with two members after the
        // two-member team is invited.
        binder.inviteMembers(byTeam, 200, null, true, added = new Results<>());
        added.assertCompleted();
        assertEquals(2, binder.getBinder().getMemberCount());
    }
}
