/*
 * Lists the three supported loaders with their lowercase ids and maps an id string back to its
 * kind.
 */
package JP.BrileTec.multiloaderapi.api;

import java.util.Locale;

/**
 * Mod loader understood by the bridge.
 */
public enum LoaderKind {
    FABRIC("fabric"),
    FORGE("forge"),
    NEOFORGE("neoforge");

    private final String id;

    LoaderKind(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public static LoaderKind fromId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Loader id must not be null.");
        }
        // Trimmed and lowercased first, so " Forge " resolves to FORGE; unknown text throws.
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        for (LoaderKind value : values()) {
            if (value.id.equals(normalized)) {
                return value;
            }
        }
        throw new IllegalArgumentException("Unsupported loader id: " + id);
    }
}
