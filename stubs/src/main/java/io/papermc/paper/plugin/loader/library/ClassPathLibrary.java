// Stand-in for Paper's io.papermc.paper.plugin.loader.library.ClassPathLibrary (no registry serves Paper): something that yields jars for a plugin's class path.
package io.papermc.paper.plugin.loader.library;

/** Resolves to one or more jars, which it hands to the store. */
public interface ClassPathLibrary {

    void register(LibraryStore store) throws LibraryLoadingException;
}
