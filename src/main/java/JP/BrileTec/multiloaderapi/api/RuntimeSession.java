/*
 * Holds one prepared runtime: its resolution data, its isolated class loader, and a close callback
 * supplied by MultiLoaderRuntime. start loads the entrypoint class for the side inside the runtime
 * loader and scores the declared constructors against the given arguments. It then instantiates
 * the best one, at most once per session. close closes the loader when it is AutoCloseable, marks
 * the session closed and runs the callback, after which start throws. Both methods and the two
 * flag getters synchronize on the instance, so start and close never interleave.
 */
package JP.BrileTec.multiloaderapi.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class RuntimeSession
    implements AutoCloseable {
    private final BootstrapDescriptor descriptor;
    private final RuntimeVariant variant;
    private final RuntimeEnvironment environment;
    private final Path cacheDirectory;
    private final List<Path> classpath;
    private final ClassLoader runtimeClassLoader;
    private final Runnable closeAction;
    /**
     * Set only after the constructor returns, so a construction that failed leaves it false and a
     * later start tries again.
     */
    private boolean started;
    private boolean closed;

    RuntimeSession(
        BootstrapDescriptor descriptor,
        RuntimeVariant variant,
        RuntimeEnvironment environment,
        Path cacheDirectory,
        List<Path> classpath,
        ClassLoader runtimeClassLoader,
        Runnable closeAction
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
        this.classpath = List.copyOf(classpath);
        this.runtimeClassLoader = Objects.requireNonNull(
            runtimeClassLoader,
            "Runtime class loader must not be null."
        );
        this.closeAction = Objects.requireNonNull(
            closeAction,
            "Close action must not be null."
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

    public ClassLoader runtimeClassLoader() {
        return runtimeClassLoader;
    }

    public synchronized boolean started() {
        return started;
    }

    public synchronized boolean closed() {
        return closed;
    }

    /**
     * Loads the entrypoint in the runtime class loader and invokes the
     * best-scoring declared constructor. The instance is never cast, so the
     * API does not depend on loader-specific entrypoint interfaces.
     */
    public synchronized void start(Object... entrypointArguments) {
        if (closed)
            throw new IllegalStateException(
                "Runtime session is closed for " + descriptor.modId()
                    + "."
            );
        if (started)
            return;
        // A null array, as in start((Object[]) null), means no arguments. The copy keeps scoring
        // and construction working on the same values even if the caller changes its array
        // meanwhile.
        Object[] arguments = entrypointArguments == null
            ? new Object[0]
            : entrypointArguments.clone();
        Thread thread = Thread.currentThread();
        ClassLoader previousContextClassLoader =
            thread.getContextClassLoader();
        // The runtime loader is the context loader while the entrypoint class initializes and its
        // constructor runs. The finally block restores the previous loader even when construction
        // fails.
        thread.setContextClassLoader(runtimeClassLoader);
        try {
            // Initializing the class runs its static initializers. A failure there surfaces as
            // ExceptionInInitializerError, an Error that neither catch block handles.
            Class<?> entrypoint = Class.forName(
                descriptor.entrypointClassName(environment.physicalSide()),
                true,
                runtimeClassLoader
            );
            Constructor<?> constructor = selectConstructor(
                entrypoint,
                arguments
            );
            // If accessibility cannot be forced, a public constructor is still attempted; any
            // other constructor becomes an IllegalAccessException, which the reflection branch
            // wraps.
            if (!constructor.trySetAccessible()
                && !Modifier.isPublic(constructor.getModifiers()))
                throw new IllegalAccessException(
                    "Entrypoint constructor is not accessible: "
                        + constructor
                );
            constructor.newInstance(arguments);
            started = true;
        } catch (InvocationTargetException exception) {
            // Unchecked exceptions and errors thrown by the entrypoint constructor reach the
            // caller unwrapped; checked ones are wrapped with the mod id.
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException)
                throw runtimeException;
            if (cause instanceof Error error)
                throw error;
            throw new RuntimeBootstrapException(
                "Runtime entrypoint failed for "
                    + descriptor.modId()
                    + ".",
                cause
            );
        } catch (ReflectiveOperationException exception) {
            // Covers a missing class, no matching constructor, an ambiguous match, an abstract
            // class and access failures.
            throw new RuntimeBootstrapException(
                "Cannot construct runtime entrypoint "
                    + descriptor.entrypointClassName(
                        environment.physicalSide()
                    )
                    + " for "
                    + descriptor.modId()
                    + ".",
                exception
            );
        } finally {
            thread.setContextClassLoader(previousContextClassLoader);
        }
    }

    @Override
    public synchronized void close() {
        if (closed)
            return;
        try {
            // If closing the loader throws, closed stays false and the callback does not run, so
            // the session remains registered and close can be called again.
            if (runtimeClassLoader instanceof AutoCloseable closeable)
                closeable.close();
            closed = true;
            closeAction.run();
        } catch (Exception exception) {
            throw new RuntimeBootstrapException(
                "Failed to close runtime session for "
                    + descriptor.modId()
                    + ".",
                exception
            );
        }
    }

    /**
     * Only constructors whose parameter count equals the argument count are considered. A null
     * argument fits any reference parameter with no score and rules out a primitive one. A
     * non-null argument must be assignable to the boxed parameter type, with no primitive
     * widening: an Integer does not fit a long parameter. An exact class match scores 2 and a
     * supertype match scores 1. The highest total wins, and a tie at the top is an error.
     */
    private static Constructor<?> selectConstructor(
        Class<?> type,
        Object[] arguments
    )
        throws NoSuchMethodException {
        List<ConstructorScore> matches = new ArrayList<>();
        for (Constructor<?> constructor : type
            .getDeclaredConstructors()) {
            Class<?>[] parameters = constructor.getParameterTypes();
            if (parameters.length != arguments.length)
                continue;
            int score = 0;
            boolean compatible = true;
            for (int index = 0; index < parameters.length; index++) {
                Object argument = arguments[index];
                Class<?> parameter = wrapPrimitive(parameters[index]);
                if (argument == null) {
                    if (parameters[index].isPrimitive()) {
                        compatible = false;
                        break;
                    }
                    continue;
                }
                if (!parameter.isAssignableFrom(argument.getClass())) {
                    compatible = false;
                    break;
                }
                // For arguments ("x", 5): (String, int) scores 2 + 2 = 4 and (Object, Integer)
                // scores 1 + 2 = 3, so the first is chosen.
                score += parameter.equals(argument.getClass()) ? 2 : 1;
            }
            if (compatible)
                matches.add(new ConstructorScore(
                    constructor,
                    score
                ));
        }
        if (matches.isEmpty())
            throw new NoSuchMethodException(
                type.getName()
                    + " with "
                    + arguments.length
                    + " constructor arguments."
            );
        matches.sort(Comparator
            .comparingInt(ConstructorScore::score)
            .reversed());
        // For a single null argument, (String) and (Object) both score 0, so the choice is
        // ambiguous and fails.
        if (matches.size() > 1
            && matches.get(0).score == matches.get(1).score)
            throw new NoSuchMethodException(
                "Ambiguous entrypoint constructor for "
                    + type.getName()
                    + "."
            );
        return matches.getFirst().constructor;
    }

    private static Class<?> wrapPrimitive(Class<?> type) {
        if (!type.isPrimitive())
            return type;
        if (type == boolean.class)
            return Boolean.class;
        if (type == byte.class)
            return Byte.class;
        if (type == short.class)
            return Short.class;
        if (type == int.class)
            return Integer.class;
        if (type == long.class)
            return Long.class;
        if (type == float.class)
            return Float.class;
        if (type == double.class)
            return Double.class;
        if (type == char.class)
            return Character.class;
        return type;
    }

    private record ConstructorScore(
        Constructor<?> constructor,
        int score
    ) {
    }
}
