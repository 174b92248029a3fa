package com.belrazo.isdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MxBinderSdkImplTest {

    /** A second client's binder list follows what the first client does, after its reply. */
    @Test
    public void subscriptionPushesReachAnotherClient() {
        MxBinderSdkImpl.resetServer();
        MxBinderSdkImpl ann = client("ann@example.com");
        MxBinderSdkImpl bob = client("bob@example.com");
        final List<String> heard = new ArrayList<>();
        bob.registerSubscribeListener("bob-boards", new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse response, String id) {
                heard.add("execute " + response.getDatas().datasWithKey("boards").size());
            }

            @Override
            public void onResponse(JsonResponse response, String id) {
                assertTrue(response.isRequestSuccess());
                JsonResponseData change = response.getDatas().<JsonResponseData>datasWithKey("boards").get(0);
                heard.add(change.stringValueWithKey("operation") + " " + change.stringValueWithKey("id"));
            }
        });
        JsonRequest timeline = new JsonRequest("RETRIEVE_TIMELINE_V1");
        timeline.setRequestId("bob-boards");
        timeline.setObjectId(bob.getUserId());
        timeline.setSubscribe(true);
        bob.sendLongRequest(timeline);

        JsonRequest create = new JsonRequest("CREATE_BOARD");
        create.addDataItem("name", "Shared");
        final String binderId = ok(ann, create).getDatas().stringValueWithKey("board_id");
        JsonRequest invite = new JsonRequest("BOARD_INVITE");
        invite.setObjectId(binderId);
        invite.addDataItem("user_ids", Collections.singletonList(bob.getUserId()));
        ann.sendRequest(invite, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                heard.add("invited " + response.isRequestSuccess());
            }
        });
        JsonRequest query = new JsonRequest("USER_QUERY_USERBOARD_BY_BOARD_ID");
        query.addDataItem("id", binderId);
        String bobsItem = ok(bob, query).getDatas().stringValueWithKey("id");
        assertEquals("Shared", bob.getPropertyStringValue(bob.getUserId(), bobsItem, "name"));

        JsonRequest rename = new JsonRequest("UPDATE_BOARD");
        rename.setObjectId(binderId);
        rename.addDataItem("name", "Renamed");
        ok(ann, rename);
        bob.unregisterSubscribeListener("bob-boards");
        ok(ann, rename);

        assertEquals("[execute 0, invited true, ADD " + bobsItem + ", UPDATE " + bobsItem + "]", heard.toString());
        assertEquals("Renamed", bob.getPropertyStringValue(bob.getUserId(), bobsItem, "name"));
    }

    private static MxBinderSdkImpl client(String email) {
        Map<String, Object> user = new HashMap<>();
        user.put("kind", "user");
        user.put("email", email);
        user.put("#password", "secret123");
        MxBinderSdkImpl.seed("U-" + email, null, user);
        MxBinderSdkImpl sdk = new MxBinderSdkImpl();
        sdk.init(new BinderSdkConfig());
        JsonRequest login = new JsonRequest("LOGIN");
        login.addDataItem("type", "email");
        login.addDataItem("email", email);
        login.addDataItem("password", "secret123");
        ok(sdk, login);
        return sdk;
    }

    private static JsonResponse ok(MxBinderSdk sdk, JsonRequest request) {
        JsonResponse response = sdk.sendRequest(request, null);
        assertTrue(request + " -> " + response, response.isRequestSuccess());
        return response;
    }
}
