// Stand-in for Paper's org.bukkit.permissions.PermissionAttachmentInfo (no registry serves Paper): one effective permission and its value.
package org.bukkit.permissions;

import java.util.Objects;

/** One permission in effect for a permissible, with the value it has there. */
public final class PermissionAttachmentInfo {

    private final Permissible permissible;
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(Permissible permissible, String permission, boolean value) {
        // A null argument throws NullPointerException here, where Bukkit throws
        // IllegalArgumentException.
        this.permissible = Objects.requireNonNull(permissible, "permissible");
        this.permission = Objects.requireNonNull(permission, "permission");
        this.value = value;
    }

    public Permissible getPermissible() {
        return permissible;
    }

    public String getPermission() {
        return permission;
    }

    public boolean getValue() {
        return value;
    }

    @Override
    public String toString() {
        return permission + "=" + value;
    }
}
