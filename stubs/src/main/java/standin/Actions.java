// Stand-in for a Minecraft client (no registry serves Paper): the scripted actions players take, one line each.
package standin;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jspecify.annotations.Nullable;

/**
 * Runs one action line on the server thread (wait and stop are the server's). Results print as
 * {@code <action> <player>: ...}; a mistake prints one line and nothing happens.
 */
final class Actions {

    static final String HELP = "join, perm, quit, give, cmd, click, close, view, inv, money, papi, wait, stop";

    private final StandInServer server;

    Actions(StandInServer server) {
        this.server = server;
    }

    void run(String line) {
        String[] words = line.strip().split("\\s+", 3);
        String action = words[0].toLowerCase(Locale.ROOT);
        String who = words.length > 1 ? words[1] : null;
        String rest = words.length > 2 ? words[2].strip() : "";
        if (who == null) {
            if (!List.of(HELP.split(", ")).contains(action)) {
                server.print("unknown action: " + action + " (actions: " + HELP + ")");
            } else {
                server.print("usage: " + usage(action));
            }
            return;
        }
        switch (action) {
            case "join" -> join(who, rest);
            case "perm" -> perm(who, rest);
            case "quit" -> withPlayer(action, who, server::quit);
            case "give" -> give(who, rest);
            case "cmd" -> cmd(who, rest);
            case "click" -> click(who, rest);
            case "close" -> withPlayer(action, who, StandInPlayer::closeInventory);
            case "view" -> withPlayer(action, who, this::view);
            case "inv" -> withPlayer(action, who, this::inv);
            case "money" -> money(who, rest);
            case "papi" -> papi(who, rest);
            default -> server.print("unknown action: " + action + " (actions: " + HELP + ")");
        }
    }

    private static String usage(String action) {
        return switch (action) {
            case "join" -> "join <player> [op]";
            case "perm" -> "perm <player> <permission> <true|false>";
            case "give" -> "give <player> <MATERIAL> [amount] [name]";
            case "cmd" -> "cmd <player|console> <command line>";
            case "click" -> "click <player> <slot>";
            case "money" -> "money <player> [amount]";
            case "papi" -> "papi <player> <text>";
            case "wait" -> "wait <seconds>";
            default -> action + " <player>";
        };
    }

    private void withPlayer(String action, String name, java.util.function.Consumer<StandInPlayer> body) {
        StandInPlayer p = server.onlinePlayer(name);
        if (p == null) {
            server.print("unknown player: " + name + " (not online)");
            return;
        }
        body.accept(p);
    }

