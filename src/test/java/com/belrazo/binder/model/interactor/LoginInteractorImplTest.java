/*
 * Tests the login interactor end to end through the SDK: email sign-in, refused credentials,
 * registration with an emailed verification code, and sign-out. Before each test, setUp calls
 * resetServer, releases the profile singleton and registers Ann, so every test can sign in with
 * her credentials. Each Results is checked right after its call, so the tests rely on the callback
 * firing before the interactor method returns.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginInteractorImplTest {

    private final LoginInteractor login = new LoginInteractorImpl();

    @Before
    public void setUp() {
        // Resetting the server and releasing the profile singleton must come before registering
        // Ann, or users or profile state from an earlier test could remain and make the
        // registration answer 409.
        MxBinderSdkImpl.resetServer();
        MyProfileInteractorImpl.getInstance().release();
        Results<Void> registered = new Results<>();
        // The last string argument is the time zone.
        login.register("ann@example.com", "Ann", "Lee", "secret123", "UTC", registered);
        registered.assertCompleted();
    }

    @Test
    public void signInByEmailThenReadMyIdAndName() {
        Results<Void> done = new Results<>();
        login.loginWithEmail("ann@example.com", "secret123", done);
        done.assertCompleted();

        assertTrue(login.isLoggedIn());
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // The profile's user id must equal the one the SDK holds after the login.
        assertEquals(SdkFactory.getBinderSdk().getUserId(), me.getUserId());
        assertEquals("Ann Lee", me.getName());
        assertEquals("ann@example.com", me.getEmail());
    }

    @Test
    public void wrongPasswordAndUnknownEmailAreRefused() {
        Results<Void> wrong = new Results<>();
        login.loginWithEmail("ann@example.com", "nope", wrong);
        // Expected codes: 401 for a wrong password, 404 for an unknown email, and 409 for
        // registering Ann again, since setUp already registered her.
        assertEquals(401, wrong.errorCode);
        Results<Void> unknown = new Results<>();
        login.loginWithEmail("bob@example.com", "secret123", unknown);
        assertEquals(404, unknown.errorCode);
        Results<Void> again = new Results<>();
        login.register("ann@example.com", "Ann", "Lee", "secret123", "UTC", again);
        assertEquals(409, again.errorCode);
    }

    @Test
    public void registerWithTheCodeSentByMail() {
        Results<Void> sent = new Results<>();
        login.verifyEmail("cy@example.com", sent);
        sent.assertCompleted();
        // Reads the mail outbox by sending RETRIEVE_LIST for property "mails" on the "#server"
        // object; only cy's verification was requested, so the first mail holds her code.
        JsonRequest mails = new JsonRequest("RETRIEVE_LIST");
        mails.setObjectId("#server");
        mails.addDataItem("property", "mails");
        List<JsonResponseData> outbox =
                SdkFactory.getBinderSdk().sendRequest(mails, null).getDatas().datasWithKey("mails");
        String code = outbox.get(0).stringValueWithKey("verification_code");

        Results<Void> wrong = new Results<>();
        // Prefixing "x" guarantees a code that differs from the real one, which must yield 400.
        login.verifyEmailCode("cy@example.com", "x" + code, wrong);
        assertEquals(400, wrong.errorCode);
        Results<Void> right = new Results<>();
        login.verifyEmailCode("cy@example.com", code, right);
        right.assertCompleted();
        Results<Void> registered = new Results<>();
        // This register overload takes the verification code right after the email.
        login.register("cy@example.com", code, "Cy", "Tan", "secret123", "UTC", registered);
        registered.assertCompleted();
        Results<Void> in = new Results<>();
        login.loginWithEmail("cy@example.com", "secret123", in);
        in.assertCompleted();
        assertTrue(MyProfileInteractorImpl.getInstance().getCurrentUser().isEmailVerified());
    }

    @Test
    public void signOutEndsTheSession() {
        Results<Void> done = new Results<>();
        login.loginWithEmail("ann@example.com", "secret123", done);
        done.assertCompleted();

        Results<Void> out = new Results<>();
        // Logout goes through the profile singleton, yet the login interactor's isLoggedIn must
        // reflect it.
        MyProfileInteractorImpl.getInstance().logout(out);
        out.assertCompleted();
        assertFalse(login.isLoggedIn());
    }
}
