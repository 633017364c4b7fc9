/*
 * Declares one runtime a mod can ship: an id, a cache key used as a cache directory name, the JAR
 * resource path passed to extraction, and the Minecraft-version selectors it serves. The compact
 * constructor checks all four when the record is built. The id and cache key must each be one name
 * segment. The resource path must be a relative, slash-separated .jar path without empty, "." or
 * ".." segments. At least one selector must be given.
 */
package JP.BrileTec.multiloaderapi.api;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public record RuntimeVariant(
    String id,
    String cacheKey,
    String resourcePath,
    List<MinecraftVersionSelector> minecraftVersionSelectors
) {
    /**
     * The first character must be a letter or digit, and slashes are never allowed. "fabric-1.21"
     * passes, while "..", ".hidden", "-x" and "a/b" all fail.
     */
    private static final Pattern SAFE_CACHE_COMPONENT =
        Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]*");

    public RuntimeVariant {
        id = requireSafeComponent(id, "Runtime variant id");
        cacheKey = requireSafeComponent(
            cacheKey,
            "Runtime cache key"
        );
        resourcePath = requireResourcePath(resourcePath);
        // Stored as an unmodifiable copy, so the caller's later changes to its list do not alter
        // the variant.
        minecraftVersionSelectors = List.copyOf(Objects.requireNonNull(
            minecraftVersionSelectors,
            "Minecraft-version selectors must not be null."
        ));
        if (minecraftVersionSelectors.isEmpty())
            throw new IllegalArgumentException(
                "Runtime variant " + id
                    + " must declare at least one Minecraft-version selector."
            );
        if (minecraftVersionSelectors.stream()
            .anyMatch(Objects::isNull))
            throw new IllegalArgumentException(
                "Runtime variant " + id
                    + " contains a null Minecraft-version selector."
            );
    }

    private static String requireSafeComponent(
        String value,
        String field
    ) {
        if (value == null
            || !SAFE_CACHE_COMPONENT.matcher(value).matches())
            throw new IllegalArgumentException(
                field + " must match "
                    + SAFE_CACHE_COMPONENT.pattern() + "."
            );
        return value;
    }

    private static String requireResourcePath(String value) {
        if (value == null || value.isBlank())
            throw new IllegalArgumentException(
                "Runtime resource path must not be blank."
            );
        // The .jar check is case-sensitive, so "runtime.JAR" is rejected, as is any path that
        // contains a backslash anywhere.
        if (value.startsWith("/")
            || value.startsWith("\\")
            || value.contains("\\")
            || !value.endsWith(".jar"))
            throw new IllegalArgumentException(
                "Runtime resource path must be a relative forward-slash "
                    + ".jar path: "
                    + value
            );
        // Splitting on "/" turns "a//b.jar" into an empty middle segment and "a/./b.jar" into a
        // ".", and both are rejected.
        for (String segment : value.split("/")) {
            if (segment.isBlank()
                || ".".equals(segment)
                || "..".equals(segment))
                throw new IllegalArgumentException(
                    "Runtime resource path is unsafe: " + value
                );
        }
        return value;
    }
}
