/*
 * Stand-in for Fabric Loader's mod metadata; Fabric Loader is a host program that no package
 * registry serves. Only the members that MultiLoaderAPI calls are here.
 */
package net.fabricmc.loader.api.metadata;

/**
 * ModMetadata is an interface in Fabric Loader, but a final class here.
 */
public final class ModMetadata {
    private final String id;
    private final String type;

    public ModMetadata(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
