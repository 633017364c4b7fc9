/*
 * NeoForge mod class for id multiloaderapi whose constructor only logs a debug message that the
 * bootstrap loaded.
 */
package JP.BrileTec.multiloaderapi.loader.neoforge;

import net.neoforged.fml.common.Mod;

@Mod("multiloaderapi")
public final class MultiLoaderApiNeoForgeBootstrap {
    public MultiLoaderApiNeoForgeBootstrap() {
        System.getLogger("MultiLoaderAPI").log(System.Logger.Level.DEBUG,
                "MultiLoaderAPI NeoForge bootstrap loaded.");
    }
}
