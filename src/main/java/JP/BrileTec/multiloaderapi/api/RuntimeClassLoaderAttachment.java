package JP.BrileTec.multiloaderapi.api;

/**
 * Exceptions other than RuntimeBootstrapException reach prepare callers wrapped in one; errors
 * propagate unchanged.
 */
@FunctionalInterface
public interface RuntimeClassLoaderAttachment {
    /**
     * Connects the bridge and runtime class loaders. If attachment fails,
     * the isolated class loader is closed before the failure propagates.
     */
    void attach(
        BootstrapDescriptor descriptor,
        ClassLoader bridgeClassLoader,
        ClassLoader runtimeClassLoader
    ) throws Exception;
}
