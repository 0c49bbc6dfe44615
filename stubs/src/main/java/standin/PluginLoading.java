// Stand-in for Paper's plugin loader (no registry serves Paper): reads paper-plugin.yml, resolves libraries, creates the plugin.
package standin;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.ClassPathLibrary;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads a plugin the way Paper does: paper-plugin.yml from the jar (or, for tests, a classes
 * folder); the {@code loader} class, created in a class loader of its own, adds libraries; then
 * the plugin's class loader (plugin + library jars, parent the server's class loader, parent
 * first) creates {@code main} with its no-arg constructor.
 */
final class PluginLoading {

    /** A created plugin, not yet loaded or enabled. */
    record Loaded(JavaPlugin plugin, PluginHandle handle, URLClassLoader classLoader) {
    }

    private PluginLoading() {
    }

    static Loaded load(StandInServer server, Path source) throws Exception {
        if (!Files.exists(source)) {
            throw new IllegalStateException("Plugin " + source + " does not exist");
        }
        URL url = url(source);
        StandInPluginMeta meta = StandInPluginMeta.parse(descriptor(source), source.toString());
        ClassLoader parent = StandInServer.class.getClassLoader();

        List<URL> classPath = new ArrayList<>(List.of(url));
        if (meta.loader() != null) {
            List<ClassPathLibrary> libraries = new ArrayList<>();
            try (URLClassLoader bootstrap = new URLClassLoader(meta.getName() + "-loader", new URL[] {url}, parent)) {
                Object loader = Class.forName(meta.loader(), true, bootstrap).getDeclaredConstructor().newInstance();
                if (!(loader instanceof PluginLoader pluginLoader)) {
                    throw new IllegalStateException(meta.loader() + " does not implement PluginLoader");
                }
                PluginClasspathBuilder builder = new PluginClasspathBuilder() {
                    @Override
                    public PluginClasspathBuilder addLibrary(ClassPathLibrary library) {
                        libraries.add(library);
                        return this;
                    }
                };
                pluginLoader.classloader(builder);
            }
            List<Path> jars = new ArrayList<>();
            for (ClassPathLibrary library : libraries) {
                library.register(jars::add);
            }
            for (Path jar : jars) {
                classPath.add(url(jar));
            }
            if (!jars.isEmpty()) {
                server.getLogger().info("[" + meta.getName() + "] Loaded " + jars.size()
                        + " library jar(s) from the local Maven repository");
            }
        }

        URLClassLoader classLoader = new URLClassLoader(meta.getName(), classPath.toArray(URL[]::new), parent);
        try {
            Class<?> main = Class.forName(meta.getMainClass(), true, classLoader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                throw new IllegalStateException(meta.getMainClass() + " does not extend JavaPlugin");
            }
            PluginHandle handle = new PluginHandle(server, meta, source,
                    server.pluginsFolder().resolve(meta.getName()).toFile(), url);
            // Unlike Bukkit, where JavaPlugin's no-arg constructor takes its setup from the
            // PluginClassLoader that loaded the class, this stub readies the handle with offer()
            // before calling the constructor. It clears it in finally, so a constructor that
            // throws does not leave it set for the next plugin.
            handle.offer();
            JavaPlugin plugin;
            try {
                plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            } finally {
                PluginHandle.clearOffer();
            }
            return new Loaded(plugin, handle, classLoader);
        } catch (Exception | Error e) {
            classLoader.close();
            throw e;
        }
    }

    /** paper-plugin.yml of a jar or classes folder, parsed. */
    private static Map<?, ?> descriptor(Path source) throws IOException {
        String text;
        // Unlike Paper, which loads plugins only from jar files, this stub also accepts a classes
        // folder and reads paper-plugin.yml straight from it.
        if (Files.isDirectory(source)) {
            Path file = source.resolve("paper-plugin.yml");
            if (!Files.isRegularFile(file)) {
                throw new IllegalStateException(source + " has no paper-plugin.yml");
            }
            text = Files.readString(file);
        } else {
            try (JarFile jar = new JarFile(source.toFile())) {
                ZipEntry entry = jar.getEntry("paper-plugin.yml");
                if (entry == null) {
                    throw new IllegalStateException(source + " has no paper-plugin.yml");
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
        }
        Object yaml = new Yaml().load(text);
        if (!(yaml instanceof Map<?, ?> map)) {
            throw new IllegalStateException("paper-plugin.yml of " + source + " is not a YAML map");
        }
        return map;
    }

    private static URL url(Path path) {
        try {
            return path.toAbsolutePath().toUri().toURL();
        } catch (MalformedURLException e) {
            throw new UncheckedIOException(e);
        }
    }
}
