/*
 * A URL class loader over a given classpath. Classes under an owned package prefix are looked up
 * on that classpath first. Other classes go first to a bridge loader, then to a ClassLoader stored
 * in the bridge's fallbackClassLoader field if one exists, and finally to this classpath. A
 * per-thread guard stops re-entrant bridge delegation of the same name from recursing.
 */
package JP.BrileTec.multiloaderapi.runtime;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class IsolatedRuntimeClassLoader extends URLClassLoader {
    static { registerAsParallelCapable(); }

    private final ClassLoader bridge;
    private final String ownedPackagePrefix;
    /**
     * Names this thread is currently delegating to the bridge; if the bridge loops back into this
     * loader for the same name, loadFromBridge returns null instead of recursing.
     */
    private final ThreadLocal<Set<String>> bridgeDelegationGuard = ThreadLocal.withInitial(HashSet::new);

    public IsolatedRuntimeClassLoader(List<Path> classpath, ClassLoader bridge, String ownedPackagePrefix) {
        // The parent is null, and loadClass below never calls super, so lookups go only where that
        // method sends them.
        super(classpath.stream().map(IsolatedRuntimeClassLoader::toUrl).toArray(URL[]::new), null);
        this.bridge = bridge;
        this.ownedPackagePrefix = ownedPackagePrefix;
    }

    @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class<?> loaded = findLoadedClassSafely(name);
        // Owned-prefix names not found here still fall through to the bridge and then to a second
        // classpath attempt, which finds nothing new.
        if (loaded == null && name.startsWith(ownedPackagePrefix)) loaded = findFromRuntime(name);
        if (loaded == null) loaded = loadFromBridge(name);
        if (loaded == null) loaded = findFromRuntime(name);
        if (loaded == null) throw new ClassNotFoundException(name);
        if (resolve) resolveClass(loaded);
        return loaded;
    }

    private Class<?> findLoadedClassSafely(String name) {
        // Locks per class name, as allowed by the parallel-capable registration.
        synchronized (getClassLoadingLock(name)) {
            return findLoadedClass(name);
        }
    }

    /** Delegates to the bridge loader (or its fallback), guarding against re-entrant lookups of the same name. */
    private Class<?> loadFromBridge(String name) {
        Set<String> guarded = bridgeDelegationGuard.get();
        // The same name is already in flight on this thread, so report not found to break the
        // cycle.
        if (!guarded.add(name)) return null;
        try {
            return bridge.loadClass(name);
        } catch (ClassNotFoundException ignored) {
            ClassLoader fallback = attachedFallback();
            // Skips a fallback that would route back into this loader or repeat the bridge lookup.
            if (fallback == null || fallback == this || fallback == bridge) return null;
            try { return fallback.loadClass(name); }
            catch (ClassNotFoundException ignoredFallback) { return null; }
        } finally {
            // Removed in finally so a failed lookup does not block later attempts for the same
            // name.
            guarded.remove(name);
        }
    }

    private ClassLoader attachedFallback() {
        // Walks the bridge's class hierarchy because the field may be declared on a superclass.
        for (Class<?> type = bridge.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("fallbackClassLoader");
                Object value;
                if (field.trySetAccessible()) {
                    value = field.get(bridge);
                } else {
                    // Reflection access denied: read the field through Unsafe instead.
                    Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
                    Field singleton = unsafeType.getDeclaredField("theUnsafe");
                    // If even the Unsafe singleton is inaccessible, no fallback is used.
                    if (!singleton.trySetAccessible()) return null;
                    Object unsafe = singleton.get(null);
                    long offset = ((Number) unsafeType.getMethod("objectFieldOffset", Field.class)
                            .invoke(unsafe, field)).longValue();
                    value = unsafeType.getMethod("getObject", Object.class, long.class)
                            .invoke(unsafe, bridge, offset);
                }
                // A null value or a value that is not a ClassLoader means no fallback.
                return value instanceof ClassLoader loader ? loader : null;
            } catch (NoSuchFieldException ignored) {
                // Not declared here; try the superclass.
            } catch (ReflectiveOperationException | RuntimeException inaccessible) {
                // Any other reflection or runtime failure is treated as having no fallback.
                return null;
            }
        }
        return null;
    }

    private Class<?> findFromRuntime(String name) {
        synchronized (getClassLoadingLock(name)) {
            // Rechecks findLoadedClass under the lock so two threads cannot define the same class
            // twice.
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            try { return findClass(name); } catch (ClassNotFoundException ignored) { return null; }
        }
    }

    private static URL toUrl(Path path) {
        try { return path.toUri().toURL(); }
        catch (Exception exception) {
            // A path that cannot form a URL fails construction immediately.
            throw new IllegalArgumentException("Invalid runtime classpath entry " + path + ".", exception);
        }
    }
}