    private void join(String name, String rest) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) {
            server.print("invalid player name: " + name + " (1-16 letters, digits or _)");
        } else if (server.onlinePlayer(name) != null) {
            server.print(name + " is already online");
        } else if (!rest.isEmpty() && !rest.equalsIgnoreCase("op")) {
            server.print("usage: " + usage("join"));
        } else {
            server.join(name, rest.equalsIgnoreCase("op"));
        }
    }

    private void perm(String name, String rest) {
        String[] args = rest.split("\\s+");
        if (args.length != 2 || !args[1].matches("(?i)true|false")) {
            server.print("usage: " + usage("perm"));
            return;
        }
        withPlayer("perm", name, p -> p.grant(args[0], Boolean.parseBoolean(args[1].toLowerCase(Locale.ROOT))));
    }

    private void give(String name, String rest) {
        String[] args = rest.split("\\s+", 3);
        if (rest.isEmpty()) {
            server.print("usage: " + usage("give"));
            return;
        }
        Material material = Material.matchMaterial(args[0]);
        if (material == null || material.isAir()) {
            server.print("unknown material: " + args[0]);
            return;
        }
        int amount = 1;
        String itemName = "";
        if (args.length > 1) {
            if (args[1].matches("\\d+")) {
                amount = Integer.parseInt(args[1]);
                itemName = args.length > 2 ? args[2] : "";
            } else {
                itemName = rest.substring(args[0].length()).strip();
            }
        }
        if (amount < 1 || amount > 99) {
            server.print("amount must be 1-99: " + amount);
            return;
        }
        ItemStack stack = new ItemStack(material, amount);
        if (!itemName.isEmpty()) {
            Component display = MiniMessage.miniMessage().deserialize(itemName);
            stack.editMeta(meta -> meta.displayName(display));
        }
        withPlayer("give", name, p -> {
            PlayerInventory inv = p.getInventory();
            ItemStack previous = inv.getItemInMainHand();
            inv.setItemInMainHand(stack);
            if (!previous.isEmpty()) {
                inv.addItem(previous); // what was in the hand moves to the rest of the inventory
            }
        });
    }

    private void cmd(String name, String commandLine) {
        if (commandLine.isEmpty()) {
            server.print("usage: " + usage("cmd"));
        } else if (name.equalsIgnoreCase("console")) {
            server.commands().execute(server.getConsoleSender(), commandLine);
        } else {
            withPlayer("cmd", name, p -> server.commands().execute(p, commandLine));
        }
    }

    /** A left click: the event first; if no listener cancels it, a top-inventory stack moves to the player. */
    private void click(String name, String slotText) {
        if (!slotText.matches("-?\\d+")) {
            server.print("usage: " + usage("click"));
            return;
        }
        int raw = Integer.parseInt(slotText);
        withPlayer("click", name, p -> {
            InventoryView view = p.openView();
            if (view == null) {
                server.print("click " + p.getName() + ": no open menu");
                return;
            }
            if (raw < 0 || raw >= view.countSlots()) {
                server.print("click " + p.getName() + ": slot " + raw + " is outside the view (0-"
                        + (view.countSlots() - 1) + ")");
                return;
            }
            // A real client's left click on a filled slot lifts the stack onto the cursor. Here an
            // uncancelled click on a filled top-inventory slot moves the stack straight into the
            // player's inventory instead. Whatever does not fit goes back into the slot, and
            // clicks in the player's own inventory only fire the event.
            InventoryClickEvent event = new InventoryClickEvent(view, raw, ClickType.LEFT);
            server.getPluginManager().callEvent(event);
            Inventory top = view.getTopInventory();
            if (!event.isCancelled() && raw < top.getSize() && top.getItem(raw) != null) {
                ItemStack taken = top.getItem(raw).clone();
                top.setItem(raw, null);
                ItemStack left = p.getInventory().addItem(taken).get(0);
                if (left != null) {
                    top.setItem(raw, left);
                }
            }
        });
    }

    private void view(StandInPlayer p) {
        InventoryView view = p.openView();
        if (view == null) {
            server.print("view " + p.getName() + ": no open menu");
            return;
        }
        Inventory top = view.getTopInventory();
        server.print("view " + p.getName() + ": " + plain(view.title()) + " (" + top.getSize() + " slots)");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && !item.isEmpty()) {
                server.print("  " + slot + ": " + describe(item));
            }
        }
    }

    private void inv(StandInPlayer p) {
        PlayerInventory inv = p.getInventory();
        ItemStack hand = inv.getItemInMainHand();
        server.print("inv " + p.getName() + ": hand " + (hand.isEmpty() ? "empty" : describe(hand)));
        ItemStack[] storage = inv.getStorageContents();
        for (int slot = 0; slot < storage.length; slot++) {
            if (slot != inv.getHeldItemSlot() && storage[slot] != null && !storage[slot].isEmpty()) {
                server.print("  " + slot + ": " + describe(storage[slot]));
            }
        }
    }

    /** {@code 3 DIAMOND "Diamond" | lore line | lore line}. */
    private static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder().append(item.getAmount()).append(' ').append(item.getType().name())
                .append(" \"").append(plain(item.effectiveName())).append('"');
        List<Component> lore = item.lore();
        if (lore != null) {
            lore.forEach(line -> sb.append(" | ").append(plain(line)));
        }
        return sb.toString();
    }

    private static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    private void money(String name, String amountText) {
        Ledger ledger = server.ledger();
        if (ledger == null) {
            server.print("money: the server runs without an economy (--no-economy)");
            return;
        }
        UUID id = server.knownPlayer(name);
        if (id == null) {
            server.print("unknown player: " + name + " (never joined)");
            return;
        }
        if (!amountText.isEmpty()) {
            BigDecimal amount;
            try {
                amount = new BigDecimal(amountText);
            } catch (NumberFormatException e) {
                server.print("usage: " + usage("money"));
                return;
            }
            ledger.set(id, amount);
        }
        server.print("money " + name + ": " + Ledger.format(ledger.balance(id)));
    }

    private void papi(String name, String text) {
        UUID id = server.knownPlayer(name);
        if (id == null) {
            server.print("unknown player: " + name + " (never joined)");
            return;
        }
        server.print("papi " + name + ": " + PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(id), text));
    }

    static @Nullable Double seconds(String text) {
        try {
            double s = Double.parseDouble(text);
            return s >= 0 && s <= 3600 ? s : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
