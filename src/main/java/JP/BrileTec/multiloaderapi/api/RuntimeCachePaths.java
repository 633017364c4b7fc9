/*
 * Computes the directory a runtime variant is extracted into: under the game directory, one folder
 * level each for mod id, loader id, variant cache key and process id.
 */
package JP.BrileTec.multiloaderapi.api;

import java.nio.file.Path;
import java.util.Objects;

public final class RuntimeCachePaths {
    private RuntimeCachePaths() {
    }

    public static Path cacheDirectory(
        BootstrapDescriptor descriptor,
        RuntimeVariant variant,
        RuntimeEnvironment environment
    ) {
        Objects.requireNonNull(
            descriptor,
            "Bootstrap descriptor must not be null."
        );
        Objects.requireNonNull(variant, "Runtime variant must not be null.");
        Objects.requireNonNull(
            environment,
            "Runtime environment must not be null."
        );
        // For game directory /g, mod id m, loader id l, cache key k and pid 4242, the result is
        // /g/.multiloaderapi/m/l/k/process-4242, so game processes running at the same time never
        // share an extraction folder.
        return environment.gameDirectory()
            .resolve(".multiloaderapi")
            .resolve(descriptor.modId())
            .resolve(descriptor.loader().id())
            .resolve(variant.cacheKey())
            .resolve("process-" + environment.processId());
    }
}
