package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.EntityBase;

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
 * The todos of a binder: created, completed, edited, commented, attached to, reordered, deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class TodosTest {

    /**
     * A fresh folder per test holds the fixture binder's files, so one test's data never reaches
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BinderObject binder;
    private BinderTodoListInteractorImpl todoList;

    @Before
    public void setUp() {
        binder = ContentFixture.aliceBinder(tmp.getRoot());
        todoList = new BinderTodoListInteractorImpl();
        // The callback is null here because these tests read the lists directly; the reorder test
        // calls init again to pass one.
        todoList.init(binder, null);
    }

    private BinderTodo todo(String name) {
        Results<BinderTodo> todo = new Results<>();
        todoList.createTodo(name, null, null, todo);
        return todo.assertCompleted();
    }

    private static TodoProfileInteractorImpl profile(BinderTodo todo) {
        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.init(todo, null);
        return profile;
    }

    /**
     * Reduces entities to their ids so that lists can be compared by identity and in order.
     */
    private List<String> ids(List<? extends EntityBase> entities) {
        List<String> ids = new ArrayList<>();
        for (EntityBase e : entities) {
            ids.add(e.getId());
        }
        return ids;
    }

    private List<String> listed(int which) {
        Results<List<AbsTodo>> todos = new Results<>();
        if (which < 0) {
            todoList.retrieveOpenedTodoList(todos);
        } else if (which > 0) {
            todoList.retrieveCompletedTodoList(todos);
        } else {
            todoList.retrieveAllTodoList(todos);
        }
        return ids(todos.assertCompleted());
    }

    @Test
    public void completingOneOfThreeTodosSplitsTheOpenAndCompletedLists() {
        BinderTodo milk = todo("Milk");
        BinderTodo bread = todo("Bread");
        BinderTodo eggs = todo("Eggs");

        Results<Void> done = new Results<>();
        profile(bread).markCompleted(true, done);
        // Fails the test here if marking did not complete, before any list is read.
        done.assertCompleted();

        assertEquals(Arrays.asList(milk.getId(), eggs.getId()), listed(-1));
        assertEquals(Collections.singletonList(bread.getId()), listed(1));
        assertEquals(3, listed(0).size());
        // The test expects the very BinderTodo instance it holds to report the change.
        assertTrue(bread.isCompleted());
        assertFalse(milk.isCompleted());
    }

    @Test
    public void renamesDatesAssignsCommentsAndAttachesAFile() {
        BinderTodo todo = todo("Report");
        TodoProfileInteractorImpl profile = profile(todo);
        // Picks the member whose user id is ContentFixture.BOB; if there were none, bob would stay
        // null and the getId call below would throw.
        BinderMember bob = null;
        for (BinderMember m : binder.getMembers()) {
            if (ContentFixture.BOB.equals(m.getUserId())) {
                bob = m;
            }
        }
        Results<BinderFile> file = new Results<>();
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        // Creates a whiteboard file named Draft in the binder; it serves as the attachment below.
        importer.createWhiteboardFile(null, 768, 1024, "Draft", false, null, file);

        profile.updateName("Quarterly report", new Results<Void>());
        profile.setDueDate(1767225600000L, new Results<Void>());
        profile.assignTo(bob, new Results<Void>());
        Results<BinderComment> comment = new Results<>();
        // The comment has text only; its id is compared below with the single id listed by
        // subscribeComments.
        profile.createComment("Numbers are in", null, null, 0, comment);
        // createReferences takes a list of entities, so a one-element list attaches just the
        // imported file.
        profile.createReferences(Collections.<EntityBase>singletonList(file.assertCompleted()), new Results<Void>());

        assertEquals("Quarterly report", todo.getName());
        assertEquals(1767225600000L, todo.getDueDate());
        // The assignee is compared with the member by id, not as the same object.
        assertEquals(bob.getId(), todo.getAssignee().getId());
        assertEquals(1, todo.getCommentCount());
        Results<List<BinderComment>> comments = new Results<>();
        profile.subscribeComments(comments);
        assertEquals(Collections.singletonList(comment.assertCompleted().getId()), ids(comments.assertCompleted()));
        assertEquals("Numbers are in", comments.assertCompleted().get(0).getText());
        Results<List<BinderReference>> refs = new Results<>();
        profile.subscribeReferences(refs);
        // The first reference must carry exactly the imported file.
        assertEquals(Collections.singletonList(file.assertCompleted().getId()), ids(refs.assertCompleted().get(0).getFiles()));

        // Bob finds it among the todos assigned to him.
        ContentFixture.signIn(tmp.getRoot(), "bob@example.com", "bob-pw1");
        // Signing in as the other member and building a new BinderObject with the same object id
        // makes getMyTodoList answer for that member rather than for the first user.
        BinderObject bobsBinder = new BinderObject();
        bobsBinder.setObjectId(binder.getObjectId());
        assertEquals(Collections.singletonList(todo.getId()), ids(bobsBinder.getMyTodoList()));
    }

    @Test
    public void reordersAndDeletesTodosAndTellsTheFollower() {
        final List<String> deleted = new ArrayList<>();
        // Reinitialises the list interactor with a callback that records only deletions; creations
        // and updates are ignored.
        todoList.init(binder, new BinderTodoListInteractor.OnBinderTodoCallback() {
            @Override
            public void onTodoListCreated(List<AbsTodo> todos) {
            }

            @Override
            public void onTodoListUpdated(List<AbsTodo> todos) {
            }

            @Override
            public void onTodoListDeleted(List<AbsTodo> todos) {
                deleted.addAll(ids(todos));
            }
        });
        BinderTodo a = todo("A");
        BinderTodo b = todo("B");
        BinderTodo c = todo("C");
        Results<List<AbsTodo>> followed = new Results<>();
        todoList.subscribe(followed);
        assertEquals(3, followed.assertCompleted().size());

        // moveTodo(c, a) puts c in front of a, so the order becomes c, a, b and c's order number
        // drops below a's.
        todoList.moveTodo(c, a, new Results<Void>());
        assertEquals(Arrays.asList(c.getId(), a.getId(), b.getId()), listed(0));
        assertTrue(c.getOrderNumber() < a.getOrderNumber());

        Results<Void> gone = new Results<>();
        // Deleting through the profile removes a from the all-list and fires onTodoListDeleted
        // with exactly a's id.
        profile(a).deleteTodo(gone);
        gone.assertCompleted();
        assertEquals(Arrays.asList(c.getId(), b.getId()), listed(0));
        assertEquals(Collections.singletonList(a.getId()), deleted);
    }
}
