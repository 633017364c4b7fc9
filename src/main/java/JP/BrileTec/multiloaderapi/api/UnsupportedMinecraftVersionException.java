/*
 * Unchecked error for a Minecraft version that none of the declared runtime variants serves. The
 * message names the loader, mod id and version, and lists every declared variant id.
 */
package JP.BrileTec.multiloaderapi.api;

import java.util.List;
import java.util.stream.Collectors;

public final class UnsupportedMinecraftVersionException
    extends IllegalStateException {
    public UnsupportedMinecraftVersionException(
        String modId,
        LoaderKind loader,
        String minecraftVersion,
        List<RuntimeVariant> variants
    ) {
        // Variants with ids a and b produce "Declared variants: a, b."; an empty list produces
        // "Declared variants: ."
        super("No explicit " + loader.id()
            + " runtime for Mod " + modId
            + " on Minecraft " + minecraftVersion
            + ". Declared variants: "
            + variants.stream()
            .map(RuntimeVariant::id)
            .collect(Collectors.joining(", "))
            + ".");
    }
}
