/*
 * Each test rebuilds the in-memory server data through MxBinderSdkImpl and seeds records under
 * board B1. It then reads them through entity objects pointed at B1 by setObjectId and at one
 * record by setId.
 */
package com.belrazo.binder.model.entity;

import static org.junit.Assert.assertEquals;

import com.belrazo.isdk.impl.MxBinderSdkImpl;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Lists an entity reads from the core: a folder's own sub-folders and files, a flow reference's
 * files on repeated reads.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityListsTest {

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException, a
     * non-String key throws ClassCastException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> props(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Before
    public void binder() {
        // Resetting first keeps records from an earlier test out of the lists counted below.
        MxBinderSdkImpl.resetServer();
        MxBinderSdkImpl.seed("B1", null, props("kind", "board"));
    }

    @Test
    public void aFolderListsOnlyItsOwnSubFoldersAndFiles() {
        String plans = MxBinderSdkImpl.seed("B1", "folders", props("name", "plans"));
        String drafts = MxBinderSdkImpl.seed("B1", "folders", props("name", "drafts", "parent", plans));
        MxBinderSdkImpl.seed("B1", "folders", props("name", "photos"));
        String plan = MxBinderSdkImpl.seed("B1", "files", props("name", "plan.pdf", "parent", plans));
        // Only drafts and plan.pdf name plans as parent, while photos and root.pdf have none, so
        // those two must not appear in the plans folder's lists.
        MxBinderSdkImpl.seed("B1", "files", props("name", "root.pdf"));

        BinderFolder folder = new BinderFolder();
        folder.setObjectId("B1");
        folder.setId(plans);

        assertEquals(1, folder.getSubFolders().size());
        assertEquals(drafts, folder.getSubFolders().get(0).getId());
        assertEquals(1, folder.getSubFiles().size());
        assertEquals(plan, folder.getSubFiles().get(0).getId());
    }

    @Test
    public void aFlowReferenceListsItsFilesOnceOnEveryRead() {
        String file = MxBinderSdkImpl.seed("B1", "files", props("name", "spec.pdf"));
        String ref = MxBinderSdkImpl.seed("B1", "references", props("file", file));

        FlowReference reference = new FlowReference();
        reference.setObjectId("B1");
        reference.setId(ref);

        // Reading twice must still give one file, so a later read may not add to the first read's
        // result; the entry must be exactly BinderFile, not a subclass.
        assertEquals(1, reference.getFiles().size());
        assertEquals(1, reference.getFiles().size());
        assertEquals(file, reference.getFiles().get(0).getId());
        assertEquals(BinderFile.class, reference.getFiles().get(0).getClass());
    }
}
