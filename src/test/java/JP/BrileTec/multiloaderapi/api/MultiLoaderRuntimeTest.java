/*
 * Checks MultiLoaderRuntime end to end against the ChildMod jars: bootstrap extracts, builds the
 * runtime loader and constructs the entrypoint; resolve only extracts; prepare gives a session
 * whose start constructs the entrypoint later. Every case uses the test's own loader as bridge,
 * version 1.20.1 and a fresh temporary game directory. clearSessions empties the session registry
 * after each test so a session kept by one test is not handed to the next.
 */
package JP.BrileTec.multiloaderapi.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiLoaderRuntimeTest {
    private static final ClassLoader BRIDGE = MultiLoaderRuntimeTest.class.getClassLoader();

    @TempDir
    Path game;

    @AfterEach
    void clearSessions() {
        MultiLoaderRuntime.clearSessionsForTests();
    }

    private RuntimeEnvironment environment() {
        return RuntimeEnvironment.forCurrentProcess(game, "1.20.1", BRIDGE);
    }

    @Test
    void bootstrapExtractsLoadsAndConstructsTheEntrypointOnce() throws Exception {
        BootstrapDescriptor descriptor = ChildMod.descriptor(ChildMod.ENTRY).build();
        // The trailing "a" and 5 go to the entrypoint constructor, which Entry records as "a5".
        RuntimeSession session = MultiLoaderRuntime.bootstrap(descriptor, environment(), ClassLoaderAttachments.none(), "a", 5);

        // Cache layout is game/.multiloaderapi/modId/loader id/variant id/process-pid, e.g.
        // .multiloaderapi/childmod/fabric/v1/process-1234.
        Path cache = game.resolve(".multiloaderapi/childmod/fabric/v1/process-" + ProcessHandle.current().pid());
        assertEquals(cache, session.cacheDirectory());
        // The classpath holds the runtime jar first, then its nested jar, each at its path inside
        // the jar.
        assertEquals(List.of(cache.resolve("runtimes/v1/runtime.jar"), cache.resolve("META-INF/jars/lib.jar")), session.classpath());
        ClassLoader runtime = session.runtimeClassLoader();
        // lib.Helper comes from the nested lib.jar and is defined by the runtime loader itself.
        assertSame(runtime, runtime.loadClass("lib.Helper").getClassLoader());
        Class<?> entry = runtime.loadClass(ChildMod.ENTRY);
        assertSame(runtime, entry.getClassLoader());
        assertEquals("a5", entry.getField("received").get(null));

        // A second bootstrap with the same descriptor returns the same session without
        // constructing again: constructed stays 1 and received keeps "a5", ignoring "b" and 6.
        assertSame(session, MultiLoaderRuntime.bootstrap(descriptor, environment(), ClassLoaderAttachments.none(), "b", 6));
        assertEquals(1, entry.getField("constructed").get(null));
        assertEquals("a5", entry.getField("received").get(null));
    }

    @Test
    void resolveExtractsWithoutStartingASession() {
        BootstrapDescriptor descriptor = ChildMod.descriptor(ChildMod.ENTRY).build();
        RuntimeResolution resolution = MultiLoaderRuntime.resolve(descriptor, environment());

        assertEquals("v1", resolution.variant().id());
        // runtimeJar is the first classpath entry, and every entry is already written to disk.
        assertEquals(resolution.classpath().getFirst(), resolution.runtimeJar());
        assertTrue(resolution.classpath().stream().allMatch(Files::isRegularFile));
        // A session prepared after resolve has not started, since only start constructs the
        // entrypoint.
        assertFalse(MultiLoaderRuntime.prepare(descriptor, environment(), ClassLoaderAttachments.none()).started());
    }

    @Test
    void closedSessionRefusesStartAndIsReplaced() {
        BootstrapDescriptor descriptor = ChildMod.descriptor(ChildMod.ENTRY).build();
        RuntimeSession first = MultiLoaderRuntime.prepare(descriptor, environment(), ClassLoaderAttachments.none());
        // Until closed, prepare returns the same session for the same descriptor.
        assertSame(first, MultiLoaderRuntime.prepare(descriptor, environment(), ClassLoaderAttachments.none()));
        first.close();

        // A closed session refuses start, and the next prepare builds a new open session instead
        // of returning the closed one.
        assertThrows(IllegalStateException.class, () -> first.start("a", 5));
        RuntimeSession second = MultiLoaderRuntime.prepare(descriptor, environment(), ClassLoaderAttachments.none());
        assertNotSame(first, second);
        assertFalse(second.closed());
    }

    @Test
    void extractionAndAttachmentFailuresNameTheModAndCloseTheLoader() {
        // child.jar holds no runtimes/v2/runtime.jar, so extraction fails; the message names mod,
        // loader and variant, and the cause stays a FileNotFoundException.
        BootstrapDescriptor missing = ChildMod.descriptor(ChildMod.ENTRY)
                .runtimeVariants(ChildMod.variant("v2", "runtimes/v2/runtime.jar", MinecraftVersionSelector.prefix("1.20")))
                .build();
        RuntimeBootstrapException extraction = assertThrows(RuntimeBootstrapException.class,
                () -> MultiLoaderRuntime.resolve(missing, environment()));
        assertEquals("Failed to extract childmod fabric runtime v2.", extraction.getMessage());
        assertInstanceOf(FileNotFoundException.class, extraction.getCause());
        BootstrapDescriptor escaping = ChildMod.descriptor(ChildMod.ENTRY)
                .runtimeVariants(ChildMod.variant("escaping", "runtimes/escaping/runtime.jar", MinecraftVersionSelector.prefix("1.20")))
                .build();
        // The cache directory here is .multiloaderapi/childmod/fabric/escaping/process-pid, so
        // ../../escaped.jar would resolve to .multiloaderapi/childmod/fabric/escaped.jar, which
        // must not exist.
        assertThrows(RuntimeBootstrapException.class, () -> MultiLoaderRuntime.resolve(escaping, environment()));
        assertFalse(Files.exists(game.resolve(".multiloaderapi/childmod/fabric/escaped.jar")));

        // The failing attachment captures the runtime loader it was given so the test can inspect
        // it after the failure.
        AtomicReference<ClassLoader> attached = new AtomicReference<>();
        IOException failure = new IOException("refused");
        BootstrapDescriptor descriptor = ChildMod.descriptor(ChildMod.ENTRY).build();
        RuntimeBootstrapException attachment = assertThrows(RuntimeBootstrapException.class,
                () -> MultiLoaderRuntime.prepare(descriptor, environment(), (owner, bridge, runtime) -> {
                    attached.set(runtime);
                    throw failure;
                }));
        assertEquals("Failed to attach childmod fabric runtime v1.", attachment.getMessage());
        assertSame(failure, attachment.getCause());
        // A null from findResource, though runtime.jar holds data.txt, shows that the runtime
        // loader was closed after the attachment failed.
        assertNull(((URLClassLoader) attached.get()).findResource("child/runtime/data.txt"));
    }

    @Test
    void entrypointFailuresAndAmbiguousConstructors() {
        RuntimeSession failing = MultiLoaderRuntime.prepare(ChildMod.descriptor("child.runtime.Failing").build(),
                environment(), ClassLoaderAttachments.none());
        // An unchecked constructor exception passes through unchanged, a checked one is wrapped in
        // RuntimeBootstrapException, and the session is not marked started after either.
        assertEquals("unchecked", assertThrows(IllegalArgumentException.class, () -> failing.start("unchecked")).getMessage());
        RuntimeBootstrapException checked = assertThrows(RuntimeBootstrapException.class, () -> failing.start("checked"));
        assertInstanceOf(IOException.class, checked.getCause());
        assertFalse(failing.started());

        RuntimeSession ambiguous = MultiLoaderRuntime.prepare(ChildMod.descriptor("child.runtime.Ambiguous").build(),
                environment(), ClassLoaderAttachments.none());
        // "x" is a String, which fits both CharSequence and Comparable with neither more specific,
        // so start refuses rather than choosing one.
        RuntimeBootstrapException tie = assertThrows(RuntimeBootstrapException.class, () -> ambiguous.start("x"));
        assertEquals("Ambiguous entrypoint constructor for child.runtime.Ambiguous.", tie.getCause().getMessage());
    }
}
