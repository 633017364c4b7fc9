/*
 * Stand-in for Fabric Loader's mod container; Fabric Loader is a host program that no package
 * registry serves. Only the members that MultiLoaderAPI calls are here.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Fabric Loader declares ModContainer as an interface, but here it is a final class.
 */
public final class ModContainer {
    private final ModMetadata metadata;
    private final List<Path> rootPaths;

    ModContainer(ModMetadata metadata, List<Path> rootPaths) {
        this.metadata = metadata;
        this.rootPaths = List.copyOf(rootPaths);
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    /**
     * The folder or jar root that holds the mod's fabric.mod.json.
     */
    public List<Path> getRootPaths() {
        return rootPaths;
    }
}
