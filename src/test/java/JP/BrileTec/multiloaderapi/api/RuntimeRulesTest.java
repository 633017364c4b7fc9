/*
 * Exercises runtime-variant selection and the validation rules of descriptors, variants,
 * environments and loader ids, all built through ChildMod's helpers. The first test checks which
 * variant each Minecraft version picks when selectors overlap, and the exact message when none
 * matches or several tie. The second checks that bad ids, jar paths and arguments are refused, and
 * that resolving for a side without an entrypoint fails.
 */
package JP.BrileTec.multiloaderapi.api;

import static JP.BrileTec.multiloaderapi.api.MinecraftVersionSelector.exact;
import static JP.BrileTec.multiloaderapi.api.MinecraftVersionSelector.prefix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class RuntimeRulesTest {
    @Test
    void exactBeatsPrefixAndLongerPrefixBeatsShorter() {
        // Declaration order matters, because the error messages below list the variant ids in
        // exactly this order.
        BootstrapDescriptor descriptor = ChildMod.descriptor(ChildMod.ENTRY).runtimeVariants(
                ChildMod.variant("p1", "p1.jar", prefix("1.")),
                ChildMod.variant("p120", "p120.jar", prefix("1.20")),
                ChildMod.variant("exact", "exact.jar", exact("1.20.1")),
                ChildMod.variant("a", "a.jar", prefix("1.21")),
                ChildMod.variant("b", "b.jar", prefix("1.21"), exact("1.21.9"))
        ).build();

        // Surrounding spaces are ignored, and the exact selector wins even though prefix 1. and
        // prefix 1.20 also match.
        assertEquals("exact", descriptor.selectRuntime(" 1.20.1 ").id());
        // 1.20.4 matches the prefixes 1. and 1.20 but not the exact 1.20.1, so the longer prefix
        // p120 is chosen.
        assertEquals("p120", descriptor.selectRuntime("1.20.4").id());
        assertEquals("p1", descriptor.selectRuntime("1.19").id());
        // The exact 1.21.9 in b outranks the 1.21 prefix it shares with a, so there is no tie
        // here.
        assertEquals("b", descriptor.selectRuntime("1.21.9").id());
        assertEquals("No explicit fabric runtime for Mod childmod on Minecraft 2.0. Declared variants: p1, p120, exact, a, b.",
                assertThrows(UnsupportedMinecraftVersionException.class, () -> descriptor.selectRuntime("2.0")).getMessage());
        // On 1.21.1 only the equal 1.21 prefixes of a and b match, and this tie throws instead of
        // picking one.
        assertEquals("Ambiguous fabric runtime mapping for Mod childmod on Minecraft 1.21.1: a, b.",
                assertThrows(AmbiguousRuntimeVariantException.class, () -> descriptor.selectRuntime("1.21.1")).getMessage());
    }

    @Test
    void descriptorsAndVariantsRejectUnsafeOrIncompleteValues() {
        RuntimeVariant v1 = ChildMod.variant("v1", "v1.jar", prefix("1.20"));
        assertThrows(IllegalArgumentException.class, () -> ChildMod.descriptor(ChildMod.ENTRY).modId("M").build());
        assertThrows(IllegalArgumentException.class, () -> ChildMod.descriptor("NoPackage").build());
        assertThrows(IllegalArgumentException.class, () -> ChildMod.descriptor(ChildMod.ENTRY).runtimeVariants().build());
        // This build and the next both refuse a second variant: here because it repeats the id v1,
        // and next because a new id v2 has v1 as its second argument.
        assertThrows(IllegalArgumentException.class, () -> ChildMod.descriptor(ChildMod.ENTRY).runtimeVariants(v1,
                new RuntimeVariant("v1", "other", "v2.jar", v1.minecraftVersionSelectors())).build());
        assertThrows(IllegalArgumentException.class, () -> ChildMod.descriptor(ChildMod.ENTRY).runtimeVariants(v1,
                new RuntimeVariant("v2", "v1", "v2.jar", v1.minecraftVersionSelectors())).build());
        // Jar paths that are absolute, use a backslash, climb with .., hold an empty segment or do
        // not end in .jar all throw.
        for (String unsafe : new String[]{"/v1.jar", "a\\v1.jar", "a/../v1.jar", "a//v1.jar", "v1.zip"})
            assertThrows(IllegalArgumentException.class, () -> ChildMod.variant("v1", unsafe, prefix("1.20")), unsafe);
        assertThrows(IllegalArgumentException.class, () -> ChildMod.variant("..", "v1.jar", prefix("1.20")));

        BootstrapDescriptor clientOnly = ChildMod.descriptor(ChildMod.ENTRY).modId("ChildMod").build();
        assertEquals("child.runtime.", clientOnly.ownedPackagePrefix());
        RuntimeEnvironment server = new RuntimeEnvironment(Path.of("game"), "1.20.1",
                getClass().getClassLoader(), 1, PhysicalSide.DEDICATED_SERVER);
        // A descriptor given only a mod id has no dedicated-server entrypoint, so resolving it for
        // that side fails, and the message names the mod in lower case.
        assertEquals("childmod has no Dedicated Server runtime entrypoint.",
                assertThrows(RuntimeBootstrapException.class, () -> MultiLoaderRuntime.resolve(clientOnly, server)).getMessage());
        // A 0 in the fourth argument is refused, while the 1 above is accepted.
        assertThrows(IllegalArgumentException.class, () -> new RuntimeEnvironment(Path.of("game"), "1.20.1", getClass().getClassLoader(), 0));
        // Loader ids are trimmed and matched without regard to case, and an unknown id throws.
        assertEquals(LoaderKind.NEOFORGE, LoaderKind.fromId(" NeoForge "));
        assertThrows(IllegalArgumentException.class, () -> LoaderKind.fromId("quilt"));
    }
}
