/*
 * Checks that the entry points named in the mod's metadata files exist and run, and how the
 * mod-assets mixin and ModAssetRoots widen a resource pack. The Fabric test finds the
 * multiloaderapi mod through FabricLoader and reads fabric.mod.json and the mixin config it names,
 * using member. The Forge and NeoForge test compares each @Mod value with the modId in its toml.
 * The asset tests build a ModAssetsMixin through pack, which sets its fields by reflection and
 * runs the injected handler, and then read those fields back.
 */
package JP.BrileTec.multiloaderapi.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import JP.BrileTec.multiloaderapi.loader.fabric.mixin.ModAssetsMixin;
import JP.BrileTec.multiloaderapi.loader.fabric.resources.ModAssetRoots;
import JP.BrileTec.multiloaderapi.loader.forge.MultiLoaderApiForgeBootstrap;
import JP.BrileTec.multiloaderapi.loader.neoforge.MultiLoaderApiNeoForgeBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class LoaderEntriesTest {
    /**
     * These are the keys of the pathsForType maps handed to the mixin, and only CLIENT_RESOURCES
     * gains mod asset roots in these tests.
     */
    private enum PackType { CLIENT_RESOURCES, SERVER_DATA }

    @Test
    void fabricStartsTheEntrypointAndMixinConfigThatFabricModJsonNames() throws Exception {
        // A mod's first root is the folder or jar that holds its fabric.mod.json, so the files
        // below are resolved against it.
        Path root = FabricLoader.getInstance().getAllMods().stream()
                .filter(mod -> mod.getMetadata().getId().equals("multiloaderapi"))
                .findFirst().orElseThrow().getRootPaths().getFirst();
        String modJson = Files.readString(root.resolve("fabric.mod.json"));

        // The main entrypoint needs a public no-argument constructor, and onInitialize must return
        // without throwing.
        Object entrypoint = Class.forName(member(modJson, "main")).getConstructor().newInstance();
        assertInstanceOf(ModInitializer.class, entrypoint);
        ((ModInitializer) entrypoint).onInitialize();
        String mixins = Files.readString(root.resolve(member(modJson, "mixins")));
        // The mixin class name is the package member, a dot, and the first client entry, so
        // renaming either side breaks this lookup.
        assertSame(ModAssetsMixin.class, Class.forName(member(mixins, "package") + "." + member(mixins, "client")));
    }

    @Test
    void forgeAndNeoForgeConstructTheModClassOfTheirTomlModId() throws Exception {
        assertEquals(tomlModId("META-INF/mods.toml"),
                MultiLoaderApiForgeBootstrap.class.getAnnotation(net.minecraftforge.fml.common.Mod.class).value());
        assertEquals(tomlModId("META-INF/neoforge.mods.toml"),
                MultiLoaderApiNeoForgeBootstrap.class.getAnnotation(net.neoforged.fml.common.Mod.class).value());
        assertNotNull(MultiLoaderApiForgeBootstrap.class.getConstructor().newInstance());
        assertNotNull(MultiLoaderApiNeoForgeBootstrap.class.getConstructor().newInstance());
    }

    @Test
    void vanillaPackGetsModAssetsInClientResourcesOnly() throws Exception {
        Path assets = FabricLoader.getInstance().getAllMods().stream()
                .filter(mod -> mod.getMetadata().getId().equals("assettest"))
                .findFirst().orElseThrow().getRootPaths().getFirst().resolve("assets");
        Path vanilla = Path.of("vanilla");
        // The vanilla pack carries both types. After the handler runs, only the client list gains
        // the assettest assets folder, appended after vanilla, and the namespace set gains
        // assettest.
        ModAssetsMixin pack = pack(Set.of("minecraft"),
                Map.of(PackType.CLIENT_RESOURCES, List.of(vanilla), PackType.SERVER_DATA, List.of(vanilla)));
        assertEquals(Set.of("minecraft", "assettest"), field("namespaces").get(pack));
        assertEquals(Map.of(PackType.CLIENT_RESOURCES, List.of(vanilla, assets), PackType.SERVER_DATA, List.of(vanilla)),
                field("pathsForType").get(pack));

        Map<Object, List<Path>> serverOnly = Map.of(PackType.SERVER_DATA, List.of(vanilla));
        // With no CLIENT_RESOURCES entry the handler changes nothing, and the very same map object
        // stays in place.
        ModAssetsMixin server = pack(Set.of("minecraft"), serverOnly);
        assertEquals(Set.of("minecraft"), field("namespaces").get(server));
        assertSame(serverOnly, field("pathsForType").get(server));
    }

    @Test
    void modRootsContributeValidNamespacesOnceEach(@TempDir Path mods) throws IOException {
        // createDirectories returns shared/assets/alpha, so two getParent calls give the mod root
        // shared.
        Path shared = Files.createDirectories(mods.resolve("shared/assets/alpha")).getParent().getParent();
        Files.createDirectories(shared.resolve("assets/Bad Name"));
        Path invalidOnly = Files.createDirectories(mods.resolve("invalid/assets/UPPER")).getParent().getParent();
        Path noAssets = Files.createDirectories(mods.resolve("plain"));

        // shared is listed twice, plain has no assets folder, and invalid holds only UPPER. Bad
        // Name and UPPER are dropped, invalid adds no path because none of its namespaces is
        // valid, and shared's assets folder is added only once.
        ModAssetRoots.Expansion expansion = ModAssetRoots.fromModRoots(List.of(shared, noAssets, invalidOnly, shared))
                .expand(Set.of(), Map.of(PackType.CLIENT_RESOURCES, List.of()));
        assertEquals(Set.of("alpha"), expansion.namespaces());
        assertEquals(List.of(shared.resolve("assets")), expansion.pathsForType().get(PackType.CLIENT_RESOURCES));
    }

    /** A vanilla pack holding these fields when its constructor returns, with the handler that Mixin injects run. */
    private static ModAssetsMixin pack(Set<String> namespaces, Map<Object, List<Path>> pathsForType) throws Exception {
        // An empty anonymous subclass yields an instance, and the handler then sees only the two
        // fields set below.
        ModAssetsMixin pack = new ModAssetsMixin() {
        };
        field("namespaces").set(pack, namespaces);
        field("pathsForType").set(pack, pathsForType);
        // This lookup is by the declared name, so renaming the handler breaks it; setAccessible
        // lets a non-public handler be called.
        Method handler = ModAssetsMixin.class.getDeclaredMethod("multiloaderapi$addModAssets", CallbackInfo.class);
        handler.setAccessible(true);
        // The callback names the constructor, <init>, and cannot be cancelled.
        handler.invoke(pack, new CallbackInfo("<init>", false));
        return pack;
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = ModAssetsMixin.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The first string of a JSON member, or of the array it holds. */
    private static String member(String json, String name) {
        // The optional [ lets a plain string or an array's first element match, and a value is cut
        // at its first quote. For example, "mixins": ["a.json"] gives a.json.
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\\[?\\s*\"([^\"]+)\"").matcher(json);
        if (!value.find()) throw new AssertionError("No " + name + " in " + json);
        return value.group(1);
    }

    private static String tomlModId(String resource) throws IOException {
        try (InputStream in = LoaderEntriesTest.class.getClassLoader().getResourceAsStream(resource)) {
            // This matches only modId="..." written with no spaces around =, as the first key
            // after a [[mods]] header, and the first such match wins.
            Matcher id = Pattern.compile("\\[\\[mods]]\\s+modId=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!id.find()) throw new AssertionError("No [[mods]] modId in " + resource);
            return id.group(1);
        }
    }
}
