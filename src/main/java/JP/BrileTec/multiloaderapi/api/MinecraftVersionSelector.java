/*
 * Decides whether a runtime variant serves a Minecraft version, by exact equality or by string
 * prefix, and reports a specificity that selectRuntime uses to rank competing matches. Stored
 * values and compared versions both go through normalize, so matching ignores case and surrounding
 * whitespace.
 */
package JP.BrileTec.multiloaderapi.api;

import java.util.Locale;
import java.util.Objects;

/**
 * Selects one or more Minecraft versions for a concrete runtime variant.
 */
public sealed interface MinecraftVersionSelector
        permits MinecraftVersionSelector.Exact, MinecraftVersionSelector.Prefix {
    boolean matches(String minecraftVersion);

    int specificity();

    static Exact exact(String version) {
        return new Exact(version);
    }

    static Prefix prefix(String prefix) {
        return new Prefix(prefix);
    }

    record Exact(String version) implements MinecraftVersionSelector {
        public Exact {
            version = normalize(version, "Exact Minecraft version");
        }

        @Override
        public boolean matches(String normalizedMinecraftVersion) {
            return version.equals(
                    normalize(normalizedMinecraftVersion, "Minecraft version")
            );
        }

        @Override
        public int specificity() {
            // The highest int, so an exact match ranks above prefix matches.
            return Integer.MAX_VALUE;
        }
    }

    record Prefix(String prefix) implements MinecraftVersionSelector {
        public Prefix {
            prefix = normalize(prefix, "Minecraft-version prefix");
        }

        @Override
        public boolean matches(String normalizedMinecraftVersion) {
            // A plain character prefix: "1.2" matches "1.20.1" as well as "1.2.5" and scores 3.
            return normalize(normalizedMinecraftVersion, "Minecraft version")
                    .startsWith(prefix);
        }

        @Override
        public int specificity() {
            return prefix.length();
        }
    }

    static String normalize(String value, String label) {
        Objects.requireNonNull(value, label + " must not be null.");
        // Null throws NullPointerException and blank text throws IllegalArgumentException, both
        // messages built from the label.
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(label + " must not be blank.");
        }
        return normalized;
    }
}
