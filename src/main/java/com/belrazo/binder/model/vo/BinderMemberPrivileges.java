package com.belrazo.binder.model.vo;

/**
 * The privileges a binder member of one role has, as the bit mask the server sends
 * (board_owner_privileges, board_editor_privileges, board_viewer_privileges).
 */
public class BinderMemberPrivileges {
    private final long privileges;

    public BinderMemberPrivileges(long privileges) {
        this.privileges = privileges;
    }
}
