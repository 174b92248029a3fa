/*
 * Drives three subscription interactors as Ann, who is created in setUp: live meet status while a
 * second user acts, audit log events, and listing an agent's root folder. Each scenario installs
 * callbacks that record what they hear into a list, then creates server records by sending SDK
 * requests or by calling seed. The checks run after the interactor is cleaned up, and the meet
 * test compares the whole event order as one string.
 */
package com.belrazo.binder.model.interactor;

import static com.belrazo.binder.model.interactor.ContentFixture.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.isdk.protocol.JsonRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetStatusAuditAgentsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private String ann;

    @Before
    public void setUp() {
        // freshUser returns Ann's user id, which later seeds use as the owner of audit logs and
        // agents.
        ann = CoreFixture.freshUser("ann@example.com", "Ann", "Lee");
    }

    @Test
    public void followAMeetWhileASecondUserEntersAndLeaves() {
        JsonRequest start = new JsonRequest("START_MEET");
        start.addDataItem("topic", "Standup");
        // The START_MEET response carries the meet_key, and queryMeet resolves that key to the
        // meet's binder.
        String key = SdkFactory.getBinderSdk().sendRequest(start, null).getDatas().stringValueWithKey("meet_key");
        Results<UserBinder> meet = new Results<>();
        new UserBindersInteractorImpl().queryMeet(key, meet);

        MeetStatusInteractor status = new MeetStatusInteractorImpl();
        // Recording events as strings lets the final assertion check both which callbacks fired
        // and in what order.
        final List<String> heard = new ArrayList<>();
        status.init(meet.assertCompleted(), new MeetStatusInteractor.OnMeetStatusCallback() {
            @Override
            public void onUserRosterEnter(SessionRoster roster) {
                heard.add("enter " + roster.getName());
            }

            @Override
            public void onUserRosterLeft(SessionRoster roster) {
                heard.add("left " + roster.getName());
            }

            @Override
            public void onUserNotJoin() {
                heard.add("not joined");
            }

            @Override
            public void onMeetEnded() {
                heard.add("ended");
            }

            @Override
            public void onUserDeclined() {
                heard.add("declined");
            }
        });
        // Subscribing before Bob acts is required, or his decline, join and leave would not reach
        // the callbacks.
        status.subscribe();

        // Bob is seeded as a second user with login credentials, so the separate SDK below can
        // sign in as him.
        MxBinderSdkImpl.seed("UBOB", null, props("kind", "user", "email", "bob@example.com", "#password", "bob-pw1",
                "first_name", "Bob", "last_name", "Stone"));
        // A second SDK instance, with its cache path in the rule's temporary folder, acts as Bob
        // while the SDK from SdkFactory stays signed in as Ann.
        MxBinderSdk bob = new MxBinderSdkImpl();
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = new File(dir.getRoot(), "binder.data").getAbsolutePath();
        bob.init(config);
        JsonRequest login = new JsonRequest("LOGIN");
        login.addDataItem("type", "email");
        login.addDataItem("email", "bob@example.com");
        login.addDataItem("password", "bob-pw1");
        assertTrue(bob.sendRequest(login, null).isRequestSuccess());
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Arrays.asList("bob@example.com", "cy@example.com"));
        // Bob and cy are invited, and the Results of the invite is not checked.
        new UserMeetsInteractorImpl().inviteToMeet(meet.assertCompleted(), null, invitees, new Results<Void>());
        // Bob declines the meet's binder first, which is why "declined" heads the expected list.
        JsonRequest decline = new JsonRequest("DECLINE_BOARD");
        decline.addDataItem("id", meet.assertCompleted().getBinderId());
        assertTrue(bob.sendRequest(decline, null).isRequestSuccess());
        // JOIN_MEET followed by LEAVE_MEET yields the enter and left events, named "Bob Stone"
        // from the seeded first and last name.
        for (String type : new String[]{"JOIN_MEET", "LEAVE_MEET"}) {
            JsonRequest req = new JsonRequest(type);
            req.addDataItem("meet_key", key);
            assertTrue(bob.sendRequest(req, null).isRequestSuccess());
        }
        JsonRequest end = new JsonRequest("END_MEET");
        end.addDataItem("meet_key", key);
        // Ann ends the meet, and the expected list shows "not joined" reported before "ended".
        SdkFactory.getBinderSdk().sendRequest(end, null);
        // cleanup runs only after every request, so the heard list is complete when it is
        // asserted.
        status.cleanup();

        assertEquals("[declined, enter Bob Stone, left Bob Stone, not joined, ended]", heard.toString());
    }

    @Test
    public void receiveASeededAuditLogEvent() {
        AuditLogInteractor audit = AuditLogInteractorImpl.getInstance();
        final List<AuditLogInteractor.AuditLogEvent> events = new ArrayList<>();
        audit.init(new AuditLogInteractor.OnAuditLogCallback() {
            @Override
            public void onLogEvent(AuditLogInteractor.AuditLogEvent event) {
                events.add(event);
            }
        });
        audit.subscribe();
        // Seeding an audit log under Ann while subscribed delivers one event; the empty "note"
        // value does not appear in extraInfo, so it prints as {file=a.pdf}.
        MxBinderSdkImpl.seed(ann, "audit_logs", props("action_id", 7, "board_id", "B1", "feed_id", 42L,
                "extra_info", props("file", "a.pdf", "note", "")));
        audit.cleanup();

        assertEquals(1, events.size());
        // actionId is compared as the int 7 and feedId as the long 42L, matching the types that
        // were seeded.
        assertEquals(7, events.get(0).actionId);
        assertEquals("B1", events.get(0).binderId);
        assertEquals(42L, events.get(0).feedId);
        assertEquals("{file=a.pdf}", events.get(0).extraInfo.toString());
    }

    @Test
    public void listASeededAgentsRootFolder() {
        // seed returns the new agent's id, which becomes the parent of both seeded entries.
        String agentId = MxBinderSdkImpl.seed(ann, "agents", props("name", "Desktop"));
        MxBinderSdkImpl.seed(ann, "entries", props("parent", agentId, "name", "Docs"));
        MxBinderSdkImpl.seed(ann, "entries", props("parent", agentId, "name", "Report.pdf"));
        XeAgentInteractor agents = new XeAgentInteractorImpl();
        agents.init(MyProfileInteractorImpl.getInstance().getCurrentUser(), null);
        Results<List<XeAgent>> listed = new Results<>();
        agents.subscribeAgents(listed);
        // The first listed agent is the seeded "Desktop" agent.
        XeAgent agent = listed.assertCompleted().get(0);

        final List<XeAgent> listedRoot = new ArrayList<>();
        agents.listAgentRootFolder(agent, new XeAgentInteractor.OnListAgentRootFolderCallback() {
            @Override
            public void onListAgentRootFolderRequestSuccess(XeAgent a) {
                listedRoot.add(a);
            }

            // The failure callback records nothing, so a failed listing shows up as listedRoot
            // having size 0.
            @Override
            public void onListAgentRootFolderRequestFailed(int errorCode, String message) {
            }
        });
        assertEquals(1, listedRoot.size());
        // A fresh Entry given the agent's object id and id reads the listed children, which come
        // back in seeding order: Docs, then Report.pdf.
        Entry root = new Entry();
        root.setObjectId(agent.getObjectId());
        root.setId(agent.getId());
        List<String> names = new ArrayList<>();
        for (Entry e : root.getEntries()) {
            names.add(e.getName());
        }
        assertEquals("[Docs, Report.pdf]", names.toString());
        agents.cleanup();
    }
}
