// Stand-in for Paper's io.papermc.paper.plugin.loader.PluginClasspathBuilder (no registry serves Paper): collects the libraries of a plugin.
package io.papermc.paper.plugin.loader;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

/** Libraries added here are resolved and put on the plugin's class path. */
public interface PluginClasspathBuilder {

    PluginClasspathBuilder addLibrary(ClassPathLibrary classPathLibrary);
}
