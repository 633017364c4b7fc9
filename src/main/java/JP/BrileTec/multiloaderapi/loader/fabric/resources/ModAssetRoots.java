/*
 * Scans the root paths of loaded mods for "assets" directories, records the namespace folders they
 * hold, and merges them into a resource pack's namespace set and client-resource path lists.
 * discover scans once, lazily, over non-builtin mods sorted by id, and every later call shares
 * that result. expand leaves its inputs untouched and returns new unmodifiable collections, or the
 * originals when nothing applies.
 */
package JP.BrileTec.multiloaderapi.loader.fabric.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

public final class ModAssetRoots {
    private final List<Path> assetRoots;
    private final Set<String> namespaces;

    private ModAssetRoots(List<Path> assetRoots, Set<String> namespaces) {
        this.assetRoots = List.copyOf(assetRoots);
        this.namespaces = Set.copyOf(namespaces);
    }

    private static final class Discovered {
        /**
         * Holder idiom: the scan runs on the first discover() call and its result is reused
         * afterwards; sorting by mod id keeps root order stable between runs.
         */
        private static final ModAssetRoots INSTANCE = ModAssetRoots.fromModRoots(FabricLoader.getInstance()
                .getAllMods().stream()
                .filter(mod -> !mod.getMetadata().getType().equals("builtin"))
                .sorted((left, right) -> left.getMetadata().getId().compareTo(right.getMetadata().getId()))
                .map(ModContainer::getRootPaths)
                .flatMap(Collection::stream)
                .toList());
    }

    public static ModAssetRoots discover() {
        return Discovered.INSTANCE;
    }

    /**
     * Roots and names keep insertion order and drop duplicates. An assets directory is kept only
     * if it holds at least one validly named folder, so assets/foo/ contributes the root and the
     * name foo, while an empty assets/ contributes nothing.
     */
    public static ModAssetRoots fromModRoots(List<Path> modRoots) {
        Set<Path> roots = new LinkedHashSet<>();
        Set<String> names = new LinkedHashSet<>();
        for (Path modRoot : modRoots) {
            Path assets = modRoot.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> children = Files.list(assets)) {
                List<String> found = children.filter(Files::isDirectory)
                        .map(path -> path.getFileName().toString())
                        .filter(name -> name.matches("[a-z0-9_.-]+") && !name.equals(".") && !name.equals(".."))
                        .sorted()
                        .toList();
                if (!found.isEmpty()) {
                    roots.add(assets);
                    names.addAll(found);
                }
            } catch (IOException exception) {
                // An unreadable assets directory aborts discovery instead of silently skipping
                // that mod.
                throw new IllegalStateException("Cannot index a loaded mod's client assets", exception);
            }
        }
        return new ModAssetRoots(new ArrayList<>(roots), names);
    }

    public Expansion expand(Set<String> originalNamespaces, Map<Object, List<Path>> originalPaths) {
        // No mod supplied assets, so the caller's own objects are returned.
        if (assetRoots.isEmpty()) return new Expansion(originalNamespaces, originalPaths);
        Map<Object, List<Path>> expandedPaths = new LinkedHashMap<>(originalPaths);
        boolean hasClientResources = false;
        for (Map.Entry<Object, List<Path>> entry : originalPaths.entrySet()) {
            // Pack types are matched by enum constant name, so no game enum class is referenced.
            // Only CLIENT_RESOURCES lists gain the mod roots, appended after existing paths with
            // duplicates removed.
            if (entry.getKey() instanceof Enum<?> type && type.name().equals("CLIENT_RESOURCES")) {
                Set<Path> paths = new LinkedHashSet<>(entry.getValue());
                paths.addAll(assetRoots);
                expandedPaths.put(entry.getKey(), List.copyOf(paths));
                hasClientResources = true;
            }
        }
        // Namespaces are added only when client-resource paths were added to serve them.
        if (!hasClientResources) return new Expansion(originalNamespaces, originalPaths);

        Set<String> expandedNamespaces = new LinkedHashSet<>(originalNamespaces);
        expandedNamespaces.addAll(namespaces);
        return new Expansion(Collections.unmodifiableSet(expandedNamespaces),
                Collections.unmodifiableMap(expandedPaths));
    }

    public record Expansion(Set<String> namespaces, Map<Object, List<Path>> pathsForType) {
    }
}
