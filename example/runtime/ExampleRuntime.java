/*
 * Proves where the runtime was loaded: prints the version argument it receives and the simple
 * class name of the loader that defined this class.
 */
package example.runtime;

/**
 * The example child mod's runtime entrypoint, built into runtime.jar and constructed by
 * MultiLoaderRuntime.bootstrap in the isolated runtime class loader.
 */
public final class ExampleRuntime {
    public ExampleRuntime(String minecraftVersion) {
        System.out.println("ExampleRuntime: started for Minecraft " + minecraftVersion
                + " in " + getClass().getClassLoader().getClass().getSimpleName());
    }
}
