/*
 * Tests what can be done on a page of an imported PDF. setUp creates Alice's binder in a temporary
 * folder, imports a two-page contract and keeps its first page and a page profile for it. Each
 * profile built by profileOf reports every page callback by method name into the shared events
 * list, which the tests check for order or presence. The signing test goes further: it makes a
 * signature file, orders signees, assigns a field to Bob, signs in as Bob to sign and submit, then
 * deletes the file.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderPageElement;
import com.belrazo.binder.model.entity.BinderPositionComment;
import com.belrazo.binder.model.entity.BinderSignatureElement;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A page of an imported PDF: annotation elements, comments, and a signature file made from it.
 */
@RunWith(RobolectricTestRunner.class)
public class PageContentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BinderObject binder;
    private BinderFile contract;
    private BinderPage page;
    /**
     * JUnit 4 creates a new test instance for each test method, so events starts empty every time;
     * it holds callback names in the order they were called.
     */
    private final List<String> events = new ArrayList<>();
    private PageProfileInteractorImpl profile;

    @Before
    public void setUp() throws Exception {
        // The binder is created under the rule's temporary folder, which is deleted after each
        // test.
        binder = ContentFixture.aliceBinder(tmp.getRoot());
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        importer.init(binder);
        Results<BinderFile> pdf = new Results<>();
        // A two-page PDF is generated, and the page count 2 is passed again to createPdfFile; the
        // other arguments are null, 0 or false.
        importer.createPdfFile(null, ContentFixture.pdf(tmp.getRoot(), "contract.pdf", 2).getPath(), "contract.pdf",
                2, 0, null, null, false, null, pdf);
        contract = pdf.assertCompleted();
        // Most tests work on page 0, and the activities test also reads page 1 of the same
        // contract.
        page = contract.getPages().get(0);
        profile = profileOf(page);
    }

    /** A page profile whose page events are written to events by name. */
    private PageProfileInteractorImpl profileOf(BinderPage p) {
        PageProfileInteractorImpl interactor = new PageProfileInteractorImpl();
        // The proxy implements every OnBinderPageCallback method by adding the method's name to
        // events; for void callbacks the boolean returned by add is discarded.
        interactor.init(p, (PageProfileInteractor.OnBinderPageCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PageProfileInteractor.OnBinderPageCallback.class},
                (proxy, method, args) -> events.add(method.getName())));
        return interactor;
    }

    @Test
    public void addsUpdatesAndDeletesAnAnnotationElement() {
        Results<List<BinderPageElement>> elements = new Results<>();
        profile.subscribeElements(elements);
        // A freshly imported page starts with no annotation elements.
        assertEquals(0, elements.assertCompleted().size());

        Results<BinderPageElement> created = new Results<>();
        // Elements are given as SVG markup, which the returned element keeps verbatim.
        profile.createElement("<path d=\"M0 0 L10 10\" stroke=\"#f00\"/>", created);
        BinderPageElement line = created.assertCompleted();
        assertEquals("<path d=\"M0 0 L10 10\" stroke=\"#f00\"/>", line.getSvgTag());
        assertEquals(1, page.getElementCount());

        // updateElement changes the same element object in place, so line shows the new markup.
        profile.updateElement(line, "<path d=\"M0 0 L20 20\" stroke=\"#00f\"/>", new Results<>());
        assertEquals("<path d=\"M0 0 L20 20\" stroke=\"#00f\"/>", line.getSvgTag());

        Results<Void> deleted = new Results<>();
        profile.deleteElement(line, deleted);
        deleted.assertCompleted();
        assertEquals(0, page.getElementCount());
        // Exactly one event per operation, in order; subscribing added none.
        assertEquals(Arrays.asList("onPageElementsCreated", "onPageElementsUpdated", "onPageElementsDeleted"), events);
    }

    @Test
    public void postsACommentAndAPositionCommentWhileActivitiesAreFollowed() {
        Results<List<BinderComment>> comments = new Results<>();
        profile.subscribeComments(comments);
        profile.subscribeActivities(true, new Results<>());

        Results<BinderComment> comment = new Results<>();
        // createComment is called with null for both of its optional arguments and 0 for the
        // numeric one.
        profile.createComment("Looks good", null, null, 0, comment);
        assertEquals("Looks good", comment.assertCompleted().getText());
        // Following the activities keeps the comments followed.
        assertTrue(events.toString(), events.contains("onPageCommentsCreated"));

        Results<BinderPositionComment> pin = new Results<>();
        profile.createPositionComment(120, 80, "Sign here", null, 0, null, null, pin);
        assertEquals("Sign here", pin.assertCompleted().getText());
        assertEquals(120, pin.assertCompleted().getX());
        assertEquals(80, pin.assertCompleted().getY());
        assertEquals(1, pin.assertCompleted().getPagePosition());
        assertEquals(1, page.getPositionCommentCount());

        Results<List<BinderComment>> again = new Results<>();
        // Two comments were created, but only one is listed, so the position comment is not
        // counted among the page's comments.
        profile.subscribeComments(again);
        assertEquals(1, again.assertCompleted().size());
        // the page's activities: its file's import and the two comments
        assertTrue(events.toString(), events.contains("onPageActivitiesCreated"));
        Results<List<BinderFeed>> activities = new Results<>();
        profile.subscribeActivities(false, activities);
        // Three activities are expected on page 0, while page 1 of the same file has none, so
        // activities are kept per page.
        assertEquals(3, activities.assertCompleted().size());
        Results<List<BinderFeed>> ofPage2 = new Results<>();
        profileOf(contract.getPages().get(1)).subscribeActivities(false, ofPage2);
        assertEquals(0, ofPage2.assertCompleted().size());
    }

    @Test
    public void bobSignsTheElementAssignedToHimInASignatureFile() {
        BinderInteractorImpl binderInteractor = new BinderInteractorImpl();
        binderInteractor.load(binder.getObjectId(), null);
        Results<SignatureFile> made = new Results<>();
        // The signature file takes the contract's name and both of its pages.
        binderInteractor.createSignatureFile(contract, false, made);
        SignatureFile signatureFile = made.assertCompleted();
        assertEquals("contract.pdf", signatureFile.getName());
        List<BinderPage> pages = signatureFile.getPages();
        assertEquals(2, pages.size());

        PageProfileInteractorImpl signing = profileOf(pages.get(1));
        Results<BinderSignee> signee = new Results<>();
        signing.createSignee("bob@example.com", signee);
        // The first signee created heads the ordered list.
        assertEquals(signee.assertCompleted(), signatureFile.getOrderedSignees().get(0));
        Results<BinderSignee> carol = new Results<>();
        signing.createSignee("carol@example.com", carol);
        // Moving Carol first also makes her the current signee; the next reorder puts Bob back in
        // front.
        binderInteractor.reorderSignees(Arrays.asList(carol.assertCompleted(), signee.assertCompleted()), signatureFile, new Results<Void>());
        assertEquals(Arrays.asList(carol.assertCompleted(), signee.assertCompleted()), signatureFile.getOrderedSignees());
        assertEquals(carol.assertCompleted(), signatureFile.getCurrentSignee());
        binderInteractor.reorderSignees(Arrays.asList(signee.assertCompleted(), carol.assertCompleted()), signatureFile, new Results<Void>());

        Results<BinderPageElement> field = new Results<>();
        // The signature field is a rect placed on page 1 of the signature file.
        signing.createSignatureElement("<rect x=\"10\" y=\"700\" width=\"200\" height=\"40\"/>", 0, field);
        BinderMember bob = null;
        // Bob's member record is found by ContentFixture.BOB; if no member matches, bob stays
        // null.
        for (BinderMember m : binder.getMembers()) {
            if (ContentFixture.BOB.equals(m.getUserId())) {
                bob = m;
            }
        }
        Results<Void> assigned = new Results<>();
        signing.assignSignatureElementTo(field.assertCompleted(), bob, assigned);
        assigned.assertCompleted();
        assertEquals(1, signee.assertCompleted().getElementCount());
        // The file is finalized by Ann before the session switches to Bob.
        binderInteractor.finalizeSignatureFile(signatureFile, new Results<Void>());

        // signIn switches the session to Bob, so the element now reports that it is assigned to
        // the current user.
        ContentFixture.signIn(tmp.getRoot(), "bob@example.com", "bob-pw1");
        BinderSignatureElement mine = field.assertCompleted().toSignatureElement();
        assertTrue(mine.isAssignedToMe());
        assertFalse(mine.isSigned());
        // The element is marked locally signed before signElement sends the signature markup.
        mine.setLocalSigned(true);
        Results<Void> signed = new Results<>();
        // A new profile is built for Bob's session and still writes into the same events list.
        profileOf(pages.get(1)).signElement(mine, "<g><path d=\"M12 720 C40 700 80 740 120 710\"/></g>", null, null, signed);
        signed.assertCompleted();
        assertTrue(mine.isSigned());
        // Bob submits through his own BinderInteractorImpl, loaded after he signed in.
        BinderInteractorImpl bobsBinder = new BinderInteractorImpl();
        bobsBinder.load(binder.getObjectId(), null);
        Results<Void> submitted = new Results<>();
        bobsBinder.submitSignatureFile(signatureFile, submitted);
        submitted.assertCompleted();
        assertTrue(signee.assertCompleted().isSubmitted());
        assertEquals(20, signatureFile.getSignStatus());    // Carol has not signed

        Results<Void> deleted = new Results<>();
        // Ann's interactor deletes the file, and its page list must then be empty.
        binderInteractor.deleteSignatureFile(signatureFile, deleted);
        deleted.assertCompleted();
        assertEquals(0, signatureFile.getPages().size());
    }
}
