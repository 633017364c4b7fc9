/*
 * Installs a routing class loader as the bridge's fallback loader, so classes under the Mod's
 * owned package prefix come from the child runtime loader and everything else from the fallback
 * the bridge had before. Private bridge fields are read by name through reflection, or through
 * sun.misc.Unsafe when access is refused. Once the router is set, packages found in the runtime's
 * jar files are added to the bridge's package-to-parent table so package lookups can also reach
 * the runtime. Each attach wraps the current fallback, so a second Mod's router sits in front of
 * the first one's.
 */
package JP.BrileTec.multiloaderapi.api;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class ModLauncherRuntimeAttachment
        implements RuntimeClassLoaderAttachment {
    @Override
    public void attach(
            BootstrapDescriptor descriptor,
            ClassLoader bridge,
            ClassLoader runtime
    ) throws Exception {
        // Reading the current fallback and calling the setter happen under the bridge's monitor,
        // so two attaches locking the same bridge cannot both wrap the same previous loader and
        // drop one router.
        synchronized (bridge) {
        Method setter = bridge.getClass()
                .getMethod("setFallbackClassLoader", ClassLoader.class);
        ClassLoader previous = previousFallback(bridge);
        // Returns early only when the runtime loader itself is already the fallback, for example
        // when it was set directly; a Router installed earlier is a different object and does not
        // trigger this.
        if (previous == runtime) {
            return;
        }
        // With no fallback set yet, the router delegates to the bridge's parent loaders rather
        // than to nothing.
        if (previous == null) {
            previous = defaultFallback(bridge);
        }
        Router router = new Router(
                runtime,
                previous,
                descriptor.ownedPackagePrefix()
        );
        try {
            setter.invoke(bridge, router);
        } catch (InvocationTargetException exception) {
            throw new RuntimeBootstrapException(
                    "ModLauncher rejected runtime attachment for "
                            + descriptor.modId(),
                    exception.getCause()
            );
        }
        attachHierarchyResources(descriptor, bridge, runtime);
        }
    }

    @SuppressWarnings("unchecked")
    private static void attachHierarchyResources(
            BootstrapDescriptor descriptor,
            ClassLoader bridge,
            ClassLoader runtime
    ) throws ReflectiveOperationException, IOException {
        // Only URL-backed runtime loaders expose archives that can be scanned for packages.
        if (!(runtime instanceof URLClassLoader urls)) {
            return;
        }
        Object parents;
        Object locals;
        // Bridges without these two fields keep the fallback routing but get no package mappings.
        try {
            parents = readField(bridge, "parentLoaders");
            locals = readField(bridge, "packageLookup");
        } catch (NoSuchFieldException olderLoader) {
            return;
        }
        if (!(parents instanceof Map<?, ?>) || !(locals instanceof Map<?, ?>)) {
            throw new IllegalStateException(
                    "Unexpected FML package resource tables"
            );
        }
        Map<String, ClassLoader> packageParents =
                (Map<String, ClassLoader>) parents;
        Map<?, ?> localPackages = (Map<?, ?>) locals;

        LinkedHashSet<String> packages = new LinkedHashSet<>();
        // Turns the dotted prefix into a jar path, so "com.example.mod." becomes
        // "com/example/mod/" and only class entries inside the owned packages are collected.
        String ownedPath = descriptor.ownedPackagePrefix()
                .replace('.', '/');
        for (URL url : urls.getURLs()) {
            // Only file URLs that point to a regular file, meaning archives, are scanned; other
            // schemes and directories are skipped.
            if (!url.getProtocol().equals("file")) {
                continue;
            }
            Path path;
            try {
                path = Path.of(url.toURI());
            } catch (URISyntaxException failure) {
                throw new IOException("Invalid runtime resource URL", failure);
            }
            if (!Files.isRegularFile(path)) {
                continue;
            }
            try (JarFile archive = new JarFile(path.toFile())) {
                // Each class entry yields its directory as a package name, so
                // "com/example/mod/util/Helper.class" gives "com.example.mod.util"; the
                // LinkedHashSet drops repeats across jars.
                archive.stream()
                        .filter(entry -> !entry.isDirectory())
                        .filter(entry -> entry.getName().startsWith(ownedPath))
                        .filter(entry -> entry.getName().endsWith(".class"))
                        .map(JarEntry::getName)
                        .map(name -> name.substring(
                                0,
                                name.lastIndexOf('/')
                        ).replace('/', '.'))
                        .forEach(packages::add);
            }
        }
        // Packages the bridge already holds locally are left alone, and putIfAbsent keeps any
        // parent already mapped, so only new packages point at the runtime.
        for (String name : packages) {
            if (!localPackages.containsKey(name)) {
                packageParents.putIfAbsent(name, runtime);
            }
        }
    }

    private static ClassLoader previousFallback(ClassLoader bridge)
            throws ReflectiveOperationException {
        return (ClassLoader) readField(bridge, "fallbackClassLoader");
    }

    /**
     * Searches the object's class and then each superclass, so the nearest declaration of the name
     * is read; a missing field surfaces as NoSuchFieldException.
     */
    private static Object readField(Object owner, String name)
            throws ReflectiveOperationException {
        Field field = null;
        Class<?> type = owner.getClass();
        while (type != null) {
            try {
                field = type.getDeclaredField(name);
                break;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        if (field == null) {
            throw new NoSuchFieldException(
                    "ModLauncher " + name
                            + " cannot be located; existing attachment cannot be preserved"
            );
        }
        // trySetAccessible returns false instead of throwing when module rules deny access, which
        // leads to the Unsafe path below.
        if (field.trySetAccessible()) {
            return field.get(owner);
        }
        // Fall back to sun.misc.Unsafe when module access rules block reflection.
        Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
        Field instance = unsafeType.getDeclaredField("theUnsafe");
        if (!instance.trySetAccessible()) {
            throw new IllegalAccessException(
                    "Cannot preserve the existing ModLauncher fallback"
            );
        }
        Object unsafe = instance.get(null);
        // Reads the field at its object offset without needing setAccessible; all Unsafe calls go
        // through reflection, so no compile-time reference to Unsafe is needed.
        long offset = ((Number) unsafeType
                .getMethod("objectFieldOffset", Field.class)
                .invoke(unsafe, field)).longValue();
        return unsafeType.getMethod("getObject", Object.class, long.class)
                .invoke(unsafe, owner, offset);
    }

    /**
     * Uses the bridge's single parent when set. Otherwise it builds a loader that asks each of
     * allParentLoaders in order and returns the first class or resource found, or every resource.
     */
    private static ClassLoader defaultFallback(ClassLoader bridge)
            throws ReflectiveOperationException {
        ClassLoader parent = (ClassLoader) readField(bridge, "parent");
        if (parent != null) {
            return parent;
        }
        @SuppressWarnings("unchecked")
        List<ClassLoader> parents = (List<ClassLoader>)
                readField(bridge, "allParentLoaders");
        // Casts each element and takes an unmodifiable snapshot, so later changes to
        // allParentLoaders are not seen by the returned loader.
        List<ClassLoader> ordered = parents.stream()
                .map(ClassLoader.class::cast)
                .toList();
        return new ClassLoader(null) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve)
                    throws ClassNotFoundException {
                // With no parents, the default lookup consults only the bootstrap loader, because
                // the parent passed to the constructor is null.
                if (ordered.isEmpty()) {
                    return super.loadClass(name, resolve);
                }
                Class<?> result = null;
                // The first parent that loads the class wins; resolve is not passed on.
                for (ClassLoader candidate : ordered) {
                    try {
                        result = candidate.loadClass(name);
                        break;
                    } catch (ClassNotFoundException ignored) {
                    }
                }
                if (result != null) {
                    return result;
                }
                throw new ClassNotFoundException(name);
            }

            @Override
            protected URL findResource(String name) {
                // Reached from getResource after the bootstrap lookup misses, because the parent
                // is null; returns the first parent's hit.
                for (ClassLoader candidate : ordered) {
                    URL resource = candidate.getResource(name);
                    if (resource != null) {
                        return resource;
                    }
                }
                return null;
            }

            @Override
            protected Enumeration<URL> findResources(String name) throws IOException {
                List<URL> resources = new ArrayList<>();
                for (ClassLoader candidate : ordered) {
                    resources.addAll(Collections.list(candidate.getResources(name)));
                }
                return Collections.enumeration(resources);
            }
        };
    }

    /**
     * Sends classes under the owned package prefix to the runtime loader and everything else
     * to the previous fallback, guarding against re-entrant lookups per thread.
     */
    private static final class Router extends ClassLoader {
        static {
            // Registered as parallel capable so concurrent lookups through this loader are not
            // serialized on the loader object.
            registerAsParallelCapable();
        }

        private final ClassLoader runtime;
        private final ClassLoader previous;
        private final String ownedPrefix;
        private final ThreadLocal<Set<String>> activeClasses =
                ThreadLocal.withInitial(HashSet::new);
        private final ThreadLocal<Set<String>> activeResources =
                ThreadLocal.withInitial(HashSet::new);

        Router(ClassLoader runtime, ClassLoader previous, String ownedPrefix) {
            super(null);
            this.runtime = runtime;
            this.previous = previous;
            this.ownedPrefix = ownedPrefix;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve)
                throws ClassNotFoundException {
            // Marks the name as in progress on this thread; if the same lookup comes back around,
            // such as the runtime asking the bridge, which asks this router, it fails at once
            // instead of recursing until the stack overflows.
            Set<String> active = activeClasses.get();
            if (!active.add(name)) {
                throw new ClassNotFoundException(name);
            }
            try {
                // Owned names try the runtime first and fall through to the previous fallback when
                // it lacks them; other names go straight to the previous fallback, and resolve is
                // ignored.
                if (name.startsWith(ownedPrefix)) {
                    try {
                        return runtime.loadClass(name);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
                if (previous != null) {
                    return previous.loadClass(name);
                }
                throw new ClassNotFoundException(name);
            } finally {
                active.remove(name);
            }
        }

        @Override
        public URL getResource(String name) {
            Set<String> active = activeResources.get();
            if (!active.add(name)) {
                return null;
            }
            try {
                // Unlike classes, resources are looked up in the runtime for every name, owned
                // prefix or not, before the previous fallback is asked.
                URL resource = runtime.getResource(name);
                return resource != null
                        ? resource
                        : previous == null ? null : previous.getResource(name);
            } finally {
                active.remove(name);
            }
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            Set<String> active = activeResources.get();
            if (!active.add(name)) {
                return Collections.emptyEnumeration();
            }
            try {
                // Runtime URLs come first, then the previous fallback's, with duplicate URLs
                // dropped.
                Set<URL> result = new LinkedHashSet<>();
                runtime.getResources(name).asIterator().forEachRemaining(result::add);
                if (previous != null) {
                    previous.getResources(name)
                            .asIterator()
                            .forEachRemaining(result::add);
                }
                return Collections.enumeration(result);
            } finally {
                active.remove(name);
            }
        }
    }
}
