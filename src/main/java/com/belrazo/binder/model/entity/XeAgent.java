package com.belrazo.binder.model.entity;

/**
 * An agent that serves the files of a folder tree to a binder.
 */
public class XeAgent extends EntityBase {
}
