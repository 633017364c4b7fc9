/*
 * Extracts a runtime jar and the jars nested inside it into a cache directory and returns their
 * paths as a classpath. The outer jar is read from the owner class's resources and written through
 * copy, then the written file is reopened as a JarFile to find nested .jar entries. copy
 * normalises and checks every target path before creating its parent directories and writing.
 */
package JP.BrileTec.multiloaderapi.runtime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Copies a runtime jar out of its owner's resources into the cache directory, then every jar nested
 * in it. Files already there are replaced.
 */
public final class RuntimeExtractor {
    private RuntimeExtractor() {
    }

    /**
     * Returns the classpath: the runtime jar first, then its nested jars in entry order. Each file
     * keeps its path, so "runtimes/v1/runtime.jar" lands at cacheDirectory/runtimes/v1/runtime.jar.
     */
    public static List<Path> extractRuntimeAndNestedJars(Class<?> owner, String resourcePath, Path cacheDirectory)
            throws IOException {
        List<Path> classpath = new ArrayList<>();
        // The leading slash reads from the root of the owner's jar instead of its package.
        try (InputStream runtime = owner.getResourceAsStream("/" + resourcePath)) {
            // A null stream means the owner's loader does not hold the resource;
            // FileNotFoundException lets callers tell this apart from other read failures.
            if (runtime == null)
                throw new FileNotFoundException("Runtime resource " + resourcePath + " is not held by " + owner.getName() + ".");
            classpath.add(copy(runtime, cacheDirectory, resourcePath));
        }
        // The nested jars are read from the copy on disk, since the resource stream above has been
        // consumed and closed.
        try (JarFile runtimeJar = new JarFile(classpath.getFirst().toFile())) {
            for (JarEntry entry : Collections.list(runtimeJar.entries())) {
                // Nested jars sit at any depth, e.g. META-INF/jars/ or META-INF/jarjar/.
                if (entry.isDirectory() || !entry.getName().endsWith(".jar")) continue;
                try (InputStream nested = runtimeJar.getInputStream(entry)) {
                    // Each nested jar keeps its entry name under the cache directory, e.g.
                    // META-INF/jars/lib.jar lands at cacheDirectory/META-INF/jars/lib.jar.
                    classpath.add(copy(nested, cacheDirectory, entry.getName()));
                }
            }
        }
        return classpath;
    }

    /** A name that would land outside the cache directory, such as "../a.jar", is refused. */
    private static Path copy(InputStream content, Path cacheDirectory, String name) throws IOException {
        // Both paths are normalised before the component-wise startsWith check, so "a/../../x.jar"
        // resolving above the directory fails it; equals refuses a name such as "." that resolves
        // to the directory itself.
        Path directory = cacheDirectory.normalize();
        Path target = directory.resolve(name).normalize();
        if (!target.startsWith(directory) || target.equals(directory))
            throw new IOException("Runtime entry " + name + " would leave the cache directory.");
        Files.createDirectories(target.getParent());
        Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
        return target;
    }
}
