/*
 * Checks the runtime-side loaders. IsolatedRuntimeClassLoader decides by owned package prefix
 * whether to define a class itself or take it from the bridge. RuntimeResourceContext swaps the
 * thread's context loader for one that puts runtime resources first, and restores the previous
 * loader on close. Both work on ChildMod's runtime.jar directly, with no extraction.
 */
package JP.BrileTec.multiloaderapi.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import JP.BrileTec.multiloaderapi.runtime.IsolatedRuntimeClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RuntimeClassLoadersTest {
    private static final List<Path> RUNTIME = List.of(ChildMod.RUNTIME_JAR);

    @Test
    void ownedClassesComeFromTheRuntimeAndOthersFromTheBridgeFirst() throws Exception {
        // The bridge sees runtime.jar too, so Entry is available from both sides and its defining
        // loader shows which side served it.
        ClassLoader bridge = new URLClassLoader(new URL[]{ChildMod.RUNTIME_JAR.toUri().toURL()}, null);
        try (IsolatedRuntimeClassLoader owning = new IsolatedRuntimeClassLoader(RUNTIME, bridge, "child.runtime.");
             IsolatedRuntimeClassLoader bridged = new IsolatedRuntimeClassLoader(RUNTIME, bridge, "other.");
             IsolatedRuntimeClassLoader lastResort = new IsolatedRuntimeClassLoader(RUNTIME, ClassLoader.getPlatformClassLoader(), "other.")) {
            // A prefix matching child.runtime. makes the runtime define Entry; with other. the
            // bridge serves it; when the bridge is the platform loader and lacks it, the runtime
            // defines it after all; java.lang.String always comes from the platform.
            assertSame(owning, owning.loadClass(ChildMod.ENTRY).getClassLoader());
            assertSame(bridge, bridged.loadClass(ChildMod.ENTRY).getClassLoader());
            assertSame(lastResort, lastResort.loadClass(ChildMod.ENTRY).getClassLoader());
            assertSame(String.class, owning.loadClass("java.lang.String"));
        }
    }

    @Test
    void resourceContextPrefersOwnedRuntimeResourcesAndRestoresOnClose(@TempDir Path previousRoot) throws IOException {
        // The previous context loader gets its own data.txt with different text, so the two
        // sources can be told apart.
        Path data = previousRoot.resolve("child/runtime/data.txt");
        Files.createDirectories(data.getParent());
        Files.writeString(data, "previous");
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        try (URLClassLoader previous = new URLClassLoader(new URL[]{previousRoot.toUri().toURL()}, null);
             URLClassLoader runtime = new URLClassLoader(new URL[]{ChildMod.RUNTIME_JAR.toUri().toURL()}, null)) {
            thread.setContextClassLoader(previous);
            try (RuntimeResourceContext ignored = RuntimeResourceContext.open(ChildMod.descriptor(ChildMod.ENTRY).build(), runtime)) {
                // For an owned package the runtime's copy comes first, and getResources lists the
                // runtime's copy before the previous one.
                assertEquals("runtime", read(thread.getContextClassLoader().getResource("child/runtime/data.txt")));
                assertEquals(List.of("runtime", "previous"), Collections.list(thread.getContextClassLoader()
                        .getResources("child/runtime/data.txt")).stream().map(RuntimeClassLoadersTest::read).toList());
            }
            assertSame(previous, thread.getContextClassLoader());

            // With the owned prefix "other", child/runtime is not owned, so the previous loader's
            // copy wins.
            BootstrapDescriptor notOwning = ChildMod.descriptor(ChildMod.ENTRY).ownedPackagePrefix("other").build();
            try (RuntimeResourceContext ignored = RuntimeResourceContext.open(notOwning, runtime)) {
                assertEquals("previous", read(thread.getContextClassLoader().getResource("child/runtime/data.txt")));
            }
            assertSame(previous, thread.getContextClassLoader());
        } finally {
            // Restores the context loader the test began with, whatever the assertions did.
            thread.setContextClassLoader(original);
        }
    }

    /**
     * Turns read failures into AssertionError so the method can be used inside a stream map
     * without a checked exception.
     */
    private static String read(URL url) {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }
}
