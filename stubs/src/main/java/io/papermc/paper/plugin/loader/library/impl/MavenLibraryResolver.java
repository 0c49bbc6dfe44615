// Stand-in for Paper's io.papermc.paper.plugin.loader.library.impl.MavenLibraryResolver (no registry serves Paper): Maven libraries taken from the local repository.
package io.papermc.paper.plugin.loader.library.impl;

import io.papermc.paper.plugin.loader.library.ClassPathLibrary;
import io.papermc.paper.plugin.loader.library.LibraryLoadingException;
import io.papermc.paper.plugin.loader.library.LibraryStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.RemoteRepository;

/**
 * Maven dependencies for a plugin. The stand-in never downloads: each dependency's own artifact
 * (no transitive dependencies) must already be in the local Maven repository (system property
 * {@code maven.repo.local}, else {@code ~/.m2/repository}). Repositories are recorded only.
 */
public class MavenLibraryResolver implements ClassPathLibrary {

    public static final String MAVEN_CENTRAL_DEFAULT_MIRROR =
            "https://maven-central.storage-download.googleapis.com/maven2";

    private final List<RemoteRepository> repositories = new ArrayList<>();
    private final List<Dependency> dependencies = new ArrayList<>();

    public MavenLibraryResolver() {
    }

    public void addRepository(RemoteRepository remoteRepository) {
        repositories.add(remoteRepository);
    }

    public void addDependency(Dependency dependency) {
        dependencies.add(dependency);
    }

    public List<RemoteRepository> getRepositories() {
        return List.copyOf(repositories);
    }

    public List<Dependency> getDependencies() {
        return List.copyOf(dependencies);
    }

    /**
     * Unlike Paper's resolver, which fetches each dependency and its transitive dependencies from
     * the added repositories, this one stops at the first jar missing from the local repository
     * and throws, after the jars before it have already been handed to the store.
     */
    @Override
    public void register(LibraryStore store) throws LibraryLoadingException {
        Path repo = localRepository();
        for (Dependency dependency : dependencies) {
            Artifact a = dependency.getArtifact();
            String classifier = a.getClassifier().isEmpty() ? "" : "-" + a.getClassifier();
            String extension = a.getExtension().isEmpty() ? "jar" : a.getExtension();
            Path jar = repo.resolve(a.getGroupId().replace('.', '/')).resolve(a.getArtifactId())
                    .resolve(a.getBaseVersion())
                    .resolve(a.getArtifactId() + "-" + a.getVersion() + classifier + "." + extension);
            if (!Files.isRegularFile(jar)) {
                String coordinate = a.getGroupId() + ":" + a.getArtifactId() + ":" + a.getVersion()
                        + (a.getClassifier().isEmpty() ? "" : ":" + a.getClassifier());
                throw new LibraryLoadingException("Library " + coordinate + " is not in the local Maven"
                        + " repository: " + jar + " does not exist (the stand-in server does not"
                        + " download; fetch it first, e.g. with mvn dependency:get)");
            }
            store.addLibrary(jar);
        }
    }

    /** The local repository: {@code maven.repo.local}, else {@code ~/.m2/repository}. */
    public static Path localRepository() {
        String configured = System.getProperty("maven.repo.local");
        if (configured != null && !configured.isBlank()) {
            return Path.of(configured);
        }
        return Path.of(System.getProperty("user.home"), ".m2", "repository");
    }
}
