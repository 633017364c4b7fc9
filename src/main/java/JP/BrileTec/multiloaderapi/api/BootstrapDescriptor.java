/*
 * Validates and freezes the settings of one child Mod's runtime, then picks which runtime variant
 * serves a given Minecraft version. The Builder only collects raw values, apart from lowercasing
 * the Mod id. Every check runs in the private constructor, so a built descriptor always holds a
 * valid id, a non-null loader and owner, at least one variant with unique ids and cache keys, and
 * a package prefix that ends with a dot. selectRuntime asks each variant's version selectors,
 * keeps the matches with the highest specificity and requires exactly one variant among them.
 */
package JP.BrileTec.multiloaderapi.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Immutable description of one child Mod's isolated runtime.
 */
public final class BootstrapDescriptor {
    /**
     * A lowercase letter followed by 1 to 63 lowercase letters, digits, underscores or hyphens, so
     * ids are 2 to 64 characters long and "a" alone fails.
     */
    private static final Pattern MOD_ID =
            Pattern.compile("[a-z][a-z0-9_-]{1,63}");

    private final String modId;
    private final LoaderKind loader;
    private final List<RuntimeVariant> runtimeVariants;
    private final String entrypointClassName;
    /**
     * Null when the Mod has no Dedicated Server entrypoint; entrypointClassName(side) then throws
     * for any non-client side.
     */
    private final String serverEntrypointClassName;
    private final Class<?> ownerClass;
    private final String ownedPackagePrefix;

    private BootstrapDescriptor(Builder builder) {
        this.modId = requireModId(builder.modId);
        this.loader = Objects.requireNonNull(builder.loader,
                "Loader kind must not be null.");
        this.entrypointClassName = requireClassName(
                builder.entrypointClassName,
                "Runtime entrypoint class name"
        );
        this.serverEntrypointClassName = builder.serverEntrypointClassName == null
                ? null
                : requireClassName(
                        builder.serverEntrypointClassName,
                        "Dedicated server entrypoint class name"
                );
        this.ownerClass = Objects.requireNonNull(builder.ownerClass,
                "Owner class must not be null.");
        // Must run after entrypointClassName is assigned, because the default prefix is derived
        // from that trimmed field; an explicit builder prefix is trimmed, given a trailing dot and
        // checked in the same way.
        this.ownedPackagePrefix = normalizePackagePrefix(
                builder.ownedPackagePrefix == null
                        ? packagePrefix(entrypointClassName)
                        : builder.ownedPackagePrefix
        );
        // List.copyOf yields an unmodifiable list that later changes to the builder's list do not
        // reach.
        this.runtimeVariants = List.copyOf(Objects.requireNonNull(
                builder.runtimeVariants,
                "Runtime variants must not be null."
        ));
        if (runtimeVariants.isEmpty()) {
            throw new IllegalArgumentException(
                    "Bootstrap descriptor must declare at least one runtime variant."
            );
        }
        // Ids and cache keys must each be unique across variants; the first repeat found aborts
        // construction and names that value.
        Set<String> ids = new HashSet<>();
        Set<String> cacheKeys = new HashSet<>();
        for (RuntimeVariant variant : runtimeVariants) {
            Objects.requireNonNull(variant, "Runtime variants must not contain null.");
            if (!ids.add(variant.id())) {
                throw new IllegalArgumentException(
                        "Duplicate runtime variant id: " + variant.id()
                );
            }
            if (!cacheKeys.add(variant.cacheKey())) {
                throw new IllegalArgumentException(
                        "Duplicate runtime cache key: " + variant.cacheKey()
                );
            }
        }
    }

    public String modId() {
        return modId;
    }

    public LoaderKind loader() {
        return loader;
    }

    public List<RuntimeVariant> runtimeVariants() {
        return runtimeVariants;
    }

    public String entrypointClassName() {
        return entrypointClassName;
    }

    /**
     * CLIENT always gets the main entrypoint; any other side needs the server entrypoint and
     * otherwise fails with a RuntimeBootstrapException that has no cause.
     */
    public String entrypointClassName(PhysicalSide side) {
        Objects.requireNonNull(side, "Physical side must not be null.");
        if (side == PhysicalSide.CLIENT) {
            return entrypointClassName;
        }
        if (serverEntrypointClassName == null) {
            throw new RuntimeBootstrapException(
                    modId + " has no Dedicated Server runtime entrypoint.",
                    null
            );
        }
        return serverEntrypointClassName;
    }

    public Class<?> ownerClass() {
        return ownerClass;
    }

    public String ownedPackagePrefix() {
        return ownedPackagePrefix;
    }

