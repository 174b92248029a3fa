/*
 * Builds the shared state for the content tests. It resets the server, seeds two users and signs
 * the first one in on SdkFactory's client. It then creates a binder, invites the second user, and
 * writes small PNG and PDF files into a given directory. Every request goes through ok(), which
 * sends on whatever client SdkFactory holds at that moment, so a signIn must come before any other
 * request. userBinderId is static state: aliceBinder sets it, and the tests read it later to build
 * a UserBinder that targets the same binder.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Test setup for the content jobs: a fresh server with two users, a signed-in client and a binder,
 * and the files to import.
 */
final class ContentFixture {

    /**
     * Fixed seed ids, so tests can compare against known user ids; BOB is also the id that the
     * invite and the tests' mentions use.
     */
    static final String ALICE = "UALICE";
    static final String BOB = "UBOB";
    /** Alice's item for the binder in her binder list (the UserBinder's id). */
    static String userBinderId;

    /** A 1x1 PNG. */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private ContentFixture() {
    }

    /** A fresh server with Alice and Bob; Alice signed in, owning a binder Bob is a member of. */
    static BinderObject aliceBinder(File dir) {
        // The reset comes first so users, binders and userBinderId from an earlier test cannot
        // leak into this one.
        MxBinderSdkImpl.resetServer();
        MxBinderSdkImpl.seed(ALICE, null, props("kind", "user", "email", "alice@example.com", "#password", "alice-pw1"));
        MxBinderSdkImpl.seed(BOB, null, props("kind", "user", "email", "bob@example.com", "#password", "bob-pw1"));
        // Signing in before CREATE_BOARD makes ALICE the sender of that request and of the invite,
        // because ok() uses SdkFactory's current client.
        signIn(dir, "alice@example.com", "alice-pw1");
        JsonRequest create = new JsonRequest("CREATE_BOARD");
        create.addDataItem("name", "Project");
        JsonResponse created = ok(create);
        // The response carries two ids: board_id names the binder itself, and id names ALICE's
        // list entry for it; tests need both.
        String binderId = created.getDatas().stringValueWithKey("board_id");
        userBinderId = created.getDatas().stringValueWithKey("id");
        JsonRequest invite = new JsonRequest("BOARD_INVITE");
        invite.setObjectId(binderId);
        invite.addDataItem("user_ids", Arrays.asList(BOB));
        invite.addOptionItem("invite_directly", true);
        ok(invite);
        // Only the object id is set on the returned binder; the interactors in the tests are
        // initialised from that id alone.
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        return binder;
    }

    /** A new client (SdkFactory's instance) signed in with the e-mail and password. */
    static void signIn(File dir, String email, String password) {
        BinderSdkConfig config = new BinderSdkConfig();
        // The cache file sits inside the caller's directory; creating a new client replaces
        // SdkFactory's instance, so a second signIn switches the acting user.
        config.cachePath = new File(dir, "binder.data").getAbsolutePath();
        SdkFactory.createBinderSdk(config);
        JsonRequest login = new JsonRequest("LOGIN");
        login.addDataItem("type", "email");
        login.addDataItem("email", email);
        login.addDataItem("password", password);
        ok(login);
    }

    /**
     * Sends with a null callback and reads the response straight back, then fails the test with
     * the request and response in the message unless the request succeeded.
     */
    static JsonResponse ok(JsonRequest req) {
        MxBinderSdk sdk = SdkFactory.getBinderSdk();
        JsonResponse resp = sdk.sendRequest(req, null);
        assertTrue(req + " -> " + resp, resp.isRequestSuccess());
        return resp;
    }

    static File png(File dir, String name) throws IOException {
        // FileOutputStream truncates, so calling this twice with the same name leaves just one
        // copy of the image.
        return write(new File(dir, name), Base64.getDecoder().decode(PNG));
    }

    /** A PDF with the given number of pages. */
    static File pdf(File dir, String name, int pages) throws IOException {
        // Objects 1 and 2 are the catalog and page tree, so pages are numbered from 3; for pages =
        // 2, kids becomes "3 0 R 4 0 R " and the tree gets /Count 2.
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >> endobj\n");
        }
        String text = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages + " >> endobj\n"
                + objects + "trailer << /Root 1 0 R >>\n%%EOF\n";
        // ISO_8859_1 maps each character to exactly one byte.
        return write(new File(dir, name), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static File write(File file, byte[] bytes) throws IOException {
        // try-with-resources closes the stream even when the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Takes alternating key/value arguments, so the length must be even and every key a String, or
     * the cast or index throws; a repeated key keeps its last value.
     */
    static Map<String, Object> props(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }
}
