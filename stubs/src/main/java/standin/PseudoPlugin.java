// Stand-in for plugins the server pretends to have (no registry serves Vault or PlaceholderAPI): named, enabled, with no code.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** A plugin present by name only: Vault, PlaceholderAPI and the economy's owner "StandInEconomy". */
final class PseudoPlugin implements Plugin {

    private final StandInServer server;
    private final StandInPluginMeta meta;
    private final Logger logger;
    private volatile boolean enabled = true;

    PseudoPlugin(StandInServer server, String name, String version) {
        this.server = server;
        this.meta = StandInPluginMeta.of(name, version);
        this.logger = Logger.getLogger(name);
        logger.setParent(server.getLogger());
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String getName() {
        return meta.getName();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return meta;
    }

    @Override
    public File getDataFolder() {
        return server.pluginsFolder().resolve(getName()).toFile();
    }

    @Override
    public String toString() {
        return meta.getDisplayName();
    }
}
