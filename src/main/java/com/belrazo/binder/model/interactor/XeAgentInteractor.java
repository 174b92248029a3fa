/*
 * Declares access to a user's desktop agents. init binds the user and a listener for agent
 * batches. Listing the agent root and a folder use their own success and failure interfaces
 * instead of Interactor.Callback. Passcode and refresh calls take no callback. importEntryTo
 * copies an entry into the binder named by destBinderId.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.entity.XeAgent;

import java.util.List;

/**
 * The desktop agents of a user: follow them, set a passcode, list their folders and import an
 * entry into a binder.
 */
public interface XeAgentInteractor extends Interactor {

    interface OnXeAgentCallback {
        void onAgentsCreated(List<XeAgent> agents);

        void onAgentsUpdated(List<XeAgent> agents);

        void onAgentsDeleted(List<XeAgent> agents);
    }

    /**
     * Hands back the XeAgent on success. OnListFolderCallback hands back the listed Entry instead.
     */
    interface OnListAgentRootFolderCallback {
        void onListAgentRootFolderRequestSuccess(XeAgent agent);

        void onListAgentRootFolderRequestFailed(int errorCode, String message);
    }

    interface OnListFolderCallback {
        void onListFolderRequestSuccess(Entry entry);

        void onListFolderRequestFailed(int errorCode, String message);
    }

    void init(UserObject userObj, OnXeAgentCallback callback);

    /**
     * Synchronous: returns the download link as a String.
     */
    String getAgentDownloadLink();

    void subscribeAgents(Callback<List<XeAgent>> callback);

    /**
     * No callback, so a failure is not reported to the caller; clearPasscode is the same.
     */
    void setPasscode(XeAgent agent, String passcode);

    void clearPasscode(XeAgent agent);

    void listAgentRootFolder(XeAgent agent, OnListAgentRootFolderCallback callback);

    /**
     * No callback is given; unlike listAgentRootFolder, the result is not passed back through this
     * call.
     */
    void refreshAgentRootFolder(XeAgent agent);

    void listFolder(Entry entry, OnListFolderCallback callback);

    /**
     * Needs both the agent and the entry, while listFolder takes only the entry.
     */
    void refreshFolder(XeAgent agent, Entry entry);

    void importEntryTo(XeAgent agent, Entry entry, String destBinderId, Callback<Void> callback);

    void cleanup();
}
