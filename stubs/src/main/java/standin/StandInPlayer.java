// Stand-in for Paper's player implementation (no registry serves Paper): an online player whose messages and sounds print as lines.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.jspecify.annotations.Nullable;

/**
 * An online player. Messages print as {@code [name] <plain text>}, sounds as
 * {@code [name] sound <key>}. It is valid until it quits; then its pending entity tasks retire.
 */
final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    /** Explicit grants (perm action); kept by the server across rejoins. */
    private final Map<String, Boolean> grants;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final InventoryView crafting;
    private final EntityScheduler scheduler = new Scheduler();
    private volatile boolean valid = true;
    private volatile @Nullable InventoryView open;

    StandInPlayer(StandInServer server, String name, UUID id, boolean op, Map<String, Boolean> grants) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.op = op;
        this.grants = grants;
        this.crafting = new InventoryView(new StandInInventory(this, 5, Component.text("Crafting")), this,
                Component.text("Crafting"));
    }

    /** The player left: tasks for it retire from now on. */
    void remove() {
        valid = false;
    }

    void grant(String permission, boolean value) {
        grants.put(permission, value);
    }

    /** The open menu (not the player's own crafting view), or null. */
    @Nullable InventoryView openView() {
        return open;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return valid;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public EntityScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public @Nullable InventoryView openInventory(Inventory inventory) {
        if (!valid) {
            return null;
        }
        closeInventory();
        Component title = inventory instanceof StandInInventory s ? s.title() : Component.text("Inventory");
        InventoryView view = new InventoryView(inventory, this, title);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        open = view;
        return view;
    }

    @Override
    public void closeInventory() {
        InventoryView view = open;
        if (view == null) {
            return;
        }
        open = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    @Override
    public InventoryView getOpenInventory() {
        InventoryView view = open;
        return view != null ? view : crafting;
    }

    @Override
    public void sendMessage(Component message) {
        // Chat is not sent to any client: the message becomes plain text and prints as one "[name]
        // text" line per line of text on the server's output.
        server.printMessage(name, message);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public void playSound(Sound sound) {
        // No sound reaches a client: only the sound key prints, and the rest of the Sound (volume,
        // pitch, source) is dropped.
        server.print("[" + name + "] sound " + sound.name().asString());
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.permissions().has(permission, op, grants);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new LinkedHashSet<>();
        server.permissions().effective(op, grants)
                .forEach((perm, value) -> out.add(new PermissionAttachmentInfo(this, perm, value)));
        return out;
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + '}';
    }

    /** Entity tasks: on the server thread, retired once the player is gone. */
    private final class Scheduler implements EntityScheduler {

        @Override
        public @Nullable ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired) {
            return runDelayed(plugin, task, retired, 1);
        }

        @Override
        public boolean execute(Plugin plugin, Runnable run, @Nullable Runnable retired, long delayTicks) {
            return runDelayed(plugin, t -> run.run(), retired, delayTicks) != null;
        }

        @Override
        public @Nullable ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task,
                @Nullable Runnable retired, long delayTicks) {
            if (delayTicks < 1) {
                throw new IllegalArgumentException("Delay ticks may not be < 1: " + delayTicks);
            }
            if (!valid) {
                return null;
            }
            return server.mainThread().schedule(plugin, task, delayTicks, 0, StandInPlayer.this, retired);
        }
    }
}
