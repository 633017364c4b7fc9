/*
 * Stand-in for ModLauncher's module class loader, the class loader that Forge and NeoForge load
 * mods in; ModLauncher is a host program that no package registry serves. MultiLoaderAPI reads its
 * fields by reflection and calls setFallbackClassLoader. It defines the classes of the packages in
 * its own jars; any other class comes from the loader that parentLoaders names for its package,
 * else from its parents, else from the fallback.
 */
package cpw.mods.cl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ModuleClassLoader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final Map<String, Path> packageLookup = new HashMap<>();
    /**
     * This stub never adds to parentLoaders, so loadOutside never puts a named loader first.
     * ModLauncher fills this map from the packages of the modules the layer reads.
     */
    private final Map<String, ClassLoader> parentLoaders = new ConcurrentHashMap<>();
    private final List<ClassLoader> allParentLoaders;
    private final ClassLoader parent;
    private volatile ClassLoader fallbackClassLoader;

    /**
     * ModLauncher builds this loader from a module Configuration and parent ModuleLayers, whereas
     * this stub takes jar paths and parent loaders and scans jar entries for packages.
     */
    public ModuleClassLoader(List<Path> jars, List<ClassLoader> parents) throws IOException {
        super(toUrls(jars), null);
        this.allParentLoaders = List.copyOf(parents);
        this.parent = parents.size() == 1 ? parents.getFirst() : null;
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                file.stream().map(JarEntry::getName)
                        .filter(name -> name.endsWith(".class") && name.contains("/"))
                        .forEach(name -> packageLookup.put(name.substring(0, name.lastIndexOf('/')).replace('/', '.'), jar));
            }
        }
    }

    public void setFallbackClassLoader(ClassLoader fallbackClassLoader) {
        this.fallbackClassLoader = fallbackClassLoader;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            String packageName = name.substring(0, Math.max(name.lastIndexOf('.'), 0));
            if (loaded == null && packageLookup.containsKey(packageName)) loaded = findClass(name);
            if (loaded == null) loaded = loadOutside(name, packageName);
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private Class<?> loadOutside(String name, String packageName) throws ClassNotFoundException {
        List<ClassLoader> candidates = new ArrayList<>(allParentLoaders);
        ClassLoader named = parentLoaders.get(packageName);
        if (named != null) candidates.addFirst(named);
        if (fallbackClassLoader != null) candidates.add(fallbackClassLoader);
        for (ClassLoader candidate : candidates) {
            try {
                return candidate.loadClass(name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static URL[] toUrls(List<Path> jars) throws MalformedURLException {
        URL[] urls = new URL[jars.size()];
        for (int index = 0; index < urls.length; index++) urls[index] = jars.get(index).toUri().toURL();
        return urls;
    }
}
