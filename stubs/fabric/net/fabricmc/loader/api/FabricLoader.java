/*
 * Stand-in for Fabric Loader; Fabric Loader is a host program that no package registry serves.
 * Only the members that MultiLoaderAPI calls are here. The loaded mods are the fabric.mod.json
 * files that this class's loader can see, each rooted at the folder or jar that holds it.
 */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    /**
     * The first "id" member of the file, which is the top-level mod id.
     */
    private static final Pattern MOD_ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
    private static FabricLoader instance;

    private final List<ModContainer> mods;

    private FabricLoader(List<ModContainer> mods) {
        this.mods = List.copyOf(mods);
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader(readMods());
        return instance;
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(mod -> mod.getMetadata().getId().equals(id));
    }

    private static List<ModContainer> readMods() {
        List<ModContainer> mods = new ArrayList<>();
        try {
            for (URL file : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                String json;
                try (InputStream in = file.openStream()) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // Fabric Loader parses the JSON, whereas this stub takes the first "id" string
                // anywhere in the text.
                Matcher id = MOD_ID.matcher(json);
                if (!id.find()) throw new IllegalStateException("No mod id in " + file + ".");
                // Fabric Loader also lists built-in mods such as minecraft and java, while this
                // stub lists only the fabric.mod.json files it can see.
                mods.add(new ModContainer(new ModMetadata(id.group(1), "fabric"), List.of(root(file))));
            }
        } catch (IOException | URISyntaxException exception) {
            throw new IllegalStateException("Cannot read the mods' fabric.mod.json files", exception);
        }
        return mods;
    }

    private static Path root(URL file) throws IOException, URISyntaxException {
        if (!file.getProtocol().equals("jar")) return Path.of(file.toURI()).getParent();
        // jar:file:/mods/a.jar!/fabric.mod.json is rooted at the top of a.jar.
        String jar = file.getPath().substring(0, file.getPath().indexOf("!/"));
        return FileSystems.newFileSystem(Path.of(new URI(jar))).getPath("/");
    }
}
