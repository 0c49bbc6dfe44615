// Stand-in for Paper's io.papermc.paper.plugin.loader.PluginLoader (no registry serves Paper): a plugin's hook to add libraries to its class path.
package io.papermc.paper.plugin.loader;

/**
 * Named by {@code loader:} in paper-plugin.yml; created with its no-arg constructor and called
 * once, before the plugin's main class is loaded.
 */
public interface PluginLoader {

    void classloader(PluginClasspathBuilder classpathBuilder);
}
