/*
 * Checks how the API reaches each loader through the bridge class loader: LoadedMods detection
 * against a loader that sees a single loader's packages, the ModLauncher attachment wiring a
 * runtime into a ModuleClassLoader, and the plain attachments with their chaining. prepare hands
 * back the earlier session for the same descriptor, so clearSessions empties that registry after
 * every test. read pulls private fields out of ModuleClassLoader to check what an attachment set.
 */
package JP.BrileTec.multiloaderapi.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpw.mods.cl.ModuleClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoaderBridgesTest {
    /**
     * The test class path's loader; it doubles as the parent of the bridges built below.
     */
    private static final ClassLoader APP = LoaderBridgesTest.class.getClassLoader();

    @TempDir
    Path game;

    @AfterEach
    void clearSessions() {
        MultiLoaderRuntime.clearSessionsForTests();
    }

    @Test
    void loadedModsAsksTheOneLoaderThatTheBridgeSees() {
        // Each pass hands LoadedMods a loader that defines classes of one loader package only, so
        // detection must use that loader's registry; in every case multiloaderapi counts as
        // loaded, othermod does not, and a blank id is refused.
        for (String loaderPackage : new String[]{"net.neoforged.", "net.minecraftforge.", "net.fabricmc."}) {
            LoadedMods mods = LoadedMods.detect(onlySeeing(loaderPackage));
            assertTrue(mods.isLoaded("multiloaderapi"), loaderPackage);
            assertFalse(mods.isLoaded("othermod"), loaderPackage);
            assertThrows(IllegalArgumentException.class, () -> mods.isLoaded(" "));
        }
        // The platform loader sees none of the three packages, so detection fails with this
        // message.
        assertEquals("No supported Mod registry is available",
                assertThrows(IllegalStateException.class, () -> LoadedMods.detect(ClassLoader.getPlatformClassLoader())).getMessage());
    }

    @Test
    void modLauncherBridgeReachesTheRuntimeAndWhatItReachedBefore() throws Exception {
        // The bridge starts with APP as its only parent and a parentless fallback over lib.jar, so
        // attaching must keep both reachable.
        ModuleClassLoader bridge = new ModuleClassLoader(List.of(), List.of(APP));
        bridge.setFallbackClassLoader(new URLClassLoader(new URL[]{ChildMod.DIRECTORY.resolve("lib.jar").toUri().toURL()}, null));
        BootstrapDescriptor descriptor = ChildMod.descriptor(ChildMod.ENTRY).loader(LoaderKind.FORGE).build();
        // prepare attaches the runtime without constructing the entrypoint, which is enough to
        // check the wiring.
        RuntimeSession session = MultiLoaderRuntime.prepare(descriptor,
                RuntimeEnvironment.forCurrentProcess(game, "1.20.1", bridge), new ModLauncherRuntimeAttachment());

        // Entry is asked of the bridge but defined by the runtime loader, and parentLoaders maps
        // the child.runtime package to that loader.
        assertSame(session.runtimeClassLoader(), bridge.loadClass(ChildMod.ENTRY).getClassLoader());
        assertSame(session.runtimeClassLoader(), read(bridge, "parentLoaders", Map.class).get("child.runtime"));
        // The test's own class still resolves through APP to the very same Class object.
        assertSame(LoaderBridgesTest.class, bridge.loadClass(LoaderBridgesTest.class.getName()));
        // lib.Helper still loads through the bridge after the attachment.
        assertEquals("lib.Helper", bridge.loadClass("lib.Helper").getName());

        // With no fallback and no single parent, the router reaches the bridge's parents for resources too.
        ModuleClassLoader parentsOnly = new ModuleClassLoader(List.of(), List.of(ClassLoader.getPlatformClassLoader(), APP));
        MultiLoaderRuntime.prepare(descriptor, RuntimeEnvironment.forCurrentProcess(game, "1.20.1", parentsOnly), new ModLauncherRuntimeAttachment());
        // With no fallback set beforehand, the attachment installs its own loader as
        // fallbackClassLoader, read back here as the router.
        ClassLoader router = read(parentsOnly, "fallbackClassLoader", ClassLoader.class);
        String asset = "assets/assettest/lang/en_us.json";
        // The router answers resource lookups as APP does, for a single URL and for the whole
        // list.
        assertEquals(APP.getResource(asset), router.getResource(asset));
        assertEquals(Collections.list(APP.getResources(asset)), Collections.list(router.getResources(asset)));

        // A bridge that refuses any fallback; the refusal must come out as
        // RuntimeBootstrapException naming the mod.
        ModuleClassLoader locked = new ModuleClassLoader(List.of(), List.of(APP)) {
            @Override
            public void setFallbackClassLoader(ClassLoader fallback) {
                throw new IllegalStateException("locked");
            }
        };
        RuntimeBootstrapException rejected = assertThrows(RuntimeBootstrapException.class, () -> MultiLoaderRuntime.prepare(descriptor,
                RuntimeEnvironment.forCurrentProcess(game, "1.20.1", locked), new ModLauncherRuntimeAttachment()));
        assertEquals("ModLauncher rejected runtime attachment for childmod", rejected.getMessage());
    }

    @Test
    void attachmentsSetTheFallbackOrContextLoaderAndChainInOrder() throws Exception {
        BootstrapDescriptor descriptor = ChildMod.descriptor(ChildMod.ENTRY).build();
        // An empty parentless loader, since only its identity is checked.
        ClassLoader runtime = new URLClassLoader(new URL[0], null);
        ModuleClassLoader bridge = new ModuleClassLoader(List.of(), List.of(APP));
        // publicFallbackClassLoader writes the bridge's fallbackClassLoader field; given APP,
        // which is not a ModuleClassLoader, it throws IllegalStateException.
        ClassLoaderAttachments.publicFallbackClassLoader().attach(descriptor, bridge, runtime);
        assertSame(runtime, read(bridge, "fallbackClassLoader", ClassLoader.class));
        assertThrows(IllegalStateException.class,
                () -> ClassLoaderAttachments.publicFallbackClassLoader().attach(descriptor, APP, runtime));

        // The context loader is restored in finally so later tests on this thread see the one they
        // started with.
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        try {
            ClassLoaderAttachments.threadContext().attach(descriptor, APP, runtime);
            assertSame(runtime, Thread.currentThread().getContextClassLoader());
        } finally {
            Thread.currentThread().setContextClassLoader(original);
        }

        // The chain runs its parts in order and stops at the first failure: the same IOException
        // object comes out unwrapped and third never runs; a null part is refused with
        // IllegalArgumentException.
        List<String> ran = new ArrayList<>();
        IOException failure = new IOException("second");
        RuntimeClassLoaderAttachment chain = ClassLoaderAttachments.chain(
                (owner, from, to) -> ran.add("first"),
                (owner, from, to) -> { throw failure; },
                (owner, from, to) -> ran.add("third"));
        assertSame(failure, assertThrows(IOException.class, () -> chain.attach(descriptor, APP, runtime)));
        assertEquals(List.of("first"), ran);
        assertThrows(IllegalArgumentException.class, () -> ClassLoaderAttachments.chain(ClassLoaderAttachments.none(), null));
    }

    private static <T> T read(ModuleClassLoader bridge, String name, Class<T> type) throws ReflectiveOperationException {
        // The field is looked up on ModuleClassLoader itself, so it is found even on a subclass;
        // setAccessible opens the private field.
        Field field = ModuleClassLoader.class.getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(bridge));
    }

    /**
     * A game's class loader, which sees one loader: it defines the test class path's classes under
     * loaderPackage itself, shows the class path's resources, and sees no other class but the
     * platform's.
     */
    private static ClassLoader onlySeeing(String loaderPackage) {
        return new ClassLoader(ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // Only reached after the platform parent has missed; names outside loaderPackage
                // fail, so with loaderPackage net.neoforged. a net.fabricmc class stays invisible.
                if (!name.startsWith(loaderPackage)) throw new ClassNotFoundException(name);
                try (InputStream in = APP.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    // The class is defined in this loader instead of APP, so its classes in
                    // loaderPackage belong to this loader.
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
            }

            @Override
            protected URL findResource(String name) {
                // Resources are served from the whole test class path, unlike classes.
                return APP.getResource(name);
            }

            @Override
            protected Enumeration<URL> findResources(String name) throws IOException {
                return APP.getResources(name);
            }
        };
    }
}
