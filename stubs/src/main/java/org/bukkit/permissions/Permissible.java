// Stand-in for Paper's org.bukkit.permissions.Permissible (no registry serves Paper): an object that holds permissions.
package org.bukkit.permissions;

import java.util.Set;

/** Something whose permissions can be checked. Permission names are case-insensitive. */
public interface Permissible {

    boolean hasPermission(String permission);

    boolean isOp();

    /** Every permission set for this object, explicitly or by a default that applies to it. */
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
