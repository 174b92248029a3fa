/*
 * Keeps a cache of one binder's agents in step with the server through the binder SDK, and sends
 * one-off agent requests such as set passcode, list folder and import entry. init() must run
 * first: it supplies the binder, whose object id subscribeAgents() and both response handlers
 * read, and the change listener. subscribeAgents() registers a single subscribe listener under a
 * random id. The reply to the list request fills the agent map and goes to the caller, while later
 * pushes are sorted into added, updated and deleted agents for the init() listener. The one-off
 * requests use their own random ids and leave the map alone.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class XeAgentInteractorImpl implements XeAgentInteractor {

    private final static String TAG = XeAgentInteractorImpl.class.getSimpleName();

    /**
     * getAgentDownloadLink() returns whatever is assigned here at call time; being public, static
     * and non-final, it can be reassigned anywhere and the value is shared by every instance.
     */
    public static String AGENT_DOWNLOAD_URL = "";

    private MxBinderSdk binderSdk;
    /**
     * Agents keyed by id, filled by the initial list and edited by pushes; nothing in this class
     * clears it, cleanup() included.
     */
    private Map<String, XeAgent> agentMap;
    /**
     * Id of the active subscribe listener, also sent as the subscribe request's id; null or empty
     * when nothing is subscribed.
     */
    private String subscribeId;
    private UserObject binder;
    private XeAgentInteractor.OnXeAgentCallback agentCallback;

    public XeAgentInteractorImpl() {
        this.binderSdk = SdkFactory.getBinderSdk();
        this.agentMap = new HashMap<String, XeAgent>();
    }

    /**
     * Acts only when an id is set and then nulls it, so a second call, or a call before any
     * subscription, does nothing.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(this.subscribeId)) {
            this.binderSdk.unregisterSubscribeListener(this.subscribeId);
            this.subscribeId = null;
        }
    }

    /**
     * A null response is only logged and the callback is never called. On success each listed
     * agent is put in the map with the binder's object id, and the callback gets a new list of all
     * map values, so agents from an earlier retrieve stay in the result; a success with no data
     * still completes, possibly with an empty list.
     */
    private void handleRetrieveResponse(JsonResponse resp, Interactor.Callback<List<XeAgent>> callback) {
        if (resp == null) {
            Log.w(TAG, "no response content!");
            return;
        }
        if (resp.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            JsonResponseData datas = resp.getDatas();
            if (datas != null) {
                List<JsonResponseData> agents = datas.datasWithKey("agents");
                if (agents != null) {
                    for (JsonResponseData agent : agents) {
                        String agentId = agent.stringValueWithKey("id");
                        XeAgent xeAgent = new XeAgent();
                        xeAgent.setId(agentId);
                        // Throws NullPointerException if init() has not set the binder.
                        xeAgent.setObjectId(this.binder.getObjectId());
                        agentMap.put(agentId, xeAgent);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(new ArrayList<>(this.agentMap.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Callbacks fire only for a successful response that carries data, in the order created,
     * updated, deleted, each only when its list is non-empty.
     */
    private void handleAgentChanges(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "no response content!");
            return;
        }
        if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
            List<XeAgent> updatedAgents = new ArrayList<>();
            List<XeAgent> addedAgents = new ArrayList<>();
            List<XeAgent> deletedAgents = new ArrayList<>();
            JsonResponseData data = response.getDatas();
            if (data != null) {
                List<JsonResponseData> agentsData = data.datasWithKey("agents");
                if (agentsData != null) {
                    for (JsonResponseData agentData : agentsData) {
                        String agentId = agentData.stringValueWithKey("id");
                        String op = agentData.stringValueWithKey("operation");
                        // ADD for an id already cached reuses that instance and still reports it
                        // as created; UPDATE or DELETE for an unknown id is dropped, as is any
                        // other operation. For example ADD a1, UPDATE b9 (unknown), DELETE a1
                        // gives onAgentsCreated([a1]) then onAgentsDeleted([a1]), and the map ends
                        // without a1.
                        if ("ADD".equals(op)) {
                            XeAgent agent = this.agentMap.get(agentId);
                            if (agent == null) {
                                agent = new XeAgent();
                                agent.setId(agentId);
                                agent.setObjectId(this.binder.getObjectId());
                                this.agentMap.put(agentId, agent);
                            }
                            addedAgents.add(agent);
                        } else if ("UPDATE".equals(op)) {
                            XeAgent agent = this.agentMap.get(agentId);
                            if (agent != null) {
                                updatedAgents.add(agent);
                            }
                        } else if ("DELETE".equals(op)) {
                            XeAgent agent = this.agentMap.remove(agentId);
                            if (agent != null) {
                                deletedAgents.add(agent);
                            }
                        }
                    }
                }
                if (this.agentCallback != null) {
                    if (!addedAgents.isEmpty()) {
                        this.agentCallback.onAgentsCreated(addedAgents);
                    }
                    if (!updatedAgents.isEmpty()) {
                        this.agentCallback.onAgentsUpdated(updatedAgents);
                    }
                    if (!deletedAgents.isEmpty()) {
                        this.agentCallback.onAgentsDeleted(deletedAgents);
                    }
                }
            }
        }
    }

    @Override
    public void init(UserObject userObj, XeAgentInteractor.OnXeAgentCallback callback) {
        this.binder = userObj;
        this.agentCallback = callback;
    }

    @Override
    public String getAgentDownloadLink() {
        return AGENT_DOWNLOAD_URL;
    }

    @Override
    public void subscribeAgents(final Interactor.Callback<List<XeAgent>> callback) {
        // Drops any previous listener first so each instance has at most one subscription.
        unsubscribe();

        final JsonRequest req = new JsonRequest("RETRIEVE_LIST");
        this.subscribeId = UUID.randomUUID().toString();

        // onExecute carries the reply to this request and goes to handleRetrieveResponse;
        // onResponse carries later pushes and goes to handleAgentChanges.
        this.binderSdk.registerSubscribeListener(this.subscribeId, new MxBinderSdk.OnSubscribeListener() {
            @Override
            public void onExecute(JsonResponse resp, String requestId) {
                handleRetrieveResponse(resp, callback);
            }

            public void onResponse(JsonResponse response, String requestId) {
                handleAgentChanges(response);
            }
        });

        req.setRequestId(this.subscribeId);
        req.setObjectId(this.binder.getObjectId());
        // Marks the request as a subscription to the "agents" property; it is sent through
        // sendLongRequest rather than sendRequest.
        req.setSubscribe(true);
        req.addDataItem("property", "agents");
        Log.i(TAG, "subscribeAgents(), req={}", req);
        this.binderSdk.sendLongRequest(req);
    }

    @Override
    public void setPasscode(XeAgent agent, String passcode) {
        // The passcode is checked before the agent, and either failure only logs. Only the agent
        // id is logged, never the passcode.
        if (StringUtils.isEmpty(passcode)) {
            Log.w(TAG, "<passcode> cannot be empty!");
            return;
        }
        if (agent == null) {
            Log.w(TAG, "<agent> cannot be null!");
            return;
        }
        final JsonRequest req = new JsonRequest("AGENT_REQUEST_SET_PASSCODE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        req.addDataItem("passcode", passcode);
        Log.i(TAG, "setPasscode(), agentId={}", agent.getId());
        this.binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                Log.i(TAG, "setPasscode(), response={}", response);
            }
        });
    }

    @Override
    public void clearPasscode(XeAgent agent) {
    }

    /**
     * Sends the same request type as listFolder, addressed by the agent's id. The callback gets
     * the agent back on success or the error code and description on failure, and no folder
     * contents come through here; a null agent only logs and never calls back.
     */
    @Override
    public void listAgentRootFolder(final XeAgent agent, final XeAgentInteractor.OnListAgentRootFolderCallback callback) {
        if (agent == null) {
            Log.w(TAG, "<agent> cannot be null!");
            return;
        }
        final JsonRequest req = new JsonRequest("AGENT_REQUEST_LIST_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        Log.i(TAG, "listAgentRootFolder(), req={}", req);
        this.binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onListAgentRootFolderRequestSuccess(agent);
                    }
                } else {
                    if (callback != null) {
                        callback.onListAgentRootFolderRequestFailed(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void refreshAgentRootFolder(XeAgent agent) {
    }

    /**
     * Same request as listAgentRootFolder but addressed by the entry's own id and object id;
     * success hands back that entry.
     */
    @Override
    public void listFolder(final Entry entry, final XeAgentInteractor.OnListFolderCallback callback) {
        if (entry == null) {
            Log.w(TAG, "<entry> cannot be null!");
            return;
        }
        final JsonRequest req = new JsonRequest("AGENT_REQUEST_LIST_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(entry.getId());
        req.setObjectId(entry.getObjectId());
        Log.i(TAG, "listFolder(), req={}", req);
        this.binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onListFolderRequestSuccess(entry);
                    }
                } else {
                    if (callback != null) {
                        callback.onListFolderRequestFailed(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void refreshFolder(XeAgent agent, Entry entry) {
    }

    /**
     * The agent gives the item and object id, while the destination binder id and entry id travel
     * as data items. A null agent or entry, or an empty destination id, only logs and never calls
     * back; success completes with null because the result type is Void.
     */
    @Override
    public void importEntryTo(XeAgent agent, Entry entry, String destBinderId, final Interactor.Callback<Void> callback) {
        if (agent == null || entry == null) {
            Log.w(TAG, "<agent> or <entry> cannot be null!");
            return;
        }
        if (StringUtils.isEmpty(destBinderId)) {
            Log.w(TAG, "<destBinderId> cannot be empty!");
            return;
        }
        final JsonRequest req = new JsonRequest("AGENT_REQUEST_UPLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(agent.getId());
        req.setObjectId(agent.getObjectId());
        req.addDataItem("board_id", destBinderId);
        req.addDataItem("entry_id", entry.getId());
        Log.i(TAG, "importEntryTo(), req={}", req);
        this.binderSdk.sendRequest(req, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.getCodeType() == JsonResponse.ResponseCodeType.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Removes only the subscription; the map, binder and change listener stay, so
     * subscribeAgents() can be called again.
     */
    @Override
    public void cleanup() {
        unsubscribe();
    }
}
