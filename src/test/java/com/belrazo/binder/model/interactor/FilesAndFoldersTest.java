package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.controller.OnCustomChatContentListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

    @Before
    public void setUp() {
        binder = ContentFixture.aliceBinder(tmp.getRoot());
        folders = new BinderFileFolderInteractorImpl();
        folders.init(binder, null, null);
        importer = new FileImportInteractorImpl();
        importer.init(binder);
    }

    private BinderFolder folder(String name) {
        ContentFixture.Result<BinderFolder> folder = new ContentFixture.Result<>();
        folders.createFolder(name, null, folder);
        return folder.get();
    }

    private BinderFile importPdf(BinderFolder into, String name, int pages) throws Exception {
        ContentFixture.Result<BinderFile> pdf = new ContentFixture.Result<>();
        importer.createPdfFile(into, ContentFixture.pdf(tmp.getRoot(), name, pages).getPath(), name,
                pages, 0, null, null, false, null, pdf);
        return pdf.get();
    }

    @Test
    public void importsAnImageAndAPdfIntoAFolderAndListsTheirPages() throws Exception {
        BinderFolder reports = folder("Reports");
        assertEquals("Reports", reports.getName());

        ContentFixture.Result<BinderFile> image = new ContentFixture.Result<>();
        importer.createImageFile(reports, ContentFixture.png(tmp.getRoot(), "site.png").getPath(), "site.png",
                640, 480, null, null, false, null, image);
        BinderFile pdf = importPdf(reports, "budget.pdf", 3);

        assertEquals(Arrays.asList(image.get().getId(), pdf.getId()), ids(filesIn(reports)));
        assertEquals(reports.getId(), pdf.getParent().getId());

        // The same folder through the page view, and each file's pages.
        PageViewInteractorImpl pageView = new PageViewInteractorImpl();
        pageView.init(binder, null);
        ContentFixture.Result<List<EntityBase>> viewed = new ContentFixture.Result<>();
        pageView.subscribePages(reports, viewed);
        assertEquals(2, viewed.get().size());
        assertEquals(1, image.get().getPages().size());
        assertEquals(640, image.get().getPages().get(0).getWidth());
        assertEquals(3, pdf.getPages().size());
        assertEquals(3, pdf.getPageCount());
        assertEquals("budget.pdf", pdf.getPages().get(2).getName());
    }

    @Test
    public void renamesCopiesMovesAndDeletesFiles() throws Exception {
        BinderFolder drafts = folder("Drafts");
        BinderFolder finals = folder("Finals");
        BinderFile plan = importPdf(drafts, "plan.pdf", 2);

        ContentFixture.Result<Void> renamed = new ContentFixture.Result<>();
        folders.renameFile(plan, "plan-v2.pdf", renamed);
        renamed.get();
        assertEquals("plan-v2.pdf", plan.getName());

        // A copy into the same binder keeps name and pages.
        UserBinder self = new UserBinder(ContentFixture.ALICE, ContentFixture.userBinderId);
        ContentFixture.Result<List<BinderFile>> copies = new ContentFixture.Result<>();
        folders.copyFiles(Collections.singletonList(plan), self, finals, copies);
        BinderFile copy = copies.get().get(0);
        assertEquals("plan-v2.pdf", copy.getName());
        assertEquals(2, copy.getPages().size());

        ContentFixture.Result<Void> moved = new ContentFixture.Result<>();
        folders.moveFiles(Collections.singletonList(plan), finals, (UserBinder) null, moved);
        moved.get();
        assertEquals(finals.getId(), plan.getParent().getId());
        assertEquals(2, filesIn(finals).size());
        assertEquals(0, filesIn(drafts).size());

        ContentFixture.Result<Void> deleted = new ContentFixture.Result<>();
        folders.deleteFiles(Collections.singletonList(copy), deleted);
        deleted.get();
        assertEquals(Collections.singletonList(plan.getId()), ids(filesIn(finals)));
        assertEquals(0, copy.getPages().size());
        assertNull(copy.getName());
    }

    @Test
    public void refusesAnEmptyFolderName() {
        try {
            folders.createFolder("", null, new ContentFixture.Result<BinderFolder>());
            fail("an empty name was accepted");
        } catch (IllegalArgumentException expected) {
        }
        ContentFixture.Result<List<BinderFolder>> top = new ContentFixture.Result<>();
        folders.subscribeSubFolders(null, top);
        assertEquals(0, top.get().size());
    }

    @Test
    public void aCustomContentListenerTagsAnUploadAndCanDeclineACopy() throws Exception {
        BinderFolder inbox = folder("Inbox");
        final List<Boolean> answers = new ArrayList<>(Arrays.asList(true, false));
        OnCustomChatContentListener listener = (content, handler) -> handler.handle(answers.remove(0), "geo:48.1,11.5");
        importer.setCustomChatContentListener(listener);
        folders.setCustomChatContentListener(listener);

        ContentFixture.Result<BinderFile> uploaded = new ContentFixture.Result<>();
        importer.uploadResourceFile(inbox, Uri.fromFile(ContentFixture.png(tmp.getRoot(), "scan.png")), "scan.png",
                false, null, uploaded);
        assertEquals("geo:48.1,11.5", uploaded.get().getCustomInfo());

        ContentFixture.Result<List<BinderFile>> copies = new ContentFixture.Result<>();
        folders.copyFiles(Collections.singletonList(uploaded.get()),
                new UserBinder(ContentFixture.ALICE, ContentFixture.userBinderId), inbox, copies);
        assertEquals(403, copies.errorCode);
        assertEquals(1, filesIn(inbox).size());
    }

    private List<BinderFile> filesIn(BinderFolder folder) {
        ContentFixture.Result<List<BinderFile>> files = new ContentFixture.Result<>();
        folders.subscribeSubFiles(folder, files);
        return files.get();
    }

    private static List<String> ids(List<? extends EntityBase> entities) {
        List<String> ids = new ArrayList<>();
        for (EntityBase e : entities) {
            ids.add(e.getId());
        }
        return ids;
    }
}
