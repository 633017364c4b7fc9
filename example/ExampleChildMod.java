/*
 * Simulates a loader starting this mod, then bootstraps the mod's child runtime and prints what
 * the session reports. startMod finds the mod's entry class from the loader's metadata file on the
 * class path and constructs it the way that loader would. main then picks a bridge class loader
 * and an attachment for the loader, describes two version-selected runtime variants and calls
 * MultiLoaderRuntime.bootstrap. The session stays open only while its variant, cache directory,
 * classpath and the multiloaderapi check are printed. For Fabric the bridge is the application
 * loader; otherwise it is a ModuleClassLoader built around it.
 */
package example;

import JP.BrileTec.multiloaderapi.api.BootstrapDescriptor;
import JP.BrileTec.multiloaderapi.api.ClassLoaderAttachments;
import JP.BrileTec.multiloaderapi.api.LoadedMods;
import JP.BrileTec.multiloaderapi.api.LoaderKind;
import JP.BrileTec.multiloaderapi.api.MinecraftVersionSelector;
import JP.BrileTec.multiloaderapi.api.ModLauncherRuntimeAttachment;
import JP.BrileTec.multiloaderapi.api.MultiLoaderRuntime;
import JP.BrileTec.multiloaderapi.api.RuntimeClassLoaderAttachment;
import JP.BrileTec.multiloaderapi.api.RuntimeEnvironment;
import JP.BrileTec.multiloaderapi.api.RuntimeSession;
import JP.BrileTec.multiloaderapi.api.RuntimeVariant;
import JP.BrileTec.multiloaderapi.api.UnsupportedMinecraftVersionException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the mod as the given loader would, then acts as a child mod on that loader and bootstraps
 * its runtime. example/run.sh runs it with the built mod and that loader's stand-ins only, so the
 * loader's classes are reached by name.
 */
public final class ExampleChildMod {
    public static void main(String[] args) throws Exception {
        // Exit status 2 marks a usage error, kept apart from 1, which main uses for an unsupported
        // Minecraft version.
        if (args.length != 3) {
            System.err.println("Usage: ExampleChildMod <fabric|forge|neoforge> <minecraft-version> <game-directory>");
            System.exit(2);
        }
        LoaderKind loader = LoaderKind.fromId(args[0]);
        ClassLoader loaderClassLoader = ExampleChildMod.class.getClassLoader();
        // The name printed is the class that startMod constructed: the Fabric main entrypoint, or
        // the class whose @Mod value matched the toml's modId.
        System.out.println("Loader " + loader.id() + " started " + startMod(loader, loaderClassLoader).getName());

        // Fabric loads mods in a plain class loader; Forge and NeoForge in ModLauncher's.
        ClassLoader bridge = loaderClassLoader;
        // threadContext() is the Fabric default; the tests show it sets the current thread's
        // context class loader to the runtime loader.
        RuntimeClassLoaderAttachment attachment = ClassLoaderAttachments.threadContext();
        if (loader != LoaderKind.FABRIC) {
            // The ModuleClassLoader gets no modules and the loader's class loader as its only
            // parent, so classes already reachable stay reachable through it;
            // ModLauncherRuntimeAttachment then wires the runtime loader into this bridge.
            bridge = (ClassLoader) Class.forName("cpw.mods.cl.ModuleClassLoader")
                    .getConstructor(List.class, List.class)
                    .newInstance(List.of(), List.of(loaderClassLoader));
            attachment = new ModLauncherRuntimeAttachment();
        }
        // Variants are picked by a Minecraft version prefix, so a version such as "1.20.1" selects
        // mc120 and its jar runtimes/mc120/runtime.jar, read from this class's jar as owner.
        BootstrapDescriptor descriptor = BootstrapDescriptor.builder()
                .modId("examplechild")
                .loader(loader)
                .entrypointClassName("example.runtime.ExampleRuntime")
                .ownerClass(ExampleChildMod.class)
                .runtimeVariants(
                        new RuntimeVariant("mc120", "mc120", "runtimes/mc120/runtime.jar",
                                List.of(MinecraftVersionSelector.prefix("1.20"))),
                        new RuntimeVariant("mc121", "mc121", "runtimes/mc121/runtime.jar",
                                List.of(MinecraftVersionSelector.prefix("1.21"))))
                .build();
        RuntimeSession session;
        try {
            // args[1] serves twice: as the environment's Minecraft version and as the trailing
            // constructor argument, which ExampleRuntime(String) receives.
            session = MultiLoaderRuntime.bootstrap(descriptor,
                    RuntimeEnvironment.forCurrentProcess(Path.of(args[2]), args[1], bridge), attachment, args[1]);
        } catch (UnsupportedMinecraftVersionException exception) {
            System.err.println(exception.getMessage());
            System.exit(1);
            // System.exit is not known to the compiler to end the method, so this return keeps
            // session definitely assigned for the block below.
            return;
        }
        // Closing the session ends the run; the tests show that a closed session refuses start.
        try (session) {
            System.out.println("Variant: " + session.variant().id());
            System.out.println("Cache directory: " + session.cacheDirectory());
            System.out.println("Classpath: " + session.classpath());
            // LoadedMods.detect asks the loader registry that the bridge can see whether a mod
            // with this id is loaded.
            System.out.println("multiloaderapi loaded: " + LoadedMods.detect(bridge).isLoaded("multiloaderapi"));
        }
    }

