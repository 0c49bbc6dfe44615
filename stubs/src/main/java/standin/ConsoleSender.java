// Stand-in for Paper's console command sender (no registry serves Paper): the console, printing what it is sent.
package standin;

import java.util.Set;

import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.audience.MessageType;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** The console: holds every permission; messages print as {@code [console] <plain text>}. */
final class ConsoleSender implements ConsoleCommandSender {

    private final StandInServer server;

    ConsoleSender(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public void sendMessage(Component message) {
        server.printMessage("console", message);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Always true here. Bukkit's op console is denied permissions that default to false.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return Set.of();
    }
}
