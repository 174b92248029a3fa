/*
 * Gives each test a fresh binder from ContentFixture with ALICE signed in. A feeds interactor is
 * bound to that binder and has already sent two messages, the second mentioning BOB. The tests
 * page through the feeds, check mentions from the sender's and from BOB's side, and search
 * messages, files and pages. Hits stores whatever the search callback last delivered.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Messages in a binder's chat: paging through the feeds, a mention, and a search.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsMentionsSearchTest {

    /**
     * A per-test directory holds the client cache and the generated files, so runs do not share
     * files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BinderObject binder;
    private BinderFeedsInteractorImpl feeds;

    @Before
    public void setUp() {
        binder = ContentFixture.aliceBinder(tmp.getRoot());
        feeds = new BinderFeedsInteractorImpl();
        // The null callback means feed events are not observed here; the tests read results only
        // through Results.
        feeds.init(binder, null);
        feeds.sendTextMessage("Kickoff at nine", null, null, new Results<Void>());
        // The third argument lists BOB, which is what lets the mention tests find this message.
        feeds.sendTextMessage("Bob, the budget review is on Friday", null, Collections.singletonList(ContentFixture.BOB),
                new Results<Void>());
    }

    /**
     * A feed without a comment maps to null instead of being skipped, so it still takes its place
     * in the compared list.
     */
    private static List<String> texts(Collection<BinderFeed> list) {
        List<String> texts = new ArrayList<>();
        for (BinderFeed feed : list) {
            texts.add(feed.getBinderComment() == null ? null : feed.getBinderComment().getText());
        }
        return texts;
    }

    @Test
    public void pagesThroughTheFeedsNewestFirst() throws Exception {
        Results<Collection<BinderFeed>> all = new Results<>();
        feeds.subscribeAllFeeds(all);
        // The full subscription comes back oldest first, the reverse of retrieveFeeds below.
        assertEquals(Arrays.asList("Kickoff at nine", "Bob, the budget review is on Friday"), texts(all.assertCompleted()));

        Results<Collection<BinderFeed>> newest = new Results<>();
        // No anchor and a count of 1 yields only the newest message.
        feeds.retrieveFeeds(null, 1, null, newest);
        assertEquals(Collections.singletonList("Bob, the budget review is on Friday"), texts(newest.assertCompleted()));

        // The newest feed's sequence becomes the anchor; asking for 5 older feeds returns just
        // "Kickoff at nine", since the anchor itself is excluded and only one feed precedes it.
        long before = newest.assertCompleted().iterator().next().getSequence();
        Results<Collection<BinderFeed>> older = new Results<>();
        feeds.retrieveFeeds(before, 5, 0, older);
        assertEquals(Collections.singletonList("Kickoff at nine"), texts(older.assertCompleted()));

        // a voice message lands on the placeholder feed shown while it uploads
        File clip = new File(tmp.getRoot(), "voice.m4a");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The placeholder feed is created from the local path first; after sendVoiceMessage the
        // same object is no longer offline.
        BinderFeed voice = feeds.createVoiceMessageFeed(clip.getPath());
        feeds.sendVoiceMessage(voice, clip.getPath(), 2000, null, new Results<Void>());
        assertFalse(voice.isOffline());
    }

    @Test
    public void theMentionedMemberSeesTheMention() {
        BinderMentionsInteractorImpl aliceMentions = new BinderMentionsInteractorImpl();
        final List<String> aliceHeard = new ArrayList<>();
        // The proxy records the name of every callback method invoked, so an empty list proves no
        // mention event reached ALICE.
        aliceMentions.init(binder, (MentionsInteractor.OnMentionFeedCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MentionsInteractor.OnMentionFeedCallback.class}, (proxy, method, args) -> aliceHeard.add(method.getName())));
        Results<List<BinderFeed>> none = new Results<>();
        aliceMentions.subscribe(none);
        // ALICE has no mentions even though both messages mention BOB.
        assertEquals(0, none.assertCompleted().size());
        feeds.sendTextMessage("Bob, bring the slides", null, Collections.singletonList(ContentFixture.BOB), new Results<Void>());
        assertEquals(0, aliceHeard.size());

        // This replaces SdkFactory's client, so every request from here on is sent as BOB.
        ContentFixture.signIn(tmp.getRoot(), "bob@example.com", "bob-pw1");
        BinderMentionsInteractorImpl bobMentions = new BinderMentionsInteractorImpl();
        bobMentions.init(binder, null);
        Results<List<BinderFeed>> mine = new Results<>();
        bobMentions.retrieveMentionFeeds(mine);
        // Both messages naming BOB come back, in the order they were sent.
        assertEquals(Arrays.asList("Bob, the budget review is on Friday", "Bob, bring the slides"), texts(mine.assertCompleted()));
        Me bob = new Me();
        bob.setObjectId(ContentFixture.BOB);
        UserMentionsInteractorImpl bobsOwn = new UserMentionsInteractorImpl();
        bobsOwn.init(bob, null);
        Results<List<BinderFeed>> own = new Results<>();
        bobsOwn.retrieveMentionFeeds(own);
        // The user-wide mention list equals the per-binder one, since BOB belongs to only this one
        // binder.
        assertEquals(texts(mine.assertCompleted()), texts(own.assertCompleted()));
    }

    @Test
    public void searchesMessagesAndFileNamesAndRejectsAnEmptyKeyword() throws Exception {
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        Results<BinderFile> pdf = new Results<>();
        importer.createPdfFile(null, ContentFixture.pdf(tmp.getRoot(), "Budget-2027.pdf", 1).getPath(),
                "Budget-2027.pdf", 1, 0, null, null, false, null, pdf);
        // the import's feed hands its file on to a copy in the same binder
        Results<Collection<BinderFeed>> all = new Results<>();
        feeds.subscribeAllFeeds(all);
        List<BinderFeed> list = new ArrayList<>(all.assertCompleted());
        Results<Void> copied = new Results<>();
        feeds.copyFeedResource(list.get(list.size() - 1), new UserBinder(ContentFixture.ALICE, ContentFixture.userBinderId), copied);
        copied.assertCompleted();

        Hits hits = new Hits();
        new BinderSearchInteractorImpl().search("budget", binder, hits);
        // Only the second message mentions budget, so the kickoff message is not a feed hit.
        assertEquals(Collections.singletonList("Bob, the budget review is on Friday"), texts(hits.feeds));
        // Two files match "budget": the imported PDF and its copy; each has one page, giving the
        // two page hits.
        assertEquals(2, hits.files.size());
        assertTrue(hits.files.contains(pdf.assertCompleted()));
        assertEquals(2, hits.pages.size());

        Hits empty = new Hits();
        new BinderSearchInteractorImpl().search("", binder, empty);
        // An empty keyword is answered through onSearchRequestFailed with 400 instead of a success
        // callback.
        assertEquals(400, empty.errorCode);
    }

    private static final class Hits implements BinderSearchInteractor.OnSearchCallback {
        List<BinderFeed> feeds;
        List<BinderPage> pages;
        List<BinderFile> files;
        int errorCode;

        @Override
        public void onSearchRequestSuccess(List<BinderFeed> feeds, List<BinderPage> pages, List<BinderFile> files,
                                           List<BinderTodo> todos, String keyword) {
            this.feeds = feeds;
            this.pages = pages;
            this.files = files;
        }

        @Override
        public void onSearchRequestFailed(int errorCode, String message) {
            this.errorCode = errorCode;
        }
    }
}