    /**
     * Fabric constructs fabric.mod.json's main entrypoint and calls onInitialize(); Forge and
     * NeoForge construct the class whose @Mod value is their toml's [[mods]] modId.
     */
    private static Class<?> startMod(LoaderKind loader, ClassLoader classLoader) throws Exception {
        if (loader == LoaderKind.FABRIC) {
            // The pattern takes the first string in the "main" entrypoint array, e.g. "main":
            // ["a.B", "c.D"] yields a.B; initialize=true runs its static initialisers at load
            // time.
            Class<?> entrypoint = Class.forName(first(classLoader, "fabric.mod.json",
                    "\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\""), true, classLoader);
            Object instance = entrypoint.getConstructor().newInstance();
            // onInitialize is looked up on ModInitializer and invoked on the instance, so the call
            // goes through the interface method rather than a lookup on the entry class.
            Class.forName("net.fabricmc.api.ModInitializer", false, classLoader)
                    .getMethod("onInitialize").invoke(instance);
            return entrypoint;
        }
        String toml = loader == LoaderKind.FORGE ? "META-INF/mods.toml" : "META-INF/neoforge.mods.toml";
        // The pattern needs [[mods]] followed by whitespace and then modId, so it reads the modId
        // written directly under the first [[mods]] table.
        String modId = first(classLoader, toml, "\\[\\[mods]]\\s+modId\\s*=\\s*\"([^\"]+)\"");
        // The annotation type is loaded by name without initialisation, since its package depends
        // on the loader.
        @SuppressWarnings("unchecked")
        Class<? extends Annotation> mod = (Class<? extends Annotation>) Class.forName(
                loader == LoaderKind.FORGE ? "net.minecraftforge.fml.common.Mod" : "net.neoforged.fml.common.Mod",
                false, classLoader);
        // The toml resource is looked up again to reach the jar that holds it, so only that jar's
        // classes are scanned.
        JarURLConnection modJar = (JarURLConnection) classLoader.getResource(toml).openConnection();
        // Entries are scanned in jar order and the first class whose annotation value matches
        // wins.
        for (JarEntry entry : Collections.list(modJar.getJarFile().entries())) {
            if (!entry.getName().endsWith(".class")) continue;
            Class<?> candidate;
            try {
                // Entry names become binary names, e.g. a/B.class becomes a.B; loading without
                // initialisation leaves static code of non-matching classes unrun.
                candidate = Class.forName(entry.getName().replace('/', '.').replace(".class", ""), false, classLoader);
            } catch (LinkageError otherLoadersClass) {
                continue;
            }
            Annotation annotation = candidate.getAnnotation(mod);
            // value() is called reflectively because the annotation type is only known at run
            // time; calling equals on modId keeps a null result from throwing.
            if (annotation != null && modId.equals(mod.getMethod("value").invoke(annotation))) {
                candidate.getConstructor().newInstance();
                return candidate;
            }
        }
        // Reached only when no class in the jar carries an annotation whose value equals modId.
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class in " + modJar.getJarFileURL());
    }

    /**
     * Reads the whole resource as UTF-8 and returns group 1 of the first match; a missing resource
     * or a text without a match throws IllegalStateException naming the resource.
     */
    private static String first(ClassLoader classLoader, String resource, String pattern) throws IOException {
        URL url = classLoader.getResource(resource);
        if (url == null) throw new IllegalStateException("The mod jar has no " + resource);
        try (InputStream in = url.openStream()) {
            Matcher matcher = Pattern.compile(pattern).matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!matcher.find()) throw new IllegalStateException("No match for " + pattern + " in " + resource);
            return matcher.group(1);
        }
    }
}
