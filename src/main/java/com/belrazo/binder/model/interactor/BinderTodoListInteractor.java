package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * The todos of one binder: follow them, list all, open or completed ones, create and reorder.
 */
public interface BinderTodoListInteractor extends Interactor {
    /**
     * Receives the changes of the binder's todo list once subscribed.
     */
    interface OnBinderTodoCallback {
        /**
         * is called when todos are created.
         */
        void onTodoListCreated(List<AbsTodo> todos);

        /**
         * is called when todos are updated.
         */
        void onTodoListUpdated(List<AbsTodo> todos);

        /**
         * is called when todos are deleted.
         */
        void onTodoListDeleted(List<AbsTodo> todos);
    }

    void init(BinderObject binder, OnBinderTodoCallback cb);

    void cleanup();

    /**
     * Follow the binder's todos: the callback gets the full list, later changes go to the
     * {@link OnBinderTodoCallback} given to init.
     */
    void subscribe(Interactor.Callback<List<AbsTodo>> resultCallback);

    void retrieveAllTodoList(Interactor.Callback<List<AbsTodo>> resultCallback);

    void retrieveOpenedTodoList(Interactor.Callback<List<AbsTodo>> resultCallback);

    void retrieveCompletedTodoList(Interactor.Callback<List<AbsTodo>> resultCallback);

    @Deprecated
    void createTodo(String title, String content, List<String> user_ids, Interactor.Callback<BinderTodo> resultCallback);

    /**
     * Move a todo before another one; a null beforeTodo moves it to the end.
     */
    void moveTodo(AbsTodo srcTodo, AbsTodo beforeTodo, Interactor.Callback<Void> resultCallback);

    void moveTodo(BinderTodo todo, UserBinder dstBinder, Interactor.Callback<Void> resultCallback);
}
