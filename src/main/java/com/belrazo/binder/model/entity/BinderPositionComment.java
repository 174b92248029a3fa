package com.belrazo.binder.model.entity;

/**
 * A comment pinned to a point of a page: x and y in page units, and its position (number) among
 * the page's position comments.
 */
public class BinderPositionComment extends BinderComment {

    public int getX() {
        return super.getPropertyIntValue("index_x");
    }

    public int getY() {
        return super.getPropertyIntValue("index_y");
    }

    public int getPagePosition() {
        return super.getPropertyIntValue("position");
    }
}
