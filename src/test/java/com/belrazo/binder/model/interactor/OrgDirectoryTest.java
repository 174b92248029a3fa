/*
 * Tests the org directory and the sorted subscription apps by seeding server records directly with
 * seed(owner, collection, properties). A null collection creates or extends the object named by
 * the first argument, while a named collection adds a child record and returns its id. The
 * directory test builds an org with units and members and links Ann to it; the apps test creates a
 * real org and then seeds boards and feeds under it.
 */
package com.belrazo.binder.model.interactor;

import static com.belrazo.binder.model.interactor.ContentFixture.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BizGroupUnit;
import com.belrazo.binder.model.entity.GroupBinder;
import com.belrazo.core.webapp.SortedSubscriptionAppManager;
import com.belrazo.core.webapp.SubscriptionApp;
import com.belrazo.core.webapp.WebAppManagerFactory;
import com.belrazo.isdk.impl.MxBinderSdkImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class OrgDirectoryTest {

    private String ann;

    @Before
    public void setUp() {
        ann = CoreFixture.freshUser("ann@example.com", "Ann", "Lee");
    }

    @Test
    public void searchTheOrgDirectoryForASeededMember() {
        // ORG1 gets two root units, Sales and Engineering; Mobile is a child of Engineering
        // through its parent id.
        MxBinderSdkImpl.seed("ORG1", null, props("kind", "org", "name", "Acme"));
        String sales = MxBinderSdkImpl.seed("ORG1", "org_units", props("name", "Sales"));
        String eng = MxBinderSdkImpl.seed("ORG1", "org_units", props("name", "Engineering"));
        MxBinderSdkImpl.seed("ORG1", "org_units", props("name", "Mobile", "parent", eng));
        MxBinderSdkImpl.seed("UBOB", null, props("kind", "user", "user_id", "UBOB", "first_name", "Bob", "last_name", "Stone"));
        // Ann and Bob are both members, and only Bob is placed in Sales through user_all_units.
        MxBinderSdkImpl.seed("ORG1", "members", props("user_id", ann, "status", "member"));
        MxBinderSdkImpl.seed("ORG1", "members", props("user_id", "UBOB", "status", "member",
                "user_all_units", Arrays.asList(sales)));
        // Setting group_id on Ann links her to ORG1; without it the directory answers 404 "No org
        // id", as the next test shows.
        MxBinderSdkImpl.seed(ann, null, props("group_id", "ORG1"));

        BizGroupInteractor directory = new BizGroupInteractorImpl();
        Results<Collection<BizGroupUnit>> units = new Results<>();
        directory.retrieveRootGroupUnits(units);
        // The TreeMap orders the roots by name, so the check does not depend on the order they are
        // returned in; Mobile is absent because it has a parent.
        Map<String, BizGroupUnit> roots = new TreeMap<>();
        for (BizGroupUnit root : units.assertCompleted()) {
            roots.put(root.getName(), root);
        }
        assertEquals("[Engineering, Sales]", roots.keySet().toString());
        // Engineering's first sub-unit is Mobile, whose parent id must be Engineering's id.
        assertEquals(eng, roots.get("Engineering").getSubUnits().get(0).getParent().getId());
        BizGroupUnit unit = roots.get("Sales");
        Results<List<BizGroupMember>> found = new Results<>();
        // The lowercase query "stone" must find Bob Stone, with paging arguments 0 and 20.
        directory.searchGroupMembers(null, "stone", 0, 20, found);
        assertEquals(1, found.assertCompleted().size());
        assertEquals("Bob Stone", found.assertCompleted().get(0).getName());
        Results<List<BizGroupMember>> inSales = new Results<>();
        // Sales has only Bob as a member, so the first result is UBOB.
        directory.retrieveGroupMembers(unit, 0, 20, inSales);
        assertEquals("UBOB", inSales.assertCompleted().get(0).getUserId());
    }

    @Test
    public void withoutAnOrgTheDirectoryAnswersNoOrgId() {
        Results<List<BizGroupMember>> found = new Results<>();
        new BizGroupInteractorImpl().searchGroupMembers(null, "bob", 0, 20, found);
        assertEquals(404, found.errorCode);
        assertEquals("No org id", found.errorMessage);
    }

    @Test
    public void subscriptionAppsOfMyNewOrgAreListedNewestFirst() {
        SortedSubscriptionAppManager apps = WebAppManagerFactory.getInstance().getSortedSubscriptionAppManager();
        Results<Void> created = new Results<>();
        // createOrg makes Ann's org, and its id is read back from the profile afterwards.
        MyProfileInteractorImpl.getInstance().createOrg("Acme", "acme", created);
        created.assertCompleted();
        String org = MyProfileInteractorImpl.getInstance().getOrgId();
        // Apps of the new org still reach the manager's listeners.
        final List<String> heard = new ArrayList<>();
        // The listener is registered before seeding, and it is expected to fire three times during
        // the seeding below.
        apps.addOnSubscriptionAppUpdatedListener(() -> heard.add("updated"));
        MxBinderSdkImpl.seed(org, null, props("has_app_subscription", true));
        // Traced order: Tips (last feed 300), then Jobs (updated_time 200), then News (last feed
        // 100) gives Tips, Jobs, News, so the list is newest first and Jobs' updated_time competes
        // with the inner boards' last feed timestamps.
        app(org, "News", 1, 100L);
        app(org, "Tips", 2, 300L);
        MxBinderSdkImpl.seed(org, "boards", props("board_id", "BJOBS", "name", "Jobs",
                "group_board_sequence", 3L, "updated_time", 200L));

        List<String> names = new ArrayList<>();
        for (SubscriptionApp app : apps.getSubscriptionApps()) {
            names.add(app.getName());
        }
        assertEquals(Arrays.asList("Tips", "Jobs", "News"), names);
        assertEquals(3, heard.size());
        SubscriptionApp tips = apps.getSubscriptionApps().get(0);
        apps.subscribe(tips, null);
        assertEquals(1, apps.getSubscribedApps().size());
        // After Tips and News (index 2) are marked read, no unread articles remain, although Jobs
        // at index 1 is never marked.
        assertTrue(apps.hasUnreadArticles());
        tips.markAsRead();
        apps.getSubscriptionApps().get(2).markAsRead();
        assertFalse(apps.hasUnreadArticles());

        final List<String> lastFeeds = new ArrayList<>();
        GroupBindersInteractor groups = new GroupBindersInteractorImpl();
        // Only onLastFeedUpdated records anything; the other group-binder callbacks are ignored.
        groups.init(org, new GroupBindersInteractor.OnGroupBinderCallback() {
            @Override
            public void onGroupBindersCreated(List<GroupBinder> binders) {
            }

            @Override
            public void onGroupBindersUpdated(List<GroupBinder> binders) {
            }

            @Override
            public void onGroupBindersDeleted(List<GroupBinder> binders) {
            }

            @Override
            public void onLastFeedUpdated(GroupBinder binder) {
                lastFeeds.add(binder.getName());
            }
        });
        groups.subscribe(new Results<List<GroupBinder>>());
        // Ann is seeded as a user of News's inner board, with access_type 200, before she posts to
        // it.
        MxBinderSdkImpl.seed("IBNews", "users", props("user_id", ann, "access_type", 200));
        BinderObject news = new BinderObject();
        news.setObjectId("IBNews");
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(news, null);
        // Posting a text message to the inner board IBNews must be reported as a last-feed update
        // of the group binder named "News".
        feeds.sendTextMessage("Spring issue is out", null, null, new Results<Void>());
        assertEquals("[News]", lastFeeds.toString());
        groups.cleanup();
    }

    /** A group binder whose inner binder's last feed has the timestamp. */
    private static void app(String org, String name, long sequence, long timestamp) {
        // The inner board id is "IB" plus the name and the group board id is "B" plus the name;
        // the feed is seeded first so its id can be set as the inner board's last_feed.
        String inner = "IB" + name;
        MxBinderSdkImpl.seed(inner, null, props("kind", "board"));
        String feed = MxBinderSdkImpl.seed(inner, "feeds", props("timestamp", timestamp));
        MxBinderSdkImpl.seed(inner, null, props("last_feed", feed));
        MxBinderSdkImpl.seed(org, "boards", props("board_id", "B" + name, "inner_board_id", inner, "name", name,
                "group_board_sequence", sequence));
    }
}
