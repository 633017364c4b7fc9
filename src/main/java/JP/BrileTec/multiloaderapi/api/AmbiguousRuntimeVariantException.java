package JP.BrileTec.multiloaderapi.api;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Several runtime variants match a Minecraft version equally well, so none can be chosen.
 */
public final class AmbiguousRuntimeVariantException extends IllegalStateException {
    /**
     * Variants appear in the order given; selectRuntime passes them sorted by id, so the message
     * does not depend on declaration order.
     */
    public AmbiguousRuntimeVariantException(
            String modId,
            LoaderKind loader,
            String minecraftVersion,
            List<RuntimeVariant> variants
    ) {
        super("Ambiguous " + loader.id() + " runtime mapping for Mod " + modId
                + " on Minecraft " + minecraftVersion + ": "
                + variants.stream().map(RuntimeVariant::id).collect(Collectors.joining(", "))
                + ".");
    }
}
