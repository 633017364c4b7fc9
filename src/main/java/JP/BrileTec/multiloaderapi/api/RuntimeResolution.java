/*
 * Result of selecting and extracting a runtime, before any class loader exists. It carries the
 * descriptor, the chosen variant, the environment, the cache directory and the extracted
 * classpath. MultiLoaderRuntime.resolve builds it, and createSession reads it to build the
 * isolated loader and the session. The constructor is package-private, so only this package
 * creates instances, and each one is checked to hold a non-empty classpath.
 */
package JP.BrileTec.multiloaderapi.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public final class RuntimeResolution {
    private final BootstrapDescriptor descriptor;
    private final RuntimeVariant variant;
    private final RuntimeEnvironment environment;
    private final Path cacheDirectory;
    private final List<Path> classpath;

    RuntimeResolution(
        BootstrapDescriptor descriptor,
        RuntimeVariant variant,
        RuntimeEnvironment environment,
        Path cacheDirectory,
        List<Path> classpath
    ) {
        this.descriptor = Objects.requireNonNull(
            descriptor,
            "Bootstrap descriptor must not be null."
        );
        this.variant = Objects.requireNonNull(
            variant,
            "Runtime variant must not be null."
        );
        this.environment = Objects.requireNonNull(
            environment,
            "Runtime environment must not be null."
        );
        this.cacheDirectory = Objects.requireNonNull(
            cacheDirectory,
            "Cache directory must not be null."
        );
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
        // reach classpath().
        this.classpath = List.copyOf(
            Objects.requireNonNull(
                classpath,
                "Runtime classpath must not be null."
            )
        );
        // runtimeJar treats the first classpath entry as the runtime JAR; this check guarantees
        // its getFirst call never finds an empty list.
        if (this.classpath.isEmpty())
            throw new IllegalArgumentException(
                "Runtime classpath must contain the selected native "
                    + "runtime JAR."
            );
    }

    public BootstrapDescriptor descriptor() {
        return descriptor;
    }

    public RuntimeVariant variant() {
        return variant;
    }

    public RuntimeEnvironment environment() {
        return environment;
    }

    public Path cacheDirectory() {
        return cacheDirectory;
    }

    public List<Path> classpath() {
        return classpath;
    }

    public Path runtimeJar() {
        return classpath.getFirst();
    }
}
