/*
 * Checks folders and files in a fresh ALICE binder. Each test gets a folder interactor, whose
 * callback records every event by method name, and an importer bound to the same binder. The
 * helpers create a folder, import a PDF of a given page count, list a folder's files and map
 * entities to ids, each failing the test unless its request completed. The tests cover importing
 * and page listing, renaming, copying, moving, reordering and deleting, refusal of an empty folder
 * name, and a custom content listener that tags an upload and declines a copy.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A folder in a binder, an image and a PDF imported into it, and what can be done to its files.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesAndFoldersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BinderObject binder;
    private BinderFileFolderInteractorImpl folders;
    private FileImportInteractorImpl importer;
    /** The file and folder events heard, by name. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        binder = ContentFixture.aliceBinder(tmp.getRoot());
        folders = new BinderFileFolderInteractorImpl();
        // Every callback call is appended by method name, so tests can assert either order
        // (events.get) or mere presence (contains).
        folders.init(binder, (BinderFileFolderInteractor.OnBinderFileFolderCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BinderFileFolderInteractor.OnBinderFileFolderCallback.class},
                (proxy, method, args) -> events.add(method.getName())), null);
        importer = new FileImportInteractorImpl();
        importer.init(binder);
    }

    private BinderFolder folder(String name) {
        Results<BinderFolder> folder = new Results<>();
        folders.createFolder(name, null, folder);
        return folder.assertCompleted();
    }

    /**
     * The PDF written to disk and the page count passed to the importer are the same number, so
     * the imported file's page list can be checked against it.
     */
    private BinderFile importPdf(BinderFolder into, String name, int pages) throws Exception {
        Results<BinderFile> pdf = new Results<>();
        importer.createPdfFile(into, ContentFixture.pdf(tmp.getRoot(), name, pages).getPath(), name,
                pages, 0, null, null, false, null, pdf);
        return pdf.assertCompleted();
    }

    @Test
    public void importsAnImageAndAPdfIntoAFolderAndListsTheirPages() throws Exception {
        BinderFolder reports = folder("Reports");
        assertEquals("Reports", reports.getName());

        Results<BinderFile> image = new Results<>();
        // The 640 by 480 size given here is what the first page reports back as its width below.
        importer.createImageFile(reports, ContentFixture.png(tmp.getRoot(), "site.png").getPath(), "site.png",
                640, 480, null, null, false, null, image);
        assertEquals(Arrays.asList(image.assertCompleted().getId()), ids(filesIn(reports)));
        BinderFile pdf = importPdf(reports, "budget.pdf", 3);
        // Only the first two events are checked: a file's creation is heard before its pages.
        assertEquals("onBinderFilesCreated", events.get(0));
        assertEquals("onBinderPagesCreated", events.get(1));

        // Files list in import order, image first.
        assertEquals(Arrays.asList(image.assertCompleted().getId(), pdf.getId()), ids(filesIn(reports)));
        assertEquals(reports.getId(), pdf.getParent().getId());

        // The same folder through the page view, and each file's pages.
        PageViewInteractorImpl pageView = new PageViewInteractorImpl();
        List<String> viewed = new ArrayList<>();
        // A second recording proxy keeps page-view events apart from the folder events in the
        // events list.
        pageView.init(binder, (BinderFileFolderInteractor.OnBinderFilePageCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{BinderFileFolderInteractor.OnBinderFilePageCallback.class},
                (proxy, method, args) -> viewed.add(method.getName())));
        Results<List<EntityBase>> listed = new Results<>();
        pageView.subscribePages(reports, listed);
        // Two entries, the image and the PDF; the location file is not imported yet.
        assertEquals(2, listed.assertCompleted().size());
        assertEquals(1, image.assertCompleted().getPages().size());
        assertEquals(640, image.assertCompleted().getPages().get(0).getWidth());
        assertEquals(3, pdf.getPages().size());
        assertEquals(3, pdf.getPageCount());
        // Each PDF page carries the file's name.
        assertEquals("budget.pdf", pdf.getPages().get(2).getName());

        // A location keeps its tags on its page.
        Map<String, String> tags = new HashMap<>();
        tags.put("address", "1 Main St");
        Results<BinderFile> place = new Results<>();
        importer.createLocationFile(reports, ContentFixture.png(tmp.getRoot(), "map.png").getPath(), "Office",
                320, 240, null, tags, false, null, place);
        // The tags map given at import comes back unchanged on the location's single page.
        assertEquals(tags, place.assertCompleted().getPages().get(0).getPageTags());
        // the view keeps a file added while it follows the folder, and hears it renamed
        viewed.clear();
        Results<Void> renamed = new Results<>();
        folders.renameFile(place.assertCompleted(), "Head office", renamed);
        renamed.assertCompleted();
        assertTrue(viewed.toString(), viewed.contains("onBinderFilesUpdated"));
    }

    @Test
    public void renamesCopiesMovesAndDeletesFiles() throws Exception {
        BinderFolder drafts = folder("Drafts");
        BinderFolder finals = folder("Finals");
        BinderFile plan = importPdf(drafts, "plan.pdf", 2);

        Results<Void> renamed = new Results<>();
        folders.renameFile(plan, "plan-v2.pdf", renamed);
        renamed.assertCompleted();
        // The rename updates the same BinderFile object the test holds.
        assertEquals("plan-v2.pdf", plan.getName());

        // A copy into the same binder keeps name and pages.
        UserBinder self = new UserBinder(ContentFixture.ALICE, ContentFixture.userBinderId);
        Results<List<BinderFile>> copies = new Results<>();
        folders.copyFiles(Collections.singletonList(plan), self, finals, copies);
        BinderFile copy = copies.assertCompleted().get(0);
        assertEquals("plan-v2.pdf", copy.getName());
        assertEquals(2, copy.getPages().size());

        Results<Void> moved = new Results<>();
        // The cast selects the overload that takes a UserBinder; with null, the parent check below
        // shows the file lands in finals.
        folders.moveFiles(Collections.singletonList(plan), finals, (UserBinder) null, moved);
        moved.assertCompleted();
        assertEquals(finals.getId(), plan.getParent().getId());
        // Finals now holds the copy and the moved plan, and drafts is empty.
        assertEquals(2, filesIn(finals).size());
        assertEquals(0, filesIn(drafts).size());

        Results<Void> reordered = new Results<>();
        // Moving copy onto plan orders copy before plan, which the sequence comparison and the
        // order event both confirm.
        folders.moveFile(copy, plan, reordered);
        reordered.assertCompleted();
        assertTrue(events.contains("onBinderFileOrderUpdated"));
        assertTrue(copy.getSequence() < plan.getSequence());

        Results<Void> deleted = new Results<>();
        folders.deleteFiles(Collections.singletonList(copy), deleted);
        deleted.assertCompleted();
        assertEquals(Collections.singletonList(plan.getId()), ids(filesIn(finals)));
        // Deletion clears the local object too: no pages and a null name.
        assertEquals(0, copy.getPages().size());
        assertNull(copy.getName());
    }

    @Test
    public void refusesAnEmptyFolderName() {
        // An empty name throws IllegalArgumentException at once rather than completing with an
        // error code.
        try {
            folders.createFolder("", null, new Results<BinderFolder>());
            fail("an empty name was accepted");
        } catch (IllegalArgumentException expected) {
        }
        Results<List<BinderFolder>> top = new Results<>();
        // The empty list shows the refused call created no folder.
        folders.subscribeSubFolders(null, top);
        assertEquals(0, top.assertCompleted().size());
    }

    @Test
    public void aCustomContentListenerTagsAnUploadAndCanDeclineACopy() throws Exception {
        BinderFolder inbox = folder("Inbox");
        // A mutable list, because remove(0) consumes one answer per call: true for the upload,
        // then false for the copy.
        final List<Boolean> answers = new ArrayList<>(Arrays.asList(true, false));
        // The same listener is set on both interactors, so they share this answer queue and the
        // custom info string.
        OnCustomChatContentListener listener = (content, handler) -> handler.handle(answers.remove(0), "geo:48.1,11.5");
        importer.setCustomChatContentListener(listener);
        folders.setCustomChatContentListener(listener);

        Results<BinderFile> uploaded = new Results<>();
        importer.uploadResourceFile(inbox, Uri.fromFile(ContentFixture.png(tmp.getRoot(), "scan.png")), "scan.png",
                false, null, uploaded);
        // The accepted upload stores the listener's info string on the file.
        assertEquals("geo:48.1,11.5", uploaded.assertCompleted().getCustomInfo());

        Results<List<BinderFile>> copies = new Results<>();
        folders.copyFiles(Collections.singletonList(uploaded.assertCompleted()),
                new UserBinder(ContentFixture.ALICE, ContentFixture.userBinderId), inbox, copies);
        // The declined copy reports 403, and the inbox still holds only the original file.
        assertEquals(403, copies.errorCode);
        assertEquals(1, filesIn(inbox).size());
    }

    private List<BinderFile> filesIn(BinderFolder folder) {
        Results<List<BinderFile>> files = new Results<>();
        // Subscribes anew on each call, so the list reflects the folder's state at that moment.
        folders.subscribeSubFiles(folder, files);
        return files.assertCompleted();
    }

    private static List<String> ids(List<? extends EntityBase> entities) {
        List<String> ids = new ArrayList<>();
        for (EntityBase e : entities) {
            ids.add(e.getId());
        }
        return ids;
    }
}
