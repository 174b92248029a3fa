package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderFlow;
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
        ContentFixture.Result<BinderFlow> created = new ContentFixture.Result<>();
        binderInteractor.createTodo("Launch", "Ship it in May", null, created);
        flow = created.get();
        flowInteractor = new BinderFlowInteractorImpl();
        flowInteractor.init(flow, null, null, null, null);
    }

    @Test
    public void checklistCommentAndBookmarkOfAFlowInMyFlows() {
        assertEquals("Ship it in May", flow.getNote());

        ContentFixture.Result<BinderChecklist> checklist = new ContentFixture.Result<>();
        flowInteractor.createCheckList("Before launch", null, checklist);
        flowInteractor.createChecklistTask(checklist.get(), "Write notes", null, new ContentFixture.Result<Void>());
        flowInteractor.createChecklistTask(checklist.get(), "Tag release", null, new ContentFixture.Result<Void>());
        ContentFixture.Result<List<ChecklistTask>> tasks = new ContentFixture.Result<>();
        flowInteractor.subscribeChecklistTasks(checklist.get(), tasks);
        assertEquals(2, tasks.get().size());
        ContentFixture.Result<Void> ticked = new ContentFixture.Result<>();
        flowInteractor.updateChecklistTask(tasks.get().get(0), null, null, true, ticked);
        ticked.get();
        assertEquals(2, flow.getTotalTaskCount());
        assertEquals(1, flow.getTotalCompletedTaskCount());
        assertEquals("Before launch", flow.getLastChecklist().getName());

        flowInteractor.sendTextMessage("Looks good", null, null, new ContentFixture.Result<Void>());
        assertEquals(1, flow.getComments().size());
        assertEquals("Looks good", flow.getComments().get(0).getText());
        ContentFixture.Result<Void> bookmarked = new ContentFixture.Result<>();
        flowInteractor.setBookmarked(true, bookmarked);
        bookmarked.get();
        assertTrue(flow.isBookmarked());

        UserFlowsInteractorImpl myFlows = new UserFlowsInteractorImpl();
        ContentFixture.Result<List<UserFlow>> todos = new ContentFixture.Result<>();
        myFlows.subscribe(true, todos);
        assertEquals(1, todos.get().size());
        assertEquals(flow.getId(), todos.get().get(0).getFlow().getId());
        assertTrue(todos.get().get(0).isBookmarked());
    }

    @Test
    public void refusesToCompleteAFlowThatIsNoLongerATodo() {
        flowInteractor.makeTodo(false, "Launch", null, new ContentFixture.Result<Void>());
        ContentFixture.Result<Void> completed = new ContentFixture.Result<>();
        flowInteractor.setCompleted(true, completed);
        assertEquals(500, completed.errorCode);
        assertEquals(0, flow.getTotalTaskCount());

        UserFlowsInteractorImpl myFlows = new UserFlowsInteractorImpl();
        ContentFixture.Result<List<UserFlow>> todos = new ContentFixture.Result<>();
        myFlows.subscribe(true, todos);
        assertTrue(todos.get().isEmpty());
    }
}
