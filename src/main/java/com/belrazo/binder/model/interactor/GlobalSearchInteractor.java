package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserContact;
import com.belrazo.binder.model.entity.UserTeam;

import java.util.List;

/**
 * Search across binders, contacts, teams and business contacts. Each result list is delivered
 * through the given Callback.
 */
public interface GlobalSearchInteractor extends Interactor {

    /**
     * Search the specified binders with the specified key.
     * @param key The search key
     * @param searchInOldBoards Set true to include old binders
     * @param callback The callback to tell us whether search is done
     */
    void searchBinders(String key, boolean searchInOldBoards, Callback<List<UserBinder>> callback);

    /**
     * Search the specified binders with the specified key and paging controls.
     * @param key The search key
     * @param fromIndex The start index of the results
     * @param size The maximum number of results
     * @param searchInOldBoards Set true to include old binders
     * @param callback The callback to tell us whether search is done
     */
    void searchBinders(String key, int fromIndex, int size, boolean searchInOldBoards, Callback<List<UserBinder>> callback);

    /**
     * Search the specified contacts with the specified key.
     * @param key The search key
     * @param callback The callback to tell us whether search is done
     */
    void searchContacts(String key, Callback<List<UserContact>> callback);

    /**
     * Search the specified team binders with the specified key.
     * @param key The search key
     * @param callback The callback to tell us whether search is done
     */
    void searchTeams(String key, Callback<List<UserTeam>> callback);

    /**
     * Search the specified business contacts with the specified key.
     * @param key The search key
     * @param callback The callback to tell us whether search is done
     */
    void searchBusinessContacts(String key, Callback<List<BizGroupMember>> callback);
}
