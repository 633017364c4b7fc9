/*
 * Answers whether a Mod is loaded by reflectively calling the registry of whichever loader is
 * visible through a bridge class loader. detect finds the registry class, bind resolves the query
 * method once, together with the registry object for instance methods, and isLoaded reuses that
 * pair on each lookup.
 */
package JP.BrileTec.multiloaderapi.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

public final class LoadedMods {
    private final Object registry;
    private final Method query;

    private LoadedMods(Object registry, Method query) {
        this.registry = registry;
        this.query = query;
    }

    public static LoadedMods detect(ClassLoader bridge) {
        Objects.requireNonNull(bridge, "bridge");
        // Probed in this order and the first class found wins, so a bridge that can see both
        // NeoForge and Forge classes is treated as NeoForge; passing false to forName skips static
        // initializers.
        for (LoaderKind kind : new LoaderKind[]{
                LoaderKind.NEOFORGE, LoaderKind.FORGE, LoaderKind.FABRIC
        }) {
            String className = switch (kind) {
                case NEOFORGE -> "net.neoforged.fml.ModList";
                case FORGE -> "net.minecraftforge.fml.ModList";
                case FABRIC -> "net.fabricmc.loader.api.FabricLoader";
            };
            try {
                Class<?> type = Class.forName(className, false, bridge);
                return bind(
                        type,
                        kind == LoaderKind.FABRIC ? "getInstance" : "get",
                        kind == LoaderKind.FABRIC ? "isModLoaded" : "isLoaded"
                );
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new IllegalStateException(
                "No supported Mod registry is available"
        );
    }

    static LoadedMods bind(Class<?> type, String factory, String query) {
        try {
            Method method = type.getMethod(query, String.class);
            if (Modifier.isStatic(method.getModifiers())) {
                // A static query needs no receiver, so registry stays null and invoke is called on
                // null.
                return new LoadedMods(null, method);
            }
            // For instance queries the static no-argument factory is called once here; a null
            // result becomes a NullPointerException with the message below.
            Object registry = Objects.requireNonNull(
                    type.getMethod(factory).invoke(null),
                    "Mod registry is not initialized"
            );
            return new LoadedMods(registry, method);
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    public boolean isLoaded(String modId) {
        if (modId == null || modId.isBlank()) {
            throw new IllegalArgumentException("Mod id must not be blank");
        }
        try {
            return (Boolean) query.invoke(registry, modId);
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    /**
     * Errors are thrown directly from here; a RuntimeException from the invoked method is returned
     * unchanged for the caller to throw, and any other cause is wrapped.
     */
    private static RuntimeException failure(ReflectiveOperationException exception) {
        Throwable cause = exception instanceof InvocationTargetException invocation
                ? invocation.getCause()
                : exception;
        if (cause instanceof Error error) {
            throw error;
        }
        if (cause instanceof RuntimeException runtime) {
            return runtime;
        }
        return new IllegalStateException(
                "Cannot query the loader's Mod registry", cause
        );
    }
}
