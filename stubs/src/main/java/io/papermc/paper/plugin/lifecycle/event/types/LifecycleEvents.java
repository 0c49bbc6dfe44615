// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents (no registry serves Paper): the lifecycle event kinds.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

import org.bukkit.plugin.Plugin;

/** Lifecycle event kinds a plugin can handle. */
public final class LifecycleEvents {

    /** Fired after the plugin enabled: register Brigadier commands through {@code registrar()}. */
    public static final LifecycleEventType<Plugin, ReloadableRegistrarEvent<Commands>> COMMANDS = () -> "commands";

    private LifecycleEvents() {
    }
}