    public RuntimeVariant selectRuntime(String minecraftVersion) {
        String normalizedVersion = MinecraftVersionSelector.normalize(
                minecraftVersion,
                "Minecraft version"
        );
        // Holds one entry per matching selector, so a variant with two matching selectors appears
        // twice, each time with that selector's specificity.
        List<VariantMatch> matches = new ArrayList<>();
        for (RuntimeVariant variant : runtimeVariants) {
            for (MinecraftVersionSelector selector : variant.minecraftVersionSelectors()) {
                if (selector.matches(normalizedVersion)) {
                    matches.add(new VariantMatch(variant, selector.specificity()));
                }
            }
        }
        if (matches.isEmpty()) {
            throw new UnsupportedMinecraftVersionException(
                    modId,
                    loader,
                    normalizedVersion,
                    runtimeVariants
            );
        }
        // Example for "1.21.1": variant A with prefix "1.21" scores 4 and variant B with exact
        // "1.21.1" scores Integer.MAX_VALUE, so B wins; orElseThrow cannot fire because matches is
        // non-empty here.
        int bestSpecificity = matches.stream()
                .mapToInt(VariantMatch::specificity)
                .max()
                .orElseThrow();
        // distinct collapses a variant listed twice at the top score, so one variant matching
        // through two equal selectors is not ambiguous; sorting by id makes the exception list
        // variants in a stable order.
        List<RuntimeVariant> best = matches.stream()
                .filter(match -> match.specificity == bestSpecificity)
                .map(VariantMatch::variant)
                .distinct()
                .sorted(Comparator.comparing(RuntimeVariant::id))
                .toList();
        // Two or more variants sharing the top score, such as a "1.21" prefix in both A and B,
        // cannot be ranked and raise AmbiguousRuntimeVariantException.
        if (best.size() != 1) {
            throw new AmbiguousRuntimeVariantException(
                    modId,
                    loader,
                    normalizedVersion,
                    best
            );
        }
        return best.getFirst();
    }

    public static Builder builder() {
        return new Builder();
    }

    private static String requireModId(String value) {
        if (value == null || !MOD_ID.matcher(value).matches()) {
            throw new IllegalArgumentException(
                    "Mod id must match " + MOD_ID.pattern() + "."
            );
        }
        return value;
    }

    /**
     * Only requires a non-blank value containing a dot; the result is trimmed, so "
     * com.example.Main " becomes "com.example.Main".
     */
    private static String requireClassName(String value, String label) {
        if (value == null || value.isBlank() || !value.contains(".")) {
            throw new IllegalArgumentException(
                    label + " must be a fully qualified class name."
            );
        }
        return value.trim();
    }

    /**
     * Keeps everything up to and including the last dot, so "com.example.mod.Entry" gives
     * "com.example.mod."; requireClassName guarantees that a dot exists.
     */
    private static String packagePrefix(String className) {
        int separator = className.lastIndexOf('.');
        return className.substring(0, separator + 1);
    }

    /**
     * After any missing trailing dot is added, the value must start with a letter, underscore or
     * dollar sign and contain only those, digits and dots, so "com.example" becomes "com.example."
     * while "1com" is rejected.
     */
    private static String normalizePackagePrefix(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(
                    "Owned package prefix must not be blank."
            );
        }
        String normalized = value.trim();
        if (!normalized.endsWith(".")) {
            normalized += ".";
        }
        if (!normalized.matches("[A-Za-z_$][A-Za-z0-9_$.]*\\.")) {
            throw new IllegalArgumentException(
                    "Owned package prefix is invalid: " + value
            );
        }
        return normalized;
    }

    public static final class Builder {
        private String modId;
        private LoaderKind loader;
        private List<RuntimeVariant> runtimeVariants;
        private String entrypointClassName;
        private String serverEntrypointClassName;
        private Class<?> ownerClass;
        private String ownedPackagePrefix;

        private Builder() {
        }

        public Builder modId(String modId) {
            // Lowercased with Locale.ROOT before validation, so "MyMod" is accepted as "mymod".
            this.modId = modId == null ? null : modId.toLowerCase(Locale.ROOT);
            return this;
        }

        public Builder loader(LoaderKind loader) {
            this.loader = loader;
            return this;
        }

        public Builder runtimeVariants(List<RuntimeVariant> runtimeVariants) {
            this.runtimeVariants = runtimeVariants;
            return this;
        }

        public Builder runtimeVariants(RuntimeVariant... runtimeVariants) {
            // List.of rejects null elements, so a null inside the array fails here with a
            // NullPointerException rather than in build().
            this.runtimeVariants = runtimeVariants == null
                    ? null
                    : List.of(runtimeVariants);
            return this;
        }

        public Builder entrypointClassName(String entrypointClassName) {
            this.entrypointClassName = entrypointClassName;
            return this;
        }

        public Builder serverEntrypointClassName(String className) {
            this.serverEntrypointClassName = className;
            return this;
        }

        public Builder ownerClass(Class<?> ownerClass) {
            this.ownerClass = ownerClass;
            return this;
        }

        public Builder ownedPackagePrefix(String ownedPackagePrefix) {
            this.ownedPackagePrefix = ownedPackagePrefix;
            return this;
        }

        public BootstrapDescriptor build() {
            return new BootstrapDescriptor(this);
        }
    }

    private record VariantMatch(RuntimeVariant variant, int specificity) {
    }
}
