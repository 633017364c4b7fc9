/*
 * Fabric mod initializer whose only work is logging a debug message through the platform logger
 * named MultiLoaderAPI.
 */
package JP.BrileTec.multiloaderapi.loader.fabric;

import net.fabricmc.api.ModInitializer;

public final class MultiLoaderApiFabricEntrypoint implements ModInitializer {
    @Override public void onInitialize() {
        System.getLogger("MultiLoaderAPI").log(System.Logger.Level.DEBUG,
                "MultiLoaderAPI Fabric entrypoint loaded.");
    }
}
