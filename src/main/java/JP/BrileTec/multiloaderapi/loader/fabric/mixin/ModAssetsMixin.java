/*
 * Injects into the constructor of whichever listed resource-pack class exists at runtime. It
 * replaces that pack's namespace set and per-type path map with copies widened by the asset roots
 * found in loaded mods. @Pseudo lets the mixin apply even when some target classes are absent.
 */
package JP.BrileTec.multiloaderapi.loader.fabric.mixin;

import JP.BrileTec.multiloaderapi.loader.fabric.resources.ModAssetRoots;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = {
                "net.minecraft.server.packs.VanillaPackResources",
                "net.minecraft.class_3268",
                "net.minecraft.resource.DefaultResourcePack",
                "net.minecraft.server.packs.FixedPathPackResources"
        },
        remap = false
)
public abstract class ModAssetsMixin {
    // The aliases cover the field's other names, and @Mutable lets the injector below reassign
    // this final field.
    @Shadow(aliases = "field_14193", remap = false)
    @Final @Mutable private Set<String> namespaces;

    @Shadow(aliases = {"field_40003", "typeToPaths"}, remap = false)
    @Final @Mutable private Map<Object, List<Path>> pathsForType;

    @Inject(method = "<init>", at = @At("RETURN"), remap = false)
    private void multiloaderapi$addModAssets(CallbackInfo ci) {
        // Runs at RETURN so both fields already hold the constructor's values; when expand finds
        // nothing to add it returns these same objects, so the reassignment changes nothing.
        ModAssetRoots.Expansion expansion = ModAssetRoots.discover().expand(namespaces, pathsForType);
        namespaces = expansion.namespaces();
        pathsForType = expansion.pathsForType();
    }
}
