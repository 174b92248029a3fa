package com.belrazo.binder.model.util;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;

/**
 * Makes the todo entity that matches a "todo_type" property.
 */
public class TodoFactory {

    private TodoFactory() {
    }

    /**
     * Never returns null: the flow types give a {@link BinderFlow}, any other type (old, invalid,
     * unknown or null) a {@link BinderTodo}. Ids are left for the caller to set.
     */
    public static AbsTodo newTodo(String type) {
        if (AbsTodo.FLOW_TODO.equals(type) || AbsTodo.PURE_FLOW_TODO.equals(type)) {
            return new BinderFlow();
        }
        return new BinderTodo();
    }
}
