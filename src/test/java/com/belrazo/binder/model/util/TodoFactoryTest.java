package com.belrazo.binder.model.util;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.AbsTodo;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderTodo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TodoFactoryTest {

    @Test
    public void flowTypesGiveAFlowAndEveryOtherTypeATodo() {
        assertEquals(BinderFlow.class, TodoFactory.newTodo(AbsTodo.FLOW_TODO).getClass());
        assertEquals(BinderFlow.class, TodoFactory.newTodo(AbsTodo.PURE_FLOW_TODO).getClass());
        assertEquals(BinderTodo.class, TodoFactory.newTodo(AbsTodo.OLD_TODO).getClass());
        assertEquals(BinderTodo.class, TodoFactory.newTodo(AbsTodo.INVALID_TODO).getClass());
        // Null and an unlisted string also come back as a BinderTodo, so the default case covers
        // any type that is not a flow.
        assertEquals(BinderTodo.class, TodoFactory.newTodo(null).getClass());
        assertEquals(BinderTodo.class, TodoFactory.newTodo("other").getClass());
    }
}
