// Stand-in for Paper's permission system (no registry serves Paper): plugin-declared defaults plus explicit grants.
package standin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Permissions declared by loaded plugins (paper-plugin.yml {@code permissions:}, with
 * {@code default: true|false|op|not op} and {@code children}), and what a player holds: first the
 * explicit grants ({@code perm} action; false overrides), then the defaults that apply to them;
 * a permission nobody declared is held by operators only. Names are case-insensitive.
 */
final class Permissions {

    enum Default {
        TRUE, FALSE, OP, NOT_OP;

        boolean holds(boolean op) {
            return this == TRUE || (this == OP && op) || (this == NOT_OP && !op);
        }

        /** true/false/op/not op as paper-plugin.yml writes them; anything unknown (or missing) is op. */
        static Default parse(@Nullable Object value) {
            String v = String.valueOf(value).toLowerCase(Locale.ROOT).strip();
            return switch (v) {
                case "true", "yes" -> TRUE;
                case "false", "no" -> FALSE;
                case "not op", "notop", "!op", "not operator", "!operator" -> NOT_OP;
                // Bukkit also reads aliases such as t, on, f, off and admin; this switch does not
                // know them, so they fall through to op.
                default -> OP;
            };
        }
    }

    /** A declared permission: its default and its children (child -> value relative to the parent). */
    record Node(Default byDefault, Map<String, Boolean> children) {

        /** Reads one entry of paper-plugin.yml's {@code permissions:} map. */
        static Node parse(@Nullable Object yaml) {
            if (!(yaml instanceof Map<?, ?> map)) {
                return new Node(Default.OP, Map.of());
            }
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object raw = map.get("children");
            if (raw instanceof Map<?, ?> c) {
                c.forEach((k, v) -> children.put(lower(k), !Boolean.FALSE.equals(v) && !"false".equals(String.valueOf(v))));
            } else if (raw instanceof List<?> l) {
                l.forEach(k -> children.put(lower(k), true));
            }
            return new Node(Default.parse(map.get("default")), children);
        }
    }

    private final Map<String, Node> declared = new ConcurrentHashMap<>();

    void declare(Map<String, Node> nodes) {
        nodes.forEach((name, node) -> declared.put(lower(name), node));
    }

    /** Every permission in effect for a player, in the order defaults then explicit grants. */
    Map<String, Boolean> effective(boolean op, Map<String, Boolean> explicit) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        declared.forEach((name, node) -> {
            if (node.byDefault().holds(op)) {
                set(out, name, true, 0);
            }
        });
        explicit.forEach((name, value) -> set(out, lower(name), value, 0));
        return out;
    }

    /** Sets a permission and, recursively, its children (a false child inverts the parent's value). */
    private void set(Map<String, Boolean> out, String name, boolean value, int depth) {
        out.put(name, value);
        Node node = declared.get(name);
        if (node == null || depth > 16) {
            return;
        }
        node.children().forEach((child, same) -> set(out, child, same == value, depth + 1));
    }

    boolean has(String permission, boolean op, Map<String, Boolean> explicit) {
        String name = lower(permission);
        Boolean value = effective(op, explicit).get(name);
        if (value != null) {
            return value;
        }
        return !declared.containsKey(name) && op;
    }

    private static String lower(Object name) {
        return String.valueOf(name).toLowerCase(Locale.ROOT);
    }
}
