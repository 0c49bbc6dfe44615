package me.fennoto.justauction;

import io.papermc.paper.plugin.loader.PluginClasspathBuilder;
import io.papermc.paper.plugin.loader.PluginLoader;
import io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.graph.Exclusion;
import org.eclipse.aether.repository.RemoteRepository;
import org.jspecify.annotations.NullMarked;

/**
 * Declares JustAuction's runtime libraries, listed in libraries.txt inside the jar. Paper
 * resolves them from Maven Central and adds them to the plugin's class path before
 * JustAuctionPlugin loads.
 */
@NullMarked
public final class JustAuctionLoader implements PluginLoader {

	@Override
	public void classloader(PluginClasspathBuilder classpathBuilder) {
		// Coordinates are added to a fresh resolver on each call; Paper calls this once before the
		// plugin class loads.
		MavenLibraryResolver resolver = new MavenLibraryResolver();
		resolver.addRepository(new RemoteRepository.Builder(
				"central", "default",
				MavenLibraryResolver.MAVEN_CENTRAL_DEFAULT_MIRROR).build());

		// Paper provides its own SLF4J API. Exclude the API artifact so a dependency can never
		// replace Paper's logging bridge at runtime.
		List<Exclusion> excluded = List.of(new Exclusion("org.slf4j", "slf4j-api", "*", "*"));
		for (String coordinates : readLibraries()) {
			// Each line must be a full artifact coordinate such as group:artifact:version; a
			// malformed line throws here and stops the plugin from loading.
			resolver.addDependency(new Dependency(new DefaultArtifact(coordinates), null, null, excluded));
		}
		classpathBuilder.addLibrary(resolver);
	}

	private static List<String> readLibraries() {
		try (InputStream in = JustAuctionLoader.class.getResourceAsStream("/libraries.txt")) {
			if (in == null) {
				// Without the list no libraries would be added and the plugin would fail later
				// with missing classes, so failing here is clearer.
				throw new IllegalStateException("libraries.txt missing from the jar");
			}
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				// Blank lines and surrounding spaces are ignored. Comment syntax is not
				// recognised, so every non-blank line is treated as a coordinate.
				return reader.lines()
						.map(String::strip)
						.filter(line -> !line.isEmpty())
						.toList();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
