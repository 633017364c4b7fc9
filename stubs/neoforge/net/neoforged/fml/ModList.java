/*
 * Stand-in for NeoForge's mod list; NeoForge is a host program that no package registry serves.
 * Only the members that MultiLoaderAPI calls are here. The loaded mods are the [[mods]] tables of
 * the META-INF/neoforge.mods.toml files that this class's loader can see.
 */
package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ModList {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\".*");
    private static ModList instance;

    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = Set.copyOf(modIds);
    }

    public static synchronized ModList get() {
        if (instance == null) instance = new ModList(readModIds());
        return instance;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    private static Set<String> readModIds() {
        Set<String> ids = new HashSet<>();
        try {
            for (URL file : Collections.list(ModList.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(file.openStream(), StandardCharsets.UTF_8))) {
                    // Dependency tables name other mods' ids too; only [[mods]] declares this file's.
                    String table = "";
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        line = line.strip();
                        // NeoForge reads neoforge.mods.toml with a TOML parser, whereas this stub
                        // sees only a double-quoted modId on its own line under a header written
                        // exactly [[mods]], so a single-quoted id is missed.
                        Matcher id = MOD_ID.matcher(line);
                        if (line.startsWith("[")) table = line;
                        else if (table.equals("[[mods]]") && id.matches()) ids.add(id.group(1));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return ids;
    }
}
