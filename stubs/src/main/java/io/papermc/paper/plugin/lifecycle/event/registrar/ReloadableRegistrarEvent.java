// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent (no registry serves Paper): a lifecycle event carrying a registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

/** A lifecycle event whose handlers register things (commands) through {@link #registrar()}. */
public interface ReloadableRegistrarEvent<R> {

    R registrar();
}
