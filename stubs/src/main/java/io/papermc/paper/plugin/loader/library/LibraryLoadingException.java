// Stand-in for Paper's io.papermc.paper.plugin.loader.library.LibraryLoadingException (no registry serves Paper): a library could not be resolved.
package io.papermc.paper.plugin.loader.library;

/** A library could not be resolved; the plugin does not load. */
public class LibraryLoadingException extends RuntimeException {

    public LibraryLoadingException(String message) {
        super(message);
    }

    public LibraryLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
