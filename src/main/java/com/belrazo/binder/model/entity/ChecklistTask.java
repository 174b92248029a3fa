package com.belrazo.binder.model.entity;

/**
 * A task of a {@link BinderChecklist}.
 */
public class ChecklistTask extends EntityBase {
}
