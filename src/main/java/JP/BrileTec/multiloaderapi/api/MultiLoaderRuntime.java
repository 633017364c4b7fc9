/*
 * Turns a bootstrap descriptor and a runtime environment into a session that is tracked for the
 * whole process. A request passes through several steps in order. First the variant is selected by
 * Minecraft version, then its JAR and nested JARs are extracted into a per-process cache
 * directory. Next an isolated class loader is built, the caller's attachment hook runs, and
 * finally the entrypoint is constructed. The static SESSIONS map is the shared state: prepare
 * reuses an open session stored under an equal key, and each session removes itself from the map
 * when it is closed. Callers must prepare before they start; bootstrap does both in that order.
 */
package JP.BrileTec.multiloaderapi.api;

import JP.BrileTec.multiloaderapi.runtime.IsolatedRuntimeClassLoader;
import JP.BrileTec.multiloaderapi.runtime.RuntimeExtractor;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class MultiLoaderRuntime {
    /**
     * One live runtime session per identical Mod identity, loader, cache
     * variant, game directory, process, physical side, entrypoint, and bridge
     * class loader.
     */
    private static final Map<SessionKey, RuntimeSession> SESSIONS =
        new ConcurrentHashMap<>();

    private MultiLoaderRuntime() {
    }

    /**
     * Prepares the session for the selected variant, constructs its
     * entrypoint, and returns the tracked session.
     */
    public static RuntimeSession bootstrap(
        BootstrapDescriptor descriptor,
        RuntimeEnvironment environment,
        RuntimeClassLoaderAttachment attachment,
        Object... entrypointArguments
    ) {
        RuntimeSession session = prepare(
            descriptor,
            environment,
            attachment
        );
        // If prepare handed back a session that was already started, start returns without
        // constructing again, so repeated bootstrap calls for an equal key build the entrypoint
        // only once.
        session.start(entrypointArguments);
        return session;
    }

    /**
     * Selects and extracts the runtime for the environment without creating
     * a class loader or a session.
     */
    public static RuntimeResolution resolve(
        BootstrapDescriptor descriptor,
        RuntimeEnvironment environment
    ) {
        Objects.requireNonNull(
            descriptor,
            "Bootstrap descriptor must not be null."
        );
        Objects.requireNonNull(
            environment,
            "Runtime environment must not be null."
        );
        descriptor.entrypointClassName(environment.physicalSide());
        RuntimeVariant variant = descriptor.selectRuntime(
            environment.minecraftVersion()
        );
        return resolve(descriptor, variant, environment);
    }

    /**
     * Returns the live session for this key, or extracts, attaches and
     * registers a new one, without constructing the entrypoint.
     */
    public static RuntimeSession prepare(
        BootstrapDescriptor descriptor,
        RuntimeEnvironment environment,
        RuntimeClassLoaderAttachment attachment
    ) {
        Objects.requireNonNull(
            descriptor,
            "Bootstrap descriptor must not be null."
        );
        Objects.requireNonNull(
            environment,
            "Runtime environment must not be null."
        );
        Objects.requireNonNull(
            attachment,
            "Runtime class-loader attachment must not be null."
        );
        descriptor.entrypointClassName(environment.physicalSide());
        RuntimeVariant variant = descriptor.selectRuntime(
            environment.minecraftVersion()
        );
        // The key includes the side and the entrypoint class name. A client session and a
        // dedicated-server session in the same process are therefore tracked separately, even for
        // the same mod and variant.
        SessionKey key = SessionKey.of(descriptor, variant, environment);

        // The map is concurrent, but lookup, replacement and insertion must act as one step.
        // Without this lock, two threads with an equal key could both extract and attach, and one
        // of the two sessions would end up outside the map. Extraction runs while the lock is
        // held, so prepare calls for unrelated keys also wait on each other.
        synchronized (SESSIONS) {
            RuntimeSession existing = SESSIONS.get(key);
            // An entry can still be present while closed: close sets its flag before its removal
            // callback runs. Such a session is never handed out, and remove(key, existing) drops
            // the entry only while it still maps to that instance.
            if (existing != null && !existing.closed())
                return existing;
            if (existing != null)
                SESSIONS.remove(key, existing);

            // If resolution or session creation throws, nothing is put into the map, so the next
            // prepare for this key starts again from extraction.
            RuntimeResolution resolution = resolve(
                descriptor,
                variant,
                environment
            );
            RuntimeSession session = createSession(
                resolution,
                attachment,
                key
            );
            SESSIONS.put(key, session);
            return session;
        }
    }

    private static RuntimeResolution resolve(
        BootstrapDescriptor descriptor,
        RuntimeVariant variant,
        RuntimeEnvironment environment
    ) {
        // The directory depends on the game directory, mod id, loader id, variant cache key and
        // process id, but not on the side.
        Path cacheDirectory = RuntimeCachePaths.cacheDirectory(
            descriptor,
            variant,
            environment
        );
        try {
            // The returned list becomes the class loader's classpath; RuntimeResolution rejects it
            // if it is empty.
            List<Path> classpath = RuntimeExtractor
                .extractRuntimeAndNestedJars(
                    descriptor.ownerClass(),
                    variant.resourcePath(),
                    cacheDirectory
                );
            return new RuntimeResolution(
                descriptor,
                variant,
                environment,
                cacheDirectory,
                classpath
            );
        } catch (IOException exception) {
            // Extraction failures are wrapped with the mod id, loader id and variant id, giving a
            // message of the form "Failed to extract <mod> <loader> runtime <variant>."
            throw new RuntimeBootstrapException(
                "Failed to extract "
                    + descriptor.modId()
                    + " "
                    + descriptor.loader().id()
                    + " runtime "
                    + variant.id()
                    + ".",
                exception
            );
        }
    }

    private static RuntimeSession createSession(
        RuntimeResolution resolution,
        RuntimeClassLoaderAttachment attachment,
        SessionKey key
    ) {
        try {
            BootstrapDescriptor descriptor = resolution.descriptor();
            RuntimeEnvironment environment = resolution.environment();
            List<Path> classpath = resolution.classpath();
            IsolatedRuntimeClassLoader runtimeClassLoader =
                new IsolatedRuntimeClassLoader(
                    classpath,
                    environment.bridgeClassLoader(),
                    descriptor.ownedPackagePrefix()
                );
            try {
                // The attachment hook runs before the session exists, so a failing hook leaves
                // nothing registered.
                attachment.attach(
                    descriptor,
                    environment.bridgeClassLoader(),
                    runtimeClassLoader
                );
            } catch (Exception | Error attachmentException) {
                // The new loader is closed here so that a failed attachment does not leave it
                // open. A failure while closing is attached as suppressed, so the attachment
                // failure is still what the caller sees.
                try {
                    runtimeClassLoader.close();
                } catch (IOException closeException) {
                    attachmentException.addSuppressed(closeException);
                }
                throw attachmentException;
            }
            // Closing the session removes its own entry, so the next prepare builds a fresh session
            // and a replacement already registered under the key stays tracked.
            RuntimeSession[] session = new RuntimeSession[1];
            // A lambda cannot refer to the object whose constructor it is passed to, so it reads
            // the session through this one-element array, which is filled in once the constructor
            // returns.
            session[0] = new RuntimeSession(
                descriptor,
                resolution.variant(),
                environment,
                resolution.cacheDirectory(),
                classpath,
                runtimeClassLoader,
                () -> SESSIONS.remove(key, session[0])
            );
            return session[0];
        } catch (RuntimeBootstrapException exception) {
            throw exception;
        } catch (Exception exception) {
            // Any other exception, whether from building the class loader or from the attachment
            // hook, is wrapped as "Failed to attach <mod> <loader> runtime <variant>."
            BootstrapDescriptor descriptor = resolution.descriptor();
            RuntimeVariant variant = resolution.variant();
            throw new RuntimeBootstrapException(
                "Failed to attach "
                    + descriptor.modId()
                    + " "
                    + descriptor.loader().id()
                    + " runtime "
                    + variant.id()
                    + ".",
                exception
            );
        }
    }

    /**
     * Drops every entry without closing the sessions or their class loaders.
     */
    static void clearSessionsForTests() {
        SESSIONS.clear();
    }

    /**
     * Equal keys require all eight components to be equal. The bridge class loader is compared
     * with ClassLoader's default identity-based equals, so two distinct loader instances always
     * give distinct sessions.
     */
    private record SessionKey(
        String modId,
        LoaderKind loader,
        String variantCacheKey,
        Path gameDirectory,
        long processId,
        PhysicalSide physicalSide,
        String entrypoint,
        ClassLoader bridgeClassLoader
    ) {
        private static SessionKey of(
            BootstrapDescriptor descriptor,
            RuntimeVariant variant,
            RuntimeEnvironment environment
        ) {
            return new SessionKey(
                descriptor.modId(),
                descriptor.loader(),
                variant.cacheKey(),
                environment.gameDirectory(),
                environment.processId(),
                environment.physicalSide(),
                descriptor.entrypointClassName(environment.physicalSide()),
                environment.bridgeClassLoader()
            );
        }
    }
}
