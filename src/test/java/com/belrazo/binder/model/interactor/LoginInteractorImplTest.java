package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.isdk.impl.MxBinderSdkImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginInteractorImplTest {

    private final LoginInteractor login = new LoginInteractorImpl();

    @Before
    public void setUp() {
        MxBinderSdkImpl.resetServer();
        MyProfileInteractorImpl.getInstance().release();
        Results<Void> registered = new Results<>();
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
        assertEquals(SdkFactory.getBinderSdk().getUserId(), me.getUserId());
        assertEquals("Ann Lee", me.getName());
        assertEquals("ann@example.com", me.getEmail());
    }

    @Test
    public void wrongPasswordAndUnknownEmailAreRefused() {
        Results<Void> wrong = new Results<>();
        login.loginWithEmail("ann@example.com", "nope", wrong);
        assertEquals(401, wrong.errorCode);
        Results<Void> unknown = new Results<>();
        login.loginWithEmail("bob@example.com", "secret123", unknown);
        assertEquals(404, unknown.errorCode);
        Results<Void> again = new Results<>();
        login.register("ann@example.com", "Ann", "Lee", "secret123", "UTC", again);
        assertEquals(409, again.errorCode);
    }

    @Test
    public void signOutEndsTheSession() {
        Results<Void> done = new Results<>();
        login.loginWithEmail("ann@example.com", "secret123", done);
        done.assertCompleted();

        Results<Void> out = new Results<>();
        MyProfileInteractorImpl.getInstance().logout(out);
        out.assertCompleted();
        assertFalse(login.isLoggedIn());
    }
}
