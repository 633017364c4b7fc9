/*
 * Forge mod class for id multiloaderapi whose constructor only logs a debug message that the
 * bootstrap loaded.
 */
package JP.BrileTec.multiloaderapi.loader.forge;

import net.minecraftforge.fml.common.Mod;

@Mod("multiloaderapi")
public final class MultiLoaderApiForgeBootstrap {
    public MultiLoaderApiForgeBootstrap() {
        System.getLogger("MultiLoaderAPI").log(System.Logger.Level.DEBUG,
                "MultiLoaderAPI Forge client bootstrap loaded.");
    }
}
