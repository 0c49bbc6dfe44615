// Stand-in for Paper's io.papermc.paper.plugin.loader.library.LibraryStore (no registry serves Paper): receives the jars a library resolved to.
package io.papermc.paper.plugin.loader.library;

import java.nio.file.Path;

/** Collects library jars for the plugin's class path. */
public interface LibraryStore {

    void addLibrary(Path library);
}
