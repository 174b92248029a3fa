package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.model.entity.UserFlow;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A flow of a binder: its checklist and tasks, a comment, a bookmark, and the user's flows.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BinderFlow flow;
    private BinderFlowInteractorImpl flowInteractor;

    @Before
    public void setUp() {
        BinderObject binder = ContentFixture.aliceBinder(tmp.getRoot());
        BinderInteractorImpl binderInteractor = new BinderInteractorImpl(binder);
        Results<BinderFlow> created = new Results<>();
        // Name and note are separate arguments; the note is read back through getNote.
        binderInteractor.createTodo("Launch", "Ship it in May", null, created);
        flow = created.assertCompleted();
        flowInteractor = new BinderFlowInteractorImpl();
        // All callbacks are null, so results are read only from Results and from the flow object
        // itself.
        flowInteractor.init(flow, null, null, null, null);
    }

    @Test
    public void checklistCommentAndBookmarkOfAFlowInMyFlows() {
        assertEquals("Ship it in May", flow.getNote());

        Results<BinderChecklist> checklist = new Results<>();
        flowInteractor.createCheckList("Before launch", null, checklist);
        flowInteractor.createChecklistTask(checklist.assertCompleted(), "Write notes", null, new Results<Void>());
        flowInteractor.createChecklistTask(checklist.assertCompleted(), "Tag release", null, new Results<Void>());
        Results<List<ChecklistTask>> tasks = new Results<>();
        flowInteractor.subscribeChecklistTasks(checklist.assertCompleted(), tasks);
        assertEquals(2, tasks.assertCompleted().size());
        Results<Void> ticked = new Results<>();
        // Ticking the first of two tasks leaves 2 in the total and 1 completed, counted on the
        // flow object the test holds.
        flowInteractor.updateChecklistTask(tasks.assertCompleted().get(0), null, null, true, ticked);
        ticked.assertCompleted();
        assertEquals(2, flow.getTotalTaskCount());
        assertEquals(1, flow.getTotalCompletedTaskCount());
        assertEquals("Before launch", flow.getLastChecklist().getName());

        flowInteractor.sendTextMessage("Looks good", null, null, new Results<Void>());
        // The comment shows up on the flow object right after sending, without a fresh fetch.
        assertEquals(1, flow.getComments().size());
        assertEquals("Looks good", flow.getComments().get(0).getText());
        Results<Void> bookmarked = new Results<>();
        flowInteractor.setBookmarked(true, bookmarked);
        bookmarked.assertCompleted();
        assertTrue(flow.isBookmarked());
        // a clip by its web address
        Results<BinderReference> clip = new Results<>();
        // The clip is given by web address, not by local path, and comes back as a reference
        // holding one file.
        flowInteractor.uploadClipFile(null, "https://media.example.com/demo.mp4", "demo.mp4", clip);
        assertEquals(1, clip.assertCompleted().getFiles().size());

        UserFlowsInteractorImpl myFlows = new UserFlowsInteractorImpl();
        Results<List<UserFlow>> todos = new Results<>();
        myFlows.subscribe(true, todos);
        assertEquals(1, todos.assertCompleted().size());
        assertEquals(flow.getId(), todos.assertCompleted().get(0).getFlow().getId());
        assertTrue(todos.assertCompleted().get(0).isBookmarked());
    }

    @Test
    public void refusesToCompleteAFlowThatIsNoLongerATodo() {
        flowInteractor.makeTodo(false, "Launch", null, new Results<Void>());
        Results<Void> completed = new Results<>();
        flowInteractor.setCompleted(true, completed);
        assertEquals(500, completed.errorCode);
        assertEquals(0, flow.getTotalTaskCount());

        UserFlowsInteractorImpl myFlows = new UserFlowsInteractorImpl();
        Results<List<UserFlow>> todos = new Results<>();
        myFlows.subscribe(true, todos);
        assertTrue(todos.assertCompleted().isEmpty());
    }
}
