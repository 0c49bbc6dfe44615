// Stand-in for Paper's org.bukkit.plugin.ServicePriority (no registry serves Paper): how strongly a service provider wants to be chosen.
package org.bukkit.plugin;

/** Priority of a service provider; the highest is chosen. */
public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
