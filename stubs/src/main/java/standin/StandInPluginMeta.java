// Stand-in for Paper's paper-plugin.yml model (no registry serves Paper): the plugin description the server reads.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/** name, version, main, loader, description and permissions of paper-plugin.yml. */
record StandInPluginMeta(String getName, String getVersion, String getMainClass, @Nullable String loader,
        @Nullable String getDescription, Map<String, Permissions.Node> permissions) implements PluginMeta {

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9 _.-]+");

    /** Reads the parsed YAML; name, version and main are required. */
    static StandInPluginMeta parse(Map<?, ?> yaml, String source) {
        String name = required(yaml, "name", source);
        if (!NAME.matcher(name).matches()) {
            throw new IllegalStateException("Invalid plugin name '" + name + "' in " + source);
        }
        Map<String, Permissions.Node> permissions = new LinkedHashMap<>();
        if (yaml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> permissions.put(String.valueOf(k), Permissions.Node.parse(v)));
        }
        // Only name, version, main, loader, description and permissions are read, so dependencies
        // and load-order settings in paper-plugin.yml have no effect here, unlike in Paper.
        Object loader = yaml.get("loader");
        Object description = yaml.get("description");
        return new StandInPluginMeta(name, required(yaml, "version", source), required(yaml, "main", source),
                loader == null ? null : loader.toString(), description == null ? null : description.toString(),
                Map.copyOf(permissions));
    }

    private static String required(Map<?, ?> yaml, String key, String source) {
        Object value = yaml.get(key);
        if (value == null || value.toString().isBlank()) {
            throw new IllegalStateException("paper-plugin.yml of " + source + " has no '" + key + "'");
        }
        return value.toString().strip();
    }

    /** A pseudo plugin's meta. */
    static StandInPluginMeta of(String name, String version) {
        return new StandInPluginMeta(name, version, "standin.PseudoPlugin", null, null, Map.of());
    }
}
