/*
 * Installs a context class loader for the calling thread that layers the runtime loader's
 * resources over whatever context loader was there before. Names under the descriptor's owned
 * package prefix, written as a slash path, are looked up in the runtime first. All other names go
 * to the previous loader first and to the runtime only as a fallback. Closing deactivates the
 * bridge and restores the nearest previous loader that is still active, so contexts can nest and
 * be closed out of order.
 */
package JP.BrileTec.multiloaderapi.api;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Objects;

/**
 * Temporarily makes owned runtime resources visible to resource APIs that only consult
 * the thread's context class loader.
 */
public final class RuntimeResourceContext implements AutoCloseable {
    /**
     * Captured at creation, so close restores the context loader of the opening thread even if it
     * is called from another thread.
     */
    private final Thread owner = Thread.currentThread();
    private final ResourceBridge bridge;

    private RuntimeResourceContext(BootstrapDescriptor descriptor, ClassLoader runtime) {
        // A prefix such as com.example.mod becomes com/example/mod to match resource-name form.
        // Because the check is a plain startsWith with no trailing slash, com/example/modx/...
        // also counts as owned.
        bridge = new ResourceBridge(owner.getContextClassLoader(), runtime,
            descriptor.ownedPackagePrefix().replace('.', '/'));
        owner.setContextClassLoader(bridge);
    }

    public static RuntimeResourceContext open(BootstrapDescriptor descriptor, ClassLoader runtime) {
        return new RuntimeResourceContext(Objects.requireNonNull(descriptor),
            Objects.requireNonNull(runtime));
    }

    @Override
    public void close() {
        // Deactivation comes first so that a bridge buried under a newer context becomes a
        // pass-through even when it is not the current loader.
        bridge.active = false;
        if (owner.getContextClassLoader() == bridge) {
            ClassLoader previous = bridge.getParent();
            // Example: open A, then B, so B's parent is A. Closing A first changes nothing
            // visible, because B is current. Closing B then skips the inactive A and restores the
            // loader that was current before A.
            while (previous instanceof ResourceBridge value && !value.active)
                previous = value.getParent();
            owner.setContextClassLoader(previous);
        }
    }

    /**
     * Only resource lookups are redirected. Class loading falls through to the previous loader,
     * because findClass is not overridden.
     */
    private static final class ResourceBridge extends ClassLoader {
        private final ClassLoader runtime;
        private final String ownedPath;
        /**
         * Volatile so a deactivation made by close is seen by lookups on other threads that still
         * hold this loader.
         */
        private volatile boolean active = true;

        ResourceBridge(ClassLoader previous, ClassLoader runtime, String ownedPath) {
            super(previous);
            this.runtime = runtime;
            this.ownedPath = ownedPath;
        }

        @Override
        public URL getResource(String name) {
            // An inactive bridge behaves like its parent alone.
            if (!active)
                return super.getResource(name);
            if (name.startsWith(ownedPath)) {
                URL owned = runtime.getResource(name);
                if (owned != null)
                    return owned;
            }
            URL inherited = super.getResource(name);
            // Names not found through the previous loader still resolve from the runtime.
            return inherited != null ? inherited : runtime.getResource(name);
        }

        @Override
        public Enumeration<URL> getResources(String name) throws IOException {
            if (!active)
                return super.getResources(name);
            // The insertion-ordered set drops URLs seen through both loaders and keeps first-found
            // order, so owned names list runtime URLs ahead of inherited ones.
            LinkedHashSet<URL> resources = new LinkedHashSet<>();
            boolean owned = name.startsWith(ownedPath);
            if (owned)
                runtime.getResources(name).asIterator().forEachRemaining(resources::add);
            super.getResources(name).asIterator().forEachRemaining(resources::add);
            if (!owned)
                runtime.getResources(name).asIterator().forEachRemaining(resources::add);
            return Collections.enumeration(resources);
        }
    }
}
